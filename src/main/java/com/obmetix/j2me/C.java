package com.obmetix.j2me;

/** Constantes compartidas. */
public final class C {

    private C() {
    }

    /**
     * base starts with this value and may be changed while the app runs.
     */
    public static final String BASE_URL = "http://servidor.example";

    /** Host base; se puede cambiar en tiempo de ejecución. */
    public static String base = BASE_URL;

    /** Versión de la app. */
    public static final String APP_VERSION = "0.1.0";
    public static final String AUTOR = "Hecho por Autor Ejemplo";
    /**
     * Colours are 0xRRGGBB values, the form Graphics.setColor takes.
     */
    public static final int NARANJA = 0xf5a83c;
    public static final int CREMA = 0xfdf6eb;
    public static final int NEGRO = 0x141414;
    public static final int GRIS = 0x8a8a8a;
    public static final int ROJO_BADGE = 0xe53935;
    public static final int BLANCO = 0xffffff;
    public static final int TURQUESA = 0x12b8a6;
    public static final int MENTA = 0xa7e8cf;
    public static final int AZUL = 0x2e6fd0;

    /** Límite de entradas del feed. */
    public static final int LIMITE_FEED = 3;
    /** Límite de elementos en las listas. */
    public static final int LIMITE_LISTAS = 6;
    /** Notificaciones a traer a la vez. */
    public static final int LIMITE_NOTIF = 6;

    /** Ancho de las miniaturas en el feed. */
    public static final int IMG_FEED = 240;
    /** Ancho de las imágenes en el detalle. */
    public static final int IMG_DETALLE = 640;

    // Frecuencia de polling, en milisegundos.
    //   - subirlos = consultas más espaciadas = menos uso de red
    //   - bajarlos = más reactividad pero más carga

    /** Polling del chat. */
    public static final long POLL_CHAT_MS = 40000L;

    /** Polling de notificaciones. */
    public static final long POLL_NOTIF_MS = 60000L;

    /** Polling del CHAT ABIERTO. */
    public static final long POLL_CHAT_ABIERTO_MS = 5000L;
    /** Primer reintento tras un fallo de red. */
    public static final long BACKOFF_BASE_MS = 10000L;
    /** Tope del backoff. */
    public static final long BACKOFF_MAX_MS = 120000L;

    // --- Audio en el chat (AMR) ---
    /** Duración máxima de un audio, en segundos. */
    public static final int AUDIO_MAX_SEG = 30;
    /** MIME del audio grabado. */
    public static final String AUDIO_MIME = "audio/amr";
    /** MIME de los audios por URL. */
    public static final String AUDIO_URL_MIME = "audio/amr";
    /** Tamaño máximo de un audio, en bytes. */
    public static final int AUDIO_MAX_BYTES = 700 * 1024;

    // --- Reintentos de audios ---
    // Milisegundos entre reintentos de audios.
    public static final long AUDIO_RETRY_MS = 10000L;
    // Máximo de reintentos de un audio.
    public static final int AUDIO_INTENTOS_MAX = 18;

}
