/*
 * Appends debug text lines to a file on the device, trying the E: root first and then C:. The
 * first call to escribir picks the file once through asegurarRuta. Later calls reuse logPath, or
 * do nothing if no root worked. Each write opens, appends and closes the file, and all errors are
 * swallowed.
 */
package com.obmetix.j2me;

import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Logger para debug en dispositivo.
 * Escribe en la tarjeta (E:) o, si no hay, en C:.
 *
 * Ruta: E:\okired_debug.txt
 */
public final class DebugLog {

    private static String logPath = null;
    private static boolean iniciado = false;

    private DebugLog() {} // no instanciable

    private static void asegurarRuta() {
        if (iniciado) return;
        // iniciado is set before probing, so the escribir call below returns without probing
        // again, and a failed probe is never retried.
        iniciado = true;

        // Intentar tarjeta (E:) primero
        String[] rutas = { "file:///e:/", "file:///c:/" };
        for (int i = 0; i < rutas.length; i++) {
            FileConnection fc = null;
            FileConnection fa = null;
            try {
                // Asegurar carpeta raíz
                fc = (FileConnection) Connector.open(rutas[i], Connector.READ_WRITE);
                if (!fc.exists()) { fc.mkdir(); }

                // Crear archivo obmetix_debug.txt
                String fileUrl = rutas[i] + "obmetix_debug.txt";
                fa = (FileConnection) Connector.open(fileUrl, Connector.READ_WRITE);
                if (!fa.exists()) { fa.create(); }
                fa.close();
                logPath = fileUrl;
                fc.close();
                escribir("[DebugLog] Iniciado en: " + logPath);
                return;
            } catch (Throwable t) {
                if (fa != null) try { fa.close(); } catch (Exception e) {}
                if (fc != null) try { fc.close(); } catch (Exception e) {}
                // A root that throws at any step is skipped, and the next one is tried.
                logPath = null;
            }
        }
        logPath = null; // sin almacenamiento disponible
    }

    public static void escribir(String msg) {
        asegurarRuta();
        if (logPath == null) return;

        FileConnection fc = null;
        OutputStream os = null;
        try {
            fc = (FileConnection) Connector.open(logPath, Connector.READ_WRITE);
            // Añadir al final del archivo
            os = fc.openOutputStream(fc.fileSize());
            String linea = "\n" + msg;
            os.write(linea.getBytes());
            os.flush();
        } catch (Throwable t) {
            try { if (os != null) os.close(); } catch (Exception e) {}
            try { if (fc != null) fc.close(); } catch (Exception e) {}
            return;
        }
        try { if (os != null) os.close(); } catch (Exception e) {}
        try { if (fc != null) fc.close(); } catch (Exception e) {}
    }

    /** Loguea la descripción de una excepción con su contexto */
    public static void exception(Throwable t, String contexto) {
        // A null throwable is ignored. Only its toString text is logged, with no stack trace,
        // under a header naming the context.
        if (t == null) return;
        StringBuffer sb = new StringBuffer();
        sb.append("\n=== EXCEPTION ").append(contexto).append(" ===");
        sb.append("\n").append(t.toString());
        escribir(sb.toString());
    }
}
