/*
 * Draws a two-level settings menu on a canvas and maps taps, cursor keys and digit keys onto its
 * rows. seccion picks the level: 0 for the main menu with language, logout and version, 1 for the
 * language choice. seleccion holds the focused row. filas, filaY and textoFila derive row count,
 * position and text from these, so painting and hit testing agree. Opening a row goes through
 * abrir, and Back steps from the language level to the main one or leaves the screen.
 */
package com.obmetix.j2me;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Pantalla de configuracion. Se navega con menu Nokia y con tap/cursor.
 */
public class ConfigPantalla extends Canvas implements CommandListener {

    private final ObmetixMidlet mid;

    /**
     * 0 is the main menu and 1 the language list. Every change goes through principal or idioma,
     * which also reset the focus to the first row.
     */
    private int seccion;
    private int seleccion = 0;

    private final Command cmdVolver = new Command(I18n.t("comun.atras"), Command.BACK, 0);

    private static final Font F_ITEM = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    private static final int AZUL_FOCO = C.AZUL;
    private static final int ALTO_FILA = 46;
    private static final int MARGEN = 8;

    public ConfigPantalla(ObmetixMidlet mid) {
        this.mid = mid;
        setFullScreenMode(false);
        addCommand(cmdVolver);
        setCommandListener(this);
        principal();
    }

    private void principal() {
        seccion = 0;
        seleccion = 0;
        repaint();
    }

    private void idioma() {
        seccion = 1;
        seleccion = 0;
        repaint();
    }

    private int filas() {
        // Three main rows and two language rows; any section other than 0 is treated as the
        // language list.
        if (seccion == 0) return 3;
        return 2;
    }

    private int filaY(int fila) {
        // Rows are centred vertically but never start above 14 pixels, which keeps them below the
        // title. On a 200-pixel screen the main menu's 138 pixels give 31, so row 1 starts at 77.
        // On a 120-pixel screen the negative result is clamped to 14.
        int y0 = (getHeight() - (filas() * ALTO_FILA)) / 2;
        if (y0 < 14) y0 = 14;
        return y0 + fila * ALTO_FILA;
    }

    private String textoFila(int fila) {
        if (seccion == 0) {
            // The current language code follows the label, so the row reflects Sesion's setting on
            // each repaint.
            if (fila == 0) return I18n.t("config.idioma") + " · " + (Sesion.getIdioma() == I18n.ES ? "ES" : "EN");
            if (fila == 1) return I18n.t("config.cerrarSesion");
            return I18n.t("config.version") + ": " + C.APP_VERSION;
        }

        // A dot marks the active language.
        if (fila == 0) return I18n.t("config.espanol") + (Sesion.getIdioma() == I18n.ES ? " ●" : "");
        return I18n.t("config.ingles") + (Sesion.getIdioma() == I18n.EN ? " ●" : "");
    }

    private void abrir(int fila) {
        if (seccion == 0) {
            if (fila == 0) idioma();
            else if (fila == 1) cerrarSesion();
            else if (fila == 2) aviso(I18n.t("config.version") + ": " + C.APP_VERSION);
            return;
        }

        if (seccion == 1) {
            // After the language is saved, an alert confirms it and the main menu is reset behind
            // the alert.
            if (fila == 0) Sesion.setIdioma(I18n.ES);
            else if (fila == 1) Sesion.setIdioma(I18n.EN);
            aviso(I18n.t("config.idioma") + ": " + (Sesion.getIdioma() == I18n.ES ? "ES" : "EN"));
            principal();
        }
    }

    private void cerrarSesion() {
        // The logout outcome is ignored: success and failure both clear the local session and show
        // login.
        Net.post("/nokia-api/logout", "", new Net.Callback() {
            public void ok(String o) { limpiarYLogin(); }
            public void err(String m) { limpiarYLogin(); }
        });
    }

    private void limpiarYLogin() {
        Sesion.limpiarSesion();
        // The switch to login is queued with callSerially onto the display's event thread.
        mid.getDisplay().callSerially(new Runnable() {
            public void run() { mid.irLogin(); }
        });
    }

    protected void pointerPressed(int x, int y) {
        // Taps hit-test the same rectangles that paint uses, then select the row and open it at
        // once.
        for (int i = 0; i < filas(); i++) {
            int yy = filaY(i);
            if (y >= yy && y < yy + ALTO_FILA) {
                seleccion = i;
                repaint();
                abrir(i);
                return;
            }
        }
    }

    protected void keyPressed(int keyCode) {
        int a = getGameAction(keyCode);
        // Digit keys 1 to 9 open the row at digit minus one, if it exists, and return before the
        // cursor checks below. For example, 1 opens the first row.
        if (keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM9) {
            int n = keyCode - Canvas.KEY_NUM1;
            if (n < filas()) abrir(n);
            return;
        }

        if (a == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
            if (seleccion > 0) { seleccion--; repaint(); }
        } else if (a == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
            if (seleccion < filas() - 1) { seleccion++; repaint(); }
        } else if (a == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
            abrir(seleccion);
        }
    }

    protected void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        g.setColor(C.CREMA);
        g.fillRect(0, 0, w, h);

        g.setColor(C.GRIS);
        g.drawString(I18n.t("config.titulo"), w / 2, 12, Graphics.HCENTER | Graphics.TOP);

        for (int i = 0; i < filas(); i++) {
            int y = filaY(i);
            g.setColor(C.BLANCO);
            g.fillRoundRect(MARGEN, y, w - MARGEN * 2, ALTO_FILA - 6, 8, 8);
            if (i == seleccion) {
                g.setColor(AZUL_FOCO);
                // The focus outline is drawn one pixel outside the 40-pixel-high white row box.
                g.drawRoundRect(MARGEN - 1, y - 1, w - MARGEN * 2 + 2, ALTO_FILA - 4, 8, 8);
            }
            g.setColor(C.NEGRO);
            g.setFont(F_ITEM);
            // Text is centred vertically in the box; with a 16-pixel font it starts 12 pixels
            // below the row top.
            g.drawString(textoFila(i), MARGEN + 8, y + 3 + (ALTO_FILA - 12 - F_ITEM.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
        }
    }

    private void aviso(String s) {
        Alert a = new Alert("Obmetix", s, null, null);
        a.setTimeout(1500);
        // The alert lasts 1.5 seconds and then returns to this canvas.
        mid.getDisplay().setCurrent(a, this);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == cmdVolver) {
            // Back leaves the language list for the main menu; only from the main menu does it
            // leave the screen.
            if (seccion == 1) {
                principal();
                repaint();
            } else {
                mid.volver();
            }
        }
    }
}
