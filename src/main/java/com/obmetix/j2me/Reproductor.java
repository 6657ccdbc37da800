package com.obmetix.j2me;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Reproductor de una sola pista: el audio se descarga entero y el {@code Player} se crea
 * sobre un {@code ByteArrayInputStream} + MIME, de modo que sirve para {@code audio/amr},
 * {@code audio/3gpp}, OGG, etc.
 *
 * <p>No soporta reproducción streaming. Se prueban los MIMEs conocidos ({@link #TIPOS_BASE}),
 * empezando por el recibido si es uno de ellos, hasta que uno funcione.
 *
 * <p>Solo hay una pista activa a la vez: al reproducir una nueva se cierra el {@code Player}
 * anterior. Estado expuesto para refrescar el botón: {@link #estadoUrl}. Un único refresco
 * ({@link #setRefresco}/{@link #quitarRefresco}) se avisa en cada cambio de estado.
 */
public final class Reproductor {

    public static final int NADA = 0;
    public static final int DESCARGANDO = 1;
    public static final int SONANDO = 2;
    public static final int PAUSADO = 3;

    private static Player actual;
    private static String actualUrl;
    private static int estado = NADA;
    private static final Object lock = new Object();
    private static Runnable refresco;
    private static Object duenoRefresco;

    private Reproductor() {}

    /**
     * Si la URL es la actual, pausa o reanuda la pista; si no, empieza a reproducirla.
     */
    public static void reproducirOConmutar(String url, String mime) {
        // Null and blank URLs are ignored, and the URL is trimmed so it compares equal to the
        // stored actualUrl.
        String u = url == null ? "" : url.trim();
        if (u.length() == 0) return;
        synchronized (lock) {
            if (actualUrl != null && actualUrl.equals(u)) {
                // conmutarPausa is reentrant on lock, so it runs while this call still holds the
                // lock.
                conmutarPausa();
                return;
            }
        }
        // This call sits outside the lock because reproducirNuevo takes the lock itself and then
        // starts the download thread.
        reproducirNuevo(u, mime);
    }

    /**
     * Reproduce la URL, o la detiene si ya es la pista cargada.
     * @param url URL del audio.
     * @param mime MIME recibido (p.ej. {@code audio/amr}); si no es conocido se prueban todos.
     */
    public static void alternar(String url, String mime) {
        final String u = url == null ? "" : url.trim();
        if (u.length() == 0) return;
        synchronized (lock) {
            // Unlike reproducirOConmutar, this needs a loaded player; while the track is still
            // downloading, a second press restarts the download instead of stopping it.
            if (actual != null && actualUrl != null && actualUrl.equals(u)) {
                detener();
                return;
            }
        }
        reproducirNuevo(u, mime);
    }

    private static void reproducirNuevo(final String u, String mime) {
        synchronized (lock) {
            detener();
            actualUrl = u;
            estado = DESCARGANDO;
        }
        avisar();
        final String[] tipos = tiposMime(mime);
        new Thread(new Runnable() {
            public void run() {
                byte[] bytes = null;
                // http:503 "procesando": reintentar cada 10 s durante ~3 min
                // mientras la pulsación siga siendo la misma.
                int intentos = 0;
                for (;;) {
                    try {
                        // The body is capped at 716800 bytes (700 KiB) because the whole track is
                        // held in memory before the player is created; a local recording (file:)
                        // is read from the card under the same cap.
                        bytes = u.startsWith("file:") ? leerArchivo(u, C.AUDIO_MAX_BYTES) : Red.binGetLimitado(u, C.AUDIO_MAX_BYTES);
                        break;
                    } catch (Throwable e) {
                        // Up to 18 retries 10 s apart gives about 3 minutes; any other failure, or
                        // a 503 after the last retry, releases the URL through fallarDescarga.
                        if (esProcesando(e) && intentos < C.AUDIO_INTENTOS_MAX) {
                            intentos++;
                            try { Thread.sleep(C.AUDIO_RETRY_MS); } catch (InterruptedException ie) { return; }
                            // Si el usuario ya pulsó otra pista / paró, no seguir reintentando.
                            synchronized (lock) {
                                // The sleep happens outside the lock, so the current URL is
                                // checked again to stop retrying once another track was pressed or
                                // playback was stopped.
                                if (actualUrl == null || !actualUrl.equals(u)) return;
                            }
                            continue;
                        }
                        fallarDescarga(u);
                        return;
                    }
                }
                // Probar cada MIME de la lista hasta que uno cree y realice el player.
                Player jugador = null;
                for (int i = 0; i < tipos.length; i++) {
                    try {
                        // Each attempt needs a fresh stream, because a failed createPlayer or
                        // realize may already have consumed the previous one.
                        jugador = Manager.createPlayer(new ByteArrayInputStream(bytes), tipos[i]);
                        jugador.realize();
                        break;
                    } catch (Throwable e) {
                        // A player that was created but failed realize is closed before the next
                        // MIME is tried, so at most one native player stays open.
                        if (jugador != null) { try { jugador.close(); } catch (Exception ignore) {} jugador = null; }
                    }
                }
                // The downloaded bytes are dropped before the lock and gc so the array can be
                // reclaimed while the player keeps its own stream.
                bytes = null;
                System.gc();
                if (jugador == null) { fallarDescarga(u); return; }
                synchronized (lock) {
                    // The download ran without the lock, so if the user switched tracks meanwhile
                    // this player is discarded and the newer choice is left alone.
                    if (actualUrl == null || !actualUrl.equals(u)) {
                        try { jugador.close(); } catch (Exception ignore) {}
                        return;
                    }
                    // Any player still in actual is closed first, keeping only one track loaded at
                    // a time.
                    if (actual != null) { try { actual.close(); } catch (Exception ignore) {} actual = null; }
                    actual = jugador;
                    estado = SONANDO;
                }
                try {
                    // The listener is attached after publishing to actual, so finalizar's identity
                    // check recognises this player when it ends.
                    jugador.addPlayerListener(listenerDe(jugador));
                    VolumeControl vc = (VolumeControl) jugador.getControl("VolumeControl");
                    if (vc != null) vc.setLevel(80);
                    jugador.start();
                } catch (Throwable e) {
                    // Si falló el arranque, no dejamos un player "muerto" atascado en actual.
                    try { jugador.close(); } catch (Exception ignore) {}
                    // fallarDescarga clears actual only while the URL still matches, which drops
                    // the closed player published above.
                    fallarDescarga(u);
                    return;
                }
                avisar();
            }
        }).start();
    }

    /** Lee entera una grabacion local (file:///...), con el tope dado. */
    private static byte[] leerArchivo(String url, int maxBytes) throws IOException {
        FileConnection fc = (FileConnection) Connector.open(url, Connector.READ);
        try {
            if (fc.fileSize() > maxBytes) throw new IOException("grande:" + fc.fileSize());
            byte[] datos = new byte[(int) fc.fileSize()];
            DataInputStream in = fc.openDataInputStream();
            try { in.readFully(datos); } finally { in.close(); }
            return datos;
        } finally {
            fc.close();
        }
    }

    /** Reproduce/pausa la pista actual (sin cambiar de URL). */
    private static void conmutarPausa() {
        synchronized (lock) {
            if (actual == null) return;
            try {
                if (estado == SONANDO) {
                    actual.stop();
                    estado = PAUSADO;
                } else if (estado == PAUSADO) {
                    actual.start();
                    estado = SONANDO;
                } else {
                    // In DESCARGANDO or NADA there is no state change, so no refresh is sent.
                    return;
                }
            } catch (Exception e) { detener(); return; }
        }
        avisar();
    }

    /** Cierra el player y, si sigue siendo el actual, vuelve al estado NADA. */
    private static void finalizar(Player jugador) {
        synchronized (lock) {
            try { jugador.close(); } catch (Exception ignore) {}
            // The state is reset only when this player is still the current one; an old player
            // ending late must not wipe out a newer track.
            if (actual == jugador) { actual = null; actualUrl = null; estado = NADA; }
        }
        avisar();
    }

    private static PlayerListener listenerDe(final Player jugador) {
        return new PlayerListener() {
            public void playerUpdate(Player pl, String evento, Object datos) {
                // Both normal end and player error release the track, so the button goes back to
                // NADA.
                if ("endOfMedia".equals(evento) || "error".equals(evento)) {
                    finalizar(jugador);
                }
            }
        };
    }

    private static boolean esProcesando(Throwable e) {
        String m = e.getMessage();
        return m != null && m.indexOf("http:503") >= 0;
    }

    /** Falló la descarga: dejar la URL libre para la siguiente pulsación y refrescar. */
    private static void fallarDescarga(String u) {
        synchronized (lock) {
            if (actualUrl != null && actualUrl.equals(u)) {
                if (actual != null) { try { actual.close(); } catch (Exception ignore) {} actual = null; }
                actualUrl = null;
                estado = NADA;
            }
        }
        avisar();
    }

    /** MIMEs conocidos que se prueban al crear el player. */
    private static final String[] TIPOS_BASE = {
        "audio/amr", "audio/amr-wb", "audio/3gpp", "audio/ogg", "audio/mpeg"
    };

    /** Lista de MIMEs a probar: el recibido primero si es conocido, luego el resto. */
    private static String[] tiposMime(String mime) {
        if (mime == null) return TIPOS_BASE;
        String m = mime.trim();
        for (int i = 0; i < TIPOS_BASE.length; i++) {
            if (TIPOS_BASE[i].equals(m)) {
                // The received MIME is already first, so the shared array is returned without
                // copying. For audio/ogg the order becomes ogg, amr, amr-wb, 3gpp, mpeg.
                if (i == 0) return TIPOS_BASE;
                String[] orden = new String[TIPOS_BASE.length];
                orden[0] = TIPOS_BASE[i];
                int k = 1;
                for (int j = 0; j < TIPOS_BASE.length; j++) if (j != i) orden[k++] = TIPOS_BASE[j];
                return orden;
            }
        }
        return TIPOS_BASE;
    }

    /** Estado de reproducción de una URL (NADA si no es la pista actual). */
    public static int estadoUrl(String url) {
        String u = url == null ? "" : url.trim();
        synchronized (lock) {
            if (actualUrl == null || !actualUrl.equals(u)) return NADA;
            return estado;
        }
    }

    /** ¿Esta URL está sonando o pausada ahora mismo? */
    public static boolean suenaUrl(String url) {
        int e = estadoUrl(url);
        return e == SONANDO || e == PAUSADO;
    }

    /** Detiene y descarga la pista actual (silencio). */
    public static void detener() {
        synchronized (lock) {
            if (actual != null) {
                // All three calls share one try, so if stop throws, deallocate and close are
                // skipped; the reference is dropped either way.
                try { actual.stop(); actual.deallocate(); actual.close(); } catch (Exception ignore) {}
                actual = null;
            }
            actualUrl = null;
            estado = NADA;
        }
        avisar();
    }

    public static boolean suena() {
        synchronized (lock) { return actual != null; }
    }

    /**
     * Registra el refresco de la UI que se ejecuta en cada cambio de estado; {@code dueno}
     * identifica a quien lo registró para {@link #quitarRefresco}.
     */
    public static void setRefresco(Object dueno, Runnable r) {
        synchronized (lock) { duenoRefresco = dueno; refresco = r; }
    }

    public static void quitarRefresco(Object dueno) {
        synchronized (lock) {
            if (duenoRefresco == dueno) { duenoRefresco = null; refresco = null; }
        }
    }

    private static void avisar() {
        Runnable r;
        synchronized (lock) { r = refresco; }
        // The refresh runs outside the lock and on the calling thread, which may be a download or
        // player thread, and its exceptions are swallowed.
        if (r != null) { try { r.run(); } catch (Throwable e) {} }
    }
}
