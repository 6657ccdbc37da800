/*
 * Exercises the chat flow end to end. Other accounts open and message conversations through the
 * server API, then the main account checks request states, list rows, live polling and the badge
 * on the phone. conversar and aceptadaConBruno set up server-side state before entrar, escribir
 * types through the write-message TextBox, and campo reads private screen fields by reflection. A
 * conversation started by one side stays a pending request until the other side accepts it, and
 * the tests check both what the phone shows and what the server returns.
 */
package com.obmetix.j2me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** Chat: abrir desde el perfil, solicitudes, lista, sondeo en vivo e insignia. */
public class ChatTest extends Telefono {

    /** Conversacion que abre esa cuenta con el usuario dado, con un primer mensaje. */
    private String conversar(String cookie, int con, String mensaje) throws Exception {
        // Opening returns the conversation with that user; all digits in the body are joined into
        // the id, so the body must carry only that number.
        String id = pedir("GET", "/nokia-api/chat/abrir/" + con, null, cookie)[1].replaceAll("\\D+", "");
        // The message is sent as form data, so callers pass it already URL-encoded, with + for
        // spaces.
        pedir("POST", "/nokia-api/chat/" + id + "/enviar", "mensaje=" + mensaje, cookie);
        return id;
    }

    /** Bruno escribe a Ana y Ana, ya dentro, acepta. */
    private String aceptadaConBruno(String bruno) throws Exception {
        String conBruno = conversar(bruno, 1, "Hola+Ana");
        entrar("ana@obmetix.test", "ana12345");
        // Accepting is done on the server with the phone's own cookie, so the phone finds a
        // conversation that is already accepted.
        pedir("POST", "/nokia-api/chat/" + conBruno + "/aceptar", "", Sesion.getCookie());
        return conBruno;
    }

    private void escribir(String texto) throws Exception {
        pulsar("Escribir mensaje");
        TextBox caja = esperar(TextBox.class);
        // The TextBox text is set on the event thread before send is pressed.
        enEventos(() -> caja.setString(texto));
        pulsar("Enviar");
    }

    private Vector<?> mensajes(ChatPantalla chat) throws Exception {
        return campo(chat, "mensajes");
    }

    private ChatListaPantalla abrirLista() throws Exception {
        tecla(Canvas.KEY_NUM2);
        ChatListaPantalla lista = esperar(ChatListaPantalla.class);
        // The wait relies on the title taking its final value once the list has loaded.
        esperar("lista cargada", () -> lista.getTitle().equals("Conversaciones"));
        return lista;
    }

    @Test
    public void desdeElPerfilSeAbreLaConversacionYSoloVaUnMensajeHastaQueAcepten() throws Exception {
        entrar("ana@obmetix.test", "ana12345");
        // The profile of user 3 is pushed directly on the event thread instead of being reached by
        // navigation.
        enEventos(() -> midlet().apilar(new PerfilPantalla(midlet(), 3)));
        PerfilPantalla perfil = esperar(PerfilPantalla.class);
        // The write command is only there once the profile has loaded and shows the user as
        // followed.
        esperar("sigo a Carla", () -> comando(perfil, "Escribir mensaje") != null);
        pulsar("Escribir mensaje");
        ChatPantalla chat = esperar(ChatPantalla.class);
        int conv = campo(chat, "convId");
        pulsar("Atrás");
        esperar(PerfilPantalla.class);
        pulsar("Escribir mensaje");
        // Writing again must open a new screen for the same conversation id rather than create
        // another conversation.
        ChatPantalla otraVez = esperarOtra(ChatPantalla.class, chat);
        assertEquals(conv, (int) this.<Integer>campo(otraVez, "convId"));

        escribir("Hola Carla");
        esperar(ChatPantalla.class);
        // After the first message of a pending request, the screen holds one bubble of its own and
        // has sending disabled; the wait uses a longer timeout.
        esperar("mi burbuja y la espera", 50, () -> mensajes(otraVez).size() == 1 && !this.<Boolean>campo(otraVez, "puedeEnviar"));
        assertTrue(mensajes(otraVez).elementAt(0).toString().contains("es_mio=true"));
        escribir("¿Estás?");
        // A second send while the request is still pending is refused and shows up as the
        // no-connection alert.
        esperarAlerta("Sin conexión");
        String carla = sesion("carla@obmetix.test", "carla123");
        String[] nuevos = pedir("GET", "/nokia-api/chat/" + conv + "/nuevos", null, carla);
        // The recipient's view confirms that the conversation is still pending and holds only the
        // first message.
        assertTrue(nuevos[1].contains("\"estado\":\"pendiente\"") && nuevos[1].contains("Hola Carla") && !nuevos[1].contains("Estás"));
    }

    @Test
    public void unaSolicitudSeAceptaConCincoOSeRechaza() throws Exception {
        String bruno = sesion("bruno@obmetix.test", "bruno123");
        String diego = sesion("diego@obmetix.test", "diego123");
        String conBruno = conversar(bruno, 1, "Hola+Ana");
        // Two accounts message user 1, which gives the list two pending requests.
        conversar(diego, 1, "Buenas");
        entrar("ana@obmetix.test", "ana12345");
        ChatListaPantalla lista = abrirLista();
        int fila = fila(lista, "Bruno Díaz ▸ Solicitud de mensaje");
        // Request rows show the sender and a request label on the first line, then the last
        // message after a newline.
        assertTrue(lista.getString(fila).endsWith("\nHola Ana"));
        elegir(lista, fila);
        ChatPantalla chat = esperar(ChatPantalla.class);
        esperar("Aceptar y Rechazar", () -> comando(chat, "Aceptar") != null && comando(chat, "Rechazar") != null);
        // Key 5 accepts the request, which removes the accept command.
        tecla(Canvas.KEY_NUM5);
        esperar("aceptada", () -> comando(chat, "Aceptar") == null);
        // The sender's side now reports that it may send.
        assertTrue(pedir("GET", "/nokia-api/chat/" + conBruno + "/nuevos", null, bruno)[1].contains("\"puede_enviar\":true"));
        escribir("Hola Bruno");
        esperar(ChatPantalla.class);
        esperar("mi respuesta en el servidor",
            () -> pedir("GET", "/nokia-api/chat/" + conBruno + "/nuevos", null, bruno)[1].contains("Hola Bruno"));

        pulsar("Atrás");
        esperar(ChatListaPantalla.class);
        elegir(lista, fila(lista, "Diego Soto"));
        ChatPantalla otro = esperarOtra(ChatPantalla.class, chat);
        esperar("Rechazar", () -> comando(otro, "Rechazar") != null);
        pulsar("Rechazar");
        esperarAlerta("Solicitud rechazada");
        esperar(ChatListaPantalla.class);
        pulsar("↻");
        // After the rejection, a refresh marks that row with ✗, and the server lists the
        // conversation among the rejected ones for its sender.
        esperar("rechazada con ✗", () -> fila(lista, "Diego Soto ✗") >= 0);
        assertTrue(pedir("GET", "/nokia-api/chat?limite=6", null, diego)[1].contains("\"rechazadas\":[{"));
    }

    @Test
    public void laListaMuestraNombreUltimoMensajeYNoLeidosYSeRecarga() throws Exception {
        String bruno = sesion("bruno@obmetix.test", "bruno123");
        String conBruno = aceptadaConBruno(bruno);
        pedir("POST", "/nokia-api/chat/" + conBruno + "/enviar", "mensaje=Segundo", bruno);
        ChatListaPantalla lista = abrirLista();
        // With two unread messages the row reads the name, two spaces, the unread count in
        // brackets, a newline and the latest message.
        assertEquals("Bruno Díaz  [2]\nSegundo", lista.getString(0));
        String carla = sesion("carla@obmetix.test", "carla123");
        conversar(carla, 1, "Te+escribo");
        pulsar("↻");
        // A request that arrives after the list was shown appears only after the ↻ refresh.
        esperar("la solicitud de Carla", () -> fila(lista, "Carla Gómez ▸ Solicitud de mensaje") >= 0);
        elegir(lista, 0);
        ChatPantalla chat = esperar(ChatPantalla.class);
        esperar("mensajes de Bruno", () -> mensajes(chat).size() == 2);
        // Opening the conversation marks it read on the server, so its unread count drops to 0.
        esperar("leídos los de Bruno", () -> pedir("GET", "/nokia-api/chat?limite=6", null, Sesion.getCookie())[1]
                .contains("\"ultimo_mensaje\":\"Segundo\",\"no_leidos\":0"));
    }

    @Test
    public void conElChatAbiertoLlegaLoDelOtroYLaVistaSigueAbajo() throws Exception {
        String bruno = sesion("bruno@obmetix.test", "bruno123");
        String conBruno = aceptadaConBruno(bruno);
        ChatListaPantalla lista = abrirLista();
        elegir(lista, 0);
        ChatPantalla chat = esperar(ChatPantalla.class);
        esperar("primer mensaje", () -> mensajes(chat).size() == 1);
        // Twelve more lines bring the total to 13, enough to overflow the screen so that there is
        // something to scroll.
        for (int i = 1; i <= 12; i++) pedir("POST", "/nokia-api/chat/" + conBruno + "/enviar", "mensaje=Linea+" + i, bruno);
        esperar("los mensajes nuevos por sondeo", 50, () -> mensajes(chat).size() == 13);
        enEventos(() -> { }); // procesar acaba de llenar la lista y aun baja la vista al final
        int fondo = (Integer) llamar(chat, "maxScroll");
        assertTrue(fondo > 0);
        // New messages keep the view pinned to the bottom, at maxScroll.
        assertEquals(fondo, (int) this.<Integer>campo(chat, "scrollY"));
        tecla(Canvas.KEY_NUM2);
        // Key 2 scrolls up one 20-pixel step and key 8 scrolls back down, stopping at the bottom.
        assertEquals(fondo - 20, (int) this.<Integer>campo(chat, "scrollY"));
        tecla(Canvas.KEY_NUM8);
        assertEquals(fondo, (int) this.<Integer>campo(chat, "scrollY"));
    }

    @Test
    public void unMensajeNuevoSubeLaInsigniaDelChatYLaListaLaLimpia() throws Exception {
        String bruno = sesion("bruno@obmetix.test", "bruno123");
        String conBruno = conversar(bruno, 1, "Hola+Ana");
        String ana = sesion("ana@obmetix.test", "ana12345");
        // Reading and accepting as the main account on the server first leaves nothing unread, so
        // the badge starts at 0.
        pedir("GET", "/nokia-api/chat/" + conBruno + "/nuevos", null, ana);
        pedir("POST", "/nokia-api/chat/" + conBruno + "/aceptar", "", ana);
        entrar("ana@obmetix.test", "ana12345");
        // Waits until the first poll has set its baseline; only messages that arrive after it
        // count toward the badge.
        esperar("primer sondeo", () -> !this.<Boolean>campo(midlet(), "baseChat"));
        assertEquals(0, midlet().getChatNo());
        pedir("POST", "/nokia-api/chat/" + conBruno + "/enviar", "mensaje=Nuevo", bruno);
        // A message sent after login raises the chat badge to 1 through polling.
        esperar("insignia del chat", 50, () -> midlet().getChatNo() == 1);
        abrirLista();
        // Opening the conversation list resets the chat badge.
        assertEquals(0, midlet().getChatNo());
    }
}
