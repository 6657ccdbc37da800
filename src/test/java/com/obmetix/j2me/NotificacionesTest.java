/*
 * Drives the real MIDlet's notification list while other accounts act on the same server over
 * direct HTTP. Each test first creates notifications with cookies from sesion, then logs in on the
 * phone and opens the list. Between them the tests cover paging, marking rows read, choosing a row
 * and the unread badge that the background poll updates.
 */
package com.obmetix.j2me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Notificaciones: las hace el servidor; lista paginada, leidas, destino e insignia. */
public class NotificacionesTest extends Telefono {

    /**
     * Key 3 opens the list, and its rows arrive after the screen does, so this waits for the exact
     * row count. An empty result still shows one placeholder row, so callers pass 1 for none.
     */
    private NotificacionesPantalla abrirLista(int filas) throws Exception {
        tecla(Canvas.KEY_NUM3);
        NotificacionesPantalla lista = esperar(NotificacionesPantalla.class);
        esperar(filas + " filas", () -> lista.size() == filas);
        return lista;
    }

    @Test
    public void laListaTraeSeisYVerMasAgregaElResto() throws Exception {
        entrar("ana@obmetix.test", "ana12345");
        NotificacionesPantalla vacia = abrirLista(1);
        assertEquals("Sin resultados", vacia.getString(0));
        pulsar("Atrás");
        esperar(MenuPantalla.class);
        String bruno = sesion("bruno@obmetix.test", "bruno123");
        String diego = sesion("diego@obmetix.test", "diego123");
        // Nine requests from several sessions follow, but the list ends with eight rows, so not
        // every request notifies the logged-in account.
        pedir("POST", "/nokia-api/posts/3/like", "", bruno);
        pedir("POST", "/nokia-api/obras/1/like", "", bruno);
        pedir("POST", "/nokia-api/obras/3/like", "", bruno);
        pedir("POST", "/nokia-api/obras/1/comentarios", "contenido=Precioso", bruno);
        pedir("POST", "/nokia-api/seguidores/1/toggle", "", diego);
        pedir("POST", "/nokia-api/obras/1/like", "", diego);
        pedir("POST", "/nokia-api/posts/3/comentarios", "contenido=Igualmente", diego);
        pedir("GET", "/nokia-api/chat/abrir/1", null, diego);
        pedir("POST", "/nokia-api/posts/3/like", "", sesion("ana@obmetix.test", "ana12345"));
        // The newest comes first: the chat opening, the last request, is row 0. The bullet marks
        // an unread row.
        NotificacionesPantalla lista = abrirLista(6);
        assertEquals("● Solicitud de mensaje\nDiego Soto quiere conversar contigo\n(hace un momento)", lista.getString(0));
        assertEquals("● Nuevo comentario\nDiego Soto comentó tu publicación: Igualmente\n(hace un momento)", lista.getString(1));
        pulsar("Ver más");
        esperar("las ocho", () -> lista.size() == 8);
        // The second page adds the remaining two, so the oldest like lands at row 7.
        assertEquals("● Nuevo me gusta\nBruno Díaz le dio me gusta a tu publicación\n(hace un momento)", lista.getString(7));
        pulsar("Ver más");
        // With nothing left, the empty event task lets any work queued on the event thread finish
        // before the size is checked.
        enEventos(() -> { });
        assertEquals(8, lista.size());
    }

    @Test
    public void leidoMarcaTodasYRecarga() throws Exception {
        String bruno = sesion("bruno@obmetix.test", "bruno123");
        pedir("POST", "/nokia-api/obras/1/like", "", bruno);
        pedir("POST", "/nokia-api/seguidores/1/toggle", "", sesion("diego@obmetix.test", "diego123"));
        entrar("ana@obmetix.test", "ana12345");
        NotificacionesPantalla lista = abrirLista(2);
        assertTrue(lista.getString(0).startsWith("● ") && lista.getString(1).startsWith("● "));
        // Leído marks every notification read and reloads the list, so the rows switch from bullet
        // to check mark.
        pulsar("Leído");
        esperar("todas leídas", () -> lista.size() == 2 && lista.getString(0).startsWith("✔ ")
                && lista.getString(1).startsWith("✔ "));
        assertEquals("{\"no_leidas\":0}", pedir("GET", "/nokia-api/notificaciones/recientes", null, Sesion.getCookie())[1]);
    }

    @Test
    public void elegirUnaAbreSuElementoOMarcaYRecarga() throws Exception {
        pedir("POST", "/nokia-api/obras/3/comentarios", "contenido=Qué+frío", sesion("carla@obmetix.test", "carla123"));
        pedir("POST", "/nokia-api/seguidores/1/toggle", "", sesion("diego@obmetix.test", "diego123"));
        entrar("ana@obmetix.test", "ana12345");
        NotificacionesPantalla lista = abrirLista(2);
        // The follow is newer, so it is row 0. Choosing it marks it read and reloads the list in
        // place rather than opening a screen.
        assertTrue(lista.getString(0).startsWith("● Nuevo seguidor"));
        elegir(lista, 0);
        esperar("seguidor leído", () -> lista.getString(0).startsWith("✔ Nuevo seguidor"));
        // Choosing the comment row opens the single-post screen, whose item field is filled
        // asynchronously and is read by reflection.
        elegir(lista, 1);
        PostUnicoPantalla unico = esperar(PostUnicoPantalla.class);
        esperar("la obra comentada", () -> campo(unico, "item") != null
                && "Mar de invierno".equals(this.<Elemento>campo(unico, "item").titulo));
        // Opening the element also marked it read, so the server reports zero unread.
        assertEquals("{\"no_leidas\":0}", pedir("GET", "/nokia-api/notificaciones/recientes", null, Sesion.getCookie())[1]);
    }

    @Test
    public void unaNotificacionNuevaSubeLaInsigniaYLaListaLaLimpia() throws Exception {
        entrar("ana@obmetix.test", "ana12345");
        // Waits for the MIDlet's baseNotif flag to clear after the first poll, so the later like
        // counts as new.
        esperar("primer sondeo", () -> !this.<Boolean>campo(midlet(), "baseNotif"));
        assertEquals(0, midlet().getNotifNo());
        pedir("POST", "/nokia-api/obras/1/like", "", sesion("bruno@obmetix.test", "bruno123"));
        // The poll may take up to 40 s to wake, so this wait allows 70 s instead of 15.
        esperar("insignia de notificaciones", 70, () -> midlet().getNotifNo() == 1);
        abrirLista(1);
        assertEquals(0, midlet().getNotifNo());
    }
}
