package com.obmetix.j2me;

import java.util.Hashtable;

/**
 * Modelo genérico de un elemento del feed o listado. El campo 'tipo'
 * determina a qué endpoint pertenece, para poder dar like, comentar o
 * abrir detalle con el path correcto.
 * Guarda las envolturas de texto para no recalcular por repaint.
 */
public class Elemento {

    public int id;
    public String tipo = "";
    public String titulo = "";
    public String autorNombre = "";
    public String autorUsername = "";
    public int autorId;
    public String autorImagen = "";
    public String imagenUrl = "";
    public boolean tieneAudio;
    public String audioUrl = "";
    public boolean yaDilike;
    public int likes;
    public int comentarios;

    /** Líneas envueltas del título para no recalcular. */
    public String[] lineasTitulo;
    public String[] lineasPreview;
    public int anchoWrap;

    /** Construye un Elemento desde un Hashtable del JSON del API. */
    public static Elemento deJson(Object nodo) {
        // A non-Hashtable node gives an empty Elemento with id 0 and blank strings instead of
        // null.
        Elemento e = new Elemento();
        if (!(nodo instanceof Hashtable)) return e;
        Hashtable h = (Hashtable) nodo;
        e.id = Json.entero(Json.get(h, "id"), 0);
        e.tipo = Json.str(Json.get(h, "tipo"), "");
        e.titulo = Json.str(Json.get(h, "titulo"), "");
        // Tries imagen_url first and falls back to imagen, then to the empty string.
        e.imagenUrl = Json.str(Json.get(h, "imagen_url"), Json.str(Json.get(h, "imagen"), ""));
        e.tieneAudio = Json.booleano(Json.get(h, "tiene_audio"), false);
        e.audioUrl = Json.str(Json.get(h, "audio_url"), "");
        // Algunas respuestas traen audio como objeto: { url: "..." } o { url_amr: "..." }
        Object au = Json.get(h, "audio");
        if (au instanceof Hashtable) {
            // In a nested audio object, url wins over url_amr; any non-empty one turns tieneAudio
            // on even if tiene_audio was false.
            String u = Json.str(Json.get(au, "url"), Json.str(Json.get(au, "url_amr"), ""));
            if (u.length() > 0) { e.audioUrl = u; e.tieneAudio = true; }
        }
        e.yaDilike = Json.booleano(Json.get(h, "ya_di_like"), false);
        // likes falls back to me_gusta and comentarios to cantidad_comentarios when the first key
        // is absent.
        e.likes = Json.entero(Json.get(h, "likes"), Json.entero(Json.get(h, "me_gusta"), 0));
        e.comentarios = Json.entero(Json.get(h, "comentarios"), Json.entero(Json.get(h, "cantidad_comentarios"), 0));
        // Autor anidado
        Object a = Json.get(h, "autor");
        if (a instanceof Hashtable) rellenarAutor(e, (Hashtable) a);
        return e;
    }

    private static void rellenarAutor(Elemento e, Hashtable a) {
        e.autorId = Json.entero(Json.get(a, "id"), 0);
        e.autorNombre = Json.str(Json.get(a, "nombre"), "");
        e.autorUsername = Json.str(Json.get(a, "username"), "");
        e.autorImagen = Json.str(Json.get(a, "imagen"), "");
    }
}
