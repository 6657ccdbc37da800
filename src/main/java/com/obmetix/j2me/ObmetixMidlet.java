package com.obmetix.j2me;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Orquestador MIDP 2.0.  Gestiona pila de pantallas + polling.
 */
public class ObmetixMidlet extends MIDlet implements PollingService.Alertas {

    private Display disp;
    private Vector pila;                 // Vector<Displayable>
    private PollingService polling;
    private MenuPantalla menu;

    private int chatNo;
    private int notifNo;
    private boolean baseChat = true, baseNotif = true;
    private boolean consultadoActualizacion;
    private boolean chatAbierto;   // true cuando ChatPantalla esta visible
    private int chatActivoConvId = 0;  // conversacion abierta actualmente

    public ObmetixMidlet() {
        // Cargar base del JAD: "obmetix-base" = URL de la web.
        String b = getAppProperty("obmetix-base");
        if (b != null && b.length() > 0) {
            int fin = b.length() - 1;
            while (fin >= 0 && b.charAt(fin) == '/') fin--;   // rtrim
            // A value made only of slashes leaves fin at -1, so the base falls back to the fixed
            // default rather than becoming empty.
            C.base = fin >= 0 ? b.substring(0, fin + 1) : C.BASE_URL;
        }
        disp = Display.getDisplay(this);
        pila = new Vector();
        polling = new PollingService(this);
    }

    protected void startApp() throws MIDletStateChangeException {
        // The session must be loaded before the splash screen runs, since the splash decides where
        // to go next.
        Sesion.cargar();
        abrirSplash();
    }

    protected void pauseApp() {
        // Pausing stops the polling thread; irMenu() starts it again when the menu is shown.
        polling.detener();
    }

    protected void destroyApp(boolean uncond) throws MIDletStateChangeException {
        polling.detener();
        Reproductor.detener();
    }

    /* ----- stack ----- */
    public void apilar(Displayable pantalla) {
        pila.addElement(pantalla);
        mostrar(pantalla);
    }
    public void cambiar(Displayable pantalla) {
        // Replaces the top screen without growing the stack, so volver() returns past it; on an
        // empty stack it acts like apilar().
        if (pila.size() > 0) pila.setElementAt(pantalla, pila.size() - 1);
        else pila.addElement(pantalla);
        mostrar(pantalla);
    }
    public void raiz(Displayable pantalla) {
        pila.removeAllElements();
        pila.addElement(pantalla);
        mostrar(pantalla);
    }
    public void volver() {
        // The bottom screen is never popped, so volver() on the root screen does nothing.
        if (pila.size() > 1) {
            pila.removeElementAt(pila.size() - 1);
            mostrar((Displayable) pila.lastElement());
        }
    }
    private void mostrar(Displayable p) {
        disp.setCurrent(p);
    }

    /* ----- navegacion de alto nivel ----- */
    public void abrirSplash() {
        // Returning to the splash stops polling and any sound first, so no callbacks act on the
        // screens about to be dropped.
        polling.detener();
        Reproductor.detener();
        raiz(new SplashPantalla(this));
    }
    public void irLogin() {
        raiz(new LoginPantalla(this));
    }
    public void irMenu() {
        // The menu is built once and reused, so its badges keep their state across trips back to
        // the root.
        if (menu == null) menu = new MenuPantalla(this);
        raiz(menu);
        // iniciar() returns at once if polling is already running, so repeated calls are harmless.
        polling.iniciar();
    }

    public void refrescarMenu() {
        if (menu != null) menu.refrescarBadges();
    }
    public MenuPantalla getMenu() { return menu; }

    /* ----- update ----- */
    public boolean fueConsultadaActualizacion() { return consultadoActualizacion; }
    public void marcarActualizacionConsultada() { consultadoActualizacion = true; }

    /* ----- counters ----- */
    public int getChatNo()  { return chatNo; }
    public int getNotifNo() { return notifNo; }

    public void onRecuentoChat(int n) {
        if (baseChat) {
            // The first count after startup only sets the baseline and does not play a sound; the
            // counter is still updated below.
            baseChat = false; // descarta el primer hit: lo ya conocido no es "nuevo"
        } else if (n > chatNo && !chatAbierto) {
            // Solo sonar si el chat NO esta abierto en este momento.
            sonidoNotificacion();
        }
        // Counters only go up from polling; they drop back to 0 only through marcarChatLeido() or
        // marcarNotifLeido().
        if (n > chatNo) { chatNo = n; refrescarMenu(); }
    }
    public void onRecuentoNotif(int n) {
        if (baseNotif) baseNotif = false;
        else if (n > notifNo) sonidoNotificacion();
        if (n > notifNo) { notifNo = n; refrescarMenu(); }
    }
    public void marcarChatLeido()  { chatNo = 0; refrescarMenu(); }
    public void marcarNotifLeido() { notifNo = 0; refrescarMenu(); }

    /* ----- chat abierto / suspendido en segundo plano ----- */
    /**
     * Indica si el chat (ChatPantalla) esta visible en pantalla, y que
     * conversacion esta activa.
     * Cuando abierto=true y convId>0 se activa polling por conversacion cada 5s.
     * Con abierto=false reanuda el polling por badge cada 40s.
     */
    public void setChatAbierto(boolean abierto, int convId) {
        chatAbierto      = abierto;
        // The active id is forced to 0 on close, so late replies for the old conversation fail the
        // check in onNuevosMensajesChat().
        chatActivoConvId = abierto ? convId : 0;
        polling.setChatAbierto(abierto, convId);
    }

    public void setChatAbierto(boolean abierto) {
        setChatAbierto(abierto, 0);
    }

    /**
     * Llamado por PollingService cuando hay mensajes nuevos para la
     * conversacion activa.
     * Se despacha al display thread via callSerially() para procesar
     * la respuesta directamente en ChatPantalla.
     */
    public void onNuevosMensajesChat(final int convId, final String cuerpoJson) {
        // Si el chat ya no esta abierto o cambio de conversacion, ignorar.
        if (!chatAbierto || convId != chatActivoConvId) return;

        // Despachar al display thread: buscar ChatPantalla en la pila.
        Display.getDisplay(this).callSerially(new Runnable() {
            public void run() {
                // The search runs from the top of the stack down, so the most recent ChatPantalla
                // gets the messages; if none is found the body is dropped.
                for (int i = pila.size() - 1; i >= 0; i--) {
                    Object ob = pila.elementAt(i);
                    if (ob instanceof ChatPantalla) {
                        ((ChatPantalla) ob).procesarDesdePolling(cuerpoJson);
                        break;
                    }
                }
            }
        });
    }

    /** Conversacion activa; 0 si no hay chat abierto. */
    public int getChatActivoConvId() { return chatActivoConvId; }

    /** Sonido suave para notificaciones. */
    public void sonidoNotificacion() {
        // Sound plays on its own thread so the polling or display thread is never blocked by
        // player setup or the sleeps in sonar().
        new Thread(new Runnable() {
            public void run() {
                try {
                    sonar();
                } catch (Throwable t) { /* no critico */ }
            }
        }).start();
    }

    private static void sonar() {
        InputStream in = null;
        Player p = null;
        try {
            // Intentar reproducir /notification.mid si existe, sino splash.mid
            in = abrirSonido();
            if (in != null) {
                p = Manager.createPlayer(in, "audio/midi");
                p.realize();
                VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
                if (vc != null) vc.setLevel(100);
                p.start();
                final Player pf = p;
                new Thread(new Runnable() { public void run() {
                    // The player is closed after 600 ms to release the device audio resource; a
                    // longer resource is cut off at that point.
                    try { Thread.sleep(600); } catch (InterruptedException e) {}
                    try { pf.close(); } catch (Throwable g) {}
                }}).start();
                // Returning here skips the tone fallback; any failure above falls through to the
                // two tones instead.
                return;
            }
        } catch (Throwable t) {
            // sigue al fallback, sin retener el player ni el stream
            try { if (p != null) p.close(); } catch (Throwable g) {}
            try { if (in != null) in.close(); } catch (Throwable g) {}
        }
        try {
            // Fallback: 2 tonos cortos via Manager.playTone(nota, duracion, volumen).
            Manager.playTone(69, 200, 100);
            try { Thread.sleep(100); } catch (InterruptedException e) {}
            Manager.playTone(72, 150, 100);
        } catch (Throwable t) { /* silencioso */ }
    }

    private static InputStream abrirSonido() {
        InputStream x = ObmetixMidlet.class.getResourceAsStream("/notification.mid");
        if (x == null) x = ObmetixMidlet.class.getResourceAsStream("/splash.mid");
        return x;
    }

    public Display getDisplay() { return disp; }
}
