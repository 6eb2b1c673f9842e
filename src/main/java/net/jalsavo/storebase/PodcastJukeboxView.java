/*
 * Adds iTunes podcast tags to the RSS jukebox. getNamespaces maps the iTunes podcast DTD to the
 * "itunes" prefix, so parsed elements arrive under keys like "itunes:duration". The channel and
 * item builders copy the first element of selected tags into dotted data keys like
 * "itunes.duration" on the display units from the superclass. getAudioTrackAtIndex turns a unit
 * into a track, and its end time is read from "itunes.duration". When prepare-when-loaded is on,
 * each loadMoreCells call resets the default track to the first item.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.net.Uri;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKAudioTrack;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;

//---------------------------------------------------------------------------
public class PodcastJukeboxView extends RssJukeboxView {

	//-----------------------------------------------------------------------
	// Constructor
	//-----------------------------------------------------------------------
	
	public PodcastJukeboxView(Context context, Rect frame) {
		super(context, frame);
	}
	
	//-----------------------------------------------------------------------
	// Protected methods
	//-----------------------------------------------------------------------
	
	@Override
	protected BKAudioTrack getAudioTrackAtIndex(int index) {
		// The track plays from 0 to the time the superclass derives from the unit's
		// "itunes.duration" value, which getDisplayUnitForItem stores. The title comes from
		// "title", and the URL from getURLForDisplayUnit.
		DisplayUnit unit = getDisplayUnitAtIndex(index);
		BKAudioTrack track = new BKAudioTrack();
		track.setTitle(BKHashMap.getStringForKey(unit.getDataDict(), "title"));
		track.setUrl(getURLForDisplayUnit(unit));
		track.setBeginTime(0);
		track.setEndTime(getTimeIntervalForDisplayUnit(unit, "itunes.duration"));
		return track;
	}
	
	//-----------------------------------------------------------------------
	// Helper methods
	//-----------------------------------------------------------------------
	
	@Override
	protected void loadMoreCells() {
		// The superclass loads first, so mItems already holds the new items before the check
		// below.
		super.loadMoreCells();

		if (isPrepareWhenLoaded()) {
			// 아이템이 하나라도 있으면 프리페어를 한다.
			if (mItems.size() > 0) {
				// Always prepares index 0, even after later pages load, and then refreshes the
				// controls to match.
				mDefaultTrack = getAudioTrackAtIndex(0);
				updateControls();
			}
		}
	}
	
	@Override
	protected HashMap<String, String> getNamespaces() {
		// The superclass may return null, in which case a new map holds only the iTunes entry.
		HashMap<String, String> namespaces = super.getNamespaces();
		
		if (namespaces == null)
			namespaces = new HashMap<String, String>();
		
		namespaces.put("http://www.itunes.com/dtds/podcast-1.0.dtd", "itunes");
		
		return namespaces;
	}
	
	@Override
	protected DisplayUnit getDisplayUnitForChannel(HashMap<String, Object> item) {
		// For each tag, only the first element of its array is read, and its text sits under
		// "__text__". Missing tags and null texts add no key, so appendDataDict leaves the
		// superclass's data alone for them.
		DisplayUnit unit = super.getDisplayUnitForChannel(item);
		HashMap<String, Object> dataDict = new HashMap<String, Object>();

		// <itunes:subtitle>
		if (BKHashMap.getArrayForKey(item, "itunes:subtitle") != null) {
			HashMap<String, Object> subtitle = (HashMap<String, Object>) BKHashMap.getArrayForKey(item, "itunes:subtitle").get(0);
			String value = BKHashMap.getStringForKey(subtitle, "__text__");
			if (value != null)
				dataDict.put("itunes.subtitle", value);
		}

		// <itunes:summary>
		if (BKHashMap.getArrayForKey(item, "itunes:summary") != null) {
			HashMap<String, Object> summary = (HashMap<String, Object>) BKHashMap.getArrayForKey(item, "itunes:summary").get(0);
			String value = BKHashMap.getStringForKey(summary, "__text__");
			if (value != null)
				dataDict.put("itunes.summary", value);
		}

		// <itunes:category>
		if (BKHashMap.getArrayForKey(item, "itunes:category") != null) {
			HashMap<String, Object> category = (HashMap<String, Object>) BKHashMap.getArrayForKey(item, "itunes:category").get(0);
			String value = BKHashMap.getStringForKey(category, "__text__");
			if (value != null)
				dataDict.put("itunes.category", value);
		}

		// <itunes:author>
		if (BKHashMap.getArrayForKey(item, "itunes:author") != null) {
			HashMap<String, Object> author = (HashMap<String, Object>) BKHashMap.getArrayForKey(item, "itunes:author").get(0);
			String value = BKHashMap.getStringForKey(author, "__text__");
			if (value != null)
				dataDict.put("itunes.author", value);
		}

		// <itunes:owner>
		if (BKHashMap.getArrayForKey(item, "itunes:owner") != null) {
			HashMap<String, Object> owner = (HashMap<String, Object>) BKHashMap.getArrayForKey(item, "itunes:owner").get(0);
			// The owner's name and email are child elements, stored as "itunes.owner.name" and
			// "itunes.owner.email". Either one can be absent on its own.
			if (BKHashMap.getArrayForKey(owner, "itunes:name") != null) {
				HashMap<String, Object> name = (HashMap<String, Object>) BKHashMap.getArrayForKey(owner, "itunes:name").get(0);
				String value = BKHashMap.getStringForKey(name, "__text__");
				if (value != null)
					dataDict.put("itunes.owner.name", value);
			}
			if (BKHashMap.getArrayForKey(owner, "itunes:email") != null) {
				HashMap<String, Object> email = (HashMap<String, Object>) BKHashMap.getArrayForKey(owner, "itunes:email").get(0);
				String value = BKHashMap.getStringForKey(email, "__text__");
				if (value != null)
					dataDict.put("itunes.owner.email", value);
			}
		}

		// <itunes:image>
		if (BKHashMap.getArrayForKey(item, "itunes:image") != null) {
			HashMap<String, Object> image = (HashMap<String, Object>) BKHashMap.getArrayForKey(item, "itunes:image").get(0);
			// The image is taken from the element's "href" attribute under "__attrs__", not from
			// its text. The parsed URI is stored as a string.
			HashMap<String, Object> attrs = BKHashMap.getDictionaryForKey(image, "__attrs__");
			Uri uri = attrs != null ? BKHashMap.getURLForKey(attrs, "href") : null;
			if (uri != null)
				dataDict.put("itunes.image", uri.toString());
		}

		// Merges the iTunes keys into the unit built by the superclass.
		unit.appendDataDict(dataDict);

		return unit;
	}
	
	@Override
	protected DisplayUnit getDisplayUnitForItem(HashMap<String, Object> item) {
		// Items carry only subtitle, summary and duration. Category, author, owner and image are
		// read only at the channel level.
		DisplayUnit unit = super.getDisplayUnitForItem(item);
		HashMap<String, Object> dataDict = new HashMap<String, Object>();

		// <itunes:subtitle>
		if (BKHashMap.getArrayForKey(item, "itunes:subtitle") != null) {
			HashMap<String, Object> subtitle = (HashMap<String, Object>) BKHashMap.getArrayForKey(item, "itunes:subtitle").get(0);
			String value = BKHashMap.getStringForKey(subtitle, "__text__");
			if (value != null)
				dataDict.put("itunes.subtitle", value);
		}

		// <itunes:summary>
		if (BKHashMap.getArrayForKey(item, "itunes:summary") != null) {
			HashMap<String, Object> summary = (HashMap<String, Object>) BKHashMap.getArrayForKey(item, "itunes:summary").get(0);
			String value = BKHashMap.getStringForKey(summary, "__text__");
			if (value != null)
				dataDict.put("itunes.summary", value);
		}

		// <itunes:duration>
		if (BKHashMap.getArrayForKey(item, "itunes:duration") != null) {
			HashMap<String, Object> duration = (HashMap<String, Object>) BKHashMap.getArrayForKey(item, "itunes:duration").get(0);
			// The duration text is stored as it stands, and getTimeIntervalForDisplayUnit turns it
			// into the track's end time.
			String value = BKHashMap.getStringForKey(duration, "__text__");
			if (value != null)
				dataDict.put("itunes.duration", value);
		}
		
		unit.appendDataDict(dataDict);

		return unit;
	}

}
//---------------------------------------------------------------------------
