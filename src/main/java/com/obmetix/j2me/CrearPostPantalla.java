/*
 * Screen for writing a post from text, an optional picked photo and an optional recorded audio
 * clip, then uploading it. The flags grabando, audioListo and subiendo decide which soft commands
 * appear, and each state change calls actualizarComandos to rebuild them. Recording is handled by
 * AudioRecorderManager, which reports back through onRecordTick, onRecordStopped and
 * onRecordError. Photos arrive through fotoElegida from ArchivoBrowser. publicar picks one of four
 * Net calls based on which attachments exist, and every callback ends in onSendResult, which
 * clears the form on success.
 */
package com.obmetix.j2me;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class CrearPostPantalla extends Form
        implements CommandListener, ArchivoBrowser.Receptor,
        AudioRecorderManager.RecordListener {

    private final ObmetixMidlet mid;
    private final TextField texto;
    private final StringItem estadoFoto;
    private final StringItem estadoAudio;
    private final Gauge progresoSubida;

    /**
     * Bytes of the picked photo; null means no photo, and publicar also treats an empty array as
     * no photo.
     */
    private byte[] foto;
    private String fotoNombre;
    private String fotoMime;

    private AudioRecorderManager audioRecorder;

    private boolean grabando = false;
    /**
     * True only after a successful stop; it gates playback, the play and discard commands, and
     * whether audio is uploaded.
     */
    private boolean audioListo = false;
    /**
     * Seconds of recorded audio, sent to the server as audio_duracion.
     */
    private int duracionAudio = 0;
    /**
     * True while an upload is in flight, so a second Send press is ignored; onSendResult clears
     * it.
     */
    private boolean subiendo = false;

    /**
     * Grabar and Detener share priority 2, and Foto and QuitarFoto share priority 5, because only
     * one command of each pair is shown at a time.
     */
    private final Command cmdPublicar = new Command(I18n.t("comun.enviar"), Command.OK, 1);
    private final Command cmdGrabar = new Command(I18n.t("post.grabar"), Command.SCREEN, 2);
    private final Command cmdDetener = new Command(I18n.t("post.detener"), Command.SCREEN, 2);
    private final Command cmdDescartar = new Command(I18n.t("post.descartar"), Command.SCREEN, 3);
    private final Command cmdReproducir = new Command(I18n.t("post.reproducir"), Command.SCREEN, 4);
    private final Command cmdFoto = new Command(I18n.t("feed.adjuntarFoto"), Command.SCREEN, 5);
    private final Command cmdQuitarFoto = new Command(I18n.t("post.quitarFoto"), Command.SCREEN, 5);
    private final Command cmdVolver = new Command(I18n.t("comun.cancelar"), Command.BACK, 0);

    public CrearPostPantalla(ObmetixMidlet m) {
        super(I18n.t("feed.nuevoPost"));
        this.mid = m;

        // Text is capped at 1000 characters. The gauge is built here but is appended only while
        // uploading.
        texto = new TextField(I18n.t("feed.texto"), "", 1000, TextField.ANY);
        estadoFoto = new StringItem(null, I18n.t("post.sinFoto"));
        estadoAudio = new StringItem(null, I18n.t("post.sinAudio"));
        progresoSubida = new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
        progresoSubida.setLayout(Item.LAYOUT_2 | Item.LAYOUT_VEXPAND | Item.LAYOUT_EXPAND
                | Item.LAYOUT_CENTER | Item.LAYOUT_VCENTER);

        append(texto);
        append(estadoFoto);
        append(estadoAudio);

        // The form itself is the listener, so recorder events call back into the on* methods of
        // this class.
        audioRecorder = new AudioRecorderManager(this);

        actualizarComandos();
        setCommandListener(this);
    }

    /**
     * Rebuilds the command set from scratch: every command is removed, which is a no-op for absent
     * ones, then re-added from the current flags. Callers therefore only change flags and call
     * this method. Send and Cancel are always present. Audio commands follow grabando first, then
     * audioListo. The photo command toggles on whether foto is set.
     */
    private void actualizarComandos() {
        removeCommand(cmdPublicar);
        removeCommand(cmdGrabar);
        removeCommand(cmdDetener);
        removeCommand(cmdDescartar);
        removeCommand(cmdReproducir);
        removeCommand(cmdFoto);
        removeCommand(cmdQuitarFoto);
        removeCommand(cmdVolver);

        addCommand(cmdPublicar);
        addCommand(cmdVolver);

        if (grabando) {
            addCommand(cmdDetener);
        } else if (audioListo) {
            addCommand(cmdReproducir);
            addCommand(cmdDescartar);
            addCommand(cmdGrabar);
        } else {
            addCommand(cmdGrabar);
        }

        if (foto != null) {
            addCommand(cmdQuitarFoto);
        } else {
            addCommand(cmdFoto);
        }

        setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == cmdPublicar) {
            publicar();
        } else if (c == cmdGrabar) {
            iniciarGrabacion();
        } else if (c == cmdDetener) {
            detenerGrabacion();
        } else if (c == cmdDescartar) {
            descartarAudio();
        } else if (c == cmdReproducir) {
            reproducirAudioGrabado();
        } else if (c == cmdFoto) {
            abrirBrowserFoto();
        } else if (c == cmdQuitarFoto) {
            quitarFoto();
        } else if (c == cmdVolver) {
            // Leaving while recording stops capture first, and any recorded clip is discarded
            // before the screen is popped.
            if (grabando) { AudioCapture.detener(); }
            audioRecorder.discardAudio();
            mid.volver();
        }
    }

    private void iniciarGrabacion() {
        // Only one recording at a time; a new recording replaces a ready one (the recorder
        // deletes the old file before it records again).
        if (grabando) return;

        grabando = true;
        audioListo = false;
        duracionAudio = 0;
        actualizarComandos();
        estadoAudio.setText(I18n.t("post.grabando") + "0:00");

        audioRecorder.startRecording();
    }

    private void detenerGrabacion() {
        // Only asks the recorder to stop. audioListo stays false here and becomes true only in
        // onRecordStopped.
        if (!grabando) return;
        grabando = false;
        audioRecorder.stopRecording();
    }

    private void descartarAudio() {
        audioRecorder.discardAudio();
        audioListo = false;
        duracionAudio = 0;
        actualizarComandos();
        estadoAudio.setText(I18n.t("post.sinAudio"));
    }

    private void reproducirAudioGrabado() {
        // Playback reads the recorder's temporary file, so it is allowed only once a finished
        // recording exists.
        if (!audioListo) return;
        Reproductor.reproducirOConmutar(audioRecorder.tempFilePath, C.AUDIO_MIME);
    }

    private void abrirBrowserFoto() {
        // Picking a photo is blocked during recording. The browser is pushed onto the screen stack
        // and answers through fotoElegida or cancelado.
        if (grabando) { aviso(I18n.t("feed.audioOFoto")); return; }
        mid.apilar(new ArchivoBrowser(mid, this));
    }

    public void fotoElegida(String nombre, byte[] bytes, String mimeType) {
        // SIEMPRE aceptar la foto, sin importar audioListo
        foto = bytes; fotoNombre = nombre; fotoMime = mimeType;
        estadoFoto.setText(I18n.t("post.fotoAdjunta") + nombre);
        actualizarComandos();
    }
    /**
     * Cancelling the browser keeps whatever photo was already attached.
     */
    public void cancelado() {}

    private void quitarFoto() {
        foto = null; fotoNombre = null; fotoMime = null;
        estadoFoto.setText(I18n.t("post.sinFoto"));
        actualizarComandos();
    }

    public void onRecordTick(final int seconds) {
        duracionAudio = seconds;
        // The text is built here but applied through callSerially, so the item is changed on the
        // UI event thread. For example, 75 seconds shows as 01:15.
        final String txt = I18n.t("post.grabando") + formatTime(seconds);
        mid.getDisplay().callSerially(new Runnable() {
            public void run() { estadoAudio.setText(txt); }
        });
    }

    public void onRecordStopped(final boolean success) {
        grabando = false;
        if (success) {
            audioListo = true;
            // On success the duration is re-read from the recorder rather than taken from the last
            // tick. On failure the state falls back to no audio. A closing parenthesis is appended
            // after the time.
            duracionAudio = audioRecorder.getRecordedSeconds();
        } else {
            audioListo = false;
            duracionAudio = 0;
        }
        actualizarComandos();
        mid.getDisplay().callSerially(new Runnable() {
            public void run() {
                if (audioListo) {
                    estadoAudio.setText(I18n.t("post.audioListo") + formatTime(duracionAudio) + ")");
                } else {
                    estadoAudio.setText(I18n.t("post.sinAudio"));
                }
            }
        });
    }

    public void onSendResult(final boolean success, final String errorMsg) {
        // subiendo is cleared at once so Send works again; the rest runs on the UI thread.
        this.subiendo = false;
        mid.getDisplay().callSerially(new Runnable() {
            public void run() {
                // The gauge is found by identity and deleted by index, because Form deletes only
                // by position; if it is absent, nothing is removed.
                int progIndex = -1;
                for (int k = 0; k < size(); k++) {
                    if (get(k) == progresoSubida) { progIndex = k; break; }
                }
                if (progIndex >= 0) delete(progIndex);

                if (success) {
                    // Success clears the text, photo and audio state so the form is ready for a
                    // new post.
                    texto.setString("");
                    foto = null; fotoNombre = null; fotoMime = null;
                    audioListo = false;
                    duracionAudio = 0;
                    actualizarComandos();
                    estadoFoto.setText(I18n.t("post.sinFoto"));
                    estadoAudio.setText(I18n.t("post.sinAudio"));
                    // The confirmation shows for 2000 ms, then returns to this form. The helper
                    // thread waits 2100 ms, just past the alert, before calling mid.volver on the
                    // UI thread.
                    Alert a = new Alert("Obmetix", I18n.t("post.publicado"), null, AlertType.CONFIRMATION);
                    a.setTimeout(2000); mid.getDisplay().setCurrent(a, CrearPostPantalla.this);
                    new Thread(new Runnable() { public void run() {
                        try { Thread.sleep(2100); } catch (InterruptedException e) {}
                        mid.getDisplay().callSerially(new Runnable() { public void run() { mid.volver(); } });
                    } }).start();
                } else {
                    // On failure all content is kept for a retry. The audio status line, which was
                    // overwritten with the publishing message, is restored.
                    aviso(I18n.t("post.errorSubida") + " " + (errorMsg != null ? errorMsg : ""));
                    actualizarComandos();
                    estadoAudio.setText(audioListo ? I18n.t("post.audioListo") + formatTime(duracionAudio) + ")"
                            : I18n.t("post.sinAudio"));
                }
            }
        });
    }

    /**
     * Resets to "no audio" the same way a failed stop does. duracionMs is shown with an "ms"
     * suffix in the message.
     */
    public void onRecordError(final String etapa, final long duracionMs, String estado) {
        grabando = false;
        audioListo = false;
        duracionAudio = 0;
        actualizarComandos();
        // Only the status text and the alert go through callSerially; the flags and the commands
        // are reset on the calling thread.
        mid.getDisplay().callSerially(new Runnable() {
            public void run() {
                estadoAudio.setText(I18n.t("post.sinAudio"));
                aviso("Error grabando: " + etapa + " (" + duracionMs + "ms)");
            }
        });
    }

    private void publicar() {
        // Needs at least one of: trimmed text, finished audio, or a non-empty photo.
        if (subiendo) return;
        String textoPost = texto.getString().trim();
        boolean hayAudio = audioListo;
        boolean hayFoto = (foto != null && foto.length > 0);

        if (textoPost.length() == 0 && !hayAudio && !hayFoto) {
            aviso(I18n.t("post.minimoUno")); return;
        }

        // subiendo is set before any network call, so repeated Send presses return early from then
        // on.
        subiendo = true;
        actualizarComandos();
        append(progresoSubida);
        estadoAudio.setText(I18n.t("post.publicando"));

        // Two parameter strings are built. params holds the raw text for the upload calls, and
        // paramsBody holds the text passed through Utiles.encode for the plain post. For example,
        // text "hola" with a 12 s clip gives params "texto=hola&audio_duracion=12".
        String params = "";
        String paramsBody = "";
        if (textoPost.length() > 0) {
            params = "texto=" + textoPost;
            paramsBody = "texto=" + Utiles.encode(textoPost);
        }
        if (hayAudio) {
            String audioParam = "audio_duracion=" + duracionAudio;
            params = params.length() > 0 ? params + "&" + audioParam : audioParam;
            paramsBody = paramsBody.length() > 0 ? paramsBody + "&" + audioParam : audioParam;
        }

        // Exactly one request runs, chosen by the attachments: audio and photo, audio only, photo
        // only, or text only. Every branch reports through onSendResult.
        if (hayAudio && hayFoto) {
            Net.subirAudioYFoto("/nokia-api/posts", "audio", audioRecorder.tempFilePath, "audio.amr", C.AUDIO_MIME, "foto", foto, fotoNombre, fotoMime, params, new Net.Callback() {
                public void ok(String body) { onSendResult(true, null); }
                public void err(String msg) { onSendResult(false, msg); }
            });
        } else if (hayAudio) {
            Net.subirAudioArchivo("/nokia-api/posts", "audio", audioRecorder.tempFilePath, "audio.amr", C.AUDIO_MIME, params, new Net.Callback() {
                public void ok(String body) { onSendResult(true, null); }
                public void err(String msg) { onSendResult(false, msg); }
            });
        } else if (hayFoto) {
            Net.subir("/nokia-api/posts", "foto", foto, fotoNombre, fotoMime, params, new Net.Callback() {
                public void ok(String body) { onSendResult(true, null); }
                public void err(String msg) { onSendResult(false, msg); }
            });
        } else {
            Net.post("/nokia-api/posts", paramsBody, new Net.Callback() {
                public void ok(String body) { onSendResult(true, null); }
                public void err(String msg) { onSendResult(false, msg); }
            });
        }
    }

    /**
     * Pads minutes and seconds to two digits, so 125 gives "02:05". Minutes are not capped, so
     * 6000 s gives "100:00".
     */
    private String formatTime(int secs) {
        int m = secs / 60; int s = secs % 60;
        return (m < 10 ? "0" + m : String.valueOf(m)) + ":" + (s < 10 ? "0" + s : String.valueOf(s));
    }

    private void aviso(String m) {
        // Alert with no type, shown for 1500 ms, after which the display returns to this form.
        Alert a = new Alert("Obmetix", m, null, null); a.setTimeout(1500);
        mid.getDisplay().setCurrent(a, this);
    }
}
