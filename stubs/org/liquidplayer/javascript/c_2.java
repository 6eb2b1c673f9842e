/*
 * Stand-in for LiquidCore's JavaScript array class (the code names it c_2; see JSValue): a script
 * array, iterable as its elements.
 */
package org.liquidplayer.javascript;

import java.util.ArrayList;
import java.util.Iterator;

import org.mozilla.javascript.NativeArray;

public class c_2<T> extends JSObject implements Iterable<T> {

    c_2(JSContext context, NativeArray array) {
        super(context, array);
    }

    public int size() {
        return (int)((NativeArray)mValue).getLength();
    }

    @SuppressWarnings("unchecked")
    public T get(int index) {
        return (T)context.wrap(((NativeArray)mValue).get(index));
    }

    @Override
    public Iterator<T> iterator() {
        ArrayList<T> elements = new ArrayList<T>();
        for (int i = 0; i < size(); i++) {
            elements.add(get(i));
        }
        return elements.iterator();
    }
}
