package javax.microedition.media.control;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

/**
 * Stand-in del RecordControl de JSR-135 (API del telefono, que MicroEmulator no trae): solo los
 * miembros que llaman AudioCapture y AudioRecorderManager. Lo implementa el microfono simulado
 * de javax.microedition.media.Manager (stubs/).
 */
public interface RecordControl extends Control {

    /** Graba hacia este stream (AudioCapture). */
    void setRecordStream(OutputStream stream);

    /** Graba hacia este archivo, p.ej. file:///E:/nota.amr (AudioRecorderManager). */
    void setRecordLocation(String locator) throws IOException, MediaException;

    /** Tope en bytes; -1 sin tope. */
    int setRecordSizeLimit(int size) throws MediaException;

    void startRecord();

    void stopRecord();

    /** Termina la grabacion y escribe el audio en el destino. */
    void commit() throws IOException;
}
