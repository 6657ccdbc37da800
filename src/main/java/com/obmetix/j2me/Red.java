/*
 * Wraps MIDP `HttpConnection` in static helpers for text, binary, image and multipart requests.
 * Every request follows the same path: `fullUrl` resolves the address and `preparar` adds the
 * headers and the session cookie from `Sesion`. Then the body is written and the response is read
 * by `leerTexto`, `leerBytes` or inline code. Along the way, `capturarCookie` copies `Set-Cookie`
 * headers back into `Sesion`. Failures are reported as `IOException` with short message codes such
 * as "401", "http:<code>", "424:<body>" and "grande:<bytes>", which callers can parse. `cerrar`
 * closes each connection in a `finally` block.
 */
package com.obmetix.j2me;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

public final class Red {
    private Red() {}

    public static String get(String ruta) throws IOException {
        return request("GET", ruta, null, true);
    }

    public static String post(String ruta, String cuerpo) throws IOException {
        return request("POST", ruta, cuerpo, true);
    }

    /**
     * Returns the raw response body; `leerBytes` stores cookies first and throws "http:<code>" for
     * any status of 300 or more.
     */
    public static byte[] binGet(String ruta) throws IOException {
        HttpConnection c = (HttpConnection) Connector.open(fullUrl(ruta), Connector.READ_WRITE, true);
        try {
            preparar(c);
            c.setRequestMethod(HttpConnection.GET);
            return leerBytes(c);
        } finally {
            cerrar(c);
        }
    }

    /**
     * Enforces `maxBytes` in two stages: first against the declared length, then by counting bytes
     * while downloading, so an undeclared or wrong length is still caught. Both failures throw
     * "grande:" with the byte count seen.
     */
    public static byte[] binGetLimitado(String ruta, int maxBytes) throws IOException {
        HttpConnection c = (HttpConnection) Connector.open(fullUrl(ruta), Connector.READ_WRITE, true);
        try {
            preparar(c);
            c.setRequestMethod(HttpConnection.GET);
            int code = c.getResponseCode();
            capturarCookie(c);
            if (code >= 300) throw new IOException("http:" + code);

            //Si ya sabemos que se pasa, no descargamos
            long contentLength = c.getLength();
            // `getLength` returns -1 when no length is sent, and -1 never exceeds a non-negative
            // `maxBytes`, so such responses fall through to the counting loop.
            if (contentLength > maxBytes) throw new IOException("grande:" + contentLength);

            InputStream in = c.openInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int total = 0;
            int n;
            //Cortamos si nos excedemos durante la descarga 
            while ((n = in.read(buf)) != -1) {
                total += n;
                // Example: with `maxBytes` 5000 and full 1024-byte reads, the totals run 1024,
                // 2048, 3072, 4096, 5120, and the fifth read throws before its bytes are buffered.
                if (total > maxBytes) { in.close(); throw new IOException("grande:" + total); }
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } finally {
            cerrar(c);
        }
    }

    /**
     * Decodes the response stream straight into an `Image` without buffering it. A status of 300
     * or more throws "http:<code>". The inner `finally` closes the stream and the outer one closes
     * the connection.
     */
    public static Image imagenGet(String ruta) throws IOException {
        HttpConnection c = (HttpConnection) Connector.open(fullUrl(ruta), Connector.READ_WRITE, true);
        try {
            preparar(c);
            c.setRequestMethod(HttpConnection.GET);
            int code = c.getResponseCode();
            if (code >= 300) throw new IOException("http:" + code);
            InputStream in = c.openInputStream();
            try {
                return Image.createImage(in);
            } finally {
                in.close();
            }
        } finally {
            cerrar(c);
        }
    }

    /**
     * Builds the whole multipart body in memory before connecting, so `Content-Length` is known
     * exactly. The text fields from `camposTexto` come first, one part each, followed by a single
     * file part with `datos`.
     */
    public static String postMultipart(String ruta, String campoArchivo, byte[] datos,
                                       String nombreArchivo, String mime,
                                       String camposTexto) throws IOException {
        final String alfabeto = "ABCDEF0123456789abcdefghijklmnopqrstuvwxyz";
        StringBuffer sb = new StringBuffer();
        Random rnd = new Random();
        // The 16 random characters from the 42-character alphabet, after the 11-character
        // "----Obmetix", give a 27-character boundary used in the header and between parts.
        for (int i = 0; i < 16; i++) {
            sb.append(alfabeto.charAt(rnd.nextInt(alfabeto.length())));
        }
        String sep = "----Obmetix" + sb.toString();

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (camposTexto != null && camposTexto.length() > 0) {
            // `dividir` keeps empty pieces, so "a=1&&b=2" yields an empty middle entry. The `eq <=
            // 0` test skips that entry and any entry starting with '='. Names and values are
            // written as given, with no decoding.
            String[] campos = dividir(camposTexto, '&');
            for (int i = 0; i < campos.length; i++) {
                int eq = campos[i].indexOf('=');
                if (eq <= 0) continue;
                body.write(("--" + sep + "\r\n").getBytes());
                body.write(("Content-Disposition: form-data; name=\""
                        + campos[i].substring(0, eq) + "\"\r\n\r\n").getBytes());
                body.write(campos[i].substring(eq + 1).getBytes());
                body.write("\r\n".getBytes());
            }
        }
        body.write(("--" + sep + "\r\n").getBytes());
        body.write(("Content-Disposition: form-data; name=\"" + campoArchivo
                + "\"; filename=\"" + nombreArchivo + "\"\r\n").getBytes());
        body.write(("Content-Type: " + mime + "\r\n\r\n").getBytes());
        body.write(datos);
        body.write("\r\n".getBytes());
        // The boundary followed by "--" marks the end of the body.
        body.write(("--" + sep + "--\r\n").getBytes());

        HttpConnection c = (HttpConnection) Connector.open(fullUrl(ruta), Connector.READ_WRITE, true);
        try {
            preparar(c);
            c.setRequestMethod(HttpConnection.POST);
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + sep);
            // `Content-Length` comes from the finished array, so it equals the bytes written.
            byte[] payload = body.toByteArray();
            c.setRequestProperty("Content-Length", String.valueOf(payload.length));
            OutputStream os = c.openOutputStream();
            os.write(payload);
            os.flush();
            os.close();
            return leerTexto(c);
        } finally {
            cerrar(c);
        }
    }

    /**
     * Streams the file from a `FileConnection` instead of loading it into memory. `Content-Length`
     * must be set before the body is written, so the file size is read first through one
     * connection, and the file is opened again later to copy its bytes.
     */
    public static String postMultipartArchivo(String ruta, String campoArchivo, String rutaArchivo,
                                              String nombreArchivo, String mime,
                                              String camposTexto) throws IOException {
        final String alfabeto = "ABCDEF0123456789abcdefghijklmnopqrstuvwxyz";
        StringBuffer sb = new StringBuffer();
        Random rnd = new Random();
        for (int i = 0; i < 16; i++) {
            sb.append(alfabeto.charAt(rnd.nextInt(alfabeto.length())));
        }
        String sep = "----Obmetix" + sb.toString();

        long tamArchivo;
        FileConnection fc = (FileConnection) Connector.open(rutaArchivo, Connector.READ);
        try { tamArchivo = fc.fileSize(); } finally { fc.close(); }

        ByteArrayOutputStream cab = new ByteArrayOutputStream();
        if (camposTexto != null && camposTexto.length() > 0) {
            String[] campos = dividir(camposTexto, '&');
            for (int i = 0; i < campos.length; i++) {
                int eq = campos[i].indexOf('=');
                if (eq <= 0) continue;
                cab.write(("--" + sep + "\r\n").getBytes());
                cab.write(("Content-Disposition: form-data; name=\""
                        + campos[i].substring(0, eq) + "\"\r\n\r\n").getBytes());
                cab.write(campos[i].substring(eq + 1).getBytes());
                cab.write("\r\n".getBytes());
            }
        }
        cab.write(("--" + sep + "\r\n").getBytes());
        cab.write(("Content-Disposition: form-data; name=\"" + campoArchivo
                + "\"; filename=\"" + nombreArchivo + "\"\r\n").getBytes());
        cab.write(("Content-Type: " + mime + "\r\n\r\n").getBytes());

        // The leading CRLF ends the file data. With the 27-character boundary, the closing
        // delimiter is 35 bytes. Example: 150 header bytes plus a 2000-byte file gives a
        // `Content-Length` of 2185.
        byte[] cierre = ("\r\n--" + sep + "--\r\n").getBytes();
        int longitud = cab.size() + (int) tamArchivo + cierre.length;

        HttpConnection c = (HttpConnection) Connector.open(fullUrl(ruta), Connector.READ_WRITE, true);
        try {
            preparar(c);
            c.setRequestMethod(HttpConnection.POST);
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + sep);
            c.setRequestProperty("Content-Length", String.valueOf(longitud));
            OutputStream os = c.openOutputStream();
            try {
                os.write(cab.toByteArray());
                // The file is reopened here and copied in 1024-byte chunks directly into the
                // request stream.
                FileConnection fo = (FileConnection) Connector.open(rutaArchivo, Connector.READ);
                try {
                    InputStream fin = fo.openInputStream();
                    try {
                        byte[] buf = new byte[1024];
                        int n;
                        while ((n = fin.read(buf)) != -1) os.write(buf, 0, n);
                    } finally { fin.close(); }
                } finally { fo.close(); }
                os.write(cierre);
                os.flush();
            } finally {
                os.close();
            }
            return leerTexto(c);
        } finally {
            cerrar(c);
        }
    }

    /** Igual que postMultipartArchivo pero con dos archivos adjuntos: el primero
     *  se lee desde disco y el segundo se envia desde memoria. */
    public static String postMultipartArchivos(String ruta,
                                               String campo1, String ruta1, String nombre1, String mime1,
                                               String campo2, byte[] datos2, String nombre2, String mime2,
                                               String camposTexto) throws IOException {
        final String alfabeto = "ABCDEF0123456789abcdefghijklmnopqrstuvwxyz";
        StringBuffer sb = new StringBuffer();
        Random rnd = new Random();
        for (int i = 0; i < 16; i++) sb.append(alfabeto.charAt(rnd.nextInt(alfabeto.length())));
        String sep = "----Obmetix" + sb.toString();

        long tam1 = 0;
        // Without a first file path there is nothing to measure; that part is not written.
        if (ruta1 != null) {
            FileConnection fc = (FileConnection) Connector.open(ruta1, Connector.READ);
            try { tam1 = fc.fileSize(); } finally { fc.close(); }
        }
        // `tam2` is the in-memory length of the second attachment, and 0 when there is none.
        long tam2 = (datos2 != null) ? datos2.length : 0;

        ByteArrayOutputStream cab = new ByteArrayOutputStream();
        if (camposTexto != null && camposTexto.length() > 0) {
            String[] campos = dividir(camposTexto, '&');
            for (int i = 0; i < campos.length; i++) {
                int eq = campos[i].indexOf('=');
                if (eq <= 0) continue;
                cab.write(("--" + sep + "\r\n").getBytes());
                cab.write(("Content-Disposition: form-data; name=\""
                        + campos[i].substring(0, eq) + "\"\r\n\r\n").getBytes());
                cab.write(campos[i].substring(eq + 1).getBytes());
                cab.write("\r\n".getBytes());
            }
        }
        // `cab1` is written into `cab` at once, so `cab.size()` already counts it. `cab2` is kept
        // apart because it is sent after the first file, so its bytes are added separately in the
        // length below.
        String cab1 = "";
        if (campo1 != null && ruta1 != null) {
            cab1 = "--" + sep + "\r\n"
                + "Content-Disposition: form-data; name=\"" + campo1
                + "\"; filename=\"" + nombre1 + "\"\r\n"
                + "Content-Type: " + mime1 + "\r\n\r\n";
            cab.write(cab1.getBytes());
        }
        String cab2 = "";
        if (campo2 != null && datos2 != null) {
            cab2 = "--" + sep + "\r\n"
                + "Content-Disposition: form-data; name=\"" + campo2
                + "\"; filename=\"" + nombre2 + "\"\r\n"
                + "Content-Type: " + mime2 + "\r\n\r\n";
        }
        // Each file part writes its own trailing CRLF, so this 33-byte delimiter has no leading
        // CRLF. Example: `cab` of 300 bytes, a 1000-byte first file, a 120-byte `cab2` and 500
        // bytes of `datos2` give 300 + 1002 + 622 + 33 = 1957.
        byte[] cierre = ("--" + sep + "--\r\n").getBytes();
        // Solo se cuentan las partes que realmente se escriben
        int longitud = cab.size()
                + (cab1.length() > 0 ? (int) tam1 + "\r\n".length() : 0)
                + (cab2.length() > 0 ? cab2.getBytes().length + (int) tam2 + "\r\n".length() : 0)
                + cierre.length;

        HttpConnection c = (HttpConnection) Connector.open(fullUrl(ruta), Connector.READ_WRITE, true);
        try {
            preparar(c);
            c.setRequestMethod(HttpConnection.POST);
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + sep);
            c.setRequestProperty("Content-Length", String.valueOf(longitud));
            OutputStream os = c.openOutputStream();
            try {
                os.write(cab.toByteArray());
                // The same null tests as for the headers decide which parts are sent, keeping the
                // body in step with the computed length.
                if (campo1 != null && ruta1 != null) {
                    FileConnection fo = (FileConnection) Connector.open(ruta1, Connector.READ);
                    try {
                        InputStream fin = fo.openInputStream();
                        try {
                            byte[] buf = new byte[1024];
                            int n;
                            while ((n = fin.read(buf)) != -1) os.write(buf, 0, n);
                        } finally { fin.close(); }
                    } finally { fo.close(); }
                    os.write("\r\n".getBytes());
                }
                if (campo2 != null && datos2 != null) {
                    os.write(cab2.getBytes());
                    os.write(datos2);
                    os.write("\r\n".getBytes());
                }
                os.write(cierre);
                os.flush();
            } finally {
                os.close();
            }
            return leerTexto(c);
        } finally {
            cerrar(c);
        }
    }

    /**
     * Sends either a form-urlencoded POST or, for any other method string, a GET. A POST with a
     * null body declares a `Content-Length` of 0 and opens no output stream.
     */
    private static String request(String metodo, String ruta, String cuerpo, boolean json) throws IOException {
        HttpConnection c = (HttpConnection) Connector.open(fullUrl(ruta), Connector.READ_WRITE, true);
        try {
            preparar(c);
            if ("POST".equals(metodo)) {
                c.setRequestMethod(HttpConnection.POST);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                if (cuerpo != null) {
                    byte[] body = cuerpo.getBytes();
                    c.setRequestProperty("Content-Length", String.valueOf(body.length));
                    OutputStream os = c.openOutputStream();
                    os.write(body);
                    os.flush();
                    os.close();
                } else {
                    c.setRequestProperty("Content-Length", "0");
                }
            } else {
                c.setRequestMethod(HttpConnection.GET);
            }
            return leerTexto(c);
        } finally {
            cerrar(c);
        }
    }

    /**
     * Runs before the method is set on every connection. It asks for JSON, asks the server to
     * close the connection after replying, and attaches the cookie string from `Sesion` only when
     * it is non-empty.
     */
    private static void preparar(HttpConnection c) throws IOException {
        c.setRequestProperty("Accept", "application/json");
        c.setRequestProperty("Connection", "close");
        String cookie = Sesion.getCookie();
        if (cookie != null && cookie.length() > 0) {
            c.setRequestProperty("Cookie", cookie);
        }
    }

    /**
     * Stores cookies and reads the whole body before judging the status, so validation errors can
     * carry it. 401 throws "401"; 419 and 422 throw "424:" followed by the body; other codes from
     * 300 to 499 throw "http:<code>". Codes below 300 or from 500 up return the body, decoded with
     * the platform default encoding.
     */
    private static String leerTexto(HttpConnection c) throws IOException {
        int code = c.getResponseCode();
        capturarCookie(c);
        InputStream in = c.openInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        try {
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
        } finally {
            in.close();
        }
        String cuerpo = new String(out.toByteArray());
        if (code == 401) throw new IOException("401");
        if (code >= 300 && code < 500 && code != 401) {
            if (code == 419 || code == 422) throw new IOException("424:" + cuerpo);
            throw new IOException("http:" + code);
        }
        return cuerpo;
    }

    /**
     * Unlike `leerTexto`, this checks the status before opening the stream, so an error body is
     * never read.
     */
    private static byte[] leerBytes(HttpConnection c) throws IOException {
        int code = c.getResponseCode();
        capturarCookie(c);
        if (code >= 300) throw new IOException("http:" + code);
        InputStream in = c.openInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        try {
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
        } finally {
            in.close();
        }
        return out.toByteArray();
    }

    /**
     * Example: "sid=abc; Path=/" stores sid with value "abc". "sid=; Max-Age=0", or a header
     * containing "=deleted", removes sid instead.
     */
    private static void capturarCookie(HttpConnection c) throws IOException {
        try {
            // Header keys are walked by index until `getHeaderFieldKey` returns null. An
            // `IndexOutOfBoundsException` ends the walk the same way.
            for (int i = 0; ; i++) {
                String k = c.getHeaderFieldKey(i);
                if (k == null) break;
                if (k.equalsIgnoreCase("Set-Cookie")) {
                    String v = c.getHeaderField(i);
                    if (v == null) continue;
                    int eq = v.indexOf('=');
                    if (eq <= 0) continue;
                    String nombre = v.substring(0, eq).trim();
                    // The value runs from just after the first '=' to the next ';', or to the end
                    // of the header if there is none.
                    int pcoma = v.indexOf(';', eq);
                    String valor = (pcoma >= 0) ? v.substring(eq + 1, pcoma) : v.substring(eq + 1);
                    if (nombre.length() == 0) continue;
                    if (valor.length() == 0 || v.indexOf("Max-Age=0") >= 0 || v.indexOf("=deleted") >= 0) {
                        Sesion.eliminarCookie(nombre, true);
                    } else {
                        Sesion.setCookie(nombre, valor, true);
                    }
                }
            }
        } catch (IndexOutOfBoundsException e) {
            // Fin esperado de la enumeracion por indice
        }
    }

    /**
     * Absolute http or https addresses pass through unchanged. Anything else is appended as-is to
     * `C.base`, so "/nokia-api/register" becomes `C.base` followed by that path.
     */
    private static String fullUrl(String ruta) {
        if (ruta.startsWith("http://") || ruta.startsWith("https://")) {
            return ruta;
        }
        return C.base + ruta;
    }

    /**
     * A failure while closing is swallowed so it cannot replace the result or exception of the
     * request inside the caller's `finally`.
     */
    private static void cerrar(HttpConnection c) {
        try { c.close(); } catch (IOException ignorada) {}
    }

    /**
     * Splits on every `sep`, keeping empty pieces: "a&&b&" gives "a", "", "b", "". An empty string
     * gives one empty piece. CLDC `String` has no split method.
     */
    private static String[] dividir(String s, char sep) {
        Vector v = new Vector();
        int ini = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == sep) {
                v.addElement(s.substring(ini, i));
                ini = i + 1;
            }
        }
        v.addElement(s.substring(ini));
        String[] out = new String[v.size()];
        v.copyInto(out);
        return out;
    }
}
