package net.jalsavo.papyrus.mybooks;

import net.jalsavo.papyrus.basekit.BKScriptContext;

/**
 * Operations a list of my books exposes to scripts (through MyBooksItemList.Bridge).
 */
public interface MyBooksItemListExport {
    Object scriptItemAtIndex(BKScriptContext context, int index);
    int scriptNumberOfItems(BKScriptContext context);
    void scriptSortItemsBySortKey(BKScriptContext context, String sortKey, boolean ascending);
    void scriptSynchronize(BKScriptContext context);
    Object scriptValueForKey(BKScriptContext context, String key, Object value);
}
