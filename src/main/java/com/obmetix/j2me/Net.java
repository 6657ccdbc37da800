/*
 * Wraps the blocking HTTP helpers in Red so that each request runs on a new thread and reports
 * through a Callback: ok receives the response body and err receives the exception message.
 * Callbacks run on that worker thread, not the UI thread, so callers must queue any screen work
 * themselves, as the screens do with callSerially. There is no queue or limit, so concurrent calls
 * run in parallel and may finish in any order.
 */
package com.obmetix.j2me;

/** Ejecuta llamadas HTTP en un thread propio y entrega el resultado
 *  al callback (ok con el cuerpo, err con el mensaje de error). */
public final class Net {
    public static final String GET = "GET";
    public static final String POST = "POST";

    private Net() {}

    /**
     * Normally exactly one of ok or err is called per request. If ok itself throws, the same catch
     * calls err afterwards.
     */
    public interface Callback { void ok(String cuerpo); void err(String mensaje); }

    public static void get(String url, Callback cb) { ejecutar(GET, url, null, cb); }
    public static void post(String url, String body, Callback cb) { ejecutar(POST, url, body, cb); }

    /** Multipart POST con archivo binario en memoria. */
    public static void subir(final String url, final String nombreCampo,
                             final byte[] datos, final String nombreArchivo,
                             final String contentType, final String extraCampos,
                             final Callback cb) {
        new Thread(new Runnable() { public void run() {
            // Any Throwable, errors included, ends in err. String.valueOf turns a null message
            // into the text "null" rather than passing null.
            try { String body = Red.postMultipart(url, nombreCampo, datos, nombreArchivo, contentType, extraCampos);
                  cb.ok(body); }
            catch (Throwable t) { cb.err(String.valueOf(t.getMessage())); }
        } }).start();
    }

    /** Multipart POST con archivo binario leido desde una ruta. */
    public static void subirAudioArchivo(final String url, final String nombreCampo,
                             final String rutaArchivo, final String nombreArchivo,
                             final String contentType, final String extraCampos,
                             final Callback cb) {
        new Thread(new Runnable() { public void run() {
            // Uses the same thread-per-call and error handling as subir.
            try { String body = Red.postMultipartArchivo(url, nombreCampo, rutaArchivo, nombreArchivo, contentType, extraCampos);
                  cb.ok(body); }
            catch (Throwable t) { cb.err(String.valueOf(t.getMessage())); }
        } }).start();
    }

    /** Multipart con audio (archivo) + foto (bytes) */
    public static void subirAudioYFoto(final String url,
                                        final String nombreCampoAudio, final String rutaAudio, final String nombreArchivoAudio, final String contentTypeAudio,
                                        final String nombreCampoFoto, final byte[] datosFoto, final String nombreArchivoFoto, final String contentTypeFoto,
                                        final String extraCampos,
                                        final Callback cb) {
        new Thread(new Runnable() { public void run() {
            // Uses the same thread-per-call and error handling as subir, with the audio and photo
            // parts passed together.
            try { String body = Red.postMultipartArchivos(url, nombreCampoAudio, rutaAudio, nombreArchivoAudio, contentTypeAudio,
                                                          nombreCampoFoto, datosFoto, nombreArchivoFoto, contentTypeFoto, extraCampos);
                  cb.ok(body); }
            catch (Throwable t) { cb.err(String.valueOf(t.getMessage())); }
        } }).start();
    }

    /**
     * Any metodo other than GET is sent through Red.post with the body, not only POST; for GET the
     * body is ignored.
     */
    public static void ejecutar(final String metodo, final String url, final String body, final Callback cb) {
        new Thread(new Runnable() { public void run() {
            try { String r = GET.equals(metodo) ? Red.get(url) : Red.post(url, body); cb.ok(r); }
            catch (Throwable t) { cb.err(String.valueOf(t.getMessage())); }
        } }).start();
    }
}
