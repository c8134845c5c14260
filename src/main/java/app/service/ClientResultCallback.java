/*
 * BaseResultCallback that reports a bind result to the a_2 client: client() passes it to p.a and
 * then v, and onCancel passes BindResult.SUCCESS to p.a and returns true.
 */
package app.service;

public final class ClientResultCallback extends BaseResultCallback {
    public final com.google.android.gms.common.internal.a_2 client;

    public ClientResultCallback(com.google.android.gms.common.internal.a_2 client, int i) {
        super(client, i, null);
        this.client = client;
    }

    @Override
    public final void client(connection.BindResult result) {
        com.google.android.gms.common.internal.a_2 owner = this.client;
        owner.p.a(result);
        owner.v(result);
    }

    @Override
    public final boolean onCancel() {
        this.client.p.a(connection.BindResult.SUCCESS);
        return true;
    }
}
