/*
 * Declares eight operations that take a BKScriptContext and a name. They return a single value, a
 * list, a count or a list of category names, or return nothing.
 */
package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKScriptContext;

public interface StoreCatalogExport {
    Object scriptValueForKey(BKScriptContext context, String name, String key, String keyPath);
    /**
     * This is the only list query. It also receives an alias, an order list and a subselect list.
     */
    ArrayList<Object> scriptValuesForKey(BKScriptContext context, String name, String key, String keyPath, String as, ArrayList<Object> order, ArrayList<Object> subselect);
    int scriptCountForKey(BKScriptContext context, String name, String key, String keyPath, String query);
    void scriptUpdateForKey(BKScriptContext context, String name, String path, ArrayList<Object> keys);
    void scriptRemoveForKey(BKScriptContext context, String name, String key, String keyPath);
    void scriptSubmitForKey(BKScriptContext context, String name, String key, String keyPath, HashMap<String, Object> values);
    void scriptCategorizeForKey(BKScriptContext context, String name, String key, String other, ArrayList<Object> keys, ArrayList<Object> ascending);
    ArrayList<String> scriptCategoriesForKey(BKScriptContext context, String name, String key, String categoryKey);
}
