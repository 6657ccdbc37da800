/*
 * Keeps the session cookies and the chosen language in static fields and mirrors them to a
 * RecordStore in which each record is one "key=value" text. cargar must run first: it pulls the
 * stored keys back into memory and pushes the language to I18n. After that, the setters change
 * memory and, when asked, rewrite the matching record through guardar, while limpiarSesion and
 * borrarClave delete records. Cookie edits split the "; "-joined string with dividir, so that unir
 * and restar can drop a pair by name and rebuild the rest. Storage failures are swallowed, so
 * memory can hold values that never reached the store.
 */
package com.obmetix.j2me;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Estado de sesión persistente entre runs vía {@link RecordStore} ({@code okiredprefs}).
 * Reutiliza el mismo RecordStore que el idioma (un solo "key=valor" por record).
 */
public final class Sesion {

    /**
     * Name of the store that guardar, borrarClave and leerTodo each open, creating it when absent.
     */
    private static final String RS = "okiredprefs";
    private static final int ID_COOKIE = 1;
    private static final int ID_IDIOMA = 2;

    /** Cookies de sesión: pares {@code nombre=valor} separados por {@code "; "}. */
    private static String cookie = null;

    /** Nombre de cookie guardado (clave {@code cookie_nombre}). */
    private static String cookieNombre = null;

    /**
     * Starts as I18n.ES and stays so after cargar when no "idioma" record exists.
     */
    private static int idioma = I18n.ES;

    private Sesion() {}

    /**
     * Empty stored cookie values are ignored and the fields keep their current values; the
     * language is pushed to I18n even when nothing was stored.
     */
    public static void cargar() {
        Hashtable todo = leerTodo();
        String c = (String) todo.get("cookie");
        if (c != null && c.length() > 0) cookie = c;
        String n = (String) todo.get("cookie_nombre");
        if (n != null && n.length() > 0) cookieNombre = n;
        String i = (String) todo.get("idioma");
        if (i != null) {
            try {
                idioma = Integer.parseInt(i);
            } catch (NumberFormatException e) {
                // A non-numeric stored language falls back to ES.
                idioma = I18n.ES;
            }
        }
        I18n.setIdioma(idioma);
    }

    /**
     * True only while the in-memory cookie string is non-empty, so cargar or setCookie must have
     * filled it first.
     */
    public static boolean tieneSesion() {
        return cookie != null && cookie.length() > 0;
    }

    public static String getCookie() {
        return cookie;
    }

    /**
     * Agrega o reemplaza {@code nombre=valor} entre las cookies guardadas.
     * No borra el resto.
     */
    public static void setCookie(String nombre, String valor, boolean recordar) {
        // unir rebuilds the whole string, so a name already present moves to the end: with "a=1;
        // b=2", setting a to 3 gives "b=2; a=3". With recordar false only memory changes, and any
        // record saved earlier stays on disk.
        cookie = unir(nombre, valor);
        if (recordar) guardar("cookie", cookie);
    }

    /** Quita una cookie. Si era la última, limpia sesión en disco. */
    public static void eliminarCookie(String nombre, boolean recordar) {
        // restar returns null rather than an empty string when no pair remains, and that is what
        // sends the persistent branch to limpiarSesion.
        cookie = restar(nombre);
        if (recordar) {
            if (cookie == null || cookie.length() == 0) limpiarSesion();
            else guardar("cookie", cookie);
        }
    }

    /**
     * Drops pairs whose trimmed name before '=' matches. Pieces without '=', or starting with it,
     * are kept, and empty pieces from doubled or trailing ';' are skipped. Example: "a=1; b=2"
     * minus b gives "a=1".
     */
    private static String restar(String nombre) {
        if (cookie == null || cookie.length() == 0) return null;
        StringBuffer sb = new StringBuffer();
        String[] partes = dividir(cookie, ';');
        for (int i = 0; i < partes.length; i++) {
            String par = partes[i].trim();
            if (par.length() == 0) continue;
            int eq = par.indexOf('=');
            if (eq > 0 && par.substring(0, eq).trim().equals(nombre)) continue;
            if (sb.length() > 0) sb.append("; ");
            sb.append(par);
        }
        return sb.length() > 0 ? sb.toString() : null;
    }

    /**
     * Filters like restar, then appends the new pair last; StringBuffer writes a null valor as the
     * text "null".
     */
    private static String unir(String nombre, String valor) {
        StringBuffer sb = new StringBuffer();
        if (cookie != null && cookie.length() > 0) {
            String[] partes = dividir(cookie, ';');
            for (int i = 0; i < partes.length; i++) {
                String par = partes[i].trim();
                if (par.length() == 0) continue;
                int eq = par.indexOf('=');
                if (eq > 0 && par.substring(0, eq).trim().equals(nombre)) continue;
                if (sb.length() > 0) sb.append("; ");
                sb.append(par);
            }
        }
        if (sb.length() > 0) sb.append("; ");
        sb.append(nombre).append("=").append(valor);
        return sb.toString();
    }

    /** Borra las cookies de sesión (memoria + disco). Conserva el idioma. */
    public static void limpiarSesion() {
        // Clears both cookie keys in memory and on disk; the idioma record is left alone.
        cookie = null;
        borrarClave("cookie");
        cookieNombre = null;
        borrarClave("cookie_nombre");
    }

    /**
     * Keeps empty pieces, so "a;;b;" yields "a", "", "b" and "", which callers trim and skip.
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
        String[] r = new String[v.size()];
        v.copyInto(r);
        return r;
    }

    public static int getIdioma() { return idioma; }

    public static void setIdioma(int id) {
        idioma = id;
        I18n.setIdioma(id);
        guardar("idioma", String.valueOf(id));
    }

    /**
     * Overwrites the first record whose text begins with "clave=" or adds a new one; the '=' in
     * the prefix stops "cookie" from matching "cookie_nombre=". Text uses the platform default
     * charset, the same one leerTodo decodes with.
     */
    private static void guardar(String clave, String valor) {
        try {
            RecordStore rs = RecordStore.openRecordStore(RS, true);
            try {
                RecordEnumeration re = rs.enumerateRecords(null, null, false);
                byte[] data = (clave + "=" + valor).getBytes();
                try {
                    int existing = -1;
                    while (re.hasNextElement()) {
                        int id = re.nextRecordId();
                        byte[] r = rs.getRecord(id);
                        if (r != null && new String(r).startsWith(clave + "=")) {
                            existing = id;
                            break;
                        }
                    }
                    if (existing >= 0) rs.setRecord(existing, data, 0, data.length);
                    else rs.addRecord(data, 0, data.length);
                } finally {
                    re.destroy();
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            // Sin persistencia no rompemos la app.
        }
    }

    /**
     * Deletes only the first matching record; later duplicates of the key would remain.
     */
    private static void borrarClave(String clave) {
        try {
            RecordStore rs = RecordStore.openRecordStore(RS, true);
            try {
                RecordEnumeration re = rs.enumerateRecords(null, null, false);
                try {
                    while (re.hasNextElement()) {
                        int id = re.nextRecordId();
                        byte[] r = rs.getRecord(id);
                        if (r != null && new String(r).startsWith(clave + "=")) {
                            rs.deleteRecord(id);
                            break;
                        }
                    }
                } finally {
                    re.destroy();
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Splits each record at its first '=', so values may contain '='. Records with no key are
     * skipped, and when two records share a key the one enumerated last wins. A storage error
     * returns whatever was read so far, possibly nothing.
     */
    private static Hashtable leerTodo() {
        Hashtable t = new Hashtable();
        try {
            RecordStore rs = RecordStore.openRecordStore(RS, true);
            try {
                RecordEnumeration re = rs.enumerateRecords(null, null, false);
                try {
                    while (re.hasNextElement()) {
                        byte[] r = rs.getRecord(re.nextRecordId());
                        if (r == null) continue;
                        String linea = new String(r);
                        int eq = linea.indexOf('=');
                        if (eq > 0) t.put(linea.substring(0, eq), linea.substring(eq + 1));
                    }
                } finally {
                    re.destroy();
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
        return t;
    }
}
