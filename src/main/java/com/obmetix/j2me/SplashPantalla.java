/*
 * Shows a full-screen splash with an animated logo and the app name while it checks, in the
 * background, for an update and whether the stored session still works. On the first showNotify
 * the frames are loaded and scaled. One thread then steps the frame index and queues repaints
 * until 3000 ms have passed since construction, and another makes the network calls and hands the
 * results to decidir. decidir waits out the rest of those 3000 ms and, on the event thread, either
 * offers the update or goes to the menu or login. A key or pointer press navigates at once, and
 * the decidido flag lets only the first path act.
 */
package com.obmetix.j2me;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashPantalla extends Canvas implements CommandListener {

    private final ObmetixMidlet mid;
    private Image[] frames;
    private int actual;
    /**
     * Milliseconds between frame steps, so about ten steps fit in the 3000 ms splash.
     */
    private int duracionFrame = 285;
    /**
     * Construction time; both the animation length and the earliest navigation are measured from
     * it.
     */
    private long inicio;
    /**
     * Set on the event thread by the first path that navigates, so a later decidir callback does
     * nothing.
     */
    private boolean decidido;
    private boolean framesCargados = false;
    /**
     * jar_url of an offered update, read by commandAction when the user answers the alert.
     */
    private String updateUrl;

    public SplashPantalla(ObmetixMidlet mid) {
        this.mid = mid;
        setFullScreenMode(true);
        actual = 0;
        inicio = System.currentTimeMillis();
    }

    /** Carga hasta 30 fotogramas /res/splash/splashN.png ya reescalados. */
    private void cargarFrames() {
        // Guarded so that loading and scaling run only once even if showNotify fires again.
        if (framesCargados) return;
        framesCargados = true;
        int w = getWidth(), h = getHeight();
        // Fallback size for when the canvas reports no dimensions yet.
        if (w <= 0) w = 240;
        if (h <= 0) h = 320;

        // El logo ocupa como mucho el 45% del ancho y el 40% del alto.
        int maxW = w * 45 / 100;
        // For a 240x320 screen this gives a 108x128 box.
        int maxH = h * 40 / 100;
        if (maxW < 1) maxW = 1;
        if (maxH < 1) maxH = 1;

        Vector v = new Vector();
        // Reads splash0 to splash29 in order and stops at the first one that fails, so a gap in
        // the numbering cuts the animation there.
        for (int i = 0; i < 30; i++) {
            try {
                Image img = Image.createImage("/res/splash/splash" + i + ".png");
                v.addElement(ajustar(img, maxW, maxH));
            } catch (Exception e) { break; }
        }
        int n = v.size();
        if (n == 0) {
            // With no splash0, a single splash4 frame is tried as a still image; if that also
            // fails, frames stays null and paint draws only the text.
            try { v.addElement(ajustar(Image.createImage("/res/splash/splash4.png"), maxW, maxH)); } catch (Exception e) {}
            n = v.size();
        }
        if (n == 0) { frames = null; return; }
        frames = new Image[n];
        v.copyInto(frames);
    }

    /**
     * Frames load here, once the canvas has a size, and both threads start only on the first
     * showing.
     */
    protected void showNotify() {
        if (!framesCargados) cargarFrames();
        if (!animacionIniciada) {
            animacionIniciada = true;
            hiloAnimacion();
            hiloRed();
        }
        repaint();
    }

    private boolean animacionIniciada = false;

    /** Reescala (nearest-neighbour) para caber en maxW x maxH conservando proporcion. */
    private Image ajustar(Image src, int maxW, int maxH) {
        int sw = src.getWidth(), sh = src.getHeight();
        // Images that already fit are returned unscaled. Example: a 216x108 image in a 108x128 box
        // gets scale min(0.5, 1.18) = 0.5, giving 108x54.
        if (sw <= maxW && sh <= maxH) return src;
        double escala = Math.min((double) maxW / sw, (double) maxH / sh);
        if (escala >= 1) return src;
        int nw = Math.max(1, (int) (sw * escala));
        int nh = Math.max(1, (int) (sh * escala));
        int[] sub = new int[sw * sh];
        src.getRGB(sub, 0, sw, 0, 0, sw, sh);
        int[] dst = new int[nw * nh];
        for (int y = 0; y < nh; y++) {
            // Each destination pixel samples the source pixel under its centre; in the example,
            // destination column 0 reads source column (0.5*216)/108 = 1.
            int sy = (int) (((y + 0.5) * sh) / nh);
            if (sy >= sh) sy = sh - 1;
            int srow = sy * sw, drow = y * nw;
            for (int x = 0; x < nw; x++) {
                int sx = (int) (((x + 0.5) * sw) / nw);
                if (sx >= sw) sx = sw - 1;
                dst[drow + x] = sub[srow + sx];
            }
        }
        // processAlpha true keeps the source transparency in the scaled frame.
        return Image.createRGBImage(dst, nw, nh, true);
    }

    private void hiloAnimacion() {
        new Thread(new Runnable() { public void run() {
            long duracion = 3000;
            while (System.currentTimeMillis() - inicio < duracion) {
                // The index is bumped on this thread, and only the repaint is queued onto the
                // event thread through callSerially.
                dormir(duracionFrame);
                // The last frame is held until the 3000 ms splash time runs out; paint never sees
                // an index past it.
                int siguiente = actual + 1;
                if (frames != null && siguiente >= frames.length) siguiente = frames.length - 1;
                actual = siguiente;
                Display.getDisplay(mid).callSerially(new Runnable() {
                    public void run() { repaint(); }
                });
            }
        }}).start();
    }

    private void dormir(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) {}
    }

    private void hiloRed() {
        new Thread(new Runnable() { public void run() {
            String u = null, n = null;
            try { u = Red.get("/nokia-api/actualizacion"); } catch (Exception e) {}
            // The notifications call runs only with a stored session; its error message, or "null"
            // when there is none, is kept for continuar.
            if (Sesion.tieneSesion()) try { n = Red.get("/nokia-api/notificaciones/recientes"); } catch (Exception e) { sesionError = String.valueOf(e.getMessage()); }
            decidir(u, n);
        }}).start();
    }

    private void decidir(final String update, final String session) {
        new Thread(new Runnable() { public void run() {
            // Time left until 3000 ms after construction; when the network took longer it is
            // negative and navigation happens at once.
            long restante = 3000 - (System.currentTimeMillis() - inicio);
            if (restante > 0) dormir(restante);
            Display.getDisplay(mid).callSerially(new Runnable() {
                public void run() {
                    // A key press may already have navigated.
                    if (decidido) return;
                    decidido = true;
                    // comparar versión antes de navegar
                    if (update != null) {
                        try {
                            Object o = Json.parse(update);
                            String url = Json.str(Json.get(o, "jar_url"),"");
                            String ver = Json.str(Json.get(o, "version"),"");
                            // An update is offered only when jar_url is non-empty, does not end in
                            // '/', and the version differs from C.APP_VERSION.
                            if (url.length()>0 && !url.endsWith("/") && !ver.equals(C.APP_VERSION)) { updateUrl = url; mostrarAlertaActualizacion(); return; }
                        } catch (Exception e) {}
                    }
                    continuar(session);
                }
            });
        }}).start();
    }

    private void continuar(String session) {
        if (Sesion.tieneSesion()) {
            if (session != null) { mid.irMenu(); return; }
            String e = sesionError;
            // Only errors whose message starts with 401 or 424 end the session. Any other failure,
            // or a null reply with no recorded error, still goes to the menu with the stored
            // cookie.
            if (e == null || (!e.startsWith("401") && !e.startsWith("424"))) { mid.irMenu(); return; }
            Sesion.limpiarSesion(); mid.irLogin(); return;
        }
        mid.irLogin();
    }

    private String sesionError;

    private void mostrarAlertaActualizacion() {
        Alert a = new Alert(I18n.t("upd.titulo"), I18n.t("upd.pregunta"), null, null);
        // The alert waits for an answer; its Yes and No commands come back to commandAction on
        // this canvas.
        a.setTimeout(Alert.FOREVER);
        Command si = new Command(I18n.t("comun.si"), Command.OK, 1);
        Command no = new Command(I18n.t("comun.no"), Command.CANCEL, 2);
        a.addCommand(si); a.addCommand(no); a.setCommandListener(this);
        Display.getDisplay(mid).setCurrent(a);
    }

    public void commandAction(Command c, Displayable d) {
        if (!(d instanceof Alert)) return;
        // Yes opens the update URL through the platform; if that throws, a short notice is shown
        // and no navigation follows. After No, or after a successful request, navigation uses only
        // the local cookie, without the server check that continuar makes.
        if (c.getCommandType() == Command.OK && updateUrl != null) {
            try { mid.platformRequest(updateUrl); }
            catch (Exception e) { mostrarAviso(I18n.t("upd.noDisponible")); return; }
        }
        if (Sesion.tieneSesion()) mid.irMenu(); else mid.irLogin();
    }

    private void mostrarAviso(String texto) {
        Alert a = new Alert("Obmetix", texto, null, null);
        a.setTimeout(2500);
        Display.getDisplay(mid).setCurrent(a);
    }

    protected void paint(Graphics g) {
        int w = getWidth(), h = getHeight();
        // Fondo sólido.
        g.setColor(C.CREMA); g.fillRect(0, 0, w, h);

        Font titulo = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        Font autor  = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        // Bloque completo (imagen + título + autor) centrado verticalmente.
        int altoImg = (frames != null && actual < frames.length) ? frames[actual].getHeight() : 0;
        int gap1 = 6;
        // Height of the whole block: a 54 px frame with a 20 px title font and a 14 px author font
        // totals 98, so on a 320 px screen the block starts at y=111.
        int total = altoImg + gap1 + titulo.getHeight() + 4 + autor.getHeight();
        int y = (h - total) / 2;
        if (y < 0) y = 0;

        // Fotograma actual, centrado.
        if (frames != null && actual < frames.length) {
            Image im = frames[actual];
            int iw = im.getWidth();
            int x = (w - iw) / 2; if (x < 0) x = 0;
            g.drawImage(im, x, y, Graphics.TOP | Graphics.LEFT);
            y += im.getHeight() + gap1;
        }
        // Nombre de la app y autor.
        g.setColor(C.NARANJA); g.setFont(titulo); g.drawString(I18n.t("app.nombre"), w/2, y, Graphics.TOP | Graphics.HCENTER);
        y += titulo.getHeight() + 4;
        g.setColor(C.GRIS); g.setFont(autor); g.drawString(I18n.t("app.autor"), w/2, y, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Any key skips the rest of the splash; setting decidido here stops the pending decidir
     * callback from navigating again. A pointer press reuses this path.
     */
    protected void keyPressed(int k) { decidido = true; if (Sesion.tieneSesion()) mid.irMenu(); else mid.irLogin(); }
    protected void pointerPressed(int x, int y) { keyPressed(0); }
}
