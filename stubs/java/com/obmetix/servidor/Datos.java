package com.obmetix.servidor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Registros del almacen en memoria del servidor de prueba (stand-in de la web, ver Servidor).
 * Los campos de Usuario e Item se leen tal cual de stubs/datos/semilla.json.
 */
final class Datos {

    private Datos() {
    }

    static class Usuario {
        int id;
        String nombre, username, email, password, tipo, bio = "", pais = "", ciudad = "", avatar;
    }

    /** Post, obra o noticia: cada tipo con sus propios ids. */
    static class Item {
        String tipo;
        int id, autor;
        String titulo = "", texto = "", descripcion = "", resumen = "";
        /** Archivo de imagen de la semilla, relativo a la carpeta de datos. */
        String imagen;
        int haceMin;
        transient byte[] foto, audio;
        transient long creado;
        transient Set<Integer> likes = new HashSet<>();
        transient List<Comentario> comentarios = new ArrayList<>();
    }

    static class Comentario {
        int id, autor, duracion;
        String tipo, contenido;
        byte[] audio;
        long creado;
    }

    /** Conversacion entre el solicitante y el receptor: pendiente, aceptada o rechazada. */
    static class Conversacion {
        int id, solicitante, receptor;
        String estado = "pendiente";
        List<Mensaje> mensajes = new ArrayList<>();
        long actividad;
    }

    static class Mensaje {
        int id, de;
        String texto;
        long creado;
        boolean leido;
    }

    static class Notificacion {
        int id, para, destinoId;
        String titulo, contenido, destinoTipo;
        long creado;
        boolean leida;
    }

    /** Forma de stubs/datos/semilla.json. */
    static class Semilla {
        List<Usuario> usuarios = new ArrayList<>();
        List<int[]> sigue = new ArrayList<>();
        List<Item> posts = new ArrayList<>(), obras = new ArrayList<>(), noticias = new ArrayList<>();
    }
}
