package net.jalsavo.papyrus.store;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

import org.junit.Test;

/**
 * The orders a showcase asks the catalog to sort its cached units by.
 */
public class StoreCatalogSortTest {

    @Test
    public void aRandomOrderSortsALongListOfUnitsEveryTime() {
        ArrayList<HashMap<String, Object>> units = new ArrayList<>();
        for (int i = 0; i < 1000; i++) {
            HashMap<String, Object> unit = new HashMap<>();
            unit.put("id", "u" + i);
            units.add(unit);
        }
        // the catalog sorts a showcase's cached units again for each cell it reads, each time by a new comparator
        for (int i = 0; i < 200; i++)
            Collections.sort(units, StoreCatalog.getComparatorForSortKey("id", StoreCatalog.ShowcaseSortOrder.RANDOM));
        assertEquals(1000, new HashSet<>(units).size());
    }
}
