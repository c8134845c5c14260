// Stand-in for the WebView support library's BoundaryInterfaceReflectionUtil.castToSuppLibClass.
package boundary;

public final class BoundaryCasts {
    public static <T> T castTo(Class<T> type, Object handler) {
        return type.cast(handler);
    }
}
