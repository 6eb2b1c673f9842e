/*
 * Declares what a store view controller offers to scripts running in a BKScriptContext. This
 * covers lookups by key for modules, values, status and data, and queries for points and
 * membership. It also covers firing named actions and getting Bridge objects for catalogs,
 * bookcases, object views and store views by identifier.
 */
package net.jalsavo.storebase;

import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.mybooks.MyBooksItemList;
import net.jalsavo.papyrus.store.StoreCatalog;

import org.liquidplayer.javascript.JSValue;

public interface StoreViewBaseControllerExport {
  public Object scriptModuleForKey(BKScriptContext context, String group, String key);
  public Object scriptValueForKey(BKScriptContext context, String key);
  public Object scriptStatusForKey(BKScriptContext context, String key);
  public Object scriptDataForKeyWithIdentifier(BKScriptContext context, String key, String identifier);
  /**
   * These methods return void and take a JSValue completion, so their results are delivered by
   * calling back into the script.
   */
  public void scriptPointsForIdentifier(BKScriptContext context, String identifier, JSValue completion);
  public void scriptMembershipForIdentifier(BKScriptContext context, String identifier, JSValue completion);
  public void scriptDidFireAction(BKScriptContext context, String name, HashMap<String,Object> params);

  public StoreCatalog.Bridge scriptCatalogForIdentifier(BKScriptContext context, String identifier);
  public MyBooksItemList.Bridge scriptBookcaseForIdentifier(BKScriptContext context, String identifier);
  public PapyrusObjectView.Bridge scriptObjectForIdentifier(BKScriptContext context, String identifier);
  public StoreBaseView.Bridge scriptViewForIdentifier(BKScriptContext context, String identifier);
}
