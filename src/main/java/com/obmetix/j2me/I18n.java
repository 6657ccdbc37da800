/*
 * Holds every UI string of the app in Spanish and English and returns the one for the active
 * language. The static initializer fills TEXTOS once at class load through put(), so every key
 * exists before the first t() call. setIdioma() changes one shared static value, which each later
 * t() call reads through claveIdioma(). Lookups never throw: an unknown key comes back unchanged.
 */
package com.obmetix.j2me;

import java.util.Hashtable;

/**
 * Internacionalización (ES/EN) sin resource bundles. Cada clave trae sus dos
 * textos y t() escoge según el idioma activo.
 */
public final class I18n {

    /**
     * Language codes accepted by setIdioma() and returned by getIdioma(); only these two values
     * are ever stored in idioma.
     */
    public static final int ES = 0;
    public static final int EN = 1;

    /**
     * Shared by the whole app; starts as Spanish until setIdioma() is called.
     */
    private static int idioma = ES;
    /**
     * Maps each key to a small inner Hashtable keyed "es" and "en"; 90 is only the initial
     * capacity, and the table grows if more keys are added.
     */
    private static final Hashtable TEXTOS = new Hashtable(90);

    /**
     * Stores both translations under one key; calling it again with the same key replaces the
     * earlier pair. Neither text may be null, because Hashtable.put rejects null values.
     */
    private static void put(String clave, String es, String en) {
        Hashtable e = new Hashtable(2);
        e.put("es", es);
        e.put("en", en);
        TEXTOS.put(clave, e);
    }

    static {
        // The same text is given for both languages where the word does not change.
        put("app.nombre", "Obmetix", "Obmetix");
        put("app.autor", "Hecho por Dario Vela", "made by Dario Vela");

        put("comun.cargando", "Cargando...", "Loading...");
        put("comun.enviar", "Enviar", "Send");
        put("comun.cancelar", "Cancelar", "Cancel");
        put("comun.atras", "Atrás", "Back");
        put("comun.aceptar", "Aceptar", "OK");
        put("comun.no", "No", "No");
        put("comun.si", "Sí", "Yes");
        put("comun.verMas", "Ver más", "See more");
        put("comun.guardar", "Guardar", "Save");
        put("comun.limpiar", "Limpiar", "Clear");
        put("comun.nada", "Sin resultados", "Nothing here");
        put("comun.errorRed", "Sin conexión. Reintentar", "No connection. Retry");
        put("comun.sesionCaducada", "Tu sesión caducó", "Your session expired");
        put("comun.escribir", "Escribir...", "Type...");

        put("login.correo", "Correo", "Email");
        put("login.contrasena", "Contraseña", "Password");
        put("login.entrar", "Iniciar sesión", "Sign in");
        put("login.registrarse", "Registrarse", "Register");
        put("login.olvide", "¿Olvidaste tu contraseña?", "Forgot password?");
        put("login.errDatos", "Correo o contraseña incorrectos", "Wrong email or password");

        put("registro.nombre", "Nombre", "Name");
        put("registro.titulo", "Nueva cuenta", "New account");
        put("registro.tipo", "Tipo de usuario", "Account type");
        put("registro.ilustrador", "Artista", "Artist");
        put("registro.cliente", "Usuario", "User");
        put("registro.ok", "Cuenta creada", "Account created");

        put("olvide.titulo", "Restablecer contraseña", "Reset password");
        put("olvide.ok", "Revisa tu correo", "Check your email");
        put("olvide.throttle",
            "Demasiados intentos: espera un minuto y vuelve a intentarlo",
            "Too many attempts: wait a minute and try again");

        put("menu.feed", "Feed", "Feed");
        put("menu.chat", "Chat", "Chat");
        put("menu.notif", "Notificaciones", "Notifications");
        put("menu.buscar", "Buscar", "Search");
        put("menu.config", "Configurar", "Settings");
        put("menu.acerca", "Acerca de", "About");

        put("feed.comentarios", "Comentarios", "Comments");
        put("feed.escuchar", "Escuchar", "Listen");
        put("feed.reproduciendo", "Reproduciendo", "Playing");
        put("feed.reanudar", "Reanudar", "Resume");
        put("feed.nuevoPost", "Nuevo post", "New post");
        put("feed.texto", "Texto", "Text");
        put("feed.grabarAudio", "Grabar audio (30s)", "Record audio (30s)");
        put("feed.audioOk", "Audio grabado", "Audio recorded");
        put("feed.postPublicado", "Post publicado", "Post published");
        put("feed.errorAudio", "No fue posible grabar/es subir", "Could not record/upload");
        put("feed.reproducir", "Reproducir", "Play");
        put("feed.detener", "Detener", "Stop");
        put("feed.adjuntarFoto", "Adjuntar foto", "Attach photo");
        put("feed.fotoOk", "Foto adjuntada", "Photo attached");
        put("feed.errorFoto", "Imagen muy grande (máx 512 KB)", "Image too large (max 512 KB)");
        put("feed.audioOFoto", "Elige foto o audio, no ambos", "Choose photo or audio, not both");
        put("feed.verImagen", "Ver imagen", "View image");

        put("post.grabar", "Grabar audio", "Record audio");
        put("post.detener", "Detener", "Stop");
        put("post.descartar", "Descartar", "Discard");
        put("post.reproducir", "Reproducir", "Play");
        // This value and "Audio listo (" end in a space or an open parenthesis, so any text
        // appended to them follows directly.
        put("post.grabando", "Grabando... ", "Recording... ");
        put("post.audioListo", "Audio listo (", "Audio ready (");
        put("post.sinAudio", "Sin audio", "No audio");
        put("post.sinFoto", "Sin foto adjunta", "No photo attached");
        put("post.fotoAdjunta", "Foto: ", "Photo: ");
        put("post.quitarFoto", "Quitar foto", "Remove photo");
        put("post.publicando", "Publicando...", "Publishing...");
        put("post.publicado", "Post publicado", "Post published");
        put("post.errorSubida", "Error al publicar. Reintentar?", "Upload failed. Retry?");
        put("post.minimoUno", "Escribe texto, adjunta foto o graba audio", "Add text, photo, or record audio");
        put("post.max30s", "Maximo 30s", "Max 30s");

        put("archivo.titulo", "Elegir imagen", "Choose image");
        put("archivo.subir", "Subir", "Up");
        put("archivo.sinSoporte", "Sin acceso a archivos", "No file access");
        put("archivo.vacio", "(vacía)", "(empty)");
        put("detalle.zoomIn", "Acercar", "Zoom in");
        put("detalle.zoomOut", "Alejar", "Zoom out");

        put("chat.titulo", "Conversaciones", "Conversations");
        put("chat.abrir", "Escribir mensaje", "Send message");
        put("chat.solicitud", "Solicitud de mensaje", "Message request");
        put("chat.aceptar", "Aceptar", "Accept");
        put("chat.rechazar", "Rechazar", "Decline");
        put("chat.escribir", "Mensaje...", "Message...");
        put("chat.pendiente", "Esperando respuesta...", "Waiting for reply...");
        put("chat.rechazada", "Solicitud rechazada", "Request declined");

        put("notif.titulo", "Notificaciones", "Notifications");
        put("notif.noLeidas", "no leídas", "unread");
        put("notif.leido", "Leído", "Read");

        put("unico.post", "Publicación", "Post");
        put("unico.obra", "Obra", "Artwork");
        put("unico.noticia", "Noticia", "News");

        put("buscar.titulo", "Buscar personas", "Search people");
        put("buscar.soloArtistas", "Solo artistas", "Artists only");

        put("perfil.seguir", "Seguir", "Follow");
        put("perfil.siguiendo", "Siguiendo", "Following");
        put("perfil.seguidores", "Seguidores", "Followers");
        put("perfil.siguiendoA", "Siguiendo", "Following");
        put("perfil.obras", "Obras", "Arts");

        put("config.titulo", "Configuración", "Settings");
        // Written in both languages at once, so the setting can be found whichever language is
        // active.
        put("config.idioma", "Idioma / Language", "Idioma / Language");
        // Each language name stays in its own language under both settings.
        put("config.espanol", "Español", "Español");
        put("config.ingles", "English", "English");
        put("config.cerrarSesion", "Cerrar sesión", "Log out");
        put("config.cerrado", "Sesión cerrada", "Logged out");
        put("config.version", "Versión", "Version");

        put("acerca.texto",
            "Obmetix es un cliente hecho por Dario Vela para la red social Obmetix. " +
            "Diseñado para teléfonos con teclado, rápido y liviano.",
            "Obmetix is a client made by Dario Vela for the Obmetix social network. " +
            "Built for keypad phones: fast and lightweight.");

        put("upd.titulo", "Nueva actualización", "New update");
        put("upd.pregunta", "¿Nueva actualización disponible. ¿Descargar?",
            "New update available. Download?");
        put("upd.noDisponible", "No se pudo abrir la descarga", "Could not open download");
    }

    private I18n() {
    }

    /**
     * Any value other than EN falls back to ES; for example, setIdioma(7) leaves Spanish active.
     * Only later t() calls see the change.
     */
    public static void setIdioma(int i) {
        idioma = (i == EN) ? EN : ES;
    }

    public static int getIdioma() {
        return idioma;
    }

    /** Clave corta del idioma activo ("es" o "en"). */
    public static String claveIdioma() {
        // Returns the inner-table key that t() uses, so it must stay in step with the "es" and
        // "en" keys written by put().
        return (idioma == EN) ? "en" : "es";
    }

    /**
     * Looks up the key, then picks the active language's text. A missing key returns the key
     * itself, e.g. t("x.y") gives "x.y", so an untranslated label still shows something. If the
     * active language has no entry, the Spanish text is used.
     */
    public static String t(String clave) {
        Hashtable e = (Hashtable) TEXTOS.get(clave);
        if (e == null) {
            return clave;
        }
        String v = (String) e.get(claveIdioma());
        return v != null ? v : (String) e.get("es");
    }
}
