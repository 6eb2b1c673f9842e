/*
 * JavaScript context that carries a runtime, a base path and an operation queue, plus helpers for
 * calling script functions and a stack of paths. Callers push a path before working relative to it
 * and pop it afterwards; getTopPath reads the most recently pushed one.
 */
package net.jalsavo.papyrus.basekit;

import java.util.ArrayList;

import org.liquidplayer.javascript.JSContext;
import org.liquidplayer.javascript.JSFunction;
import org.liquidplayer.javascript.JSObject;
import org.liquidplayer.javascript.JSValue;

public class BKScriptContext extends JSContext {
    private BKScriptRuntime mRuntime;
    private String mBasePath;
    private OperationQueue mQueue;

    protected ArrayList<String> mPaths;

    public BKScriptContext(BKScriptRuntime runtime, String basePath, OperationQueue queue) {
        super();
        mRuntime = runtime;
        mBasePath = basePath;
        mQueue = queue;
        mPaths = new ArrayList<>();
    }

    /**
     * Calls the script global __internal_create_promise with f as its only argument and returns
     * its result.
     */
    public JSValue createPromiseWithExecutor(JSFunction f) {
        return callWithArguments(property("__internal_create_promise"), BKArrayList.getArrayWithObjects(f));
    }

    public JSValue callWithArguments(JSValue value, ArrayList<Object> a) {
        JSFunction function = value.toFunction();
        if (function != null) {
            return (a != null) ? function.call(null, a.toArray(new Object[0])) : function.call();
        }
        // A value that is not a function yields a new JSValue of this context instead of a call
        // result.
        return new JSValue(this);
    }

    public JSValue getObjectForKeyedSubscript(String key) {
        return hasProperty(key) ? property(key) : null;
    }

    public String getBasePath() { return mBasePath; }
    public OperationQueue getQueue() { return mQueue; }

    /**
     * Maps the script value back to the Java object registered for its reference, returning it
     * only if it is an instance of clazz, otherwise null.
     */
    public Object toObjectOfClass(JSValue value, Class clazz) {
        JSObject jsobj = getObjectFromRef(value.valueRef());
        if (clazz.isInstance(jsobj)) {
            return jsobj;
        }
        return null;
    }

    public void pushPath(String path) {
        mPaths.add(path);
    }
    public void popPath() {
        BKArrayList.removeLastObject(mPaths);
    }
    public String getTopPath() {
        return BKArrayList.getLastObject(mPaths);
    }

    public void addOperation(Runnable block) {
        mQueue.addOperation(block);
    }
}
