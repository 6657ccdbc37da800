/*
 * Runs a profile search against /nokia-api/buscar and opens the profile the user picks. The Buscar
 * command opens a text box whose confirmed text goes to buscar(). The network callback hands the
 * parsed reply to pintar() on the UI thread. pintar() rebuilds the rows together with the parallel
 * userIds and userNames vectors, which commandAction() reads when a row is selected. The
 * soloArtistas flag, toggled from the menu, is read only when the next query is built, so toggling
 * it never refreshes the rows already on screen.
 */
package com.obmetix.j2me;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Búsqueda (/nokia-api/buscar). Con un filtro en el menú restringe el
 * resultado a perfiles `es_artista`. Cada entrada abre el perfil por user_id
 * o, si no lo hay, por nombre de usuario.
 */
public class BuscarPantalla extends List implements CommandListener {

    private final ObmetixMidlet mid;
    /**
     * userIds and userNames run parallel to the result rows: row i maps to element i of each
     * vector, so both must be filled and cleared together with the list.
     */
    private final Vector userIds = new Vector();   // Integer
    private final Vector userNames = new Vector(); // String
    /**
     * Only buscar() reads this, so a change applies to the next search, not to the rows already
     * shown.
     */
    private boolean soloArtistas;

    private final Command cmdBuscar;
    private final Command cmdFiltro;
    private final Command cmdVolver;

    public BuscarPantalla(ObmetixMidlet mid) {
        super(I18n.t("buscar.titulo"), List.IMPLICIT);
        this.mid = mid;
        cmdBuscar = new Command(I18n.t("buscar.titulo"), Command.SCREEN, 1);
        cmdFiltro = new Command(I18n.t("buscar.soloArtistas"), Command.SCREEN, 2);
        cmdVolver = new Command(I18n.t("comun.atras"), Command.BACK, 0);
        addCommand(cmdBuscar);
        addCommand(cmdFiltro);
        addCommand(cmdVolver);
        setCommandListener(this);
        // This prompt row has no entry in userIds, so selecting it falls outside the bounds check
        // in commandAction() and does nothing.
        append(I18n.t("buscar.titulo") + ": [menu]", null);
    }

    /**
     * Builds /nokia-api/buscar?buscar=<encoded q> and adds &es_artista=1 when the filter is on; q
     * arrives already trimmed and non-empty from abrirCaja().
     */
    private void buscar(String q) {
        StringBuffer path = new StringBuffer();
        path.append("/nokia-api/");
        path.append("buscar?buscar=");
        path.append(Utiles.encode(q));
        if (soloArtistas) {
            path.append("&es_artista=1");
        }
        Net.get(path.toString(), new Net.Callback() {
            public void ok(final String cuerpo) {
                // The reply is passed through callSerially so the list is only changed on the UI
                // thread.
                mid.getDisplay().callSerially(new Runnable() {
                    public void run() {
                        pintar(Json.parse(cuerpo));
                    }
                });
            }

            public void err(final String msg) {
                mid.getDisplay().callSerially(new Runnable() {
                    public void run() {
                        // A 401 drops the stored session and sends the user to login; any other
                        // failure only shows a short alert and keeps the current rows.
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
        deleteAll();
        userIds.removeAllElements();
        userNames.removeAllElements();
        Object perfiles = Json.get(res, "perfiles");
        if (perfiles instanceof Vector) {
            Vector v = (Vector) perfiles;
            for (int i = 0; i < v.size(); i++) {
                Object p = v.elementAt(i);
                int uid = Json.entero(Json.get(p, "user_id"), 0);
                String nombre = Json.str(Json.get(p, "nombre"), "");
                String username = Json.str(Json.get(p, "username"), "");
                String tipo = Json.str(Json.get(p, "tipo"), "");
                String bio = Json.str(Json.get(p, "bio"), "");

                StringBuffer txt = new StringBuffer();
                txt.append(nombre);
                if (username.length() > 0) {
                    txt.append(" @");
                    txt.append(username);
                }
                if (tipo.length() > 0) {
                    txt.append(" [");
                    txt.append(tipo);
                    txt.append("]");
                }
                if (bio.length() > 0) {
                    txt.append("\n");
                    txt.append(bio);
                }
                append(txt.toString(), null);
                userIds.addElement(new Integer(uid));
                userNames.addElement(username);
            }
        }
        // The empty-result row is added without a vector entry, so it cannot open a profile.
        if (size() == 0) {
            append(I18n.t("comun.nada"), null);
        }
    }

    public void commandAction(Command c, Displayable d) {
        if (c == cmdBuscar) {
            abrirCaja();
        } else if (c == cmdFiltro) {
            soloArtistas = !soloArtistas;
            aviso(I18n.t("buscar.soloArtistas") + ": " + (soloArtistas ? "ON" : "OFF"));
        } else if (c == cmdVolver) {
            mid.volver();
        } else if (c == List.SELECT_COMMAND) {
            int i = getSelectedIndex();
            // The bounds check skips the prompt and empty-result rows, which have no vector entry.
            if (i >= 0 && i < userIds.size()) {
                int uid = ((Integer) userIds.elementAt(i)).intValue();
                String nombre = (String) userNames.elementAt(i);
                // A positive id opens the profile by id; with id 0 the username is used instead,
                // and a row with neither opens nothing.
                if (uid > 0) {
                    mid.apilar(new PerfilPantalla(mid, uid));
                } else if (nombre.length() > 0) {
                    // Sin user_id: el perfil se abre por nombre de usuario.
                    mid.apilar(new PerfilPantalla(mid, uid, nombre));
                }
            }
        }
    }

    private void abrirCaja() {
        // Input is capped at 60 characters; both commands return to this list before any search
        // starts.
        final TextBox tb = new TextBox(I18n.t("buscar.titulo"), "", 60, TextField.ANY);
        final Command ok = new Command("OK", Command.OK, 1);
        final Command cancel = new Command(I18n.t("comun.cancelar"), Command.CANCEL, 0);
        tb.addCommand(ok);
        tb.addCommand(cancel);
        tb.setCommandListener(new CommandListener() {
            public void commandAction(Command cc, Displayable dd) {
                if (cc == cancel) {
                    mid.getDisplay().setCurrent(BuscarPantalla.this);
                    return;
                }
                // Whitespace-only input trims to empty, so no request is sent.
                String q = tb.getString().trim();
                mid.getDisplay().setCurrent(BuscarPantalla.this);
                if (q.length() > 0) {
                    buscar(q);
                }
            }
        });
        mid.getDisplay().setCurrent(tb);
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
