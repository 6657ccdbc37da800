package com.obmetix.j2me;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Explorador de archivos simple para elegir una imagen de la tarjeta de memoria.
 *
 * <p>Usa javax.microedition.io.file (JSR-75). Si el dispositivo no tiene esta
 * API o falla el listado, se avisa y se cancela sin reventar.
 */
public class ArchivoBrowser extends List implements CommandListener {

    /** Tope de tamaño por imagen. */
    public static final int MAX_BYTES = 512 * 1024;

    private static final String PREFIJO = "file:///";

    public interface Receptor {
        /** Foto leída: nombre de archivo, bytes y mime. */
        void fotoElegida(String nombre, byte[] datos, String mime);
        /** El usuario canceló o no hay soporte de archivos. */
        void cancelado();
    }

    private final ObmetixMidlet mid;
    private final Receptor receptor;

    private final Command cmdSubir = new Command(I18n.t("archivo.subir"), Command.BACK, 0);

    /** Ruta de la carpeta actual (termina en '/'). */
    private String actual;
    /** Si true, se está mostrando la lista de raíces (tarjetas), no una carpeta. */
    private boolean enRaiz = true;
    /** Rutas absolutas paralelas a las entradas mostradas. */
    private final Vector rutas = new Vector();
    /** true si la entrada i es carpeta. */
    private final Vector esCarpeta = new Vector();
    /**
     * This is set while a background read is running. Selection and going up are ignored until it
     * is cleared, so a second file cannot be read at the same time.
     */
    private boolean ocupado;

    public ArchivoBrowser(ObmetixMidlet mid, Receptor receptor) {
        super(I18n.t("archivo.titulo"), List.IMPLICIT);
        this.mid = mid;
        this.receptor = receptor;
        setCommandListener(this);
        addCommand(cmdSubir);
        setSelectCommand(List.SELECT_COMMAND);

        try {
            listar();
        } catch (Throwable t) {
            // Sin soporte de archivos / JSR-75 -> explicar y cancelar.
            sinSoporte();
        }
    }

    // ---- listado ----

    private void listar() throws Throwable {
        // Vaciar la lista para reconstruir (evita residuos de la carpeta anterior).
        while (size() > 0) {
            // The rows are removed one by one so that rutas and esCarpeta stay in step with the
            // visible rows. The three are indexed together.
            delete(0);
        }
        rutas.removeAllElements();
        esCarpeta.removeAllElements();

        if (enRaiz) {
            // Vista inicial: tarjetas / unidades raíz.
            Enumeration e = FileSystemRegistry.listRoots();
            boolean alguna = false;
            while (e.hasMoreElements()) {
                String root = (String) e.nextElement(); // p.ej. "E:/"
                append(root, null);
                rutas.addElement(PREFIJO + root);
                esCarpeta.addElement(Boolean.TRUE);
                alguna = true;
            }
            if (!alguna) {
                append(I18n.t("archivo.vacio"), null);
                // The "empty" row has a null path, so abrirSeleccion treats it as a row that does
                // nothing.
                rutas.addElement(null);
                esCarpeta.addElement(Boolean.TRUE);
            }
            return;
        }

        FileConnection fc = null;
        try {
            fc = (FileConnection) Connector.open(actual, Connector.READ);
            // Listar todo lo de la carpeta; se muestran solo carpetas e imágenes.
            Enumeration e = fc.list("*", true);
            boolean alguna = false;
            while (e.hasMoreElements()) {
                String nombre = (String) e.nextElement(); // relativo; carpeta acaba en '/'
                // Both separators are accepted because the entry name may end in either one.
                boolean esDir = nombre.endsWith("/") || nombre.endsWith("\\");
                if (!esDir && !esImagen(nombre)) continue;
                append(nombre, null);
                rutas.addElement(actual + nombre);
                esCarpeta.addElement(esDir ? Boolean.TRUE : Boolean.FALSE);
                alguna = true;
            }
            if (!alguna) {
                append(I18n.t("archivo.vacio"), null);
                rutas.addElement(null);
                esCarpeta.addElement(Boolean.TRUE);
            }
        } finally {
            if (fc != null) {
                fc.close();
            }
        }
    }

    // ---- navegación ----

    private void abrirSeleccion() {
        int i = getSelectedIndex();
        if (i < 0 || ocupado) return;
        // This guards against the list and the parallel vectors being different sizes. A missing
        // path acts like the "empty" row.
        String ruta = (i < rutas.size()) ? (String) rutas.elementAt(i) : null;
        if (ruta == null) return; // entrada "vacío"

        boolean dir = (i < esCarpeta.size()) && ((Boolean) esCarpeta.elementAt(i)).booleanValue();
        if (dir) {
            actual = ruta;     // ya termina en '/'
            enRaiz = false;
            try {
                listar();
            } catch (Throwable t) {
                sinSoporte();
            }
        } else {
            leerYEnviar(ruta);
        }
    }

    private void subir() {
        if (ocupado) return;
        if (enRaiz) {
            cerrar(); // en la vista de tarjetas, atrás cancela
            return;
        }
        if (esRaiz(actual)) {
            enRaiz = true;
            try {
                listar();
            } catch (Throwable t) {
                sinSoporte();
            }
            return;
        }
        // Quitar el último segmento: ".../DCIM/100MEDIA/" -> ".../DCIM/"
        String sin = actual.substring(0, actual.length() - 1);           // sin '/' final
        int barra = sin.lastIndexOf('/');
        actual = sin.substring(0, barra) + "/";
        try {
            listar();
        } catch (Throwable t) {
            sinSoporte();
        }
    }

    // ---- lectura del archivo ----

    private void leerYEnviar(final String ruta) {
        // This flag is set on the UI thread before the worker starts. The worker clears it in
        // finally, on every path.
        ocupado = true;
        new Thread(new Runnable() {
            public void run() {
                FileConnection fc = null;
                try {
                    fc = (FileConnection) Connector.open(ruta, Connector.READ);
                    long len = fc.fileSize();
                    // Empty files and files whose size is unknown are rejected before a buffer is
                    // allocated. Files over MAX_BYTES are rejected so that memory use has a limit.
                    if (len <= 0) {
                        aviso(I18n.t("comun.errorRed"));
                        return;
                    }
                    if (len > MAX_BYTES) {
                        aviso(I18n.t("feed.errorFoto"));
                        return;
                    }
                    final String nombre = nombreDe(ruta);
                    final String mime = mimeDe(nombre);
                    InputStream is = fc.openInputStream();
                    final byte[] datos;
                    try {
                        byte[] buffer = new byte[(int) len];
                        int total = 0;
                        while (total < buffer.length) {
                            int n = is.read(buffer, total, buffer.length - total);
                            // A short read stops the loop, and only the bytes actually read are
                            // kept. The buffer is copied down to that length.
                            if (n < 0) break;
                            total += n;
                        }
                        if (total == buffer.length) {
                            datos = buffer;
                        } else {
                            datos = new byte[total];
                            System.arraycopy(buffer, 0, datos, 0, total);
                        }
                    } finally {
                        is.close();
                    }
                    if (datos.length == 0) {
                        aviso(I18n.t("comun.errorRed"));
                        return;
                    }
                    // The receiver is called and the screen is switched on the UI event thread,
                    // not on this worker thread.
                    mid.getDisplay().callSerially(new Runnable() {
                        public void run() {
                            receptor.fotoElegida(nombre, datos, mime);
                            mid.volver();
                        }
                    });
                } catch (Throwable t) {
                    aviso(I18n.t("comun.errorRed"));
                } finally {
                    if (fc != null) {
                        try { fc.close(); } catch (Exception ignore) { }
                    }
                    ocupado = false;
                }
            }
        }).start();
    }

    // ---- helpers ----

    /** true si la extensión es una imagen que sabemos subir (PNG/JPEG/GIF). */
    private static boolean esImagen(String nombre) {
        String n = nombre.toLowerCase();
        return n.endsWith(".png") || n.endsWith(".jpg")
                || n.endsWith(".jpeg") || n.endsWith(".gif");
    }

    private static String mimeDe(String nombre) {
        String n = nombre.toLowerCase();
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".gif")) return "image/gif";
        // Any name that is not .png or .gif, including .jpg and .jpeg, is given the JPEG type.
        return "image/jpeg";
    }

    private static String nombreDe(String ruta) {
        int barra = ruta.lastIndexOf('/');
        return barra >= 0 ? ruta.substring(barra + 1) : ruta;
    }

    /** true si la ruta de carpeta es la raíz de una unidad (p.ej. file:///E:/). */
    private static boolean esRaiz(String ruta) {
        // Quitar el prefijo y un separador final; es raíz si queda un solo nombre sin '/'.
        String s = ruta.startsWith(PREFIJO) ? ruta.substring(PREFIJO.length()) : ruta;
        if (s.endsWith("/") || s.endsWith("\\")) {
            s = s.substring(0, s.length() - 1);
        }
        return s.indexOf('/') < 0;
    }

    private void sinSoporte() {
        aviso(I18n.t("archivo.sinSoporte"));
        // Cerrar poco después para que el aviso se vea.
        new Thread(new Runnable() {
            public void run() {
                // This waits a little longer than the alert timeout of 2000 ms, so the message
                // stays visible before the screen closes.
                try { Thread.sleep(2200); } catch (InterruptedException ie) { }
                mid.getDisplay().callSerially(new Runnable() {
                    public void run() {
                        receptor.cancelado();
                        mid.volver();
                    }
                });
            }
        }).start();
    }

    private void cerrar() {
        receptor.cancelado();
        mid.volver();
    }

    private void aviso(String txt) {
        Alert a = new Alert("Obmetix", txt, null, null);
        a.setTimeout(2000);
        // After the alert, the display returns to this browser screen.
        mid.getDisplay().setCurrent(a, this);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == List.SELECT_COMMAND) {
            abrirSeleccion();
        } else if (c == cmdSubir) {
            subir();
        }
    }
}
