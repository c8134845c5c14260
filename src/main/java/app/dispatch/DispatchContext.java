/*
 * Base for dispatch context elements; every subclass shares one key built around the interceptor
 * key.
 */
package app.dispatch;

import context.Interceptor;

import coroutines.ContextElement;

public abstract class DispatchContext extends ContextElement {
    public static final KeyWrapper key = new KeyWrapper(Interceptor.KEY, DefaultElement.instance);
}
