package net.jalsavo.papyrus.store;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.papyrus.PapyrusImage;
import net.jalsavo.papyrus.PapyrusResourceLoader;

/**
 * Answers display-unit counts and lookups for the store catalog, mostly by delegating to
 * mCatalogDAO, and resolves resource files through the resource loader. Every database path
 * requires both mUsesDatabase and a non-null DAO; when either is missing, counts come back as 0
 * and lookups as null.
 */
public class StoreCatalog implements StoreCatalogExport {
    protected CatalogDAO mCatalogDAO;
    private boolean mUsesDatabase;
    protected HashMap<String, Object> mShowcases;
    protected HashMap<String, Object> mCategorizedShowcases;
    public int getNumberOfDisplayUnitsInCollectionOfNameForCategoryForItemIdentifiers(final String collectionName, final String categoryName, final String rank, final ArrayList<String> entityIdentifiers) {
        // The field is read once so the null check and the lock below act on the same object.
        final CatalogDAO catalogDAO = mCatalogDAO;
        if (mUsesDatabase && catalogDAO != null) {
            // DAO calls are serialized on the DAO instance itself, so all threads using this
            // catalog queue on one monitor per DAO.
            synchronized (catalogDAO) {
                int result = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfNameForCategoryForItemIdentifiers(collectionName, categoryName, rank, entityIdentifiers);
                // 2147483646 comes back from the DAO in place of a count
                if (result != 2147483646) {
                    // Only that exact value is replaced by 0; any other result, including a
                    // negative one, is returned unchanged.
                    return result;
                }
            }
        }
        // Reached when the database is off, there is no DAO, or the DAO gave back the sentinel.
        return 0;
    }

    /**
     * Same pattern as the item variant, filtered by series identifiers instead: the sentinel maps
     * to 0 and every other count passes through.
     */
    public int getNumberOfDisplayUnitsInCollectionOfNameForCategoryForSeriesIdentifiers(final String collectionName, final String categoryName, final String rank, final ArrayList<String> seriesIdentifiers) {
        final CatalogDAO catalogDAO = mCatalogDAO;
        if (mUsesDatabase && catalogDAO != null) {
            synchronized (catalogDAO) {
                int result = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfNameForCategoryForSeriesIdentifiers(collectionName, categoryName, rank, seriesIdentifiers);
                if (result != 2147483646) {
                    return result;
                }
            }
        }
        return 0;
    }

    public int getNumberOfDisplayUnitsInCollectionOfNameForItemIdentifiers(final String collectionName, final String rank, final ArrayList<String> entityIdentifiers) {
        final CatalogDAO catalogDAO = mCatalogDAO;
        if (mUsesDatabase && catalogDAO != null) {
            synchronized (catalogDAO) {
                int result = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfNameForItemIdentifiers(collectionName, rank, entityIdentifiers);
                if (result != 2147483646) {
                    return result;
                }
            }
        }
        return 0;
    }

    public int getNumberOfDisplayUnitsInCollectionOfNameForSeriesIdentifiers(final String collectionName, final String rank, final ArrayList<String> seriesIdentifiers) {
        final CatalogDAO catalogDAO = mCatalogDAO;
        if (mUsesDatabase && catalogDAO != null) {
            synchronized (catalogDAO) {
                int result = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfNameForSeriesIdentifiers(collectionName, rank, seriesIdentifiers);
                if (result != 2147483646) {
                    return result;
                }
            }
        }
        return 0;
    }

    /**
     * Overloads without a rank argument call the matching DAO overload that also has no rank;
     * sentinel handling is identical.
     */
    public int getNumberOfDisplayUnitsInCollectionOfNameForCategoryForSeriesIdentifiers(final String collectionName, final String categoryName, final ArrayList<String> seriesIdentifiers) {
        final CatalogDAO catalogDAO = mCatalogDAO;
        if (mUsesDatabase && catalogDAO != null) {
            synchronized (catalogDAO) {
                int result = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfNameForCategoryForSeriesIdentifiers(collectionName, categoryName, seriesIdentifiers);
                if (result != 2147483646) {
                    return result;
                }
            }
        }
        return 0;
    }

    public int getNumberOfDisplayUnitsInCollectionOfNameForItemIdentifiers(final String collectionName, final ArrayList<String> entityIdentifiers) {
        final CatalogDAO catalogDAO = mCatalogDAO;
        if (mUsesDatabase && catalogDAO != null) {
            synchronized (catalogDAO) {
                int result = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfNameForItemIdentifiers(collectionName, entityIdentifiers);
                if (result != 2147483646) {
                    return result;
                }
            }
        }
        return 0;
    }

    public int getNumberOfDisplayUnitsInCollectionOfNameForSeriesIdentifiers(final String collectionName, final ArrayList<String> seriesIdentifiers) {
        final CatalogDAO catalogDAO = mCatalogDAO;
        if (mUsesDatabase && catalogDAO != null) {
            synchronized (catalogDAO) {
                int result = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfNameForSeriesIdentifiers(collectionName, seriesIdentifiers);
                if (result != 2147483646) {
                    return result;
                }
            }
        }
        return 0;
    }

    /**
     * The showcase variants mirror the collection variants, addressing a showcase by name instead
     * of a collection.
     */
    public int getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForItemIdentifiers(final String showcaseName, final String categoryName, final String rank, final ArrayList<String> entityIdentifiers) {
        final CatalogDAO catalogDAO = mCatalogDAO;
        if (mUsesDatabase && catalogDAO != null) {
            synchronized (catalogDAO) {
                int result = mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForItemIdentifiers(showcaseName, categoryName, rank, entityIdentifiers);
                if (result != 2147483646) {
                    return result;
                }
            }
        }
        return 0;
    }

    public int getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForSeriesIdentifiers(final String showcaseName, final String categoryName, final String rank, final ArrayList<String> seriesIdentifiers) {
        final CatalogDAO catalogDAO = mCatalogDAO;
        if (mUsesDatabase && catalogDAO != null) {
            synchronized (catalogDAO) {
                int result = mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForSeriesIdentifiers(showcaseName, categoryName, rank, seriesIdentifiers);
                if (result != 2147483646) {
                    return result;
                }
            }
        }
        return 0;
    }

    public int getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForItemIdentifiers(final String showcaseName, final String categoryName, final ArrayList<String> entityIdentifiers) {
        final CatalogDAO catalogDAO = mCatalogDAO;
        if (mUsesDatabase && catalogDAO != null) {
            synchronized (catalogDAO) {
                int result = mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForItemIdentifiers(showcaseName, categoryName, entityIdentifiers);
                if (result != 2147483646) {
                    return result;
                }
            }
        }
        return 0;
    }

    public int getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForSeriesIdentifiers(final String showcaseName, final String categoryName, final ArrayList<String> seriesIdentifiers) {
        final CatalogDAO catalogDAO = mCatalogDAO;
        if (mUsesDatabase && catalogDAO != null) {
            synchronized (catalogDAO) {
                int result = mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForSeriesIdentifiers(showcaseName, categoryName, seriesIdentifiers);
                if (result != 2147483646) {
                    return result;
                }
            }
        }
        return 0;
    }

    public int getNumberOfDisplayUnitsInShowcaseOfNameForItemIdentifiers(final String showcaseName, final String rank, final ArrayList<String> entityIdentifiers) {
        final CatalogDAO catalogDAO = mCatalogDAO;
        if (mUsesDatabase && catalogDAO != null) {
            synchronized (catalogDAO) {
                int result = mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfNameForItemIdentifiers(showcaseName, rank, entityIdentifiers);
                if (result != 2147483646) {
                    return result;
                }
            }
        }
        return 0;
    }

    public int getNumberOfDisplayUnitsInShowcaseOfNameForSeriesIdentifiers(final String showcaseName, final String rank, final ArrayList<String> seriesIdentifiers) {
        final CatalogDAO catalogDAO = mCatalogDAO;
        if (mUsesDatabase && catalogDAO != null) {
            synchronized (catalogDAO) {
                int result = mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfNameForSeriesIdentifiers(showcaseName, rank, seriesIdentifiers);
                if (result != 2147483646) {
                    return result;
                }
            }
        }
        return 0;
    }

    public int getNumberOfDisplayUnitsInShowcaseOfNameForItemIdentifiers(final String showcaseName, final ArrayList<String> entityIdentifiers) {
        final CatalogDAO catalogDAO = mCatalogDAO;
        if (mUsesDatabase && catalogDAO != null) {
            synchronized (catalogDAO) {
                int result = mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfNameForItemIdentifiers(showcaseName, entityIdentifiers);
                if (result != 2147483646) {
                    return result;
                }
            }
        }
        return 0;
    }

    public int getNumberOfDisplayUnitsInShowcaseOfNameForSeriesIdentifiers(final String showcaseName, final ArrayList<String> seriesIdentifiers) {
        final CatalogDAO catalogDAO = mCatalogDAO;
        if (mUsesDatabase && catalogDAO != null) {
            synchronized (catalogDAO) {
                int result = mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfNameForSeriesIdentifiers(showcaseName, seriesIdentifiers);
                if (result != 2147483646) {
                    return result;
                }
            }
        }
        return 0;
    }

    public int getNumberOfDisplayUnitsInShowcaseOfName(final String showcaseName) {
        // The in-memory showcase list takes precedence over the database. When it is present, its
        // size is returned even if the list is empty, and the DAO is never asked. mShowcases must
        // be non-null here, and its values must be ArrayList<String> or the cast throws.
        final ArrayList<String> list = (ArrayList<String>)this.mShowcases.get(showcaseName);
        if (list != null) {
            return list.size();
        }
        final CatalogDAO catalogDAO = this.mCatalogDAO;
        if (this.mUsesDatabase && catalogDAO != null) {
            synchronized (catalogDAO) {
                final int n = this.mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfName(showcaseName);
                // Any negative count falls back to 0. There is no sentinel check in this method,
                // so every non-negative value is returned as is.
                if (n >= 0) {
                    return n;
                }
            }
        }
        return 0;
    }

    public int getNumberOfDisplayUnitsInShowcaseOfNameForCategory(final String showcaseName, final String categoryName) {
        // Two-level lookup: first by showcase name, then by category name. The database is
        // consulted only when either level is missing, so an empty category list yields 0 straight
        // from memory. Values in mCategorizedShowcases must be maps of category name to
        // ArrayList<String>.
        final HashMap<String, ArrayList<String>> collections = (HashMap<String, ArrayList<String>>)this.mCategorizedShowcases.get(showcaseName);
        if (collections != null) {
            final ArrayList<String> list = collections.get(categoryName);
            if (list != null) {
                return list.size();
            }
        }
        final CatalogDAO catalogDAO = this.mCatalogDAO;
        if (this.mUsesDatabase && catalogDAO != null) {
            synchronized (catalogDAO) {
                final int n = this.mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfNameForCategory(showcaseName, categoryName);
                // Negative counts fall back to 0, as in the uncategorized showcase count.
                if (n >= 0) {
                    return n;
                }
            }
        }
        return 0;
    }

    public PapyrusImage getResourceImageNamed(final String name) {
        // Loading and caching behaviour come entirely from the resource loader; this class adds
        // nothing.
        return this.getResourceLoader().loadImageNamed(name);
    }

    public String getResourcePathWithName(final String itemName) {
        return this.getResourceLoader().getResourcePathWithName(itemName);
    }

    public InputStream getResourceStreamWithName(final String itemName) {
        final PapyrusResourceLoader resourceLoader = this.getResourceLoader();
        // A null path short-circuits to null, so no stream is opened for a missing resource. This
        // method never closes a returned stream, so closing it is left to the caller.
        final String resourcePathWithName = resourceLoader.getResourcePathWithName(itemName);
        if (resourcePathWithName != null) {
            return resourceLoader.getStreamWithContentsOfFile(resourcePathWithName);
        }
        return null;
    }

    public String getDataPathWithName(final String dataName, final String jsonName) {
        return this.getResourceLoader().getDataPathWithName(dataName, jsonName);
    }

    /**
     * Same as the single-argument overload, with the cache flag passed through to the loader.
     */
    public PapyrusImage getResourceImageNamed(final String name, final boolean cache) {
        return this.getResourceLoader().loadImageNamed(name, cache);
    }

    public String getResourcePathWithName(final String name, final String extension) {
        return this.getResourceLoader().getResourcePathWithName(name, extension);
    }

    public InputStream getResourceStreamWithName(final String name, final String extension) {
        final PapyrusResourceLoader resourceLoader = this.getResourceLoader();
        // Same as the single-name variant, with the extension passed separately to the path
        // lookup.
        final String resourcePathWithName = resourceLoader.getResourcePathWithName(name, extension);
        if (resourcePathWithName != null) {
            return resourceLoader.getStreamWithContentsOfFile(resourcePathWithName);
        }
        return null;
    }

    /**
     * Index-based lookup. The DAO decides how an out-of-range index is handled, and only a
     * non-null unit reaches appendAuxiliaryForDisplayUnit.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiers(final int index, final String collectionName, final String categoryName, final String rank, final ArrayList<String> entityIdentifiers) {
        final CatalogDAO catalogDAO = this.mCatalogDAO;
        if (this.mUsesDatabase && catalogDAO != null) {
            synchronized (catalogDAO) {
                final DisplayUnit displayUnit = this.mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiers(index, collectionName, categoryName, rank, entityIdentifiers);
                if (displayUnit != null) {
                    // Auxiliary data is attached while the DAO lock is still held, so the unit is
                    // complete before any caller receives it.
                    this.appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        return null;
    }

    /**
     * The sort rule is handed straight to the DAO; this class applies no ordering of its own.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(final int index, final String collectionName, final String categoryName, final String rank, final ArrayList<String> entityIdentifiers, final CatalogSortRule sortRule) {
        final CatalogDAO catalogDAO = this.mCatalogDAO;
        if (this.mUsesDatabase && catalogDAO != null) {
            synchronized (catalogDAO) {
                final DisplayUnit displayUnit = this.mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(index, collectionName, categoryName, rank, entityIdentifiers, sortRule);
                if (displayUnit != null) {
                    this.appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        return null;
    }

    /**
     * Series-identifier counterpart of the item lookup above, with the same null and auxiliary
     * handling.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiers(final int index, final String collectionName, final String categoryName, final String rank, final ArrayList<String> seriesIdentifiers) {
        final CatalogDAO catalogDAO = this.mCatalogDAO;
        if (this.mUsesDatabase && catalogDAO != null) {
            synchronized (catalogDAO) {
                final DisplayUnit displayUnit = this.mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiers(index, collectionName, categoryName, rank, seriesIdentifiers);
                if (displayUnit != null) {
                    this.appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        return null;
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(final int index, final String collectionName, final String categoryName, final String rank, final ArrayList<String> seriesIdentifiers, final CatalogSortRule sortRule) {
        final CatalogDAO catalogDAO = this.mCatalogDAO;
        if (this.mUsesDatabase && catalogDAO != null) {
            synchronized (catalogDAO) {
                final DisplayUnit displayUnit = this.mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(index, collectionName, categoryName, rank, seriesIdentifiers, sortRule);
                if (displayUnit != null) {
                    this.appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        return null;
    }

    /**
     * Collection lookup without a category filter; still keyed by rank and entity identifiers.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiers(final int index, final String collectionName, final String rank, final ArrayList<String> entityIdentifiers) {
        final CatalogDAO catalogDAO = this.mCatalogDAO;
        if (this.mUsesDatabase && catalogDAO != null) {
            synchronized (catalogDAO) {
                DisplayUnit displayUnit = this.mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiers(index, collectionName, rank, entityIdentifiers);
                if (displayUnit != null) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        return null;
    }

    /**
     * Combines the uncategorized collection lookup with a DAO-side sort rule; a null result is
     * passed back without an auxiliary step.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiersWithSortRule(final int index, final String collectionName, final String rank, final ArrayList<String> entityIdentifiers, final CatalogSortRule sortRule) {
        final CatalogDAO catalogDAO = this.mCatalogDAO;
        if (this.mUsesDatabase && catalogDAO != null) {
            synchronized (catalogDAO) {
                DisplayUnit displayUnit = this.mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiersWithSortRule(index, collectionName, rank, entityIdentifiers, sortRule);
                if (displayUnit != null) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        return null;
    }
}
