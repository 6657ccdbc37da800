package com.obmetix.j2me;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * {@code AudioBarra} — renderer compartido de la barra de reproducción de audio.
 *
 * <p>A la izquierda un panel con icono y etiqueta según el estado; a la derecha
 * una columna de ancho {@link #ANCHO_DETENER} con el botón "Detener".</p>
 *
 * <h4>Estados</h4>
 * <ul>
 *   <li>0: inactivo, triángulo de play y "Escuchar".</li>
 *   <li>1: cargando, cuatro puntos en gris y "Cargando".</li>
 *   <li>2: reproduciendo, icono de pausa y "Reproduciendo".</li>
 *   <li>3: en pausa, triángulo de play y "Reanudar".</li>
 * </ul>
 */
public final class AudioBarra {

    private AudioBarra() { }

    /** Ancho (px) de la columna "Detener" reservada a la derecha. */
    public static final int ANCHO_DETENER = 40;

    // ---- API ----

    /**
     * Pinta la barra.
     *
     * @param g      contexto de dibujo.
     * @param f      fuente de la etiqueta.
     * @param x,y    coordenadas absolutas.
     * @param w,h    tamaño del widget.
     * @param estado 0 inactivo, 1 cargando, 2 reproduciendo, 3 en pausa.
     */
    public static void dibujar(Graphics g, Font f, int x, int y, int w, int h, int estado) {
        int pad = 2;
        int y0 = y + pad;
        int altoBloque = h - pad * 2;
        int x0 = x + pad;

        // ---- panel izquierdo ----
        int anchoPanel = w - ANCHO_DETENER - 6;
        g.setColor(C.CREMA);
        g.fillRoundRect(x0, y0, anchoPanel, altoBloque, 8, 8);

        int cy = y0 + altoBloque / 2;
        int cx = x0 + 12;
        String txt;
        if (estado == Reproductor.DESCARGANDO) {
            txt = I18n.t("comun.cargando");
            g.setColor(C.GRIS);
        } else if (estado == Reproductor.SONANDO) {
            txt = I18n.t("feed.reproduciendo");
            g.setColor(C.NARANJA);
        } else if (estado == Reproductor.PAUSADO) {
            txt = I18n.t("feed.reanudar");
            g.setColor(C.NARANJA);
        } else {
            txt = I18n.t("feed.escuchar");
            g.setColor(C.NARANJA);
        }

        if (estado == Reproductor.SONANDO) {
            // Pausa: dos barras verticales.
            g.fillRoundRect(cx - 6, cy - 5, 3, 10, 1, 1);
            g.fillRoundRect(cx + 3, cy - 5, 3, 10, 1, 1);
        } else if (estado == Reproductor.DESCARGANDO) {
            // Cargando: cuatro puntos alrededor del centro.
            g.fillArc(cx - 3, cy - 7, 6, 6, 0, 360);
            g.fillArc(cx - 3, cy + 1, 6, 6, 0, 360);
            g.fillArc(cx - 7, cy - 3, 6, 6, 0, 360);
            g.fillArc(cx + 1, cy - 3, 6, 6, 0, 360);
        } else {
            // Play: triángulo.
            g.fillTriangle(cx - 5, cy - 5, cx - 5, cy + 5, cx + 5, cy);
        }

        g.setFont(f);
        int tx = cx + 12;
        // The label is drawn only when the panel has room to the right of the icon.
        if (anchoPanel - (tx - x0) > 0) {
            g.drawString(txt, tx, cy - f.getHeight() / 2,
                    Graphics.LEFT | Graphics.TOP);
        }

        // ---- columna derecha: Detener ----
        int bx = x + w - ANCHO_DETENER + pad;
        int bw = ANCHO_DETENER - 4;
        g.setColor(C.CREMA);
        g.fillRoundRect(bx, y0, bw, altoBloque, 8, 8);

        // Cuadrado de "detener" centrado.
        g.setColor(C.NARANJA);
        g.fillRoundRect(bx + bw / 2 - 4, cy - 4, 8, 8, 2, 2);
    }

    // ---- hit-test api ----

    /**
     * Indica si la coordenada horizontal {@code px} cae sobre el panel izquierdo (play).
     *
     * <p>Coordenadas absolutas; el caller debe coincidir con {@link #dibujar}.</p>
     */
    public static boolean enPlay(int px, int x, int w) {
        // El panel izquierdo SIN el padding lateral externo.
        return px >= x + 2 && px < x + w - ANCHO_DETENER + 2;
    }

    /**
     * Indica si la coordenada horizontal {@code px} cae sobre el botón DETENER (columna derecha).
     *
     * <p>Coordenadas absolutas; el caller debe coincidir con {@link #dibujar}.</p>
     */
    public static boolean enDetener(int px, int x, int w) {
        int bx = x + w - ANCHO_DETENER + 2;
        return px >= bx;
    }
}
