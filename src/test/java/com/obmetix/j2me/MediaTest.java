/*
 * Covers voice recording, playback, picking photos from the emulated memory card, new posts and
 * voice comments. tarjeta places files in MicroEmulator's file system under the user's home
 * directory, which the phone sees as the E: root. grabar waits on the status text so that
 * recording lasts a given number of seconds. Posts are sent from the create-post form and checked
 * by reopening the feed through publicarYVerFeed, while postConAudio uploads a multipart post as
 * another account. Playback state is read by URL from Reproductor as NADA, SONANDO or PAUSADO.
 */
package com.obmetix.j2me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Grabacion de voz, reproduccion, fotos de la tarjeta, posts nuevos y comentarios de voz. */
public class MediaTest extends Telefono {

    private CrearPostPantalla nuevoPost() throws Exception {
        entrar("ana@obmetix.test", "ana12345");
        tecla(Canvas.KEY_NUM1);
        esperar(FeedPantalla.class);
        pulsar("Nuevo post");
        // Opens the create-post form through the feed's command.
        return esperar(CrearPostPantalla.class);
    }

    private static String texto(CrearPostPantalla form, String campo) throws Exception {
        // Reads the text of a private StringItem on the form by reflection.
        return Telefono.<StringItem>campo(form, campo).getText();
    }

    /** Publica y vuelve al feed; lo reabre desde el menu y devuelve sus elementos. */
    private Vector<Elemento> publicarYVerFeed() throws Exception {
        pulsar("Enviar");
        esperarAlerta("Post publicado");
        // Publishing returns to the old feed instance; going back and reopening builds a new one
        // with the new post at the top.
        FeedPantalla viejo = esperar(FeedPantalla.class);
        pulsar("Atrás");
        esperar(MenuPantalla.class);
        tecla(Canvas.KEY_NUM1);
        FeedPantalla feed = esperarOtra(FeedPantalla.class, viejo);
        // Waits for the first page of three items before returning them.
        esperar("feed", () -> this.<Vector<?>>campo(feed, "items").size() == 3);
        return campo(feed, "items");
    }

    private void grabar(CrearPostPantalla form, int segundos) throws Exception {
        pulsar("Grabar audio");
        // Stops once the timer shows the given seconds; the single-digit format means only 1 to 9
        // seconds work here.
        esperar("grabando", () -> texto(form, "estadoAudio").equals("Grabando... 00:0" + segundos));
        pulsar("Detener");
        // After stopping, the form reports the recording as ready with its duration.
        esperar("audio listo", () -> texto(form, "estadoAudio").startsWith("Audio listo (00:0"));
    }

    private File tarjeta(String ruta) {
        // Paths map into MicroEmulator's file system in the home directory, where E:/ is one of
        // the roots the phone lists.
        File f = new File(System.getProperty("user.home"), ".microemulator/filesystem/E:/" + ruta);
        // Parent folders are created so files can be written straight away.
        f.getParentFile().mkdirs();
        return f;
    }

    private static byte[] amr(int tramas) {
        // Six header bytes plus one byte per requested frame, so amr(150) is 156 bytes.
        byte[] b = new byte[6 + tramas];
        System.arraycopy("#!AMR\n".getBytes(StandardCharsets.ISO_8859_1), 0, b, 0, 6);
        // Every byte after the header gets the same filler value.
        java.util.Arrays.fill(b, 6, b.length, (byte) 0x7C);
        return b;
    }

    /** Post con audio de otra cuenta, como lo sube el telefono (multipart). */
    private void postConAudio(String cookie, String texto, byte[] audio) throws Exception {
        // Uploads straight to the local server's port, without going through the phone.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + servidor.puerto() + "/nokia-api/posts").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Cookie", cookie);
        // The boundary string must match the one written into the body below.
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Two parts, the text field and then the audio file as audio/amr, each opened by the
        // boundary and closed by CRLF.
        b.write(("--XyZ\r\nContent-Disposition: form-data; name=\"texto\"\r\n\r\n" + texto + "\r\n--XyZ\r\n"
                + "Content-Disposition: form-data; name=\"audio\"; filename=\"a.amr\"\r\nContent-Type: audio/amr\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8));
        b.write(audio);
        // The final boundary ends with -- to close the body.
        b.write("\r\n--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
        try (OutputStream os = c.getOutputStream()) {
            os.write(b.toByteArray());
        }
        // Any status other than 200 fails the setup.
        assertEquals(200, c.getResponseCode());
    }

    @Test
    public void unPostDeTextoSePublicaYSinNadaSeAvisa() throws Exception {
        CrearPostPantalla form = nuevoPost();
        pulsar("Enviar");
        // An empty post is refused with an alert.
        esperarAlerta("Escribe texto, adjunta foto o graba audio");
        TextField texto = campo(form, "texto");
        enEventos(() -> texto.setString("Primer post desde el teléfono"));
        Vector<Elemento> feed = publicarYVerFeed();
        // The newest post sits first in the reopened feed.
        assertEquals("Primer post desde el teléfono", feed.elementAt(0).titulo);
        assertEquals("Ana Ruiz", feed.elementAt(0).autorNombre);
    }

    @Test
    public void laFotoSeEligeDeLaTarjetaSeQuitaYSePublicaEscalada() throws Exception {
        Files.copy(new File("stubs/datos/obra-mar.png").toPath(), tarjeta("fotos/gato.png").toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // A non-image file, which must be filtered out of the browser.
        Files.write(tarjeta("fotos/notas.txt").toPath(), "no es imagen".getBytes(StandardCharsets.UTF_8));
        // A 600 KiB file with an image extension, still listed but big enough to trigger the size
        // alert.
        Files.write(tarjeta("fotos/grande.jpg").toPath(), new byte[600 * 1024]);
        // An extra root folder, so the browser shows more roots than E:/ and C:/.
        new File(System.getProperty("user.home"), ".microemulator/filesystem/tarjeta").mkdirs();
        CrearPostPantalla form = nuevoPost();
        pulsar("Adjuntar foto");
        ArchivoBrowser raices = esperar(ArchivoBrowser.class);
        esperar("raíces", () -> fila(raices, "E:/") >= 0 && fila(raices, "C:/") >= 0);
        elegir(raices, fila(raices, "tarjeta/"));
        // Entering tarjeta/ replaces the root rows with its contents, so E:/ disappears.
        esperar("dentro de tarjeta/", () -> fila(raices, "E:/") < 0);
        // Subir from the first level returns to the root list on the same List instance.
        pulsar("Subir");
        esperar("vuelven las raíces", () -> actual() == raices && fila(raices, "E:/") >= 0);
        elegir(raices, fila(raices, "E:/"));
        esperar("carpeta fotos", () -> fila(raices, "fotos/") >= 0);
        elegir(raices, fila(raices, "fotos/"));
        esperar("solo imágenes", () -> fila(raices, "gato.png") >= 0 && fila(raices, "grande.jpg") >= 0);
        // Only image files are listed, so the text file has no row.
        assertEquals(-1, fila(raices, "notas.txt"));
        pulsar("Subir");
        esperar("sube a E:/", () -> fila(raices, "fotos/") >= 0);
        elegir(raices, fila(raices, "fotos/"));
        esperar("fotos otra vez", () -> fila(raices, "grande.jpg") >= 0);
        elegir(raices, fila(raices, "grande.jpg"));
        // Choosing the oversized file is refused and leaves the browser open.
        esperarAlerta("Imagen muy grande");
        esperar(ArchivoBrowser.class);
        elegir(raices, fila(raices, "gato.png"));
        esperar(CrearPostPantalla.class);
        esperar("foto adjunta", () -> texto(form, "estadoFoto").equals("Foto: gato.png"));
        pulsar("Quitar foto");
        esperar("sin foto", () -> texto(form, "estadoFoto").equals("Sin foto adjunta"));
        pulsar("Adjuntar foto");
        // Adjuntar foto opens a new browser that starts again at the roots.
        List otra = esperar(ArchivoBrowser.class);
        elegir(otra, fila(otra, "E:/"));
        esperar("fotos", () -> fila(otra, "fotos/") >= 0);
        elegir(otra, fila(otra, "fotos/"));
        esperar("gato", () -> fila(otra, "gato.png") >= 0);
        elegir(otra, fila(otra, "gato.png"));
        esperar("foto adjunta", () -> actual() instanceof CrearPostPantalla && texto(form, "estadoFoto").equals("Foto: gato.png"));
        Vector<Elemento> feed = publicarYVerFeed();
        Elemento post = feed.elementAt(0);
        // The uploaded photo is served at width 240.
        assertEquals("/nokia-api/imagen/post/" + post.id + "/240", post.imagenUrl);
        FeedPantalla pantalla = (FeedPantalla) actual();
        esperar("la foto escalada", () -> this.<Vector<?>>campo(pantalla, "imgs").elementAt(0) != null);
        javax.microedition.lcdui.Image img = (javax.microedition.lcdui.Image) this.<Vector<?>>campo(pantalla, "imgs").elementAt(0);
        // The card image is scaled to the 96-pixel height limit.
        assertEquals(96, img.getHeight());
    }

    @Test
    public void laVozSeGrabaSeEscuchaSeDescartaYSePublicaConYSinFoto() throws Exception {
        Files.copy(new File("stubs/datos/obra-retrato.png").toPath(), tarjeta("retrato.png").toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        CrearPostPantalla form = nuevoPost();
        grabar(form, 2);
        AudioRecorderManager grabadora = campo(form, "audioRecorder");
        String archivo = grabadora.tempFilePath;
        // The recorder writes to a fixed path on the E: root.
        assertEquals("file:///E:/obmetix_voice.amr", archivo);
        pulsar("Reproducir");
        esperar("suena la grabación", () -> Reproductor.estadoUrl(archivo) == Reproductor.SONANDO);
        // The two-second recording plays and then stops by itself.
        esperar("termina", () -> Reproductor.estadoUrl(archivo) == Reproductor.NADA);
        pulsar("Descartar");
        esperar("descartada", () -> texto(form, "estadoAudio").equals("Sin audio"));
        // Discarding deletes the file on the card.
        assertTrue(!tarjeta("obmetix_voice.amr").exists());

        grabar(form, 1);
        Vector<Elemento> feed = publicarYVerFeed();
        assertTrue(feed.elementAt(0).tieneAudio);
        pulsar("Nuevo post");
        // The new-post command from the reopened feed must give a new form.
        CrearPostPantalla otro = esperarOtra(CrearPostPantalla.class, form);
        grabar(otro, 1);
        pulsar("Adjuntar foto");
        ArchivoBrowser raices = esperar(ArchivoBrowser.class);
        esperar("E:/", () -> fila(raices, "E:/") >= 0);
        elegir(raices, fila(raices, "E:/"));
        esperar("retrato", () -> fila(raices, "retrato.png") >= 0);
        elegir(raices, fila(raices, "retrato.png"));
        esperar("foto", () -> actual() instanceof CrearPostPantalla && texto(otro, "estadoFoto").equals("Foto: retrato.png"));
        feed = publicarYVerFeed();
        // The newest post has both audio and a photo; the one before it is the earlier audio-only
        // post.
        assertTrue(feed.elementAt(0).tieneAudio && feed.elementAt(0).imagenUrl.length() > 0);
        assertTrue(feed.elementAt(1).tieneAudio);
    }

    @Test
    public void unaGrabacionSeDetieneSolaALosTreintaSegundos() throws Exception {
        CrearPostPantalla form = nuevoPost();
        pulsar("Grabar audio");
        // Recording stops by itself at 30 seconds; the wait uses a longer timeout to allow for it.
        esperar("se detiene sola", 45, () -> texto(form, "estadoAudio").equals("Audio listo (00:30)"));
        AudioRecorderManager grabadora = campo(form, "audioRecorder");
        byte[] archivo = Files.readAllBytes(tarjeta("obmetix_voice.amr").toPath());
        assertEquals(grabadora.tempFilePath, "file:///E:/obmetix_voice.amr");
        // The file must be between 1506 and 1606 bytes, that is the 6-byte header plus 1500 to
        // 1600 bytes.
        assertTrue("unas 1550 tramas de 20 ms", archivo.length > 6 + 1500 && archivo.length < 6 + 1600);
    }

    @Test
    public void elAudioDelFeedCargaSuenaPausaSigueYTermina() throws Exception {
        // The post with audio comes from another account and must be the first feed item the main
        // account sees.
        postConAudio(sesion("bruno@obmetix.test", "bruno123"), "Escuchen esto", amr(150));
        entrar("ana@obmetix.test", "ana12345");
        tecla(Canvas.KEY_NUM1);
        FeedPantalla feed = esperar(FeedPantalla.class);
        esperar("el post con audio", () -> this.<Vector<Elemento>>campo(feed, "items").size() == 3);
        Elemento post = this.<Vector<Elemento>>campo(feed, "items").elementAt(0);
        String url = post.audioUrl;
        // Feed items carry a relative audio URL built from the post id.
        assertEquals("/nokia-api/posts/" + post.id + "/audio/amr", url);
        tecla(Canvas.KEY_NUM8);
        tecla(Canvas.KEY_NUM8);
        // Two presses from the author reach zone 3, the audio control on this card.
        assertEquals(3, (int) this.<Integer>campo(feed, "enfocadoZona"));
        tecla(Canvas.KEY_NUM5);
        // Right after key 5 the player has already left NADA, even while it is still loading.
        assertTrue(Reproductor.estadoUrl(url) != Reproductor.NADA);
        esperar("reproduciendo", () -> Reproductor.estadoUrl(url) == Reproductor.SONANDO);
        tecla(Canvas.KEY_NUM5);
        assertEquals(Reproductor.PAUSADO, Reproductor.estadoUrl(url));
        Thread.sleep(2500);
        // A paused player must not run to the end during 2.5 seconds of waiting.
        assertEquals("pausado no termina", Reproductor.PAUSADO, Reproductor.estadoUrl(url));
        tecla(Canvas.KEY_NUM5);
        assertEquals(Reproductor.SONANDO, Reproductor.estadoUrl(url));
        // Once resumed, the 150-frame clip plays to the end and returns to NADA.
        esperar("vuelve a Escuchar", () -> Reproductor.estadoUrl(url) == Reproductor.NADA);

        tecla(Canvas.KEY_NUM5);
        esperar("otra vez", () -> Reproductor.estadoUrl(url) == Reproductor.SONANDO);
        // yZona(0, 3) gives the content y of item 0's audio zone; subtracting scrollY and adding
        // 10 puts the tap inside it.
        int y = (Integer) llamarCon(feed, "yZona", 0, 3) - (Integer) campo(feed, "scrollY") + 10;
        // A tap near the right edge of the playing audio zone stops playback at once.
        tocar(feed.getWidth() - 12, y);
        assertEquals(Reproductor.NADA, Reproductor.estadoUrl(url));

        tecla(Canvas.KEY_NUM2);
        // Key 2 moves to the text zone and key 5 opens the detail, where key 5 plays the same URL.
        tecla(Canvas.KEY_NUM5);
        esperar(DetallePantalla.class);
        esperar("detalle cargado", () -> campo(actual(), "item") != null);
        tecla(Canvas.KEY_NUM5);
        esperar("suena desde el detalle", () -> Reproductor.estadoUrl(url) == Reproductor.SONANDO);
    }

    private static Object llamarCon(Object o, String metodo, int a, int b) throws Exception {
        // Finds a method with two int parameters declared on the object's own runtime class and
        // makes it accessible.
        java.lang.reflect.Method m = o.getClass().getDeclaredMethod(metodo, int.class, int.class);
        m.setAccessible(true);
        return m.invoke(o, a, b);
    }

    @Test
    public void unComentarioDeVozSeGrabaEnviaYSeEscuchaConSuEstado() throws Exception {
        entrar("ana@obmetix.test", "ana12345");
        ComentariosPantalla lista = comentarios("obra", 1);
        // An empty list shows a single placeholder row.
        esperar("sin comentarios", () -> "Sin resultados".equals(lista.getString(0)));
        pulsar("Grabar audio (30s)");
        GrabarComentarioAudioPantalla grabar = esperar(GrabarComentarioAudioPantalla.class);
        pulsar("Grabar audio");
        // Waits for three seconds of recorded time before stopping.
        esperar("tres segundos", () -> (Integer) campo(grabar, "duracionAudio") == 3);
        pulsar("Detener");
        esperar("listo", () -> this.<Boolean>campo(grabar, "audioListo"));
        // The expected row label is built from the recorded duration: the user's name, the play
        // marker and the seconds.
        String etiqueta = "Ana Ruiz > [▶ " + campo(grabar, "duracionAudio") + "s] Reproducir";
        String archivo = this.<AudioRecorderManager>campo(grabar, "audioRecorder").tempFilePath;
        pulsar("Reproducir");
        esperar("escucha la grabación", () -> Reproductor.estadoUrl(archivo) == Reproductor.SONANDO);
        pulsar("Enviar");
        esperar(ComentariosPantalla.class);
        esperar("el comentario de voz", () -> lista.getString(0).equals(etiqueta));

        elegir(lista, 0);
        // Choosing the row toggles playback and adds a state suffix to the label; a third choice
        // resumes.
        esperar("reproduciendo", () -> lista.getString(0).endsWith(" | Reproduciendo ▶"));
        elegir(lista, 0);
        esperar("pausado", () -> lista.getString(0).endsWith(" | Pausado ⏸"));
        elegir(lista, 0);
        esperar("otra vez reproduciendo", () -> lista.getString(0).endsWith(" | Reproduciendo ▶"));
        // When playback ends, the label returns to its plain form.
        esperar("vuelve la etiqueta", () -> lista.getString(0).equals(etiqueta));
        pulsar("Atrás");
        esperar(MenuPantalla.class);
    }
}
