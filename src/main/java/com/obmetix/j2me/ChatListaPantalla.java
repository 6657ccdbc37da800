/*
 * Lists the user's conversations, pending requests and rejected chats from /nokia-api/chat, capped
 * at C.LIMITE_LISTAS. cargar() starts the request, and its callback runs pintar() on the UI
 * thread. pintar() marks chats as read and rebuilds the rows through appendN() for each group in
 * turn, filling convIds in step with the rows. commandAction() maps the selected row to its id in
 * convIds and pushes a ChatPantalla for any positive id.
 */
package com.obmetix.j2me;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Bandeja de conversaciones (chat/lista). Trae conversaciones, solicitudes
 * y rechazadas, cada grupo con su marca. Al seleccionar una abre
 * ChatPantalla(convId).
 */
public class ChatListaPantalla extends List implements CommandListener {

    private final ObmetixMidlet mid;
    /**
     * Holds one entry per row, in row order, so a list index is used directly as a vector index.
     */
    private final Vector convIds = new Vector(); // Integer; 0 = placeholder vacío

    private int pagina;

    private final Command cmdVolver;
    private final Command cmdActualizar;

    public ChatListaPantalla(ObmetixMidlet mid) {
        super(I18n.t("chat.titulo"), List.IMPLICIT);
        this.mid = mid;
        cmdVolver = new Command(I18n.t("comun.atras"), Command.BACK, 0);
        cmdActualizar = new Command("\u21bb", Command.SCREEN, 1);
        addCommand(cmdVolver);
        addCommand(cmdActualizar);
        setCommandListener(this);
        cargar();
    }

    private void cargar() {
        // The title shows the loading text until pintar() or the error path restores it.
        setTitle(I18n.t("comun.cargando") + "...");
        Net.get("/nokia-api/" + "chat?limite=" + C.LIMITE_LISTAS, new Net.Callback() {
            public void ok(final String cuerpo) {
                mid.getDisplay().callSerially(new Runnable() {
                    public void run() {
                        pintar(Json.parse(cuerpo));
                    }
                });
            }

            // On 401 the session is cleared and login is shown; other errors keep the previous
            // rows and show an alert.
            public void err(final String msg) {
                mid.getDisplay().callSerially(new Runnable() {
                    public void run() {
                        setTitle(I18n.t("chat.titulo"));
                        if ("401".equals(msg)) {
                            Sesion.limpiarSesion();
                            mid.irLogin();
                        } else {
                            aviso(I18n.t("comun.errorRed"));
                        }
                    }
                });
            }
        });
    }

    private void pintar(Object res) {
        // El usuario entró al listado de chats: marcamos como leído.
        mid.marcarChatLeido();
        deleteAll();
        convIds.removeAllElements();
        // Group order fixes row order: conversations first, then requests with the request marker,
        // then rejected ones with a cross.
        appendN("conversaciones", res, "");
        appendN("solicitudes", res, " ▸ " + I18n.t("chat.solicitud"));
        appendN("rechazadas", res, " ✗");
        // When all three groups are empty, one row with id 0 keeps convIds aligned with the rows
        // and makes selecting it do nothing.
        if (size() == 0) {
            append(I18n.t("comun.nada"), null);
            convIds.addElement(new Integer(0));
        }
        setTitle(I18n.t("chat.titulo"));
    }

    /**
     * A missing or non-array group adds nothing. Each row holds the name and suffix, a request
     * marker when es_receptor is true, and the unread count in brackets when above 0. The last
     * message goes on a second line. E.g. 3 unread gives <name>  [3]. A missing id becomes 0, so
     * that row opens nothing.
     */
    private void appendN(String clave, Object res, String sufijo) {
        Object lst = Json.get(res, clave);
        if (!(lst instanceof Vector)) {
            return;
        }
        Vector v = (Vector) lst;
        for (int i = 0; i < v.size(); i++) {
            Object it = v.elementAt(i);
            int cid = Json.entero(Json.get(it, "id"), 0);
            Object ou = Json.get(it, "otro_usuario");
            String nombre = "";
            if (ou instanceof Hashtable) {
                nombre = Json.str(Json.get(ou, "name"), "");
            }
            String ultimo = Json.str(Json.get(it, "ultimo_mensaje"), "");
            int noLeidos = Json.entero(Json.get(it, "no_leidos"), 0);
            boolean esReceptor = Json.booleano(Json.get(it, "es_receptor"), false);

            StringBuffer txt = new StringBuffer();
            txt.append(nombre);
            txt.append(sufijo);
            if (esReceptor) {
                txt.append(" ● ");
                txt.append(I18n.t("chat.solicitud"));
            }
            if (noLeidos > 0) {
                txt.append("  [");
                txt.append(noLeidos);
                txt.append("]");
            }
            if (ultimo.length() > 0) {
                txt.append("\n");
                txt.append(ultimo);
            }
            append(txt.toString(), null);
            convIds.addElement(new Integer(cid));
        }
    }

    public void commandAction(Command c, Displayable d) {
        if (c == cmdVolver) {
            mid.volver();
        } else if (c == cmdActualizar) {
            cargar();
        } else if (c == List.SELECT_COMMAND || c.getCommandType() == Command.ITEM) {
            int i = getSelectedIndex();
            if (i >= 0 && i < convIds.size()) {
                int cid = ((Integer) convIds.elementAt(i)).intValue();
                // Ids of 0, from the empty placeholder or a missing id, open nothing.
                if (cid > 0) {
                    mid.apilar(new ChatPantalla(mid, cid));
                }
            }
        }
    }

    protected void keyPressed(int keyCode) {
        if (keyCode == -5 || keyCode == Canvas.KEY_NUM5) {
            commandAction(List.SELECT_COMMAND, this);
        }
    }

    private void aviso(String m) {
        Alert a = new Alert("Obmetix", m, null, null);
        a.setTimeout(1500);
        mid.getDisplay().setCurrent(a, this);
    }
}
