package com.obmetix.j2me;

import java.io.ByteArrayOutputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.RecordControl;

/**
 * Captura de audio para GRABAR notas de voz en J2ME.
 *
 * <p>Usa el scheme "capture://audio" de JSR-135 para capturar el microfono y
 * RecordControl para guardar en memoria. Maximo 30 segundos, auto-stop
 * desde un hilo aparte.</p>
 */
public final class AudioCapture {

    private AudioCapture() { }

    /**
     * All the state is static, so only one capture can exist per process.
     */
    private static Player player;
    private static RecordControl rc;
    private static ByteArrayOutputStream buf;
    private static long inicio;
    /** Hilo del auto-stop de la grabacion en curso; el de una grabacion anterior no la toca. */
    private static Thread autoStop;

    /**
     * Inicia grabacion del microfono.
     *
     * @return true si se inicio, false si no soporta capture en este dispositivo.
     */
    public static synchronized boolean iniciar() {
        try {
            // Any previous capture is closed first and its data is thrown away.
            detener(); // limpiar estado previo
            buf = new ByteArrayOutputStream();
            player = Manager.createPlayer("capture://audio");
            player.realize();
            rc = (RecordControl) player.getControl("RecordControl");
            if (rc == null) throw new RuntimeException("sin RecordControl");
            rc.setRecordStream(buf);
            rc.startRecord();
            player.start();
            inicio = System.currentTimeMillis();

            // Auto-stop a los 30s
            autoStop = new Thread(new Runnable() {
                public void run() {
                    // A timer whose recording was already stopped or replaced does nothing. The
                    // captured bytes are kept for the caller's detener().
                    try { Thread.sleep(C.AUDIO_MAX_SEG * 1000L); } catch (InterruptedException ie) { return; }
                    synchronized (AudioCapture.class) {
                        if (autoStop != Thread.currentThread()) return;
                        byte[] datos = detener();
                        if (datos != null) {
                            buf = new ByteArrayOutputStream();
                            buf.write(datos, 0, datos.length);
                        }
                    }
                }
            });
            autoStop.start();

            return true;
        } catch (Exception e) {
            detener();
            return false;
        }
    }

    /**
     * Detiene la grabacion y devuelve los datos capturados.
     *
     * @return array de bytes con el audio, o null si no habia grabacion.
     */
    public static synchronized byte[] detener() {
        autoStop = null;
        try {
            if (player != null) {
                try { player.stop(); } catch (Exception e) { }
            }
            if (rc != null) {
                try {
                    rc.stopRecord();
                    rc.commit();
                } catch (Exception e) { }
                rc = null;
            }
            if (player != null) {
                try {
                    player.deallocate();
                    player.close();
                } catch (Exception e) { }
                player = null;
            }
            if (buf != null) {
                // Returning the buffer is what makes this call stop the recording and also collect
                // its data. Calling it twice returns null the second time, unless the auto-stop ran
                // in between and kept the data for this call.
                byte[] datos = buf.toByteArray();
                buf = null;
                return datos;
            }
        } catch (Exception e) { }
        return null;
    }

    /** True si hay una grabacion en curso. */
    public static boolean grabando() {
        return player != null;
    }

    /** Segundos transcurridos desde que se inicio la grabacion. */
    public static int segundosGrabados() {
        // The cast to int happens before the division by 1000. If iniciar has never run, inicio is
        // 0 and the result is huge.
        return (int) (System.currentTimeMillis() - inicio) / 1000;
    }
}
