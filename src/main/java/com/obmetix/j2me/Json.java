/*
 * Parses a JSON text into Hashtable, Vector, String, Long, Double, Boolean or null by recursive
 * descent over one string with a single moving index. parse() builds a private instance whose pos
 * is shared by all reading methods. val() looks at the current character and hands off to obj(),
 * arr(), str(), kwToken() or num(), each leaving pos just past what it consumed. The static
 * helpers at the end turn parsed values into String, int or boolean with a default, and read a
 * field of a parsed object.
 */
package com.obmetix.j2me;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Parser JSON minimo. Devuelve Hashtable (claves String), Vector, String,
 * Long, Double, Boolean o null.
 */
public final class Json {

    private final String texto;
    private int pos;
    private final int longitud;

    private Json(String texto) {
        // A null input is treated as empty text, so parse(null) returns null instead of throwing.
        this.texto = texto != null ? texto : "";
        this.pos = 0;
        this.longitud = this.texto.length();
    }

    /** Parsea el documento completo. */
    public static Object parse(String texto) {
        // Text after the first complete value is not examined, so parse ignores anything that
        // follows it.
        Json j = new Json(texto);
        j.saltarEspacios();
        Object v = j.val();
        j.saltarEspacios();
        return v;
    }

    private void saltarEspacios() {
        while (pos < longitud) {
            char c = texto.charAt(pos);
            if (c == ' ' || c == '\t' || c == '\n' || c == '\r') {
                pos++;
            } else {
                break;
            }
        }
    }

    private Object val() {
        // Running out of input yields null, the same result as a literal null.
        if (pos >= longitud) {
            return null;
        }
        char c = texto.charAt(pos);
        if (c == '{') {
            return obj();
        }
        if (c == '[') {
            return arr();
        }
        if (c == '"') {
            return str();
        }
        if (c == 't') {
            // A word that starts with t, f or n but does not spell the full keyword throws a
            // RuntimeException, e.g. "tru".
            kwToken("true");
            return new Boolean(true);
        }
        if (c == 'f') {
            kwToken("false");
            return new Boolean(false);
        }
        if (c == 'n') {
            kwToken("null");
            return null;
        }
        // Any other character is treated as the start of a number.
        return num();
    }

    private Hashtable obj() {
        Hashtable m = new Hashtable();
        pos++; // '{'
        saltarEspacios();
        if (pos < longitud && texto.charAt(pos) == '}') {
            pos++;
            return m;
        }
        while (true) {
            saltarEspacios();
            // Keys must be quoted strings; str() throws if one is not.
            String k = str();
            saltarEspacios();
            if (pos >= longitud || texto.charAt(pos) != ':') {
                throw new RuntimeException("json: esperaba ':'");
            }
            pos++;
            saltarEspacios();
            Object v = val();
            // Null values are skipped because Hashtable cannot hold null, so {"a":null} gives an
            // empty table and get() returns null for "a" either way.
            if (v != null) {
                m.put(k, v);
            }
            saltarEspacios();
            // Input that ends before the closing brace returns the fields read so far.
            if (pos >= longitud) {
                return m;
            }
            char sep = texto.charAt(pos);
            pos++;
            if (sep == '}') {
                return m;
            }
        }
    }

    private Vector arr() {
        Vector v = new Vector();
        pos++; // '['
        saltarEspacios();
        if (pos < longitud && texto.charAt(pos) == ']') {
            pos++;
            return v;
        }
        while (true) {
            saltarEspacios();
            Object el = val();
            // Nulls are dropped here too, which shifts later indexes: [1,null,2] becomes a Vector
            // of size 2.
            if (el != null) {
                v.addElement(el);
            }
            saltarEspacios();
            if (pos >= longitud) {
                return v;
            }
            char sep = texto.charAt(pos);
            pos++;
            if (sep == ']') {
                return v;
            }
        }
    }

    private String str() {
        if (pos >= longitud || texto.charAt(pos) != '"') {
            throw new RuntimeException("json: esperaba string");
        }
        pos++;
        StringBuffer sb = new StringBuffer();
        while (pos < longitud) {
            char c = texto.charAt(pos);
            pos++;
            if (c == '"') {
                return sb.toString();
            }
            if (c == '\\') {
                if (pos >= longitud) {
                    break;
                }
                char e = texto.charAt(pos);
                pos++;
                if (e == '"') sb.append('"');
                else if (e == '\\') sb.append('\\');
                else if (e == '/') sb.append('/');
                else if (e == 'b') sb.append('\b');
                else if (e == 'f') sb.append('\f');
                else if (e == 'n') sb.append('\n');
                else if (e == 'r') sb.append('\r');
                else if (e == 't') sb.append('\t');
                else if (e == 'u') {
                    if (pos + 4 <= longitud) {
                        String hex = texto.substring(pos, pos + 4);
                        pos += 4;
                        try {
                            sb.append((char) Integer.parseInt(hex, 16));
                        } catch (NumberFormatException e2) {
                            // Hex that does not parse becomes '?', so one bad escape does not fail
                            // the whole document.
                            sb.append('?');
                        }
                    }
                } else {
                    // Any other escaped character is kept as itself, e.g. \q gives q.
                    sb.append(e);
                }
            } else {
                sb.append(c);
            }
        }
        // Reached only when the closing quote is missing; the text read so far is returned.
        return sb.toString();
    }

    private void kwToken(String kw) {
        if (matches(kw)) {
            pos += kw.length();
            return;
        }
        throw new RuntimeException("json: token invalido");
    }

    private boolean matches(String kw) {
        if (pos + kw.length() > longitud) {
            return false;
        }
        for (int i = 0; i < kw.length(); i++) {
            if (texto.charAt(pos + i) != kw.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    private Object num() {
        int ini = pos;
        boolean fp = false;
        while (pos < longitud) {
            char c = texto.charAt(pos);
            // Collects every digit, sign, dot and exponent letter without checking their order; a
            // dot or exponent marks the value as floating point.
            if ((c >= '0' && c <= '9') || c == '-' || c == '+'
                    || c == '.' || c == 'e' || c == 'E') {
                if (c == '.' || c == 'e' || c == 'E') {
                    fp = true;
                }
                pos++;
            } else {
                break;
            }
        }
        String s = texto.substring(ini, pos);
        try {
            if (fp) {
                // For example, "1.5e3" gives Double 1500.0 and "42" gives Long 42.
                return new Double(Double.parseDouble(s));
            }
            return new Long(Long.parseLong(s));
        } catch (NumberFormatException e) {
            // Text that fails to parse is returned as a String, e.g. "1-2" stays "1-2".
            return s;
        }
    }

    // ---- helpers de conversion --------------------------------------------

    public static String str(Object o, String def) {
        // Non-string values are turned into text, so a Long 5 gives "5"; only null falls back to
        // def.
        return o instanceof String ? (String) o : (o != null ? String.valueOf(o) : def);
    }

    public static int entero(Object o, int def) {
        if (o instanceof Integer) {
            return ((Integer) o).intValue();
        }
        if (o instanceof Long) {
            // The narrowing cast keeps the low 32 bits, so values outside the int range wrap.
            return (int) ((Long) o).longValue();
        }
        if (o instanceof Double) {
            // The cast truncates toward zero: 3.9 gives 3 and -3.9 gives -3.
            return (int) ((Double) o).doubleValue();
        }
        if (o instanceof String) {
            try {
                return Integer.parseInt((String) o);
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    public static boolean booleano(Object o, boolean def) {
        if (o instanceof Boolean) {
            return ((Boolean) o).booleanValue();
        }
        if (o instanceof String) {
            // Only "1" or "true" in any case count as true; every other string gives false, not
            // def.
            return "1".equals(o) || "true".equalsIgnoreCase((String) o);
        }
        return def;
    }

    /** Acceso a un campo de un objeto JSON ya parseado (o null si no es objeto). */
    public static Object get(Object obj, String clave) {
        // Returns null both for a non-object and for a missing key, so callers cannot tell the two
        // apart.
        if (!(obj instanceof Hashtable)) {
            return null;
        }
        return ((Hashtable) obj).get(clave);
    }
}
