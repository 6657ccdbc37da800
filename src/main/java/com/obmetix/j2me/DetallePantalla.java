/*
 * Shows one post, obra or noticia loaded from its detail endpoint, and lets the user scroll it and
 * act on it. The constructor sets up the commands and starts cargar. Its network callback stores
 * the parsed item, clears the loading flag and calls recalcularLayout once, so paint only draws
 * the cached wrapped lines. Key and pointer handlers move scrollY within a limit taken from
 * contenidoTotal and visibleH, which are both set in recalcularLayout, so scrolling stays at 0
 * until the item has loaded. Commands open the comments screen, send a like, or open the author's
 * profile for posts, and failures appear as a timed Alert.
 */
package com.obmetix.j2me;

import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Ver detalle de un item: Post, Obra o Noticia. GET /nokia-api/{tipo en plural}/{id}/detalle
 * Respuesta: { item: {...} }
 * Muestra autor, contenido, likes, comentarios.
 */
public class DetallePantalla extends Canvas implements CommandListener {

    private final ObmetixMidlet mid;
    /**
     * Any value other than "obra" or "noticia" is treated as a post by plural, so it also takes
     * the posts endpoint.
     */
    private final String tipo; // post, obra, noticia
    private final int id;

    private Hashtable item;
    private boolean cargando;

    // Cache del layout del cuerpo para no recalcular wrapping en cada repaint
    private String[] lineasCache;
    /**
     * Holds the body text that lineasCache was wrapped from, so recalcularLayout can skip
     * re-wrapping when the text is unchanged.
     */
    private String cuerpoCache;

    private final Command cmdComentar = new Command(I18n.t("feed.comentarios"), Command.SCREEN, 1);
    private final Command cmdLike = new Command(I18n.t("comun.si"), Command.SCREEN, 2);
    private final Command cmdAutor = new Command(I18n.t("perfil.seguir"), Command.SCREEN, 3);
    private final Command cmdVolver = new Command(I18n.t("comun.atras"), Command.BACK, 0);

    private static final Font F_TITULO = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private static final Font F_TEXTO = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    private static final Font F_AUTOR = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private static final Font F_PIE = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    private int scrollY = 0;
    private int contenidoTotal = 0; // altura TOTAL del contenido, para topar el desplazamiento
    /**
     * Screen height captured in recalcularLayout; while it and contenidoTotal are still 0, the
     * scroll limit is 0.
     */
    private int visibleH;
    /**
     * Press position, used only to decide when a drag has moved far enough to count.
     */
    private int tocIniY;
    /**
     * Last position that produced scrolling; each move scrolls by its distance from here.
     */
    private int tocUltY;
    private boolean arrastrado;
    /**
     * Pixels the pointer must travel from the press point before dragging scrolls, so a tap does
     * not nudge the view.
     */
    private static final int UMBRAL_DRAG = 12;

    public DetallePantalla(ObmetixMidlet mid, Elemento elem) {
        this.mid = mid;
        this.tipo = elem.tipo;
        this.id = elem.id;
        setFullScreenMode(false);
        setTitle("Obmetix · " + tipo);
        setCommandListener(this);
        // The author command is added only for posts, and commandAction checks the type again
        // before using it.
        setCmd();
        addCommand(cmdVolver);
        // Started last, after the commands are in place; paint shows the loading text until a
        // callback clears cargando.
        cargar();
    }

    private void setCmd() {
        addCommand(cmdComentar);
        addCommand(cmdLike);
        if (tipo.equals("post")) addCommand(cmdAutor);
    }

    private String urlDetalle() {
        String p = plural(tipo);
        return "/nokia-api/" + p + "/" + id + "/detalle";
    }

    /**
     * Maps "obra" to "obras", "noticia" to "noticias" and everything else, including "post", to
     * "posts".
     */
    private static String plural(String tipo) {
        if (tipo.equals("obra")) return "obras";
        if (tipo.equals("noticia")) return "noticias";
        return "posts";
    }

    private void cargar() {
        cargando = true;
        repaint();
        Net.get(urlDetalle(), new Net.Callback() {
            public void ok(final String cuerpo) {
                // The result is applied through callSerially, so item, cargando and the layout
                // change on the display's event thread, which is also the thread that runs paint.
                mid.getDisplay().callSerially(new Runnable() { public void run() {
                    try {
                        Object o = Json.get(Json.parse(cuerpo), "item");
                        // If "item" is missing or is not an object, item stays null and paint
                        // shows the empty text. A parse exception only raises an alert and still
                        // falls through to clear cargando.
                        if (o instanceof Hashtable) item = (Hashtable) o;
                    } catch (Exception e) { aviso(I18n.t("comun.errorRed")); }
                    cargando = false;
                    recalcularLayout();
                    repaint();
                }});
            }
            public void err(final String m) {
                mid.getDisplay().callSerially(new Runnable() { public void run() {
                    cargando = false;
                    // A "401" error ends the session and jumps to login; any other error leaves
                    // item null behind an alert.
                    if ("401".equals(m)) { Sesion.limpiarSesion(); mid.irLogin(); }
                    else aviso(I18n.t("comun.errorRed"));
                }});
            }
        });
    }

    private int medirAlturaCuerpo(Graphics g, String t) {
        String[] lineas = Utiles.envolver(t, F_TEXTO, getWidth() - 8);
        int y = 0;
        for (int i = 0; i < lineas.length; i++) y += F_TEXTO.getHeight() + 1;
        return y;
    }

    /** Calcula en UN solo lugar el cuerpo (con envoltura al ancho de pantalla) y la altura total del contenido.
        Se llama tras cargar el item, no en cada repaint. */
    private void recalcularLayout() {
        visibleH = getHeight();
        // Starts at 26, the same top offset paint uses, so the height measured here lines up with
        // what is drawn.
        int y = 26;
        String texto = Json.str(Json.get(item, "texto"), "");
        String resumen = Json.str(Json.get(item, "resumen"), "");
        String descripcion = Json.str(Json.get(item, "descripcion"), "");

        String cuerpo;
        // The title of an obra or noticia is drawn as its own header, so the body leaves it out.
        if (tipo.equals("obra")) cuerpo = descripcion != null ? descripcion : "";
        else if (tipo.equals("noticia")) cuerpo = resumen != null ? resumen : "";
        else cuerpo = texto != null ? texto : "";

        // Definir el cuerpoCache (lo usa paint). Se reconstruye SOLO si cambió.
        if (cuerpoCache == null || !cuerpoCache.equals(cuerpo)) {
            cuerpoCache = cuerpo;
            // Envolver el cuerpo al ancho real de pantalla
            lineasCache = Utiles.envolver(cuerpo, F_TEXTO, getWidth() - 8);
        }

        // Altura total del contenido (topea tras esto el desplazamiento)
        int totalH = y;                 // margen superior
        // Example with a 15 px font and 10 wrapped lines: 26 + 10 × 16 = 186. The two extra 20 px
        // margins then bring contenidoTotal to 226.
        totalH += lineasCache.length * (F_TEXTO.getHeight() + 1);
        totalH += 20;
        contenidoTotal = totalH + 20;
        // Floor at visibleH + 20, so even a short body can scroll 20 px. With 3 lines and a 200 px
        // screen, 114 is raised to 220, giving a limit of 20.
        if (contenidoTotal < visibleH + 20) contenidoTotal = visibleH + 20;
    }

    protected void paint(Graphics g) {
        int w = getWidth(), h = getHeight();
        g.setColor(C.CREMA);
        g.fillRect(0, 0, w, h);

        // Loading and empty states return before any clip is set, so only the centered message is
        // drawn.
        if (cargando) {
            g.setColor(C.GRIS); g.drawString(I18n.t("comun.cargando"), w / 2, h / 2, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        if (item == null) {
            g.setColor(C.GRIS); g.drawString(I18n.t("comun.nada"), w / 2, h / 2, Graphics.TOP | Graphics.HCENTER);
            return;
        }

        // --- Pintado de las líneas YA calculadas en recalcularLayout() ---

        int y = 26 - scrollY;
        String creado = Json.str(Json.get(item, "creado_hace"), "");
        String autor = Json.get(item, "autor") instanceof String ? (String) Json.get(item, "autor") : "";

        // autor
        if (autor.length() == 0) { Object o = Json.get(item, "autor"); if (o instanceof Hashtable) autor = Json.str(Json.get(o, "name"), ""); }
        // For news the author slot carries the title, and that slot is never drawn for news.
        if (tipo.equals("noticia")) autor = Json.str(Json.get(item, "titulo"), "");

        // Content is clipped to a band that starts below the 24 px top margin and ends 20 px above
        // the bottom. On a 200 px screen that is rows 24 to 180, leaving the footer row at 184
        // outside it.
        int topClip = 24, altoClip = h - topClip - 20;
        g.setClip(0, topClip, w, altoClip);

        // autor
        if (autor.length() > 0 && !tipo.equals("noticia")) {
            // A row is drawn only if some part of it can fall inside the clip band. y still
            // advances for hidden rows, so the rows after them keep their scrolled positions.
            if (y + F_AUTOR.getHeight() >= topClip && y <= topClip + altoClip) {
                g.setColor(C.GRIS); g.setFont(F_AUTOR);
                g.drawString(autor, 4, y, Graphics.TOP | Graphics.LEFT);
            }
            y += F_AUTOR.getHeight() + 3;
        }

        // título obra/noticia
        if (tipo.equals("obra") || tipo.equals("noticia")) {
            String tt = Json.str(Json.get(item, "titulo"), "");
            if (y + F_TITULO.getHeight() >= topClip && y <= topClip + altoClip) {
                g.setColor(C.NEGRO); g.setFont(F_TITULO);
                g.drawString(tt, 4, y, Graphics.TOP | Graphics.LEFT);
            }
            y += F_TITULO.getHeight() + 2;
        }

        // cuerpo: pintar lineas[] del cache (cada línea entra en el ancho real)
        g.setFont(F_TEXTO);
        if (lineasCache == null) lineasCache = new String[0];   // defensa: nunca null
        for (int i = 0; i < lineasCache.length; i++) {
            if (y + F_TEXTO.getHeight() >= topClip && y <= topClip + altoClip) {
                g.setColor(C.NEGRO); g.setFont(F_TEXTO);
                g.drawString(lineasCache[i], 4, y, Graphics.TOP | Graphics.LEFT);
            }
            y += F_TEXTO.getHeight() + 1;
        }
        // The full clip is restored so the footer, drawn at a fixed h - 16 and not offset by
        // scrollY, stays in place while the content scrolls.
        g.setClip(0, 0, w, h);

        // pie (likes, comentarios, fecha) — parte FIJA abajo.
        g.setColor(C.GRIS); g.setFont(F_PIE);
        int likes = Json.entero(Json.get(item, "likes"), 0);
        int comentarios = Json.entero(Json.get(item, "comentarios"), 0);
        String pie = "♡ " + likes + "   ◉ " + comentarios + "   " + (creado.length() > 0 ? creado : "");
        g.drawString(pie, 4, h - 16, Graphics.TOP | Graphics.LEFT);
    }

    private void darLike() {
        // The like is posted with an empty body to the same plural path used for the detail.
        Net.post("/nokia-api/" + plural(tipo) + "/" + id + "/like", "", new Net.Callback() {
            public void ok(final String cuerpo) {
                mid.getDisplay().callSerially(new Runnable() { public void run() {
                    try {
                        // la respuesta se lee pero no cambia el pie; solo se repinta
                        Json.get(Json.parse(cuerpo), "activo");
                    } catch (Exception ignorar) {}
                    repaint();
                }});
            }
            public void err(String m) { mid.getDisplay().callSerially(new Runnable() { public void run() { aviso(I18n.t("comun.errorRed")); } }); }
        });
    }

    protected void keyPressed(int tecla) {
        int a = getGameAction(tecla);
        // Up, or key 2, scrolls 30 px and stops at 0.
        if (a == UP || tecla == KEY_NUM2) { scrollY -= 30; if (scrollY < 0) scrollY = 0; repaint(); }
        else if (a == DOWN || tecla == KEY_NUM8) { int mx = contenidoTotal - visibleH; if (mx < 0) mx = 0; scrollY += 30; if (scrollY > mx) scrollY = mx; repaint(); }
        else if (a == FIRE || tecla == KEY_NUM5) { // reproducir audio (si lo hay)
            String au = audioUrl();
            if (au != null) Reproductor.alternar(au, C.AUDIO_URL_MIME);
        }
        repaint();
    }

    protected void pointerPressed(int x, int y) { tocIniY = y; tocUltY = y; arrastrado = false; }
    protected void pointerDragged(int x, int y) {
        // Positive when the pointer moves up, which raises scrollY and moves the content up with
        // the finger.
        int dy = tocUltY - y;
        if (!arrastrado && Math.abs(tocIniY - y) > UMBRAL_DRAG) arrastrado = true;
        // tocUltY only moves once dragging has started, so the first step scrolls the whole
        // distance from the press. Example: press at 100, move to 87: 13 > 12, dy = 13 and scrollY
        // grows by 13.
        if (arrastrado) { scrollY += dy;
            int mx = contenidoTotal - visibleH; if (mx < 0) mx = 0;
            if (scrollY < 0) scrollY = 0; else if (scrollY > mx) scrollY = mx;
            tocUltY = y; repaint();
        }
    }
    protected void pointerReleased(int x, int y) { arrastrado = false; }

    private String audioUrl() {
        // Only posts have a playable URL here; obra and noticia always return null.
        if (!tipo.equals("post")) return null;
        Object au = Json.get(item, "audio");
        if (au instanceof Hashtable) {
            String u = Json.str(Json.get(au, "url_amr"), "");
            if (u.length() > 0) return u;
        }
        return null;
    }

    public void commandAction(Command c, Displayable d) {
        if (c == cmdComentar) {
            Elemento e = new Elemento(); e.tipo = tipo; e.id = id;
            mid.apilar(new ComentariosPantalla(mid, e));
        } else if (c == cmdLike) { darLike(); }
        else if (c == cmdAutor) {
            // The profile opens only when the author is an object with an id above 0; otherwise
            // the command does nothing.
            if ("post".equals(tipo)) { Object a = Json.get(item, "autor"); if (a instanceof Hashtable) { int uid = Json.entero(Json.get(a,"id"),0); if (uid>0) mid.apilar(new PerfilPantalla(mid, uid)); } }
        } else if (c == cmdVolver) mid.volver();
    }

    /**
     * The alert stays up for 1500 ms and then the display returns to this screen.
     */
    private void aviso(String m) { Alert a = new Alert("Obmetix", m, null, null); a.setTimeout(1500); mid.getDisplay().setCurrent(a, this); }
}
