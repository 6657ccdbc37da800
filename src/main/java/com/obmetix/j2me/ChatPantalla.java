/*
 * Draws one conversation as speech bubbles and lets the user scroll, send messages and answer a
 * chat request. primero() loads the message list once, and later lists arrive through
 * procesarDesdePolling(). Both paths end in procesar(), which replaces the whole message list,
 * reads the request and send flags, updates the Aceptar/Rechazar commands and sets the scroll
 * position. procesar(), paint() and keyPressed() share scrollY, alFondo and inicializado to keep
 * the view pinned to the newest message until the user scrolls up. showNotify() and hideNotify()
 * tell the midlet which conversation is on screen.
 */
package com.obmetix.j2me;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Conversación (chat). Se refresca por polling.
 * Comandos: Escribir / Aceptar / Rechazar / Atrás.
 */
public class ChatPantalla extends Canvas implements CommandListener {

    private final ObmetixMidlet mid;
    private final int convId;

    /**
     * Replaced wholesale on every processed reply; each element is the parsed JSON object of one
     * message.
     */
    private final Vector mensajes = new Vector(); // Hashtable cada uno
    /**
     * Reset from each reply's puede_enviar, which defaults to true when missing; here it only
     * decides whether paint() draws the pending notice.
     */
    private boolean puedeEnviar = true;
    /**
     * True only when estado is pendiente and es_receptor is true; it controls the accept/reject
     * commands and whether FIRE or 5 accepts.
     */
    private boolean esSolicitudRecibida;

    /**
     * Pixel offset of the view into the content, kept between 0 and maxScroll() by keyPressed()
     * and paint().
     */
    private int scrollY;
    /**
     * True while the first load is in flight; polling replies are dropped meanwhile.
     */
    private boolean cargando;
    /**
     * False until the first list is processed, so the first load plays no sound and always jumps
     * to the bottom.
     */
    private boolean inicializado;
    /** Flag "pegado al final": mientras es true, el auto-polling
     * mantiene el scroll al último mensaje. Se desactiva con
     * teclas hacia arriba y se reactiva al llegar abajo. */
    private boolean alFondo;

    /**
     * Highest message id in the last processed list; ids above it count as new.
     */
    private int ultimoIdVisto;

    private final Command cmdEscribir;
    private final Command cmdAceptar;
    private final Command cmdRechazar;
    private final Command cmdVolver;

    private static final Font F_NOMBRE = Font.getFont(
            Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private static final Font F_TEXTO = Font.getFont(
            Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * Pixels kept free at the bottom; maxScroll() and paint() subtract this from the canvas
     * height.
     */
    private static final int RESERVA_INFERIOR = 26;
    /**
     * Content y at which the first bubble starts.
     */
    private static final int Y_MENSAJES = 24;

    public ChatPantalla(ObmetixMidlet mid, int convId) {
        this.mid = mid;
        this.convId = convId;
        setFullScreenMode(false);
        setTitle("Chat");
        cmdEscribir = new Command(I18n.t("chat.abrir"), Command.SCREEN, 1);
        cmdAceptar = new Command(I18n.t("chat.aceptar"), Command.SCREEN, 2);
        cmdRechazar = new Command(I18n.t("chat.rechazar"), Command.SCREEN, 3);
        cmdVolver = new Command(I18n.t("comun.atras"), Command.BACK, 0);
        addCommand(cmdEscribir);
        addCommand(cmdVolver);
        setCommandListener(this);
        primero();
    }

    private void primero() {
        cargando = true;
        repaint();
        Net.get("/nokia-api/" + "chat/" + convId + "/nuevos", new Net.Callback() {
            public void ok(final String cuerpo) {
                mid.getDisplay().callSerially(new Runnable() {
                    public void run() {
                        try {
                            procesar(cuerpo);
                        } catch (Throwable t) {
                            DebugLog.exception(t, "primero.ok");
                        }
                    }
                });
            }

            public void err(final String msg) {
                mid.getDisplay().callSerially(new Runnable() {
                    public void run() {
                        cargando = false;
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

    /** Llamada por el polling cuando hay mensajes nuevos. */
    public void procesarDesdePolling(String cuerpo) {
        // A polling reply that arrives while primero() is still waiting is ignored, because the
        // pending first load will fill the list.
        if (cargando) {
            return; // ya estoy actualizando
        }
        procesar(cuerpo);
    }

    /**
     * cargando is cleared first, so later polling replies are accepted even if this parse fails. A
     * reply without a mensajes array leaves the list, the sound and the scroll untouched, but the
     * request and send flags are still read. A parse failure keeps everything shown before.
     */
    private void procesar(String cuerpo) {
        cargando = false;
        boolean tieneNuevos = false;
        try {
            Object res = Json.parse(cuerpo);
            Object lst = Json.get(res, "mensajes");
            if (lst instanceof Vector) {
                Vector v = (Vector) lst;
                // Reemplazamos la lista con lo que trae el server.
                mensajes.removeAllElements();
                for (int i = 0; i < v.size(); i++) {
                    mensajes.addElement(v.elementAt(i));
                }
                tieneNuevos = true;
                // This runs after the list is replaced but before inicializado is set, so the
                // first load only records the highest id.
                avisarNuevos();
            }
            String estado = Json.str(Json.get(res, "estado"), "");
            esSolicitudRecibida = "pendiente".equals(estado)
                    && Json.booleano(Json.get(res, "es_receptor"), false);
            puedeEnviar = Json.booleano(Json.get(res, "puede_enviar"), true);
            actualizarComandos();
        } catch (Exception ex) {
            // pasamos, mostramos lo que había
        }
        if (tieneNuevos) {
            // Si hay chats sin leer, los marcamos como leídos.
            if (mid.getChatNo() > 0) {
                mid.marcarChatLeido();
            }
            // Primera carga del chat: vamos al final. Después, sólo
            // si el usuario estaba ya al fondo (no scrolleó arriba).
            if (!inicializado) {
                inicializado = true;
                // maxScroll() already measures the new list; e.g. 300 px of content on a 200 px
                // canvas gives 300 - (200 - 26) = 126.
                scrollY = maxScroll();
                alFondo = true;
            } else if (alFondo) {
                scrollY = maxScroll();
            }
        }
        repaint();
    }

    private void actualizarComandos() {
        // MIDP ignores adding a command that is already present and removing one that is absent,
        // so this can run on every reply.
        if (esSolicitudRecibida) {
            addCommand(cmdAceptar);
            addCommand(cmdRechazar);
        } else {
            removeCommand(cmdAceptar);
            removeCommand(cmdRechazar);
        }
    }

    /**
     * Example: with ultimoIdVisto 40 and ids 41 (own) and 42 (other's), one message counts, the
     * sound plays once and ultimoIdVisto becomes 42.
     */
    private void avisarNuevos() {
        // Detecta si hay mensajes con id > ultimoIdVisto y suena. EXCEPTO
        // mensajes propios (es_mio == true): si yo acabo de enviar, no
        // me "avisa" mi propio mensaje.
        int maxId = 0;
        if (inicializado) {
            int nuevos = 0;
            for (int i = 0; i < mensajes.size(); i++) {
                Object m = mensajes.elementAt(i);
                int id = Json.entero(Json.get(m, "id"), 0);
                if (id > ultimoIdVisto && !Json.booleano(Json.get(m, "es_mio"), false)) {
                    nuevos++;
                }
                if (id > maxId) {
                    maxId = id;
                }
            }
            if (nuevos > 0) {
                mid.sonidoNotificacion();
            }
        } else {
            for (int i = 0; i < mensajes.size(); i++) {
                int id = Json.entero(Json.get(mensajes.elementAt(i), "id"), 0);
                if (id > maxId) {
                    maxId = id;
                }
            }
        }
        // Taken from the current list even when lower than before; an empty list resets it to 0.
        ultimoIdVisto = maxId;
    }

    /**
     * Largest useful scrollY: content height minus the visible area above the bottom reserve, or 0
     * when everything fits.
     */
    private int maxScroll() {
        int t = ultimoTecho() - (getHeight() - RESERVA_INFERIOR);
        return t > 0 ? t : 0;
    }

    protected void showNotify() {
        // Le digo al midlet que estoy en este chat.
        if (Sesion.tieneSesion()) {
            mid.setChatAbierto(true, convId);
        }
    }

    protected void hideNotify() {
        // Runs whenever another screen covers this one, including the compose text box and alerts,
        // so the midlet stops treating the chat as open.
        mid.setChatAbierto(false, 0);
    }

    /**
     * Total content height, using the same wrap width and bubble sizes as paint(), so both must
     * change together. It starts at 24, and each message adds 8 + lines × font height + 8 + 2; a
     * font height of 12 and two lines add 42.
     */
    private int ultimoTecho() {
        int y = Y_MENSAJES;
        for (int i = 0; i < mensajes.size(); i++) {
            String txt = Json.str(Json.get(mensajes.elementAt(i), "mensaje"), "");
            int ancho = getWidth() - 40;
            String[] lineas = Utiles.envolver(txt, F_TEXTO, ancho);
            y += 8 + lineas.length * F_TEXTO.getHeight() + 8 + 2;
        }
        return y;
    }

    protected void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        g.setColor(C.CREMA);
        g.fillRect(0, 0, w, h);
        int y = Y_MENSAJES;
        // The loading text is drawn over the content, right-aligned at y 24.
        if (cargando) {
            g.setColor(C.GRIS);
            g.drawString(I18n.t("comun.cargando"), w - 4, Y_MENSAJES, Graphics.TOP | Graphics.RIGHT);
        }
        // scrollY is clamped here too, because a new list can be shorter than the old one; the
        // ceiling equals maxScroll() before its clamp to 0.
        int techo = ultimoTecho() - (h - RESERVA_INFERIOR);
        if (scrollY > techo) {
            scrollY = techo > 0 ? techo : 0;
        }

        g.setFont(F_TEXTO);
        for (int i = 0; i < mensajes.size(); i++) {
            boolean esMio = Json.booleano(Json.get(mensajes.elementAt(i), "es_mio"), false);
            String txt = Json.str(Json.get(mensajes.elementAt(i), "mensaje"), "");
            String hora = Json.str(Json.get(mensajes.elementAt(i), "hora"), "");
            int ancho = w - 40;
            String[] lineas = Utiles.envolver(txt, F_TEXTO, ancho);
            int burbujaH = 8 + lineas.length * F_TEXTO.getHeight() + 8;
            // Only bubbles that overlap the window from scrollY to scrollY + h are drawn, but
            // every message still advances y.
            if (y + burbujaH > scrollY && y < scrollY + h) {
                // Own messages start at x 8 and others at x 20, each w - 28 wide, so they lean to
                // opposite sides. Text wraps at w - 40 to fit the 4 px inset.
                int x = esMio ? 8 : 20;
                int bw = w - 28;
                g.setColor(esMio ? 0xf7c97f : C.BLANCO);
                g.fillRoundRect(x, y - scrollY, bw, burbujaH, 8, 8);
                g.setColor(C.NEGRO);
                int ty = y - scrollY + 4;
                for (int k = 0; k < lineas.length; k++) {
                    g.drawString(lineas[k], x + 4, ty,
                            Graphics.TOP | Graphics.LEFT);
                    ty += F_TEXTO.getHeight();
                }
                g.setColor(C.GRIS);
                g.setFont(F_NOMBRE);
                // The time goes below the last text line in the bold font, and F_TEXTO is then
                // restored for the next bubble.
                g.drawString(hora, x + 4, ty, Graphics.TOP | Graphics.LEFT);
                g.setFont(F_TEXTO);
            }
            y += burbujaH + 2;
        }
        // The pending notice sits 16 px above the bottom reserve and appears only when there are
        // messages.
        if (!puedeEnviar && mensajes.size() > 0) {
            g.setColor(C.GRIS);
            g.drawString(I18n.t("chat.pendiente"), w / 2, h - RESERVA_INFERIOR - 16,
                    Graphics.TOP | Graphics.HCENTER);
        }
    }

    protected void keyPressed(int keyCode) {
        int ga = getGameAction(keyCode);
        if (ga == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
            // Each press scrolls 20 px.
            scrollY -= 20;
            if (scrollY < 0) {
                scrollY = 0;
            }
            // Apenas el usuario scrolea hacia arriba, deja de
            // auto-seguir el final: así puede releer sin que lo
            // arrastre. Se vuelve a pegar al llegar al extremo inferior.
            alFondo = false;
        } else if (ga == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
            scrollY += 20;
            // The 4 px margin pins again at or near the bottom; e.g. m 126 and scrollY 126 pin.
            // When the content fits, m is 0 and any position pins.
            int m = maxScroll();
            if (scrollY > m) {
                scrollY = m;
            }
            // Si llegó al extremo inferior, vuelve a pegarse al fondo
            // para que reaparezcan los mensajes nuevos automáticamente.
            alFondo = scrollY >= m - 4;
        } else if ((ga == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) && esSolicitudRecibida) {
            // FIRE or 5 accepts only while a request is pending; otherwise the press just
            // repaints.
            aceptar();
        }
        repaint();
    }

    private void aceptar() {
        Net.post("/nokia-api/" + "chat/" + convId + "/aceptar", "", new Net.Callback() {
            public void ok(final String cuerpo) {
                mid.getDisplay().callSerially(new Runnable() {
                    public void run() {
                        // Drops the request commands and allows sending without waiting for the
                        // next reply.
                        esSolicitudRecibida = false;
                        puedeEnviar = true;
                        actualizarComandos();
                    }
                });
            }

            public void err(final String msg) {
                // The request stays pending with its commands, so accepting can be tried again.
                mid.getDisplay().callSerially(new Runnable() {
                    public void run() {
                        aviso(I18n.t("comun.errorRed"));
                    }
                });
            }
        });
    }

    private void rechazar() {
        // Success leaves the chat and reports it closed, and the failure path leaves as well, so
        // the user exits either way. Only success shows the rejected notice.
        Net.post("/nokia-api/" + "chat/" + convId + "/rechazar", "", new Net.Callback() {
            public void ok(final String cuerpo) {
                mid.getDisplay().callSerially(new Runnable() {
                    public void run() {
                        mid.setChatAbierto(false, 0);
                        mid.volver();
                        // The notice goes over the previous screen once volver() has shown it.
                        mid.getDisplay().callSerially(new Runnable() {
                            public void run() {
                                Alert a = new Alert("Obmetix", I18n.t("chat.rechazada"), null, null);
                                a.setTimeout(1500);
                                mid.getDisplay().setCurrent(a, mid.getDisplay().getCurrent());
                            }
                        });
                    }
                });
            }

            public void err(final String msg) {
                mid.setChatAbierto(false, 0);
                mid.volver();
            }
        });
    }

    public void commandAction(Command c, Displayable d) {
        // Any Throwable is logged instead of propagating out of the command handler.
        try {
            if (c == cmdEscribir) {
                abrirRedactar();
            } else if (c == cmdAceptar) {
                aceptar();
            } else if (c == cmdRechazar) {
                rechazar();
            } else if (c == cmdVolver) {
                // The midlet is told the chat is closed before the screen is left.
                mid.setChatAbierto(false, 0);
                mid.volver();
            }
        } catch (Throwable t) {
            DebugLog.exception(t, "commandAction");
        }
    }

    private void abrirRedactar() {
        final TextBox tb = new TextBox(I18n.t("chat.escribir"),
                "", 1000, TextField.ANY);
        final Command enviar = new Command(I18n.t("comun.enviar"), Command.OK, 1);
        final Command cancel = new Command(I18n.t("comun.cancelar"), Command.CANCEL, 0);
        tb.addCommand(enviar);
        tb.addCommand(cancel);
        tb.setCommandListener(new CommandListener() {
            public void commandAction(Command cc, Displayable dd) {
                try {
                    if (cc == cancel) {
                        mid.getDisplay().setCurrent(ChatPantalla.this);
                        return;
                    }
                    String t = tb.getString().trim();
                    // The canvas is restored before sending, and blank input is dropped.
                    mid.getDisplay().setCurrent(ChatPantalla.this);
                    if (t.length() > 0) {
                        enviar(t);
                    }
                } catch (Throwable th) {
                    DebugLog.exception(th, "TextBox.commandAction");
                }
            }
        });
        mid.getDisplay().setCurrent(tb);
    }

    private void enviar(final String txt) {
        // The text is sent form-encoded as mensaje, and the reply is ignored, so the sent message
        // appears only when procesar() next receives a list that includes it.
        Net.post("/nokia-api/" + "chat/" + convId + "/enviar",
                "mensaje=" + Utiles.encode(txt), new Net.Callback() {
            public void ok(final String cuerpo) {
                mid.getDisplay().callSerially(new Runnable() {
                    public void run() {
                        // La respuesta se ignora.
                    }
                });
            }

            public void err(final String msg) {
                mid.getDisplay().callSerially(new Runnable() {
                    public void run() {
                        aviso(I18n.t("comun.errorRed"));
                    }
                });
            }
        });
    }

    private void aviso(String m) {
        Alert a = new Alert("Obmetix", m, null, null);
        a.setTimeout(1500);
        mid.getDisplay().setCurrent(a, this);
    }
}
