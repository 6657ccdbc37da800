/*
 * Draws a 3-by-2 grid of rounded cards on a canvas, one per section (feed, chat, notifications,
 * search, settings, about). Each card gets an icon from IconoDrawer and a translated label; the
 * chat and notification cards also get a count badge read from the midlet. Keys 1 to 6 and taps
 * open the matching section. paint and pointerPressed each compute the same grid geometry on their
 * own, so both must change together. Labels are read again from I18n on every paint, so a language
 * change shows up on the next repaint.
 */
package com.obmetix.j2me;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MenuPantalla extends Canvas implements CommandListener {
    private final ObmetixMidlet mid;
    private final Command cmdSalir = new Command("Salir", Command.EXIT, 0);

    // 0 feed 1 chat 2 notif 3 buscar 4 config 5 acerca
    private static final String[] TITULOS = new String[]{"--","--","--","--","--","--"};
    /**
     * Overwrites the shared static array with fresh translations on each call, so every instance
     * sees the labels of the current language.
     */
    private String[] titulos() {
        TITULOS[0]=I18n.t("menu.feed"); TITULOS[1]=I18n.t("menu.chat");
        TITULOS[2]=I18n.t("menu.notif"); TITULOS[3]=I18n.t("menu.buscar");
        TITULOS[4]=I18n.t("menu.config"); TITULOS[5]=I18n.t("menu.acerca");
        return TITULOS;
    }

    public MenuPantalla(ObmetixMidlet mid) {
        this.mid = mid;
        setFullScreenMode(false);
        addCommand(cmdSalir); setCommandListener(this);
    }

    /**
     * Only requests a repaint; paint reads the chat and notification counts from the midlet again.
     */
    public void refrescarBadges() { repaint(); }

    // Mapeo icono por indice de TITULOS
    private static final int[] ICONOS = new int[]{
        IconoDrawer.ICONO_FEED, IconoDrawer.ICONO_CHAT, IconoDrawer.ICONO_NOTIF,
        IconoDrawer.ICONO_BUSCAR, IconoDrawer.ICONO_CONFIG, IconoDrawer.ICONO_ACERCA
    };

    protected void paint(Graphics g) {
        int w = getWidth(), h = getHeight();
        g.setColor(C.NEGRO); g.fillRect(0,0,w,h);

        int cols = 3, rows = 2;
        int margen = 8, gap = 8;
        // Cell side derived from the width: on a 240x320 screen, (240 - 16 - 16) / 3 = 69 pixels.
        int celda = (w - margen*2 - gap*(cols-1)) / cols;
        // Centres the grid vertically: in the 240x320 example, (320 - (138 + 8)) / 2 = 87. On
        // short screens the offset is clamped to at least 8.
        int offY = (h - (rows*celda + gap*(rows-1))) / 2;
        if (offY < 8) offY = 8;

        String[] tt = titulos();
        Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

        for (int i = 0; i < 6; i++) {
            int col = i % cols, row = i / cols;
            int x = margen + col*(celda + gap);
            int y = offY + row*(celda + gap);
            // Tarjeta
            g.setColor((i % 2 == 0) ? C.NARANJA : C.CREMA);
            g.fillRoundRect(x, y, celda, celda, 12, 12);
            // Icono centrado
            int cx = x + celda/2;
            int icTam = celda/3;
            // The icon is a third of the cell and sits 6 pixels above centre, which leaves room
            // for the label drawn 12 pixels above the card's bottom edge.
            IconoDrawer.dibujar(g, cx, y + celda/2 - 6, icTam, ICONOS[i]);
            // Etiqueta
            g.setColor(C.NEGRO);
            g.setFont(f);
            g.drawString(tt[i], cx, y + celda - 12, Graphics.TOP|Graphics.HCENTER);
            // Badge
            if (i == 1) badge(g, x + celda - 6, y, mid.getChatNo());
            else if (i == 2) badge(g, x + celda - 6, y, mid.getNotifNo());
        }
        g.setColor(C.GRIS);
    }
    /**
     * cx is the badge's right edge, and the pill grows leftward from it with a minimum width of 12
     * pixels. Counts above 9 show as "9+", and zero or negative counts draw nothing.
     */
    private void badge(Graphics g, int cx, int cy, int n) {
        if (n <= 0) return;
        String s = n > 9 ? "9+" : String.valueOf(n);
        Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        int tw = f.stringWidth(s) + 6; if (tw < 12) tw = 12;
        g.setColor(C.ROJO_BADGE); g.fillRoundRect(cx - tw, cy, tw, 12, 6, 6);
        g.setColor(C.BLANCO); g.setFont(f); g.drawString(s, cx - tw/2, cy + 1, Graphics.TOP|Graphics.HCENTER);
    }

    private void abrir(int idx) {
        if (idx == 0) mid.apilar(new FeedPantalla(mid));
        else if (idx == 1) mid.apilar(new ChatListaPantalla(mid));
        else if (idx == 2) mid.apilar(new NotificacionesPantalla(mid));
        else if (idx == 3) mid.apilar(new BuscarPantalla(mid));
        else if (idx == 4) mid.apilar(new ConfigPantalla(mid));
        else if (idx == 5) mid.apilar(new AcercaPantalla(mid));
    }

    protected void keyPressed(int k) {
        int ga = getGameAction(k);
        // KEY_NUM1 to KEY_NUM6 are consecutive key codes, so subtracting KEY_NUM1 gives the grid
        // index 0 to 5.
        if (k >= Canvas.KEY_NUM1 && k <= Canvas.KEY_NUM6) { abrir(k - Canvas.KEY_NUM1); return; }
        // The fire action opens the first card, the feed.
        if (ga == Canvas.FIRE || k == Canvas.KEY_NUM5) abrir(0);
    }
    protected void pointerPressed(int x, int y) {
        int w = getWidth(), h = getHeight();
        int cols = 3, rows = 2, margen = 8, gap = 8;
        int celda = (w - margen*2 - gap*(cols-1)) / cols;
        int offY = (h - (rows*celda + gap*(rows-1))) / 2;
        if (offY < 8) offY = 8;
        // The hit test divides by the cell-plus-gap pitch, so a tap in the gap after a card counts
        // as that card. In the 240x320 example, a tap at (120, 200) gives column 112 / 77 = 1 and
        // row 113 / 77 = 1, which is index 4, settings.
        int col = (x - margen) / (celda + gap);
        int row = (y - offY) / (celda + gap);
        if (col < 0 || col >= cols || row < 0 || row >= rows) return;
        int idx = row*cols + col;
        if (idx >= 0 && idx < 6) abrir(idx);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == cmdSalir) mid.notifyDestroyed();
    }
}
