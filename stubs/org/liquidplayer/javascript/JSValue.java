/*
 * Stand-in for org.liquidplayer.javascript (LiquidCore's JavaScript API), which is not served.
 * Values live in the Rhino engine (org.mozilla:rhino); a JSValue holds one engine value of its
 * JSContext.
 */
package org.liquidplayer.javascript;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

public class JSValue {

    protected JSContext context;
    Object mValue;

    /**
     * The undefined value.
     */
    public JSValue(JSContext context) {
        this.context = context;
        this.mValue = Undefined.instance;
    }

    /**
     * The value of a Java object: strings, numbers, booleans, dates, lists, arrays and maps are
     * converted; a JSValue gives its own value; any other object is reachable from scripts through
     * its public methods.
     */
    public JSValue(JSContext context, Object value) {
        this.context = context;
        this.mValue = context.toJS(value);
    }

    JSValue(JSContext context, Object engineValue, boolean isEngineValue) {
        this.context = context;
        this.mValue = engineValue;
    }

    public JSContext getContext() {
        return context;
    }

    public Object valueRef() {
        return mValue;
    }

    public boolean isUndefined() {
        return mValue == null ? false : Undefined.isUndefined(mValue);
    }

    public boolean isNull() {
        return mValue == null;
    }

    public boolean isBoolean() {
        return mValue instanceof Boolean;
    }

    public boolean isNumber() {
        return mValue instanceof Number;
    }

    public boolean isString() {
        return mValue instanceof CharSequence;
    }

    public boolean isArray() {
        return mValue instanceof NativeArray;
    }

    public boolean isObject() {
        return mValue instanceof Scriptable && !Undefined.isUndefined(mValue);
    }

    public boolean isFunction() {
        return mValue instanceof Function;
    }

    public Boolean toBoolean() {
        return Context.toBoolean(mValue);
    }

    public Double toNumber() {
        return Context.toNumber(mValue);
    }

    @Override
    public String toString() {
        if (mValue == null) {
            return "null";
        }
        JSContext.enter();
        try {
            return Context.toString(mValue);
        } finally {
            JSContext.exit();
        }
    }

    /**
     * The object of this value, or null when it is not an object.
     */
    public JSObject toObject() {
        return isObject() ? context.wrapObject((Scriptable)mValue) : null;
    }

    /**
     * The function of this value, or null when it is not a function.
     */
    public JSFunction toFunction() {
        return isFunction() ? (JSFunction)context.wrapObject((Scriptable)mValue) : null;
    }

    public c_2<JSValue> toJSArray() {
        return isArray() ? new c_2<JSValue>(context, (NativeArray)mValue) : null;
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof JSValue) {
            Object value = ((JSValue)other).mValue;
            return (mValue == value) || (mValue != null && mValue.equals(value));
        }
        return false;
    }

    @Override
    public int hashCode() {
        return (mValue != null) ? mValue.hashCode() : 0;
    }
}
