package javax.microedition.media;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.media.control.RecordControl;

/**
 * Microfono simulado (capture://audio) del telefono, ver Manager: graba silencio desde startRecord
 * hasta stopRecord y commit escribe un AMR-NB (la marca "#!AMR\n" y una trama sin datos por cada
 * 20 ms) en el archivo de setRecordLocation, por Connector (la tarjeta del emulador), o en el
 * stream de setRecordStream.
 */
class Microfono extends JugadorSimulado implements RecordControl {

    /** Cabecera de una trama AMR-NB de tipo 15 (sin datos): silencio. */
    static final byte TRAMA_SILENCIO = 0x7C;

    private OutputStream destino;
    private String archivo;
    private int limite = -1;
    private long desde, grabado;
    private boolean grabando;

    Microfono() {
        super("audio/amr");
    }

    /**
     * Accepted even between startRecord and commit; JSR-135 throws IllegalStateException there.
     */
    public synchronized void setRecordStream(OutputStream stream) {
        destino = stream;
        archivo = null;
    }

    public synchronized void setRecordLocation(String localizador) throws IOException, MediaException {
        archivo = localizador;
        destino = null;
    }

    public synchronized int setRecordSizeLimit(int bytes) throws MediaException {
        limite = bytes;
        return bytes;
    }

    public synchronized void startRecord() {
        if (grabando) return;
        grabando = true;
        // Time counts whatever the player state, while JSR-135 records only while STARTED.
        desde = System.currentTimeMillis();
    }

    public synchronized void stopRecord() {
        if (!grabando) return;
        grabando = false;
        grabado += System.currentTimeMillis() - desde;
    }

    public synchronized void commit() throws IOException {
        stopRecord();
        int tramas = (int) (grabado / 20);
        if (limite >= 0) tramas = Math.min(tramas, Math.max(0, limite - 6));
        byte[] amr = new byte[6 + tramas];
        System.arraycopy("#!AMR\n".getBytes("ISO-8859-1"), 0, amr, 0, 6);
        for (int i = 6; i < amr.length; i++) amr[i] = TRAMA_SILENCIO;
        grabado = 0;
        if (destino != null) {
            destino.write(amr);
            destino.flush();
        } else if (archivo != null) {
            FileConnection fc = (FileConnection) Connector.open(archivo, Connector.READ_WRITE);
            try {
                if (fc.exists()) fc.truncate(0);
                else fc.create();
                OutputStream os = fc.openOutputStream();
                try {
                    os.write(amr);
                } finally {
                    os.close();
                }
            } finally {
                fc.close();
            }
        }
    }
}
