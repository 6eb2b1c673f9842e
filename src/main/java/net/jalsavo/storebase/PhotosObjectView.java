/*
 * Shows the images in the device's external MediaStore as showcase display units.
 * buildDisplayUnits queries each image's ID, file path, date taken, width and height, sorted by
 * the catalog sort rule, and replaces mItems with the result. The count and the index and range
 * getters read mItems, so buildDisplayUnits must run before them. Each item becomes a DisplayUnit
 * on first request and is cached under "PHOTOS:<id>". When MediaStore has no thumbnail for an
 * image, one is generated and its path looked up again.
 */
package net.jalsavo.storebase;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.Images.Thumbnails;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.BooleanPtr;
import net.jalsavo.papyrus.basekit.DateFormatter;
import net.jalsavo.papyrus.basekit.IndexSet;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.CatalogSortRule;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

//---------------------------------------------------------------------------
public class PhotosObjectView extends ShowcaseObjectView {
	
	private class ImageAsset {
		public String identifier;
		public String url;
		public long date;
		public int width;
		public int height;
	}
	
	//-----------------------------------------------------------------------
	// Private variables
	//-----------------------------------------------------------------------
	
	private ArrayList<ImageAsset> mItems;

	//-----------------------------------------------------------------------
	// Constructor
	//-----------------------------------------------------------------------
	
	public PhotosObjectView(Context context, Rect frame) {
		super(context, frame);
	}
	
	//-----------------------------------------------------------------------
	// Protected methods
	//-----------------------------------------------------------------------
	
	protected DisplayUnit getDisplayUnitForItem(ImageAsset item) {
		HashMap<String, Object> dataDict = new HashMap<String, Object>();

		// For image ID 42, the key is "PHOTOS:42". A cache hit returns early, so the thumbnail
		// query and date formatting below run only on the first request for each image.
		String unitIdentifier = String.format("PHOTOS:%s", item.identifier);
		
		// 캐싱된 디스플레이 유닛이 있는 경우에는 재활용한다.
		DisplayUnit unit = getCachedDisplayUnitForIdentifier(unitIdentifier);
		if (unit != null) {
			return unit;
		}
		
		dataDict.put("id", unitIdentifier);
		dataDict.put("url", item.url);
		dataDict.put("thumbnail", getThumbnailForIdentifier(item.identifier));
		// DATE_TAKEN is read as milliseconds and formatted as "yyyy-MM-dd HH:mm:ss". Width and
		// height are stored as strings.
		dataDict.put("date", getStringFromDate(new Date(item.date)));
		dataDict.put("width", String.valueOf(item.width));
		dataDict.put("height", String.valueOf(item.height));
		
		unit = new DisplayUnit(unitIdentifier, "showcase", "photos", dataDict);

		cacheDisplayUnit(unit);
		
		return unit;
	}
	
	/**
	 * Looks up the thumbnail's file path by image ID in MediaStore's thumbnails table. If there is
	 * no row, it asks MediaStore to create a mini thumbnail and queries once more. It returns ""
	 * when either query gives no cursor or the second query is still empty.
	 */
	private String getThumbnailForIdentifier(String imageID) {
		ContentResolver resolver = BaseKit.getContentResolver();
		String thumbnailURL;
		String[] columns = { 
				Thumbnails.DATA 
		};
		
		Cursor cursor = resolver.query(Thumbnails.EXTERNAL_CONTENT_URI, 
				columns, Thumbnails.IMAGE_ID + "=?", new String[] { imageID }, null);
		
		if (cursor != null) {
			if (cursor.moveToFirst() == false) {
				// 썸네일이 없으면 생성한 뒤 다시 조회한다.
				MediaStore.Images.Thumbnails.getThumbnail(resolver, 
						Long.parseLong(imageID), Thumbnails.MINI_KIND, null);
				// The first cursor is closed before it is replaced by the second query.
				cursor.close();
				cursor = resolver.query(Thumbnails.EXTERNAL_CONTENT_URI, 
						columns, Thumbnails.IMAGE_ID + "=?", new String[] { imageID }, null);
				if (cursor == null) {
					return "";
				}
				if (cursor.moveToFirst() == false) {
					cursor.close();
					return "";
				}
			}
			int dataColumnIndex = cursor.getColumnIndex(Thumbnails.DATA);
			thumbnailURL = cursor.getString(dataColumnIndex);
			thumbnailURL = "file://" + thumbnailURL;
			cursor.close();
		} else {
			thumbnailURL = "";
		}
		
		return thumbnailURL;
	}
	
	//-----------------------------------------------------------------------
	// Overriden methods
	//-----------------------------------------------------------------------

	@Override
	protected void initAttributes() {
		super.initAttributes();
	}

	@Override
	protected void buildDisplayUnits() {
		// Builds a fresh list each time and assigns it only at the end, so a rebuild never leaves
		// mItems half filled. A null cursor yields an empty list.
		ArrayList<ImageAsset> items = new ArrayList<ImageAsset>();
				
		ContentResolver resolver = BaseKit.getContentResolver();
		String columns[] = new String[] {
				Media._ID,
				Media.DATA,
				Media.DATE_TAKEN,
				Media.WIDTH,
				Media.HEIGHT
		};
		// No selection is given, so every external image is listed. A null order leaves the sort
		// to the provider's default.
		Cursor cursor = resolver.query(Media.EXTERNAL_CONTENT_URI, columns, null, null, getOrderForSortRule(getSortRule()));
		if (cursor != null) {
			int idx1 = cursor.getColumnIndex(Media._ID);
			int idx2 = cursor.getColumnIndex(Media.DATA);
			int idx3 = cursor.getColumnIndex(Media.DATE_TAKEN);
			int idx4 = cursor.getColumnIndex(Media.WIDTH);
			int idx5 = cursor.getColumnIndex(Media.HEIGHT);
			// moveToFirst returns false on an empty result, so no rows are read.
			if (cursor.moveToFirst()) {
				do {
					ImageAsset item = new ImageAsset();
					item.identifier = cursor.getString(idx1);
					item.url = "file://" + cursor.getString(idx2);
					item.date = cursor.getLong(idx3);
					item.width = cursor.getInt(idx4);
					item.height = cursor.getInt(idx5);
					items.add(item);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		
		mItems = items;
	}

	@Override
	protected DisplayUnit getDisplayUnitAtIndex(int index) {
		return getDisplayUnitForItem(mItems.get(index));
	}

	@Override
	protected ArrayList<DisplayUnit> getDisplayUnitsAtRange(Range range) {
		// Each index in the range must be below mItems.size().
		final IndexSet indexSet = IndexSet.getIndexSetWithIndexesInRange(range);
		final ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
		
		indexSet.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
			@Override
			public void run(int index, BooleanPtr stop) {
				ImageAsset item = mItems.get(index);
				DisplayUnit unit = getDisplayUnitForItem(item);
				displayUnits.add(unit);
			}
		});
		
		return displayUnits;
	}
	
	@Override
	protected int getNumberOfDisplayUnits() {
		// Counts the items from the last buildDisplayUnits call.
		return mItems.size();
	}
	
	//-----------------------------------------------------------------------
	// Helper methods
	//-----------------------------------------------------------------------
	
	private String getOrderForSortRule(CatalogSortRule sortRule) {
		// Only the "date" key maps to an order, and a null key (or no rule: the view is not
		// sortable) is treated as "". Every other key gives null. Any order other than ascending
		// sorts newest first.
		String order = null;

		String sortKey = sortRule != null ? sortRule.sortKey : null;
		if (sortKey == null)
			sortKey = "";

		// A null rule makes the key "", so sortRule cannot be null inside this branch.
		if (sortKey.equals("date")) {
			// A "date" rule with ASCENDING gives "datetaken ASC". Any other order gives "datetaken
			// DESC", which puts the newest first.
			if (sortRule.sortOrder == StoreCatalog.ShowcaseSortOrder.ASCENDING) {
				order = (Media.DATE_TAKEN + " ASC");
			} else {
				order = (Media.DATE_TAKEN + " DESC");
			}
		}

		return order;
	}
	
	private String getStringFromDate(Date date) {
		// A new formatter is made on every call, once for each uncached unit.
		DateFormatter formatter = new DateFormatter();
		formatter.setDateFormat("yyyy-MM-dd HH:mm:ss");
		return formatter.getStringFromDate(date);
	}

}
//---------------------------------------------------------------------------
