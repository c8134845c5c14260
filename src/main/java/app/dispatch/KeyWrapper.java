package app.dispatch;

import context.ContextKey;

import functions.UnaryFunction;

import runtime.ExceptionMessageMatcher;

public final class KeyWrapper implements ContextKey {

    public final ContextKey key;

    /**
     * safeCast is not stored; only the base key is kept. A null baseKey fails the parameter check.
     */
    public KeyWrapper(ContextKey baseKey, UnaryFunction safeCast) {
        ExceptionMessageMatcher.checkParameterNotNull(baseKey, "baseKey");
        // Nested wrappers are unwrapped so the stored key is always the base one.
        if (baseKey instanceof KeyWrapper) {
            baseKey = ((KeyWrapper) baseKey).key;
        }
        this.key = baseKey;
    }
}
