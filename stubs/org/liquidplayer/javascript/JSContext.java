/*
 * Stand-in for org.liquidplayer.javascript.JSContext, LiquidCore's script context, which is not
 * served. The work is handed to the Rhino engine (org.mozilla:rhino, interpreted mode): a context
 * is a Rhino global scope with the standard objects, and is itself the global object.
 */
package org.liquidplayer.javascript;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

/**
 * Keeps one Rhino global scope per context, used both as the scope for every script and as this
 * object's own engine value. A weak map links each engine object to the Java wrapper that made or
 * first wrapped it, so wrapObject returns that same wrapper when the object comes back. Each
 * engine step enters a Rhino Context on the calling thread and exits it in a finally block. Script
 * runs and function calls lock on the context, then run queued promise jobs, and send failures to
 * handleException. Values cross the boundary through toJS one way and through toNative or toJava
 * the other.
 */
public class JSContext extends JSObject {

    public interface IJSExceptionHandler {
        void handle(JSException exception);
    }

    private final ScriptableObject mScope;
    private final WeakHashMap<Scriptable, JSObject> mWrappers = new WeakHashMap<Scriptable, JSObject>();
    private IJSExceptionHandler mExceptionHandler;

    public JSContext() {
        super();
        context = this;
        Context cx = enter();
        try {
            mScope = cx.initStandardObjects();
        } finally {
            exit();
        }
        mValue = mScope;
        register(mScope, this);
    }

    /*
     * ENGINE THREAD STATE
     */

    static Context enter() {
        Context cx = Context.enter();
        cx.setOptimizationLevel(-1);
        if (cx.getLanguageVersion() != Context.VERSION_ES6) {
            cx.setLanguageVersion(Context.VERSION_ES6);
        }
        return cx;
    }

    static void exit() {
        Context.exit();
    }

    ScriptableObject getScope() {
        return mScope;
    }

    /*
     * SCRIPTS
     */

    public JSValue evaluateScript(String script) {
        return evaluateScript(script, null, 1);
    }

    public JSValue evaluateScript(String script, String sourceURL, int startingLineNumber) {
        synchronized (this) {
            Context cx = enter();
            try {
                Object result = cx.evaluateString(mScope, script, (sourceURL != null) ? sourceURL : "<script>", startingLineNumber, null);
                runPendingJobs(cx);
                return wrap(result);
            } catch (RuntimeException e) {
                handleException(e);
                return new JSValue(this);
            } finally {
                exit();
            }
        }
    }

    public void setExceptionHandler(IJSExceptionHandler handler) {
        mExceptionHandler = handler;
    }

    /**
     * Without a handler the error is thrown to the caller as a JSException.
     */
    void handleException(RuntimeException e) {
        JSException exception = (e instanceof JSException) ? (JSException)e :
                new JSException(this, (e instanceof RhinoException) ? ((RhinoException)e).details() : String.valueOf(e.getMessage()), e);
        if (mExceptionHandler != null) {
            mExceptionHandler.handle(exception);
        } else {
            throw exception;
        }
    }

    /**
     * Runs the reactions of settled promises.
     */
    void runPendingJobs(Context cx) {
        cx.processMicrotasks();
    }

    /*
     * OBJECTS
     */

    public JSObject getObjectFromRef(Object valueRef) {
        return (valueRef instanceof Scriptable) ? wrapObject((Scriptable)valueRef) : null;
    }

    void register(Scriptable object, JSObject wrapper) {
        synchronized (mWrappers) {
            mWrappers.put(object, wrapper);
        }
    }

    Scriptable newEngineObject() {
        Context cx = enter();
        try {
            return cx.newObject(mScope);
        } finally {
            exit();
        }
    }

    /**
     * The Java object that stands for an engine object: the one that made it, or a new wrapper.
     */
    JSObject wrapObject(Scriptable object) {
        synchronized (mWrappers) {
            JSObject wrapper = mWrappers.get(object);
            if (wrapper != null) {
                return wrapper;
            }
        }
        if (object instanceof Function) {
            return new JSFunction(this, (Function)object);
        } else if (object instanceof NativeArray) {
            return new c_2<JSValue>(this, (NativeArray)object);
        }
        return new JSObject(this, object);
    }

    JSValue wrap(Object engineValue) {
        if (engineValue instanceof Scriptable && !Undefined.isUndefined(engineValue)) {
            return wrapObject((Scriptable)engineValue);
        }
        if (engineValue instanceof CharSequence) {
            engineValue = engineValue.toString();
        }
        return new JSValue(this, engineValue, true);
    }

    /*
     * CONVERSIONS
     */

    /**
     * Java to engine value.
     */
    Object toJS(Object value) {
        if (value == null) {
            return null;
        } else if (value instanceof JSValue) {
            return ((JSValue)value).mValue;
        } else if (value instanceof String || value instanceof Boolean) {
            return value;
        } else if (value instanceof Character || value instanceof CharSequence) {
            return value.toString();
        } else if (value instanceof Number) {
            return ((Number)value).doubleValue();
        }
        Context cx = enter();
        try {
            if (value instanceof Date) {
                return cx.newObject(mScope, "Date", new Object[] { (double)((Date)value).getTime() });
            } else if (value instanceof Map) {
                Scriptable object = cx.newObject(mScope);
                for (Map.Entry<?, ?> entry : ((Map<?, ?>)value).entrySet()) {
                    ScriptableObject.putProperty(object, String.valueOf(entry.getKey()), toJS(entry.getValue()));
                }
                return object;
            } else if (value instanceof Collection) {
                ArrayList<Object> elements = new ArrayList<Object>();
                for (Object element : (Collection<?>)value) {
                    elements.add(toJS(element));
                }
                return cx.newArray(mScope, elements.toArray());
            } else if (value instanceof Object[]) {
                Object[] array = (Object[])value;
                Object[] elements = new Object[array.length];
                for (int i = 0; i < array.length; i++) {
                    elements[i] = toJS(array[i]);
                }
                return cx.newArray(mScope, elements);
            } else if (value instanceof byte[]) {
                byte[] bytes = (byte[])value;
                Object[] elements = new Object[bytes.length];
                for (int i = 0; i < bytes.length; i++) {
                    elements[i] = (double)bytes[i];
                }
                return cx.newArray(mScope, elements);
            }
            return Context.javaToJS(value, mScope);
        } finally {
            exit();
        }
    }

    /**
     * Engine value to a plain Java value: String, Double, Boolean, ArrayList, HashMap or null.
     */
    Object toNative(Object value) {
        if (value == null || Undefined.isUndefined(value)) {
            return null;
        } else if (value instanceof CharSequence) {
            return value.toString();
        } else if (value instanceof Number) {
            return ((Number)value).doubleValue();
        } else if (value instanceof Boolean) {
            return value;
        } else if (value instanceof Wrapper) {
            return ((Wrapper)value).unwrap();
        } else if (value instanceof NativeArray) {
            NativeArray array = (NativeArray)value;
            ArrayList<Object> list = new ArrayList<Object>();
            for (int i = 0; i < array.getLength(); i++) {
                list.add(toNative(array.get(i)));
            }
            return list;
        } else if (value instanceof Function) {
            return wrapObject((Function)value);
        } else if (value instanceof Scriptable) {
            Scriptable object = (Scriptable)value;
            if ("Date".equals(object.getClassName())) {
                return new Date((long)Context.toNumber(object.getDefaultValue(Number.class)));
            }
            HashMap<String, Object> map = new HashMap<String, Object>();
            for (Object id : object.getIds()) {
                String key = String.valueOf(id);
                map.put(key, toNative(ScriptableObject.getProperty(object, key)));
            }
            return map;
        }
        return value;
    }

    /**
     * Engine value to the type of a Java parameter.
     */
    Object toJava(Object value, Class<?> type) {
        boolean missing = (value == null || Undefined.isUndefined(value));
        if (JSValue.class.isAssignableFrom(type)) {
            if (Undefined.isUndefined(value) && type == JSValue.class) {
                return new JSValue(this);
            }
            if (value == null) {
                return null;
            }
            JSValue wrapped = wrap(value);
            return type.isInstance(wrapped) ? wrapped : null;
        } else if (type == String.class) {
            return missing ? null : Context.toString(value);
        } else if (type == boolean.class || type == Boolean.class) {
            return missing ? (type == boolean.class ? Boolean.FALSE : null) : Context.toBoolean(value);
        } else if (type.isPrimitive() || Number.class.isAssignableFrom(type)) {
            if (missing && !type.isPrimitive()) {
                return null;
            }
            double d = missing ? 0 : Context.toNumber(value);
            if (type == int.class || type == Integer.class) {
                return (int)d;
            } else if (type == long.class || type == Long.class) {
                return (long)d;
            } else if (type == float.class || type == Float.class) {
                return (float)d;
            } else if (type == short.class || type == Short.class) {
                return (short)d;
            } else if (type == byte.class || type == Byte.class) {
                return (byte)d;
            }
            return d;
        }
        Object plain = toNative(value);
        return type.isInstance(plain) ? plain : (plain == null ? null : (type == Object.class ? plain : null));
    }

    /*
     * JAVA METHODS AS SCRIPT FUNCTIONS
     */

    static Method findMethod(Class<?> clazz, String name, Class<?>[] parameterTypes) {
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (!method.getName().equals(name) || method.isBridge() || method.isSynthetic()) {
                    continue;
                }
                if (parameterTypes == null || java.util.Arrays.equals(parameterTypes, method.getParameterTypes())) {
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        return null;
    }

    /**
     * A script function that calls a Java method on a target object.
     */
    static final class JavaMethodFunction extends BaseFunction {
        private final JSContext mContext;
        private Object mTarget;
        private Method mMethod;

        JavaMethodFunction(JSContext context, Object target, Method method) {
            mContext = context;
            mTarget = target;
            mMethod = method;
            if (method != null) {
                method.setAccessible(true);
            }
            ScriptRuntimeAccess.setPrototype(this, context.getScope());
        }

        void setTarget(Object target, Method method) {
            mTarget = target;
            mMethod = method;
            method.setAccessible(true);
        }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            Class<?>[] types = mMethod.getParameterTypes();
            Object[] javaArgs = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                Object arg = (i < args.length) ? args[i] : null;
                javaArgs[i] = mContext.toJava(arg, types[i]);
            }
            try {
                Object result = mMethod.invoke(mTarget, javaArgs);
                if (mMethod.getReturnType() == void.class) {
                    return Undefined.instance;
                }
                return mContext.toJS(result);
            } catch (InvocationTargetException e) {
                throw Context.throwAsScriptRuntimeEx(e.getCause());
            } catch (IllegalAccessException e) {
                throw Context.throwAsScriptRuntimeEx(e);
            }
        }

        @Override
        public String getFunctionName() {
            return (mMethod != null) ? mMethod.getName() : "";
        }
    }

    private static final class ScriptRuntimeAccess {
        static void setPrototype(BaseFunction function, Scriptable scope) {
            function.setParentScope(scope);
            function.setPrototype(ScriptableObject.getFunctionPrototype(scope));
        }
    }
}
