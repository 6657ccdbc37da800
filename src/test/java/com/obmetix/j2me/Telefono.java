package com.obmetix.j2me;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Before;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.obmetix.servidor.Servidor;

/**
 * Banco de pruebas: el servidor de prueba en un puerto libre de loopback y el MIDlet real en
 * MicroEmulator Headless, en esta misma JVM. Cada prueba empieza con un telefono nuevo (RMS en
 * memoria vacio) y un servidor recien sembrado; las pruebas actuan como el usuario.
 */
public abstract class Telefono {

    protected Properties ajustes;
    protected Servidor servidor;

    @Before
    public void encender() throws Exception {
        ajustes = new Properties();
        ajustes.setProperty("datos", "stubs/datos");
        ajustes.setProperty("version", "0.1.0");
        ajustes.setProperty("jar_url", "");
        servidor = new Servidor(ajustes);
        // Port 0 lets the system choose a free port; puerto() reports the one in use.
        servidor.iniciar(0);
        // One JAD per port, so each test's copy points at its own server.
        File jad = new File("target/pruebas/Obmetix-" + servidor.puerto() + ".jad");
        jad.getParentFile().mkdirs();
        String props = new String(Files.readAllBytes(new File("Obmetix.jad").toPath()), StandardCharsets.UTF_8);
        // Rewrites the obmetix-base line; ".*" stops at the end of that line.
        Files.write(jad.toPath(), props.replaceAll("obmetix-base: .*",
                "obmetix-base: http://127.0.0.1:" + servidor.puerto()).getBytes(StandardCharsets.UTF_8));
        // Creates the emulator's file roots so the file connection implementation has them.
        for (String raiz : new String[] {"C:", "E:", "c:", "e:"}) {
            new File(System.getProperty("user.home"), ".microemulator/filesystem/" + raiz).mkdirs();
        }
        // Como un proceso nuevo del telefono: sin sesion ni idioma de la prueba anterior.
        estatico(Sesion.class, "cookie", null);
        // These statics outlive each test because the emulator runs in this JVM.
        estatico(Sesion.class, "idioma", Integer.valueOf(0));
        I18n.setIdioma(I18n.ES);
        // The system class loader is used so the MIDlet's classes are the same ones the tests cast
        // to and reset by reflection. "memory" gives an empty RMS for every test.
        Headless.main(new String[] {"--quiet", "--usesystemclassloader", "--rms", "memory", "--propertiesjad", jad.getPath(),
            "--impl", "org.microemu.cldc.file.FileSystem", "--impl", "com.obmetix.telefono.HttpTelefono",
            "com.obmetix.j2me.ObmetixMidlet"});
    }

    @After
    public void apagar() throws Exception {
        try {
            // The MIDlet may already be closed. Errors are ignored so the server always stops.
            MIDletBridge.getMIDletAccess().destroyApp(true);
        } catch (Throwable t) {
            // ya estaba cerrado
        }
        servidor.detener();
    }

    /** Cierra el MIDlet y lo abre de nuevo en el mismo telefono (el RMS se conserva). */
    protected void reiniciarMidlet() throws Exception {
        Field f = org.microemu.app.Common.class.getDeclaredField("instance");
        f.setAccessible(true);
        ((org.microemu.app.Common) f.get(null)).initMIDlet(true);
    }

    // ---- la pantalla ----

    protected static ObmetixMidlet midlet() {
        return (ObmetixMidlet) MIDletBridge.getCurrentMIDlet();
    }

    /** Abre los comentarios de un elemento, como el feed o el detalle. */
    protected static ComentariosPantalla comentarios(String tipo, int id) throws Exception {
        Elemento e = new Elemento();
        e.tipo = tipo;
        e.id = id;
        enEventos(() -> midlet().apilar(new ComentariosPantalla(midlet(), e)));
        return esperar(ComentariosPantalla.class);
    }

    protected static DisplayAccess pantalla() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    protected static Displayable actual() {
        return pantalla().getCurrent();
    }

    protected static void esperar(String que, Callable<Boolean> condicion) throws Exception {
        esperar(que, 15, condicion);
    }

    /** Espera hasta tantos segundos (el sondeo del telefono tarda hasta 40 s en despertar). */
    protected static void esperar(String que, int segundos, Callable<Boolean> condicion) throws Exception {
        // Deadline in milliseconds; the long multiply avoids int overflow.
        long fin = System.currentTimeMillis() + segundos * 1000L;
        while (System.currentTimeMillis() < fin) {
            try {
                // Only TRUE ends the wait. Runtime errors while a screen is half built count as
                // "not yet", but checked exceptions end the wait.
                if (Boolean.TRUE.equals(condicion.call())) return;
            } catch (RuntimeException e) {
                // aun no
            }
            Thread.sleep(40);
        }
        // The failure names what was awaited and the screen shown.
        throw new AssertionError("No se vio: " + que + " (pantalla: " + actual() + ")");
    }

    @SuppressWarnings("unchecked")
    protected static <T> T esperar(final Class<T> tipo) throws Exception {
        esperar(tipo.getSimpleName(), () -> tipo.isInstance(actual()));
        return (T) actual();
    }

    /** Espera una pantalla de ese tipo que no sea la anterior. */
    @SuppressWarnings("unchecked")
    protected static <T> T esperarOtra(final Class<T> tipo, final Object anterior) throws Exception {
        // Needed when the new screen has the same class as one still on display.
        esperar("otra " + tipo.getSimpleName(), () -> tipo.isInstance(actual()) && actual() != anterior);
        return (T) actual();
    }

    /** Espera una alerta que contenga el texto y devuelve su texto completo. */
    protected static String esperarAlerta(final String texto) throws Exception {
        esperar("alerta «" + texto + "»", () -> actual() instanceof Alert
                && ((Alert) actual()).getString() != null && ((Alert) actual()).getString().contains(texto));
        return ((Alert) actual()).getString();
    }

    /** Ejecuta en el hilo de eventos del telefono y espera a que termine. */
    protected static void enEventos(final Runnable r) throws Exception {
        final CountDownLatch hecho = new CountDownLatch(1);
        // callSerially runs after events already queued, so returning means earlier key presses
        // and commands were handled. The finally releases the latch even if r throws.
        pantalla().getDisplay().callSerially(() -> {
            try {
                r.run();
            } finally {
                hecho.countDown();
            }
        });
        if (!hecho.await(10, TimeUnit.SECONDS)) throw new AssertionError("hilo de eventos ocupado");
    }

    protected static Command comando(Displayable d, String etiqueta) throws Exception {
        // Reads the screen's commands by reflection. Returns null if none has that label, which
        // tests use to check a command is absent.
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        Vector<?> cmds = (Vector<?>) m.invoke(d);
        for (Object o : cmds) if (((Command) o).getLabel().equals(etiqueta)) return (Command) o;
        return null;
    }

    /** Pulsa el comando de la pantalla actual con esa etiqueta. */
    protected static void pulsar(final String etiqueta) throws Exception {
        // Screens may add commands after loading, so this waits for the command first. Then the
        // screen is read once so the command and screen match.
        esperar("comando «" + etiqueta + "»", () -> comando(actual(), etiqueta) != null);
        final Displayable d = actual();
        final Command c = comando(d, etiqueta);
        enEventos(() -> pantalla().commandAction(c, d));
    }

    /** Pulsa una tecla y espera a que el telefono la procese. */
    protected static void tecla(int codigo) throws Exception {
        // Press and release, then drain the event thread so the key is handled before returning.
        pantalla().keyPressed(codigo);
        pantalla().keyReleased(codigo);
        enEventos(() -> { });
    }

    protected static void tocar(int x, int y) throws Exception {
        pantalla().pointerPressed(x, y);
        pantalla().pointerReleased(x, y);
        enEventos(() -> { });
    }

    /** Elige la fila de una lista como lo hace la tecla central. */
    protected static void elegir(final List lista, final int fila) throws Exception {
        enEventos(() -> {
            // Selects the row, then fires SELECT_COMMAND, as the centre key does.
            lista.setSelectedIndex(fila, true);
            pantalla().commandAction(List.SELECT_COMMAND, lista);
        });
    }

    protected static int fila(List lista, String texto) {
        // First row containing the text, or -1 if none does.
        for (int i = 0; i < lista.size(); i++) if (lista.getString(i).contains(texto)) return i;
        return -1;
    }

    @SuppressWarnings("unchecked")
    protected static <T> T campo(Object o, String nombre) throws Exception {
        // Looks only at the object's own class, not its superclasses.
        Field f = o.getClass().getDeclaredField(nombre);
        f.setAccessible(true);
        return (T) f.get(o);
    }

    /** Llama a un metodo privado sin argumentos. */
    protected static Object llamar(Object o, String metodo) throws Exception {
        Method m = o.getClass().getDeclaredMethod(metodo);
        m.setAccessible(true);
        return m.invoke(o);
    }

    protected static void estatico(Class<?> c, String nombre, Object valor) throws Exception {
        Field f = c.getDeclaredField(nombre);
        f.setAccessible(true);
        f.set(null, valor);
    }

    // ---- recorridos comunes ----

    /** Salta el splash (cualquier tecla) y entra con la cuenta dada hasta el menu. */
    protected void entrar(String correo, String clave) throws Exception {
        esperar("splash", () -> actual() instanceof SplashPantalla);
        // 49 is Canvas.KEY_NUM1.
        tecla(49);
        LoginPantalla login = esperar(LoginPantalla.class);
        enEventos(() -> {
            try {
                // Runnable cannot throw checked exceptions, so reflection errors are wrapped.
                this.<javax.microedition.lcdui.TextField>campo(login, "correo").setString(correo);
                this.<javax.microedition.lcdui.TextField>campo(login, "contrasena").setString(clave);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        pulsar("Iniciar sesión");
        esperar(MenuPantalla.class);
    }

    // ---- la otra persona, por HTTP directo contra el mismo servidor ----

    /** Cookie de sesion de esa cuenta. */
    protected String sesion(String correo, String clave) throws IOException {
        // The address and password go into the body unencoded, so they must not contain "&" or
        // "=".
        HttpURLConnection c = http("POST", "/nokia-api/login", "email=" + correo + "&password=" + clave, null);
        c.getResponseCode();
        String cookie = c.getHeaderField("Set-Cookie");
        // Keeps only "name=value" before the first ";". A response without Set-Cookie throws here.
        return cookie.substring(0, cookie.indexOf(';'));
    }

    /** Estado y cuerpo de una peticion con esa cookie. */
    protected String[] pedir(String metodo, String ruta, String cuerpo, String cookie) throws IOException {
        HttpURLConnection c = http(metodo, ruta, cuerpo, cookie);
        int estado = c.getResponseCode();
        // Error statuses are read from the error stream, since getInputStream throws for them;
        // this lets callers inspect error bodies.
        InputStream in = estado < 400 ? c.getInputStream() : c.getErrorStream();
        return new String[] {String.valueOf(estado), new String(in.readAllBytes(), StandardCharsets.UTF_8)};
    }

    private HttpURLConnection http(String metodo, String ruta, String cuerpo, String cookie) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + servidor.puerto() + ruta).openConnection();
        c.setRequestMethod(metodo);
        if (cookie != null) c.setRequestProperty("Cookie", cookie);
        // A null body sends nothing. An empty string still sends an empty form body.
        if (cuerpo != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream os = c.getOutputStream()) {
                os.write(cuerpo.getBytes(StandardCharsets.UTF_8));
            }
        }
        return c;
    }
}
