/*
 * Holds metadata for one package: an identifier plus a data dictionary. Category, title, type,
 * version and description are read from that dictionary on each call. Unzip path, size, created
 * and opened dates, and pinning are kept in fields and set through setters after construction.
 */
package net.jalsavo.papyrus;

import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKHashMap;

public class PapyrusPackage {
	private String mIdentifier;
	private String mUnzipPath;
	private int mSize;
	private Date mCreatedDate;
	private Date mOpenedDate;
	private boolean mPinning;
	private HashMap<String,Object> mDataDict;
	protected PapyrusPackage mChannel;

	public PapyrusPackage(String identifier, HashMap<String,Object> dataDict) {
		mIdentifier = identifier;
		mDataDict = dataDict;
	}

	public String getCategory() {
		return BKHashMap.getStringForKey(mDataDict, "category");
	}

	/**
	 * Builds the channel lazily from the nested "channel" dictionary and caches it. Only a
	 * non-empty "id" creates it; otherwise null is returned and the lookup runs again on the next
	 * call.
	 */
	public PapyrusPackage getChannel() {
		if (mChannel == null) {
			HashMap<String,Object> channelDict = BKHashMap.getDictionaryForKey(mDataDict, "channel");
			String identifier = (channelDict != null) ? BKHashMap.getStringForKey(channelDict, "id") : null;
			if (identifier != null && identifier.length() > 0) {
				// The nested dictionary is copied before "type" is set to "channel", so the
				// parent's own data stays unchanged.
				HashMap<String,Object> dataDict = new HashMap<String,Object>(channelDict);
				dataDict.put("type", "channel");
				mChannel = new PapyrusPackage(identifier, dataDict);
			}
		}

		return mChannel;
	}

	public Date getCreatedDate() {
		return mCreatedDate;
	}

	public HashMap<String, Object> getDataDict() { return mDataDict; }

	public String getDescription() {
		return BKHashMap.getStringForKey(mDataDict, "description");
	}

	public String getIdentifier() {
		return mIdentifier;
	}

	public Date getOpenedDate() {
		return mOpenedDate;
	}

	public int getSize() {
		return mSize;
	}

	public String getTitle() {
		return BKHashMap.getStringForKey(mDataDict, "title");
	}

	public String getType() {
		return BKHashMap.getStringForKey(mDataDict, "type");
	}

	public String getUnzipPath() {
		return mUnzipPath;
	}

	public String getVersion() {
		return BKHashMap.getStringForKey(mDataDict, "version");
	}

	public boolean isPinning() {
		return mPinning;
	}

	public void setCreatedDate(Date createdDate) {
		mCreatedDate = createdDate;
	}

	public void setOpenedDate(Date openedDate) {
		mOpenedDate = openedDate;
	}

	public void setPinning(boolean pinning) {
		mPinning = pinning;
	}

	public void setSize(int size) {
		mSize = size;
	}

	public void setUnzipPath(String unzipPath) { mUnzipPath = unzipPath; }
}
