package net.jalsavo.papyrus.store;

/**
 * How a catalog listing is ordered: by which key (a column, or "pane;property") and in which
 * direction.
 */
public class CatalogSortRule {

    public String sortKey;
    public StoreCatalog.ShowcaseSortOrder sortOrder = StoreCatalog.ShowcaseSortOrder.NOORDER;

    public CatalogSortRule() {
    }
}
