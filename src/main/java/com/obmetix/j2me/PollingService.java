package com.obmetix.j2me;

/**
 * Polling adaptativo:
 *
 *   - Se pinga /notificaciones/recientes siempre y /chat-no-leidos con el chat cerrado.
 *   - IDLE (chat cerrado): badge cada 40 s, notificaciones cada 60 s.
 *   - CHAT ABIERTO (ChatPantalla visible):
 *       * Polling por conversacion activa cada ~5 s via orq.onNuevosMensajesChat().
 *       * Se suspende el badge mientras el chat esta abierto.
 *   - Backoff tras error de red: suma 10 s por error consecutivo (tope 120 s),
 *     se resetea al primer ping exitoso.
 */
public final class PollingService implements Runnable {

    private static final long TICK_NOTIF         = C.POLL_NOTIF_MS;
    private static final long TICK_IDLE          = C.POLL_CHAT_MS;            // 40s en idle/badge
    private static final long TICK_CHAT_POLL     = C.POLL_CHAT_ABIERTO_MS;    // 5s cuando chat esta abierto
    private static final long BACKOFF_PASO       = C.BACKOFF_BASE_MS;
    private static final long BACKOFF_TOPE       = C.BACKOFF_MAX_MS;

    public interface Alertas {
        void onRecuentoChat(int n);
        void onRecuentoNotif(int n);
        /**
         * Llamado con la respuesta al poll por conversacion.
         * Se despacha al display thread via callSerially para actualizar ChatPantalla.
         * @param convId  conversacion polled
         * @param cuerpoJson  body crudo {"mensajes":[...]}
         */
        void onNuevosMensajesChat(int convId, String cuerpoJson);
    }

    private final ObmetixMidlet orq;
    private volatile Thread hilo;
    private volatile boolean activo;

    // ── estado compartido con ChatPantalla ───────────────────────────────────
    // Escritura desde display thread; lectura desde hilo de polling.
    // Usamos volatile para visibilidad sin necesitar todo el rigor de concurrencia.
    private volatile boolean chatAbierto   = false;
    private volatile int     convActivaId  = 0;

    // ── marcas de tiempo ────────────────────────────────────────────────────
    private long ultimoChatBadge;   // cuando se sondeo /chat-no-leidos por ultima vez
    private long ultimaNotif;       // cuando se sondeo /notificaciones/recientes
    private long ultimoChatMsgs;    // cuando se sondeo por conversacion
    private int fallos;

    public PollingService(ObmetixMidlet orq) {
        this.orq = orq;
    }

    public synchronized void iniciar() {
        // A second start while running is ignored, so only one polling thread runs at a time.
        if (activo) return;
        activo = true;
        fallos = 0;
        long now = ahora();
        ultimoChatBadge = now;
        ultimaNotif     = now;
        ultimoChatMsgs  = now;
        hilo = new Thread(this, "ObmetixPolling");
        hilo.start();
    }

    public synchronized void detener() {
        activo = false;
        // The thread is not interrupted; it notices activo is false after its current sleep, so it
        // can run up to one interval after stopping.
        if (hilo != null) { hilo = null; /* se sale al dormir */ }
    }

    /**
     * Llamar desde ObmetixMidlet cuando ChatPantalla se abre / cierra.
     * convId: ID de la conversacion que se acaba de abrir (para polling por-conversacion).
     *         0 si se cierra el chat (reanuda badge en idle).
     */
    public void setChatAbierto(boolean abierto, int convId) {
        chatAbierto   = abierto;
        convActivaId  = abierto ? convId : 0;
    }

    public void run() {
        // Primer ping inmediato al arrancar.
        sondeaChatBadge();
        sondeaNotif();
        long now = ahora();
        ultimoChatBadge = now;
        ultimaNotif     = now;
        ultimoChatMsgs  = now;

        // A thread left over from a stop and a quick restart is no longer hilo and ends here.
        while (activo && hilo == Thread.currentThread()) {
            long espera = calcularIntervalo();
            dormir(espera);
            if (!activo || hilo != Thread.currentThread()) break;

            long t = ahora();

            // Notificaciones (cada 60 s, tambien durante chat abierto)
            if (t - ultimaNotif >= TICK_NOTIF) {
                sondeaNotif();
                ultimaNotif = t;
            }

            // Badge global (solo cuando el chat NO esta abierto)
            if (!chatAbierto && t - ultimoChatBadge >= TICK_IDLE) {
                sondeaChatBadge();
                ultimoChatBadge = t;
            }

            // Polling por conversacion (solo cuando chat abierto)
            if (chatAbierto && convActivaId > 0 && t - ultimoChatMsgs >= TICK_CHAT_POLL) {
                sondeaMensajesChat(convActivaId);
                ultimoChatMsgs = t;
            }
        }
    }

    /** Espera hasta el siguiente evento. Con backoff aplicado. */
    private long calcularIntervalo() {
        // Si el chat esta abierto, usa el tick corto para el poll por conversacion.
        if (chatAbierto && convActivaId > 0) {
            // With a chat open the loop wakes every 5 s and backoff does not apply.
            return TICK_CHAT_POLL;
        }

        // En modo idle, usa el tick mas pronto de badges, con backoff.
        long extra = backoffExtra();
        long tBadge = chatAbierto ? Long.MAX_VALUE
                      : (TICK_IDLE + extra) - (ahora() - ultimoChatBadge);
        long tNotif = TICK_NOTIF - (ahora() - ultimaNotif);
        long menor  = Math.min(tBadge, tNotif);
        // A probe that is already overdue gives a zero or negative wait, so the loop sleeps 1 s
        // instead of spinning.
        return menor > 0 ? menor : 1000L; // nunca dormir 0 o negativo
    }

    private long backoffExtra() {
        if (fallos == 0) return 0L;
        // The delay grows by 10 s per failure and is capped at 120 s from the 12th failure on.
        long b = BACKOFF_PASO * fallos;
        if (b > BACKOFF_TOPE) b = BACKOFF_TOPE;
        return b;
    }

    private void dormir(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) {}
    }

    /* ── sondeos ─────────────────────────────────────────────────────────── */

    private void sondeaChatBadge() {
        try {
            String body = Red.get("/nokia-api/chat-no-leidos");
            Object j = Json.parse(body);
            int no = Json.entero(Json.get(j, "count"), 0);
            // Any successful probe resets the failure count shared by all three probes.
            fallos = 0;
            orq.onRecuentoChat(no);
        } catch (Exception e) {
            fallos++;
        }
    }

    private void sondeaNotif() {
        try {
            String body = Red.get("/nokia-api/notificaciones/recientes");
            Object j = Json.parse(body);
            int no = Json.entero(Json.get(j, "no_leidas"), 0);
            fallos = 0;
            orq.onRecuentoNotif(no);
        } catch (Exception e) {
            fallos++;
        }
    }

    private void sondeaMensajesChat(int convId) {
        try {
            String body = Red.get("/nokia-api/chat/" + convId + "/nuevos");
            // The body is not parsed here; the orchestrator drops it if the conversation has
            // changed.
            fallos = 0;
            // Despachar el body crudo al orq para que lo pase a ChatPantalla
            // en el display thread.
            orq.onNuevosMensajesChat(convId, body);
        } catch (Exception e) {
            fallos++;
        }
    }

    private static long ahora() { return System.currentTimeMillis(); }
}
