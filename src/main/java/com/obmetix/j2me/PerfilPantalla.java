/*
 * An implicit List that shows one entry with a user's public profile, loaded on construction by
 * username when one is given and by numeric id otherwise. Network callbacks move onto the display
 * thread with callSerially before touching the list. pintar rebuilds the entry and sets sigo,
 * which decides whether the follow command reads Seguir or Siguiendo and whether the message
 * command is offered. seguir toggles the follow on the server and flips sigo locally; abrirChat
 * asks the server for a conversation id and pushes a ChatPantalla onto the midlet's stack.
 */
package com.obmetix.j2me;

import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/** Perfil publico con botones seguir / siguiendo / mensaje. */
public class PerfilPantalla extends List implements CommandListener {

    private final ObmetixMidlet mid;
    /**
     * Used for the follow toggle and chat opening even when the profile itself was fetched by
     * username.
     */
    private final int userId;
    /**
     * When non-null it selects the username URL instead of the id URL.
     */
    private String username;
    /**
     * sigo starts from the server's yo_sigo and is flipped locally after each successful toggle.
     */
    private boolean yo, sigo;

    private final Command cmdSeguir     = new Command(I18n.t("perfil.seguir"), Command.SCREEN, 1);
    private final Command cmdSiguiendo  = new Command(I18n.t("perfil.siguiendo"), Command.SCREEN, 1);
    private final Command cmdMensaje    = new Command(I18n.t("chat.abrir"), Command.SCREEN, 2);
    private final Command cmdVolver     = new Command(I18n.t("comun.atras"), Command.BACK, 0);

    public PerfilPantalla(ObmetixMidlet midlet, int userId) { this(midlet, userId, null); }

    public PerfilPantalla(ObmetixMidlet midlet, int userId, String username) {
        super(I18n.t("perfil.siguiendoA"), List.IMPLICIT);
        this.mid = midlet;
        this.userId = userId;
        this.username = username;

        // cmdSeguir is shown before data arrives; actualizarCmdSeguir replaces it once the profile
        // loads.
        addCommand(cmdSeguir); addCommand(cmdVolver);
        setCommandListener(this);
        cargar();
    }

    private void cargar() {
        // For example, a null username with userId 42 gives "/nokia-api/perfil/id/42"; a username
        // is URL-encoded into the path.
        String url = (username != null) ? ("/nokia-api/perfil/" + Utiles.encode(username)) : ("/nokia-api/perfil/id/" + userId);
        Net.get(url, new Net.Callback() {
            public void ok(final String body) {
                mid.getDisplay().callSerially(new Runnable() { public void run() {
                    pintar(Json.parse(body));
                }});
            }
            public void err(final String msg) {
                mid.getDisplay().callSerially(new Runnable() { public void run() {
                    // A "401" reply clears the session and makes login the new root; an "http:404"
                    // prefix shows the empty-result text.
                    if ("401".equals(msg)) { Sesion.limpiarSesion(); mid.irLogin(); }
                    else if (msg != null && msg.startsWith("http:404")) aviso(I18n.t("comun.nada"));
                    else aviso(I18n.t("comun.errorRed"));
                }});
            }
        });
    }

    private void pintar(Object root) {
        // Clearing first keeps a single entry if pintar runs again.
        deleteAll();
        Object perfil = Json.get(root, "perfil");
        // A missing or non-object "perfil" leaves only the empty-result entry and leaves the
        // commands untouched.
        if (!(perfil instanceof Hashtable)) { append(I18n.t("comun.nada"), null); return; }
        Hashtable p = (Hashtable) perfil;

        sigo = Json.booleano(Json.get(p, "yo_sigo"), false);

        // Avatar
        Image img = null;
        Object avatar = Json.get(p, "avatar_url");
        if (avatar instanceof String && ((String) avatar).length() > 0) {
            try {
                String url = (String) avatar;
                // Absolute URLs are used as given; a relative "/img/a.png" becomes C.base +
                // "/img/a.png".
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    url = C.base + "/" + ltrim(url); // ltrim: evita doble slash tras la base
                }
                // The avatar is downloaded from the server; loading errors are swallowed and the
                // entry is shown without an image.
                img = Red.imagenGet(url);
            } catch (Exception e) {}
        }

        String nombre = Json.str(Json.get(p, "nombre"), "");
        String usuario = Json.str(Json.get(p, "username"), "");
        String tipo = Json.str(Json.get(p, "tipo"), "");
        String bio = Json.str(Json.get(p, "bio"), "");
        String pais = Json.str(Json.get(p, "pais"), "");
        String ciudad = Json.str(Json.get(p, "ciudad"), "");
        int seguidores = Json.entero(Json.get(p, "seguidores"), 0);
        int siguiendo = Json.entero(Json.get(p, "siguiendo"), 0);
        int obras = Json.entero(Json.get(p, "obras"), 0);

        // With nombre "Ana", usuario "ana", tipo "artista", pais "Chile" and empty ciudad, this
        // gives "Ana @ana [artista]", then "\nChile", then the counters line, which is always
        // present.
        StringBuffer sb = new StringBuffer(nombre);
        if (usuario.length() > 0) sb.append(" @" + usuario);
        if (tipo.length() > 0) sb.append(" [" + tipo + "]");
        if (pais.length() > 0 || ciudad.length() > 0)
            sb.append("\n" + pais + (ciudad.length() > 0 ? (", " + ciudad) : ""));
        sb.append("\n" + I18n.t("perfil.seguidores") + ": " + seguidores + "  " + I18n.t("perfil.siguiendoA") + ": " + siguiendo + "  " + I18n.t("perfil.obras") + ": " + obras);
        if (bio != null && bio.length() > 0) sb.append("\n" + bio);

        append(sb.toString(), img);
        actualizarCmdSeguir();
        // Messaging is offered only while the viewer follows this profile, as reported by the
        // server.
        if (sigo) addCommand(cmdMensaje); else removeCommand(cmdMensaje);
    }

    private void actualizarCmdSeguir() {
        // Removing both and adding one leaves exactly one follow command matching sigo, whichever
        // was showing.
        removeCommand(cmdSeguir); removeCommand(cmdSiguiendo);
        addCommand(sigo ? cmdSiguiendo : cmdSeguir);
    }

    public void commandAction(Command c, Displayable d) {
        // Both follow commands send the same toggle request; the direction is decided by the
        // server.
        if (c == cmdSeguir || c == cmdSiguiendo) seguir();
        else if (c == cmdMensaje) abrirChat();
        else if (c == cmdVolver) mid.volver();
    }

    private void seguir() {
        // On success only the follow command changes; the message command keeps the state set by
        // the last pintar.
        Net.post("/nokia-api/seguidores/" + userId + "/toggle", "", new Net.Callback() {
            public void ok(String b) {
                mid.getDisplay().callSerially(new Runnable() { public void run() {
                    sigo = !sigo; actualizarCmdSeguir();
                }});
            }
            public void err(String b) {
                mid.getDisplay().callSerially(new Runnable() { public void run() {
                    aviso(I18n.t("comun.errorRed"));
                }});
            }
        });
    }

    private void abrirChat() {
        Net.get("/nokia-api/chat/abrir/" + userId, new Net.Callback() {
            public void ok(final String body) {
                mid.getDisplay().callSerially(new Runnable() { public void run() {
                    try {
                        Object root = Json.parse(body);
                        // A missing or zero conversacion_id is handled like a failure, and parse
                        // exceptions are caught below.
                        int convId = Json.entero(Json.get(root, "conversacion_id"), 0);
                        // apilar pushes the chat, so volver from it comes back to this profile.
                        if (convId > 0) mid.apilar(new ChatPantalla(mid, convId));
                        else aviso(I18n.t("comun.errorRed"));
                    } catch (Exception e) { aviso(I18n.t("comun.errorRed")); }
                }});
            }
            public void err(String b) {
                mid.getDisplay().callSerially(new Runnable() { public void run() {
                    aviso(I18n.t("comun.errorRed"));
                }});
            }
        });
    }

    /** ltrim('/'): quita barras iniciales para no duplicar slash. */
    private static String ltrim(String s) {
        // For example "//a/b" becomes "a/b", and a string of only slashes becomes empty.
        int i = 0;
        while (i < s.length() && s.charAt(i) == '/') i++;
        return s.substring(i);
    }

    private void aviso(String t) {
        // The alert shows for 1.5 seconds and then returns to this list.
        Alert a = new Alert("Obmetix", t, null, null); a.setTimeout(1500);
        mid.getDisplay().setCurrent(a, this);
    }
}
