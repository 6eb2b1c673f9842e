/*
 * Turns a parsed RSS feed into DisplayUnit objects for a showcase media view.
 * updateDisplayUnitsForRange loads the feed at the data URL through the shared RSS loader. On a
 * result it takes the first channel, pushes a channel unit to the subviews and replaces mItems
 * with that channel's items. Item units are built on demand from mItems, keyed by an MD5
 * identifier and looked up in, then saved to, the inherited display-unit cache. Parsed elements
 * are maps whose child elements are lists of maps, with text under "__text__" and attributes under
 * "__attrs__"; only the first element of each list is read.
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

public class RssMediaView extends MediaObjectView
{
    /**
     * Raw item dictionaries from the first channel of the last loaded feed, addressed by
     * display-unit index; a load replaces them only when it returns at least one item.
     */
    protected ArrayList<Object> mItems;

    public RssMediaView(Context context, Rect frame)
    {
        super(context, frame);
    }

    /**
     * The index must lie within mItems, whose size getNumberOfDisplayUnits reports as the unit
     * count.
     */
    protected DisplayUnit getDisplayUnitAtIndex(int index)
    {
        return getDisplayUnitForItem(BKArrayList.getDictionaryAtIndex(mItems, index));
    }

    protected DisplayUnit getDisplayUnitForChannel(HashMap<String,Object> channel)
    {
        String identifier;
        DisplayUnit displayUnit;
        HashMap<String,Object> dataDict;
        ArrayList<HashMap<String,Object>> titleElems;
        ArrayList<HashMap<String,Object>> linkElems;
        ArrayList<HashMap<String,Object>> descriptionElems;
        ArrayList<HashMap<String,Object>> copyrightElems;
        ArrayList<HashMap<String,Object>> pubDateElems;
        HashMap<String,Object> image;
        ArrayList<HashMap<String,Object>> imageUrlElems;
        ArrayList<HashMap<String,Object>> imageTitleElems;
        ArrayList<HashMap<String,Object>> imageLinkElems;
        String value;

        dataDict = new HashMap<String,Object>();

        identifier = getIdentifierForChannel(channel);

        // A cached unit is returned as is, so the channel's elements are not read again for a
        // known identifier.
        if ((displayUnit = getCachedDisplayUnitForIdentifier(identifier)) != null) {
            return displayUnit;
        }

        dataDict.put("id", identifier);

        if ((titleElems = BKHashMap.getArrayForKey(channel, "title")) != null) {
            if ((value = BKHashMap.getStringForKey(titleElems.get(0), "__text__")) != null) {
                dataDict.put("title", value);
            }
        }

        if ((linkElems = BKHashMap.getArrayForKey(channel, "link")) != null) {
            if ((value = BKHashMap.getStringForKey(linkElems.get(0), "__text__")) != null) {
                dataDict.put("link", value);
            }
        }

        if ((descriptionElems = BKHashMap.getArrayForKey(channel, "description")) != null) {
            if ((value = BKHashMap.getStringForKey(descriptionElems.get(0), "__text__")) != null) {
                dataDict.put("description", value);
            }
        }

        if ((copyrightElems = BKHashMap.getArrayForKey(channel, "copyright")) != null) {
            if ((value = BKHashMap.getStringForKey(copyrightElems.get(0), "__text__")) != null) {
                dataDict.put("copyright", value);
            }
        }

        // The pubDate text is stored unparsed under "published-at".
        if ((pubDateElems = BKHashMap.getArrayForKey(channel, "pubDate")) != null) {
            if ((value = BKHashMap.getStringForKey(pubDateElems.get(0), "__text__")) != null) {
                dataDict.put("published-at", value);
            }
        }

        // The image element nests its own children one level deeper, so their texts are flattened
        // into dotted keys: the image's url text becomes "image.url", and likewise "image.title"
        // and "image.link".
        if (BKHashMap.getArrayForKey(channel, "image") != null) {
            image = BKHashMap.<HashMap<String, Object>>getArrayForKey(channel, "image").get(0);
            if ((imageUrlElems = BKHashMap.getArrayForKey(image, "url")) != null) {
                if ((value = BKHashMap.getStringForKey(imageUrlElems.get(0), "__text__")) != null) {
                    dataDict.put("image.url", value);
                }
            }
            if ((imageTitleElems = BKHashMap.getArrayForKey(image, "title")) != null) {
                if ((value = BKHashMap.getStringForKey(imageTitleElems.get(0), "__text__")) != null) {
                    dataDict.put("image.title", value);
                }
            }
            if ((imageLinkElems = BKHashMap.getArrayForKey(image, "link")) != null) {
                if ((value = BKHashMap.getStringForKey(imageLinkElems.get(0), "__text__")) != null) {
                    dataDict.put("image.link", value);
                }
            }
        }

        // Channel and item units share the same "showcase" and "rss" arguments and differ only in
        // identifier and data.
        displayUnit = new DisplayUnit(
                identifier,
                "showcase",
                "rss",
                dataDict);

        // Cache display unit.
        cacheDisplayUnit(displayUnit);

        return displayUnit;
    }

    /**
     * Builds an item's unit from its text children, its enclosure attributes and an image found
     * inside its encoded HTML content, using the same cache lookup and store as the channel
     * method.
     */
    protected DisplayUnit getDisplayUnitForItem(HashMap<String,Object> item)
    {
        String identifier;
        DisplayUnit displayUnit;
        HashMap<String,Object> dataDict;
        ArrayList<HashMap<String,Object>> titleElems;
        ArrayList<HashMap<String,Object>> descriptionElems;
        ArrayList<HashMap<String,Object>> authorElems;
        ArrayList<HashMap<String,Object>> categoryElems;
        ArrayList<HashMap<String,Object>> linkElems;
        ArrayList<HashMap<String,Object>> commentsElems;
        ArrayList<HashMap<String,Object>> enclosureElems;
        ArrayList<HashMap<String,Object>> guidElems;
        ArrayList<HashMap<String,Object>> pubDateElems;
        ArrayList<HashMap<String,Object>> contentEncodedElems;
        HashMap<String,Object> attrs;
        ArrayList<String> typeComponents;
        Uri url;
        String value;

        dataDict = new HashMap<String,Object>();

        identifier = getIdentifierForItem(item);

        if ((displayUnit = getCachedDisplayUnitForIdentifier(identifier)) != null) {
            return displayUnit;
        }

        dataDict.put("id", identifier);

        if ((titleElems = BKHashMap.getArrayForKey(item, "title")) != null) {
            if ((value = BKHashMap.getStringForKey(titleElems.get(0), "__text__")) != null) {
                dataDict.put("title", value);
            }
        }

        if ((descriptionElems = BKHashMap.getArrayForKey(item, "description")) != null) {
            if ((value = BKHashMap.getStringForKey(descriptionElems.get(0), "__text__")) != null) {
                dataDict.put("description", value);
            }
        }

        if ((authorElems = BKHashMap.getArrayForKey(item, "author")) != null) {
            if ((value = BKHashMap.getStringForKey(authorElems.get(0), "__text__")) != null) {
                dataDict.put("author", value);
            }
        }

        if ((categoryElems = BKHashMap.getArrayForKey(item, "category")) != null) {
            if ((value = BKHashMap.getStringForKey(categoryElems.get(0), "__text__")) != null) {
                dataDict.put("category", value);
            }
        }

        if ((linkElems = BKHashMap.getArrayForKey(item, "link")) != null) {
            if ((value = BKHashMap.getStringForKey(linkElems.get(0), "__text__")) != null) {
                dataDict.put("link", value);
            }
        }

        if ((commentsElems = BKHashMap.getArrayForKey(item, "comments")) != null) {
            if ((value = BKHashMap.getStringForKey(commentsElems.get(0), "__text__")) != null) {
                dataDict.put("comments", value);
            }
        }

        // Unlike the other fields, enclosure data comes from the element's attributes, not its
        // text.
        if ((enclosureElems = BKHashMap.getArrayForKey(item, "enclosure")) != null) {
            if ((attrs = BKHashMap.getDictionaryForKey(enclosureElems.get(0), "__attrs__")) != null) {
                // The MIME type is split on "/": "audio/mpeg" gives ["audio", "mpeg"], so
                // "template" and "media.type" become "audio" and "media.subtype" becomes "mpeg"; a
                // type with no slash or with two slashes adds none of these keys.
                typeComponents = BKString.getComponentsSeparatedByString(BKHashMap.getStringForKey(attrs, "type"), "/");
                if (typeComponents.size() == 2) {
                    dataDict.put("template", typeComponents.get(0));
                    dataDict.put("media.type", typeComponents.get(0));
                    dataDict.put("media.subtype", typeComponents.get(1));
                }

                // The URL is stored as a string, and the inherited getFilenameForURL derives
                // "filename" from it.
                if ((url = BKHashMap.getURLForKey(attrs, "url")) != null) {
                    dataDict.put("url", url.toString());
                    dataDict.put("filename", getFilenameForURL(url));
                }

                // Every enclosure attribute is also copied under an "enclosure." prefix, so
                // "length" becomes "enclosure.length" and "type" becomes "enclosure.type".
                BKHashMap.addEntriesFromDictionary(dataDict, attrs, "enclosure.");
            }
        }

        if ((guidElems = BKHashMap.getArrayForKey(item, "guid")) != null) {
            if ((value = BKHashMap.getStringForKey(guidElems.get(0), "__text__")) != null) {
                dataDict.put("guid", value);
            }
        }

        if ((pubDateElems = BKHashMap.getArrayForKey(item, "pubDate")) != null) {
            if ((value = BKHashMap.getStringForKey(pubDateElems.get(0), "__text__")) != null) {
                dataDict.put("published-at", value);
            }
        }
        
        // The key includes the namespace prefix as written in the feed.
        if ((contentEncodedElems = BKHashMap.getArrayForKey(item, "content:encoded")) != null) {
            if ((value = BKHashMap.getStringForKey(contentEncodedElems.get(0), "__text__")) != null) {
                // The first search returns the whole first img tag. The second asks for group 1,
                // the src value between optional quotes. For `<p><img class="a"
                // src="pic.jpg"></p>` it yields `<img class="a" src="pic.jpg">`, then "pic.jpg".
                String imgElement = BKString.searchStringWithPattern(value, "<img [^>]+>", 0);
                String srcString = imgElement != null ? BKString.searchStringWithPattern(imgElement, "src=['\"]?([^'\"]+)['\"]?", 1) : null;
                if (srcString != null) {
                    dataDict.put("content.image", srcString);
                }
                // The full HTML is kept whether or not an image was found.
                dataDict.put("content.encoded", value);
            }
        }

        displayUnit = new DisplayUnit(
                identifier,
                "showcase",
                "rss",
                dataDict);

        cacheDisplayUnit(displayUnit);

        return displayUnit;
    }

    /**
     * Returns one item unit per index in the range, each built or fetched from the cache through
     * getDisplayUnitForItem.
     */
    protected ArrayList<DisplayUnit> getDisplayUnitsAtRange(Range range)
    {
        final IndexSet indexSet;
        final ArrayList<DisplayUnit> displayUnits;

        // Every index produced from the range must be valid for mItems.
        indexSet = IndexSet.getIndexSetWithIndexesInRange(range);

        displayUnits = new ArrayList<DisplayUnit>();

        indexSet.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
            @Override
            public void run(int index, BooleanPtr stop)
            {
                HashMap<String,Object> item;

                item = BKArrayList.getDictionaryAtIndex(mItems, index);
                displayUnits.add(getDisplayUnitForItem(item));
            }
        });

        return displayUnits;
    }

    /**
     * A channel is identified by the MD5 of its first link text; without one, the MD5 of the
     * current time in milliseconds is used, which differs from call to call, so such a channel's
     * cache lookup never matches an earlier unit.
     */
    protected String getIdentifierForChannel(HashMap<String,Object> channel)
    {
        String link;
        ArrayList<HashMap<String,Object>> linkElems;

        if ((linkElems = BKHashMap.getArrayForKey(channel, "link")) != null) {
            if ((link = BKHashMap.getStringForKey(linkElems.get(0), "__text__")) != null) {
                return BKString.md5String(link);
            }
        }

        return BKString.md5String(String.valueOf(new Date().getTime()));
    }

    /**
     * guid is preferred over link, and the current-time hash is the last fallback, as for
     * channels.
     */
    protected String getIdentifierForItem(HashMap<String,Object> item)
    {
        String guid;
        ArrayList<HashMap<String,Object>> guidElems;
        String link;
        ArrayList<HashMap<String,Object>> linkElems;

        if ((guidElems = BKHashMap.getArrayForKey(item, "guid")) != null) {
            if ((guid = BKHashMap.getStringForKey(guidElems.get(0), "__text__")) != null) {
                return BKString.md5String(guid);
            }
        }

        if ((linkElems = BKHashMap.getArrayForKey(item, "link")) != null) {
            if ((link = BKHashMap.getStringForKey(linkElems.get(0), "__text__")) != null) {
                return BKString.md5String(link);
            }
        }

        return BKString.md5String(String.valueOf(new Date().getTime()));
    }

    protected HashMap<String,String> getNamespaces()
    {
        // The "namespaces" property parameters become the string map handed to the RSS loader.
        return BKHashMap.toVariables(paramsForProperty("namespaces"));
    }

    protected int getNumberOfDisplayUnits()
    {
        // Zero until a load has returned items.
        return mItems.size();
    }

    protected void initAttributes()
    {
        super.initAttributes();
        // Runs after the base class initialization and starts the view with an empty item list.
        mItems = new ArrayList<Object>();
    }

    public void setObject(PapyrusObject object, PapyrusObjectHelper helper)
    {
        super.setObject(object, helper);
    }

    /**
     * Loads the whole feed asynchronously; the range argument is not used in selecting items, and
     * the handler runs once the callback has processed the result.
     */
    protected void updateDisplayUnitsForRange(Range range, final RunBlock handler)
    {
        HashMap<String,String> namespaces;

        namespaces = getNamespaces();

        // mReloadingData, an inherited field, is passed to the loader unchanged alongside the
        // namespaces.
        BKRssLoader.getSharedLoader().loadRssAtURL(getDataURL(),
                namespaces,
                mReloadingData,
                new RunBlock() {
            @Override
            public void run(Object result) {
                HashMap<String,Object> rss;
                HashMap<String,Object> channel;
                ArrayList<HashMap<String,Object>> items;
                ArrayList<HashMap<String,Object>> channels;

                // A null result skips all parsing, but the handler still runs and mNoMoreCell is
                // still set.
                if ((rss = (HashMap<String,Object>) result) != null) {
                    HashMap<String,Object> rssElem = BKHashMap.getDictionaryForKey(rss, "rss");
                    channels = rssElem != null ? BKHashMap.getArrayForKey(rssElem, "channel") : null;

                    // Only the first channel is used; any further channels are ignored.
                    if (channels != null && channels.size() > 0) {
                        channel = BKArrayList.getDictionaryAtIndex(channels, 0);
                        items = channel != null ? BKHashMap.getArrayForKey(channel, "item") : null;

                        // The subview update is skipped once the view is destroyed, while the
                        // items are still copied.
                        if (channel != null && ! destroyed()) {
                            updateSubviewsWithChannel(channel);
                        }

                        // A missing or empty item list leaves the previous mItems in place, so
                        // such a reload keeps the earlier items.
                        if (items != null && items.size() > 0) {
                            mItems.clear();
                            mItems.addAll(items);
                        }
                    }
                }

                // The handler runs after mItems is updated, so the caller sees the new count;
                // mNoMoreCell is then set to true after every load, whether it succeeded or not.
                handler.run(null);
                mNoMoreCell = true;
            }
        });
    }

    /**
     * When the subview already has a unit, the new data is merged into it through prependDataDict
     * and the existing unit object is kept instead of the new one.
     */
    protected void updateSubviewWithDisplayUnit(ShowcaseBaseView subview, DisplayUnit displayUnit)
    {
        DisplayUnit oldDisplayUnit;

        if ((oldDisplayUnit = subview.getDisplayUnit()) != null) {
            oldDisplayUnit.prependDataDict(displayUnit.getDataDict());
            displayUnit = oldDisplayUnit;
        }

        // The unit change is bracketed by didDisappear and didAppear, and the subview's own
        // catalog is passed back unchanged.
        subview.didDisappear();
        subview.setDisplayUnit(displayUnit, subview.getCatalog());
        subview.didAppear();
    }

    protected void updateSubviewsWithChannel(HashMap<String,Object> channel)
    {
        DisplayUnit displayUnit;

        // The channel unit is built or fetched from the cache, and configureControls runs after
        // every channel update.
        displayUnit = getDisplayUnitForChannel(channel);

        if (displayUnit != null) {
            updateSubviewsWithDisplayUnit(displayUnit);
        }

        configureControls();
    }
}
