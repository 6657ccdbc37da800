/*
 * Checks the MIDlet's helper rules directly rather than through screens: the JSON parser and its
 * typed getters, URL encoding, splitting, wrapping, image scaling and cookie storage. The font and
 * persistence checks still rely on the emulator started by the base class.
 */
package com.obmetix.j2me;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Reglas del MIDlet en las que se apoyan los trabajos: JSON, texto, imagenes y cookies. */
public class ReglasTest extends Telefono {

    @Test
    public void jsonDescartaNulosYDistingueNumeros() {
        // Nulls are dropped both from arrays and from objects, so five array entries become four
        // and key c disappears.
        Object raiz = Json.parse("{\"a\": {\"b\": [1, null, 2.5, 1-2, \"x\\u00f1\\\"\"]}, \"c\": null, \"d\": true}");
        Vector<?> b = (Vector<?>) Json.get(Json.get(raiz, "a"), "b");
        assertEquals(4, b.size());
        // Whole numbers parse as Long and decimals as Double. The token 1-2 is not a number and
        // comes back as a string.
        assertEquals(Long.valueOf(1), b.elementAt(0));
        assertEquals(Double.valueOf(2.5), b.elementAt(1));
        assertEquals("1-2", b.elementAt(2));
        assertEquals("xñ\"", b.elementAt(3));
        assertFalse(((Hashtable<?, ?>) raiz).containsKey("c"));
        assertEquals(Boolean.TRUE, Json.get(raiz, "d"));
        // get on something that is not an object returns null instead of failing.
        assertNull(Json.get("no es objeto", "a"));
    }

    @Test
    public void jsonConvierteConSusValoresPorDefecto() {
        // entero truncates 2.9 to 2 and falls back to the default for non-numeric text.
        assertEquals(2, Json.entero(Double.valueOf(2.9), 0));
        assertEquals(7, Json.entero("siete", 7));
        // The text "no" gives false despite a true default; null falls back to the default.
        assertTrue(Json.booleano("1", false));
        assertFalse(Json.booleano("no", true));
        assertTrue(Json.booleano(null, true));
        assertEquals("3", Json.str(Long.valueOf(3), ""));
    }

    @Test
    public void utilesCodificaEnUtf8YDivideConservandoVacios() {
        // ñ becomes its two UTF-8 bytes, a space becomes plus, & is escaped and ~ is kept; null
        // gives an empty string.
        assertEquals("%C3%B1+a%26b~", Utiles.encode("ñ a&b~"));
        assertEquals("", Utiles.encode(null));
        // Empty pieces are kept, including the one after a trailing separator, so three newlines
        // give four pieces.
        assertArrayEquals(new String[] {"a", "", "b", ""}, Utiles.dividir("a\n\nb\n", '\n'));
    }

    @Test
    public void utilesEnvuelveEnEspaciosYCortaPalabrasLargas() throws Exception {
        // The empty event task makes sure the display is running before the default font is used.
        enEventos(() -> { });
        Font f = Font.getDefaultFont();
        int ancho = f.stringWidth("hola mundo");
        // The width fits exactly the first two words, so "cruel" wraps onto its own line and the
        // blank line stays as an empty string.
        assertArrayEquals(new String[] {"hola mundo", "cruel", "", "fin"}, Utiles.envolver("hola mundo cruel\n\nfin", f, ancho));
        // A word wider than the limit is cut into pieces no wider than four a's, and twenty a's
        // need at least five pieces.
        String[] trozos = Utiles.envolver("aaaaaaaaaaaaaaaaaaaa", f, f.stringWidth("aaaa"));
        assertTrue(trozos.length >= 5);
        for (String t : trozos) assertTrue(f.stringWidth(t) <= f.stringWidth("aaaa"));
        // Empty text yields one line holding a single space.
        assertArrayEquals(new String[] {" "}, Utiles.envolver("", f, ancho));
    }

    @Test
    public void utilesAjustaSoloReduciendoYConservaLaProporcion() {
        Image grande = Image.createImage(100, 50);
        // Width limits the fit here: 100x50 scaled by 0.4 gives 40x20. An image already inside the
        // box comes back as the same object.
        Image reducida = Utiles.ajustar(grande, 40, 40);
        assertEquals(40, reducida.getWidth());
        assertEquals(20, reducida.getHeight());
        Image chica = Image.createImage(10, 10);
        assertSame(chica, Utiles.ajustar(chica, 40, 40));
    }

    @Test
    public void sesionUneReemplazaYBorraCookiesYLasRecuerda() throws Exception {
        Sesion.setCookie("a", "1", false);
        Sesion.setCookie("b", "2", false);
        // Setting a name again replaces its value and moves it to the end. The true flag stores
        // the whole current cookie line.
        Sesion.setCookie("a", "3", true);
        assertEquals("b=2; a=3", Sesion.getCookie());
        Sesion.eliminarCookie("b", false);
        assertEquals("a=3", Sesion.getCookie());
        // Clearing the static field and reloading acts like a restart. The unpersisted removal of
        // b is lost, so the stored line comes back.
        estatico(Sesion.class, "cookie", null);
        Sesion.cargar();
        assertEquals("b=2; a=3", Sesion.getCookie());
        // Persisted removals leave no session, both in memory and after reloading.
        Sesion.eliminarCookie("a", true);
        Sesion.eliminarCookie("b", true);
        assertFalse(Sesion.tieneSesion());
        estatico(Sesion.class, "cookie", null);
        Sesion.cargar();
        assertFalse(Sesion.tieneSesion());
    }
}
