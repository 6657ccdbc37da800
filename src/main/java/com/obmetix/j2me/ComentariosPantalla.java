/*
 * Shows the comments of one work, news item or post as a list and lets the user add a text comment
 * or open the audio recorder. cargar fetches the comments through Net, and its callback hands the
 * parsed JSON to pintar on the display thread, which rebuilds the rows and two parallel vectors
 * indexed by row. Selecting a row whose audio entry holds a URL starts or toggles playback through
 * Reproductor. It also starts a poller thread that rewrites that row's label with the playback
 * state every half second until playback ends. Going back stops playback and the poller before
 * returning to the previous screen.
 */
package com.obmetix.j2me;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Pantalla de comentarios de una obra / noticia / post. Lista los
 * comentarios, incluidos los de audio, que se reproducen o pausan al
 * seleccionarlos. Permite dos modos de entrada:
 *
 *   - Texto: TextBox apartada con limite 500 chars, POST como
 *     {@code contenido=...}.
 *   - Audio: pantalla GrabarComentarioAudioPantalla.
 */
public class ComentariosPantalla extends List implements CommandListener {

    private final ObmetixMidlet mid;
    private final String tipo;
    private final int id;

    /**
     * Both vectors gain exactly one element for every row appended in pintar, so a list index is
     * also an index into them; all rows of one text comment repeat its id.
     */
    private final Vector ids = new Vector();   // id del comentario al que pertenece cada fila
    private final Vector audios = new Vector(); // URL audio o null

    /**
     * URL of the audio whose row currently carries a state suffix, or null when none does. Shared
     * by the event thread and the poller, and cleared by restaurarLabelAudio and detenerPoller.
     */
    private String audioReproduciendoUrl = null;
    /**
     * The running poller exits once this no longer refers to it, so clearing or replacing it
     * retires the old thread at its next pass.
     */
    private volatile Thread pollerHilo;
    private volatile boolean pollerActivo = false;

    private final Command cmdTexto = new Command(I18n.t("feed.texto"), Command.SCREEN, 1);
    private final Command cmdAudio = new Command(I18n.t("feed.grabarAudio"), Command.SCREEN, 2);
    private final Command cmdVolver = new Command(I18n.t("comun.atras"), Command.BACK, 0);

    public ComentariosPantalla(ObmetixMidlet mid, Elemento elemento) {
        super(I18n.t("feed.comentarios"), List.IMPLICIT);
        this.mid = mid;
        this.tipo = elemento.tipo;
        this.id = elemento.id;

        addCommand(cmdTexto);
        addCommand(cmdAudio);
        addCommand(cmdVolver);
        setCommandListener(this);

        cargar();
    }

    private String baseUrl() {
        // For example type "noticia" and id 7 give /nokia-api/noticias/7.
        return "/nokia-api/" + plural(tipo) + "/" + id;
    }

    private static String plural(String tipo) {
        if (tipo.equals("obra")) return "obras";
        if (tipo.equals("noticia")) return "noticias";
        // Any type other than obra or noticia, unknown ones included, maps to posts.
        return "posts";
    }

    void cargar() {
        // The loading title stays until the callback resets it, which happens on both the success
        // and the error path.
        setTitle(I18n.t("comun.cargando") + "...");
        Net.get(baseUrl() + "/comentarios", new Net.Callback() {
            public void ok(final String cuerpo) {
                // Net callbacks are moved onto the display's event thread with callSerially before
                // they touch the list.
                mid.getDisplay().callSerially(new Runnable() {
                    public void run() { pintar(Json.parse(cuerpo)); }
                });
            }
            public void err(final String m) {
                mid.getDisplay().callSerially(new Runnable() {
                    public void run() {
                        setTitle(I18n.t("feed.comentarios"));
                        // Only an error string exactly equal to 401 counts as an expired session:
                        // the stored session is cleared and login is shown. Any other error only
                        // raises a short alert.
                        if ("401".equals(m)) {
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

    private void pintar(Object root) {
        // Rows and both vectors are cleared together, so a reload after posting starts from an
        // empty, aligned state.
        deleteAll();
        ids.removeAllElements();
        audios.removeAllElements();

        Object arr = Json.get(root, "comentarios");
        // A missing or non-array comentarios field leaves the list empty and falls through to the
        // placeholder row.
        if (arr instanceof Vector) {
            Vector v = (Vector) arr;
            for (int i = 0; i < v.size(); i++) {
                Object c = v.elementAt(i);
                int cid = Json.entero(Json.get(c, "id"), 0);
                String contenido = Json.str(Json.get(c, "contenido"), "");
                String tipoCom = Json.str(Json.get(c, "tipo"), "texto");
                String fecha = Json.str(Json.get(c, "created_at_human"), "");
                Object usuario = Json.get(c, "usuario");
                String nombre = "";
                if (usuario instanceof Hashtable) {
                    nombre = Json.str(Json.get(usuario, "name"), "");
                }

                String label = null;
                String urlAudio = null;
                // An audio comment takes a single row, such as "Ana > [▶ 12s] " followed by the
                // play text, and stores its download URL. Its text content is not shown.
                if ("audio".equals(tipoCom)) {
                    int duracion = Json.entero(Json.get(c, "audio_duracion"), 0);
                    label = nombre + " > " + "[\u25b6 " + duracion + "s] " + I18n.t("feed.reproducir");
                    urlAudio = audioDelComentario(cid);
                    append(label, null);
                    ids.addElement(new Integer(cid));
                    audios.addElement(urlAudio);
                } else {
                    // A text comment gets a header like "Ana (hace 2 h):" only when the name or
                    // the date is non-empty. Its content follows, wrapped to the list width minus
                    // 10 pixels, one row per wrapped line.
                    String cab = nombre + (fecha.length() > 0 ? " (" + fecha + ")" : "");
                    if (cab.length() > 0) {
                        append(cab + ":", null);
                        ids.addElement(new Integer(cid));
                        audios.addElement(null);
                    }
                    String[] rows = Utiles.envolver(contenido, Font.getDefaultFont(),
                            getWidth() - 10);
                    for (int k = 0; k < rows.length; k++) {
                        append(rows[k], null);
                        ids.addElement(new Integer(cid));
                        audios.addElement(null);
                    }
                }
            }
        }

        // With no rows at all a placeholder is added with id 0 and no audio, so selecting it does
        // nothing.
        if (size() == 0) {
            append(I18n.t("comun.nada"), null);
            ids.addElement(new Integer(0));
            audios.addElement(null);
        }

        setTitle(I18n.t("feed.comentarios"));
    }

    /**
     * Each element type has its own audio route. For example comment 42 of an obra gives
     * /nokia-api/comentarios/42/audio/amr, and anything other than obra or noticia uses the posts
     * route.
     */
    private String audioDelComentario(int comentarioId) {
        if (tipo.equals("obra")) {
            return "/nokia-api/comentarios/" + comentarioId + "/audio/amr";
        }
        if (tipo.equals("noticia")) {
            return "/nokia-api/noticias-comentarios/" + comentarioId + "/audio/amr";
        }
        return "/nokia-api/posts-comentarios/" + comentarioId + "/audio/amr";
    }

    public void commandAction(Command c, Displayable d) {
        if (c == cmdTexto) {
            abrirRedactor();
        } else if (c == cmdAudio) {
            grabarYSubir();
        } else if (c == cmdVolver) {
            // Playback and the poller are stopped before leaving, so no thread keeps updating a
            // screen that is no longer shown.
            Reproductor.detener();
            detenerPoller();
            mid.volver();
        } else if (c == List.SELECT_COMMAND) {
            int sel = getSelectedIndex();
            // The bounds check guards against a selection of -1. Text rows and the placeholder
            // carry a null URL and are ignored.
            if (sel < 0 || sel >= audios.size()) return;
            String url = (String) audios.elementAt(sel);
            if (url != null) {
                // The row of another track loses its state suffix before this one is tracked.
                if (!url.equals(audioReproduciendoUrl)) restaurarLabelAudio();
                audioReproduciendoUrl = url;
                // Reproductor decides for this URL whether to start playing or to toggle the
                // current playback. The poller is started only if it is not already running.
                Reproductor.reproducirOConmutar(url, C.AUDIO_URL_MIME);
                iniciarPoller();
            }
        }
    }

    protected void keyPressed(int keyCode) {
        // Key code -5 and the 5 key act as select and take the same path as the list's select
        // command.
        if (keyCode == -5 || keyCode == Canvas.KEY_NUM5) {
            commandAction(List.SELECT_COMMAND, this);
        }
    }

    protected void pointerReleased(int x, int y) {
        int idx = getSelectedIndex();
        // Only a release that leaves an audio row selected triggers playback; other rows are
        // ignored.
        if (idx >= 0 && idx < audios.size()
            && audios.elementAt(idx) != null) {
            commandAction(List.SELECT_COMMAND, this);
        }
    }

    private void abrirRedactor() {
        // Writing happens in a separate text box capped at 500 characters, with the list kept as
        // the screen to return to.
        final TextBox tb = new TextBox(I18n.t("feed.comentarios"), "",
                500, TextField.ANY);
        final Command enviar = new Command(I18n.t("comun.enviar"), Command.OK, 1);
        final Command cancel = new Command(I18n.t("comun.cancelar"), Command.CANCEL, 0);
        tb.addCommand(enviar);
        tb.addCommand(cancel);
        tb.setCommandListener(new CommandListener() {
            public void commandAction(Command c, Displayable d) {
                if (c == cancel) {
                    mid.getDisplay().setCurrent(ComentariosPantalla.this);
                    return;
                }
                String texto = tb.getString().trim();
                // Empty or whitespace-only text keeps the text box open and sends nothing.
                if (texto.length() == 0) return;
                // The list is shown again before the request starts, so the result alert or the
                // reload lands on it.
                mid.getDisplay().setCurrent(ComentariosPantalla.this);
                enviarTexto(texto);
            }
        });
        mid.getDisplay().setCurrent(tb);
    }

    private void enviarTexto(String texto) {
        Net.post(baseUrl() + "/comentarios",
                 "contenido=" + Utiles.encode(texto),
                 new Net.Callback() {
                     public void ok(String r) {
                         mid.getDisplay().callSerially(new Runnable() {
                             // After a successful post the whole list is fetched again from the
                             // server.
                             public void run() { cargar(); }
                         });
                     }
                     public void err(final String m) {
                         mid.getDisplay().callSerially(new Runnable() {
                             public void run() { aviso(mensajeDel(m)); }
                         });
                     }
                 });
    }

    private void grabarYSubir() {
        // The recorder is pushed onto the midlet's screen stack and receives this screen and the
        // element's type and id.
        mid.apilar(new GrabarComentarioAudioPantalla(mid, this, tipo, id));
    }

    private String mensajeDel(String m) {
        if (m == null) return I18n.t("comun.errorRed");
        // Here any message starting with 401 maps to the session-expired text. Null and every
        // other message map to the network error text.
        if (m.startsWith("401")) return I18n.t("comun.sesionCaducada");
        return I18n.t("comun.errorRed");
    }

    private void aviso(String texto) {
        Alert a = new Alert("Obmetix", texto, null, null);
        a.setTimeout(1500);
        // The alert stays for 1.5 seconds, and the display then returns to this list.
        mid.getDisplay().setCurrent(a, this);
    }

    private void iniciarPoller() {
        // While the flag is set no second poller starts. A new selection reuses the running one,
        // which reads the current URL on each pass.
        if (pollerActivo) return;
        pollerActivo = true;
        pollerHilo = new Thread(new Runnable() {
            public void run() {
                // A poller replaced after back and a new selection leaves at its next pass.
                while (pollerActivo && pollerHilo == Thread.currentThread()) {
                    // While no URL is tracked the loop only sleeps and leaves the list untouched.
                    if (audioReproduciendoUrl != null) {
                        int estado = Reproductor.estadoUrl(audioReproduciendoUrl);
                        final String label;
                        if (estado == Reproductor.DESCARGANDO) label = "Cargando...";
                        else if (estado == Reproductor.SONANDO) label = "Reproduciendo \u25b6";
                        else if (estado == Reproductor.PAUSADO) label = "Pausado \u23f8";
                        else label = null;

                        // Any other state means playback ended: the label is
                        // restored and the thread exits by itself.
                        if (label == null) {
                            mid.getDisplay().callSerially(new Runnable() {
                                public void run() { restaurarLabelAudio(); }
                            });
                            // Clearing the flag lets the next selection start a fresh poller.
                            pollerActivo = false;
                            return;
                        }

                        mid.getDisplay().callSerially(new Runnable() {
                            public void run() { actualizarLabelAudio(label); }
                        });
                    }

                    // Labels refresh about every 500 ms; an interrupt only cuts one wait short.
                    try { Thread.sleep(500); } catch (InterruptedException e) {}
                }
            }
        });
        pollerHilo.start();
    }

    private void detenerPoller() {
        pollerActivo = false;
        // Clearing the URL here leaves any suffix already on a row in place.
        audioReproduciendoUrl = null;
        if (pollerHilo != null) {
            // Dropping the reference makes the running loop, which compares itself with
            // pollerHilo, exit.
            pollerHilo = null;
        }
    }

    private void actualizarLabelAudio(String estado) {
        for (int i = 0; i < audios.size(); i++) {
            String url = (String) audios.elementAt(i);
            if (url != null && url.equals(audioReproduciendoUrl)) {
                String orig = getString(i);
                // Any previous suffix is cut before the new one is added, so "X | Cargando..."
                // becomes "X | Reproduciendo ▶" instead of stacking. Only the first row with the
                // URL is changed.
                int separador = orig.indexOf(" | ");
                if (separador > 0) orig = orig.substring(0, separador);
                set(i, orig + " | " + estado, null);
                break;
            }
        }
    }

    private void restaurarLabelAudio() {
        if (audioReproduciendoUrl == null) return;
        for (int i = 0; i < audios.size(); i++) {
            String url = (String) audios.elementAt(i);
            if (url != null && url.equals(audioReproduciendoUrl)) {
                String actual = getString(i);
                int separador = actual.indexOf(" | ");
                if (separador > 0) {
                    set(i, actual.substring(0, separador), null);
                }
                break;
            }
        }
        // The URL is cleared even when no row matched, and from then on the poller skips its
        // updates.
        audioReproduciendoUrl = null;
    }
}
