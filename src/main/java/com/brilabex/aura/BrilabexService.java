/*
 * Keeps a static list of client Messengers, taken from incoming messages, and a static bound flag;
 * both are reset when the clients unbind. sendEventAppExit sends EVENT_APP_EXIT to every
 * registered client at most once per run and drops clients whose send fails. Binding and unbinding
 * are also reported to the host through the IApiCallback held by BrilabexMain.
 */
package com.brilabex.aura;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.brilabex.aura.embedded.IApiCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The service SDK clients bind to. A client registers by sending any message with its own
 * messenger as replyTo; it is told when the navigation exits. The engine learns of a bound client
 * through the -s argument.
 */
public class BrilabexService extends Service {
    /** The engine's number for its exit, as IApiCallback gets it too. */
    public static final int EVENT_APP_EXIT = 1100;

    /** Set once the exit was sent in this run; the navi thread clears it when the engine starts. */
    public static volatile boolean sAppExitCalled = false;
    private static volatile boolean sBound = false;
    /**
     * Copy-on-write, so sendEventAppExit can remove a client while iterating over the same list.
     */
    private static final List<Messenger> sClients = new CopyOnWriteArrayList<>();

    /**
     * Runs on the main thread; a message without replyTo is consumed and ignored.
     */
    private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper(), msg -> {
        if (msg.replyTo != null)
            sClients.add(msg.replyTo);
        return true;
    }));

    public static boolean isBound() {
        return sBound;
    }

    public static void sendEventAppExit() {
        if (sAppExitCalled)
            return;
        // The flag is set before any sending, so a later call sends nothing until the navi thread
        // clears it.
        sAppExitCalled = true;
        for (Messenger client : sClients) {
            try {
                client.send(Message.obtain(null, EVENT_APP_EXIT));
            } catch (RemoteException e) {
                // A client whose send throws is removed and is not tried again.
                sClients.remove(client);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        sBound = true;
        IApiCallback callback = BrilabexMain.getApiCallback();
        if (callback != null)
            callback.onServiceConnected();
        return mMessenger.getBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        sBound = false;
        sClients.clear();
        IApiCallback callback = BrilabexMain.getApiCallback();
        if (callback != null)
            callback.onServiceDisconnected();
        // Returning false means onRebind is not called, so a later bind goes through onBind again.
        return false;
    }
}
