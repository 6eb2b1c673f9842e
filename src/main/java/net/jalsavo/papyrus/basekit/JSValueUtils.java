/*
 * Converts between JavaScript values and Java objects. A Date becomes a JavaScript value built
 * from its milliseconds. toNative walks a JSValue recursively, turning arrays into ArrayLists,
 * objects into HashMaps keyed by property name, and primitives into String, Boolean or number.
 */
package net.jalsavo.papyrus.basekit;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.liquidplayer.javascript.JSContext;
import org.liquidplayer.javascript.JSObject;
import org.liquidplayer.javascript.JSValue;
import org.liquidplayer.javascript.c_2;
import org.liquidplayer.javascript.e_2;

public class JSValueUtils {

    public static JSValue toValue(JSContext context, Date object) {
        if(object != null) {
            // getTime gives milliseconds since the epoch; a null date gives null.
            return new e_2(context, Long.valueOf(object.getTime()));
        }

        return null;
    }

    public static Object toNative(JSValue value) {
        // Arrays are tested before objects because a JavaScript array is also an object and would
        // otherwise become a map with index keys.
        if(value.isArray())
            return toArray(value);
        else if(value.isObject())
            return toDictionary(value);
        else if(value.isString())
            return value.toString();
        else if(value.isBoolean())
            return value.toBoolean();
        else if(value.isNumber())
            return value.toNumber();
        else if(value.isNull() || value.isUndefined())
            return null;

        // A value that matches none of the tests comes back as the JSValue itself.
        return value;
    }

    public static ArrayList<Object> toArray(JSValue value) {
        ArrayList<Object> arrayList = new ArrayList<Object>();
        c_2<JSValue> values = value.toJSArray();

        for (JSValue v : values) {
            arrayList.add(toNative(v));
        }

        return arrayList;
    }

    public static HashMap<String, Object> toDictionary(JSValue value) {
        HashMap<String, Object> hashMap = new HashMap<String, Object>();
        JSObject object = value.toObject();

        String[] keys = object.propertyNames();

        for (String key : keys) {
            hashMap.put(key, toNative(object.property(key)));
        }

        return hashMap;
    }
}
