/*
 * Walks the account screens end to end: sign-up, password recovery, people search, profiles and
 * following. Text fields are filled by reflection on the phone's event thread, and commands are
 * pressed by their labels. Results are read either from the screens or by querying the server
 * directly with the phone's cookie. Local validation and server messages both surface as alerts,
 * which the tests match by substring.
 */
package com.obmetix.j2me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Registro, olvide mi clave, busqueda, perfil y seguir. */
public class PersonasTest extends Telefono {

    /**
     * setString runs through enEventos, so the text is in place on the event thread before the
     * next command is pressed.
     */
    private void llenar(Object pantalla, String campo, String texto) throws Exception {
        TextField tf = campo(pantalla, campo);
        enEventos(() -> tf.setString(texto));
    }

    /**
     * Key 1 from the splash reaches login, whose Registrarse command opens the form.
     */
    private RegistroPantalla abrirRegistro() throws Exception {
        tecla(Canvas.KEY_NUM1);
        esperar(LoginPantalla.class);
        pulsar("Registrarse");
        return esperar(RegistroPantalla.class);
    }

    @Test
    public void registroValidaLocalYMuestraElMensajeDelServidor() throws Exception {
        RegistroPantalla reg = abrirRegistro();
        llenar(reg, "correo", "nueva@obmetix.test");
        llenar(reg, "contrasena", "123456");
        // With the name empty, sign-up is refused with the generic invalid-credentials alert.
        pulsar("Nueva cuenta");
        esperarAlerta("Correo o contraseña incorrectos");
        llenar(reg, "nombre", "Nueva");
        // A name with a three-character password gets the same alert, so short passwords are
        // rejected too.
        llenar(reg, "contrasena", "123");
        pulsar("Nueva cuenta");
        esperarAlerta("Correo o contraseña incorrectos");
        // A complete form for an address already in use reaches the server, and the server's own
        // message is shown.
        llenar(reg, "correo", "ana@obmetix.test");
        llenar(reg, "contrasena", "123456");
        pulsar("Nueva cuenta");
        esperarAlerta("El correo ya está registrado.");
        // No failed attempt leaves a session cookie behind.
        assertNull(Sesion.getCookie());
    }

    @Test
    public void registroCorrectoComoArtistaEntraAlMenu() throws Exception {
        RegistroPantalla reg = abrirRegistro();
        llenar(reg, "nombre", "Elena Paz");
        llenar(reg, "correo", "elena@obmetix.test");
        llenar(reg, "contrasena", "elena123");
        // The field is read as Object and cast inside the event task. The profile later reports
        // the illustrator type, so index 0 is that type.
        Object tipo = campo(reg, "tipo");
        enEventos(() -> ((ChoiceGroup) tipo).setSelectedIndex(0, true));
        pulsar("Nueva cuenta");
        esperar(MenuPantalla.class);
        // The handle comes from the name in the form, and the request uses the cookie that sign-up
        // stored.
        String[] perfil = pedir("GET", "/nokia-api/perfil/elena", null, Sesion.getCookie());
        assertTrue(perfil[1], perfil[1].contains("\"tipo\":\"ilustrador\""));
    }

    @Test
    public void olvideMiClaveAvisaSegunElServidorYFrenaAlCuartoIntento() throws Exception {
        tecla(Canvas.KEY_NUM1);
        esperar(LoginPantalla.class);
        pulsar("¿Olvidaste tu contraseña?");
        OlvidarPantalla olvido = esperar(OlvidarPantalla.class);
        // An empty address gives the local alert, while an unknown one gets the server's not-found
        // message.
        pulsar("Enviar");
        esperarAlerta("Correo o contraseña incorrectos");
        llenar(olvido, "correo", "nadie@obmetix.test");
        pulsar("Enviar");
        esperarAlerta("No encontramos un usuario con ese correo.");
        llenar(olvido, "correo", "bruno@obmetix.test");
        // Each loop waits for the form to come back after the alert before sending again; three
        // sends succeed.
        for (int i = 0; i < 3; i++) {
            esperar(OlvidarPantalla.class);
            pulsar("Enviar");
            esperarAlerta("Revisa tu correo");
        }
        // The fourth request for the same account is refused.
        esperar(OlvidarPantalla.class);
        pulsar("Enviar");
        esperarAlerta("Demasiados intentos");
    }

    /**
     * Search goes through a TextBox: Buscar personas opens it, OK submits it, and control returns
     * to the search list.
     */
    private BuscarPantalla buscar(String texto) throws Exception {
        esperar(BuscarPantalla.class);
        pulsar("Buscar personas");
        TextBox caja = esperar(TextBox.class);
        enEventos(() -> caja.setString(texto));
        pulsar("OK");
        return esperar(BuscarPantalla.class);
    }

    @Test
    public void buscarListaPersonasFiltraArtistasYAbreElPerfil() throws Exception {
        entrar("ana@obmetix.test", "ana12345");
        tecla(Canvas.KEY_NUM4);
        BuscarPantalla lista = buscar("zzz");
        esperar("sin resultados", () -> lista.getString(0).equals("Sin resultados"));
        // The list from the first call is reused, so the same screen instance gets its rows
        // refilled.
        buscar("R");
        esperar("resultados", () -> lista.size() == 3);
        assertEquals("Ana Ruiz @ana [ilustrador]\nIlustradora de paisajes y cielos", lista.getString(fila(lista, "@ana")));
        assertTrue(fila(lista, "Bruno Díaz @bruno [cliente]") >= 0);
        // The filter only applies on the next search, which is why the search is run again;
        // afterwards the client account is gone.
        pulsar("Solo artistas");
        esperar(BuscarPantalla.class);
        buscar("R");
        esperar("solo artistas", () -> lista.size() == 2 && fila(lista, "@bruno") < 0 && fila(lista, "@carla") >= 0);
        // fila finds the row by substring, and choosing it opens that person's profile as a single
        // row.
        elegir(lista, fila(lista, "@carla"));
        PerfilPantalla perfil = esperar(PerfilPantalla.class);
        esperar("perfil de Carla", () -> perfil.size() == 1 && perfil.getString(0).startsWith("Carla Gómez @carla"));
    }

    @Test
    public void elPerfilMuestraDatosAvatarYSeguirCambiaLosContadores() throws Exception {
        entrar("ana@obmetix.test", "ana12345");
        ObmetixMidlet mid = (ObmetixMidlet) MIDletBridge.getCurrentMIDlet();
        // The profile is pushed by handle, with 0 as the numeric argument, from the event thread.
        enEventos(() -> mid.apilar(new PerfilPantalla(mid, 0, "diego")));
        PerfilPantalla perfil = esperar(PerfilPantalla.class);
        esperar("perfil de Diego", () -> perfil.size() == 1);
        // One row joins the name line, location, counters and bio with newlines.
        assertEquals("Diego Soto @diego [cliente]\nChile, Valparaíso\nSeguidores: 0  Siguiendo: 0  Obras: 0"
                + "\nMe gusta el arte urbano", perfil.getString(0));
        assertNotNull("avatar", perfil.getImage(0));
        // Without a follow, the message command is absent.
        assertNull(comando(perfil, "Escribir mensaje"));

        // The same person opened by id 4 is a new instance of the same class, so esperarOtra is
        // needed to tell it from the first profile.
        enEventos(() -> mid.apilar(new PerfilPantalla(mid, 4)));
        PerfilPantalla porId = esperarOtra(PerfilPantalla.class, perfil);
        esperar("perfil por id", () -> porId.size() == 1 && porId.getString(0).startsWith("Diego Soto"));
        pulsar("Seguir");
        esperar("siguiendo", () -> comando(porId, "Siguiendo") != null);
        // Atrás pops back to the first profile, so a fresh one is pushed to see the new follower
        // count.
        pulsar("Atrás");
        esperar("de vuelta al primer perfil", () -> actual() == perfil);
        enEventos(() -> mid.apilar(new PerfilPantalla(mid, 4)));
        PerfilPantalla otraVez = esperarOtra(PerfilPantalla.class, perfil);
        esperar("un seguidor", () -> otraVez.size() == 1 && otraVez.getString(0).contains("Seguidores: 1"));
        assertNotNull(comando(otraVez, "Escribir mensaje"));
        // Siguiendo unfollows, and the server count returns to 0.
        pulsar("Siguiendo");
        esperar("deja de seguir", () -> comando(otraVez, "Seguir") != null);
        assertTrue(pedir("GET", "/nokia-api/perfil/diego", null, Sesion.getCookie())[1].contains("\"seguidores\":0"));
    }
}
