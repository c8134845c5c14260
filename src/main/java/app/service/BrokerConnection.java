/*
 * Links a service binding to an a_2 client: the binder becomes the client's ServiceBroker field o,
 * set and cleared under its n monitor, and each callback posts a message with clientId to the
 * client's handler l.
 */
package app.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;

public final class BrokerConnection implements ServiceConnection {
    public final com.google.android.gms.common.internal.a_2 client;
    public final int clientId;

    public BrokerConnection(com.google.android.gms.common.internal.a_2 client, int clientId) {
        this.client = client;
        this.clientId = clientId;
    }

    @Override // android.content.ServiceConnection
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        com.google.android.gms.common.internal.a_2 owner = this.client;
        // A null binder is handed to a_2.y; nothing is stored or posted.
        if (iBinder == null) {
            com.google.android.gms.common.internal.a_2.y(owner);
            return;
        }
        synchronized (owner.n) {
            com.google.android.gms.common.internal.a_2 target = this.client;
            // queryLocalInterface gives a local object when the binder lives in this process; it
            // is used directly only if it already is a ServiceBroker, otherwise the binder is
            // wrapped in a new one.
            IInterface localInterface = iBinder.queryLocalInterface("com.google.android.gms.common.internal.IGmsServiceBroker");
            target.o = (localInterface == null || !(localInterface instanceof ServiceBroker)) ? new ServiceBroker(iBinder) : (ServiceBroker) localInterface;
        }
        com.google.android.gms.common.internal.a_2 current = this.client;
        int i = this.clientId;
        ClientResultCallback clientResultCallback = new ClientResultCallback(current, 0);
        Handler handler = current.l;
        // Message code 7 carries clientId as arg1, -1 as arg2 and the callback, and is sent after
        // the n monitor is released.
        handler.sendMessage(handler.obtainMessage(7, i, -1, clientResultCallback));
    }

    @Override // android.content.ServiceConnection
    public final void onServiceDisconnected(ComponentName componentName) {
        com.google.android.gms.common.internal.a_2 owner;
        synchronized (this.client.n) {
            owner = this.client;
            owner.o = null;
        }
        int i = this.clientId;
        Handler handler = owner.l;
        // A disconnect posts code 6 with clientId and 1 as arguments and no object.
        handler.sendMessage(handler.obtainMessage(6, i, 1));
    }
}
