/*
 * Loads an RSS feed from the data URL and shows each of its items as an "rss" showcase display
 * unit. updateDisplayUnitsForRange asks the shared loader for the feed as nested maps. In them
 * each element name maps to a list of child maps, with text under "__text__" and attributes under
 * "__attrs__". The first channel refreshes the subviews and its items replace mItems. The index
 * and range lookups then turn entries of mItems into cached units keyed by an MD5 of the item's
 * guid or link.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKRssLoader;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BooleanPtr;
import net.jalsavo.papyrus.basekit.IndexSet;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;

public class RssJukeboxView extends JukeboxObjectView {

    /**
     * Raw item maps of the first channel in feed order, so entry i backs unit i. It is empty until
     * a load returns items, and a later feed without items leaves the previous ones in place.
     */
    protected ArrayList<Object> mItems;

    public RssJukeboxView(Context context, Rect frame) {
        super(context, frame);
    }

    protected DisplayUnit getDisplayUnitAtIndex(int index) {
        // The index must be within mItems; the unit comes from, or goes into, the display unit
        // cache.
        HashMap<String,Object> item = BKArrayList.getDictionaryAtIndex(mItems, index);
        return getDisplayUnitForItem(item);
    }

    /**
     * For each field only the first element of its list is read, so a channel with two title
     * elements shows the first. pubDate is stored as "published-at", and the url, title and link
     * of the first image element as "image.url", "image.title" and "image.link". A field absent
     * from the feed is left out of the data dict, not set to null.
     */
    protected DisplayUnit getDisplayUnitForChannel(HashMap<String,Object> channelInfo) {
        HashMap<String,Object> dataDict = new HashMap<String,Object>();
        String identifier = getIdentifierForChannel(channelInfo);

        DisplayUnit displayUnit = getCachedDisplayUnitForIdentifier(identifier);
        if (displayUnit != null) {
            return displayUnit;
        }

        dataDict.put("id", identifier);

        if (BKHashMap.getArrayForKey(channelInfo, "title") != null) {
            String value = BKHashMap.getStringForKey((HashMap<String,Object>)BKHashMap.getArrayForKey(channelInfo, "title").get(0), "__text__");
            if (value != null) {
                dataDict.put("title", value);
            }
        }

        if (BKHashMap.getArrayForKey(channelInfo, "link") != null) {
            String value = BKHashMap.getStringForKey((HashMap<String,Object>)BKHashMap.getArrayForKey(channelInfo, "link").get(0), "__text__");
            if (value != null) {
                dataDict.put("link", value);
            }
        }

        if (BKHashMap.getArrayForKey(channelInfo, "description") != null) {
            String value = BKHashMap.getStringForKey((HashMap<String,Object>)BKHashMap.getArrayForKey(channelInfo, "description").get(0), "__text__");
            if (value != null) {
                dataDict.put("description", value);
            }
        }

        if (BKHashMap.getArrayForKey(channelInfo, "copyright") != null) {
            String value = BKHashMap.getStringForKey((HashMap<String,Object>)BKHashMap.getArrayForKey(channelInfo, "copyright").get(0), "__text__");
            if (value != null) {
                dataDict.put("copyright", value);
            }
        }

        if (BKHashMap.getArrayForKey(channelInfo, "pubDate") != null) {
            String value = BKHashMap.getStringForKey((HashMap<String,Object>)BKHashMap.getArrayForKey(channelInfo, "pubDate").get(0), "__text__");
            if (value != null) {
                dataDict.put("published-at", value);
            }
        }

        if (BKHashMap.getArrayForKey(channelInfo, "image") != null) {
            HashMap<String,Object> imageInfo = (HashMap<String,Object>)BKHashMap.getArrayForKey(channelInfo, "image").get(0);

            if (BKHashMap.getArrayForKey(imageInfo, "url") != null) {
                String value = BKHashMap.getStringForKey((HashMap<String,Object>)BKHashMap.getArrayForKey(imageInfo, "url").get(0), "__text__");
                if (value != null) {
                    dataDict.put("image.url", value);
                }
            }

            if (BKHashMap.getArrayForKey(imageInfo, "title") != null) {
                String value = BKHashMap.getStringForKey((HashMap<String,Object>)BKHashMap.getArrayForKey(imageInfo, "title").get(0), "__text__");
                if (value != null) {
                    dataDict.put("image.title", value);
                }
            }

            if (BKHashMap.getArrayForKey(imageInfo, "link") != null) {
                String value = BKHashMap.getStringForKey((HashMap<String,Object>)BKHashMap.getArrayForKey(imageInfo, "link").get(0), "__text__");
                if (value != null) {
                    dataDict.put("image.link", value);
                }
            }
        }

        displayUnit = new DisplayUnit(identifier, "showcase", "rss", dataDict);
        cacheDisplayUnit(displayUnit);
        return displayUnit;
    }

    /**
     * Maps each known child element's first text onto a flat data dict keyed by the names used in
     * the templates; a cached unit with the same identifier is returned without reading the map
     * again.
     */
    protected DisplayUnit getDisplayUnitForItem(HashMap<String,Object> itemInfo) {
        HashMap<String,Object> dataDict = new HashMap<String,Object>();
        String identifier = getIdentifierForItem(itemInfo);

        DisplayUnit displayUnit = getCachedDisplayUnitForIdentifier(identifier);
        if (displayUnit != null) {
            return displayUnit;
        }

        dataDict.put("id", identifier);

        // title
        if (BKHashMap.getArrayForKey(itemInfo, "title") != null) {
            String value = BKHashMap.getStringForKey((HashMap<String,Object>)BKHashMap.getArrayForKey(itemInfo, "title").get(0), "__text__");
            if (value != null) {
                dataDict.put("title", value);
            }
        }

        // description
        if (BKHashMap.getArrayForKey(itemInfo, "description") != null) {
            String value = BKHashMap.getStringForKey((HashMap<String,Object>)BKHashMap.getArrayForKey(itemInfo, "description").get(0), "__text__");
            if (value != null) {
                dataDict.put("description", value);
            }
        }

        // author
        if (BKHashMap.getArrayForKey(itemInfo, "author") != null) {
            String value = BKHashMap.getStringForKey((HashMap<String,Object>)BKHashMap.getArrayForKey(itemInfo, "author").get(0), "__text__");
            if (value != null) {
                dataDict.put("author", value);
            }
        }

        // category
        if (BKHashMap.getArrayForKey(itemInfo, "category") != null) {
            String value = BKHashMap.getStringForKey((HashMap<String,Object>)BKHashMap.getArrayForKey(itemInfo, "category").get(0), "__text__");
            if (value != null) {
                dataDict.put("category", value);
            }
        }

        // link
        if (BKHashMap.getArrayForKey(itemInfo, "link") != null) {
            String value = BKHashMap.getStringForKey((HashMap<String,Object>)BKHashMap.getArrayForKey(itemInfo, "link").get(0), "__text__");
            if (value != null) {
                dataDict.put("link", value);
            }
        }

        // comments
        if (BKHashMap.getArrayForKey(itemInfo, "comments") != null) {
            String value = BKHashMap.getStringForKey((HashMap<String,Object>)BKHashMap.getArrayForKey(itemInfo, "comments").get(0), "__text__");
            if (value != null) {
                dataDict.put("comments", value);
            }
        }

        // enclosure
        if (BKHashMap.getArrayForKey(itemInfo, "enclosure") != null) {
            HashMap<String,Object> enclosureAttrs = null;
            HashMap<String,Object> enclosureInfo = (HashMap<String,Object>)BKHashMap.getArrayForKey(itemInfo, "enclosure").get(0);

            // enclosure.__attrs__
            enclosureAttrs = BKHashMap.getDictionaryForKey(enclosureInfo, "__attrs__");
            if (enclosureAttrs != null) {
                // enclosure.type
                ArrayList<String> components = BKString.getComponentsSeparatedByString(BKHashMap.getStringForKey(enclosureAttrs, "type"), "/");
                // A type with exactly one slash is split, e.g. "audio/mpeg" gives template and
                // media.type "audio" and media.subtype "mpeg"; any other shape sets none of the
                // three.
                if (components.size() == 2) {
                    dataDict.put("template", components.get(0));
                    dataDict.put("media.type", components.get(0));
                    dataDict.put("media.subtype", components.get(1));
                }

                // enclosure.url
                Uri value = BKHashMap.getURLForKey(enclosureAttrs, "url");
                if (value != null) {
                    dataDict.put("url", value.toString());
                    // The filename comes from the enclosure URL through the base class helper.
                    dataDict.put("filename", getFilenameForURL(value));
                }

                // Every enclosure attribute is also copied under an "enclosure." prefix, e.g.
                // length becomes "enclosure.length", so they cannot clash with the keys set above.
                BKHashMap.addEntriesFromDictionary(dataDict, enclosureAttrs, "enclosure.");
            }
        }

        // guid
        if (BKHashMap.getArrayForKey(itemInfo, "guid") != null) {
            String value = BKHashMap.getStringForKey((HashMap<String,Object>)BKHashMap.getArrayForKey(itemInfo, "guid").get(0), "__text__");
            if (value != null) {
                dataDict.put("guid", value);
            }
        }

        // pubDate
        if (BKHashMap.getArrayForKey(itemInfo, "pubDate") != null) {
            String value = BKHashMap.getStringForKey((HashMap<String,Object>)BKHashMap.getArrayForKey(itemInfo, "pubDate").get(0), "__text__");
            if (value != null) {
                dataDict.put("published-at", value);
            }
        }

        // content:encoded
        if (BKHashMap.getArrayForKey(itemInfo, "content:encoded") != null) {
            String value = BKHashMap.getStringForKey((HashMap<String,Object>)BKHashMap.getArrayForKey(itemInfo, "content:encoded").get(0), "__text__");
            if (value != null) {
                // Takes the first img tag in the HTML, then capture group 1 of the src pattern.
                // For <img src="a.jpg" alt="x"> this gives a.jpg, since the capture stops at the
                // closing quote.
                String tag = BKString.searchStringWithPattern(value, "<img [^>]+>", 0);
                String url = (tag != null) ? BKString.searchStringWithPattern(tag, "src=['\"]?([^'\"]+)['\"]?", 1) : null;
                if (url != null) {
                    dataDict.put("content.image", url);
                }
                // The HTML is kept whole whether or not an image was found.
                dataDict.put("content.encoded", value);
            }
        }

        displayUnit = new DisplayUnit(identifier, "showcase", "rss", dataDict);
        cacheDisplayUnit(displayUnit);
        return displayUnit;
    }

    /**
     * Builds one item unit per index in the range from mItems, using the same cache as
     * getDisplayUnitAtIndex.
     */
    protected ArrayList<DisplayUnit> getDisplayUnitsAtRange(Range range) {
        IndexSet indexSet = IndexSet.getIndexSetWithIndexesInRange(range);
        final ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();

        indexSet.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
            public void run(int index, BooleanPtr stop) {
                HashMap<String,Object> item = BKArrayList.getDictionaryAtIndex(mItems, index);
                displayUnits.add(getDisplayUnitForItem(item));
            }
        });
        return displayUnits;
    }

    /**
     * Hashes the channel link so the same feed keeps the same key. Without a link it hashes the
     * current time in milliseconds instead.
     */
    protected String getIdentifierForChannel(HashMap<String,Object> channelInfo) {
        if (BKHashMap.getArrayForKey(channelInfo, "link") != null) {
            String link = BKHashMap.getStringForKey((HashMap<String,Object>)BKHashMap.getArrayForKey(channelInfo, "link").get(0), "__text__");
            if (link != null) {
                return BKString.md5String(link);
            }
        }
        return BKString.md5String(String.valueOf(new Date().getTime()));
    }

    /**
     * Prefers the guid, then the link, so an item keeps one identifier across reloads and its
     * cached unit is found again. With neither, the current time in milliseconds is hashed.
     */
    protected String getIdentifierForItem(HashMap<String,Object> itemInfo) {
        if (BKHashMap.getArrayForKey(itemInfo, "guid") != null) {
            String guid = BKHashMap.getStringForKey((HashMap<String,Object>)BKHashMap.getArrayForKey(itemInfo, "guid").get(0), "__text__");
            if (guid != null) {
                return BKString.md5String(guid);
            }
        }
        if (BKHashMap.getArrayForKey(itemInfo, "link") != null) {
            String link = BKHashMap.getStringForKey((HashMap<String,Object>)BKHashMap.getArrayForKey(itemInfo, "link").get(0), "__text__");
            if (link != null) {
                return BKString.md5String(link);
            }
        }
        return BKString.md5String(String.valueOf(new Date().getTime()));
    }

    protected HashMap<String,String> getNamespaces() {
        // Turns the "namespaces" property params into string variables for the loader to use when
        // parsing prefixed elements such as content:encoded.
        return BKHashMap.toVariables(paramsForProperty("namespaces"));
    }

    protected int getNumberOfDisplayUnits() {
        // Zero until a load has filled mItems.
        return mItems.size();
    }

    protected void initAttributes() {
        super.initAttributes();
        // Created here so the count and lookups work before any feed has loaded.
        mItems = new ArrayList<Object>();
    }

    public void setObject(PapyrusObject object, PapyrusObjectHelper mallocator) {
        super.setObject(object, mallocator);
    }

    protected void updateDisplayUnitsForRange(Range range, final RunBlock completion) {
        // The whole feed is loaded whatever the range. The reloading flag is passed on to the
        // loader.
        BKRssLoader.getSharedLoader().loadRssAtURL(getDataURL(), getNamespaces(), mReloadingData, new RunBlock() {
            public void run(Object arg) {
                HashMap<String,Object> rssInfo = (HashMap<String,Object>)arg;
                if (rssInfo != null) {
                    ArrayList<HashMap<String,Object>> items = null;
                    HashMap<String,Object> rss = BKHashMap.getDictionaryForKey(rssInfo, "rss");
                    ArrayList<HashMap<String,Object>> channels = (rss != null) ? BKHashMap.getArrayForKey(rss, "channel") : null;
                    if (channels != null && channels.size() > 0) {
                        // Only the first channel is used; later channels are ignored.
                        HashMap<String,Object> channel = BKArrayList.getDictionaryAtIndex(channels, 0);
                        items = (channel != null) ? BKHashMap.getArrayForKey(channel, "item") : null;
                        // The channel refresh is skipped once the view is destroyed, but mItems is
                        // still updated.
                        if (channel != null && !destroyed()) {
                            updateSubviewsWithChannel(channel);
                        }
                        if (items != null && items.size() > 0) {
                            mItems.clear();
                            mItems.addAll(items);
                        }
                    }
                }
                // The completion runs on every load, including a failed one where rssInfo is null.
                // mNoMoreCell is set only after it has run.
                completion.run(null);
                mNoMoreCell = true;
            }
        });
    }

    /**
     * A subview that already has a unit keeps it: the new data dict is handed to that unit's
     * prependDataDict, and the merged unit is set. The view then goes through didDisappear,
     * setDisplayUnit with its own catalog, and didAppear.
     */
    protected void updateSubviewWithDisplayUnit(ShowcaseBaseView showcaseView, DisplayUnit displayUnit) {
        DisplayUnit currentDisplayUnit = showcaseView.getDisplayUnit();
        if (currentDisplayUnit != null) {
            currentDisplayUnit.prependDataDict(displayUnit.getDataDict());
            displayUnit = currentDisplayUnit;
        }

        showcaseView.didDisappear();
        showcaseView.setDisplayUnit(displayUnit, showcaseView.getCatalog());
        showcaseView.didAppear();
    }

    /**
     * configureControls runs after the subviews are refreshed, and also when no channel unit was
     * made.
     */
    protected void updateSubviewsWithChannel(HashMap<String,Object> channelInfo) {
        DisplayUnit displayUnit = getDisplayUnitForChannel(channelInfo);
        if (displayUnit != null) {
            updateSubviewsWithDisplayUnit(displayUnit);
        }
        configureControls();
    }

}
