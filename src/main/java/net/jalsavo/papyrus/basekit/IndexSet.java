/*
 * Holds integer indexes in insertion order as an ArrayList, so duplicates stay, and lets a handler
 * stop an enumeration early.
 */
package net.jalsavo.papyrus.basekit;

import java.util.ArrayList;
import java.util.Iterator;

public class IndexSet extends ArrayList<Integer> {

    public static IndexSet getIndexSetWithIndex(int index) {
        IndexSet indexSet = new IndexSet();
        indexSet.add(index);
        return indexSet;
    }

    public static IndexSet getIndexSetWithIndexesInRange(Range range) {
        IndexSet indexSet = new IndexSet();

        // Covers location through location + length - 1: location 2 with length 3 gives 2, 3, 4,
        // and length 0 gives an empty set.
        for(int index = (int)range.location; index < range.location + range.length; index++) {
            indexSet.add(index);
        }

        return indexSet;
    }

    public static interface EnumerateHandler {
        public void run(int index, BooleanPtr stop);
    }

    public void enumerateIndexesUsingBlock(EnumerateHandler enumerateHandler) {
        Iterator<Integer> it = iterator();
        BooleanPtr stop = new BooleanPtr();

        while(it.hasNext()) {
            int index = it.next();

            enumerateHandler.run(index, stop);

            // stop is read after each handler call, so the call that sets it still finishes.
            if(stop.get())
                break;
        }
    }

}
