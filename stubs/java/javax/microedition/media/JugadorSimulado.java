/*
 * Shared base for the simulated players: it steps through the JSR-135 states, runs arrancar and
 * parar on entering and leaving STARTED, and notifies listeners outside the player lock.
 */
package javax.microedition.media;

import java.util.Vector;

/**
 * Parte comun de los reproductores simulados del telefono (ver Manager, stubs/): estados de
 * JSR-135, oyentes y controles, que son el propio reproductor.
 */
abstract class JugadorSimulado implements Player {

    protected int estado = UNREALIZED;
    private final Vector oyentes = new Vector();
    private final String tipo;

    JugadorSimulado(String tipo) {
        this.tipo = tipo;
    }

    /** Al pasar a STARTED. */
    protected void arrancar() {
    }

    /** Al dejar STARTED. */
    protected void parar() {
    }

    public synchronized void realize() throws MediaException {
        vivo();
        if (estado == UNREALIZED) estado = REALIZED;
    }

    public synchronized void prefetch() throws MediaException {
        realize();
        if (estado == REALIZED) estado = PREFETCHED;
    }

    public void start() throws MediaException {
        synchronized (this) {
            prefetch();
            if (estado == STARTED) return;
            estado = STARTED;
            arrancar();
        }
        avisar(PlayerListener.STARTED, new Long(getMediaTime()));
    }

    public void stop() throws MediaException {
        synchronized (this) {
            vivo();
            if (estado != STARTED) return;
            parar();
            estado = PREFETCHED;
        }
        avisar(PlayerListener.STOPPED, new Long(getMediaTime()));
    }

    public synchronized void deallocate() {
        if (estado == STARTED) {
            parar();
            estado = PREFETCHED;
        }
        if (estado == PREFETCHED) estado = REALIZED;
    }

    public void close() {
        synchronized (this) {
            if (estado == CLOSED) return;
            deallocate();
            estado = CLOSED;
        }
        avisar(PlayerListener.CLOSED, null);
    }

    private void vivo() throws MediaException {
        if (estado == CLOSED) throw new IllegalStateException("reproductor cerrado");
    }

    /**
     * The requested time is ignored and nothing seeks, unlike JSR-135, where setMediaTime moves
     * the playback position.
     */
    public long setMediaTime(long micros) throws MediaException {
        return getMediaTime();
    }

    public long getMediaTime() {
        return TIME_UNKNOWN;
    }

    public int getState() {
        return estado;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        return tipo;
    }

    /**
     * The count is ignored here, while in JSR-135 it sets how many times the media plays.
     */
    public void setLoopCount(int veces) {
    }

    public void addPlayerListener(PlayerListener oyente) {
        if (oyente != null) oyentes.addElement(oyente);
    }

    public void removePlayerListener(PlayerListener oyente) {
        oyentes.removeElement(oyente);
    }

    /** Fuera de cualquier cerrojo del reproductor, para no trabar a quien escucha. */
    protected void avisar(String evento, Object dato) {
        Object[] lista;
        synchronized (oyentes) {
            lista = new Object[oyentes.size()];
            oyentes.copyInto(lista);
        }
        for (int i = 0; i < lista.length; i++) ((PlayerListener) lista[i]).playerUpdate(this, evento, dato);
    }

    /** "RecordControl", "VolumeControl" o su nombre completo: el propio reproductor si lo implementa. */
    public Control getControl(String nombre) {
        Control[] c = getControls();
        for (int i = 0; i < c.length; i++) {
            Class[] interfaces = c[i].getClass().getInterfaces();
            for (int k = 0; k < interfaces.length; k++) {
                String n = interfaces[k].getName();
                if (n.equals(nombre) || n.endsWith("." + nombre)) return c[i];
            }
        }
        return null;
    }

    public Control[] getControls() {
        return this instanceof Control ? new Control[] {(Control) this} : new Control[0];
    }
}
