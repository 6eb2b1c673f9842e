/*
 * Reads the device's contacts into id, name and thumbnail rows each time buildDisplayUnits runs.
 * It then serves DisplayUnits for those rows by index or by range, cached under a "CONTACTS:"
 * identifier. The view's sort rule picks the provider's ordering. buildDisplayUnits must run
 * before the index, range and count methods, because mItems stays null until then.
 */
package net.jalsavo.storebase;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.Contacts;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.BooleanPtr;
import net.jalsavo.papyrus.basekit.IndexSet;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.CatalogSortRule;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

/**
 * Lists the device's contacts (the "contacts" showcase type), read from the contacts provider as
 * PhotosObjectView reads the media store.
 */
public class ContactsObjectView extends ShowcaseObjectView {

	/**
	 * One contacts provider row.
	 */
	private class ContactAsset {
		/**
		 * The provider's _ID read as text; it becomes part of the display unit identifier.
		 */
		public String identifier;
		public String name;
		public String thumbnail;
	}

	/**
	 * Null until the first build; each build replaces the whole list.
	 */
	private ArrayList<ContactAsset> mItems;

	public ContactsObjectView(Context context, Rect frame) {
		super(context, frame);
	}

	protected DisplayUnit getDisplayUnitForItem(ContactAsset item) {
		HashMap<String, Object> dataDict = new HashMap<String, Object>();

		// Contact id 42 becomes "CONTACTS:42".
		String unitIdentifier = String.format("CONTACTS:%s", item.identifier);

		// A cached unit is returned as it is, without rereading the item's name or thumbnail.
		DisplayUnit unit = getCachedDisplayUnitForIdentifier(unitIdentifier);
		if (unit != null) {
			return unit;
		}

		dataDict.put("id", unitIdentifier);
		// Null provider values become empty strings, so the dictionary always holds both keys.
		dataDict.put("name", item.name != null ? item.name : "");
		dataDict.put("thumbnail", item.thumbnail != null ? item.thumbnail : "");

		unit = new DisplayUnit(unitIdentifier, "showcase", "contacts", dataDict);

		cacheDisplayUnit(unit);

		return unit;
	}

	@Override
	protected void buildDisplayUnits() {
		// Filled locally and assigned at the end; a null cursor gives an empty list.
		ArrayList<ContactAsset> items = new ArrayList<ContactAsset>();

		ContentResolver resolver = BaseKit.getContentResolver();
		String columns[] = new String[] {
				Contacts._ID,
				Contacts.DISPLAY_NAME,
				Contacts.PHOTO_THUMBNAIL_URI
		};
		// A null selection asks for every contact. A null order from getOrderForSortRule leaves
		// the provider's default order.
		Cursor cursor = resolver.query(Contacts.CONTENT_URI, columns, null, null, getOrderForSortRule(getSortRule()));
		if (cursor != null) {
			// The projection fixes the columns, so their indexes are looked up once, outside the
			// row loop.
			int idx1 = cursor.getColumnIndex(Contacts._ID);
			int idx2 = cursor.getColumnIndex(Contacts.DISPLAY_NAME);
			int idx3 = cursor.getColumnIndex(Contacts.PHOTO_THUMBNAIL_URI);
			// On an empty cursor moveToFirst returns false, so the do-while reads no row.
			if (cursor.moveToFirst()) {
				do {
					ContactAsset item = new ContactAsset();
					item.identifier = cursor.getString(idx1);
					item.name = cursor.getString(idx2);
					item.thumbnail = cursor.getString(idx3);
					items.add(item);
				} while (cursor.moveToNext());
			}
			// The cursor is closed once the rows are copied into ContactAsset objects, so nothing
			// keeps it open.
			cursor.close();
		}

		// The field changes only here, so mItems never holds a half-filled list.
		mItems = items;
	}

	@Override
	protected DisplayUnit getDisplayUnitAtIndex(int index) {
		// The index must lie within 0 to size-1 of the last build.
		return getDisplayUnitForItem(mItems.get(index));
	}

	@Override
	protected ArrayList<DisplayUnit> getDisplayUnitsAtRange(Range range) {
		// Every index in the range must lie within mItems; the units are added in index order.
		final IndexSet indexSet = IndexSet.getIndexSetWithIndexesInRange(range);
		final ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();

		indexSet.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
			@Override
			public void run(int index, BooleanPtr stop) {
				displayUnits.add(getDisplayUnitForItem(mItems.get(index)));
			}
		});

		return displayUnits;
	}

	@Override
	protected int getNumberOfDisplayUnits() {
		return mItems.size();
	}

	/**
	 * Only the "name" key maps to an order; any other key leaves the provider's order.
	 */
	private String getOrderForSortRule(CatalogSortRule sortRule) {
		// A view that is not sortable has no rule.
		String sortKey = sortRule != null ? sortRule.sortKey : null;
		// The empty string lets equals run below without a null check.
		if (sortKey == null)
			sortKey = "";

		if (sortKey.equals("name")) {
			// sortRule is non-null here, since a "name" key could only come from it. A descending
			// rule gives "display_name DESC".
			if (sortRule.sortOrder == StoreCatalog.ShowcaseSortOrder.DESCENDING) {
				return Contacts.DISPLAY_NAME + " DESC";
			} else {
				return Contacts.DISPLAY_NAME + " ASC";
			}
		}

		return null;
	}
}
