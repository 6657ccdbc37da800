package com.obmetix.j2me;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.RecordControl;

/**
 * {@code AudioRecorderManager} — grabación de audio desde el micrófono vía
 * {@code capture://audio} a un archivo temporal {@code .amr}, con tope de 30 s
 * automático y envío por POST al backend.
 *
 * <h4>Ciclo de vida del archivo temporal</h4>
 * Un único archivo {@code obmetix_voice.amr} (en E: o, si falla, en C:) se
 * reescribe en cada nueva grabación. Tras {@link #sendAudio} o
 * {@link #discardAudio} se borra y {@code tempFilePath == null}; un posterior
 * {@link #startRecording} lo recrea.
 */
public class AudioRecorderManager {

    private static final int MAX_SECONDS = C.AUDIO_MAX_SEG;
    private static final String TEMP_FILE_E = "file:///E:/obmetix_voice.amr";
    private static final String TEMP_FILE_C = "file:///C:/obmetix_voice.amr";

    // ---- API pública ----

    public interface RecordListener {
        /** Cada segundo mientras se graba — el número de segundos. */
        void onRecordTick(int segundos);

        /** Llamado cuando se detiene la grabación. {@code conAudio} indica si se grabó algo. */
        void onRecordStopped(boolean conAudio);

        /** Resultado del envío al servidor. {@code mensaje} es HTTP code o error. */
        void onSendResult(boolean exito, String mensaje);

        /**
         * Error al capturar audio. Se llama desde {@link #startRecording} cuando
         * alguna etapa falla (archivo, crear player, realize, control,
         * location, startRecord, start).
         *
         * @param etapa       paso que falló: file, create, realize,
         *                    control, location, rec, start
         * @param duracionMs  milisegundos desde el inicio del hilo hasta el fallo
         * @param estado      letra del estado del player (U, R, P, S, C) o "?"
         */
        void onRecordError(String etapa, long duracionMs, String estado);
    }

    RecordListener listener;
    Player player;
    RecordControl recordControl;
    FileConnection fileConn;
    /**
     * This is non-null from the moment the recording thread begins until the file is sent or
     * discarded. hasAudio depends on it.
     */
    String tempFilePath = null;
    Timer timer;
    int recordedSeconds = 0;
    boolean recording = false;
    /** true mientras el hilo prepara la grabación, antes de que recording pase a true. */
    boolean preparando = false;
    /** Se pidió detener durante la preparación; el hilo detiene al terminarla. */
    boolean detenerPedido = false;

    public AudioRecorderManager(RecordListener listener) {
        this.listener = listener;
    }

    public boolean isRecording() {
        return recording;
    }

    public int getRecordedSeconds() {
        return recordedSeconds;
    }

    public boolean hasAudio() {
        return tempFilePath != null;
    }

    /** Empieza la grabación. Timer a 1 Hz, auto-stop a los {@link #MAX_SECONDS}. */
    public synchronized void startRecording() {
        // preparando covers the 1 s setup, while recording is still false, so a second call in
        // that window does not start a second thread.
        if (recording || preparando) return;
        preparando = true;
        detenerPedido = false;

        // Crear player, realize y start van en un hilo aparte para no bloquear la UI.
        new Thread(new Runnable() {
            public void run() {
                String etapa = "file";
                long inicio = System.currentTimeMillis();
                try {
                    // Intentar E: primero, luego C:.
                    tempFilePath = TEMP_FILE_E;
                    try {
                        fileConn = (FileConnection) Connector.open(tempFilePath, Connector.READ_WRITE);
                    } catch (Exception e) {
                        tempFilePath = TEMP_FILE_C;
                        fileConn = (FileConnection) Connector.open(tempFilePath, Connector.READ_WRITE);
                    }

                    // Si ya existe un archivo de un intento previo, borrarlo.
                    if (fileConn.exists()) {
                        fileConn.delete();
                    }
                    // The connection is closed before recording, so RecordControl can write the
                    // file through its own location.
                    fileConn.close();
                    fileConn = null;

                    etapa = "create";
                    player = Manager.createPlayer("capture://audio");

                    etapa = "realize";
                    player.realize();

                    etapa = "control";
                    recordControl = (RecordControl) player.getControl("RecordControl");

                    etapa = "location";
                    recordControl.setRecordLocation(tempFilePath);

                    // Sin límite de tamaño si se soporta; el tope lo pone el timer de 30s.
                    try {
                        // A value of -1 asks for no limit. If the device refuses, the 30 s timer
                        // still stops the recording.
                        recordControl.setRecordSizeLimit(-1);
                    } catch (Exception e) {
                        // El timer de 30s cubre el tope.
                    }

                    etapa = "rec";
                    recordControl.startRecord();

                    etapa = "start";
                    player.start();

                    // Esperar 1s antes de marcar la grabación como activa.
                    Thread.sleep(1000);

                    // recording becomes true only after start and a 1 s wait. A stop asked for
                    // until then is carried out here.
                    synchronized (AudioRecorderManager.this) {
                        recording = true;
                        recordedSeconds = 0;
                        preparando = false;
                        if (detenerPedido) { stopRecording(); return; }
                    }

                    timer = new Timer();
                    timer.schedule(new TimerTask() {
                        public void run() {
                            recordedSeconds++;
                            if (listener != null) listener.onRecordTick(recordedSeconds);
                            if (recordedSeconds >= MAX_SECONDS) {
                                // stopRecording runs on the timer thread here and cancels this
                                // same timer.
                                stopRecording();
                            }
                        }
                    }, 1000, 1000);

                } catch (Exception e) {
                    long dur = System.currentTimeMillis() - inicio;
                    recording = false;
                    preparando = false;
                    // No file was recorded, so hasAudio must not report one.
                    tempFilePath = null;

                    // Obtener el estado del player si existe.
                    String estadoTxt = "?";
                    try {
                        if (player != null) {
                            int estado = player.getState();
                            estadoTxt = estado == Player.UNREALIZED ? "U"
                                    : estado == Player.REALIZED ? "R"
                                    : estado == Player.PREFETCHED ? "P"
                                    : estado == Player.STARTED ? "S"
                                    : estado == Player.CLOSED ? "C" : String.valueOf(estado);
                        }
                    } catch (Exception ignore) { estadoTxt = "?"; }

                    // Liberar player y conexión antes de avisar.
                    cleanupResources();
                    if (listener != null) {
                        listener.onRecordError(etapa, dur, estadoTxt);
                    }
                }
            }
        }).start();
    }

    /** Detiene la grabación. El listener.onRecordStopped se llama desde el hilo. */
    public synchronized void stopRecording() {
        if (preparando) { detenerPedido = true; return; }
        if (!recording) return;
        // recording is cleared before the worker runs, so a repeated stop call returns at once.
        recording = false;

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        // stopRecord() + commit() se hacen fuera del hilo que llama para no bloquearlo.
        new Thread(new Runnable() {
            public void run() {
                try {
                    if (recordControl != null) {
                        recordControl.stopRecord();
                        // Commit: escribe el audio grabado en el archivo.
                        recordControl.commit();
                        recordControl = null;
                    }
                    if (player != null) {
                        player.stop();
                        player.close();
                        player = null;
                    }
                    // Breve pausa antes de avisar al listener.
                    try { Thread.sleep(200); } catch (Exception e) { }

                    if (listener != null) {
                        // Audio counts as present only if at least one timer tick happened, so a
                        // stop within the first second reports no audio.
                        listener.onRecordStopped(recordedSeconds > 0);
                    }
                } catch (Exception e) {
                    cleanupResources();
                    if (listener != null) {
                        listener.onRecordStopped(false);
                    }
                }
            }
        }).start();
    }

    /** Descarta el audio grabado — borra el archivo temporal y anula su referencia. */
    public void discardAudio() {
        // The file is deleted right away, while the stop thread may still be committing to it.
        if (recording || preparando) stopRecording();
        deleteTempFile();
    }

    /**
     * Envía el audio grabado al servidor vía POST raw (audio/amr).
     *
     * @param serverUrl  path relativo a {@code C.base}
     * @param extraCampos query string añadida tras "?"
     */
    public void sendAudio(final String serverUrl, final String extraCampos) {
        if (tempFilePath == null) return;

        new Thread(new Runnable() {
            public void run() {
                FileConnection fileConn = null;
                InputStream inputStream = null;
                HttpConnection conn = null;
                OutputStream out = null;

                try {
                    fileConn = (FileConnection) Connector.open(tempFilePath, Connector.READ);
                    inputStream = fileConn.openInputStream();

                    conn = (HttpConnection) Connector.open(
                        C.base + serverUrl + "?" + extraCampos
                    );
                    conn.setRequestMethod(HttpConnection.POST);
                    conn.setRequestProperty("Content-Type", C.AUDIO_MIME);
                    conn.setRequestProperty("Connection", "close");

                    out = conn.openOutputStream();
                    byte[] bytes = new byte[1024];
                    int read;
                    while ((read = inputStream.read(bytes)) != -1) {
                        out.write(bytes, 0, read);
                    }
                    out.flush();

                    // Only status 200 counts as success. Any other code is reported as "HTTP
                    // <code>".
                    int status = conn.getResponseCode();
                    if (listener != null) {
                        listener.onSendResult(status == HttpConnection.HTTP_OK,
                            status != HttpConnection.HTTP_OK
                                ? "HTTP " + status : null);
                    }

                } catch (Exception e) {
                    if (listener != null) {
                        listener.onSendResult(false, e.getMessage());
                    }
                } finally {
                    try { if (inputStream != null) inputStream.close(); } catch (Exception e) { }
                    try { if (out != null) out.close(); } catch (Exception e) { }
                    try { if (conn != null) conn.close(); } catch (Exception e) { }
                    try { if (fileConn != null) fileConn.close(); } catch (Exception e) { }
                    // The temp file is deleted whether the send worked or failed, so a failed
                    // upload cannot be retried.
                    deleteTempFile();
                    System.gc();
                }
            }
        }).start();
    }

    // ---- Utilitarios ----

    private void deleteTempFile() {
        if (tempFilePath == null) return;
        try {
            FileConnection f = (FileConnection) Connector.open(tempFilePath, Connector.READ_WRITE);
            try {
                if (f.exists()) f.delete();
            } finally {
                f.close();
            }
        } catch (Exception e) { }
        tempFilePath = null;
    }

    /** Libera el player y la conexión de archivo. */
    final void cleanupResources() {
        try {
            if (player != null) { player.close(); player = null; }
        } catch (Exception e) { }
        try {
            if (fileConn != null) { fileConn.close(); fileConn = null; }
        } catch (Exception e) { }
        recordControl = null;
    }
}
