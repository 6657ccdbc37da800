/*
 * Records an AMR audio comment for one item and uploads it to that item's audio-comment endpoint.
 * Two flags, grabando and audioListo, give three states: idle, recording, and a finished clip.
 * actualizarComandos and paint both read these flags to choose the commands and the drawing.
 * Commands drive the AudioRecorderManager, and its listener callbacks update the duration and the
 * flags. The recorder's tempFilePath is the file both playback and upload read. A successful
 * upload leaves this screen and tells the originating comments screen to reload.
 */
package com.obmetix.j2me;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Pantalla para grabar un comentario de audio (AMR) y enviarlo
 * POST /nokia-api/{tipo en plural}/{itemId}/comentarios/audio (multipart)
 */
public class GrabarComentarioAudioPantalla extends Canvas implements CommandListener, AudioRecorderManager.RecordListener {

    private final ObmetixMidlet mid;
    private final ComentariosPantalla origen;
    private final String tipo;
    /**
     * Combined with tipo to build the upload path.
     */
    private final int itemId;

    private AudioRecorderManager audioRecorder;

    private boolean grabando = false;
    private boolean audioListo = false;
    /**
     * Seconds of audio. Each tick updates it while recording, and the recorder's final count
     * replaces it when a recording is saved.
     */
    private int duracionAudio = 0;

    private final Command cmdGrabar = new Command(I18n.t("post.grabar"), Command.SCREEN, 1);
    private final Command cmdDetener = new Command(I18n.t("post.detener"), Command.SCREEN, 1);
    private final Command cmdDescartar = new Command(I18n.t("post.descartar"), Command.SCREEN, 2);
    private final Command cmdReproducir = new Command(I18n.t("post.reproducir"), Command.SCREEN, 2);
    private final Command cmdEnviar = new Command(I18n.t("comun.enviar"), Command.OK, 1);
    private final Command cmdCancelar = new Command(I18n.t("comun.cancelar"), Command.BACK, 0);

    public GrabarComentarioAudioPantalla(ObmetixMidlet mid, ComentariosPantalla origen, String tipo, int itemId) {
        this.mid = mid;
        this.origen = origen;
        this.tipo = tipo;
        this.itemId = itemId;
        setFullScreenMode(false);
        setTitle(I18n.t("feed.grabarAudio"));
        setCommandListener(this);
        audioRecorder = new AudioRecorderManager(this);
        actualizarComandos();
    }

    private void actualizarComandos() {
        // All six commands are removed before the new set is added, so commands from an earlier
        // state, such as Detener after recording ends, do not linger.
        removeCommand(cmdGrabar);
        removeCommand(cmdDetener);
        removeCommand(cmdDescartar);
        removeCommand(cmdReproducir);
        removeCommand(cmdEnviar);
        removeCommand(cmdCancelar);
        
        // Cancel is offered in every state.
        addCommand(cmdCancelar);
        
        if (grabando) {
            addCommand(cmdDetener);
        } else if (audioListo) {
            addCommand(cmdReproducir);
            addCommand(cmdDescartar);
            addCommand(cmdEnviar);
            // Recording again is offered with a clip ready; iniciarGrabacion clears audioListo, so
            // the earlier clip can no longer be played or sent.
            addCommand(cmdGrabar); // Permitir re-grabar
        } else {
            addCommand(cmdGrabar);
        }
        setCommandListener(this);
    }

    protected void paint(Graphics g) {
        int w = getWidth(), h = getHeight();
        g.setColor(C.CREMA);
        g.fillRect(0, 0, w, h);
        
        g.setColor(C.NEGRO);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        g.drawString(I18n.t("feed.grabarAudio"), w / 2, 14, Graphics.TOP | Graphics.HCENTER);

        int y = 40;
        if (grabando) {
            g.setColor(C.NEGRO);
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            g.drawString(I18n.t("post.grabando") + formatTime(duracionAudio), w / 2, y, Graphics.TOP | Graphics.HCENTER);
            y += 30;
            
            // Barra de progreso
            int barraW = ((duracionAudio * (w - 20)) / C.AUDIO_MAX_SEG);
            g.setColor(C.GRIS);
            g.drawRect(10, y, w - 20, 10);
            g.setColor(C.AZUL);
            g.fillRect(10, y, barraW, 10);
        } else if (audioListo) {
            g.setColor(C.NEGRO);
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            g.drawString(I18n.t("post.audioListo") + formatTime(duracionAudio) + ")", w / 2, y, Graphics.TOP | Graphics.HCENTER);
            y += 30;
            
            // Icono de play simple
            g.setColor(C.TURQUESA);
            g.fillRoundRect(w / 2 - 20, y, 40, 40, 8, 8);
            g.setColor(C.BLANCO);
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
            g.drawString("▶", w / 2, y + 5, Graphics.TOP | Graphics.HCENTER);
        } else {
            g.setColor(C.GRIS);
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
            g.drawString(I18n.t("post.sinAudio"), w / 2, y, Graphics.TOP | Graphics.HCENTER);
        }
    }

    public void commandAction(Command c, Displayable d) {
        if (c == cmdCancelar) {
            // The recorder is stopped only while recording, but the audio is discarded in every
            // state before leaving.
            if (grabando) {
                audioRecorder.stopRecording();
            }
            audioRecorder.discardAudio();
            mid.volver();
        } else if (c == cmdGrabar) {
            iniciarGrabacion();
        } else if (c == cmdDetener) {
            detenerGrabacion();
        } else if (c == cmdDescartar) {
            descartarAudio();
        } else if (c == cmdReproducir) {
            reproducirAudio();
        } else if (c == cmdEnviar) {
            enviarAudio();
        }
    }

    private void iniciarGrabacion() {
        grabando = true;
        audioListo = false;
        duracionAudio = 0;
        // The flags and commands switch to the recording state before startRecording is called, so
        // Detener is available at once.
        actualizarComandos();
        repaint();
        audioRecorder.startRecording();
    }

    private void detenerGrabacion() {
        // Only grabando changes here; audioListo, the duration and the command set wait for
        // onRecordStopped.
        grabando = false;
        audioRecorder.stopRecording();
    }

    private void descartarAudio() {
        audioRecorder.discardAudio();
        audioListo = false;
        duracionAudio = 0;
        actualizarComandos();
        repaint();
    }

    private void reproducirAudio() {
        // Playing and sending both do nothing unless a saved clip exists.
        if (!audioListo) return;
        Reproductor.reproducirOConmutar(audioRecorder.tempFilePath, C.AUDIO_MIME);
    }

    private void enviarAudio() {
        if (!audioListo) return;
        
        // Example: tipo "obra" and itemId 7 give "/nokia-api/obras/7/comentarios/audio".
        String path = "/nokia-api/" + plural(tipo) + "/" + itemId + "/comentarios/audio";
        // The duration in seconds goes as a form field alongside the file.
        String campos = "audio_duracion=" + duracionAudio;
        
        // The recorded file is sent as the "audio" part, named obmetix.amr.
        Net.subirAudioArchivo(path, "audio", audioRecorder.tempFilePath, "obmetix.amr", C.AUDIO_MIME, campos, new Net.Callback() {
            public void ok(String b) {
                mid.getDisplay().callSerially(new Runnable() { public void run() {
                    // This screen is popped first, then the comments list is told to reload.
                    mid.volver();
                    origen.cargar(); // Refrescar lista
                }});
            }
            public void err(final String m) {
                mid.getDisplay().callSerially(new Runnable() { public void run() {
                    // The server's error text is appended to the message.
                    aviso(I18n.t("feed.errorAudio") + " " + m);
                }});
            }
        });
    }

    // --- Implementación de AudioRecorderManager.RecordListener ---
    public void onRecordTick(int seconds) {
        this.duracionAudio = seconds;
        repaint();
    }

    /**
     * A saved recording becomes the ready clip with the recorder's own second count. An unsaved
     * one returns to idle with zero seconds.
     */
    public void onRecordStopped(boolean saved) {
        grabando = false;
        if (saved) {
            audioListo = true;
            duracionAudio = audioRecorder.getRecordedSeconds();
        } else {
            audioListo = false;
            duracionAudio = 0;
        }
        actualizarComandos();
        repaint();
    }

    public void onSendResult(boolean success, String message) {}
    public void onRecordError(String etapa, long duracionMs, String estado) {
        // Both flags are cleared, so the screen returns to the idle command set before the alert
        // is shown.
        grabando = false;
        audioListo = false;
        actualizarComandos();
        repaint();
        // The duration is shown with an "ms" suffix.
        aviso("Error grabando: " + etapa + " (" + duracionMs + "ms)");
    }

    private void aviso(String m) {
        Alert a = new Alert("Obmetix", m, null, null);
        a.setTimeout(1500);
        mid.getDisplay().setCurrent(a, this);
    }

    /**
     * Pads minutes and seconds to two digits: 75 gives "01:15". Minutes above 99 print with more
     * digits.
     */
    private String formatTime(int seconds) {
        int m = seconds / 60;
        int s = seconds % 60;
        return (m < 10 ? "0" + m : "" + m) + ":" + (s < 10 ? "0" + s : "" + s);
    }

    /**
     * Same mapping as the detail screen: "obra" to "obras", "noticia" to "noticias", anything else
     * to "posts".
     */
    private String plural(String tipo) {
        if (tipo.equals("obra")) return "obras";
        if (tipo.equals("noticia")) return "noticias";
        return "posts";
    }
}
