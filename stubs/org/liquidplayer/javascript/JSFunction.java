/*
 * Stand-in for org.liquidplayer.javascript.JSFunction over Rhino (see JSValue). A function made
 * with a method name calls, when a script calls it, the method of that name that the (usually
 * anonymous) subclass declares, with the script's arguments converted to its parameter types.
 */
package org.liquidplayer.javascript;

import java.lang.reflect.Method;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

public class JSFunction extends JSObject {

    public JSFunction(JSContext context, String methodName) {
        super(context, createFunction(context));
        Method method = JSContext.findMethod(getClass(), methodName, null);
        if (method == null) {
            throw new IllegalArgumentException("no method " + methodName + " in " + getClass().getName());
        }
        ((JSContext.JavaMethodFunction)mValue).setTarget(this, method);
    }

    /**
     * A wrapper of a function the engine already holds.
     */
    JSFunction(JSContext context, Function function) {
        super(context, function);
    }

    private static Scriptable createFunction(JSContext context) {
        return new JSContext.JavaMethodFunction(context, null, null);
    }

    public JSValue call() {
        return call(null);
    }

    /**
     * Calls the function with thiz as `this` (the global object when null); a script error goes to
     * the context's exception handler and gives undefined.
     */
    public JSValue call(JSObject thiz, Object... args) {
        synchronized (context) {
            Context cx = JSContext.enter();
            try {
                Scriptable thisObject = (thiz != null) ? (Scriptable)thiz.mValue : context.getScope();
                Object result = ((Function)mValue).call(cx, context.getScope(), thisObject, toEngineArgs(context, args));
                context.runPendingJobs(cx);
                return context.wrap(result);
            } catch (RuntimeException e) {
                context.handleException(e);
                return new JSValue(context);
            } finally {
                JSContext.exit();
            }
        }
    }

    public JSValue apply(JSObject thiz, Object[] args) {
        return call(thiz, args);
    }
}
