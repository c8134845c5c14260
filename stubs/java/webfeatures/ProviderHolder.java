// Stand-in for androidx.webkit's WebViewGlueCommunicator holder of the provider factory.
package webfeatures;

public final class ProviderHolder {
    public static final ProviderBridge INSTANCE = new ProviderBridge();
}
