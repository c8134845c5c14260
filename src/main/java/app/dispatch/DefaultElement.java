/*
 * Provides one shared function instance, which DispatchContext passes as the key's cast argument.
 */
package app.dispatch;

import functions.UnaryFunction;

import runtime.FunctionBase;

public final class DefaultElement extends FunctionBase implements UnaryFunction {
    public static final DefaultElement instance = new DefaultElement();
}
