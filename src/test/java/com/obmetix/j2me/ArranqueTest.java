/*
 * Drives the MIDlet inside MicroEmulator through start-up, login, the menu, settings and the about
 * screen. It uses the helpers inherited from Telefono to press keys, choose commands, wait for
 * screens and alerts, and call the server directly. pedir returns the status code at index 0 and
 * the body at index 1. Several tests restart the MIDlet to check what survives: a stored cookie
 * leads to the menu, a cleared or server-invalidated one leads back to login, and the chosen
 * language persists.
 */
package com.obmetix.j2me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Arranque, entrada, menu, configuracion y acerca de. */
public class ArranqueTest extends Telefono {

    @Test
    public void sinSesionElSplashLlevaAlLogin() throws Exception {
        // With no stored session the splash must come first and then give way to the login screen.
        esperar(SplashPantalla.class);
        esperar(LoginPantalla.class);
        assertFalse(Sesion.tieneSesion());
    }

    @Test
    public void unaVersionNuevaOfreceActualizarYNoSigue() throws Exception {
        // These settings make the server advertise a newer build with a download location, which
        // triggers the update prompt before login.
        ajustes.setProperty("version", "0.2.0");
        ajustes.setProperty("jar_url", "http://127.0.0.1/obmetix-0.2.0.jar");
        esperarAlerta("actualización");
        // Declining the update lets start-up continue to the login screen.
        pulsar("No");
        esperar(LoginPantalla.class);
    }

    @Test
    public void entrarGuardaLaSesionYElReinicioVaAlMenu() throws Exception {
        entrar("ana@obmetix.test", "ana12345");
        // The stored cookie starts with the server's session name, so a restart can reuse it.
        assertTrue(Sesion.getCookie().startsWith("obmetix_session="));
        // Tras una pausa vuelve al menu, y el sondeo de antes termina al despertar (se adelanta).
        Thread sondeo = campo(campo(midlet(), "polling"), "hilo");
        // The polling thread is captured before the pause, so this same thread can be interrupted
        // and checked to end once the app is back in the menu.
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        esperar(SplashPantalla.class);
        esperar(MenuPantalla.class);
        // Interrupting the old thread must make it exit; the wait fails if it keeps running, which
        // would leave more than one poller alive.
        sondeo.interrupt();
        esperar("un solo sondeo", () -> !sondeo.isAlive());
        // A full restart with the cookie still stored goes from the splash straight to the menu
        // without asking for credentials.
        reiniciarMidlet();
        esperar(SplashPantalla.class);
        esperar(MenuPantalla.class);
    }

    @Test
    public void unaSesionCaducadaEnElServidorVuelveAlLogin() throws Exception {
        entrar("ana@obmetix.test", "ana12345");
        // Logging out on the server invalidates the cookie the phone still holds, so the session
        // check on restart fails and clears it.
        pedir("POST", "/nokia-api/logout", "", Sesion.getCookie());
        reiniciarMidlet();
        esperar(SplashPantalla.class);
        esperar(LoginPantalla.class);
        assertFalse(Sesion.tieneSesion());
    }

    @Test
    public void datosVaciosOClaveIncorrectaAvisan() throws Exception {
        // Key 1 leads to the login screen here; signing in with both fields empty must give the
        // same error as a wrong password.
        tecla(Canvas.KEY_NUM1);
        LoginPantalla login = esperar(LoginPantalla.class);
        pulsar("Iniciar sesión");
        esperarAlerta("Correo o contraseña incorrectos");
        esperar(LoginPantalla.class);
        // The text fields are private, so they are reached by reflection and changed on the UI
        // event thread.
        enEventos(() -> {
            try {
                this.<TextField>campo(login, "correo").setString("ana@obmetix.test");
                this.<TextField>campo(login, "contrasena").setString("otra-clave");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        pulsar("Iniciar sesión");
        esperarAlerta("Correo o contraseña incorrectos");
        assertFalse(Sesion.tieneSesion());
    }

    @Test
    public void elIdiomaDelLoginCambiaYSeRecuerda() throws Exception {
        tecla(Canvas.KEY_NUM1);
        esperar(LoginPantalla.class);
        pulsar("EN");
        // Switching language rebuilds the screen, so the wait looks for the English command on
        // whatever screen is current.
        esperar("login en inglés", () -> comando(actual(), "Sign in") != null);
        Object ingles = actual();
        pulsar("Register");
        pulsar("Cancel");
        // Cancelling registration must return to that same English login instance, not a new one.
        esperar("vuelve el login en inglés", () -> actual() == ingles);
        reiniciarMidlet();
        tecla(Canvas.KEY_NUM1);
        // The language choice must have been stored, since the login shown after the restart has
        // English commands.
        esperar("login en inglés tras reiniciar", () -> actual() instanceof LoginPantalla && comando(actual(), "Sign in") != null);
        pulsar("ES");
        esperar("login en español", () -> comando(actual(), "Iniciar sesión") != null);
    }

    @Test
    public void elMenuAbreLasSeisPantallasYSale() throws Exception {
        entrar("ana@obmetix.test", "ana12345");
        Class<?>[] pantallas = {FeedPantalla.class, ChatListaPantalla.class, NotificacionesPantalla.class,
            BuscarPantalla.class, ConfigPantalla.class, AcercaPantalla.class};
        // MIDP key codes for 1 to 6 are consecutive, so KEY_NUM1 + i opens the i-th menu entry in
        // the order of the pantallas array.
        for (int i = 0; i < 6; i++) {
            tecla(Canvas.KEY_NUM1 + i);
            esperar(pantallas[i]);
            pulsar("Atrás");
            esperar(MenuPantalla.class);
        }
        // Toque en la casilla de Configurar (fila 2, columna 2).
        MenuPantalla menu = (MenuPantalla) actual();
        // The grid is taken as three cells wide with 8-pixel margins and gaps, 32 pixels in all;
        // on a 240-pixel screen a cell is (240 - 32) / 3 = 69.
        int celda = (menu.getWidth() - 32) / 3;
        // The two rows plus one gap are centred vertically, but never placed closer than 8 pixels
        // to the top.
        int offY = Math.max(8, (menu.getHeight() - (2 * celda + 8)) / 2);
        // The tap lands at the centre of the second cell in the second row: x = 8 + 69 + 8 + 34 =
        // 119 in the 240-pixel example.
        tocar(8 + celda + 8 + celda / 2, offY + celda + 8 + celda / 2);
        esperar(ConfigPantalla.class);
        pulsar("Atrás");
        pulsar("Salir");
        // Exit must destroy the MIDlet, so the emulator no longer reports it as the current one.
        esperar("el MIDlet terminado", () -> !(MIDletBridge.getCurrentMIDlet() instanceof ObmetixMidlet));
    }

    @Test
    public void losPrimerosSondeosLlenanLasInsignias() throws Exception {
        String bruno = sesion("bruno@obmetix.test", "bruno123");
        // A second account likes a post and messages user 1 before the main account logs in, so
        // the first polls after login find pending activity.
        pedir("POST", "/nokia-api/posts/3/like", "", bruno);
        String[] conv = pedir("GET", "/nokia-api/chat/abrir/1", null, bruno);
        // All non-digits are stripped from the body, so this relies on the conversation id being
        // the only number in it.
        String id = conv[1].replaceAll("\\D+", "");
        pedir("POST", "/nokia-api/chat/" + id + "/enviar", "mensaje=hola", bruno);
        entrar("ana@obmetix.test", "ana12345");
        ObmetixMidlet mid = (ObmetixMidlet) MIDletBridge.getCurrentMIDlet();
        // The badges are filled by polling, so the test waits until the chat count reaches 1 and
        // the notification count reaches 2.
        esperar("insignias", () -> mid.getChatNo() == 1 && mid.getNotifNo() == 2);
    }

    @Test
    public void configuracionCambiaIdiomaMuestraVersionYCierraSesion() throws Exception {
        entrar("ana@obmetix.test", "ana12345");
        // The cookie is kept to show later that the server rejects it after logout.
        String cookie = Sesion.getCookie();
        tecla(Canvas.KEY_NUM5);
        ConfigPantalla config = esperar(ConfigPantalla.class);
        // In settings, key 3 shows the version alert.
        tecla(Canvas.KEY_NUM3);
        esperarAlerta("Versión: 0.1.0");
        esperar(ConfigPantalla.class);
        // Keys 1 then 2 switch the language to English, which an alert confirms.
        tecla(Canvas.KEY_NUM1);
        tecla(Canvas.KEY_NUM2);
        esperarAlerta("Idioma / Language: EN");
        assertEquals(I18n.EN, Sesion.getIdioma());
        // An empty task on the event thread flushes queued UI work before the translation table is
        // checked.
        enEventos(() -> { });
        assertEquals("Settings", I18n.t("menu.config"));
        esperar(ConfigPantalla.class);
        assertNotNull(config);
        // Key 2 logs out: the local cookie is cleared, the server answers 401 to the old cookie,
        // and the login shows English because the language setting is kept.
        tecla(Canvas.KEY_NUM2);
        esperar(LoginPantalla.class);
        assertNull(Sesion.getCookie());
        assertEquals("401", pedir("GET", "/nokia-api/chat-no-leidos", null, cookie)[0]);
        assertNotNull(comando(actual(), "Sign in"));
    }

    @Test
    public void acercaDeMuestraNombreVersionTextoYAutor() throws Exception {
        entrar("ana@obmetix.test", "ana12345");
        tecla(Canvas.KEY_NUM6);
        Form acerca = esperar(AcercaPantalla.class);
        StringBuilder texto = new StringBuilder();
        // The about form holds only StringItems; their texts are joined so the checks do not
        // depend on how the content is split.
        for (int i = 0; i < acerca.size(); i++) texto.append(((StringItem) acerca.get(i)).getText());
        assertTrue(texto.toString().startsWith("Obmetix 0.1.0"));
        assertTrue(texto.toString().contains("Diseñado para teléfonos con teclado"));
        assertTrue(texto.toString().contains("Hecho por Dario Vela"));
    }
}
