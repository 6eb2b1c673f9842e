/*
 * Methods a view implements so script code can read its property values and formats, pass it data,
 * trigger named actions, and look up data or subviews by key. Every call receives the
 * BKScriptContext it runs in, and scriptCallForName takes a JavaScript callback value instead of
 * returning a result.
 */
package net.jalsavo.papyrus;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKScriptContext;

import org.liquidplayer.javascript.JSValue;

public interface PapyrusObjectViewExport
{
    String scriptValueForProperty(BKScriptContext scriptContext, String name);
    void scriptPropertyWithDataDict(BKScriptContext scriptContext, HashMap<String,Object> dataDict);
    void scriptPerformAction(BKScriptContext scriptContext, String name, HashMap<String,Object> dataDict);
    Object scriptDataForKey(BKScriptContext scriptContext, String key, Object def);
    Object scriptViewForKey(BKScriptContext scriptContext, String key, String subviewIdentifier);
    String scriptFormatForProperty(BKScriptContext scriptContext, String name);
    void scriptCallForName(BKScriptContext scriptContext, String name, ArrayList<Object> args, JSValue callback);
}
