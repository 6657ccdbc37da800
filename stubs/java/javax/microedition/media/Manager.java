package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

/**
 * Stand-in del Manager de JSR-135 del telefono, por delante del de MicroEmulator en el classpath.
 * MicroEmulator no da microfono (capture://audio) ni reproduce audio/amr: aqui los simulan
 * Microfono y ReproductorAmr. Los tonos y los demas tipos pasan a los reproductores de
 * MicroEmulator (PCTone, MidiAudioPlayer, SampledAudioPlayer).
 */
public final class Manager {

    private static PCTone tono;

    private Manager() {
    }

    public static Player createPlayer(String localizador) throws IOException, MediaException {
        if ("capture://audio".equals(localizador)) return registrar(new Microfono());
        // Other locators give null here, where JSR-135 throws MediaException.
        return null;
    }

    public static Player createPlayer(InputStream stream, String tipo) throws IOException, MediaException {
        if ("audio/amr".equals(tipo)) return registrar(new ReproductorAmr(stream));
        if ("audio/midi".equals(tipo)) {
            MidiAudioPlayer midi = new MidiAudioPlayer();
            midi.open(stream, tipo);
            return registrar(midi);
        }
        if ("audio/x-wav".equals(tipo) || "audio/basic".equals(tipo) || "audio/mpeg".equals(tipo)) {
            SampledAudioPlayer muestras = new SampledAudioPlayer();
            muestras.open(stream, tipo);
            return registrar(muestras);
        }
        // Other types also give null, not MediaException.
        return null;
    }

    public static synchronized void playTone(int nota, int duracion, int volumen) throws MediaException {
        if (tono == null) tono = new PCTone();
        tono.play(nota, duracion, volumen);
    }

    /** El emulador cierra los reproductores registrados al terminar el MIDlet. */
    private static Player registrar(Player p) {
        MIDletBridge.addMediaPlayer(p);
        return p;
    }
}
