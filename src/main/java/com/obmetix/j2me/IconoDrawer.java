/*
 * Draws the launcher's six menu icons with MIDP Graphics fill calls, each sized from a centre
 * point and a radius. dibujar() paints the C.BLANCO disc first and then dispatches on the ICONO_*
 * constant to one private shape method. Each shape therefore covers the disc, and within a shape
 * later fills paint over earlier ones. All coordinates are integer pixels derived from r.
 */
package com.obmetix.j2me;

import javax.microedition.lcdui.Graphics;

/**
 * Iconos vectoriales para el launcher, dibujados con primitivas de MIDP.
 */
public final class IconoDrawer {

    public static final int ICONO_FEED = 0;
    public static final int ICONO_CHAT = 1;
    public static final int ICONO_NOTIF = 2;
    public static final int ICONO_BUSCAR = 3;
    public static final int ICONO_CONFIG = 4;
    public static final int ICONO_ACERCA = 5;

    private IconoDrawer() {
    }

    /** Dibuja el icono `tipo` sobre círculo blanco, centrado en (cx,cy), radio r. */
    public static void dibujar(Graphics g, int cx, int cy, int r, int tipo) {
        // Resets the stroke style in case an earlier caller left it dotted; the drawLine calls in
        // feed() depend on it.
        g.setStrokeStyle(Graphics.SOLID);
        g.setColor(C.BLANCO);
        g.fillArc(cx - r, cy - r, 2 * r, 2 * r, 0, 360);
        switch (tipo) {
            case ICONO_FEED: feed(g, cx, cy, r); break;
            case ICONO_CHAT: chat(g, cx, cy, r); break;
            case ICONO_NOTIF: campana(g, cx, cy, r); break;
            case ICONO_BUSCAR: lupa(g, cx, cy, r); break;
            case ICONO_CONFIG: engranaje(g, cx, cy, r); break;
            case ICONO_ACERCA: info(g, cx, cy, r); break;
            // An unknown tipo draws only the C.BLANCO disc.
            default: break;
        }
    }

    // ---- formas -----------------------------------------------------------

    private static void feed(Graphics g, int cx, int cy, int r) {
        // tarjeta: borde naranja, cuerpo blanco, tres lineas de texto grises
        g.setColor(C.NARANJA);
        // The card fills the whole 2r square. With r=12 the outer card is 24x24 and the inner body
        // is 18x18, inset 3 px on each side.
        g.fillRoundRect(cx - r, cy - r, 2 * r, 2 * r, 5, 5);
        g.setColor(C.BLANCO);
        g.fillRoundRect(cx - r + 3, cy - r + 3, 2 * r - 6, 2 * r - 6, 3, 3);
        // barra superior naranja
        g.setColor(C.NARANJA);
        // The bar height is r/3, e.g. 4 px for r=12, starting 1 px below the inner body's top.
        g.fillRoundRect(cx - r + 3, cy - r + 4, 2 * r - 6, r / 3, 2, 2);
        g.setColor(C.GRIS);
        g.drawLine(cx - r + 5, cy - r / 2 + 1, cx + r - 5, cy - r / 2 + 1);
        g.drawLine(cx - r + 5, cy + r / 3, cx + r - 5, cy + r / 3);
        // The third text line ends 3 px earlier than the other two, so it reads as a short last
        // line.
        g.drawLine(cx - r + 5, cy + r / 3 + 4, cx + r - 8, cy + r / 3 + 4);
    }

    private static void chat(Graphics g, int cx, int cy, int r) {
        // globo de habla + rabo + tres puntos
        g.setColor(C.NARANJA);
        g.fillRoundRect(cx - r, cy - r + 2, 2 * r, 2 * r - 4, 7, 7);
        // The tail reaches cy+r+3, 3 px below the disc, while the bubble itself spans cy-r+2 to
        // cy+r-2.
        g.fillTriangle(cx - r + 7, cy + r - 4, cx - r + 12, cy + r - 4, cx - r + 5, cy + r + 3);
        g.setColor(C.BLANCO);
        // The three 5 px dots share the row cy-2..cy+3; the middle one is centred on cx and the
        // outer two sit 4 px and 7 px in from the bubble edges.
        g.fillArc(cx - r + 4, cy - 2, 5, 5, 0, 360);
        g.fillArc(cx - 2, cy - 2, 5, 5, 0, 360);
        g.fillArc(cx + r - 7, cy - 2, 5, 5, 0, 360);
    }

    private static void campana(Graphics g, int cx, int cy, int r) {
        g.setColor(C.NARANJA);
        // MIDP angles run counterclockwise from three o'clock, so start 180 with a sweep of 180
        // fills the lower half of the ellipse.
        g.fillArc(cx - r + 2, cy - r, 2 * r - 4, 2 * r - 2, 180, 180);
        g.fillRoundRect(cx - r + 3, cy - 3, 2 * r - 6, r + 4, 4, 4);
        g.fillRoundRect(cx - r + 2, cy + r - 2, 2 * r - 4, 4, 2, 2);
        g.setColor(C.BLANCO);
        g.fillArc(cx - r / 2 - 2, cy - r + 3, r, r, 180, 180);
    }

    private static void lupa(Graphics g, int cx, int cy, int r) {
        g.setColor(C.NARANJA);
        // Worked case r=12: rl=9 and the lens centre is at (cx-1, cy-3); the handle starts at
        // (cx+2, cy) and is 12 px long.
        int rl = r - 3;
        int lx = cx - r / 4 + 2;
        int ly = cy - r / 4;
        g.fillArc(lx - rl, ly - rl, 2 * rl, 2 * rl, 0, 360);
        g.fillRoundRect(lx + rl / 3, ly + rl / 3, r, 6, 3, 3);
        g.setColor(C.BLANCO);
        // Filling a disc of diameter rl inside the lens leaves only a ring of the lens colour.
        g.fillArc(lx - rl / 2, ly - rl / 2, rl, rl, 0, 360);
    }

    private static void engranaje(Graphics g, int cx, int cy, int r) {
        g.setColor(C.NARANJA);
        int rd = r - 2;
        // dientes: 8 marcas cuadradas alrededor del centro
        int[] dx = {0, 5, 7, 5, 0, -5, -7, -5};
        int[] dy = {-7, -5, 0, 5, 7, 5, 0, -5};
        for (int i = 0; i < 8; i++) {
            // The -2 with the 5x5 size centres each tooth on its offset point.
            g.fillRect(cx + dx[i] * rd / 7 - 2, cy + dy[i] * rd / 7 - 2, 5, 5);
        }
        // The body disc has diameter r and covers the inner ends of the teeth; the hole drawn
        // after it has diameter r/2.
        g.fillArc(cx - r / 2, cy - r / 2, r, r, 0, 360);
        g.setColor(C.BLANCO);
        g.fillArc(cx - r / 4, cy - r / 4, r / 2, r / 2, 0, 360);
    }

    private static void info(Graphics g, int cx, int cy, int r) {
        g.setColor(C.NARANJA);
        // The tile covers the whole 2r square, so only the disc's corners outside its rounded
        // edges stay visible.
        g.fillRoundRect(cx - r, cy - r, 2 * r, 2 * r, 8, 8);
        // palo y punto de la i
        g.fillRoundRect(cx + r / 2 - 3, cy - r + 3, 6, 5, 2, 2);
        // The stem of the i is white on the orange tile, like the ellipse drawn over the top part.
        g.setColor(C.BLANCO);
        // For r=12 the stem starts at (cx+3, cy-3) and is 6x10, ending at cy+7, to the right of
        // centre like the dot above it.
        g.fillRoundRect(cx + r / 2 - 3, cy - r / 4, 6, r - 2, 2, 2);
        g.fillArc(cx + r / 2 - 3, cy - r + 3, 6, 5, 0, 360);
    }
}
