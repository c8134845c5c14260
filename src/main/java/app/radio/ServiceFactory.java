/*
 * Supplies an object on each get() call, the kind fixed at construction deciding what is built
 * from the service. Kinds 1, 2 and 3 build a new object on every call. Any other kind returns one
 * shared instance, created under a class-level lock on first use and reused afterwards.
 */
package app.radio;

import android.content.Context;

import hu.dortetra.radio.NativeRadioService;

import java.util.HashMap;

import l2.T_2;

public final class ServiceFactory implements k2.i_2 {
    public final int kind;
    public final NativeRadioService service;

    public ServiceFactory(NativeRadioService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final Object get() {
        int i = this.kind;
        NativeRadioService nativeRadioService = this.service;
        switch (i) {
            case 1:
                return new a0.m_2(nativeRadioService);
            case 2:
                Context context = nativeRadioService;
                Object staticDefault = L1.g_2.g;
                new r0.k_2();
                new L0.g_2(2, false);
                context.getApplicationContext();
                L1.g_2 factory = new L1.g_2();
                HashMap firstMap = new HashMap<>();
                HashMap secondMap = new HashMap<>();
                firstMap.clear();
                secondMap.clear();
                return factory;
            case 3:
                return new n0.q_2(nativeRadioService);
            default:
                T_2 sharedList = o0.g_2.n;
                o0.g_2 instance;
                // Shared instance, created once from a builder for this service
                synchronized (o0.g_2.class) {
                    // Checked inside the lock, so concurrent first calls create only one instance.
                    // Later calls ignore their own service, so the builder values from the first
                    // service fix the shared instance.
                    if (o0.g_2.t == null) {
                        h0.b_2 builder = new h0.b_2(nativeRadioService);
                        Context builderContext = (Context) builder.i;
                        HashMap builderMap = (HashMap) builder.j;
                        int builderNumber = builder.g;
                        W.q_2 builderComponent = (W.q_2) builder.k;
                        boolean builderFlag = builder.h;
                        o0.g_2.t = new o0.g_2(builderContext, builderMap, builderNumber, builderComponent, builderFlag);
                    }
                    instance = o0.g_2.t;
                }
                return instance;
        }
    }
}
