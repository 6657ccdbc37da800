package com.obmetix.j2me;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Utilidades sin dependencia del teléfono: redimensión de imágenes (escalado por vecino
 * más cercano sobre píxeles), troceado de texto en líneas para mostrar, partido y
 * codificación URL.
 */
public final class Utiles {
    private Utiles() {
    }

    /**
     * Reduce la imagen para que quepa en {@code anchoMax} × {@code altoMax} pixeles,
     * conservando la proporción, por escalado de vecino más cercano sobre el array de
     * píxeles. No amplía.
     */
    public static Image ajustar(Image imagen, int anchoMax, int altoMax) {
        int anchoOrig = imagen.getWidth();
        int altoOrig = imagen.getHeight();
        if (anchoOrig <= 0 || altoOrig <= 0) {
            return imagen;
        }
        if (anchoOrig <= anchoMax && altoOrig <= altoMax) {
            return imagen;
        }
        // The smaller ratio is the one that fits both limits. For example, 800×600 into 240×320
        // gives min(0.3, 0.533) = 0.3, so the result is 240×180.
        double escala = Math.min((double) anchoMax / anchoOrig, (double) altoMax / altoOrig);
        // Only reduction is done here, so a ratio of 1 or more keeps the original image.
        if (escala >= 1.0) {
            return imagen;
        }
        // Truncation can reach zero for very thin images. Keeping at least one pixel leaves the
        // array and createRGBImage with a valid size.
        int anchoNuevo = Math.max(1, (int) (anchoOrig * escala));
        int altoNuevo = Math.max(1, (int) (altoOrig * escala));

        int[] origen = new int[anchoOrig * altoOrig];
        imagen.getRGB(origen, 0, anchoOrig, 0, 0, anchoOrig, altoOrig);
        int[] destino = new int[anchoNuevo * altoNuevo];

        for (int y = 0; y < altoNuevo; y++) {
            // Each destination row samples the centre of its span in the source. For 600 rows down
            // to 180, row 0 reads source row 1 (0.5 × 600 / 180 = 1.67).
            int srcY = (int) (((double) y + 0.5d) * altoOrig / altoNuevo);
            // This clamps the index in case the floating-point product lands one past the last
            // row.
            if (srcY >= altoOrig) {
                srcY = altoOrig - 1;
            }
            int offSrc = srcY * anchoOrig;
            int offDst = y * anchoNuevo;
            for (int x = 0; x < anchoNuevo; x++) {
                int srcX = (int) (((double) x + 0.5d) * anchoOrig / anchoNuevo);
                if (srcX >= anchoOrig) {
                    srcX = anchoOrig - 1;
                }
                destino[offDst + x] = origen[offSrc + srcX];
            }
        }
        // Con transparencia.
        return Image.createRGBImage(destino, anchoNuevo, altoNuevo, true);
    }

    /// Codificación URL sobre los bytes UTF-8: alfanuméricos y - _ . ~ tal cual, el
    /// espacio como '+', y el resto en %XX mayúscula.
    public static String encode(String texto) {
        StringBuffer sb = new StringBuffer();
        if (texto == null) {
            return "";
        }
        byte[] bytes;
        try {
            bytes = texto.getBytes("UTF-8");
        } catch (Exception e) {
            // If UTF-8 is not supported, the platform default encoding is used, so the output then
            // depends on the device.
            bytes = texto.getBytes();
        }
        for (int i = 0; i < bytes.length; i++) {
            // The mask turns bytes above 0x7F into 128..255 instead of negative values, so they
            // fall into the %XX branch.
            int c = bytes[i] & 0xff;
            boolean alfanum = (c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
            if (alfanum || c == '-' || c == '_' || c == '.' || c == '~') {
                sb.append((char) c);
            } else if (c == ' ') {
                sb.append('+');
            } else {
                sb.append('%');
                sb.append(hex(c >> 4));
                sb.append(hex(c & 0x0f));
            }
        }
        return sb.toString();
    }

    private static char hex(int n) {
        // Only the low nibble is kept, so any input gives a single hex digit.
        n &= 0x0f;
        return (char) (n < 10 ? '0' + n : 'A' + (n - 10));
    }

    /**
     * Trocea el texto en líneas que caben en {@code anchoMax} pixeles con la fuente dada,
     * respetando los saltos de línea del propio texto y cortando en los espacios cuando
     * hay.
     * <p>
     * Devuelve siempre al menos un elemento: sin texto, una línea con un solo espacio.
     */
    public static String[] envolver(String texto, Font fuente, int anchoMax) {
        Vector lineas = new Vector();
        if (texto == null || texto.length() == 0) {
            // Sin texto: una línea de un solo espacio para mantener la altura.
            lineas.addElement(" ");
            return asArray(lineas);
        }
        String[] parrafos = dividir(texto, '\n');
        for (int p = 0; p < parrafos.length; p++) {
            // Trimming drops leading and trailing spaces. A blank paragraph still adds an empty
            // line so vertical spacing is kept.
            String resto = parrafos[p].trim();
            if (resto.length() == 0) {
                lineas.addElement("");
                continue;
            }
            while (resto.length() > 0) {
                if (fuente.stringWidth(resto) <= anchoMax) {
                    lineas.addElement(resto);
                    break;
                }
                // Recorta desde el final hasta que el prefijo quepa.
                int fin = resto.length();
                // This shrinks one character at a time and measures the whole prefix again on each
                // step, so the cost grows with line length.
                while (fin > 0 && fuente.stringWidth(resto.substring(0, fin)) > anchoMax) {
                    fin--;
                }
                int corte = fin;
                // The break goes at the last space at or before the fitting length. A space at
                // index 0 is not used, so every cut takes at least one character.
                int espacio = resto.lastIndexOf(' ', corte);
                if (espacio > 0) {
                    corte = espacio;
                }
                // When there is no usable break, at least one character is cut so the loop always
                // advances and ends, even if that character is wider than anchoMax.
                if (corte <= 0) {
                    corte = Math.max(1, resto.length() - 1);
                    while (fuente.stringWidth(resto.substring(0, corte)) > anchoMax && corte > 1) {
                        corte--;
                    }
                }
                lineas.addElement(resto.substring(0, corte));
                // The trim drops the space used as the break point.
                resto = resto.substring(corte).trim();
            }
        }
        return asArray(lineas);
    }

    /**
     * Empty pieces are kept: "a\n\nb" gives three elements, and a trailing separator gives an
     * empty last one. texto must not be null.
     */
    public static String[] dividir(String texto, char sep) {
        Vector partes = new Vector();
        int inicio = 0;
        for (int i = 0; i < texto.length(); i++) {
            if (texto.charAt(i) == sep) {
                partes.addElement(texto.substring(inicio, i));
                inicio = i + 1;
            }
        }
        partes.addElement(texto.substring(inicio));
        return asArray(partes);
    }

    private static String[] asArray(Vector v) {
        String[] r = new String[v.size()];
        v.copyInto(r);
        return r;
    }
}
