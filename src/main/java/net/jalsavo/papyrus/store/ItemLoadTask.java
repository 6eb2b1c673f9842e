/*
 * Carries the context of one item lookup and starts it. run asks the main store for the item, and
 * the loaded handler hands the result to a background data task that reads these fields back.
 */
package net.jalsavo.papyrus.store;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.RunBlock;

class ItemLoadTask implements Runnable {
    final MainStore                 mainStore;
    final String                    itemIdentifier;
    final StoreCatalog              catalog;
    final String                    itemModifier;
    final DisplayUnit               displayUnit;
    /**
     * Shared by the sibling load tasks of one batch; each removes its own property, and the
     * callback fires once the map is empty.
     */
    final HashMap                   identifiers;
    final String                    property;
    final RunBlock                  handler;

    ItemLoadTask(MainStore mainStore, String itemIdentifier, StoreCatalog catalog, String itemModifier, DisplayUnit displayUnit, HashMap identifiers, String property, RunBlock handler) {
        this.mainStore      = mainStore;
        this.itemIdentifier = itemIdentifier;
        this.catalog        = catalog;
        this.itemModifier   = itemModifier;
        this.displayUnit    = displayUnit;
        this.identifiers    = identifiers;
        this.property       = property;
        this.handler        = handler;
    }

    public void run() {
        this.mainStore.queryItemForIdentifier(this.itemIdentifier, false, new ItemLoadedHandler(this));
    }
}
