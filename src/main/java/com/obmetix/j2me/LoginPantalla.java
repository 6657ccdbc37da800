/*
 * Shows the login form with email and password fields and posts them to /nokia-api/login through
 * Net, which answers on a worker thread; both callbacks move back to the UI thread with
 * callSerially before touching the screen. While the request runs, a loading form replaces this
 * one, and the enviando flag blocks a second submit until a callback clears it. On success control
 * goes to the screen given as vuelta, or to the menu when none was given. Failures show a short
 * alert and then return to this form.
 */
package com.obmetix.j2me;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.TextField;

public class LoginPantalla extends Form implements CommandListener {
    private final ObmetixMidlet mid;
    private final TextField correo;
    private final TextField contrasena;
    /**
     * Screen to return to after a successful login; when null, success goes to the menu and no
     * cancel command is added.
     */
    private final Displayable vuelta;
    private final Command cmdEntrar = new Command(I18n.t("login.entrar"), Command.OK, 1);
    private final Command cmdRegistrar = new Command(I18n.t("login.registrarse"), Command.SCREEN, 2);
    private final Command cmdOlvide = new Command(I18n.t("login.olvide"), Command.SCREEN, 3);
    /**
     * The label names the other language: "EN" while Spanish is active, "ES" otherwise. It is
     * fixed at construction, which is one reason cambiarIdioma builds a new screen.
     */
    private final Command cmdIdioma = new Command(I18n.getIdioma()==I18n.ES?"EN":"ES", Command.SCREEN, 4);
    private boolean enviando;

    public LoginPantalla(ObmetixMidlet mid) { this(mid, null); }
    public LoginPantalla(ObmetixMidlet mid, Displayable vuelta) {
        super(I18n.t("app.nombre"));
        this.mid = mid; this.vuelta = vuelta;
        correo = new TextField(I18n.t("login.correo"), "", 64, TextField.EMAILADDR);
        contrasena = new TextField(I18n.t("login.contrasena"), "", 32, TextField.PASSWORD);
        append(correo); append(contrasena);
        addCommand(cmdEntrar); addCommand(cmdRegistrar); addCommand(cmdOlvide); addCommand(cmdIdioma);
        if (vuelta != null) addCommand(new Command(I18n.t("comun.cancelar"), Command.BACK, 0));
        setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d) {
        try {
            // Any Throwable from a handler, including the screen constructors, is shown in an
            // alert instead of escaping the listener.
            if (c == cmdEntrar) enviar();
            else if (c == cmdRegistrar) mid.apilar(new RegistroPantalla(mid));
            else if (c == cmdOlvide) mid.apilar(new OlvidarPantalla(mid));
            else if (c == cmdIdioma) cambiarIdioma();
            else if (c.getCommandType() == Command.BACK) mid.volver();
        } catch (Throwable t) { aviso("ERR: " + t); }
    }

    /**
     * Flips between ES and EN, storing the choice both in I18n and in Sesion.
     */
    private void cambiarIdioma() {
        int nuevo = I18n.getIdioma()==I18n.ES ? I18n.EN : I18n.ES;
        I18n.setIdioma(nuevo);
        Sesion.setIdioma(nuevo);
        // Rehacer la pantalla con el idioma nuevo
        mid.cambiar(new LoginPantalla(mid, vuelta));
    }

    private void enviar() {
        // Ignores presses while a request is in flight; the flag is cleared only inside the
        // callbacks.
        if (enviando) return;
        if (correo.getString().length() == 0 || contrasena.getString().length() == 0) {
            aviso(I18n.t("login.errDatos")); return;
        }
        enviando = true;
        mostrarCargando();
        // The email is trimmed before encoding, but the password is sent as typed, so leading or
        // trailing spaces in it count.
        Net.post("/nokia-api/login", "email=" + Utiles.encode(correo.getString().trim()) + "&password=" + Utiles.encode(contrasena.getString()), new Net.Callback() {
            public void ok(final String cuerpo) {
                // Net calls back on its own thread, so the flag reset and every screen change are
                // queued onto the UI thread.
                mid.getDisplay().callSerially(new Runnable() { public void run() {
                    enviando = false;
                    if (esLoginOk(cuerpo)) {
                        if (vuelta != null) mid.cambiar(vuelta);
                        else mid.irMenu();
                    } else {
                        setCommandListener(LoginPantalla.this);
                        aviso(I18n.t("login.errDatos"));
                    }
                }});
            }
            public void err(final String m) {
                mid.getDisplay().callSerially(new Runnable() { public void run() {
                    enviando = false;
                    setCommandListener(LoginPantalla.this);
                    // Messages starting with 401, 424 or http: are reported as bad credentials;
                    // anything else, including a null message, is reported as a network error.
                    if (m != null && (m.startsWith("401") || m.startsWith("424") || m.startsWith("http:"))) aviso(I18n.t("login.errDatos"));
                    else aviso(I18n.t("comun.errorRed"));
                }});
            }
        });
    }

    /**
     * True only when the body parses, has a success key, and that value reads as true; a null
     * body, a missing key or any parse exception yields false.
     */
    private boolean esLoginOk(String json) {
        try { if (json == null) return false;
              Object raiz = Json.parse(json);
              Object suc = Json.get(raiz, "success");
              return suc != null && Json.booleano(suc, false); }
        catch (Exception e) { return false; }
    }
    private void aviso(String s) {
        // The alert closes after 2000 ms and then shows this form, which also takes the place of
        // the loading form.
        Alert a = new Alert("Obmetix", s, null, null); a.setTimeout(2000);
        mid.getDisplay().setCurrent(a, this);
    }
    private void mostrarCargando() {
        Form f = new Form(I18n.t("app.nombre"));
        // A non-interactive gauge whose maximum and value are both 1 serves as a static loading
        // indicator.
        f.append(new Gauge(I18n.t("comun.cargando"), false, 1, 1));
        mid.getDisplay().setCurrent(f);
    }
}
