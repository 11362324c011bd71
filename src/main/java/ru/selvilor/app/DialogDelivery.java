package ru.selvilor.app;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The dialog send worker. flush drains every queued thread in queue order under CHAT_FLUSH_LOCK;
 * MEDIA lets one attachment upload run at a time; require stops work begun under another account.
 */
final class DialogDelivery {
    static final Semaphore MEDIA = new Semaphore(1);
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    private static final AtomicBoolean queued = new AtomicBoolean();

    static void require(Context context, String owner, String base, String token) {
        if (!owner.equals(Api.prefs(context).getString("user_id", "")) || !base.equals(Api.base(context))
                || !token.equals(Api.prefs(context).getString("token", "")))
            throw new SecurityException("Профиль отправки изменился");
    }

    /**
     * Returns the number of messages sent. A failing thread does not hold back the others; the
     * first failure is rethrown at the end, and an account change stops the pass at once.
     */
    static int flush(Context context) throws Exception {
        String owner = Api.prefs(context).getString("user_id", "");
        String base = Api.base(context);
        String token = Api.prefs(context).getString("token", "");
        if (owner.isEmpty() || token.isEmpty()) return 0;
        int sent = 0;
        Exception failure = null;
        synchronized (SecureTransport.CHAT_FLUSH_LOCK) {
            for (String thread : SecureTransport.queuedThreads(context)) {
                require(context, owner, base, token);
                try {
                    if (SecureTransport.hasThreadPending(context, thread))
                        sent += SecureTransport.flushThreadOutbox(context, thread);
                    sent += E2eeManager.flushPendingThread(context, thread);
                } catch (SecurityException changed) {
                    throw changed;
                } catch (Exception error) {
                    if (failure == null) failure = error;
                }
            }
        }
        require(context, owner, base, token);
        if (failure != null) throw failure;
        return sent;
    }

    /** Queues one pass unless one is already waiting; a failure or a backlog hands over to the retry job. */
    static void wake(Context context) {
        Context app = context.getApplicationContext();
        if (!queued.compareAndSet(false, true)) return;
        IO.execute(() -> {
            queued.set(false);
            if (Api.prefs(app).getString("token", "").isEmpty()) return;
            try {
                flush(app);
                if (SecureTransport.hasPendingChat(app)) OutgoingWork.schedule(app);
            } catch (Exception error) {
                Log.e("MayakSendDebug", "dialog delivery type=" + error.getClass().getSimpleName()
                        + " reason=" + error.getMessage());
                OutgoingWork.schedule(app);
            }
        });
    }

    private DialogDelivery() {}
}
