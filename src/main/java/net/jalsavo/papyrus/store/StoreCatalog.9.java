package net.jalsavo.papyrus.store;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import net.jalsavo.papyrus.basekit.BKHashMap;

/*
 * Lookups that fetch a display unit by identifier, by index, or by promo,
 * purchase, reading, and container type, falling back to the catalog
 * database when needed.
 */
public class StoreCatalog implements StoreCatalogExport {

	protected CatalogDAO mCatalogDAO;
    /**
     * Database fallback runs only when this flag is set and mCatalogDAO is non-null. Every DAO
     * call is made while holding the DAO's own monitor, so no two lookups on this catalog reach it
     * at the same time.
     */
    private boolean mUsesDatabase;

    //------------------------------------------------------------------------
    // Public
    //------------------------------------------------------------------------

	public DisplayUnit getDisplayUnitAtIndexInPanesOfNameForCategory(int index, final String paneName, final String categoryName) {

		// The cast assumes pane name -> category name -> list of admin maps. A missing pane or
		// category, or an index past the end, falls through to the database with the same index.
		final HashMap<String, ArrayList<HashMap<String, Object>>> categories = (HashMap<String, ArrayList<HashMap<String, Object>>>) mCategorizedPanes.get(paneName);

		if (categories != null) {

			final ArrayList<HashMap<String, Object>> display_units = categories.get(categoryName);

			if (display_units != null) {
				// Only the upper bound is checked, so index must be non-negative.
				if (index < display_units.size()) {

					final HashMap<String, Object> admin = display_units.get(index);
					final String identifier = BKHashMap.getStringForKey(admin, "id");
					// The unit identifier comes from the admin's "id" entry. The unit is tagged
					// "panes" with the pane name as its container.
					final DisplayUnit display_unit = new DisplayUnit(identifier, "panes", paneName, admin);

					appendAuxiliaryForDisplayUnit(display_unit);

					return display_unit;
				}
			}
		}

		if (mUsesDatabase && mCatalogDAO != null) {
			synchronized (mCatalogDAO) {
				final DisplayUnit display_unit = mCatalogDAO.getDisplayUnitAtIndexInPanesOfNameForCategory(index, paneName, categoryName);
				if (display_unit != null) {
					appendAuxiliaryForDisplayUnit(display_unit);
					return display_unit;
				}
			}
		}

		return null;
	}

	public DisplayUnit getDisplayUnitAtIndexInShowcase(int index) {
		// "__DEFAULT__" is the showcase name used by all index-only showcase lookups.
		return getDisplayUnitAtIndexInShowcaseOfName(index, "__DEFAULT__");
	}

	public DisplayUnit getDisplayUnitAtIndexInShowcaseForCategory(int index, String categoryName) {
		return getDisplayUnitAtIndexInShowcaseOfNameForCategory(index, "__DEFAULT__", categoryName);
	}

	public DisplayUnit getDisplayUnitAtIndexInShowcaseForCategoryWithSortRule(int index, String categoryName, CatalogSortRule sortRule) {
		return getDisplayUnitAtIndexInShowcaseOfNameForCategoryWithSortRule(index, "__DEFAULT__", categoryName, sortRule);
	}

	public DisplayUnit getDisplayUnitAtIndexInShowcaseWithSortRule(int index, CatalogSortRule sortRule) {
		return getDisplayUnitAtIndexInShowcaseOfNameWithSortRule(index, "__DEFAULT__", sortRule);
	}

	/**
	 * Sources are tried in a fixed order and the first hit wins. Banners, categories and
	 * collections each query the database before returning null. So a database match for a banner
	 * is returned ahead of an in-memory category or collection with the same identifier.
	 */
	public DisplayUnit getDisplayUnitForIdentifier(String identifier) {

		DisplayUnit display_unit;

		// 1. Display Unit Cache:
		display_unit = (DisplayUnit) mDisplayUnitCache.get(identifier);
		// A cache hit is returned as stored, with no auxiliary appended. Nothing in this method
		// adds results to the cache, so misses repeat the full search.
		if (display_unit == null) {
			// 2. Showcases:
			display_unit = getDisplayUnitInShowcasesForIdentifier(identifier);
			if (display_unit == null) {
				// 3. Banners:
				display_unit = getDisplayUnitInBannersForIdentifier(identifier);
				if (display_unit == null) {
					// 4. Categories:
					display_unit = getDisplayUnitInCategoriesForIdentifier(identifier);
					if (display_unit == null) {
						// 5. Panes:
						display_unit = getDisplayUnitInPanesForIdentifier(identifier);
						if (display_unit == null) {
							// 6. Collections:
							display_unit = getDisplayUnitInCollectionsForIdentifier(identifier);
						}
					}
				}
			}
		}

		return display_unit;
	}

	/**
	 * The identifier-in-named-container lookups below never consult the in-memory maps; they
	 * return null whenever the database is off.
	 */
	public DisplayUnit getDisplayUnitForIdentifierInBannerOfName(String identifier, String bannerName) {

		if (mUsesDatabase && mCatalogDAO != null) {
			synchronized (mCatalogDAO) {
				final DisplayUnit display_unit = mCatalogDAO.getDisplayUnitForIdentifierInBannerOfName(identifier, bannerName);
				if (display_unit != null) {
					appendAuxiliaryForDisplayUnit(display_unit);
					return display_unit;
				}
			}
		}

		return null;
	}

	public DisplayUnit getDisplayUnitForIdentifierInCollectionOfName(String identifier, String collectionName) {

		if (mUsesDatabase && mCatalogDAO != null) {
			synchronized (mCatalogDAO) {
				final DisplayUnit display_unit = mCatalogDAO.getDisplayUnitForIdentifierInCollectionOfName(identifier, collectionName);
				if (display_unit != null) {
					appendAuxiliaryForDisplayUnit(display_unit);
					return display_unit;
				}
			}
		}

		return null;
	}

	public DisplayUnit getDisplayUnitForIdentifierInPanesOfName(String identifier, String paneName) {

		if (mUsesDatabase && mCatalogDAO != null) {
			synchronized (mCatalogDAO) {
				final DisplayUnit display_unit = mCatalogDAO.getDisplayUnitForIdentifierInPanesOfName(identifier, paneName);
				if (display_unit != null) {
					appendAuxiliaryForDisplayUnit(display_unit);
					return display_unit;
				}
			}
		}

		return null;
	}

	public DisplayUnit getDisplayUnitForIdentifierInShowcaseOfName(String identifier, String showcaseName) {

		if (mUsesDatabase && mCatalogDAO != null) {
			synchronized (mCatalogDAO) {
				final DisplayUnit display_unit = mCatalogDAO.getDisplayUnitForIdentifierInShowcaseOfName(identifier, showcaseName);
				if (display_unit != null) {
					appendAuxiliaryForDisplayUnit(display_unit);
					return display_unit;
				}
			}
		}

		return null;
	}

	/**
	 * Items match on the admin's "item" entry, not "id". HashMap key order is unspecified, so if
	 * an item sits in several showcases, which one is returned is not fixed. No auxiliary is
	 * appended, either to in-memory units or to units from the database.
	 */
	public DisplayUnit getDisplayUnitForItem(final StoreItem item) {

		Iterator<String> key;

		// Check showcases first.
		key = mShowcases.keySet().iterator(); while (key.hasNext()) {

			final String showcase_name = key.next();
			final ArrayList<HashMap<String, Object>> display_units = (ArrayList<HashMap<String, Object>>) mShowcases.get(showcase_name);

			for (final HashMap<String, Object> admin : display_units) {
				final String item_identifier = BKHashMap.getStringForKey(admin, "item");
				if (item_identifier != null) {
					// The unit takes the item identifier, so it may differ from the admin's own
					// "id".
					if (item_identifier.equals(item.getIdentifier())) {

						final DisplayUnit display_unit = new DisplayUnit(item_identifier, "showcase", showcase_name, admin);

						// Do NOT append auxiliary info.

						return display_unit;
					}
				}
			}
		}

		if (mUsesDatabase && mCatalogDAO != null) {
			synchronized (mCatalogDAO) {
				final DisplayUnit display_unit = mCatalogDAO.getDisplayUnitForItem(item);
				if (display_unit != null) {
					return display_unit;
				}
			}
		}

		return null;
	}

	/**
	 * mPromos, mPurchases and mReadings share one shape: kind ("items", "memberships", "points",
	 * "series") -> identifier -> dictionary. The kind becomes the unit's container name. None of
	 * these lookups append auxiliary, on either path.
	 */
	public DisplayUnit getDisplayUnitForPromoOfItem(final StoreItem item) {

		final HashMap<String, Object> items = (HashMap<String, Object>) mPromos.get("items");

		if (items != null) {
			// An absent kind map or identifier falls through to the database; it is not treated as
			// a definite miss.
			final HashMap<String, Object> dictionary = BKHashMap.getDictionaryForKey(items, item.getIdentifier());
			if (dictionary != null) {

				final DisplayUnit display_unit = new DisplayUnit(item.getIdentifier(), "promo", "items", dictionary);

				// Do NOT append auxiliary info.

				return display_unit;
			}
		}

		if (mUsesDatabase && mCatalogDAO != null) {
			synchronized (mCatalogDAO) {
				final DisplayUnit display_unit = mCatalogDAO.getDisplayUnitForPromoOfItem(item);
				if (display_unit != null) {
					return display_unit;
				}
			}
		}

		return null;
	}

	public DisplayUnit getDisplayUnitForPromoOfMembership(final StoreMembership membership) {

		final HashMap<String, Object> memberships = (HashMap<String, Object>) mPromos.get("memberships");

		if (memberships != null) {
			final HashMap<String, Object> dictionary = BKHashMap.getDictionaryForKey(memberships, membership.getIdentifier());
			if (dictionary != null) {

				final DisplayUnit display_unit = new DisplayUnit(membership.getIdentifier(), "promo", "memberships", dictionary);

				// Do NOT append auxiliary info.

				return display_unit;
			}
		}

		if (mUsesDatabase && mCatalogDAO != null) {
			synchronized (mCatalogDAO) {
				final DisplayUnit display_unit = mCatalogDAO.getDisplayUnitForPromoOfMembership(membership);
				if (display_unit != null) {
					return display_unit;
				}
			}
		}

		return null;
	}

	public DisplayUnit getDisplayUnitForPromoOfPoints(final StorePoints points) {

		final HashMap<String, Object> items = (HashMap<String, Object>) mPromos.get("points");

		if (items != null) {
			final HashMap<String, Object> dictionary = BKHashMap.getDictionaryForKey(items, points.getIdentifier());
			if (dictionary != null) {

				final DisplayUnit display_unit = new DisplayUnit(points.getIdentifier(), "promo", "points", dictionary);

				// Do NOT append auxiliary info.

				return display_unit;
			}
		}

		if (mUsesDatabase && mCatalogDAO != null) {
			synchronized (mCatalogDAO) {
				final DisplayUnit display_unit = mCatalogDAO.getDisplayUnitForPromoOfPoints(points);
				if (display_unit != null) {
					return display_unit;
				}
			}
		}

		return null;
	}

	public DisplayUnit getDisplayUnitForPromoOfSeries(final StoreSeries series) {

		final HashMap<String, Object> items = (HashMap<String, Object>) mPromos.get("series");

		if (items != null) {
			final HashMap<String, Object> dictionary = BKHashMap.getDictionaryForKey(items, series.getIdentifier());
			if (dictionary != null) {

				final DisplayUnit display_unit = new DisplayUnit(series.getIdentifier(), "promo", "series", dictionary);

				// Do NOT append auxiliary info.

				return display_unit;
			}
		}

		if (mUsesDatabase && mCatalogDAO != null) {
			synchronized (mCatalogDAO) {
				final DisplayUnit display_unit = mCatalogDAO.getDisplayUnitForPromoOfSeries(series);
				if (display_unit != null) {
					return display_unit;
				}
			}
		}

		return null;
	}

	public DisplayUnit getDisplayUnitForPurchaseOfItem(final StoreItem item) {

		final HashMap<String, Object> items = (HashMap<String, Object>) mPurchases.get("items");

		if (items != null) {
			final HashMap<String, Object> dictionary = BKHashMap.getDictionaryForKey(items, item.getIdentifier());
			if (dictionary != null) {

				final DisplayUnit display_unit = new DisplayUnit(item.getIdentifier(), "purchase", "items", dictionary);

				// Do NOT append auxiliary info.

				return display_unit;
			}
		}

		if (mUsesDatabase && mCatalogDAO != null) {
			synchronized (mCatalogDAO) {
				final DisplayUnit display_unit = mCatalogDAO.getDisplayUnitForPurchaseOfItem(item);
				if (display_unit != null) {
					return display_unit;
				}
			}
		}

		return null;
	}

	public DisplayUnit getDisplayUnitForPurchaseOfMembership(final StoreMembership membership) {

		final HashMap<String, Object> memberships = (HashMap<String, Object>) mPurchases.get("memberships");

		if (memberships != null) {
			final HashMap<String, Object> dictionary = BKHashMap.getDictionaryForKey(memberships, membership.getIdentifier());
			if (dictionary != null) {

				final DisplayUnit display_unit = new DisplayUnit(membership.getIdentifier(), "purchase", "memberships", dictionary);

				// Do NOT append auxiliary info.

				return display_unit;
			}
		}

		if (mUsesDatabase && mCatalogDAO != null) {
			synchronized (mCatalogDAO) {
				final DisplayUnit display_unit = mCatalogDAO.getDisplayUnitForPurchaseOfMembership(membership);
				if (display_unit != null) {
					return display_unit;
				}
			}
		}

		return null;
	}

	public DisplayUnit getDisplayUnitForPurchaseOfPoints(final StorePoints points) {

		final HashMap<String, Object> items = (HashMap<String, Object>) mPurchases.get("points");

		if (items != null) {
			final HashMap<String, Object> dictionary = BKHashMap.getDictionaryForKey(items, points.getIdentifier());
			if (dictionary != null) {

				final DisplayUnit display_unit = new DisplayUnit(points.getIdentifier(), "purchase", "points", dictionary);

				// Do NOT append auxiliary info.

				return display_unit;
			}
		}

		if (mUsesDatabase && mCatalogDAO != null) {
			synchronized (mCatalogDAO) {
				final DisplayUnit display_unit = mCatalogDAO.getDisplayUnitForPurchaseOfPoints(points);
				if (display_unit != null) {
					return display_unit;
				}
			}
		}

		return null;
	}

	public DisplayUnit getDisplayUnitForPurchaseOfSeries(final StoreSeries series) {

		final HashMap<String, Object> items = (HashMap<String, Object>) mPurchases.get("series");

		if (items != null) {
			final HashMap<String, Object> dictionary = BKHashMap.getDictionaryForKey(items, series.getIdentifier());
			if (dictionary != null) {

				final DisplayUnit display_unit = new DisplayUnit(series.getIdentifier(), "purchase", "series", dictionary);

				// Do NOT append auxiliary info.

				return display_unit;
			}
		}

		if (mUsesDatabase && mCatalogDAO != null) {
			synchronized (mCatalogDAO) {
				final DisplayUnit display_unit = mCatalogDAO.getDisplayUnitForPurchaseOfSeries(series);
				if (display_unit != null) {
					return display_unit;
				}
			}
		}

		return null;
	}

	public DisplayUnit getDisplayUnitForReadingOfItem(final StoreItem item) {

		final HashMap<String, Object> items = (HashMap<String, Object>) mReadings.get("items");

		if (items != null) {
			final HashMap<String, Object> dictionary = BKHashMap.getDictionaryForKey(items, item.getIdentifier());
			if (dictionary != null) {

				final DisplayUnit display_unit = new DisplayUnit(item.getIdentifier(), "reading", "items", dictionary);

				// Do NOT append auxiliary info.

				return display_unit;
			}
		}

		if (mUsesDatabase && mCatalogDAO != null) {
			synchronized (mCatalogDAO) {
				final DisplayUnit display_unit = mCatalogDAO.getDisplayUnitForReadingOfItem(item);
				if (display_unit != null) {
					return display_unit;
				}
			}
		}

		return null;
	}

	public DisplayUnit getDisplayUnitForReadingOfSeries(final StoreSeries series) {

		final HashMap<String, Object> items = (HashMap<String, Object>) mReadings.get("series");

		if (items != null) {
			final HashMap<String, Object> dictionary = BKHashMap.getDictionaryForKey(items, series.getIdentifier());
			if (dictionary != null) {

				final DisplayUnit display_unit = new DisplayUnit(series.getIdentifier(), "reading", "series", dictionary);

				// Do NOT append auxiliary info.

				return display_unit;
			}
		}

		if (mUsesDatabase && mCatalogDAO != null) {
			synchronized (mCatalogDAO) {
				final DisplayUnit display_unit = mCatalogDAO.getDisplayUnitForReadingOfSeries(series);
				if (display_unit != null) {
					return display_unit;
				}
			}
		}

		return null;
	}

	/**
	 * Subviews and subcatalogs are keyed directly by name, and the name becomes the unit
	 * identifier. Both use "catalog" as container name and, unlike promo/purchase/reading units,
	 * get auxiliary appended.
	 */
	public DisplayUnit getDisplayUnitForSubView(String subview) {
		final HashMap<String, Object> display_unit_admin = BKHashMap.getDictionaryForKey(mSubviews, subview);
		if (display_unit_admin != null) {

			final DisplayUnit display_unit = new DisplayUnit(subview, "subview", "catalog", display_unit_admin);

			appendAuxiliaryForDisplayUnit(display_unit);

			return display_unit;
		}

		if (mUsesDatabase && mCatalogDAO != null) {
			synchronized (mCatalogDAO) {
				final DisplayUnit display_unit = mCatalogDAO.getDisplayUnitForSubView(subview);
				if (display_unit != null) {
					appendAuxiliaryForDisplayUnit(display_unit);
					return display_unit;
				}
			}
		}

		return null;
	}

	public DisplayUnit getDisplayUnitForSubcatalog(String subcatalog) {
		final HashMap<String, Object> display_unit_admin = BKHashMap.getDictionaryForKey(mSubcatalogs, subcatalog);
		if (display_unit_admin != null) {

			final DisplayUnit display_unit = new DisplayUnit(subcatalog, "subcatalog", "catalog", display_unit_admin);

			appendAuxiliaryForDisplayUnit(display_unit);

			return display_unit;
		}

		if (mUsesDatabase && mCatalogDAO != null) {
			synchronized (mCatalogDAO) {
				final DisplayUnit display_unit = mCatalogDAO.getDisplayUnitForSubcatalog(subcatalog);
				if (display_unit != null) {
					appendAuxiliaryForDisplayUnit(display_unit);
					return display_unit;
				}
			}
		}

		return null;
	}

	/**
	 * Only admins whose "id" equals identifier match, so entries without "id" are never found.
	 * identifier must be non-null because equals is called on it. The first match in HashMap key
	 * order is returned.
	 */
	public DisplayUnit getDisplayUnitInBannersForIdentifier(String identifier) {

		DisplayUnit display_unit = null;

		for (String banner_name : mBanners.keySet()) {

			final ArrayList<HashMap<String, Object>> admins = (ArrayList<HashMap<String, Object>>) mBanners.get(banner_name);

			// The cast assumes each banner name maps to a list of admin maps.
			for (HashMap<String, Object> admin : admins) {

				String admin_id = BKHashMap.getStringForKey(admin, "id");

				if (identifier.equals(admin_id)) {

					display_unit = new DisplayUnit(identifier, "banner", banner_name, admin);

					appendAuxiliaryForDisplayUnit(display_unit);

					return display_unit;
				}
			}
		}

		if (mUsesDatabase && mCatalogDAO != null) {
			synchronized (mCatalogDAO) {
				display_unit = mCatalogDAO.getDisplayUnitInBannersForIdentifier(identifier);
				if (display_unit != null) {
					appendAuxiliaryForDisplayUnit(display_unit);
					return display_unit;
				}
			}
		}

		return null;
	}

	/**
	 * Same scan as banners, over category name -> list of admin maps. A match is tagged "category"
	 * with the category name as its container.
	 */
	public DisplayUnit getDisplayUnitInCategoriesForIdentifier(String identifier) {

		for (String category_name : mCategories.keySet()) {

			final ArrayList<HashMap<String, Object>> admins = (ArrayList<HashMap<String, Object>>) mCategories.get(category_name);

			for (HashMap<String, Object> admin : admins) {

				String admin_id = BKHashMap.getStringForKey(admin, "id");

				if (identifier.equals(admin_id)) {

					final DisplayUnit display_unit = new DisplayUnit(admin_id, "category", category_name, admin);

					appendAuxiliaryForDisplayUnit(display_unit);

					return display_unit;
				}
			}
		}

		if (mUsesDatabase && mCatalogDAO != null) {
			synchronized (mCatalogDAO) {
				final DisplayUnit display_unit = mCatalogDAO.getDisplayUnitInCategoriesForIdentifier(identifier);
				if (display_unit != null) {
					appendAuxiliaryForDisplayUnit(display_unit);
					return display_unit;
				}
			}
		}

		return null;
	}

	/**
	 * Same scan as banners, over collection name -> list of admin maps. A match is tagged
	 * "collection" with the collection name as its container.
	 */
	public DisplayUnit getDisplayUnitInCollectionsForIdentifier(String identifier) {

		DisplayUnit display_unit = null;

		for (String collection_name : mCollections.keySet()) {

			final ArrayList<HashMap<String, Object>> admins = (ArrayList<HashMap<String, Object>>) mCollections.get(collection_name);

			for (HashMap<String, Object> admin : admins) {

				String admin_id = BKHashMap.getStringForKey(admin, "id");

				if (identifier.equals(admin_id)) {

					display_unit = new DisplayUnit(identifier, "collection", collection_name, admin);

					appendAuxiliaryForDisplayUnit(display_unit);

					return display_unit;
				}
			}
		}

		if (mUsesDatabase && mCatalogDAO != null) {
			synchronized (mCatalogDAO) {
				display_unit = mCatalogDAO.getDisplayUnitInCollectionsForIdentifier(identifier);
				if (display_unit != null) {
					appendAuxiliaryForDisplayUnit(display_unit);
					return display_unit;
				}
			}
		}

		return null;
	}

	/**
	 * Shapes implied by the casts: mSubviews and mSubcatalogs map name -> admin dictionary.
	 * mCategories, mBanners, mShowcases and mCollections map name -> list of admin maps.
	 * mCategorizedPanes maps pane -> category -> list. mDisplayUnitCache maps identifier ->
	 * DisplayUnit.
	 */
	protected HashMap<String, Object> mSubviews;
	protected HashMap<String, Object> mSubcatalogs;
	protected HashMap<String, Object> mCategories;
	protected HashMap<String, Object> mCategorizedPanes;
	protected HashMap<String, Object> mBanners;
	protected HashMap<String, Object> mShowcases;
	protected HashMap<String, Object> mCollections;
	protected HashMap<String, Object> mPurchases;
	protected HashMap<String, Object> mPromos;
	protected HashMap<String, Object> mReadings;
	protected HashMap<String, Object> mDisplayUnitCache;
}
