package com.obmetix.j2me;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Visor a pantalla completa de la imagen de una revista / ficha, con zoom y desplazamiento.
 * <p>
 * Flujo: según el factor de zoom actual se calcula un ancho (factor × ancho de pantalla / 100),
 * se elige el más cercano de la lista de anchos, se pide
 * {@code /nokia-api/imagen/{tipo}/{id}/{ancho}} y se muestra la imagen. Cada cambio de
 * zoom recarga la imagen con el ancho nuevo.
 */
public class VisorImagenPantalla extends Canvas implements CommandListener {
    private final ObmetixMidlet mid;
    private final String tipo;
    private final int id;

    private Image img;
    private boolean cargando = true;
    private boolean errorCarga;

    /**
     * These are zoom percentages of the screen width. idxZoom indexes this array and zoomEn keeps
     * it inside its bounds.
     */
    private static final int[] FACTORES = {100, 150, 200, 267};
    /**
     * These are the widths the server is asked for; a request always uses one of them.
     */
    private static final int[] ANCHOS = {224, 240, 320, 360, 480, 540, 640};
    private int idxZoom = 0;
    private int panX, panY;
    // Ancla del zoom: punto de la imagen que debe quedar bajo el centro de la vista tras
    // el zoom, guardado en fracción 0..1 para escalarlo con la imagen nueva al terminar
    // la recarga.
    private float anclaFX = 0.5f, anclaFY = 0.5f;

    // Estado del drag.
    private boolean gestoActivo, arrastrado;
    private int gIniX, gIniY, gUltX, gUltY;
    private long ultRepaint = 0;

    private static final long MIN_REPAINT_MS = 40;
    private static final int UMBRAL_DRAG = 8;
    private static final int PASO_PAN = 14;

    private static final int BOTON = 38, GAP = 6;
    private static final Font F_BOTON = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private static final Font F_PIE = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static final int NARANJA = C.NARANJA;
    private static final int CREMA = C.CREMA;
    private static final int GRIS = C.GRIS;
    private static final int NEGRO = C.NEGRO, BLANCO = C.BLANCO;

    private final Command cmdZoomIn = new Command(I18n.t("detalle.zoomIn"), Command.SCREEN, 1);
    private final Command cmdZoomOut = new Command(I18n.t("detalle.zoomOut"), Command.SCREEN, 2);
    private final Command cmdVolver = new Command(I18n.t("comun.atras"), Command.BACK, 0);
    private boolean animador;
    /** Numero de la ultima carga pedida; la respuesta de una carga anterior se descarta. */
    private int pedido;

    public VisorImagenPantalla(ObmetixMidlet mid, String tipo, int id) {
        this.mid = mid;
        this.tipo = tipo;
        this.id = id;
        setFullScreenMode(true);
        addCommand(cmdVolver);
        addCommand(cmdZoomIn);
        addCommand(cmdZoomOut);
        setCommandListener(this);
        iniciarAnimador();
        cargar();
    }

    // Ancho pedido al zoom actual: factor × ancho, acotado a 640, y redondeado al más
    // cercano de la lista de anchos.
    private int anchoParaZoom() {
        // On a 240-pixel screen, 150% gives 360 and 267% gives 640, the upper bound.
        int ancho = (getWidth() * FACTORES[idxZoom]) / 100;
        if (ancho > C.IMG_DETALLE) {
            ancho = C.IMG_DETALLE;
        }
        int mejor = ANCHOS[0];
        int dif = Math.abs(ancho - mejor);
        for (int i = 1; i < ANCHOS.length; i++) {
            int d = Math.abs(ancho - ANCHOS[i]);
            // The strict comparison keeps the smaller width when two are equally close.
            if (d < dif) {
                dif = d;
                mejor = ANCHOS[i];
            }
        }
        return mejor;
    }

    private void cargar() {
        final int anchoParaZoom = anchoParaZoom();
        final int esta = ++pedido;
        final String url = new StringBuffer()
                .append("/nokia-api/imagen/").append(tipo).append("/")
                .append(id).append("/").append(anchoParaZoom).toString();
        new Thread(new Runnable() {
            public void run() {
                try {
                    // The download runs on its own thread, and fields are only changed inside
                    // callSerially, so the state is updated on the event thread.
                    final Image im = Red.imagenGet(url);
                    mid.getDisplay().callSerially(new Runnable() {
                        public void run() {
                            if (esta != pedido) return;
                            // Reescala el pan al centro del zoom: nueva imagen, misma ancla
                            img = im;
                            // This must run after img is set and before painting, so ajustarPan
                            // clamps against the size of the new image.
                            aplicarAncla(im);
                            cargando = false;
                            errorCarga = false;
                            repaint();
                        }
                    });
                } catch (Exception e) {
                    mid.getDisplay().callSerially(new Runnable() {
                        public void run() {
                            if (esta != pedido) return;
                            cargando = false;
                            errorCarga = true;
                            repaint();
                        }
                    });
                }
            }
        }).start();
    }

    /** Repinta periódicamente mientras dura la carga, para animar el indicador. */
    private void iniciarAnimador() {
        if (animador) {
            return;
        }
        animador = true;
        new Thread(new Runnable() {
            public void run() {
                // The loop ends once loading finishes. The animador flag prevents a second thread,
                // and zoomEn starts the loop again.
                while (animador && cargando) {
                    try {
                        Thread.sleep(160);
                    } catch (InterruptedException e) {
                        break;
                    }
                    mid.getDisplay().callSerially(new Runnable() {
                        public void run() {
                            repaint();
                        }
                    });
                }
                animador = false;
                // A zoom that began while this loop was ending found the flag still set.
                if (cargando) iniciarAnimador();
            }
        }).start();
    }

    /** Punto de la imagen que cae justo bajo el centro de la vista → fracción 0..1 (zoom). */
    private void guardarAncla() {
        if (img == null) {
            anclaFX = anclaFY = 0.5f;
            return;
        }
        int sw = getWidth() / 2, sh = getHeight() / 2;
        // The image coordinate under the centre is the screen centre minus the offset where the
        // image is drawn.
        int ix = sw - dX(), iy = sh - dY();
        anclaFX = clamp01((float) ix / img.getWidth());
        anclaFY = clamp01((float) iy / img.getHeight());
    }

    /** Coloca el pan para centrar el punto ancla en la imagen nueva. */
    private void aplicarAncla(Image nueva) {
        int sw = getWidth() / 2, sh = getHeight() / 2;
        panX = redondearEntero(sw - anclaFX * nueva.getWidth());
        panY = redondearEntero(sh - anclaFY * nueva.getHeight());
        ajustarPan();
    }

    private static float clamp01(float v) {
        return v < 0 ? 0 : (v > 1 ? 1 : v);
    }

    private int dX() {
        if (img == null) {
            return 0;
        }
        int iw = img.getWidth(), sw = getWidth();
        // An image narrower than the screen is centred and ignores panX; a wider one follows the
        // pan.
        return iw >= sw ? panX : (sw - iw) / 2;
    }

    private int dY() {
        if (img == null) {
            return 0;
        }
        int ih = img.getHeight(), sh = getHeight();
        return ih >= sh ? panY : (sh - ih) / 2;
    }

    // Acota el pan para que el contenido nunca deje huecos.
    private void ajustarPan() {
        if (img == null) {
            return;
        }
        int sw = getWidth(), sh = getHeight();
        // The pan ranges from -(image − screen) to 0. An image smaller than the screen gets a
        // range of 0, so it cannot move.
        int maxX = img.getWidth() - sw;
        if (maxX < 0) {
            maxX = 0;
        }
        int maxY = img.getHeight() - sh;
        if (maxY < 0) {
            maxY = 0;
        }
        if (panX > 0) {
            panX = 0;
        } else if (panX < -maxX) {
            panX = -maxX;
        }
        if (panY > 0) {
            panY = 0;
        } else if (panY < -maxY) {
            panY = -maxY;
        }
    }

    private void pan(int dx, int dy) {
        panX += dx;
        panY += dy;
        ajustarPan();
        repaint();
    }

    private void zoomEn(int delta) {
        int nuevo = idxZoom + delta;
        // Steps past either end are ignored, so zooming at the limits does nothing.
        if (nuevo < 0 || nuevo >= FACTORES.length) {
            return;
        }
        // Guarda el punto bajo el centro, recarga con el ancho nuevo y lo reescala al
        // aplicarse la imagen.
        guardarAncla();
        idxZoom = nuevo;
        // With img null, paint shows the loader and dX/dY return 0 until the new image arrives.
        img = null;
        cargando = true;
        errorCarga = false;
        iniciarAnimador();
        cargar();
        repaint();
    }

    private static int redondearEntero(double v) {
        return (int) Math.floor(v + 0.5d);
    }

    // Zonas -- en pantalla completa los botones tienen coordenadas absolutas.

    private boolean enBotonZoomIn(int x, int y) {
        int bx = getWidth() - BOTON - GAP, by = GAP;
        // The bounds are inclusive, so the hit area is 39 pixels on each side.
        return x >= bx && x <= bx + BOTON && y >= by && y <= by + BOTON;
    }

    private boolean enBotonZoomOut(int x, int y) {
        // The second button sits 44 pixels lower, which is 38 for the button plus a 6-pixel gap,
        // matching the position used in paint.
        int bx = getWidth() - BOTON - GAP, by = GAP + 44;
        return x >= bx && x <= bx + BOTON && y >= by && y <= by + BOTON;
    }

    private boolean enBotonAtras(int x, int y) {
        int bx = GAP, by = getHeight() - GAP - BOTON;
        return x >= bx && x <= bx + BOTON && y >= by && y <= by + BOTON;
    }

    // -------------------------------------------------------- entrada (touch + teclas)

    protected void pointerPressed(int x, int y) {
        if (enBotonAtras(x, y)) {
            mid.volver();
            gestoActivo = false;
            return;
        }
        if (enBotonZoomIn(x, y)) {
            zoomEn(1);
            gestoActivo = false;
            return;
        }
        if (enBotonZoomOut(x, y)) {
            zoomEn(-1);
            gestoActivo = false;
            return;
        }
        gestoActivo = true;
        arrastrado = false;
        gIniX = x;
        gIniY = y;
        gUltX = x;
        gUltY = y;
    }

    protected void pointerDragged(int x, int y) {
        if (!gestoActivo) {
            return;
        }
        // The delta is taken from the last handled point, before gUltX/gUltY are updated.
        int dx = x - gUltX, dy = y - gUltY;
        // Movement is measured from the press point. Nothing pans until it exceeds 8 pixels, so a
        // tap does not shift the image.
        if (!arrastrado && (Math.abs(x - gIniX) > UMBRAL_DRAG || Math.abs(y - gIniY) > UMBRAL_DRAG)) {
            arrastrado = true;
        }
        if (arrastrado) {
            gUltX = x;
            gUltY = y;
            // Pan de imagen en tiempo real al arrastrar, con repintura acotada al tick
            pan(dx, dy);
            long ahora = System.currentTimeMillis();
            // This limits repaints to one every 40 ms, about 25 per second.
            if (ahora - ultRepaint >= MIN_REPAINT_MS) {
                repaint();
                ultRepaint = ahora;
            }
        }
    }

    protected void pointerReleased(int x, int y) {
        gestoActivo = false;
        arrastrado = false;
    }

    // Teclas y D-pad para los modelos sin pantalla táctil: las flechas (y 2/8/4/6)
    // desplazan la imagen, 3 y * acercan, 1 y # alejan.

    protected void keyPressed(int keyCode) {
        int accion = getGameAction(keyCode);
        if (accion == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
            // A positive pan moves the image down, which reveals its upper part.
            pan(0, PASO_PAN);                   // pantalla "baja" mostrando lo de arriba
        } else if (accion == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
            pan(0, -PASO_PAN);
        } else if (accion == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {
            pan(PASO_PAN, 0);
        } else if (accion == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) {
            pan(-PASO_PAN, 0);
        } else if (keyCode == Canvas.KEY_NUM3 || keyCode == Canvas.KEY_STAR) {
            zoomEn(1);
        } else if (keyCode == Canvas.KEY_NUM1 || keyCode == Canvas.KEY_POUND) {
            zoomEn(-1);
        }
    }

    // ----------------------------------------------------------------- render

    private void dibujarLoader(Graphics g) {
        int w = getWidth(), h = getHeight();
        g.setColor(CREMA);
        String dots = ".";
        // Animación según el reloj
        int t = (int) ((System.currentTimeMillis() / 160) % 4);
        for (int i = 0; i < t; i++) {
            dots += ".";
        }
        g.setFont(F_PIE);
        g.drawString(I18n.t("app.nombre"), w / 2, h / 2 - 26, Graphics.HCENTER | Graphics.TOP);
        g.drawString(I18n.t("comun.cargando") + " " + dots, w / 2, h / 2 - 6, Graphics.HCENTER | Graphics.TOP);
        // Barra de progreso
        int bw = 90, bh = 6;
        int bx = (w - bw) / 2, by = h / 2 + 8;
        int anchoBrillo = 22;
        // The offset cycles from -22 to bw − 1, sliding the highlight across the bar by one pixel
        // every 160 ms.
        int off = (int) ((System.currentTimeMillis() / 160) % (bw + anchoBrillo)) - anchoBrillo;
        g.setColor(GRIS);
        g.drawRoundRect(bx, by, bw, bh, 4, 4);
        g.setColor(NARANJA);
        g.fillRoundRect(bx + off, by, anchoBrillo, bh, 4, 4);
    }

    private void dibujarBoton(Graphics g, String icono, int x, int y) {
        g.setColor(NARANJA);
        g.fillRoundRect(x, y, BOTON, BOTON, 10, 10);
        g.setColor(BLANCO);
        g.setFont(F_BOTON);
        g.drawString(icono, x + BOTON / 2, y + (BOTON - F_BOTON.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
    }

    protected void paint(Graphics g) {
        int w = getWidth(), h = getHeight();
        g.setColor(NEGRO);
        g.fillRect(0, 0, w, h);
        if (cargando) {
            dibujarLoader(g);
            dibujarBoton(g, "\u00ab", GAP, h - GAP - BOTON);
            return;
        }
        if (img == null) {
            g.setColor(CREMA);
            g.setFont(F_PIE);
            g.drawString(errorCarga ? I18n.t("comun.errorRed") : I18n.t("comun.nada"), w / 2, h / 2, Graphics.HCENTER | Graphics.TOP);
            dibujarBoton(g, "\u00ab", GAP, h - GAP - BOTON);
            return;
        }
        // The drawing offset is either the pan or the centring offset, depending on how the image
        // size compares with the screen.
        g.drawImage(img, dX(), dY(), Graphics.LEFT | Graphics.TOP);
        //Botones
        dibujarBoton(g, "\u00ab", GAP, h - GAP - BOTON);
        g.setColor(CREMA);
        g.setFont(F_PIE);
        g.drawString(FACTORES[idxZoom] + "%", GAP, GAP, Graphics.LEFT | Graphics.TOP);
        dibujarBoton(g, "+", w - BOTON - GAP, GAP);
        dibujarBoton(g, "-", w - BOTON - GAP, GAP + 44);
        g.drawString(I18n.t("detalle.zoomIn") + " 3/1 | "
                + I18n.t("detalle.zoomOut") + " * #", w / 2, h - GAP - 2, Graphics.HCENTER | Graphics.BOTTOM);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == cmdZoomIn) {
            zoomEn(1);
        } else if (c == cmdZoomOut) {
            zoomEn(-1);
        } else if (c == cmdVolver) {
            mid.volver();
        }
    }
}
