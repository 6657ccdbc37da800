/*
 * Runs a loopback HTTP server whose one context handler, atender, parses each request (path split
 * on slashes, URL-encoded query, form or multipart body, session cookie), then, holding the
 * server's monitor, resolves the session user, answers 401 to any non-public route without one,
 * and passes the request to rutear. The constructor seeds the shared in-memory maps and lists from
 * semilla.json before iniciar starts listening; after that, route handlers read and change them
 * only inside that synchronized block. Handlers return a map that Gson writes as JSON, or raw
 * image or audio bytes; a thrown Fallo becomes its status and JSON body, and other runtime
 * exceptions become a 500.
 */
package com.obmetix.servidor;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.obmetix.servidor.Datos.Comentario;
import com.obmetix.servidor.Datos.Conversacion;
import com.obmetix.servidor.Datos.Item;
import com.obmetix.servidor.Datos.Mensaje;
import com.obmetix.servidor.Datos.Notificacion;
import com.obmetix.servidor.Datos.Semilla;
import com.obmetix.servidor.Datos.Usuario;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in de la web de Obmetix: sirve en loopback el contrato /nokia-api/ que lee el MIDlet
 * (../shared/API.md) desde un almacen en memoria sembrado con stubs/datos/semilla.json.
 * Ajustes (puerto, version, jar_url, datos) en stubs/servidor.properties.
 *
 *   java -cp ... com.obmetix.servidor.Servidor [stubs/servidor.properties]
 */
public class Servidor {

    static final String COOKIE = "obmetix_session";
    private static final Set<String> PUBLICAS =
            new HashSet<>(Arrays.asList("actualizacion", "login", "register", "password/email"));

    private final Properties ajustes;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom azar = new SecureRandom();
    private HttpServer http;

    private final Map<Integer, Usuario> usuarios = new LinkedHashMap<>();
    private final Map<String, Integer> sesiones = new HashMap<>();
    private final Set<String> sigue = new HashSet<>();           // "seguidor>seguido"
    private final List<Item> items = new ArrayList<>();
    private final List<Conversacion> conversaciones = new ArrayList<>();
    private final List<Notificacion> notificaciones = new ArrayList<>();
    private final Map<String, List<Long>> pedidosClave = new HashMap<>();
    private int sigUsuario, sigItem = 1000, sigComentario, sigConversacion, sigMensaje, sigNotif;

    public Servidor(Properties ajustes) throws IOException {
        this.ajustes = ajustes;
        sembrar();
    }

    public static void main(String[] args) throws IOException {
        Properties p = new Properties();
        try (Reader r = new InputStreamReader(new FileInputStream(args.length > 0 ? args[0]
                : "stubs/servidor.properties"), StandardCharsets.UTF_8)) {
            p.load(r);
        }
        Servidor s = new Servidor(p);
        s.iniciar(Integer.parseInt(p.getProperty("puerto", "8765")));
        System.out.println("Servidor de prueba en http://127.0.0.1:" + s.puerto() + "/nokia-api/");
    }

    public void iniciar(int puerto) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
        http.createContext("/nokia-api/", this::atender);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    public int puerto() {
        return http.getAddress().getPort();
    }

    public void detener() {
        http.stop(0);
    }

    // ---- semilla ----

    private void sembrar() throws IOException {
        Semilla s;
        try (Reader r = new InputStreamReader(new FileInputStream(
                Paths.get(ajustes.getProperty("datos", "stubs/datos"), "semilla.json").toFile()),
                StandardCharsets.UTF_8)) {
            s = gson.fromJson(r, Semilla.class);
        }
        for (Usuario u : s.usuarios) {
            usuarios.put(u.id, u);
            sigUsuario = Math.max(sigUsuario, u.id);
        }
        for (int[] par : s.sigue) sigue.add(par[0] + ">" + par[1]);
        long ahora = System.currentTimeMillis();
        sembrarItems(s.posts, "post", ahora);
        sembrarItems(s.obras, "obra", ahora);
        sembrarItems(s.noticias, "noticia", ahora);
    }

    private void sembrarItems(List<Item> lista, String tipo, long ahora) {
        for (Item it : lista) {
            it.tipo = tipo;
            it.creado = ahora - it.haceMin * 60000L;
            items.add(it);
        }
    }

    // ---- HTTP ----

    /** Respuesta de error con su estado y cuerpo JSON. */
    static class Fallo extends Exception {
        final int estado;
        final Object cuerpo;

        Fallo(int estado, String mensaje) {
            this(estado, mapa("message", mensaje));
        }

        Fallo(int estado, Object cuerpo) {
            super(String.valueOf(estado));
            this.estado = estado;
            this.cuerpo = cuerpo;
        }
    }

    /** Una peticion ya leida: ruta partida, query, campos del cuerpo y usuario de la sesion. */
    static class Peticion {
        String metodo, ruta;
        String[] p;
        Map<String, String> query = new HashMap<>();
        Map<String, Object> campos = new HashMap<>();
        Usuario yo;
        String token, cookieNueva;

        String q(String k) {
            return query.get(k);
        }

        String campo(String k) {
            Object v = campos.get(k);
            return v instanceof String ? ((String) v).trim() : "";
        }
    }

    private void atender(HttpExchange ex) throws IOException {
        int estado = 200;
        byte[] cuerpo;
        String tipo = "application/json; charset=utf-8";
        Peticion pe = new Peticion();
        try {
            pe.metodo = ex.getRequestMethod();
            pe.ruta = ex.getRequestURI().getPath().substring("/nokia-api/".length());
            pe.p = pe.ruta.split("/");
            pe.query = formulario(ex.getRequestURI().getRawQuery());
            leerCuerpo(ex, pe);
            pe.token = cookie(ex.getRequestHeaders().getFirst("Cookie"));
            Object r;
            synchronized (this) {
                pe.yo = pe.token == null ? null : usuarios.get(sesiones.get(pe.token));
                if (pe.yo == null && !PUBLICAS.contains(pe.ruta)) throw new Fallo(401, "Unauthenticated.");
                r = rutear(pe);
            }
            if (r instanceof byte[]) {
                cuerpo = (byte[]) r;
                tipo = pe.ruta.startsWith("imagen/") ? "image/png" : "audio/amr";
            } else {
                cuerpo = gson.toJson(r).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Fallo f) {
            estado = f.estado;
            cuerpo = gson.toJson(f.cuerpo).getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            e.printStackTrace();
            estado = 500;
            cuerpo = gson.toJson(mapa("message", "Error del servidor")).getBytes(StandardCharsets.UTF_8);
        }
        if (pe.cookieNueva != null) ex.getResponseHeaders().add("Set-Cookie", pe.cookieNueva);
        ex.getResponseHeaders().set("Content-Type", tipo);
        ex.sendResponseHeaders(estado, cuerpo.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(cuerpo);
        }
    }

    private static void leerCuerpo(HttpExchange ex, Peticion pe) throws IOException {
        byte[] datos = leer(ex.getRequestBody());
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        if (ct != null && ct.startsWith("multipart/form-data")) {
            pe.campos = multipart(datos, ct.substring(ct.indexOf("boundary=") + 9).trim());
        } else {
            pe.campos.putAll(formulario(new String(datos, StandardCharsets.UTF_8)));
        }
    }

    static byte[] leer(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static Map<String, String> formulario(String s) throws IOException {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String par : s.split("&")) {
            int eq = par.indexOf('=');
            if (eq <= 0) continue;
            m.put(URLDecoder.decode(par.substring(0, eq), "UTF-8"), URLDecoder.decode(par.substring(eq + 1), "UTF-8"));
        }
        return m;
    }

    /** Partes de un multipart/form-data: texto como String, archivos como byte[]. */
    static Map<String, Object> multipart(byte[] cuerpo, String limite) {
        Map<String, Object> m = new HashMap<>();
        byte[] sep = ("--" + limite).getBytes(StandardCharsets.ISO_8859_1);
        int i = indice(cuerpo, sep, 0);
        while (i >= 0) {
            int ini = i + sep.length + 2;                 // tras el separador y su CRLF
            int fin = indice(cuerpo, sep, ini);
            int cab = indice(cuerpo, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), ini);
            if (fin < 0 || cab < 0 || cab > fin) break;
            String cabeceras = new String(cuerpo, ini, cab - ini, StandardCharsets.UTF_8);
            byte[] contenido = Arrays.copyOfRange(cuerpo, cab + 4, Math.max(cab + 4, fin - 2));
            int n = cabeceras.indexOf("name=\"") + 6;
            String nombre = cabeceras.substring(n, cabeceras.indexOf('"', n));
            m.put(nombre, cabeceras.contains("filename=") ? contenido : new String(contenido, StandardCharsets.UTF_8));
            i = fin;
        }
        return m;
    }

    private static int indice(byte[] a, byte[] b, int desde) {
        fuera:
        for (int i = Math.max(0, desde); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue fuera;
            return i;
        }
        return -1;
    }

    private static String cookie(String cabecera) {
        if (cabecera == null) return null;
        for (String par : cabecera.split(";")) {
            String t = par.trim();
            if (t.startsWith(COOKIE + "=")) return t.substring(COOKIE.length() + 1);
        }
        return null;
    }

    static Map<String, Object> mapa(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    // ---- rutas ----

    private Object rutear(Peticion pe) throws Fallo, IOException {
        String[] p = pe.p;
        boolean post = "POST".equals(pe.metodo);
        String r = pe.ruta;
        if (r.equals("actualizacion")) {
            return mapa("version", ajustes.getProperty("version", "0.1.0"), "jar_url", ajustes.getProperty("jar_url", ""));
        }
        if (r.equals("login") && post) return login(pe);
        if (r.equals("register") && post) return registrar(pe);
        if (r.equals("password/email") && post) return olvideClave(pe);
        if (r.equals("logout") && post) {
            sesiones.remove(pe.token);
            pe.cookieNueva = COOKIE + "=; Max-Age=0; Path=/";
            return mapa("success", true);
        }
        if (r.equals("notificaciones/recientes")) return mapa("no_leidas", noLeidas(pe.yo));
        if (r.equals("chat-no-leidos")) return mapa("count", chatNoLeidos(pe.yo));
        if (r.equals("feed")) return feed(pe);
        if (r.equals("buscar")) return buscar(pe);
        if (p[0].equals("perfil")) {
            Usuario u = p.length == 3 && p[1].equals("id") ? usuarios.get(entero(p[2]))
                    : p.length == 2 ? porUsername(p[1]) : null;
            if (u == null) throw new Fallo(404, "No encontrado");
            return mapa("perfil", perfil(u, pe.yo));
        }
        if (p[0].equals("seguidores") && p.length == 3 && post) return seguir(pe.yo, entero(p[1]));
        if (p[0].equals("elemento") && p.length == 3) {
            return mapa("item", itemFeed(buscarItem(p[1], entero(p[2])), pe.yo, entero(pe.q("img"))));
        }
        if (p[0].equals("imagen") && p.length == 4) return imagen(p[1], entero(p[2]), entero(p[3]));
        if (p.length == 4 && p[2].equals("audio") && p[3].equals("amr")) return audio(p[0], entero(p[1]));
        if (p[0].equals("posts") && p.length == 1 && post) return publicar(pe);
        String tipo = singular(p[0]);
        if (tipo != null && p.length >= 3) {
            Item it = buscarItem(tipo, entero(p[1]));
            if (p[2].equals("like") && post) return like(it, pe.yo);
            if (p[2].equals("detalle")) return mapa("item", detalle(it));
            if (p[2].equals("comentarios")) return comentarios(pe, it, post);
        }
        if (p[0].equals("chat")) return chat(pe, post);
        if (p[0].equals("notificaciones")) return notificaciones(pe, post);
        throw new Fallo(404, "No encontrado");
    }

    private static int entero(String s) {
        try {
            return Integer.parseInt(s);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static String singular(String plural) {
        return plural.equals("posts") ? "post" : plural.equals("obras") ? "obra"
                : plural.equals("noticias") ? "noticia" : null;
    }

    private Item buscarItem(String tipo, int id) throws Fallo {
        for (Item it : items) if (it.tipo.equals(tipo) && it.id == id) return it;
        throw new Fallo(404, "No encontrado");
    }

    private Usuario porUsername(String username) {
        for (Usuario u : usuarios.values()) if (u.username.equalsIgnoreCase(username)) return u;
        return null;
    }

    private Usuario porEmail(String email) {
        for (Usuario u : usuarios.values()) if (u.email.equalsIgnoreCase(email)) return u;
        return null;
    }

    // ---- sesion y cuentas ----

    private Object login(Peticion pe) throws Fallo {
        Usuario u = porEmail(pe.campo("email"));
        if (u == null || !u.password.equals(pe.campos.get("password"))) {
            throw new Fallo(401, mapa("success", false, "message", "Credenciales incorrectas"));
        }
        abrirSesion(pe, u);
        return mapa("success", true);
    }

    private void abrirSesion(Peticion pe, Usuario u) {
        String token = Long.toHexString(azar.nextLong()) + Long.toHexString(azar.nextLong());
        sesiones.put(token, u.id);
        pe.cookieNueva = COOKIE + "=" + token + "; Path=/; HttpOnly";
    }

    private Object registrar(Peticion pe) throws Fallo {
        String nombre = pe.campo("name"), email = pe.campo("email"), tipo = pe.campo("tipo_usuario");
        Object clave = pe.campos.get("password");
        Map<String, Object> errores = new LinkedHashMap<>();
        if (nombre.isEmpty()) errores.put("name", lista("El nombre es obligatorio."));
        if (email.isEmpty()) errores.put("email", lista("El correo es obligatorio."));
        else if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) errores.put("email", lista("El correo no es válido."));
        else if (porEmail(email) != null) errores.put("email", lista("El correo ya está registrado."));
        if (!(clave instanceof String) || ((String) clave).length() < 6) {
            errores.put("password", lista("La contraseña debe tener al menos 6 caracteres."));
        } else if (!clave.equals(pe.campos.get("password_confirmation"))) {
            errores.put("password", lista("La confirmación de la contraseña no coincide."));
        }
        if (!tipo.equals("cliente") && !tipo.equals("ilustrador")) errores.put("tipo_usuario", lista("Tipo de usuario no válido."));
        if (!errores.isEmpty()) {
            throw new Fallo(422, mapa("message", ((List<?>) errores.values().iterator().next()).get(0), "errors", errores));
        }
        Usuario u = new Usuario();
        u.id = ++sigUsuario;
        u.nombre = nombre;
        u.email = email;
        u.password = (String) clave;
        u.tipo = tipo;
        String base = email.substring(0, email.indexOf('@')).toLowerCase().replaceAll("[^a-z0-9_]", "");
        u.username = base;
        for (int n = 2; porUsername(u.username) != null; n++) u.username = base + n;
        usuarios.put(u.id, u);
        abrirSesion(pe, u);
        return mapa("success", true);
    }

    private static List<String> lista(String s) {
        return new ArrayList<>(Arrays.asList(s));
    }

    /** Mas de tres pedidos para un correo en un minuto: 429. El correo va al log. */
    private Object olvideClave(Peticion pe) throws Fallo {
        String email = pe.campo("email").toLowerCase();
        long ahora = System.currentTimeMillis();
        List<Long> pedidos = pedidosClave.computeIfAbsent(email, k -> new ArrayList<>());
        pedidos.removeIf(t -> ahora - t >= 60000L);
        if (pedidos.size() >= 3) throw new Fallo(429, "Demasiados intentos. Espera un minuto.");
        pedidos.add(ahora);
        Usuario u = porEmail(email);
        if (u == null) {
            throw new Fallo(422, mapa("message", "No encontramos ese correo.",
                    "errors", mapa("email", lista("No encontramos un usuario con ese correo."))));
        }
        System.out.println("[correo] Para: " + u.email + " | Restablece tu contraseña: /password/reset/"
                + Long.toHexString(azar.nextLong()));
        return mapa("message", "Te enviamos por correo el enlace para restablecer tu contraseña.");
    }

    // ---- personas ----

    private Object buscar(Peticion pe) {
        String q = pe.q("buscar") == null ? "" : pe.q("buscar").toLowerCase();
        boolean artistas = "1".equals(pe.q("es_artista"));
        List<Object> perfiles = new ArrayList<>();
        for (Usuario u : usuarios.values()) {
            if (artistas && !u.tipo.equals("ilustrador")) continue;
            if (u.nombre.toLowerCase().contains(q) || u.username.toLowerCase().contains(q)) {
                perfiles.add(mapa("user_id", u.id, "nombre", u.nombre, "username", u.username, "tipo", u.tipo, "bio", u.bio));
            }
        }
        return mapa("perfiles", perfiles);
    }

    private Map<String, Object> perfil(Usuario u, Usuario yo) {
        int seguidores = 0, siguiendo = 0, obras = 0;
        for (String s : sigue) {
            if (s.endsWith(">" + u.id)) seguidores++;
            if (s.startsWith(u.id + ">")) siguiendo++;
        }
        for (Item it : items) if (it.tipo.equals("obra") && it.autor == u.id) obras++;
        return mapa("nombre", u.nombre, "username", u.username, "tipo", u.tipo, "bio", u.bio, "pais", u.pais,
                "ciudad", u.ciudad, "seguidores", seguidores, "siguiendo", siguiendo, "obras", obras,
                "yo_sigo", sigue.contains(yo.id + ">" + u.id), "avatar_url", avatarUrl(u));
    }

    private static String avatarUrl(Usuario u) {
        return u.avatar == null ? "" : "/nokia-api/imagen/usuario/" + u.id + "/64";
    }

    private Object seguir(Usuario yo, int id) throws Fallo {
        Usuario otro = usuarios.get(id);
        if (otro == null) throw new Fallo(404, "No encontrado");
        if (otro == yo) throw new Fallo(422, "No puedes seguirte a ti mismo");
        String par = yo.id + ">" + id;
        boolean ahora = !sigue.remove(par);
        if (ahora) {
            sigue.add(par);
            notificar(otro, yo, "Nuevo seguidor", yo.nombre + " empezó a seguirte", null, 0);
        }
        return mapa("siguiendo", ahora);
    }

    // ---- contenido ----

    private List<Item> ordenados() {
        List<Item> l = new ArrayList<>(items);
        l.sort(Comparator.comparingLong((Item it) -> -it.creado).thenComparing(it -> it.tipo).thenComparingInt(it -> -it.id));
        return l;
    }

    private Object feed(Peticion pe) {
        int limite = Math.max(1, entero(pe.q("limite")));
        List<Item> todos = ordenados();
        int desde = 0;
        String cursor = pe.q("cursor");
        for (int i = 0; cursor != null && i < todos.size(); i++) {
            if ((todos.get(i).tipo + "-" + todos.get(i).id).equals(cursor)) desde = i + 1;
        }
        List<Object> pagina = new ArrayList<>();
        Item ultimo = null;
        for (int i = desde; i < todos.size() && pagina.size() < limite; i++) {
            ultimo = todos.get(i);
            pagina.add(itemFeed(ultimo, pe.yo, entero(pe.q("img"))));
        }
        return mapa("items", pagina, "next_cursor", ultimo == null ? null : ultimo.tipo + "-" + ultimo.id,
                "has_more", desde + pagina.size() < todos.size());
    }

    private Map<String, Object> itemFeed(Item it, Usuario yo, int ancho) {
        Map<String, Object> m = mapa("id", it.id, "tipo", it.tipo,
                "titulo", it.tipo.equals("post") ? it.texto : it.titulo,
                "imagen_url", tieneImagen(it) ? "/nokia-api/imagen/" + it.tipo + "/" + it.id + "/" + (ancho > 0 ? ancho : 240) : "",
                "tiene_audio", it.audio != null,
                "audio_url", it.audio != null ? "/nokia-api/posts/" + it.id + "/audio/amr" : "",
                "ya_di_like", it.likes.contains(yo.id), "likes", it.likes.size(), "comentarios", it.comentarios.size());
        Usuario a = usuarios.get(it.autor);
        if (a != null) m.put("autor", mapa("id", a.id, "nombre", a.nombre, "username", a.username, "imagen", avatarUrl(a)));
        return m;
    }

    private static boolean tieneImagen(Item it) {
        return it.foto != null || it.imagen != null;
    }

    private Map<String, Object> detalle(Item it) {
        Usuario a = usuarios.get(it.autor);
        Map<String, Object> m = mapa("titulo", it.titulo, "texto", it.texto, "descripcion", it.descripcion,
                "resumen", it.resumen, "creado_hace", hace(it.creado), "likes", it.likes.size(),
                "comentarios", it.comentarios.size());
        if (a != null) m.put("autor", mapa("id", a.id, "name", a.nombre));
        if (it.audio != null) m.put("audio", mapa("url_amr", "/nokia-api/posts/" + it.id + "/audio/amr"));
        return m;
    }

    private Object like(Item it, Usuario yo) {
        boolean activo = !it.likes.remove(yo.id);
        if (activo) {
            it.likes.add(yo.id);
            notificarItem(it, yo, "Nuevo me gusta", yo.nombre + " le dio me gusta a tu " + nombreTipo(it));
        }
        return mapa("activo", activo, "likes", it.likes.size());
    }

    private static String nombreTipo(Item it) {
        return it.tipo.equals("post") ? "publicación" : it.tipo;
    }

    private Object comentarios(Peticion pe, Item it, boolean post) throws Fallo {
        if (!post) {
            List<Object> l = new ArrayList<>();
            for (Comentario c : it.comentarios) {
                l.add(mapa("id", c.id, "tipo", c.tipo, "contenido", c.contenido, "audio_duracion", c.duracion,
                        "created_at_human", hace(c.creado), "usuario", mapa("name", usuarios.get(c.autor).nombre)));
            }
            return mapa("comentarios", l);
        }
        Comentario c = new Comentario();
        c.id = ++sigComentario;
        c.autor = pe.yo.id;
        c.creado = System.currentTimeMillis();
        if (pe.p.length == 4 && pe.p[3].equals("audio")) {
            if (!(pe.campos.get("audio") instanceof byte[])) throw new Fallo(422, "Falta el audio");
            c.tipo = "audio";
            c.contenido = "";
            c.audio = (byte[]) pe.campos.get("audio");
            c.duracion = entero(pe.campo("audio_duracion"));
            notificarItem(it, pe.yo, "Nuevo comentario", pe.yo.nombre + " dejó un comentario de voz en tu " + nombreTipo(it));
        } else {
            c.tipo = "texto";
            c.contenido = pe.campo("contenido");
            if (c.contenido.isEmpty()) {
                throw new Fallo(422, mapa("message", "El comentario está vacío",
                        "errors", mapa("contenido", lista("El comentario está vacío"))));
            }
            notificarItem(it, pe.yo, "Nuevo comentario", pe.yo.nombre + " comentó tu " + nombreTipo(it) + ": " + c.contenido);
        }
        it.comentarios.add(c);
        return mapa("success", true, "id", c.id);
    }

    private Object publicar(Peticion pe) throws Fallo {
        Object foto = pe.campos.get("foto"), audio = pe.campos.get("audio");
        String texto = pe.campo("texto");
        if (texto.isEmpty() && !(foto instanceof byte[]) && !(audio instanceof byte[])) {
            throw new Fallo(422, mapa("message", "Escribe texto, adjunta foto o graba audio",
                    "errors", mapa("texto", lista("Escribe texto, adjunta foto o graba audio"))));
        }
        Item it = new Item();
        it.tipo = "post";
        it.id = ++sigItem;
        it.autor = pe.yo.id;
        it.texto = texto;
        it.creado = System.currentTimeMillis();
        if (foto instanceof byte[]) it.foto = (byte[]) foto;
        if (audio instanceof byte[]) it.audio = (byte[]) audio;
        items.add(it);
        return mapa("success", true, "id", it.id);
    }

    /** La imagen del item (o el avatar, tipo "usuario") escalada a {ancho} px de ancho. */
    private byte[] imagen(String tipo, int id, int ancho) throws Fallo, IOException {
        byte[] orig = null;
        if (tipo.equals("usuario")) {
            Usuario u = usuarios.get(id);
            if (u != null && u.avatar != null) orig = archivo(u.avatar);
        } else {
            Item it = buscarItem(tipo, id);
            orig = it.foto != null ? it.foto : it.imagen != null ? archivo(it.imagen) : null;
        }
        BufferedImage img = orig == null ? null : ImageIO.read(new ByteArrayInputStream(orig));
        if (img == null || ancho <= 0) throw new Fallo(404, "Sin imagen");
        int alto = Math.max(1, Math.round(img.getHeight() * (float) ancho / img.getWidth()));
        BufferedImage dest = new BufferedImage(ancho, alto, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = dest.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(img, 0, 0, ancho, alto, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(dest, "png", out);
        return out.toByteArray();
    }

    private byte[] archivo(String nombre) throws IOException {
        return Files.readAllBytes(Paths.get(ajustes.getProperty("datos", "stubs/datos"), nombre));
    }

    /** posts/{id}/audio/amr y el audio de un comentario: posts-comentarios, comentarios (obras), noticias-comentarios. */
    private byte[] audio(String tabla, int id) throws Fallo {
        String tipoComentario = tabla.equals("posts-comentarios") ? "post" : tabla.equals("comentarios") ? "obra"
                : tabla.equals("noticias-comentarios") ? "noticia" : null;
        for (Item it : items) {
            if (tabla.equals("posts") && it.tipo.equals("post") && it.id == id && it.audio != null) return it.audio;
            if (!it.tipo.equals(tipoComentario)) continue;
            for (Comentario c : it.comentarios) if (c.id == id && c.audio != null) return c.audio;
        }
        throw new Fallo(404, "Sin audio");
    }

    // ---- chat ----

    private Object chat(Peticion pe, boolean post) throws Fallo {
        String[] p = pe.p;
        Usuario yo = pe.yo;
        if (p.length == 1) {
            int limite = Math.max(1, entero(pe.q("limite")));
            List<Object> conv = new ArrayList<>(), solicitudes = new ArrayList<>(), rechazadas = new ArrayList<>();
            List<Conversacion> l = new ArrayList<>(conversaciones);
            l.sort(Comparator.comparingLong((Conversacion c) -> -c.actividad));
            for (Conversacion c : l) {
                if (c.solicitante != yo.id && c.receptor != yo.id) continue;
                List<Object> destino = c.estado.equals("rechazada") ? rechazadas
                        : c.estado.equals("pendiente") && c.receptor == yo.id ? solicitudes : conv;
                if (destino.size() >= limite) continue;
                Mensaje ultimo = c.mensajes.isEmpty() ? null : c.mensajes.get(c.mensajes.size() - 1);
                destino.add(mapa("id", c.id, "otro_usuario", mapa("name", otro(c, yo).nombre),
                        "ultimo_mensaje", ultimo == null ? "" : ultimo.texto, "no_leidos", noLeidos(c, yo),
                        "es_receptor", esReceptor(c, yo)));
            }
            return mapa("conversaciones", conv, "solicitudes", solicitudes, "rechazadas", rechazadas);
        }
        if (p.length == 3 && p[1].equals("abrir")) {
            Usuario otro = usuarios.get(entero(p[2]));
            if (otro == null) throw new Fallo(404, "No encontrado");
            if (otro == yo) throw new Fallo(422, "No puedes escribirte a ti mismo");
            for (Conversacion c : conversaciones) {
                if (c.solicitante == yo.id && c.receptor == otro.id || c.solicitante == otro.id && c.receptor == yo.id) {
                    return mapa("conversacion_id", c.id);
                }
            }
            Conversacion c = new Conversacion();
            c.id = ++sigConversacion;
            c.solicitante = yo.id;
            c.receptor = otro.id;
            c.actividad = System.currentTimeMillis();
            conversaciones.add(c);
            notificar(otro, yo, "Solicitud de mensaje", yo.nombre + " quiere conversar contigo", null, 0);
            return mapa("conversacion_id", c.id);
        }
        Conversacion c = null;
        for (Conversacion x : conversaciones) if (x.id == entero(p[1])) c = x;
        if (c == null) throw new Fallo(404, "No encontrado");
        if (c.solicitante != yo.id && c.receptor != yo.id) throw new Fallo(403, "No participas en esta conversación");
        String accion = p.length == 3 ? p[2] : "";
        if (accion.equals("nuevos")) {
            SimpleDateFormat hora = new SimpleDateFormat("HH:mm");
            List<Object> l = new ArrayList<>();
            for (Mensaje m : c.mensajes) {
                if (m.de != yo.id) m.leido = true;
                l.add(mapa("id", m.id, "mensaje", m.texto, "hora", hora.format(new Date(m.creado)), "es_mio", m.de == yo.id));
            }
            return mapa("mensajes", l, "estado", c.estado, "es_receptor", esReceptor(c, yo), "puede_enviar", puedeEnviar(c, yo));
        }
        if (accion.equals("enviar") && post) {
            String texto = pe.campo("mensaje");
            if (texto.isEmpty()) throw new Fallo(422, mapa("message", "El mensaje está vacío", "errors", mapa("mensaje", lista("El mensaje está vacío"))));
            if (!puedeEnviar(c, yo)) throw new Fallo(403, "No puedes enviar mensajes en esta conversación");
            Mensaje m = new Mensaje();
            m.id = ++sigMensaje;
            m.de = yo.id;
            m.texto = texto;
            m.creado = c.actividad = System.currentTimeMillis();
            c.mensajes.add(m);
            return mapa("success", true, "id", m.id);
        }
        if ((accion.equals("aceptar") || accion.equals("rechazar")) && post) {
            if (!esReceptor(c, yo)) throw new Fallo(403, "Solo el receptor responde una solicitud pendiente");
            c.estado = accion.equals("aceptar") ? "aceptada" : "rechazada";
            c.actividad = System.currentTimeMillis();
            return mapa("success", true, "estado", c.estado);
        }
        throw new Fallo(404, "No encontrado");
    }

    private Usuario otro(Conversacion c, Usuario yo) {
        return usuarios.get(c.solicitante == yo.id ? c.receptor : c.solicitante);
    }

    /** Receptor de una solicitud aun pendiente. */
    private static boolean esReceptor(Conversacion c, Usuario yo) {
        return c.estado.equals("pendiente") && c.receptor == yo.id;
    }

    /** Pendiente: solo el solicitante, hasta su primer mensaje. Aceptada: ambos. Rechazada: nadie. */
    private static boolean puedeEnviar(Conversacion c, Usuario yo) {
        if (c.estado.equals("aceptada")) return true;
        return c.estado.equals("pendiente") && c.solicitante == yo.id && c.mensajes.isEmpty();
    }

    private static int noLeidos(Conversacion c, Usuario yo) {
        int n = 0;
        for (Mensaje m : c.mensajes) if (m.de != yo.id && !m.leido) n++;
        return n;
    }

    private int chatNoLeidos(Usuario yo) {
        int n = 0;
        for (Conversacion c : conversaciones) if (c.solicitante == yo.id || c.receptor == yo.id) n += noLeidos(c, yo);
        return n;
    }

    // ---- notificaciones ----

    private void notificarItem(Item it, Usuario de, String titulo, String contenido) {
        Usuario dueno = usuarios.get(it.autor);
        if (dueno != null && !it.tipo.equals("noticia")) notificar(dueno, de, titulo, contenido, it.tipo, it.id);
    }

    /** Solo avisa de lo que hace otro. */
    private void notificar(Usuario para, Usuario de, String titulo, String contenido, String destinoTipo, int destinoId) {
        if (para.id == de.id) return;
        Notificacion n = new Notificacion();
        n.id = ++sigNotif;
        n.para = para.id;
        n.titulo = titulo;
        n.contenido = contenido;
        n.destinoTipo = destinoTipo;
        n.destinoId = destinoId;
        n.creado = System.currentTimeMillis();
        notificaciones.add(n);
    }

    private int noLeidas(Usuario yo) {
        int n = 0;
        for (Notificacion x : notificaciones) if (x.para == yo.id && !x.leida) n++;
        return n;
    }

    private Object notificaciones(Peticion pe, boolean post) throws Fallo {
        String[] p = pe.p;
        if (p.length == 2 && p[1].equals("leer-todas") && post) {
            for (Notificacion n : notificaciones) if (n.para == pe.yo.id) n.leida = true;
            return mapa("success", true);
        }
        if (p.length == 3 && p[2].equals("leer") && post) {
            for (Notificacion n : notificaciones) {
                if (n.para == pe.yo.id && n.id == entero(p[1])) {
                    n.leida = true;
                    return mapa("success", true);
                }
            }
            throw new Fallo(404, "No encontrado");
        }
        if (p.length != 1) throw new Fallo(404, "No encontrado");
        int limite = Math.max(1, entero(pe.q("limite")));
        int cursor = pe.q("cursor") == null ? Integer.MAX_VALUE : entero(pe.q("cursor"));
        List<Object> l = new ArrayList<>();
        int ultimo = 0;
        boolean mas = false;
        for (int i = notificaciones.size() - 1; i >= 0; i--) {
            Notificacion n = notificaciones.get(i);
            if (n.para != pe.yo.id || n.id >= cursor) continue;
            if (l.size() == limite) {
                mas = true;
                break;
            }
            l.add(mapa("id", n.id, "titulo", n.titulo, "contenido", n.contenido, "creado_hace", hace(n.creado),
                    "leida", n.leida, "destino_tipo", n.destinoTipo, "destino_id", n.destinoId));
            ultimo = n.id;
        }
        return mapa("notificaciones", l, "next_cursor", ultimo > 0 ? String.valueOf(ultimo) : null, "has_more", mas);
    }

    /** "hace 3 min", "hace 2 h", "hace 4 d". */
    static String hace(long cuando) {
        long min = (System.currentTimeMillis() - cuando) / 60000L;
        if (min < 1) return "hace un momento";
        if (min < 60) return "hace " + min + " min";
        if (min < 60 * 24) return "hace " + (min / 60) + " h";
        return "hace " + (min / (60 * 24)) + " d";
    }
}
