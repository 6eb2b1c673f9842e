/*
 * Holds the context for loading one product and starts it. run queries the main store by
 * identifier, and the resulting ProductLoadedHandler passes the product to a background
 * ProductDataTask that reads these fields.
 */
package net.jalsavo.papyrus.store;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.RunBlock;

class ProductLoadTask implements Runnable {
    final MainStore                 mainStore;
    final String                    productIdentifier;
    final StoreCatalog              catalog;
    final String                    productModifier;
    final DisplayUnit               displayUnit;
    /**
     * Shared with the batch's other load tasks; each entry is removed under the map's lock when
     * its task finishes, and an empty map signals the end of the batch.
     */
    final HashMap                   identifiers;
    final String                    property;
    final RunBlock                  handler;

    ProductLoadTask(MainStore mainStore, String productIdentifier, StoreCatalog catalog, String productModifier, DisplayUnit displayUnit, HashMap identifiers, String property, RunBlock handler) {
        this.mainStore         = mainStore;
        this.productIdentifier = productIdentifier;
        this.catalog           = catalog;
        this.productModifier   = productModifier;
        this.displayUnit       = displayUnit;
        this.identifiers       = identifiers;
        this.property          = property;
        this.handler           = handler;
    }

    public void run() {
        this.mainStore.queryProductForIdentifier(this.productIdentifier, false, new ProductLoadedHandler(this));
    }
}
