/*
 * Loads an RSS document from the view's data URL, keeps the first channel's items in mItems, and
 * turns the channel or any item into a cached DisplayUnit whose data map flattens the parsed
 * elements. Each parsed element maps a child tag to a list of nodes. A node keeps its text under
 * "__text__" and its attributes under "__attrs__", and only the first node of a tag is read.
 * updateDisplayUnitsForRange fills mItems and pushes the channel unit to the subviews. The index
 * and range methods then build item units on demand, keyed by an md5 of the guid, the link or the
 * current time.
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

public class RssObjectView extends ShowcaseObjectView {
    /**
     * Item nodes of the first channel from the last load. The list is replaced only when a load
     * yields a non-empty item list, so a feed with no items leaves the previous items in place.
     */
    protected ArrayList<Object> mItems;

    public RssObjectView(Context context, Rect bounds) {
        super(context, bounds);
    }

    /**
     * Fetches the raw item map at this position and converts it, reusing a cached unit when the
     * item's identifier has been seen before.
     */
    @Override
    protected DisplayUnit getDisplayUnitAtIndex(int index) {
        HashMap<String, Object> item = BKArrayList.getDictionaryAtIndex(mItems, index);
        return getDisplayUnitForItem(item);
    }

    /**
     * Builds the unit for the channel header. The cache is checked first by identifier, so a
     * channel with the same link gets back the unit built on the earlier call and its fields are
     * not read again.
     */
    protected DisplayUnit getDisplayUnitForChannel(HashMap<String, Object> channel) {
        HashMap<String, Object> data = new HashMap<String, Object>();
        String dataId = getIdentifierForChannel(channel);

        DisplayUnit unit = getCachedDisplayUnitForIdentifier(dataId);
        if (unit != null) {
            return unit;
        }

        String value;
        // "id" is always set to the hashed identifier, so every channel and item unit carries at
        // least this key.
        data.put("id", dataId);

        // Only the first node's "__text__" is used, and a tag without text adds no key. For
        // example, a channel holding {"title": [{"__text__": "News"}]} yields data "title" =
        // "News".
        if (BKHashMap.getArrayForKey(channel, "title") != null) {
            value = BKHashMap.getStringForKey(
                    BKHashMap.getArrayForKey(channel, "title").get(0), "__text__");
            if (value != null) {
                data.put("title", value);
            }
        }
        if (BKHashMap.getArrayForKey(channel, "link") != null) {
            value = BKHashMap.getStringForKey(
                    BKHashMap.getArrayForKey(channel, "link").get(0), "__text__");
            if (value != null) {
                data.put("link", value);
            }
        }
        if (BKHashMap.getArrayForKey(channel, "description") != null) {
            value = BKHashMap.getStringForKey(
                    BKHashMap.getArrayForKey(channel, "description").get(0), "__text__");
            if (value != null) {
                data.put("description", value);
            }
        }
        if (BKHashMap.getArrayForKey(channel, "copyright") != null) {
            value = BKHashMap.getStringForKey(
                    BKHashMap.getArrayForKey(channel, "copyright").get(0), "__text__");
            if (value != null) {
                data.put("copyright", value);
            }
        }
        // pubDate is stored under "published-at" rather than its tag name, here and for items.
        if (BKHashMap.getArrayForKey(channel, "pubDate") != null) {
            value = BKHashMap.getStringForKey(
                    BKHashMap.getArrayForKey(channel, "pubDate").get(0), "__text__");
            if (value != null) {
                data.put("published-at", value);
            }
        }

        // The nested image element's children are stored with an "image." prefix so they do not
        // overwrite the channel's own title and link, e.g. its url becomes "image.url".
        if (BKHashMap.getArrayForKey(channel, "image") != null) {
            HashMap<String, Object> image = BKHashMap.<HashMap<String, Object>>getArrayForKey(channel, "image").get(0);
            if (BKHashMap.getArrayForKey(image, "url") != null) {
                value = BKHashMap.getStringForKey(
                        BKHashMap.getArrayForKey(image, "url").get(0), "__text__");
                if (value != null) {
                    data.put("image.url", value);
                }
            }
            if (BKHashMap.getArrayForKey(image, "title") != null) {
                value = BKHashMap.getStringForKey(
                        BKHashMap.getArrayForKey(image, "title").get(0), "__text__");
                if (value != null) {
                    data.put("image.title", value);
                }
            }
            if (BKHashMap.getArrayForKey(image, "link") != null) {
                value = BKHashMap.getStringForKey(
                        BKHashMap.getArrayForKey(image, "link").get(0), "__text__");
                if (value != null) {
                    data.put("image.link", value);
                }
            }
        }

        // The new unit is cached under dataId, which is what lets the early return above hit on
        // later calls.
        unit = new DisplayUnit(dataId, "showcase", "rss", data);
        cacheDisplayUnit(unit);

        return unit;
    }

    /**
     * Builds the unit for one item using the same first-node text extraction as the channel, with
     * an enclosure and content:encoded handled specially below. A cached unit with the same
     * identifier is returned before any field is read.
     */
    protected DisplayUnit getDisplayUnitForItem(HashMap<String, Object> item) {
        HashMap<String, Object> data = new HashMap<String, Object>();
        String dataId = getIdentifierForItem(item);

        DisplayUnit unit = getCachedDisplayUnitForIdentifier(dataId);
        if (unit != null) {
            return unit;
        }

        String value;
        data.put("id", dataId);

        if (BKHashMap.getArrayForKey(item, "title") != null) {
            value = BKHashMap.getStringForKey(
                    BKHashMap.getArrayForKey(item, "title").get(0), "__text__");
            if (value != null) {
                data.put("title", value);
            }
        }

        if (BKHashMap.getArrayForKey(item, "description") != null) {
            value = BKHashMap.getStringForKey
                    (BKHashMap.getArrayForKey(item, "description").get(0), "__text__");
            if (value != null) {
                data.put("description", value);
            }
        }

        if (BKHashMap.getArrayForKey(item, "author") != null) {
            value = BKHashMap.getStringForKey(
                    BKHashMap.getArrayForKey(item, "author").get(0), "__text__");
            if (value != null) {
                data.put("author", value);
            }
        }
        if (BKHashMap.getArrayForKey(item, "category") != null) {
            value = BKHashMap.getStringForKey(
                    BKHashMap.getArrayForKey(item, "category").get(0), "__text__");
            if (value != null) {
                data.put("category", value);
            }
        }
        if (BKHashMap.getArrayForKey(item, "link") != null) {
            value = BKHashMap.getStringForKey(
                    BKHashMap.getArrayForKey(item, "link").get(0), "__text__");
            if (value != null) {
                data.put("link", value);
            }
        }
        if (BKHashMap.getArrayForKey(item, "comments") != null) {
            value = BKHashMap.getStringForKey(
                    BKHashMap.getArrayForKey(item, "comments").get(0), "__text__");
            if (value != null) {
                data.put("comments", value);
            }
        }

        // For an enclosure, the attributes under "__attrs__" are read instead of the text.
        if (BKHashMap.getArrayForKey(item, "enclosure") != null) {
            HashMap<String, Object> attrs = BKHashMap.getDictionaryForKey(
                    BKHashMap.<HashMap<String, Object>>getArrayForKey(item, "enclosure").get(0), "__attrs__");
            if (attrs != null) {
                // 'mediaType: image/png' をmediaTypeとsubTypeに分解し、それぞれを変数とする
                ArrayList<String> codes = BKString.getComponentsSeparatedByString(
                        BKHashMap.getStringForKey(attrs, "type"), "/");

                // A type of "image/png" splits into ["image", "png"], giving "template" and
                // "media.type" = "image" and "media.subtype" = "png". A type that does not split
                // into exactly two parts sets none of these keys.
                if (codes.size() == 2) {
                    data.put("template", codes.get(0));
                    data.put("media.type", codes.get(0));
                    data.put("media.subtype", codes.get(1));
                }
                // "filename" is derived from the parsed Uri by the inherited getFilenameForURL and
                // is set only when the url attribute parses.
                Uri url = BKHashMap.getURLForKey(attrs, "url");
                if (url != null) {
                    data.put("url", url.toString());
                    data.put("filename", getFilenameForURL(url));
                }

                // The raw attributes are also merged in using the "enclosure." prefix argument,
                // alongside the derived keys above.
                BKHashMap.addEntriesFromDictionary(data, attrs, "enclosure.");
            }
        }

        if (BKHashMap.getArrayForKey(item, "guid") != null) {
            value = BKHashMap.getStringForKey(
                    BKHashMap.getArrayForKey(item, "guid").get(0), "__text__");
            if (value != null) {
                data.put("guid", value);
            }
        }
        if (BKHashMap.getArrayForKey(item, "pubDate") != null) {
            value = BKHashMap.getStringForKey(
                    BKHashMap.getArrayForKey(item, "pubDate").get(0), "__text__");
            if (value != null) {
                data.put("published-at", value);
            }
        }

        if (BKHashMap.getArrayForKey(item, "content:encoded") != null) {
            value = BKHashMap.getStringForKey(
                    BKHashMap.getArrayForKey(item, "content:encoded").get(0), "__text__");
            if (value != null) {
                // コンテントにイメージが含まれていれば content.image を設定する
                String img = BKString.searchStringWithPattern(value, "<img [^>]+>", 0);
                String src = (img != null) ? BKString.searchStringWithPattern(img, "src=['\"]?([^'\"]+)['\"]?", 1) : null;
                if (src != null) {
                    data.put("content.image", src);
                }

                // The full HTML is kept whether or not an image source was found.
                data.put("content.encoded", value);
            }
        }

        unit = new DisplayUnit(dataId, "showcase", "rss", data);
        cacheDisplayUnit(unit);

        return unit;
    }

    @Override
    protected ArrayList<DisplayUnit> getDisplayUnitsAtRange(Range range) {
        IndexSet indexes = IndexSet.getIndexSetWithIndexesInRange(range);
        final ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
        indexes.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
            @Override
            public void run(int idx, BooleanPtr stop) {
                HashMap<String, Object> item = BKArrayList.getDictionaryAtIndex(mItems, idx);
                DisplayUnit unit = getDisplayUnitForItem(item);
                displayUnits.add(unit);
            }
        });
        return displayUnits;
    }

    /**
     * Uses the md5 of the channel link. Without a link it hashes the current milliseconds, so such
     * a channel usually gets a new identifier on each call and misses the cache.
     */
    protected String getIdentifierForChannel(HashMap<String,Object> channel) {
        String link;
        if (BKHashMap.getArrayForKey(channel, "link") != null &&
            (link = BKHashMap.getStringForKey(BKHashMap.getArrayForKey(channel, "link").get(0), "__text__")) != null) {
            return BKString.md5String(link);
        }
        return BKString.md5String(String.valueOf(new Date().getTime()));
    }

    /**
     * Prefers guid, then link, then the current time. Two items sharing a guid therefore share one
     * cached unit, even if their other fields differ.
     */
    protected String getIdentifierForItem(HashMap<String,Object> item) {
        String guid;
        if (BKHashMap.getArrayForKey(item, "guid") != null &&
            (guid = BKHashMap.getStringForKey(BKHashMap.getArrayForKey(item, "guid").get(0), "__text__")) != null) {
            return BKString.md5String(guid);
        }

        String link;
        if (BKHashMap.getArrayForKey(item, "link") != null &&
            (link = BKHashMap.getStringForKey(BKHashMap.getArrayForKey(item, "link").get(0), "__text__")) != null) {
            return BKString.md5String(link);
        }
        return BKString.md5String(String.valueOf(new Date().getTime()));
    }

    protected HashMap<String, String> getNamespaces() {
        // Namespace mappings come from the "namespaces" property parameters and are handed to the
        // loader in updateDisplayUnitsForRange.
        return BKHashMap.toVariables(paramsForProperty("namespaces"));
    }

    @Override
    protected int getNumberOfDisplayUnits() {
        // Zero until a load has stored items.
        return mItems.size();
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();
        // Starts empty so counts and lookups work before the first load completes.
        mItems = new ArrayList<Object>();
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper delegate) {
        super.setObject(object, delegate);
    }

    @Override
    protected void updateDisplayUnitsForRange(Range range, RunBlock handler) {
        // The whole feed is fetched through the shared loader, and the range argument is not used.
        // mReloadingData is passed through unchanged. Only "rss" → "channel"[0] → "item" is
        // followed, and any missing level simply skips the updates below.
        BKRssLoader.getSharedLoader().loadRssAtURL(getDataURL(), getNamespaces(), mReloadingData, new RunBlock() {
            @Override
            public void run(Object param) {
                HashMap<String, Object> doc = (HashMap<String, Object>) param;
                if (doc != null) {
                    ArrayList<HashMap<String, Object>> channels = null;
                    HashMap<String,Object> json = BKHashMap.getDictionaryForKey(doc, "rss");
                    if (json != null) {
                        channels = BKHashMap.getArrayForKey(json, "channel");
                    }
                    if (channels != null && channels.size() > 0) {
                        HashMap<String, Object> channel = BKArrayList.getDictionaryAtIndex(channels, 0);
                        ArrayList<HashMap<String, Object>> items = null;
                        if (channel != null) {
                            items = BKHashMap.getArrayForKey(channel, "item");
                        }
                        // The channel header is applied only while the view is not destroyed. The
                        // items below are still stored either way.
                        if (channel != null && ! RssObjectView.this.destroyed()) {
                            updateSubviewsWithChannel(channel);
                        }
                        if (items != null && items.size() > 0) {
                            // Clear then addAll swaps in the new items while keeping the same list
                            // object.
                            mItems.clear();
                            mItems.addAll(items);
                        }
                    }
                }
                // The completion handler runs for every outcome, including a null document.
                // mNoMoreCell is set only after the handler returns, marking that no further cells
                // follow the single loaded feed.
                handler.run(null);

                mNoMoreCell = true;
            }
        });
    }

    @Override
    protected void updateSubviewWithDisplayUnit(ShowcaseBaseView subview, DisplayUnit unit) {
        // When the subview already holds a unit, the incoming data is merged into it with
        // prependDataDict and that existing unit is reapplied; otherwise the new unit is set.
        // didDisappear and didAppear bracket the change so the subview sees it as a fresh display.
        DisplayUnit bottomUnit = subview.getDisplayUnit();
        if (bottomUnit != null) {
            bottomUnit.prependDataDict(unit.getDataDict());
            unit = bottomUnit;
        }
        subview.didDisappear();
        subview.setDisplayUnit(unit, subview.getCatalog());
        subview.didAppear();
    }

    protected void updateSubviewsWithChannel(HashMap<String,Object> channel) {
        // Builds or fetches the cached channel unit and hands it to the inherited
        // updateSubviewsWithDisplayUnit. configureControls runs afterwards in either case.
        DisplayUnit unit = getDisplayUnitForChannel(channel);
        if (unit != null) {
            updateSubviewsWithDisplayUnit(unit);
        }
        configureControls();
    }
}
