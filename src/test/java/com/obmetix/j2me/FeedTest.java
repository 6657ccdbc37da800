/*
 * Checks the feed, item cards, the detail and single-item screens, the image viewer and text
 * comments against the local server, mostly by reading private fields and calling private methods
 * by reflection. abrirFeed logs in and waits for a first page of three items. Cards are navigated
 * by zone with keys 2 and 8 and activated with 5; zone 1 is the author label and zone 4 the like.
 * Items are compared through ids, which joins type and id in order. One test swaps in its own
 * image handler on the server to delay responses and prove that a late image for an old zoom level
 * is discarded.
 */
package com.obmetix.j2me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import com.obmetix.servidor.Servidor;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** Feed, me gusta, detalle, elemento suelto, visor de imagen y comentarios de texto. */
public class FeedTest extends Telefono {

    private FeedPantalla abrirFeed() throws Exception {
        entrar("ana@obmetix.test", "ana12345");
        tecla(Canvas.KEY_NUM1);
        FeedPantalla feed = esperar(FeedPantalla.class);
        // A page holds three items, and the cargando flag must be off before the test acts.
        esperar("primera página", () -> items(feed).size() == 3 && !this.<Boolean>campo(feed, "cargando"));
        return feed;
    }

    private Vector<Elemento> items(FeedPantalla feed) throws Exception {
        return campo(feed, "items");
    }

    private String ids(FeedPantalla feed) throws Exception {
        StringBuilder b = new StringBuilder();
        // Type and id are joined for each item, so post 1 followed by obra 1 gives "post1 obra1".
        for (Elemento e : items(feed)) b.append(e.tipo).append(e.id).append(' ');
        return b.toString().trim();
    }

    @Test
    public void elFeedPaginaConVerMasHastaElFinal() throws Exception {
        FeedPantalla feed = abrirFeed();
        assertEquals("post1 obra1 noticia1", ids(feed));
        Elemento post = items(feed).elementAt(0);
        assertEquals("Bruno Díaz", post.autorNombre);
        assertTrue(post.titulo.startsWith("Hoy empecé mi colección"));
        assertEquals("/nokia-api/imagen/obra/1/240", items(feed).elementAt(1).imagenUrl);
        Vector<Image> imgs = campo(feed, "imgs");
        // Images arrive asynchronously into imgs, one slot per item; slots 1 and 2 must be filled
        // before sizes are checked.
        esperar("imágenes", () -> imgs.elementAt(1) != null && imgs.elementAt(2) != null);
        // Card images are scaled to fit within the width less 16 pixels and at most 96 pixels
        // high.
        assertTrue(imgs.elementAt(1).getWidth() <= feed.getWidth() - 16 && imgs.elementAt(1).getHeight() <= 96);
        assertEquals("Ver imagen", I18n.t("feed.verImagen"));

        // "Ver más" con el teclado: 8 hasta la fila del pie y 5.
        for (int i = 0; i < 20 && this.<Integer>campo(feed, "enfocadoIdx") != -1; i++) tecla(Canvas.KEY_NUM8);
        // The loop above moves focus down until enfocadoIdx is -1, the footer row, and gives up
        // after 20 presses; key 5 then loads the next page.
        tecla(Canvas.KEY_NUM5);
        esperar("segunda página", () -> ids(feed).equals("post2 obra2 post3") && !this.<Boolean>campo(feed, "cargando"));
        // Loading a new page resets focus to the first item and the scroll to the top.
        assertEquals(0, (int) this.<Integer>campo(feed, "enfocadoIdx"));
        assertEquals(0, (int) this.<Integer>campo(feed, "scrollY"));

        // "Ver más" con un toque en el pie.
        int pie = (Integer) llamar(feed, "contenidoTotal") - 20 - 6 + 4 - (Integer) campo(feed, "scrollY");
        // The y coordinate comes from the content height minus the footer offsets and is made
        // screen-relative by subtracting scrollY, so the tap lands inside the footer.
        tocar(feed.getWidth() / 2, pie);
        esperar("última página", () -> ids(feed).equals("post3 obra3 noticia2") && !this.<Boolean>campo(feed, "cargando"));
        // The third page is the last one, so hasMore turns false.
        assertFalse(this.<Boolean>campo(feed, "hasMore"));
    }

    @Test
    public void lasZonasSeRecorrenConTeclasYAbrenAutorYDetalle() throws Exception {
        FeedPantalla feed = abrirFeed();
        // Focus starts on zone 1, the author label, where key 5 opens the author's profile.
        assertEquals(1, (int) this.<Integer>campo(feed, "enfocadoZona"));   // etiqueta del autor
        tecla(Canvas.KEY_NUM5);
        PerfilPantalla perfil = esperar(PerfilPantalla.class);
        esperar("perfil de Bruno", () -> perfil.size() == 1 && perfil.getString(0).startsWith("Bruno Díaz @bruno"));
        pulsar("Atrás");
        esperar(FeedPantalla.class);
        tecla(Canvas.KEY_NUM8);
        // One press down reaches the text zone, where key 5 opens the detail.
        tecla(Canvas.KEY_NUM5);
        DetallePantalla detalle = esperar(DetallePantalla.class);
        esperar("texto del post", () -> String.join(" ", this.<String[]>campo(detalle, "lineasCache"))
                .startsWith("Hoy empecé mi colección de láminas"));
        pulsar("Atrás");
        esperar(FeedPantalla.class);
        tecla(Canvas.KEY_NUM2);
        // Key 2 moves back up to the author zone, which shows the focus survived the round trip
        // through the detail.
        assertEquals(1, (int) this.<Integer>campo(feed, "enfocadoZona"));
    }

    @Test
    public void elMeGustaCambiaAlInstanteYSeRevierteSiFalla() throws Exception {
        FeedPantalla feed = abrirFeed();
        tecla(Canvas.KEY_NUM8);
        tecla(Canvas.KEY_NUM8);                     // autor, texto, me gusta
        // From the author, two presses reach zone 4 on a post without audio; the audio post in the
        // media tests stops at zone 3 after the same presses.
        assertEquals(4, (int) this.<Integer>campo(feed, "enfocadoZona"));
        Elemento post = items(feed).elementAt(0);
        tecla(Canvas.KEY_NUM5);
        // The like is applied locally right away, before the server answers.
        assertTrue(post.yaDilike);
        assertEquals(1, post.likes);
        String cookie = Sesion.getCookie();
        esperar("el servidor cuenta el me gusta",
            () -> pedir("GET", "/nokia-api/elemento/post/1", null, cookie)[1].contains("\"likes\":1"));
        // Logging out on the server makes the next unlike fail, so the card must return to liked
        // with 1 like.
        pedir("POST", "/nokia-api/logout", "", cookie);
        tecla(Canvas.KEY_NUM5);
        esperar("se revierte", () -> post.yaDilike && post.likes == 1);
    }

    @Test
    public void elDetalleMuestraCadaTipoDesplazaYTieneSusComandos() throws Exception {
        entrar("ana@obmetix.test", "ana12345");
        String[] tipos = {"post", "obra", "noticia"};
        String[] esperado = {"Gracias por los mensajes", "Acrílico sobre tabla", "Más de cuarenta artistas"};
        // Ids pair with tipos by index: post 3, obra 1, noticia 1.
        int[] ids = {3, 1, 1};
        for (int i = 0; i < 3; i++) {
            Elemento e = new Elemento();
            e.tipo = tipos[i];
            e.id = ids[i];
            Object anterior = actual();
            // Each detail is pushed on the event thread, and esperarOtra waits for a new instance
            // different from the previous screen.
            enEventos(() -> midlet().apilar(new DetallePantalla(midlet(), e)));
            DetallePantalla d = esperarOtra(DetallePantalla.class, anterior);
            final String texto = esperado[i];
            // Double spaces are collapsed before matching, since the wrapped lines are joined with
            // one space.
            esperar(texto, () -> String.join(" ", this.<String[]>campo(d, "lineasCache")).replace("  ", " ").startsWith(texto));
            // Only the post type offers the follow command.
            assertEquals("post".equals(tipos[i]), comando(d, "Seguir") != null);
            if (i == 0) {
                pulsar("Seguir");
                PerfilPantalla perfil = esperar(PerfilPantalla.class);
                esperar("perfil de la autora", () -> perfil.size() == 1 && perfil.getString(0).startsWith("Ana Ruiz"));
                pulsar("Atrás");
                esperar(DetallePantalla.class);
            }
        }
        // The detail pushed last, the noticia, is used to check scrolling with keys 8 and 2.
        DetallePantalla noticia = (DetallePantalla) actual();
        tecla(Canvas.KEY_NUM8);
        assertTrue((Integer) campo(noticia, "scrollY") > 0);
        tecla(Canvas.KEY_NUM2);
        assertEquals(0, (int) this.<Integer>campo(noticia, "scrollY"));
        // The Sí command likes the item, which the server's like count confirms.
        pulsar("Sí");
        esperar("me gusta desde el detalle",
            () -> pedir("GET", "/nokia-api/elemento/noticia/1", null, Sesion.getCookie())[1].contains("\"likes\":1"));
        pulsar("Comentarios");
        esperar(ComentariosPantalla.class);
    }

    @Test
    public void elElementoSueltoAbreImagenTextoMeGustaYComentarios() throws Exception {
        entrar("ana@obmetix.test", "ana12345");
        // A standalone obra with id 2 is pushed directly.
        enEventos(() -> midlet().apilar(new PostUnicoPantalla(midlet(), "obra", 2)));
        PostUnicoPantalla unico = esperar(PostUnicoPantalla.class);
        esperar("tarjeta", () -> campo(unico, "img") != null);
        assertEquals("Retrato en rojo", this.<Elemento>campo(unico, "item").titulo);
        // La etiqueta de la autora se ve sola: ningún gris sobre ella.
        Image cuadro = Image.createImage(unico.getWidth(), unico.getHeight());
        // paint is private, so it is invoked by reflection onto an off-screen image the size of
        // the screen.
        Method paint = PostUnicoPantalla.class.getDeclaredMethod("paint", Graphics.class);
        paint.setAccessible(true);
        paint.invoke(unico, cuadro.getGraphics());
        Method yZona = PostUnicoPantalla.class.getDeclaredMethod("yZona", int.class);
        yZona.setAccessible(true);
        // yZona gives the content y of zone 1; subtracting scrollY makes it screen-relative, and 2
        // more pixels move into the label.
        int y = (Integer) yZona.invoke(unico, 1) - (Integer) campo(unico, "scrollY") + 2;
        Font autor = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        int ancho = autor.stringWidth("Carla Gómez"), alto = autor.getHeight() + 4;
        int[] pill = new int[ancho * alto];
        // Reads a block at x = 10 that is as wide as the author name and 4 pixels taller than the
        // font, the area the label is taken to cover.
        cuadro.getRGB(pill, 0, ancho, 10, y, ancho, alto);
        for (int p : pill) {
            int r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, b = p & 0xFF;
            // Any neutral grey with channels strictly between 0x50 and 0xC0 counts as an overlay
            // on the label.
            assertFalse("gris sobre la etiqueta", r == g && g == b && r > 0x50 && r < 0xC0);
        }
        // On this card focus starts on the image zone, so key 5 opens the viewer; each further 8
        // and 5 reaches the text, then the like, then the comments.
        tecla(Canvas.KEY_NUM5);
        esperar(VisorImagenPantalla.class);
        pulsar("Atrás");
        esperar(PostUnicoPantalla.class);
        tecla(Canvas.KEY_NUM8);
        tecla(Canvas.KEY_NUM5);
        esperar(DetallePantalla.class);
        pulsar("Atrás");
        esperar(PostUnicoPantalla.class);
        tecla(Canvas.KEY_NUM8);
        tecla(Canvas.KEY_NUM5);
        assertTrue(this.<Elemento>campo(unico, "item").yaDilike);
        tecla(Canvas.KEY_NUM8);
        tecla(Canvas.KEY_NUM5);
        esperar(ComentariosPantalla.class);
        // The like is checked on the server only at the end, after the comments screen is open.
        esperar("like de la obra", () -> pedir("GET", "/nokia-api/obras/2/detalle", null, Sesion.getCookie())[1]
                .contains("\"likes\":1"));
    }

    @Test
    public void elVisorPideCadaAnchoConservaElCentroYSeDesplaza() throws Exception {
        entrar("ana@obmetix.test", "ana12345");
        enEventos(() -> midlet().apilar(new VisorImagenPantalla(midlet(), "obra", 1)));
        VisorImagenPantalla visor = esperar(VisorImagenPantalla.class);
        // The first image is for the 100% zoom level.
        esperar("100%", () -> !this.<Boolean>campo(visor, "cargando"));
        Image img = campo(visor, "img");
        // The image width must equal the width the viewer requests for the current zoom.
        assertEquals(llamar(visor, "anchoParaZoom"), img.getWidth());
        // The height follows the 480 by 360 proportion, within one pixel of rounding.
        assertEquals(360 * img.getWidth() / 480, img.getHeight(), 1);
        // dX is the drawing offset, so the screen centre minus dX is the image point drawn at the
        // centre, and it must be the image's middle.
        int centro = visor.getWidth() / 2 - (Integer) llamar(visor, "dX");
        assertEquals(img.getWidth() / 2, centro, 1);

        pulsar("Acercar");
        // Each zoom step fetches a new image; idxZoom 1 and 2 are the 150% and 200% levels named
        // in the waits.
        esperar("150%", () -> !this.<Boolean>campo(visor, "cargando") && (Integer) campo(visor, "idxZoom") == 1);
        tecla(Canvas.KEY_NUM3);
        esperar("200%", () -> !this.<Boolean>campo(visor, "cargando") && (Integer) campo(visor, "idxZoom") == 2);
        Image grande = campo(visor, "img");
        assertEquals(llamar(visor, "anchoParaZoom"), grande.getWidth());
        assertTrue(grande.getWidth() > img.getWidth());
        assertEquals(grande.getWidth() / 2, visor.getWidth() / 2 - (Integer) llamar(visor, "dX"), 1);

        int panX = campo(visor, "panX");
        tecla(Canvas.KEY_NUM6);
        // Key 6 pans by 14 pixels, lowering panX.
        assertEquals(panX - 14, (int) this.<Integer>campo(visor, "panX"));
        tecla(Canvas.KEY_NUM1);
        esperar("150% otra vez", () -> !this.<Boolean>campo(visor, "cargando") && (Integer) campo(visor, "idxZoom") == 1);
        // Taps inside the + button near the top-right corner.
        tocar(visor.getWidth() - 38 - 6 + 10, 6 + 10);
        esperar("botón +", () -> !this.<Boolean>campo(visor, "cargando") && (Integer) campo(visor, "idxZoom") == 2);

        // La imagen de un zoom anterior que llega tarde no reemplaza a la del zoom actual.
        CountDownLatch suelta = new CountDownLatch(1), servida = new CountDownLatch(1);
        Method atender = Servidor.class.getDeclaredMethod("atender", HttpExchange.class);
        atender.setAccessible(true);
        String ancho200 = "/" + grande.getWidth();
        // A more specific context on the test server's HttpServer intercepts image requests for
        // this obra by longest-prefix matching.
        this.<HttpServer>campo(servidor, "http").createContext("/nokia-api/imagen/obra/1/", ex -> {
            // Any request that is not for the current 200% width is held on the latch for up to 10
            // seconds, then served normally through the private atender handler.
            boolean lenta = !ex.getRequestURI().getPath().endsWith(ancho200);
            try {
                if (lenta) suelta.await(10, TimeUnit.SECONDS);
                atender.invoke(servidor, ex);
            } catch (Exception e) {
                // HttpHandler.handle may only throw IOException, so reflection failures are
                // wrapped in one.
                throw new java.io.IOException(e);
            }
            if (lenta) servida.countDown();
        });
        // Zooming in and straight back out sends a held request for the larger size and then a
        // fast one for 200%.
        pulsar("Acercar");
        pulsar("Alejar");
        // Loading finishes with the fast 200% response while the other is still held.
        esperar("200% sin esperar al 267%", () -> !this.<Boolean>campo(visor, "cargando"));
        suelta.countDown();
        // The held response is released and must be served; the sleep and the event flush give the
        // phone time to process it.
        assertTrue(servida.await(10, TimeUnit.SECONDS));
        Thread.sleep(500);
        enEventos(() -> { });
        // The stale response must leave both the zoom level and the image width unchanged.
        assertEquals(2, (int) this.<Integer>campo(visor, "idxZoom"));
        assertEquals(llamar(visor, "anchoParaZoom"), this.<Image>campo(visor, "img").getWidth());
        pulsar("Atrás");
        // Going back from a screen pushed directly returns to the menu.
        esperar(MenuPantalla.class);
    }

    @Test
    public void losComentariosDeTextoSeListanYSeEnvian() throws Exception {
        String bruno = sesion("bruno@obmetix.test", "bruno123");
        // Another account posts a comment first, so the list starts with an author line and a text
        // line.
        pedir("POST", "/nokia-api/obras/1/comentarios", "contenido=Me+encanta", bruno);
        entrar("ana@obmetix.test", "ana12345");
        ComentariosPantalla lista = comentarios("obra", 1);
        // Each comment takes two rows: the author with a relative time, then the text.
        esperar("comentario de Bruno", () -> lista.size() == 2 && lista.getString(0).equals("Bruno Díaz (hace un momento):"));
        assertEquals("Me encanta", lista.getString(1));
        pulsar("Texto");
        TextBox caja = esperar(TextBox.class);
        enEventos(() -> caja.setString("   "));
        // Text made only of spaces is not sent, and the TextBox stays on screen.
        pulsar("Enviar");
        enEventos(() -> { });
        assertTrue(actual() instanceof TextBox);
        enEventos(() -> caja.setString("Gracias, Bruno"));
        pulsar("Enviar");
        // The new comment is appended at the end, as rows 2 and 3.
        esperar("mi comentario al final", () -> lista.size() == 4 && lista.getString(3).equals("Gracias, Bruno"));
        assertEquals("Ana Ruiz (hace un momento):", lista.getString(2));
    }
}
