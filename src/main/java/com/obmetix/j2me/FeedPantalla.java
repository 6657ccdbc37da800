package com.obmetix.j2me;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Feed paginado por CURSOR (/feed), VERTICAL con ZONAS: cada publicacion se
 * fragmenta en zonas y el foco salta entre zonas salteando las vacias.
 * Soporta TECLADO y TACTIL a la vez (zonas hit-testable).
 */
public class FeedPantalla extends Canvas implements CommandListener {
    /** Maximo de items que se mantienen cargados; al pasarlo se podan los mas viejos. */
    private static final int VENTANA_MAX = 3;

    private final ObmetixMidlet mid;
    private final Vector items = new Vector(); // Elemento
    private final Vector imgs = new Vector();

    private String cursor = null;
    private boolean hasMore = true;
    private boolean cargando;
    private boolean cargandoMas;
    private boolean subirAlCargar; // al terminar "Ver mas", volver al primer item

    private int scrollY;
    private int enfocadoIdx = 0;   // item enfocado; -1 = fila "Ver mas"
    private int enfocadoZona = 0;  // zona enfocada dentro del item

    private int tocIniX, tocIniY, tocUltY;
    private boolean arrastrado, candidatoItem;
    private int candidatoIdx, candidatoZona;

    private long ultRepaint = 0L;
    private static final long MIN_REPAINT_MS = 40L;
    private static final int UMBRAL_DRAG = 12;
    private static final int MARGEN = 4; // achica y margina la tarjeta

    // layout por zona
    private static final int H_IMAGEN = 100;
    private static final int H_AUDIO = 26;  // barra de progreso (audio)
    private static final int H_PIE = 20;

    private static final Font F_AUTOR = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private static final Font F_TITULO = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private static final Font F_TEXTO = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static final Font F_PIE = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    // azul del marco de foco
    private static final int AZUL_FOCO = C.AZUL;

    private static final int MAX_LINEAS_TEXTO = 4;

    // zonas de cada item, en orden de dibujo
    private static final int[] ZONAS = {
            0, 1, 2, 3, 4, 5
    };
    private static final int ZONA_IMAGEN = 0;
    private static final int ZONA_AUTOR = 1;
    private static final int ZONA_TEXTO = 2;
    private static final int ZONA_AUDIO = 3;
    private static final int ZONA_LIKE = 4;
    private static final int ZONA_COMENTARIOS = 5;

    // comandos: publicar y volver
    private final Command cmdPublicar = new Command(I18n.t("feed.nuevoPost"), Command.SCREEN, 1);
    private final Command cmdVolver = new Command(I18n.t("comun.atras"), Command.BACK, 0);

    public FeedPantalla(ObmetixMidlet mid) {
        this.mid = mid;
        setFullScreenMode(false);
        addCommand(cmdPublicar);
        addCommand(cmdVolver);
        setCommandListener(this);
        cargarPagina();
    }

    // ───────────────────────── paginado por cursor ─────────────────────────

    /** Carga la pagina actual reemplazando los items cargados. */
    private void cargarPagina() {
        // This is a single-flight guard. While a page or "Ver mas" load is in progress, further
        // requests are dropped rather than queued.
        if (cargando) return;
        cargando = true;
        // feedback inmediato ANTES del GET.
        repaint();
        // Each page asks for three items with images sized for a 240-wide view; the cursor is sent
        // only once the server has returned one, so the first call fetches the head of the feed.
        String path = "/nokia-api/feed?limite=" + C.LIMITE_FEED + "&img=" + C.IMG_FEED;
        if (cursor != null && cursor.length() > 0) path += "&cursor=" + Utiles.encode(cursor);
        Net.get(path, new Net.Callback() {
            public void ok(final String cuerpo) {
                // Network callbacks arrive off the UI thread, so every change to items, imgs,
                // scroll and focus is posted through callSerially to run on the event thread.
                mid.getDisplay().callSerially(new Runnable() {
                    public void run() {
                        Object json = null; Object lista = null; Vector arr = null;
                        try {
                            json = Json.parse(cuerpo);
                            lista = Json.get(json, "items");
                            if (lista instanceof Vector) {
                                arr = (Vector) lista;
                                // The page replaces the list only when "items" is really an array.
                                // A malformed body leaves the current items on screen and shows
                                // the network alert.
                                items.removeAllElements(); imgs.removeAllElements();
                                for (int i = 0; i < arr.size(); i++) {
                                    items.addElement(Elemento.deJson(arr.elementAt(i)));
                                    // imgs is kept index-aligned with items: one null slot per
                                    // item, filled later by the image loader.
                                    imgs.addElement(null);
                                }
                                cursor = Json.str(Json.get(json, "next_cursor"), null);
                                hasMore = Json.booleano(Json.get(json, "has_more"), false);
                                scrollY = 0; enfocadoIdx = 0;
                                { int z = primeraZona(0); enfocadoZona = (z >= 0) ? z : ZONA_AUDIO; }
                                recalcularLayout();
                                preVisualizarImagenes();
                            }
                        } catch (Exception e) { aviso(I18n.t("comun.errorRed")); }
                        json = null; lista = null; arr = null;
                        System.gc(); // liberar lo de la carga anterior
                        // cargando is cleared on every path, including a parse failure, so the
                        // next load is never blocked by a bad response.
                        cargando = false; repaint();
                    }
                });
            }
            public void err(String m) {
                mid.getDisplay().callSerially(new Runnable() { public void run() {
                    cargando = false; aviso(I18n.t("comun.errorRed"));
                } });
            }
        });
    }

    /** "Ver mas"/fin-de-scroll -> agrega la SIGUIENTE PAGINA y poda los items
     *  mas viejos que pasen VENTANA_MAX. */
    private void cargarMas() {
        // A load needs no other load in flight and a server that reported more. The has_more flag
        // is kept from the last valid page.
        if (cargando || cargandoMas || !hasMore) return;
        // cargando is also raised here so that cargarPagina and the drag-to-bottom trigger both
        // see a load in progress.
        cargandoMas = true; cargando = true;
        repaint(); // feedback inmediato
        String path = "/nokia-api/feed?limite=" + C.LIMITE_FEED + "&img=" + C.IMG_FEED;
        if (cursor != null && cursor.length() > 0) path += "&cursor=" + Utiles.encode(cursor);
        Net.get(path, new Net.Callback() {
            public void ok(final String cuerpo) {
                mid.getDisplay().callSerially(new Runnable() {
                    public void run() {
                        Object json = null; Object lista = null; Vector arr = null;
                        boolean reemplazado = false;
                        try {
                            json = Json.parse(cuerpo);
                            lista = Json.get(json, "items");
                            if (lista instanceof Vector) {
                                arr = (Vector) lista;
                                for (int i = 0; i < arr.size(); i++) {
                                    items.addElement(Elemento.deJson(arr.elementAt(i)));
                                    imgs.addElement(null);
                                }
                                cursor = Json.str(Json.get(json, "next_cursor"), null);
                                hasMore = Json.booleano(Json.get(json, "has_more"), false);
                                // Trimming runs after appending. For example, with 3 items held
                                // and 3 new ones appended, 6 minus VENTANA_MAX 3 leaves 3 to drop
                                // from the front.
                                podarVentana(VENTANA_MAX); // conserva todo si <= VENTANA_MAX
                                reemplazado = true;
                                // Only a tap or key on "Ver mas" sets subirAlCargar. A load
                                // triggered by dragging keeps the current scroll and focus.
                                if (subirAlCargar) { // pedido desde "Ver mas": volver al ITEM 0
                                    subirAlCargar = false;
                                    scrollY = 0; enfocadoIdx = 0;
                                    { int z = primeraZona(0); enfocadoZona = (z >= 0) ? z : ZONA_AUDIO; }
                                }
                                recalcularLayout();
                                preVisualizarImagenes();
                            }
                        } catch (Exception e) { aviso(I18n.t("comun.errorRed")); }
                        // gc SOLO si llego una pagina valida
                        if (reemplazado) { json = null; lista = null; arr = null; System.gc(); }
                        // Both flags are cleared together because cargarMas raised both.
                        cargandoMas = false; cargando = false; repaint();
                    }
                });
            }
            public void err(String m) {
                mid.getDisplay().callSerially(new Runnable() { public void run() {
                    cargandoMas = false; cargando = false; aviso(I18n.t("comun.errorRed"));
                } });
            }
        });
    }

    // proximo indice a revisar por el cargador de imagenes
    private int cargadorPos;

    /** Arranca el cargador de imagenes en segundo plano si no hay uno corriendo. */
    private boolean cargadorActivo;
    private void preVisualizarImagenes() {
        // At most one loader thread runs at a time. A call made while one is running does not
        // restart it at index 0; that loader just continues with the list as it now stands.
        if (cargadorActivo) return;          // ya hay un cargador: siga solo
        cargadorActivo = true;
        cargadorPos = 0;
        hiloImagenes();
    }

    /** Cargador serie: descarga las imagenes de a una, solo cerca de lo visible;
     *  al llegar a un item lejano termina. */
    private void hiloImagenes() {
        new Thread(new Runnable() { public void run() {
            // The list is read directly from this background thread. The loop re-reads
            // items.size() on every pass, so appended or trimmed items are noticed.
            while (cargadorPos < items.size()) {
                final int idx = cargadorPos; cargadorPos++;
                final Elemento e;
                try {
                    e = (Elemento) items.elementAt(idx);
                    // Items that already have an image or have no image URL are skipped without a
                    // network request.
                    if (imgs.elementAt(idx) != null || e.imagenUrl.length() == 0) continue;
                } catch (ArrayIndexOutOfBoundsException fuera) { break; } // la lista se acorto
                int vis = primerVisible();
                if (vis < 0) continue;
                // Only the first visible item and the two after it are fetched. Reaching one
                // further down ends the loop, and a later page load starts a fresh pass.
                if (idx > vis + 2) { cargadorPos = items.size(); break; } // lejos: salir
                try {
                    // The width matches the image zone's inner width (8 px margin each side). The
                    // height of 96 leaves 2 px of padding inside the 100 px zone.
                    final Image fin = Utiles.ajustar(Red.imagenGet(e.imagenUrl),
                            getWidth() - 8 - 8, 96);
                    mid.getDisplay().callSerially(new Runnable() { public void run() {
                        // Trimming may have shortened the list since the download began, so a slot
                        // is written only if that index still exists.
                        if (idx < imgs.size()) { imgs.setElementAt(fin, idx); repaint(); }
                    } });
                } catch (Exception ex) { /* sin imagen: sigue con la proxima */ }
            }
            // The flag is released only when the thread ends, so the next preVisualizarImagenes
            // call can start a new loader.
            cargadorActivo = false; // salir => el "cargador activo" queda libre
        } }).start();
    }

    // ─────────────────────── zonas / geometria ───────────────────────

    private boolean tieneZona(int idx, int zona) {
        if (idx < 0 || idx >= items.size()) return false;
        Elemento e = (Elemento) items.elementAt(idx);
        // Like, comments and text always exist. Image, author and audio depend on the item's data.
        if (zona == ZONA_IMAGEN) return e.imagenUrl.length() > 0;
        // el texto SIEMPRE es enfocable
        if (zona == ZONA_TEXTO)  return true;
        if (zona == ZONA_AUDIO)  return e.tieneAudio;
        if (zona == ZONA_AUTOR)  // solo tiene perfil (mostrar + abrir) si es post/obra con autor real
                return ("post".equals(e.tipo) || "obra".equals(e.tipo)) && e.autorId > 0;
        return true;             // like y comentarios siempre
    }

    private int altoZona(int idx, int zona) {
        if (!tieneZona(idx, zona)) return 0;
        Elemento e = (Elemento) items.elementAt(idx);
        if (zona == ZONA_IMAGEN) return H_IMAGEN;
        if (zona == ZONA_TEXTO) {
            wrapDe(e);
            // Text height is 6 top padding, plus the title height + 4 when there is a title, plus
            // each preview line (capped at 4) at font height + 2, plus 5 bottom padding. For
            // example, with title font 16, text font 12 and 3 lines: 6+20+42+5 = 73.
            int h = 6 + (e.titulo.length() > 0 ? (F_TITULO.getHeight() + 4) : 0);
            int nl = Math.min(MAX_LINEAS_TEXTO, e.lineasPreview.length);
            return h + nl * (F_TEXTO.getHeight() + 2) + 5;
        }
        if (zona == ZONA_AUDIO) return H_AUDIO;
        if (zona == ZONA_AUTOR) return F_AUTOR.getHeight() + 6; // etiqueta compacta
        return H_PIE; // like / comentarios
    }

    private int altoItem(int idx) {
        if (idx >= items.size()) return 0;
        // Each item carries 2 px of top spacing, and each present zone adds its height plus a 2 px
        // gap. yZona must use the same sums so that hit tests match drawing.
        int h = 2;
        for (int z = 0; z < ZONAS.length; z++)
            if (tieneZona(idx, z)) h += altoZona(idx, z) + 2;
        return h;
    }

    private int yZona(int idx, int zona) {
        // Content starts 24 px down to leave room for the "feed" header drawn in paint.
        int y = 24;
        for (int i = 0; i < idx; i++) y += altoItem(i);
        for (int z = 0; z < zona; z++) if (tieneZona(idx, z)) y += altoZona(idx, z) + 2;
        return y;
    }

    private int contenidoTotal() {
        int h = 24;
        for (int i = 0; i < items.size(); i++) h += altoItem(i);
        // The extra 30 px is the "Ver mas" footer row, which is always reserved even when nothing
        // more is available.
        return h + 30; // fila "Ver mas" persistente al pie
    }

    private void recalcularLayout() {
        // With no items, focus and scroll are left unchanged.
        if (items.size() == 0) return;
        // ajusta el indice enfocado al rango y lo lleva a su primera zona
        if (enfocadoIdx >= items.size()) enfocadoIdx = items.size() - 1;
        int f = primeraZona(enfocadoIdx);
        enfocadoZona = (f >= 0) ? f : ZONA_AUDIO;
        desplazarAlEnfocado();
    }

    /** Desaloja los items MAS VIEJOS que pasen el tope y corrige scroll y foco. */
    private void podarVentana(int tope) {
        int sobran = items.size() - tope;
        if (sobran <= 0) return; // dentro del tope -> nada que podar
        int alto = 0;
        // Heights are summed before removal because yZona and altoItem depend on the indices, and
        // those shift once the front items are removed.
        for (int i = 0; i < sobran; i++) alto += altoItem(i);
        for (int i = 0; i < sobran; i++) { items.removeElementAt(0); imgs.removeElementAt(0); }
        scrollY -= alto; // compensar: lo ya visto no se mueve justo por el reflow
        if (scrollY < 0) scrollY = 0;
        // baja el foco junto con el scroll; si el foco estaba en "Ver mas" (-1) se queda
        if (enfocadoIdx > 0) { enfocadoIdx -= sobran; if (enfocadoIdx < 0) enfocadoIdx = 0; }
        recalcularLayout();
        repaint();
    }

    /** Primer item con ALGO visible (su borde inferior por debajo del scroll). */
    private int primerVisible() {
        if (items.size() == 0) return -1;
        for (int i = 0; i < items.size(); i++)
            if (altoItem(i) != 0 && yZona(i, ZONA_IMAGEN) + altoItem(i) > scrollY)
                return i;
        return items.size() - 1;
    }

    private int primeraZona(int idx) {
        for (int z = 0; z < ZONAS.length; z++) if (tieneZona(idx, z)) return z;
        return -1;
    }

    private int siguienteZona(int idx, int zona) {
        for (int z = zona + 1; z < ZONAS.length; z++) if (tieneZona(idx, z)) return z;
        return -1;
    }

    private int anteriorZona(int idx, int zona) {
        for (int z = zona - 1; z >= 0; z--) if (tieneZona(idx, z)) return z;
        return -1;
    }

    // ─────────────────────── foco y scroll ───────────────────────

    private void moverEnfoque(int dir) {
        if (items.size() == 0) return;
        // si el foco esta en "Ver mas" (-1) solo se mueve hacia arriba
        if (enfocadoIdx == -1 && dir > 0) return;
        int i = enfocadoIdx, z = enfocadoZona;
        if (dir > 0) {
            int s = siguienteZona(i, z);
            if (s >= 0) { enfocadoZona = s; }
            else {
                int n = i + 1;
                while (n < items.size() && altoItem(n) == 0) n++; // salta 100% vacios
                if (n < items.size()) { enfocadoIdx = n; { int fz = primeraZona(n); enfocadoZona = (fz >= 0) ? fz : ZONA_AUDIO; } }
                else { enfocadoIdx = -1; enfocadoZona = -1; } // al final -> "Ver mas"
            }
        } else {
            int a = anteriorZona(i, z);
            if (a >= 0) { enfocadoZona = a; }
            else {
                int n = i - 1;
                while (n >= 0 && altoItem(n) == 0) n--;
                if (n >= 0) {
                    int az = -1;
                    // Moving up into an earlier item lands on that item's last existing zone,
                    // which mirrors moving down onto the first zone.
                    for (int k = ZONAS.length - 1; k >= 0; k--) if (tieneZona(n, k)) { az = k; break; }
                    enfocadoIdx = n; enfocadoZona = (az >= 0) ? az : ZONA_AUDIO;
                } else if (enfocadoIdx == -1 && items.size() > 0) {
                    // arriba desde "Ver mas" -> ultima zona del ultimo item
                    int last = items.size() - 1, az = -1;
                    for (int k = ZONAS.length - 1; k >= 0; k--) if (tieneZona(last, k)) { az = k; break; }
                    enfocadoIdx = last; enfocadoZona = (az >= 0) ? az : ZONA_AUDIO;
                }
            }
        }
        desplazarAlEnfocado();
        repaint();
    }

    private void desplazarAlEnfocado() {
        if (items.size() == 0) return;
        int alto = getHeight();
        if (enfocadoIdx == -1) { // "Ver mas" -> bajar al final
            // Focus on "Ver mas" scrolls to the very bottom, clamped at 0 when the content is
            // shorter than the screen.
            int p = contenidoTotal() - alto; if (p < 0) p = 0;
            scrollY = p; return;
        }
        int y = yZona(enfocadoIdx, enfocadoZona);
        int zh = altoZona(enfocadoIdx, enfocadoZona);
        int maxScroll = contenidoTotal() - alto; if (maxScroll < 0) maxScroll = 0;
        // Scrolling is minimal: the view moves only enough to bring the whole focused zone into
        // view, then it is clamped to the valid range.
        if (y < scrollY)                scrollY = y;                 // sube para mostrar la zona arriba
        else if (y + zh > scrollY + alto) scrollY = y + zh - alto;   // baja lo justo para mostrarla
        if (scrollY > maxScroll) scrollY = maxScroll;
        if (scrollY < 0) scrollY = 0;
    }

    // ─────────────────────── ejecutar foco ───────────────────────

    private void ejecutar(int idx, int zona, int px) {
        // -1 is the "Ver mas" row. The request also asks that, once loaded, the view returns to
        // the top item.
        if (idx == -1) { subirAlCargar = true; cargarMas(); return; } // "Ver mas" (sube al cargar)
        if (idx >= items.size()) return;
        Elemento e = (Elemento) items.elementAt(idx);
        if      (zona == ZONA_IMAGEN)      abrirImagen(idx);
        else if (zona == ZONA_TEXTO) abrirDetalle(idx);
        else if (zona == ZONA_AUDIO)  reproducirAudio(e, px);
        else if (zona == ZONA_LIKE)        darLike(idx);
        else if (zona == ZONA_AUTOR)       { // el autor -> su perfil
            if (e.autorId > 0) mid.apilar(new PerfilPantalla(mid, e.autorId, e.autorUsername));
        }
        else                               abrirComentarios(idx);
    }

    /** Audio inline via Reproductor (play/stop por toque de barra; px = -1 desde teclado). */
    private void reproducirAudio(Elemento e, int px) {
        int x = 8, w = getWidth() - 8 - 8;
        // tocar el boton de detener corta la reproduccion
        if (px >= 0 && AudioBarra.enDetener(px, x, w)) { Reproductor.detener(); return; }
        // un toque fuera del boton de play no hace nada
        if (px >= 0 && !AudioBarra.enPlay(px, x, w)) return;
        // An item flagged with audio but with no URL opens the detail screen instead.
        if (e.audioUrl.length() == 0) { abrirDetalle(indiceDe(e)); return; }
        Reproductor.reproducirOConmutar(e.audioUrl, C.AUDIO_URL_MIME);
    }

    private int indiceDe(Elemento e) {
        for (int i = 0; i < items.size(); i++) if (items.elementAt(i) == e) return i;
        return -1;
    }

    private void abrirImagen(int idx) {
        Elemento e = (Elemento) items.elementAt(idx);
        mid.apilar(new VisorImagenPantalla(mid, e.tipo, e.id));
    }

    private void abrirDetalle(int idx) {
        Elemento e = (Elemento) items.elementAt(idx);
        mid.apilar(new DetallePantalla(mid, e));
    }

    private void abrirComentarios(int idx) {
        Elemento e = (Elemento) items.elementAt(idx);
        mid.apilar(new ComentariosPantalla(mid, e));
    }

    /**
     * Like optimista: cambia el estado al instante y, si el POST falla, lo revierte
     * (yaDilike/likes). La URL depende del tipo (posts/noticias/obras).
     */
    private void darLike(final int idx) {
        final Elemento e = (Elemento) items.elementAt(idx);
        String base;
        if ("obra".equals(e.tipo)) base = "/nokia-api/obras/";
        else if ("noticia".equals(e.tipo)) base = "/nokia-api/noticias/";
        else base = "/nokia-api/posts/";
        final String url = base + e.id + "/like";
        // The id is captured so that a late failure can tell whether the slot at idx still holds
        // the same item after paging or trimming.
        final int idLike = e.id;
        final boolean estadoInicial = e.yaDilike;
        e.yaDilike = !e.yaDilike;
        // The count moves with the toggle: +1 when liking and -1 when unliking. A successful
        // response does not re-sync it with the server.
        e.likes += e.yaDilike ? 1 : -1;
        repaint(); // feedback inmediato
        Net.post(url, "", new Net.Callback() {
            public void ok(String r) {} // el estado optimista queda (count aproximado)

            public void err(String m) {
                // revert sobre el item por id (la lista pudo cambiar)
                mid.getDisplay().callSerially(new Runnable() { public void run() {
                    revLike(idx, idLike, estadoInicial);
                } });
            }
        });
    }

    /** Revierte el like UNICAMENTE si el item sigue siendo el mismo. */
    private void revLike(int idx, int idLikeEsperado, boolean yaDilikeInicial) {
        Elemento el = (Elemento) items.elementAt(idx);
        if (el.id == idLikeEsperado) {
            // Restoring the original state and applying the same rule as darLike reverses the
            // optimistic change exactly. A different item now at that index is left untouched.
            el.yaDilike = yaDilikeInicial;
            el.likes += el.yaDilike ? 1 : -1;
        }
        repaint();
    }

    // ─────────────────────── input TACTIL ───────────────────────

    protected void pointerPressed(int x, int y) {
        tocIniX = x; tocIniY = y; tocUltY = y;
        arrastrado = false;
        candidatoItem = false;
        // scrollY is added so that the hit test works in content coordinates, which are what yZona
        // uses.
        int[] hit = zonaEn(x, y + scrollY);
        if (hit != null) { candidatoItem = true; candidatoIdx = hit[0]; candidatoZona = hit[1]; }
    }

    protected void pointerDragged(int x, int y) {
        // Positive dy means the finger moved up, so content scrolls down.
        int dy = tocUltY - y;
        // The gesture counts as a drag only after moving more than 12 px from the press point;
        // below that it stays a tap.
        if (!arrastrado && Math.abs(tocIniY - y) > UMBRAL_DRAG) arrastrado = true;
        if (arrastrado) {
            scrollY += dy;
            int maxS = contenidoTotal() - getHeight(); if (maxS < 0) maxS = 0;
            if (scrollY < 0) scrollY = 0; else if (scrollY > maxS) scrollY = maxS;
            tocUltY = y;
            long ahora = System.currentTimeMillis();
            // Repaints during a drag are throttled to one every 40 ms.
            if (ahora - ultRepaint >= MIN_REPAINT_MS) { repaint(); ultRepaint = ahora; }
            // bajar llegando casi al fondo -> cargar la siguiente pagina sola
            if (scrollY >= maxS - 5 && hasMore && !cargando) cargarMas();
        }
    }

    protected void pointerReleased(int x, int y) {
        // The press x position is used so that the audio bar can tell whether the play or stop
        // area was hit.
        if (!arrastrado && candidatoItem) ejecutar(candidatoIdx, candidatoZona, tocIniX);
        else if (arrastrado) {
            // despues del scroll el FOCO salta al primer item visible
            int v = primerVisible();
            if (v >= 0) { enfocadoIdx = v; int fz = primeraZona(v); enfocadoZona = (fz >= 0) ? fz : ZONA_AUDIO; }
        }
        candidatoItem = false;
        repaint();
    }

    /** Hit test: Y absoluta -> [itemIdx, zona], o null. Los huecos entre zonas no se enganchan. */
    private int[] zonaEn(int x, int y) {
        // fila "Ver mas" persistente al pie
        int vy = contenidoTotal() - H_PIE - 6;
        if (y >= vy && y < vy + H_PIE + 6 && hasMore && !cargando) return new int[] { -1, -1 };
        for (int i = 0; i < items.size(); i++) {
            if (altoItem(i) == 0) continue;
            for (int z = 0; z < ZONAS.length; z++) {
                if (!tieneZona(i, z)) continue;
                int top = yZona(i, z);
                // The 2 px gaps between zones fall outside every range, so a tap there selects
                // nothing.
                if (y >= top && y < top + altoZona(i, z)) return new int[] { i, z };
            }
        }
        return null;
    }

    // ─────────────────────── input TECLADO ───────────────────────

    protected void keyPressed(int code) {
        int a = getGameAction(code);
        if (a == Canvas.UP || code == Canvas.KEY_NUM2) {
            moverEnfoque(-1);
        } else if (a == Canvas.DOWN || code == Canvas.KEY_NUM8) {
            moverEnfoque(1);
        } else if (a == Canvas.FIRE || code == Canvas.KEY_NUM5) {
            // Confirming does nothing on an empty list, because there is nothing to focus.
            if (items.size() > 0) ejecutar(enfocadoIdx, enfocadoZona, -1); // DPAD/5 = confirmar
        }
        // otras teclas: sin accion. Atras/Menu por commandAction
    }

    // Mientras la pantalla esta visible, el Reproductor pide repintar para
    // actualizar la barra de audio; se engancha en showNotify y se libera en hideNotify.
    protected void showNotify() {
        // The refresh callback may fire from the player's thread, so the repaint is posted to the
        // UI thread.
        Reproductor.setRefresco(this, new Runnable() {
            public void run() {
                mid.getDisplay().callSerially(new Runnable() { public void run() { repaint(); } });
            }
        });
    }

    protected void hideNotify() {
        Reproductor.quitarRefresco(this);
    }

    // ─────────────────────── texto preview ───────────────────────

    private String textoPreview(Elemento e) {
        if ("obra".equals(e.tipo))
            return e.titulo.length() > 0 ? e.titulo : "";
        return e.titulo;
    }

    private int anchoTexto() { return getWidth() - MARGEN - MARGEN - 12; }

    private void wrapDe(Elemento e) {
        int w = anchoTexto();
        // Text is re-wrapped only when the available width changes, for example on rotation.
        // Otherwise the cached lines on the Elemento are reused.
        if (e.anchoWrap != w) {
            e.lineasTitulo = Utiles.envolver(e.titulo, F_TITULO, w);
            e.lineasPreview = Utiles.envolver(textoPreview(e), F_TEXTO, w);
            e.anchoWrap = w;
        }
    }

    // ─────────────────────── render ───────────────────────

    protected void paint(Graphics g) {
        int W = getWidth(), H = getHeight();
        g.setColor(C.CREMA); g.fillRect(0, 0, W, H);
        g.setColor(C.GRIS); g.drawString(I18n.t("menu.feed"), W / 2, 12, Graphics.TOP | Graphics.HCENTER);

        for (int i = 0; i < items.size(); i++) {
            if (altoItem(i) == 0) continue;
            for (int z = 0; z < ZONAS.length; z++) {
                if (!tieneZona(i, z)) continue;
                int y = yZona(i, z) - scrollY;
                int zh = altoZona(i, z);
                // marco azul SOLO en la zona con foco (sin fondo de zona)
                if (i == enfocadoIdx && z == enfocadoZona) {
                    g.setColor(AZUL_FOCO);
                    g.drawRoundRect(MARGEN - 1, y - 1, W - MARGEN - MARGEN + 2, zh + 2, 8, 8);
                }
                dibujarZona(g, i, z, MARGEN, y, W, zh);
            }
        }
        // fila "Ver mas" persistente al pie
        int vy = contenidoTotal() - scrollY - H_PIE - 4;
        // The footer never draws above y = 24, so it does not cover the header when the content is
        // short.
        if (vy < 24) vy = 24;
        if (enfocadoIdx == -1) {
            g.setColor(AZUL_FOCO);
            g.drawRoundRect((W - 100) / 2 - 1, vy - 1, 100 + 2, H_PIE + 2, 8, 8);
        }
        if (cargandoMas || cargando) {
            g.setColor(C.GRIS); g.setFont(F_PIE);
            g.drawString(I18n.t("comun.cargando"), W / 2, vy + 4, Graphics.TOP | Graphics.HCENTER);
        } else if (hasMore) {
            g.setColor(C.NARANJA); g.fillRoundRect((W - 90) / 2, vy, 90, 18, 8, 8);
            g.setColor(C.NEGRO); g.setFont(F_PIE);
            g.drawString(I18n.t("comun.verMas"), W / 2, vy + 9, Graphics.TOP | Graphics.HCENTER);
        }
        if (items.size() == 0 && !cargando)
            { g.setColor(C.GRIS); g.drawString(I18n.t("comun.nada"), W / 2, H / 2, Graphics.TOP | Graphics.HCENTER); }
    }

    private void dibujarZona(Graphics g, int idx, int zona, int mx, int y, int W, int zh) {
        Elemento e = (Elemento) items.elementAt(idx);
        int TX = MARGEN + 6;
        if (zona == ZONA_IMAGEN) {
            g.setColor(C.BLANCO); g.fillRoundRect(mx, y, W - mx - MARGEN, zh, 8, 8);
            Image img = (Image) imgs.elementAt(idx);
            if (img != null) {
                // The image is centred in the zone and clamped to a 4 px left inset and a 2 px top
                // inset, so an oversized image starts at the edge instead of at a negative offset.
                int ix = mx + 4 + (W - mx - MARGEN - 8 - img.getWidth()) / 2; if (ix < mx + 4) ix = mx + 4;
                int iy = y + 2 + (zh - 4 - img.getHeight()) / 2; if (iy < y + 2) iy = y + 2;
                g.drawImage(img, ix, iy, Graphics.LEFT | Graphics.TOP);
            } else { g.setColor(C.GRIS); g.setFont(F_PIE);
                g.drawString(I18n.t("comun.cargando"), MARGEN + 6, y + zh / 2 - 6, Graphics.LEFT | Graphics.TOP); }
            g.setColor(C.GRIS); g.setFont(F_PIE);
            g.drawString(I18n.t("feed.verImagen"), W - MARGEN - 4, y + zh - 6, Graphics.RIGHT | Graphics.BOTTOM);
        } else if (zona == ZONA_TEXTO) {
            wrapDe(e);
            g.setColor(C.BLANCO); g.fillRoundRect(mx, y, W - mx - MARGEN, zh, 8, 8);
            int yy = y + 4;
            if (e.titulo.length() > 0) {
                g.setColor(C.NEGRO); g.setFont(F_TITULO);
                // Only the first wrapped title line is drawn, while altoZona reserves a single
                // title line.
                for (int l = 0; l < e.lineasTitulo.length && l < 1; l++) {
                    g.drawString(e.lineasTitulo[l], TX, yy, Graphics.LEFT | Graphics.TOP);
                    yy += F_TITULO.getHeight() + 1;
                }
                yy += 2;
            }
            g.setColor(C.NEGRO); g.setFont(F_TEXTO);
            int nl = Math.min(MAX_LINEAS_TEXTO, e.lineasPreview.length);
            for (int l = 0; l < nl; l++) {
                g.drawString(e.lineasPreview[l], TX, yy, Graphics.LEFT | Graphics.TOP);
                yy += F_TEXTO.getHeight() + 1;
            }
            // When the preview has more than 4 lines, a "Ver mas" hint is drawn under them.
            if (e.lineasPreview.length > nl) {
                g.setColor(C.NARANJA); g.setFont(F_PIE);
                g.drawString(I18n.t("comun.verMas"), TX, yy + 2, Graphics.LEFT | Graphics.TOP);
            }
        } else if (zona == ZONA_AUTOR) {
            // ETIQUETA (no boton): fondo de color ceñido al texto, letra blanca compacta.
            String txt = e.autorNombre.length() > 0 ? e.autorNombre : e.tipo;
            int tw = F_AUTOR.stringWidth(txt) + 10;
            // Long author names are capped to the card width minus a 6 px inset.
            if (tw > W - mx - MARGEN - 6) tw = W - mx - MARGEN - 6;
            int lx = mx + 6, ly = y + 2, lh = F_AUTOR.getHeight() + 4;
            boolean enFoco = (idx == enfocadoIdx && zona == enfocadoZona);
            if (enFoco) { g.setColor(AZUL_FOCO); g.fillRoundRect(lx - 2, ly - 2, tw + 4, lh + 4, 10, 10); }
            g.setColor(C.TURQUESA); g.fillRoundRect(lx, ly, tw, lh, 8, 8);
            g.setColor(C.BLANCO); g.setFont(F_AUTOR);
            g.drawString(txt, lx + 5, ly + 2, Graphics.LEFT | Graphics.TOP);
            if (enFoco) { g.setColor(AZUL_FOCO); g.drawLine(lx, ly + lh + 1, lx + tw, ly + lh + 1); }
        } else if (zona == ZONA_AUDIO) {
            // barra de audio; el estado lo informa el Reproductor, aca solo se pinta.
            int bx = mx + 4, bw = W - mx - MARGEN - 8;
            g.setColor(C.NEGRO); g.fillRoundRect(bx, y, bw, zh, 8, 8);
            AudioBarra.dibujar(g, F_PIE, bx, y, bw, zh, Reproductor.estadoUrl(e.audioUrl));
        } else if (zona == ZONA_LIKE) {
            // Like and comments share one row: each takes half the card width, with like on the
            // left.
            g.setColor(C.BLANCO); g.fillRoundRect(mx, y, (W - mx - MARGEN) / 2, zh, 8, 8);
            g.setColor(e.yaDilike ? C.NARANJA : C.GRIS); g.setFont(F_PIE);
            g.drawString((e.yaDilike ? "\u2665 " : "\u2661 ") + e.likes, MARGEN + 6,
                    y + (zh - F_PIE.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
        } else if (zona == ZONA_COMENTARIOS) {
            g.setColor(C.BLANCO); g.fillRoundRect(mx + (W - mx - MARGEN) / 2, y, (W - mx - MARGEN) / 2, zh, 8, 8);
            g.setColor(C.GRIS); g.setFont(F_PIE);
            g.drawString("\u25C9 " + e.comentarios + " " + I18n.t("feed.comentarios"),
                    mx + (W - mx - MARGEN) / 2 + 6, y + (zh - F_PIE.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
        }
    }

    private void aviso(String m) {
        Alert a = new Alert("Obmetix", m, null, null); a.setTimeout(1500);
        // After the 1.5-second alert, the display returns to this feed screen.
        mid.getDisplay().setCurrent(a, this);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == cmdPublicar) {
            mid.apilar(new CrearPostPantalla(mid));
        } else if (c == cmdVolver) {
            mid.volver();
        }
    }
}
