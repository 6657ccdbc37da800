/*
 * A form that collects an email address and posts it to the password-recovery endpoint, showing
 * the outcome as a timed alert over the same form. enviar checks the input, raises the enviando
 * flag and issues Net.post; both callbacks go through terminar, which moves onto the display
 * thread with callSerially before clearing the flag and showing the alert. Failure texts come from
 * extraerMsj, which prefers a server message from a 424 reply, then a throttle text when "429"
 * appears, and otherwise a generic network error.
 */
package com.obmetix.j2me;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/** "olvide mi clave": envia el mail de recuperacion (/nokia-api/password/email). */
public class OlvidarPantalla extends Form implements CommandListener {

    private final ObmetixMidlet mid;
    private final TextField correo;
    /**
     * Raised before the request and cleared only in terminar on the display thread, so repeated
     * Enviar presses during a request are ignored.
     */
    private boolean enviando;

    private final Command cmdEnviar = new Command(I18n.t("comun.enviar"), Command.OK, 1);
    private final Command cmdAtras  = new Command(I18n.t("comun.cancelar"), Command.BACK, 0);

    public OlvidarPantalla(ObmetixMidlet midlet) {
        super(I18n.t("olvide.titulo"));
        this.mid = midlet;
        correo = new TextField(I18n.t("login.correo"), "", 64, TextField.EMAILADDR);
        append(correo);
        addCommand(cmdEnviar); addCommand(cmdAtras);
        setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d) {
        // Any command other than cancel sends, so cmdEnviar needs no explicit check.
        if (c == cmdAtras) mid.volver(); else enviar();
    }

    private void enviar() {
        if (enviando) return;
        String em = correo.getString().trim();
        // Whitespace-only input becomes empty after trim and is rejected without any request.
        if (em.length() == 0) { aviso(I18n.t("login.errDatos")); return; }
        enviando = true;
        // The trimmed address is URL-encoded as the single form field, and the success body is not
        // read.
        Net.post("/nokia-api/password/email", "email=" + Utiles.encode(em), new Net.Callback() {
            public void ok(String body) { terminar(I18n.t("olvide.ok")); }
            public void err(String msg) { terminar(extraerMsj(msg)); }
        });
    }

    private void terminar(final String texto) {
        // Net callbacks may run off the display thread; callSerially keeps the flag reset and the
        // alert on it.
        mid.getDisplay().callSerially(new Runnable() { public void run() {
            enviando = false; aviso(texto);
        }});
    }

    /** Extrae el mensaje legible del 424 (primer error de "errors", o "message") o detecta el 429 anti-abuso. */
    private String extraerMsj(String msg) {
        // The error string is "424:" followed by JSON, so substring(4) drops the prefix; for
        // 424:{"errors":{"email":["bad"]}} the result is "bad".
        if (msg != null && msg.startsWith("424:")) {
            try {
                Object o = Json.parse(msg.substring(4));
                Object errs = Json.get(o, "errors");
                if (errs instanceof Hashtable) {
                    // Hashtable enumeration order is unspecified, so with several fields any one
                    // field's first error may be returned.
                    Enumeration en = ((Hashtable) errs).elements();
                    if (en.hasMoreElements()) {
                        Object ent = en.nextElement();
                        if (ent instanceof Vector) {
                            Vector v = (Vector) ent;
                            if (v.size() > 0) {
                                String s = Json.str(v.elementAt(0), "");
                                if (s.length() > 0) return s;
                            }
                        }
                    }
                }
                // Used when "errors" is absent or yields no non-empty text; parse failures fall
                // through to the checks below.
                String m = Json.str(Json.get(o, "message"), "");
                if (m.length() > 0) return m;
            } catch (Exception e) {}
        }
        // Matches "429" anywhere in the string, not only as a prefix.
        if (msg != null && msg.indexOf("429") >= 0) return I18n.t("olvide.throttle");
        return I18n.t("comun.errorRed");
    }

    private void aviso(String t) {
        Alert a = new Alert("Obmetix", t, null, null); a.setTimeout(2000);
        // Passing this as the next screen returns to the form once the 2-second alert times out.
        mid.getDisplay().setCurrent(a, this);
    }
}
