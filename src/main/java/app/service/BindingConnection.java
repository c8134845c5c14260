/*
 * Shares one service binding per ConnectionSpec among the ServiceConnection listeners in
 * connections, for a ConnectionManager owner that supplies context, binder helper, handler, delay
 * and lock. bindService starts the bind and posts a delayed message 1 keyed by the spec; the
 * connect and disconnect callbacks remove that message under owner.lock and forward to every
 * listener. state is 2 at first and after a disconnect or failed bind, 3 while binding, and 1 once
 * connected.
 */
package app.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.Message;
import android.os.StrictMode;

import binding.ServiceBinder;

import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.Executor;

public final class BindingConnection implements ServiceConnection {
    public final HashMap connections;
    public boolean bound;
    public IBinder binder;
    public ComponentName componentName;
    public final ConnectionManager owner;
    public final ConnectionSpec key;
    public int state;

    public BindingConnection(ConnectionManager connectionManager, ConnectionSpec key) {
        this.owner = connectionManager;
        this.key = key;
        this.connections = new HashMap();
        this.state = 2;
    }

    /**
     * On API 31 and above StrictMode is relaxed to permit unsafe intent launches for the bind, and
     * the caller's VmPolicy is restored in finally even if binding throws.
     */
    public final void bindService(String str, Executor executor) {
        this.state = 3;
        StrictMode.VmPolicy vmPolicy = StrictMode.getVmPolicy();
        if (Build.VERSION.SDK_INT >= 31) {
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder(vmPolicy).permitUnsafeIntentLaunch().build());
        }
        try {
            ConnectionManager connectionManager = this.owner;
            ServiceBinder serviceBinder = connectionManager.connector;
            Context context = connectionManager.context;
            boolean isBound = serviceBinder.bind(context, str, this.key.toIntent(context), this, 4225, executor);
            this.bound = isBound;
            if (isBound) {
                // On success message 1 is posted after owner.delay; a connect or disconnect
                // callback removes it before it fires.
                Message timeoutMessage = this.owner.handler.obtainMessage(1, this.key);
                this.owner.handler.sendMessageDelayed(timeoutMessage, this.owner.delay);
            } else {
                // A failed bind goes back to state 2 and still unbinds, ignoring any
                // IllegalArgumentException from the unbind.
                this.state = 2;
                try {
                    ConnectionManager connectionManager2 = this.owner;
                    connectionManager2.connector.unbind(connectionManager2.context, this);
                } catch (IllegalArgumentException unused) {
                }
            }
        } finally {
            StrictMode.setVmPolicy(vmPolicy);
        }
    }

    @Override // android.content.ServiceConnection
    public final void onBindingDied(ComponentName componentName) {
        // A dead binding reaches listeners as a disconnect and returns state to 2.
        onServiceDisconnected(componentName);
    }

    @Override // android.content.ServiceConnection
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // binder and componentName are stored before listeners are called, and state becomes 1
        // only after every listener has returned, all under owner.lock.
        synchronized (this.owner.lock) {
            this.owner.handler.removeMessages(1, this.key);
            this.binder = iBinder;
            this.componentName = componentName;
            for (ServiceConnection serviceConnection : (Collection<ServiceConnection>) this.connections.values()) {
                serviceConnection.onServiceConnected(componentName, iBinder);
            }
            this.state = 1;
        }
    }

    @Override // android.content.ServiceConnection
    public final void onServiceDisconnected(ComponentName componentName) {
        synchronized (this.owner.lock) {
            this.owner.handler.removeMessages(1, this.key);
            this.binder = null;
            this.componentName = componentName;
            for (ServiceConnection serviceConnection : (Collection<ServiceConnection>) this.connections.values()) {
                serviceConnection.onServiceDisconnected(componentName);
            }
            this.state = 2;
        }
    }
}
