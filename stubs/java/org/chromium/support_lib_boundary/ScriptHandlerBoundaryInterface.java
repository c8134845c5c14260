// Stand-in for the WebView support library's handle of a document-start script.
package org.chromium.support_lib_boundary;

public interface ScriptHandlerBoundaryInterface {
}
