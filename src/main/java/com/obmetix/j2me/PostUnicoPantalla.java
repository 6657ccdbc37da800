package com.obmetix.j2me;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * "Post" : el ELEMENTO del feed (obra/noticia/post) como una TARJETA CON
 * ZONAS, navegable entera con el joystick. Usa GET /nokia-api/elemento y
 * acepta cualquier tipo de item.
 *
 * Zonas (evento distinto por subzona, no solo por item):
 *   - Imagen (si la hay): abre el visor de imagen a tamaño completo.
 *   - Audio (si lo hay): reproduce/detiene via Reproductor; si el item no
 *     trae URL de audio, abre el detalle.
 *   - Texto: abre el detalle del item.
 *   - Like (corazon): toggle optimista + POST /like.
 *   - Comentarios: contador/entrada a ComentariosPantalla.
 *
 * Controles: 2/UP = zona anterior, 8/DOWN = zona siguiente, 5/FIRE = abrir zona.
 */
public class PostUnicoPantalla extends Canvas implements CommandListener {
    private final ObmetixMidlet mid;
    private final String tipo;
    private final int id;
    private Elemento item;                 // null hasta cargar
    private Image img;                     // imagen del item (escalada) o null
    private boolean cargando = true;
    private boolean visible = true;
    private Thread animador;               // repinta el loader mientras carga
    private int scrollY;                   // px deslizados del area de items

    // Seleccion por zona. ZONA_AUDIO solo existe como zona "tocable" si
    // tieneAudio; ZONA_IMAGEN si hay imagenUrl.
    private static final int ZONA_IMAGEN = 0;
    private static final int ZONA_TEXTO = 1;
    private static final int ZONA_AUDIO = 2;
    private static final int ZONA_LIKE = 3;
    private static final int ZONA_COMENT = 4;
    private static final int[] ZONAS = { ZONA_IMAGEN, ZONA_TEXTO, ZONA_AUDIO,
                                         ZONA_LIKE, ZONA_COMENT };
    private int enfocadoZona = ZONA_IMAGEN;

    // Estado de toque.
    private int tocIniX; private int tocIniY; private int tocUltY;
    private boolean arrastrado; private boolean candidato; private int candidatoZona;
    private long ultRepaint = 0;
    private static final long MIN_REPAINT_MS = 40;
    private static final int UMBRAL_DRAG = 12;

    private static final Font F_AUTOR = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private static final Font F_TITULO = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private static final Font F_TEXTO = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static final Font F_PIE = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static final int AZUL_FOCO = C.AZUL;
    private static final int MAX_LINEAS_TEXTO = 4;

    private final Command cmdVolver = new Command(I18n.t("comun.atras"), Command.BACK, 0);

    public PostUnicoPantalla(ObmetixMidlet mid, String tipo, int id) {
        this.mid = mid;
        this.tipo = tipo;
        this.id = id;
        setFullScreenMode(false);
        addCommand(cmdVolver);
        setCommandListener(this);
        iniciarAnimador();
        cargar();
    }

    /** Hilo que repinta cada 160 ms mientras se carga y la pantalla es
     *  visible. Sale en cuanto deja de cargar o de estar visible. */
    private void iniciarAnimador() {
        animador = new Thread(new Runnable() {
            public void run() {
                // The flags are read without synchronization from this background thread; the loop
                // ends once a load callback clears cargando or hideNotify clears visible.
                while (cargando && visible) {
                    // Interruption ends the loop, so the thread stops repainting even while still
                    // loading.
                    try { Thread.sleep(160); } catch (InterruptedException e) { return; }
                    repaint();
                }
            }
        });
        animador.start();
    }

    protected void showNotify() {
        visible = true;
        // Reproductor's refresh callback may fire from another thread, so the repaint is routed
        // through callSerially onto the UI thread.
        Reproductor.setRefresco(this, new Runnable() {
            public void run() {
                mid.getDisplay().callSerially(new Runnable() {
                    public void run() { repaint(); }
                });
            }
        });
    }

    protected void hideNotify() {
        visible = false;
        Reproductor.quitarRefresco(this);
    }

    private void cargar() {
        String ruta = "/nokia-api/elemento/" + tipo + "/" + id + "?img=" + C.IMG_FEED;
        Net.get(ruta, new Net.Callback() {
            public void ok(final String cuerpo) {
                // Parsing and every field change run inside callSerially so paint, key and pointer
                // handlers never see a half-built item.
                mid.getDisplay().callSerially(new Runnable() {
                    public void run() {
                        Object raiz = null; Object o = null;
                        try {
                            raiz = Json.parse(cuerpo);
                            o = Json.get(raiz, "item");
                            item = Elemento.deJson(o);
                            // An empty type from the response falls back to the type this screen
                            // was opened with, because the like route and header title branch on
                            // item.tipo.
                            if (item.tipo.length() == 0) item.tipo = tipo;
                            // El foco arranca en la primera zona disponible.
                            enfocadoZona = primeraZona();
                            // primeraZona only returns -1 while item is null, and item was just
                            // set, so this fallback is not reached in practice.
                            if (enfocadoZona < 0) enfocadoZona = ZONA_LIKE;
                            cargando = false;
                            // Layout is recalculated before the image loads, because the image
                            // zone has a fixed height (H_IMAGEN) whether or not img is ready.
                            recalcularLayout();
                            previsualizarImagen();
                            repaint();
                        } catch (Exception e) {
                            cargando = false;
                            aviso(I18n.t("comun.errorRed"));
                        }
                        // Dropping the parse tree references before System.gc() lets the JSON
                        // structure be collected; only the Elemento built from it stays alive.
                        raiz = null; o = null; System.gc();
                    }
                });
            }
            public void err(String m) {
                mid.getDisplay().callSerially(new Runnable() {
                    public void run() { cargando = false; aviso(I18n.t("comun.errorRed")); }
                });
            }
        });
    }

    /** Descarga la imagen del item (si tiene) y la escala para mostrar. */
    private void previsualizarImagen() {
        if (item == null || item.imagenUrl.length() == 0) return;
        new Thread(new Runnable() {
            public void run() {
                try {
                    Image orig = Red.imagenGet(item.imagenUrl);
                    // The width limit matches the audio bar's inner width: screen width minus 16
                    // px. For example, a 240 px screen gives 224 px, with the height capped at 96
                    // px so the image fits inside the 100 px zone with 2 px of padding at top and
                    // bottom.
                    final Image mini = Utiles.ajustar(orig, getWidth() - 2 * 4 - 8, 96);
                    mid.getDisplay().callSerially(new Runnable() {
                        public void run() { img = mini; repaint(); }
                    });
                } catch (Exception e) { /* sin imagen : queda el aviso de carga */ }
            }
        }).start();
    }

    // --- zonas -------------------------------------------------------------

    private boolean tieneZona(int z) {
        if (item == null) return false;
        if (z == ZONA_IMAGEN) return item.imagenUrl.length() > 0;
        if (z == ZONA_TEXTO) return true;
        if (z == ZONA_AUDIO) return item.tieneAudio;
        return true; // like/coment siempre
    }

    private int primeraZona() {
        // The order of ZONAS sets both the focus order and the top-to-bottom layout. All of these
        // zone helpers return the zone constant, while siguienteZona and anteriorZona use it as an
        // index, so each constant must equal its own position in ZONAS.
        for (int i = 0; i < ZONAS.length; i++) if (tieneZona(ZONAS[i])) return ZONAS[i];
        return -1;
    }

    private int siguienteZona(int actual) {
        // Returns -1 at the last available zone, and moverEnfoque then keeps the focus where it
        // is.
        for (int i = actual + 1; i < ZONAS.length; i++) if (tieneZona(ZONAS[i])) return ZONAS[i];
        return -1;
    }

    private int anteriorZona(int actual) {
        for (int i = actual - 1; i >= 0; i--) if (tieneZona(ZONAS[i])) return ZONAS[i];
        return -1;
    }

    // --- layout -----------------------------------------------------------

    private static final int MARGEN = 4;
    private static final int H_IMAGEN = 100;
    private static final int H_AUDIO = 26;
    private static final int H_PIE = 20;

    /** Ancho util del texto dentro de la tarjeta (deja padding laterales). */
    private int anchoTexto() { return getWidth() - 2 * MARGEN - 12; }

    private int altoZona(int z) {
        if (!tieneZona(z)) return 0;
        if (z == ZONA_IMAGEN) return H_IMAGEN;
        if (z == ZONA_TEXTO) {
            // The wrapped lines must be current before lineasPreview.length is read. Otherwise the
            // text height would not match what dibujarZona draws.
            wrapDe();
            int alto = 6 + (F_AUTOR.getHeight() + 3); // bloque autor
            if (item.titulo.length() > 0) alto += F_TITULO.getHeight() + 4;
            int lineas = Math.min(MAX_LINEAS_TEXTO, item.lineasPreview.length);
            // Each preview line counts as font height plus 2 px, while paint advances only height
            // plus 1. The extra pixels leave room for the "see more" line.
            alto += lineas * (F_TEXTO.getHeight() + 2) + 5;
            return alto;
        }
        if (z == ZONA_AUDIO) return H_AUDIO;
        return H_PIE;
    }

    private int altoItem() {
        if (item == null) return 0;
        int alto = 2;
        for (int i = 0; i < ZONAS.length; i++) {
            int z = ZONAS[i];
            if (tieneZona(z)) alto += altoZona(z) + 2;
        }
        return alto;
    }

    /** Top Y (relativo al contenido) de cada zona, recorriendo en el orden de ZONAS. */
    private int yZona(int z) {
        // The content starts 24 px down, below the fixed header, and each zone is followed by a 2
        // px gap. contenidoTotal and zonaEn rely on this same spacing.
        int y = 24;
        for (int i = 0; i < ZONAS.length; i++) {
            int o = ZONAS[i];
            if (o == z) return y;
            // Missing zones take no space, so zones further down move up.
            if (tieneZona(o)) y += altoZona(o) + 2;
        }
        return y;
    }

    /** Alto total del contenido para acotar el scroll. */
    private int contenidoTotal() { return 24 /*cabecera*/ + altoItem() + 12; }

    private void recalcularLayout() { desplazarAlEnfocado(); }

    /** Ajusta scrollY para que la zona enfocada quede en pantalla. */
    private void desplazarAlEnfocado() {
        if (item == null) return;
        int h = getHeight();
        int total = contenidoTotal();
        // When the content is shorter than the screen, maxScroll is clamped to 0 and no scrolling
        // happens.
        int maxScroll = total - h;
        if (maxScroll < 0) maxScroll = 0;
        int y = yZona(enfocadoZona);
        int alto = altoZona(enfocadoZona);
        // Scrolls as little as possible: it aligns the top when the zone is above the view and the
        // bottom when it is below. The final clamps win if the zone is taller than the screen.
        if (y < scrollY) scrollY = y;
        else if (y + alto > scrollY + h) scrollY = (y + alto) - h;
        if (scrollY > maxScroll) scrollY = maxScroll;
        if (scrollY < 0) scrollY = 0;
    }

    // --- acciones por zona -------------------------------------------------

    /** Abre la accion de la zona. `tx` se usa en la barra de audio para
     *  conmutar play/detener con un toque (-1 si es teclado). */
    private void ejecutar(int zona, int tx) {
        if (item == null || zona < 0) return;
        if (zona == ZONA_IMAGEN) abrirImagen();
        else if (zona == ZONA_TEXTO) abrirDetalle();
        else if (zona == ZONA_AUDIO) reproducirAudio(tx);
        else if (zona == ZONA_LIKE) darLike();
        else abrirComentarios();
    }

    /** Reproduce o detiene el audio via Reproductor. Con toque (tx >= 0) solo
     *  actua sobre los botones de la barra: detener o reproducir; con teclado
     *  reproduce o conmuta. Sin URL de audio abre el detalle. */
    private void reproducirAudio(int tx) {
        // These bar coordinates must match the ones dibujarZona uses for the audio zone, x =
        // MARGEN + 4 and width = screen width - 16, so the hit tests line up with the drawn
        // buttons.
        int bx = MARGEN + 4, bw = getWidth() - 2 * MARGEN - 8;
        if (tx >= 0 && AudioBarra.enDetener(tx, bx, bw)) { Reproductor.detener(); return; }
        // A tap on the audio bar that misses both buttons does nothing.
        if (tx >= 0 && !AudioBarra.enPlay(tx, bx, bw)) return;
        if (item.audioUrl.length() == 0) { abrirDetalle(); return; }
        Reproductor.reproducirOConmutar(item.audioUrl, C.AUDIO_URL_MIME);
    }

    private void abrirImagen() {
        mid.apilar(new VisorImagenPantalla(mid, item.tipo, item.id));
    }

    private void abrirDetalle() {
        mid.apilar(new DetallePantalla(mid, item));
    }

    private void abrirComentarios() {
        mid.apilar(new ComentariosPantalla(mid, item));
    }

    /** Toggle optimista del like + POST contra /like por tipo de item. */
    private void darLike() {
        final String ruta;
        if ("obra".equals(item.tipo)) ruta = "/nokia-api/obras/" + item.id + "/like";
        else if ("noticia".equals(item.tipo)) ruta = "/nokia-api/noticias/" + item.id + "/like";
        else ruta = "/nokia-api/posts/" + item.id + "/like";
        // The id and previous state are captured now, because item may point to a different object
        // by the time the error callback runs.
        final int idItem = item.id;
        final boolean estadoPrev = item.yaDilike;
        item.yaDilike = !item.yaDilike;
        // The optimistic update flips the flag and adjusts the count by one in the same direction.
        // For example, 5 likes and not liked becomes liked with 6.
        item.likes += item.yaDilike ? 1 : -1;
        repaint();
        Net.post(ruta, "", new Net.Callback() {
            public void ok(String c) { /* respuesta ignorada */ }
            public void err(String m) {
                // Revierte SOLO sobre el item que disparo el toggle.
                mid.getDisplay().callSerially(new Runnable() { public void run() { revLike(idItem, estadoPrev); } });
            }
        });
    }

    /** Revierte el like si el backend fallo, pero SOLO si el item actual es el
     *  mismo del que disparo el toggle (no corrompe si el usuario ya navego). */
    private void revLike(int idBuscado, boolean estadoPrev) {
        if (item != null && item.id == idBuscado) {
            item.yaDilike = estadoPrev;
            // This reapplies the same adjustment rule using the restored flag. For example, going
            // from liked with 6 back to not liked gives 5.
            item.likes += item.yaDilike ? 1 : -1;
        }
        repaint();
    }

    // --- input ------------------------------------------------------------

    protected void pointerPressed(int x, int y) {
        tocIniX = x; tocIniY = y; tocUltY = y;
        arrastrado = false; candidato = false;
        // Touch y is in screen space, so scrollY is added to convert it to content coordinates
        // before hit-testing.
        int z = zonaEn(x, y + scrollY);
        if (z >= 0) { candidato = true; candidatoZona = z; }
    }

    protected void pointerDragged(int x, int y) {
        int dy = tocUltY - y;
        // Movement must pass 12 px from the press point before it counts as a drag. Below that,
        // the release still fires the tap on the zone.
        if (!arrastrado && Math.abs(tocIniY - y) > UMBRAL_DRAG) arrastrado = true;
        if (arrastrado) {
            // dy is positive when the finger moves up, which increases scrollY and scrolls the
            // content up.
            scrollY += dy;
            int maxScroll = contenidoTotal() - getHeight();
            if (maxScroll < 0) maxScroll = 0;
            if (scrollY < 0) scrollY = 0;
            else if (scrollY > maxScroll) scrollY = maxScroll;
            tocUltY = y;
            long ahora = System.currentTimeMillis();
            // Repaints during a drag are throttled to at most one every 40 ms. The final frame
            // comes from the repaint in pointerReleased.
            if (ahora - ultRepaint >= MIN_REPAINT_MS) { repaint(); ultRepaint = ahora; }
        }
    }

    protected void pointerReleased(int x, int y) {
        // The action uses the press x rather than the release x, so the audio bar buttons are
        // judged where the finger first landed.
        if (!arrastrado && candidato) ejecutar(candidatoZona, tocIniX);
        candidato = false;
        repaint();
    }

    private int zonaEn(int x, int yAbs) {
        if (item == null) return -1;
        for (int i = 0; i < ZONAS.length; i++) {
            int z = ZONAS[i];
            if (!tieneZona(z)) continue;
            int y = yZona(z), alto = altoZona(z);
            if (yAbs >= y && yAbs < y + alto) return z;
        }
        return -1;
    }

    protected void keyPressed(int keyCode) {
        int ga = getGameAction(keyCode);
        // The parameter is the raw key code. It is tested both as a game action and directly
        // against the number keys 2, 8 and 5.
        if (ga == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
            moverEnfoque(-1);
        } else if (ga == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
            moverEnfoque(1);
        } else if (ga == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
            ejecutar(enfocadoZona, -1);
        }
    }

    /** Mueve el foco entre zonas visibles y reajusta el scroll. dir=-1 (arriba) /
     *  +1 (abajo). Si se sale por arriba queda el foco en la primera zona;
     *  abajo, en la ultima. */
    private void moverEnfoque(int dir) {
        if (item == null) return;
        if (dir > 0) {
            int sig = siguienteZona(enfocadoZona);
            if (sig >= 0) enfocadoZona = sig;
        } else {
            int ant = anteriorZona(enfocadoZona);
            if (ant >= 0) enfocadoZona = ant;
        }
        desplazarAlEnfocado();
        repaint();
    }

    // --- pintura ----------------------------------------------------------

    private String tituloCabecera() {
        if (item == null) return I18n.t("comun.cargando");
        if ("obra".equals(item.tipo)) return I18n.t("unico.obra");
        if ("noticia".equals(item.tipo)) return I18n.t("unico.noticia");
        return I18n.t("unico.post");
    }

    /** Cuerpo a mostrar: el titulo del item (vacio si no tiene). */
    private String textoPreview() {
        // Both branches return item.titulo, so the preview text is always the title.
        if ("obra".equals(item.tipo)) return item.titulo.length() > 0 ? item.titulo : "";
        return item.titulo;
    }

    private void wrapDe() {
        int ancho = anchoTexto();
        // Re-wrapping happens only when the text width changes, for example after a screen
        // rotation, and the result is cached in the item.
        if (item.anchoWrap != ancho) {
            item.lineasTitulo = Utiles.envolver(item.titulo, F_TITULO, ancho);
            item.lineasPreview = Utiles.envolver(textoPreview(), F_TEXTO, ancho);
            item.anchoWrap = ancho;
        }
    }

    protected void paint(Graphics g) {
        int w = getWidth(), h = getHeight();
        g.setColor(C.CREMA); g.fillRect(0, 0, w, h);

        // Cabecera fija.
        g.setColor(C.GRIS);
        g.drawString(tituloCabecera(), w / 2, 12, Graphics.TOP | Graphics.HCENTER);

        if (item == null) { dibujarLoader(g, w, h); return; }

        for (int i = 0; i < ZONAS.length; i++) {
            int z = ZONAS[i];
            if (!tieneZona(z)) continue;
            // Zones are drawn in content coordinates shifted by scrollY, so they can scroll under
            // the fixed header.
            int y = yZona(z) - scrollY;
            int alto = altoZona(z);
            if (z == enfocadoZona) {
                g.setColor(AZUL_FOCO);
                g.drawRoundRect(MARGEN - 1, y - 1, w - 2 * MARGEN + 2, alto + 2, 8, 8);
            }
            dibujarZona(g, z, MARGEN, y, w, alto);
        }
    }

    private void dibujarZona(Graphics g, int z, int x, int y, int w, int alto) {
        int anchoTarjeta = w - 2 * MARGEN;
        int anchoPantalla = getWidth();
        if (z == ZONA_IMAGEN) {
            g.setColor(C.BLANCO);
            g.fillRoundRect(x, y, anchoTarjeta, alto, 8, 8);
            if (img != null) {
                // The image is centred inside the card's 4 px inner padding and clamped to the
                // left and top edges if it is larger than the available space.
                int ix = x + 4 + (anchoTarjeta - 2 * 4 - img.getWidth()) / 2;
                if (ix < x + 4) ix = x + 4;
                int iy = y + 2 + (alto - 4 - img.getHeight()) / 2;
                if (iy < y + 2) iy = y + 2;
                g.drawImage(img, ix, iy, Graphics.LEFT | Graphics.TOP);
            } else {
                g.setColor(C.GRIS);
                g.setFont(F_PIE);
                g.drawString(I18n.t("comun.cargando"), 10, y + alto / 2 - 6, Graphics.LEFT | Graphics.TOP);
            }
            // Hint de que el toque abre el visor completo.
            g.setColor(C.GRIS);
            g.setFont(F_PIE);
            g.drawString(I18n.t("feed.verImagen"), anchoPantalla - MARGEN - 4, y + alto - 6,
                         Graphics.RIGHT | Graphics.BOTTOM);
        } else if (z == ZONA_TEXTO) {
            wrapDe();
            g.setColor(C.BLANCO);
            g.fillRoundRect(x, y, anchoTarjeta, alto, 8, 8);
            int inner = x + 6;
            int yTxt = y + 4;
            // Pill de identidad (salvo noticia).
            if (!"noticia".equals(item.tipo)) {
                String pill = item.autorNombre.length() > 0 ? item.autorNombre : item.tipo;
                int pw = F_AUTOR.stringWidth(pill) + 10;
                if (pw > anchoTarjeta - 6) pw = anchoTarjeta - 6;
                g.setColor(C.TURQUESA);
                g.fillRoundRect(inner, y + 2, pw, F_AUTOR.getHeight() + 4, 8, 8);
                g.setColor(C.BLANCO);
                g.setFont(F_AUTOR);
                g.drawString(pill, inner + 5, y + 2 + 2, Graphics.LEFT | Graphics.TOP);
            } else {
                // Nombre del autor (o tipo) en gris.
                g.setColor(C.GRIS);
                g.setFont(F_AUTOR);
                g.drawString(item.autorNombre.length() > 0 ? item.autorNombre : item.tipo,
                             10, yTxt, Graphics.LEFT | Graphics.TOP);
            }
            yTxt += F_AUTOR.getHeight() + 2;
            // Titulo opcional.
            if (item.titulo.length() > 0) {
                g.setColor(C.NEGRO);
                g.setFont(F_TITULO);
                // Only the first line of the title is drawn, whatever its wrapped length.
                for (int i = 0; i < item.lineasTitulo.length && i < 1; i++) {
                    g.drawString(item.lineasTitulo[i], 10, yTxt, Graphics.LEFT | Graphics.TOP);
                    yTxt += F_TITULO.getHeight() + 1;
                }
                yTxt += 2;
            }
            // Cuerpo en lineas (preview truncado si hace falta).
            g.setColor(C.NEGRO);
            g.setFont(F_TEXTO);
            int maxL = Math.min(MAX_LINEAS_TEXTO, item.lineasPreview.length);
            for (int i = 0; i < maxL; i++) {
                g.drawString(item.lineasPreview[i], 10, yTxt, Graphics.LEFT | Graphics.TOP);
                yTxt += F_TEXTO.getHeight() + 1;
            }
            if (item.lineasPreview.length > maxL) {
                g.setColor(C.NARANJA);
                g.setFont(F_PIE);
                g.drawString(I18n.t("comun.verMas"), 10, yTxt + 2, Graphics.LEFT | Graphics.TOP);
            }
        } else if (z == ZONA_AUDIO) {
            int bx = x + 4, bw = anchoTarjeta - 2 * 4;
            g.setColor(C.NEGRO);
            g.fillRoundRect(bx, y, bw, alto, 8, 8);
            AudioBarra.dibujar(g, F_PIE, bx, y, bw, alto, Reproductor.estadoUrl(item.audioUrl));
        } else if (z == ZONA_LIKE) {
            // Like: corazon + contador.
            g.setColor(C.BLANCO);
            // The like and comment zones share one vertical slot in the layout. Like uses the left
            // half of the card and comments use the right half, but a tap on either half goes to
            // the like zone because it comes first in zonaEn.
            g.fillRoundRect(x, y, (anchoTarjeta)/2, alto, 8, 8);
            String lk = item.yaDilike ? "\u2665 " : "\u2661 ";
            g.setColor(item.yaDilike ? C.NARANJA : C.GRIS);
            g.setFont(F_PIE);
            g.drawString(lk + item.likes, x + 6, y + (alto - F_PIE.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
        } else {
            // Comentarios: "\u25C9 N comentarios".
            g.setColor(C.BLANCO);
            g.fillRoundRect(x + anchoTarjeta/2, y, (anchoTarjeta)/2, alto, 8, 8);
            g.setColor(C.GRIS);
            g.setFont(F_PIE);
            g.drawString("\u25C9 " + item.comentarios + " " + I18n.t("feed.comentarios"),
                         x + anchoTarjeta/2 + 6, y + (alto - F_PIE.getHeight()) / 2,
                         Graphics.LEFT | Graphics.TOP);
        }
    }

    private void aviso(String texto) {
        Alert a = new Alert("Obmetix", texto, null, null);
        a.setTimeout(1500);
        mid.getDisplay().setCurrent(a, this);
    }

    /** Loader: texto animado + barra de progreso. */
    private void dibujarLoader(Graphics g, int w, int h) {
        String etiqueta = I18n.t("comun.cargando");
        // Quita puntos suspensivos previos para animar.
        while (etiqueta.length() > 0 && etiqueta.charAt(etiqueta.length() - 1) == '.')
            etiqueta = etiqueta.substring(0, etiqueta.length() - 1);
        int paso = (int) ((System.currentTimeMillis() / 350) % 4);
        StringBuffer sb = new StringBuffer(etiqueta);
        for (int i = 0; i < 3; i++) sb.append(i < paso ? "." : " ");
        g.setFont(F_PIE);
        g.setColor(C.GRIS);
        g.drawString(sb.toString(), w / 2, h / 2 - 16, Graphics.HCENTER | Graphics.TOP);

        // Barra de progreso (relleno que avanza y reinicia).
        int bw = 100, bh = 6;
        int bx = (w - bw) / 2, by = h / 2 + 4;
        g.setColor(C.GRIS);
        g.drawRoundRect(bx - 1, by - 1, bw + 2, bh + 2, 3, 3);
        // The fill width cycles from 0 to 100 px, advancing 1 px every 160 ms, in step with the
        // animator's repaint interval.
        int prog = (int) ((System.currentTimeMillis() / 160) % (bw + 1));
        g.setColor(C.NARANJA);
        g.fillRoundRect(bx, by, prog, bh, 2, 2);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == cmdVolver) mid.volver();
    }
}
