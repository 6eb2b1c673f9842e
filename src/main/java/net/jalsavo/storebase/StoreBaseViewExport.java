/*
 * Declares what a script context can ask of a store view: named calls that write into a JSValue,
 * data lookups by key, fired actions with parameters, and view and object bridges found by
 * identifier.
 */
package net.jalsavo.storebase;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.basekit.BKScriptContext;

import org.liquidplayer.javascript.JSValue;

public interface StoreBaseViewExport {
    void scriptCallForName(final BKScriptContext context, String name, final ArrayList<Object> params, final JSValue returnValue);
    Object scriptDataForKey(BKScriptContext context, String key, Object dataValue);
    void scriptDidFireAction(BKScriptContext context, String action, HashMap<String,Object> params);

    StoreBaseView.Bridge scriptViewForIdentifier(BKScriptContext context, String identifier);
    PapyrusObjectView.Bridge scriptObjectForIdentifier(BKScriptContext context, String identifier);
}
