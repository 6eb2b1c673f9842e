package net.jalsavo.papyrus.app;

/**
 * How a package listing is ordered: by which column and in which direction.
 */
public class PackageSortRule {

    public enum PackageSortOrder {
        NOORDER,
        ASCENDING,
        DESCENDING,
        RANDOM
    }

    public enum PackageSortType {
        TITLE,
        INSTALL,
        RUNNING
    }

    public PackageSortOrder sortOrder = PackageSortOrder.NOORDER;
    public PackageSortType sortType = PackageSortType.TITLE;

    public PackageSortRule() {
    }
}
