/*
 * Shows a registration form with name, email, password and an account-type choice. On submit it
 * validates the fields, replaces the screen with a loading form and posts a form-encoded body to
 * "/nokia-api/register" through `Net.post`. Both callbacks clear the in-flight flag on the display
 * thread. Success goes to the menu, and failure shows an alert that returns to this form.
 */
package com.obmetix.j2me;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.TextField;

public class RegistroPantalla extends Form implements CommandListener {
    private final ObmetixMidlet mid;
    private final TextField nombre;
    private final TextField correo;
    private final TextField contrasena;
    private GroupTipo tipo;
    private final Command cmdCrear = new Command(I18n.t("registro.titulo"), Command.OK, 1);
    private final Command cmdAtras = new Command(I18n.t("comun.cancelar"), Command.BACK, 0);
    /**
     * Set while a request is in flight so that repeated submit presses send only once; both
     * callbacks clear it.
     */
    private boolean enviando;

    public RegistroPantalla(ObmetixMidlet midlet) {
        super(I18n.t("registro.titulo"));
        this.mid = midlet;
        nombre = new TextField(I18n.t("registro.nombre"), "", 40, TextField.ANY);
        correo = new TextField(I18n.t("login.correo"), "", 64, TextField.EMAILADDR);
        contrasena = new TextField(I18n.t("login.contrasena"), "", 32, TextField.PASSWORD);
        tipo = new GroupTipo(I18n.t("registro.tipo"));
        append(nombre); append(correo); append(contrasena); append(tipo);
        addCommand(cmdCrear);
        addCommand(cmdAtras);
        setCommandListener(this);
    }

    /**
     * Only `cmdCrear` submits; every other command, including `cmdAtras`, calls `mid.volver()`.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == cmdCrear) enviar();
        else mid.volver();
    }

    private void enviar() {
        if (enviando) return;
        // The name and email are checked untrimmed but sent trimmed. The password needs at least 4
        // characters and is sent exactly as typed.
        if (nombre.getString().length() == 0 || correo.getString().length() == 0 ||
            contrasena.getString().length() < 4) {
            aviso(I18n.t("login.errDatos"));
            return;
        }
        enviando = true;
        mostrarCargando();
        // The password is sent twice, as password and password_confirmation. `tipo_usuario` comes
        // from the choice group, which defaults to client.
        String body = "name=" + Utiles.encode(nombre.getString().trim())
                + "&email=" + Utiles.encode(correo.getString().trim())
                + "&password=" + Utiles.encode(contrasena.getString())
                + "&password_confirmation=" + Utiles.encode(contrasena.getString())
                + "&tipo_usuario=" + (tipo.isCliente() ? "cliente" : "ilustrador");
        Net.post("/nokia-api/register", body, new Net.Callback() {
            public void ok(final String responseBody) {
                // `callSerially` queues the flag reset and the screen change on the display's
                // event thread, whichever thread calls the callback.
                mid.getDisplay().callSerially(new Runnable() { public void run() {
                    enviando = false;
                    mid.irMenu();
                }});
            }
            public void err(final String msg) {
                mid.getDisplay().callSerially(new Runnable() { public void run() {
                    enviando = false;
                    setCommandListener(RegistroPantalla.this);
                    aviso(extraerMsj(msg));
                }});
            }
        });
    }

    // Error de validacion => "424:{...errors:{campo:[msg]}...}"
    private String extraerMsj(String msg) {
        // Handles the "424:" prefix that `Red.leerTexto` uses for 419 and 422 responses. Example:
        // "424:{"errors":{"email":["taken"]}}" returns "taken". `Hashtable` enumeration order is
        // unspecified, so with several fields any one may be reported. An empty errors table makes
        // `nextElement` throw, which the catch turns into the network error text.
        if (msg != null && msg.startsWith("424:")) {
            try {
                Object o = Json.parse(msg.substring(4));
                Object errors = Json.get(o, "errors");
                if (errors instanceof Hashtable) {
                    Hashtable h = (Hashtable) errors;
                    Object primero = h.elements().nextElement();
                    if (primero instanceof Vector && ((Vector) primero).size() > 0) {
                        return Json.str(((Vector) primero).elementAt(0), "");
                    }
                }
                return Json.str(Json.get(o, "message"), I18n.t("comun.errorRed"));
            } catch (Exception e) {
                return I18n.t("comun.errorRed");
            }
        }
        // Messages starting "401" or "http:" are shown as bad credentials; everything else is
        // shown as a network error.
        if (msg != null && (msg.startsWith("401") || msg.startsWith("http:"))) {
            return I18n.t("login.errDatos");
        }
        return I18n.t("comun.errorRed");
    }

    /**
     * The alert stays for 2000 ms, then the display returns to this form, replacing the loading
     * screen.
     */
    private void aviso(String text) {
        Alert a = new Alert("Obmetix", text, null, null);
        a.setTimeout(2000);
        mid.getDisplay().setCurrent(a, this);
    }

    /**
     * The non-interactive gauge has a maximum of 1 and a value of 1, so it serves as a static
     * loading indicator.
     */
    private void mostrarCargando() {
        Form f = new Form(I18n.t("app.nombre"));
        f.append(new Gauge(I18n.t("comun.cargando"), false, 1, 1));
        mid.getDisplay().setCurrent(f);
    }

    /**
     * Index 0 is illustrator and index 1 is client. Client is preselected, and `isCliente` tests
     * for index 1.
     */
    private static final class GroupTipo extends ChoiceGroup {
        GroupTipo(String label) {
            super(label, ChoiceGroup.EXCLUSIVE);
            append(I18n.t("registro.ilustrador"), null);
            append(I18n.t("registro.cliente"), null);
            setSelectedIndex(1, true);
        }
        boolean isCliente() { return getSelectedIndex() == 1; }
    }
}
