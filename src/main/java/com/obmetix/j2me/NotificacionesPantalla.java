/*
 * Lists the user's notifications in pages fetched from /nokia-api/notificaciones; each response
 * supplies a cursor that is used to fetch the next page. Three vectors run parallel to the list
 * rows, so row i matches element i of each one: the notification id, an optional target type and a
 * target id. Selecting a row posts a mark-as-read request and then either opens the target item or
 * reloads the first page, and a separate command marks all notifications read and reloads. Network
 * callbacks move to the UI thread with callSerially before the list changes.
 */
package com.obmetix.j2me;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class NotificacionesPantalla extends List implements CommandListener {
    private final ObmetixMidlet mid;
    private final Vector notifIds = new Vector(); // idx -> Integer id
    private final Vector destinosTipos = new Vector(); // idx -> String o null
    private final Vector destinosIds = new Vector();   // idx -> Integer o 0
    /**
     * cursor holds the next_cursor of the last page loaded, and hasMore allows Ver mas only when
     * the server reported more pages and also sent a cursor.
     */
    private String cursor; private boolean hasMore;

    private final Command cmdLeidas = new Command(I18n.t("notif.leido"), Command.SCREEN, 1);
    private final Command cmdVerMas = new Command(I18n.t("comun.verMas"), Command.SCREEN, 2);
    private final Command cmdVolver = new Command(I18n.t("comun.atras"), Command.BACK, 0);

    public NotificacionesPantalla(ObmetixMidlet mid) {
        super(I18n.t("notif.titulo"), List.IMPLICIT);
        this.mid = mid;
        addCommand(cmdLeidas); addCommand(cmdVerMas); addCommand(cmdVolver);
        setCommandListener(this); cargar(true);
    }

    /**
     * With primera true the request omits the cursor and the result replaces the list. Otherwise
     * the stored cursor is sent and the new rows are appended.
     */
    private void cargar(final boolean primera) {
        String url = "/nokia-api/notificaciones?limite=" + C.LIMITE_NOTIF;
        if (!primera && cursor != null && cursor.length() > 0) url += "&cursor=" + Utiles.encode(cursor);
        Net.get(url, new Net.Callback() {
            public void ok(final String c) { mid.getDisplay().callSerially(new Runnable() { public void run() { pintar(Json.parse(c), primera); }}); }
            // When a later page fails, hasMore is set back to true so Ver mas can retry. A "401"
            // message clears the session and goes to login; anything else shows a network alert.
            public void err(final String m) { mid.getDisplay().callSerially(new Runnable() { public void run() { if (!primera) hasMore = true; if ("401".equals(m)) { Sesion.limpiarSesion(); mid.irLogin(); } else aviso(I18n.t("comun.errorRed")); }}); }
        });
    }
    private void pintar(Object webResp, boolean reemplazar) {
        mid.marcarNotifLeido();
        // The list and all three vectors are cleared together to keep their indices aligned.
        if (reemplazar) { deleteAll(); notifIds.removeAllElements(); destinosTipos.removeAllElements(); destinosIds.removeAllElements(); }
        Object lista = Json.get(webResp, "notificaciones");
        if (lista instanceof Vector) {
            Vector v = (Vector) lista;
            for (int i = 0; i < v.size(); i++) {
                Object n = v.elementAt(i);
                int id = Json.entero(Json.get(n, "id"), 0);
                String titulo = Json.str(Json.get(n, "titulo"), "");
                String cont = Json.str(Json.get(n, "contenido"), "");
                String hace = Json.str(Json.get(n, "creado_hace"), "");
                boolean leida = Json.booleano(Json.get(n, "leida"), false);
                // A missing destino_tipo stays null and a missing destino_id becomes 0; either one
                // rules out navigation later.
                String dt = Json.str(Json.get(n, "destino_tipo"), null);
                int did = Json.entero(Json.get(n, "destino_id"), 0);
                // Read items get a check mark and unread ones a filled dot. Content and age go on
                // extra lines only when they are non-empty.
                String txt = (leida ? "\u2714 " : "\u25cf ") + titulo;
                if (cont.length() > 0) txt += "\n" + cont;
                if (hace.length() > 0) txt += "\n(" + hace + ")";
                append(txt, null);
                notifIds.addElement(new Integer(id));
                destinosTipos.addElement(dt);
                destinosIds.addElement(new Integer(did));
            }
        }
        cursor = Json.str(Json.get(webResp, "next_cursor"), null);
        // Paging stops when has_more is false or no cursor came back.
        hasMore = Json.booleano(Json.get(webResp, "has_more"), false) && cursor != null;
        // The placeholder row has no vector entries, so the bounds check on notifIds ignores a
        // selection of it.
        if (size() == 0 && reemplazar) append(I18n.t("comun.nada"), null);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == cmdLeidas) {
            Net.post("/nokia-api/notificaciones/leer-todas", "", new Net.Callback() {
                // On success the first page is reloaded so the new read states show.
                public void ok(String r) { mid.getDisplay().callSerially(new Runnable() { public void run() { cargar(true); }}); }
                public void err(String e) { mid.getDisplay().callSerially(new Runnable() { public void run() { aviso(I18n.t("comun.errorRed")); }}); }
            });
        } else if (c == cmdVerMas) {
            // hasMore stays off until this page arrives, so a second press does not ask for it again.
            if (hasMore) { hasMore = false; cargar(false); }
        }
        else if (c == cmdVolver) { mid.volver(); }
        else if (c == List.SELECT_COMMAND) {
            final int sel = getSelectedIndex();
            if (sel >= 0 && sel < notifIds.size()) {
                final int nid = ((Integer)notifIds.elementAt(sel)).intValue();
                // If the other vectors are shorter than notifIds, these bounds checks fall back to
                // null and 0.
                final String dt = sel < destinosTipos.size() ? (String)destinosTipos.elementAt(sel) : null;
                final int did = sel < destinosIds.size() ? ((Integer)destinosIds.elementAt(sel)).intValue() : 0;
                // Only post, obra and noticia targets with a positive id open a detail screen;
                // type "post" with id 0, for example, just reloads the list.
                final boolean navegar = dt != null && (dt.equals("post") || dt.equals("obra") || dt.equals("noticia")) && did > 0;
                // Marcar como leida y abrir destino
                Net.post("/nokia-api/notificaciones/" + nid + "/leer", "", new Net.Callback() {
                    public void ok(String r) { mid.getDisplay().callSerially(new Runnable() { public void run() {
                        if (navegar) mid.apilar(new PostUnicoPantalla(mid, dt, did)); else cargar(true);
                    }}); }
                    // Errors take the same path as success, so navigation does not depend on the
                    // mark-as-read call succeeding.
                    public void err(String e) { mid.getDisplay().callSerially(new Runnable() { public void run() {
                        if (navegar) mid.apilar(new PostUnicoPantalla(mid, dt, did)); else cargar(true);
                    }}); }
                });
            }
        }
    }
    /**
     * Key code -5 and the 5 key run the same path as the list's select command.
     */
    protected void keyPressed(int k) { if (k == -5 || k == Canvas.KEY_NUM5) commandAction(List.SELECT_COMMAND, this); }
    /**
     * The alert shows for 1500 ms and then returns to this list.
     */
    private void aviso(String s) { Alert a = new Alert("Obmetix", s, null, null); a.setTimeout(1500); mid.getDisplay().setCurrent(a, this); }
}
