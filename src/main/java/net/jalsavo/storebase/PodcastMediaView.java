/*
 * Adds iTunes podcast tags to the RSS media view. getNamespaces maps the iTunes podcast DTD to the
 * "itunes" prefix, so the parsed feed has keys like "itunes:summary". The channel and item
 * builders take the display unit from the superclass and merge in dotted keys such as
 * "itunes.summary". Each value is taken from the first element of its tag.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.net.Uri;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;

//---------------------------------------------------------------------------
public class PodcastMediaView extends RssMediaView {

	//-----------------------------------------------------------------------
	// Constructor
	//-----------------------------------------------------------------------
	
	public PodcastMediaView(Context context, Rect frame) {
		super(context, frame);
	}
	
	//-----------------------------------------------------------------------
	// Protected methods
	//-----------------------------------------------------------------------
	
	@Override
	protected HashMap<String, String> getNamespaces() {
		// If the superclass supplies no map, a new one is made, so the "itunes" prefix is always
		// registered.
		HashMap<String, String> namespaces = super.getNamespaces();
		
		if (namespaces == null)
			namespaces = new HashMap<String, String>();
		
		namespaces.put("http://www.itunes.com/dtds/podcast-1.0.dtd", "itunes");
		
		return namespaces;
	}
	
	@Override
	protected DisplayUnit getDisplayUnitForChannel(HashMap<String, Object> item) {
		// Each tag's text is read from "__text__" of the first element in its array. A key is
		// added only when the text is non-null, so tags the feed lacks leave the unit unchanged.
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
			// The owner element is read one level deeper, and its name and email children are
			// checked separately.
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
			// The image URL is taken from the "href" attribute under "__attrs__". A missing
			// attribute map or an unparsable href adds nothing.
			HashMap<String, Object> attrs = BKHashMap.getDictionaryForKey(image, "__attrs__");
			Uri uri = attrs != null ? BKHashMap.getURLForKey(attrs, "href") : null;
			if (uri != null)
				dataDict.put("itunes.image", uri.toString());
		}

		// The iTunes keys are appended to the data the superclass already set on the unit.
		unit.appendDataDict(dataDict);

		return unit;
	}
	
	@Override
	protected DisplayUnit getDisplayUnitForItem(HashMap<String, Object> item) {
		// Items add only "itunes.subtitle", "itunes.summary" and "itunes.duration". The other
		// channel-level tags are not read here.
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
			String value = BKHashMap.getStringForKey(duration, "__text__");
			// The duration is kept as raw text, and this view does not convert it.
			if (value != null)
				dataDict.put("itunes.duration", value);
		}
		
		unit.appendDataDict(dataDict);

		return unit;
	}
	
}
//---------------------------------------------------------------------------
