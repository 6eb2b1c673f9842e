/*
 * Exposes catalog operations to scripts running in a JavaScript context. The nested Bridge object
 * receives calls made from script and turns their loosely typed JSValue arguments into Java
 * strings, lists and maps. It then forwards each call, together with its script context, to a
 * matching script method on the StoreCatalog it holds. Export lists the callable methods, and
 * Bridge must keep to that list because its constructor hands the interface to the JSObject base.
 */
package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.JSValueUtils;

import org.liquidplayer.javascript.JSObject;
import org.liquidplayer.javascript.JSValue;

public class StoreCatalogV1 {
    /**
     * Each method casts the inherited context back to BKScriptContext. The cast holds because the
     * constructor only accepts a BKScriptContext.
     */
    public static class Bridge extends JSObject implements Export {
        private StoreCatalog mCatalog;
        public Bridge(BKScriptContext context, StoreCatalog catalog) {
            // Passing Export.class makes the LiquidCore base expose that interface's methods as
            // properties of this object in script.
            super(context, Export.class);
            mCatalog = catalog;
        }

        /**
         * A null argument stays null, so it reaches the catalog as null rather than as an empty
         * list. toDictionary below follows the same rule.
         */
        private ArrayList<Object> toArray(JSValue value) {
            return (value != null) ? JSValueUtils.toArray(value) : null;
        }
        private HashMap<String,Object> toDictionary(JSValue value) {
            return (value != null) ? JSValueUtils.toDictionary(value) : null;
        }
        /**
         * Only a script string is kept. A number, object or any other value given as options
         * becomes null.
         */
        private String toString(JSValue value) {
            return (value !=null && value.isString()) ? value.toString() : null;
        }

        @Override
        public ArrayList<String> categories(String catalogName, String title, String identifier) {
            return mCatalog.scriptCategoriesForKey(
                (BKScriptContext)context,catalogName,title,identifier);
        }
        @Override
        public void categorize(String catalogName, String title, JSValue options, JSValue addCategories, JSValue removeCategories) {
            // Options is reduced to a string, while the add and remove category lists each become
            // an ArrayList and travel together in one catalog call.
            mCatalog.scriptCategorizeForKey(
                (BKScriptContext)context,catalogName,title,toString(options),
                    toArray(addCategories),toArray(removeCategories));
        }
        @Override
        public int count(String catalogName, String title, JSValue options) {
            // The final argument is always null here, as it is in values below.
            return mCatalog.scriptCountForKey(
                (BKScriptContext)context,catalogName,title,toString(options), null);
        }
        @Override
        public void remove(String catalogName, String title, String identifier) {
            mCatalog.scriptRemoveForKey(
                (BKScriptContext)context,catalogName,title,identifier);
        }
        @Override
        public void submit(String catalogName, String title, String identifier, JSValue options) {
            // Here options becomes a map, unlike the string options of count and values and the
            // list options of update.
            mCatalog.scriptSubmitForKey(
                (BKScriptContext)context,catalogName,title,identifier,toDictionary(options));
        }
        @Override
        public void update(String catalogName, String title, JSValue options) {
            // The options argument is passed on as a list rather than a string or a map.
            mCatalog.scriptUpdateForKey(
                (BKScriptContext)context,catalogName,title,toArray(options));
        }
        @Override
        public Object value(String catalogName, String title, String identifier) {
            return mCatalog.scriptValueForKey(
                (BKScriptContext)context,catalogName,title,identifier);
        }
        @Override
        public ArrayList<Object> values(String catalogName, String title, JSValue options, JSValue requiredCategories, JSValue excludedCategories) {
            // The required and excluded category lists are converted separately, and either one is
            // null when its argument arrives as a null reference.
            return mCatalog.scriptValuesForKey(
                (BKScriptContext)context,catalogName,title,toString(options), null,
                    toArray(requiredCategories),toArray(excludedCategories));
        }
    }

    /**
     * Every method here needs a matching public override in Bridge, because this interface defines
     * what script can call.
     */
    public interface Export {
        ArrayList<String> categories(String catalogName, String title, String identifier);
        void categorize(String catalogName, String title, JSValue options, JSValue addCategories, JSValue removeCategories);
        int count(String catalogName, String title, JSValue options);
        void remove(String catalogName, String title, String identifier);
        void submit(String catalogName, String title, String identifier, JSValue options);
        void update(String catalogName, String title, JSValue options);
        Object value(String catalogName, String title, String identifier);
        ArrayList<Object> values(String catalogName, String title, JSValue options, JSValue requiredCategories, JSValue excludedCategories);
    }
}
