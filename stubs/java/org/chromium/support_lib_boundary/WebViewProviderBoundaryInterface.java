// Stand-in for the WebView support library's per-WebView provider interface.
package org.chromium.support_lib_boundary;

import boundary.BoundaryHandler;

public interface WebViewProviderBoundaryInterface {
    void addWebMessageListener(String name, String[] origins, BoundaryHandler handler);

    Object addDocumentStartJavaScript(String script, String[] origins);
}
