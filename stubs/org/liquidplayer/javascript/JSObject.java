/*
 * Stand-in for org.liquidplayer.javascript.JSObject over Rhino (see JSValue). An object made with
 * an interface class shows each method of the interface to scripts as a function property that
 * calls the Java method of this object.
 */
package org.liquidplayer.javascript;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Holds a Rhino Scriptable as its value and registers itself with the context, so the same engine
 * object maps back to this wrapper. Property access takes the context lock and enters a Rhino
 * Context. hasProperty, deleteProperty and propertyNames take neither. Exported interface methods
 * become JavaMethodFunction properties bound to this object. Each one uses the subclass's own
 * method with the same signature when there is one.
 */
public class JSObject extends JSValue {

    public JSObject(JSContext context) {
        super(context, null, true);
        mValue = context.newEngineObject();
        context.register((Scriptable)mValue, this);
    }

    public JSObject(JSContext context, Class<?> iface) {
        this(context);
        exportMethods(iface);
    }

    /**
     * The global object of a new context.
     */
    JSObject() {
        super(null, null, true);
    }

    /**
     * A wrapper of an object the engine already holds.
     */
    JSObject(JSContext context, Scriptable object) {
        super(context, object, true);
        context.register(object, this);
    }

    void exportMethods(Class<?> iface) {
        Scriptable object = (Scriptable)mValue;
        for (Method method : iface.getMethods()) {
            if (method.getDeclaringClass() == Object.class) {
                continue;
            }
            Method target = JSContext.findMethod(getClass(), method.getName(), method.getParameterTypes());
            ScriptableObject.putProperty(object, method.getName(),
                    new JSContext.JavaMethodFunction(context, this, target != null ? target : method));
        }
    }

    public JSValue property(String name) {
        synchronized (context) {
            JSContext.enter();
            try {
                Object value = ScriptableObject.getProperty((Scriptable)mValue, name);
                if (value == Scriptable.NOT_FOUND) {
                    return new JSValue(context);
                }
                return context.wrap(value);
            } finally {
                JSContext.exit();
            }
        }
    }

    public void property(String name, Object value) {
        synchronized (context) {
            JSContext.enter();
            try {
                ScriptableObject.putProperty((Scriptable)mValue, name, context.toJS(value));
            } finally {
                JSContext.exit();
            }
        }
    }

    public boolean hasProperty(String name) {
        return ScriptableObject.hasProperty((Scriptable)mValue, name);
    }

    public boolean deleteProperty(String name) {
        return ScriptableObject.deleteProperty((Scriptable)mValue, name);
    }

    public String[] propertyNames() {
        ArrayList<String> names = new ArrayList<String>();
        for (Object id : ((Scriptable)mValue).getIds()) {
            names.add(String.valueOf(id));
        }
        return names.toArray(new String[0]);
    }

    /**
     * Calls the property named name as a method of this object.
     */
    public JSValue callMethod(String name, Object... args) {
        JSValue function = property(name);
        return function.isFunction() ? function.toFunction().call(this, args) : new JSValue(context);
    }

    static Object[] toEngineArgs(JSContext context, Object[] args) {
        Object[] engineArgs = new Object[(args != null) ? args.length : 0];
        for (int i = 0; i < engineArgs.length; i++) {
            engineArgs[i] = context.toJS(args[i]);
        }
        return engineArgs;
    }

    static Context currentContext() {
        return Context.getCurrentContext();
    }
}
