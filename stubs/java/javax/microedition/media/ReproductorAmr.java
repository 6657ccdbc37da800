package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.media.control.VolumeControl;

/**
 * Reproduccion AMR-NB simulada del telefono (audio/amr), ver Manager: lee el stream, saca la
 * duracion de sus tramas (20 ms cada una) y, una vez arrancado, avisa END_OF_MEDIA cuando ese
 * tiempo ha sonado; stop pausa y start sigue. No suena: el codec es del telefono.
 */
class ReproductorAmr extends JugadorSimulado implements VolumeControl {

    /** Bytes de datos tras la cabecera de cada tipo de trama AMR-NB (0..7 voz, 8 SID, 15 sin datos). */
    private static final int[] TAM = {12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0};

    private final long duracion;     // microsegundos
    private long posicion, inicio;
    private Timer reloj;
    private int nivel = 100;
    private boolean mudo;

    ReproductorAmr(InputStream stream) throws IOException, MediaException {
        super("audio/amr");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        while ((n = stream.read(buf)) != -1) out.write(buf, 0, n);
        byte[] datos = out.toByteArray();
        if (datos.length < 6 || !new String(datos, 0, 6, "ISO-8859-1").equals("#!AMR\n")) {
            throw new MediaException("no es AMR-NB");
        }
        long tramas = 0;
        for (int i = 6; i < datos.length; i += 1 + TAM[(datos[i] >> 3) & 0x0F]) tramas++;
        duracion = tramas * 20000L;
    }

    public long getDuration() {
        return duracion;
    }

    public synchronized long getMediaTime() {
        return estado == STARTED ? Math.min(duracion, posicion + (System.currentTimeMillis() - inicio) * 1000L) : posicion;
    }

    protected void arrancar() {
        if (posicion >= duracion) posicion = 0;
        inicio = System.currentTimeMillis();
        reloj = new Timer();
        reloj.schedule(new TimerTask() {
            public void run() {
                fin();
            }
        }, (duracion - posicion) / 1000L);
    }

    protected void parar() {
        reloj.cancel();
        posicion = getMediaTime();
    }

    private void fin() {
        synchronized (this) {
            if (estado != STARTED) return;
            reloj.cancel();
            posicion = duracion;
            estado = PREFETCHED;
        }
        avisar(PlayerListener.END_OF_MEDIA, new Long(duracion));
    }

    public int setLevel(int nivel) {
        // No VOLUME_CHANGED event reaches listeners, which JSR-135 sends on a level change.
        this.nivel = Math.max(0, Math.min(100, nivel));
        return this.nivel;
    }

    public int getLevel() {
        return nivel;
    }

    public void setMute(boolean mudo) {
        // Mute changes also send no VOLUME_CHANGED here.
        this.mudo = mudo;
    }

    public boolean isMuted() {
        return mudo;
    }
}
