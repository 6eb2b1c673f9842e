/*
 * Turns YouTube channel, playlist and video records from YouTubeStore into DisplayUnits for a
 * MediaObjectView. setObject reads the channel, playlist and filter properties, and these pick
 * which store call runs: updateDisplayUnitsForRange browses a channel's playlists or a playlist's
 * videos, and searchDisplayUnitsForRange runs a keyword search chosen by the filter. Each store
 * callback writes the raw result dictionaries into mItems and then runs the handler it was given.
 * The indexed getters turn those dictionaries into DisplayUnits on demand, by resource kind, and
 * reuse cached units by identifier. reloadData separately fetches the one channel or playlist
 * record and sends it to the header subviews on the main thread.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Random;

import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.BooleanPtr;
import net.jalsavo.papyrus.basekit.IndexSet;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.CatalogSortRule;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.venders.youtube.YouTubeStore;

public class YouTubeObjectView extends MediaObjectView {
    /**
     * Set from YouTubeStore.getMainStore in initAttributes. Every browse, search and header query
     * in this view goes through it.
     */
    protected YouTubeStore mYoutubeStore;
    /**
     * Raw result dictionaries in display order, so position i here is display unit i. Store
     * callbacks fill it, it is cleared when a page starting at location 0 arrives, and
     * resetMoreData also clears it.
     */
    protected ArrayList<Object> mItems;
    
    /**
     * Only one of mChannel and mPlaylist should be set for browsing. reloadData and
     * updateDisplayUnitsForRange start no query when both are set or when neither is set.
     */
    private String mChannel;
    private String mPlaylist;
    /**
     * Defaults to "all" in setObject. With a channel set, the search branches match "all",
     * "playlist" and "video". Without a channel they match "all", "channel", "playlist" and
     * "video". Any other value matches no branch, so no search starts.
     */
    private String mFilter;

    public YouTubeObjectView(Context context, Rect rect) {
        super(context, rect);
    }

    /**
     * RANDOM is the only sort order that yields a comparator here. All other orders return null
     * and are left to the order sent with the request. Each item gets a random key on its first
     * comparison, so the order is random but consistent within one sort.
     */
    private Comparator<Object> getComparatorForSortRule(CatalogSortRule sortRule) {
        // Stays null for every order except RANDOM, and getSortedItems then returns the list
        // untouched.
        Comparator<Object> comparator = null;
        
        StoreCatalog.ShowcaseSortOrder sortOrder = sortRule.sortOrder;
        
        if (sortOrder == StoreCatalog.ShowcaseSortOrder.RANDOM) {
            comparator = new Comparator<Object>() {
                private final Random mRandom = new Random();
                // Keyed by object identity rather than equals, so two result maps with equal
                // contents still draw separate keys. getSortedItems builds a new comparator on
                // each call, so each sort starts with an empty map and fresh keys.
                private final IdentityHashMap<Object, Double> mKeys = new IdentityHashMap<Object, Double>();

                public int compare(Object o1, Object o2) {
                    return Double.compare(getKey(o1), getKey(o2));
                }

                private double getKey(Object o) {
                    Double key = mKeys.get(o);
                    if (key == null) {
                        key = mRandom.nextDouble();
                        mKeys.put(o, key);
                    }
                    return key;
                }
            };
        }

        return comparator;
    }

    /**
     * Reads the URL from the channel's branding image dictionary and stores it as a string under
     * the banner.image and banner.mobile keys. Each key is added only when a URL is returned for
     * the lookup, so an empty dictionary yields an empty map.
     */
    private HashMap<String, Object> getDataDictForBanners(HashMap<String, Object> dictionary) {
        HashMap<String, Object> data = new HashMap<String, Object>();
        
        Uri imageUrl = BKHashMap.getURLForKey(dictionary, "bannerImageUrl");
        if (imageUrl != null) {
            data.put("banner.image", imageUrl.toString());
        }
        
        Uri mobileUrl = BKHashMap.getURLForKey(dictionary, "bannerImageUrl");
        if (mobileUrl != null) {
            data.put("banner.mobile", mobileUrl.toString());
        }
        
        return data;
    }

    /**
     * Copies each related-playlist entry under a "playlist."-prefixed key. For example,
     * {"uploads": X} becomes {"playlist.uploads": X}, so templates can address each related list
     * by its role.
     */
    private HashMap<String, Object> getDataDictForPlaylists(HashMap<String, Object> dictionary) {
        HashMap<String, Object> data = new HashMap<String, Object>();
        
        Iterator<String> iterator = dictionary.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            String identifier = BKHashMap.getStringForKey(dictionary, key);
            data.put(String.format("playlist.%s", key), identifier);
        }
        
        return data;
    }

    /**
     * Flattens the default, medium, high and standard thumbnail URLs into thumbnail.* string
     * entries. A size that is absent or has no url adds no key, so templates must allow for any of
     * the four to be missing. Any other size keys in the dictionary are ignored.
     */
    private HashMap<String, Object> getDataDictForThumbnails(HashMap<String, Object> dictionary) {
        HashMap<String, Object> data = new HashMap<String, Object>();
        
        HashMap<String, Object> defaultDictionary = BKHashMap.getDictionaryForKey(dictionary, "default");
        if (defaultDictionary != null) {
            Uri defaultUrl = BKHashMap.getURLForKey(defaultDictionary, "url");
            if (defaultUrl != null) {
                data.put("thumbnail.default", defaultUrl.toString());
            }
        }
        
        HashMap<String, Object> mediumDictionary = BKHashMap.getDictionaryForKey(dictionary, "medium");
        if (mediumDictionary != null) {
            Uri mediumUrl = BKHashMap.getURLForKey(mediumDictionary, "url");
            if (mediumUrl != null) {
                data.put("thumbnail.medium", mediumUrl.toString());
            }
        }
        
        HashMap<String, Object> highDictionary = BKHashMap.getDictionaryForKey(dictionary, "high");
        if (highDictionary != null) {
            Uri highUrl = BKHashMap.getURLForKey(highDictionary, "url");
            if (highUrl != null) {
                data.put("thumbnail.high", highUrl.toString());
            }
        }
        
        HashMap<String, Object> standardDictionary = BKHashMap.getDictionaryForKey(dictionary, "standard");
        if (standardDictionary != null) {
            Uri standardUrl = BKHashMap.getURLForKey(standardDictionary, "url");
            if (standardUrl != null) {
                data.put("thumbnail.standard", standardUrl.toString());
            }
        }
        
        return data;
    }

    /**
     * Search results nest the kind inside an "id" dictionary, as in {"id": {"kind":
     * "youtube#video", "videoId": ...}}. Query results carry "kind" at the top level and a plain
     * string "id". Checking the nested form first and then falling back covers both shapes. An
     * unrecognized kind returns null.
     */
    private DisplayUnit getDisplayUnitForCellWithItem(HashMap<String, Object> item) {
        DisplayUnit displayUnit = null;

        HashMap<String, Object> itemIDDictionary = BKHashMap.getDictionaryForKey(item, "id");
        String kind = (itemIDDictionary != null) ? BKHashMap.getStringForKey(itemIDDictionary, "kind") : null;
        if (kind == null) {
            kind = BKHashMap.getStringForKey(item, "kind");
        }
        // Every item reaching this line needs a kind in one of the two places checked above.
        if (kind.equals("youtube#channel")) {
            displayUnit = getDisplayUnitForChannel(item);
        }
        else if (kind.equals("youtube#playlist")) {
            displayUnit = getDisplayUnitForPlaylist(item);
        }
        else if (kind.equals("youtube#video")) {
            displayUnit = getDisplayUnitForVideo(item);
        }

        return displayUnit;
    }

    /**
     * Builds or reuses a channel unit. The identifier is the plain string "id" from a query
     * result, or else "id"."channelId" from a search result.
     */
    private DisplayUnit getDisplayUnitForChannel(HashMap<String, Object> item) {
        HashMap<String, Object> data = new HashMap<String, Object>();

        String identifier = BKHashMap.getStringForKey(item, "id");
        if (identifier == null) {
            HashMap<String, Object> idDictionary = BKHashMap.getDictionaryForKey(item, "id");
            identifier = BKHashMap.getStringForKey(idDictionary, "channelId");
        }
        
        // When a unit for this identifier is already cached, it is returned as is and nothing from
        // this item is read. A later, richer record for the same channel does not replace the
        // earlier one.
        DisplayUnit displayUnit = getCachedDisplayUnitForIdentifier(identifier);
        if (displayUnit != null) {
            return displayUnit;
        }
        
        data.put("id", identifier);
        data.put("template", "channel");
        data.put("channel", identifier);

        // Title and description pass through getStringByEscapingCharacters, while publishedAt is
        // stored raw. All snippet-derived keys are absent when the item has no snippet.
        HashMap<String, Object> snippetDictionary = BKHashMap.getDictionaryForKey(item, "snippet");
        if (snippetDictionary != null) {
            String channelTitle = BKHashMap.getStringForKey(snippetDictionary, "title");
            String description = BKHashMap.getStringForKey(snippetDictionary, "description");
            data.put("title", getStringByEscapingCharacters(channelTitle));
            data.put("description", getStringByEscapingCharacters(description));

            String publishedAt = BKHashMap.getStringForKey(snippetDictionary, "publishedAt");
            data.put("published-at", publishedAt);
            
            HashMap<String, Object> thumbnails = BKHashMap.getDictionaryForKey(snippetDictionary, "thumbnails");
            if (thumbnails != null) {
                data.putAll(getDataDictForThumbnails(thumbnails));
            }
        }
        
        // Adds playlist.* keys such as playlist.uploads from contentDetails.relatedPlaylists, when
        // present.
        HashMap<String, Object> contentDetails = BKHashMap.getDictionaryForKey(item, "contentDetails");
        if (contentDetails != null) {
            HashMap<String, Object> relatedPlaylists = BKHashMap.getDictionaryForKey(contentDetails, "relatedPlaylists");
            if (relatedPlaylists != null) {
                data.putAll(getDataDictForPlaylists(relatedPlaylists));
            }
        }
        
        // Adds the banner keys from brandingSettings.image, when present.
        HashMap<String, Object> brandingSettings = BKHashMap.getDictionaryForKey(item, "brandingSettings");
        if (brandingSettings != null) {
            HashMap<String, Object> image = BKHashMap.getDictionaryForKey(brandingSettings, "image");
            if (image != null) {
                data.putAll(getDataDictForBanners(image));
            }
        }
        
        // Cached immediately, so the next lookup of this identifier, from either a list cell or
        // the header, returns this same unit.
        displayUnit = new DisplayUnit(identifier, "showcase", "youtube", data);
        cacheDisplayUnit(displayUnit);

        return displayUnit;
    }

    /**
     * Follows the same lookup, cache and build steps as the channel builder, using "playlistId"
     * for search results. It also records the owning channel, the item count and the privacy
     * status.
     */
    private DisplayUnit getDisplayUnitForPlaylist(HashMap<String, Object> item) {
        HashMap<String, Object> data = new HashMap<String, Object>();

        String identifier = BKHashMap.getStringForKey(item, "id");
        if (identifier == null) {
            HashMap<String, Object> idDictionary = BKHashMap.getDictionaryForKey(item, "id");
            identifier = BKHashMap.getStringForKey(idDictionary, "playlistId");
        }
        
        DisplayUnit displayUnit = getCachedDisplayUnitForIdentifier(identifier);
        if (displayUnit != null) {
            return displayUnit;
        }
        
        data.put("id", identifier);
        data.put("template", "playlist");
        data.put("playlist", identifier);

        HashMap<String, Object> snippetDictionary = BKHashMap.getDictionaryForKey(item, "snippet");
        if (snippetDictionary != null) {
            String title = BKHashMap.getStringForKey(snippetDictionary, "title");
            String description = BKHashMap.getStringForKey(snippetDictionary, "description");
            String channelTitle = BKHashMap.getStringForKey(snippetDictionary, "channelTitle");
            data.put("title", getStringByEscapingCharacters(title));
            data.put("description", getStringByEscapingCharacters(description));
            data.put("channel.title", getStringByEscapingCharacters(channelTitle));

            String channel = BKHashMap.getStringForKey(snippetDictionary, "channelId");
            data.put("channel", channel);
            
            String publishedAt = BKHashMap.getStringForKey(snippetDictionary, "publishedAt");
            data.put("published-at", publishedAt);
            
            HashMap<String, Object> thumbnails = BKHashMap.getDictionaryForKey(snippetDictionary, "thumbnails");
            if (thumbnails != null) {
                data.putAll(getDataDictForThumbnails(thumbnails));
            }
        }
        
        HashMap<String, Object> contentDetails = BKHashMap.getDictionaryForKey(item, "contentDetails");
        if (contentDetails != null) {
            Number itemCount = BKHashMap.getNumberForKey(contentDetails, "itemCount");
            if (itemCount != null) {
                // The count is stored as an integer string. A Number of 12.0 becomes "12".
                data.put("item-count", String.valueOf(itemCount.intValue()));
            }
        }
        
        HashMap<String, Object> status = BKHashMap.getDictionaryForKey(item, "status");
        if (status != null) {
            String privacyStatus = BKHashMap.getStringForKey(status, "privacyStatus");
            data.put("status", privacyStatus);
        }

        displayUnit = new DisplayUnit(identifier, "showcase", "youtube", data);
        cacheDisplayUnit(displayUnit);

        return displayUnit;
    }

    /**
     * Picks the builder by the view's mode rather than by the item's kind, because reloadData
     * fetches exactly one channel or one playlist record for the header. mChannel is checked
     * first.
     */
    private DisplayUnit getDisplayUnitForSubviewWithItem(HashMap<String, Object> item) {
        DisplayUnit displayUnit = null;
        
        if (mChannel != null) {
            displayUnit = getDisplayUnitForChannel(item);
        }
        else if (mPlaylist != null) {
            displayUnit = getDisplayUnitForPlaylist(item);
        }
        
        return displayUnit;
    }

    /**
     * Builds or reuses a video unit. The identifier comes from the plain "id" or from
     * "id"."videoId", and the steps match the channel and playlist builders.
     */
    private DisplayUnit getDisplayUnitForVideo(HashMap<String, Object> item) {
        HashMap<String, Object> data = new HashMap<String, Object>();

        String identifier = BKHashMap.getStringForKey(item, "id");
        if (identifier == null) {
            HashMap<String, Object> idDictionary = BKHashMap.getDictionaryForKey(item, "id");
            identifier = BKHashMap.getStringForKey(idDictionary, "videoId");
        }
        
        DisplayUnit displayUnit = getCachedDisplayUnitForIdentifier(identifier);
        if (displayUnit != null) {
            return displayUnit;
        }
        
        data.put("id", identifier);
        data.put("template", "video");
        data.put("video-id", identifier);

        HashMap<String, Object> snippetDictionary = BKHashMap.getDictionaryForKey(item, "snippet");
        if (snippetDictionary != null) {
            String title = BKHashMap.getStringForKey(snippetDictionary, "title");
            String description = BKHashMap.getStringForKey(snippetDictionary, "description");
            String channelTitle = BKHashMap.getStringForKey(snippetDictionary, "channelTitle");
            data.put("title", getStringByEscapingCharacters(title));
            data.put("description", getStringByEscapingCharacters(description));
            data.put("channel.title", getStringByEscapingCharacters(channelTitle));

            String channel = BKHashMap.getStringForKey(snippetDictionary, "channelId");
            data.put("channel", channel);
            
            String publishedAt = BKHashMap.getStringForKey(snippetDictionary, "publishedAt");
            data.put("published-at", publishedAt);
            
            HashMap<String, Object> thumbnails = BKHashMap.getDictionaryForKey(snippetDictionary, "thumbnails");
            if (thumbnails != null) {
                data.putAll(getDataDictForThumbnails(thumbnails));
            }
        }
        
        HashMap<String, Object> contentDetails = BKHashMap.getDictionaryForKey(item, "contentDetails");
        if (contentDetails != null) {
            String duration = BKHashMap.getStringForKey(contentDetails, "duration");
            // The ISO 8601 duration becomes milliseconds and is then formatted by
            // getStringFromTime. For example, "PT4M13S" gives 253000.
            long time = getTimeFromDuration(duration);
            String timeString = getStringFromTime(time);
            data.put("duration", timeString);
            
            String dimension = BKHashMap.getStringForKey(contentDetails, "dimension");
            data.put("dimension", dimension);
            
            String definition = BKHashMap.getStringForKey(contentDetails, "definition");
            data.put("definition", definition);
        }
        
        HashMap<String, Object> statistics = BKHashMap.getDictionaryForKey(item, "statistics");
        if (statistics != null) {
            // Each counter is copied as a string only when present, so a video without a given
            // statistic has no key for it at all.
            if (BKHashMap.getStringForKey(statistics, "viewCount") != null) {
                data.put("view-count", BKHashMap.getStringForKey(statistics, "viewCount"));
            }
            if (BKHashMap.getStringForKey(statistics, "likeCount") != null) {
                data.put("like-count", BKHashMap.getStringForKey(statistics, "likeCount"));
            }
            if (BKHashMap.getStringForKey(statistics, "dislikeCount") != null) {
                data.put("dislike-count", BKHashMap.getStringForKey(statistics, "dislikeCount"));
            }
            if (BKHashMap.getStringForKey(statistics, "favoriteCount") != null) {
                data.put("favorite-count", BKHashMap.getStringForKey(statistics, "favoriteCount"));
            }
        }

        displayUnit = new DisplayUnit(identifier, "showcase", "youtube", data);
        cacheDisplayUnit(displayUnit);

        return displayUnit;
    }

    /**
     * Maps the sort rule's key to the order names the store search calls receive. For example,
     * "view-count" becomes "viewCount" and "video-count" becomes "videoCount". Any other key, or a
     * missing key, gives null.
     */
    private String getOrderForSortRule(CatalogSortRule sortRule) {
        String order = null;
        
        // A null sortKey becomes "" so the equals checks below cannot throw. An empty key matches
        // no case and yields a null order.
        String sortKey = (sortRule.sortKey != null) ? sortRule.sortKey : "";
        if (sortKey.equals("date")) {
            order = "date";
        }
        else if (sortKey.equals("rating")) {
            order = "rating";
        }
        else if (sortKey.equals("relevance")) {
            order = "relevance";
        }
        else if (sortKey.equals("video-count")) {
            order = "videoCount";
        }
        else if (sortKey.equals("view-count")) {
            order = "viewCount";
        }
        
        return order;
    }

    /**
     * Only a RANDOM rule reorders the list here. For every other rule the list comes back as
     * given, leaving the order the store returned in response to getOrderForSortRule.
     */
    private ArrayList<Object> getSortedItems(ArrayList<Object> items) {
        ArrayList<Object> sortedItems = items;

        CatalogSortRule sortRule = getSortRule();
        Comparator<Object> comparator = getComparatorForSortRule(sortRule);
        if (comparator != null) {
            sortedItems = BKArrayList.getSortedArray(items, comparator);
        }

        return sortedItems;
    }

    /**
     * Puts a backslash before each double and single quote. For example, It's "x" becomes It\'s
     * \"x\".
     */
    private String getStringByEscapingCharacters(String string) {
        String result = string;
        result = result.replace("\"", "\\\"");
        result = result.replace("'", "\\'");
        return result;
    }

    /**
     * Reads capture groups 2, 4 and 6 of the pattern, which hold the numbers before H, M and S.
     * Despite their names, hours, minutes and seconds hold milliseconds once scaled. Any part that
     * is absent stays 0. For example, "PT1H2M3S" gives 3600000 + 120000 + 3000 = 3723000.
     */
    private long getTimeFromDuration(String duration) {
        long time = 0;
        
        int hours = 0;
        int minutes = 0;
        int seconds = 0;
        
        String hoursString = BKString.searchStringWithPattern(duration, "PT(([0-9]+)H)?(([0-9]+)M)?(([0-9]+)S)?", 2);
        String minutesString = BKString.searchStringWithPattern(duration, "PT(([0-9]+)H)?(([0-9]+)M)?(([0-9]+)S)?", 4);
        String secondsString = BKString.searchStringWithPattern(duration, "PT(([0-9]+)H)?(([0-9]+)M)?(([0-9]+)S)?", 6);
        
        if (hoursString != null) {
            hours = BKString.getIntegerValue(hoursString) * (1000 * 60 * 60);
        }
        
        if (minutesString != null) {
            minutes = BKString.getIntegerValue(minutesString) * (1000 * 60);
        }
        
        if (secondsString != null) {
            seconds = BKString.getIntegerValue(secondsString) * 1000;
        }
        
        // The three int values are summed as ints and then widened to the long result.
        time = hours + minutes + seconds;

        return time;
    }

    @Override
    protected DisplayUnit getDisplayUnitAtIndex(int index) {
        // Index positions match mItems directly. Each item is converted when requested, and repeat
        // requests are answered from the display unit cache.
        HashMap<String, Object> item = (HashMap<String, Object>) mItems.get(index);
        return getDisplayUnitForCellWithItem(item);
    }

    @Override
    protected ArrayList<DisplayUnit> getDisplayUnitsAtRange(Range range) {
        // Visits each index in the range in order, so the returned list lines up with the range
        // positions. Every index must be within mItems.
        IndexSet indexSet = IndexSet.getIndexSetWithIndexesInRange(range);

        final ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();

        indexSet.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
            @Override
            public void run(int index, BooleanPtr stop) {
                HashMap<String, Object> item = (HashMap<String, Object>) mItems.get(index);
                DisplayUnit displayUnit = getDisplayUnitForCellWithItem(item);
                displayUnits.add(displayUnit);
            }
        });

        return displayUnits;
    }

    @Override
    protected int getNumberOfDisplayUnits() {
        // Reports zero while the inherited mReloadingData flag is set, so the view does not read
        // mItems during a reload.
        return !mReloadingData ? mItems.size() : 0;
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();
        
        mYoutubeStore = YouTubeStore.getMainStore();
        mItems = new ArrayList<Object>();
    }

	@Override
    public void reloadData() {
        // After the base reload, fetches the single header record for the current mode. A view
        // with both channel and playlist set, or neither, fetches nothing here.
        super.reloadData();
        
        if (mChannel != null && mPlaylist == null) {
            ArrayList<String> identifiers = BKArrayList.getArrayWithObjects(new String[] { mChannel });
            // Asks for just the configured channel, using Range(0, 1).
            mYoutubeStore.queryChannelsForIdentifiers(identifiers, new Range(0, 1), new RunBlock() {
                @Override
                public void run(Object resultObject) {
                    final HashMap<String, Object> channel;
                    
                    ArrayList<Object> result = BKArrayList.safeArray((ArrayList<Object>) resultObject);

                    // Only the first dictionary is used. An empty result leaves the header
                    // subviews as they were.
                    if (result.size() > 0) {
                        channel = BKArrayList.getDictionaryAtIndex(result, 0);
                    }
                    else {
                        channel = null;
                    }

                    if (channel != null) {
                        // The store callback's thread is not guaranteed, so the subview update is
                        // posted to the main thread.
                        BaseKit.performBlockOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                updateSubviewsWithItem(channel);
                            }
                        });
                    }
                }
            });
        }
        else if (mChannel == null && mPlaylist != null) {
            ArrayList<String> identifiers = BKArrayList.getArrayWithObjects(new String[] { mPlaylist });
            // Does the same for playlist mode: one playlist record, the first result used, and the
            // update posted to the main thread.
            mYoutubeStore.queryPlaylistsForIdentifiers(identifiers, new Range(0, 1), new RunBlock() {
                @Override
                public void run(Object resultObject) {
                    final HashMap<String, Object> playlist;
                    
                    ArrayList<Object> result = BKArrayList.safeArray((ArrayList<Object>) resultObject);

                    if (result.size() > 0) {
                        playlist = BKArrayList.getDictionaryAtIndex(result, 0);
                    }
                    else {
                        playlist = null;
                    }
                    
                    if (playlist != null) {
                        BaseKit.performBlockOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                updateSubviewsWithItem(playlist);
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    protected void resetMoreData() {
        // Drops every fetched item, so the next page query starts from an empty list.
        mItems.clear();
    }

    @Override
    protected void searchDisplayUnits() {
        // Only refreshes the cells, through reloadCells.
        reloadCells();
    }

    @Override
    protected void searchDisplayUnitsForRange(final Range range, final RunBlock handler) {
        // The order is sent only when the view is sortable. Otherwise the store receives null.
        String order = isSortable() ? getOrderForSortRule(getSortRule()) : null;
        
        // search resources
        if (mChannel != null) {
            // Searches within the configured channel. mFilter chooses between all resources,
            // playlists only and videos only.
            if (mFilter.equals("all")) {
                mYoutubeStore.searchResourcesForChannelByKeyword(mChannel, mKeywordToSearch, order, range, new RunBlock() {
                    @Override
                    public void run(Object resultObject) {
                        ArrayList<Object> result = (ArrayList<Object>) resultObject;
                        
                        if (isSortable()) {
                            result = getSortedItems(result);
                        }
                        
                        // A page starting at location 0 replaces the list, and later pages append.
                        // The clear happens inside the callback, so earlier items stay in place
                        // until the new first page arrives. A RANDOM sort applies to each page
                        // separately, not across pages.
                        if (range.location == 0) {
                            mItems.clear();
                        }
                        for (Object item : BKArrayList.safeArray(result)) {
                            mItems.add(item);
                        }
                        // Reports completion with no payload. Callers read the new items through
                        // mItems.
                        handler.run(null);
                    }
                });
            }
            else if (mFilter.equals("playlist")) {
                mYoutubeStore.searchPlaylistsForChannelByKeyword(mChannel, mKeywordToSearch, order, range, new RunBlock() {
                    @Override
                    public void run(Object resultObject) {
                        ArrayList<Object> result = (ArrayList<Object>) resultObject;

                        if (isSortable()) {
                            result = getSortedItems(result);
                        }
                        
                        if (range.location == 0) {
                            mItems.clear();
                        }
                        for (Object item : BKArrayList.safeArray(result)) {
                            mItems.add(item);
                        }
                        handler.run(null);
                    }
                });
            }
            else if (mFilter.equals("video")) {
                // Video search takes two steps. The search results are reduced to their videoId
                // values, and then those videos are fetched in full. getDisplayUnitForVideo reads
                // contentDetails and statistics, which come from that second fetch.
                mYoutubeStore.searchVideosForChannelByKeyword(mChannel, mKeywordToSearch, order, range, new RunBlock() {
                    @Override
                    public void run(Object resultObject) {
                        ArrayList<Object> result = (ArrayList<Object>) resultObject;

                        ArrayList<String> identifiers = new ArrayList<String>();

                        for (Object object : BKArrayList.safeArray(result)) {
                            HashMap<String, Object> item = (HashMap<String, Object>) object;
                            HashMap<String, Object> idDictionary = BKHashMap.getDictionaryForKey(item, "id");
                            // Results without an "id" dictionary contribute no identifier and drop
                            // out of the second query.
                            if (idDictionary != null) {
                                String identifier = BKHashMap.getStringForKey(idDictionary, "videoId");
                                identifiers.add(identifier);
                            }
                        }

                        // Passes the same range on, and the item list is updated only when this
                        // inner query answers.
                        mYoutubeStore.queryVideosForIdentifiers(identifiers, range, new RunBlock() {
                            @Override
                            public void run(Object innerResultObject) {
                                ArrayList<Object> innerResult = (ArrayList<Object>) innerResultObject;

                                if (isSortable()) {
                                    innerResult = getSortedItems(innerResult);
                                }
                                
                                if (range.location == 0) {
                                    mItems.clear();
                                }
                                for (Object item : BKArrayList.safeArray(innerResult)) {
                                    mItems.add(item);
                                }
                                handler.run(null);
                            }
                        });
                    }
                });
            }
        }
        else {
            // Searches without a channel restriction. This branch also accepts the "channel"
            // filter.
            if (mFilter.equals("all")) {
                mYoutubeStore.searchResourcesByKeyword(mKeywordToSearch, order, range, new RunBlock() {
                    @Override
                    public void run(Object resultObject) {
                        ArrayList<Object> result = (ArrayList<Object>) resultObject;

                        if (isSortable()) {
                            result = getSortedItems(result);
                        }
                        
                        if (range.location == 0) {
                            mItems.clear();
                        }
                        for (Object item : BKArrayList.safeArray(result)) {
                            mItems.add(item);
                        }
                        handler.run(null);
                    }
                });
            }
            else if (mFilter.equals("channel")) {
                mYoutubeStore.searchChannelsByKeyword(mKeywordToSearch, order, range, new RunBlock() {
                    @Override
                    public void run(Object resultObject) {
                        ArrayList<Object> result = (ArrayList<Object>) resultObject;

                        if (isSortable()) {
                            result = getSortedItems(result);
                        }
                        
                        if (range.location == 0) {
                            mItems.clear();
                        }
                        for (Object item : BKArrayList.safeArray(result)) {
                            mItems.add(item);
                        }
                        handler.run(null);
                    }
                });
            }
            else if (mFilter.equals("playlist")) {
                mYoutubeStore.searchPlaylistsByKeyword(mKeywordToSearch, order, range, new RunBlock() {
                    @Override
                    public void run(Object resultObject) {
                        ArrayList<Object> result = (ArrayList<Object>) resultObject;

                        if (isSortable()) {
                            result = getSortedItems(result);
                        }
                        
                        if (range.location == 0) {
                            mItems.clear();
                        }
                        for (Object item : BKArrayList.safeArray(result)) {
                            mItems.add(item);
                        }
                        handler.run(null);
                    }
                });
            }
            else if (mFilter.equals("video")) {
                // Follows the same two-step video lookup as the channel-scoped branch: videoId
                // values from the search, then full records from queryVideosForIdentifiers.
                mYoutubeStore.searchVideosByKeyword(mKeywordToSearch, order, range, new RunBlock() {
                    @Override
                    public void run(Object resultObject) {
                        ArrayList<Object> result = (ArrayList<Object>) resultObject;

                        ArrayList<String> identifiers = new ArrayList<String>();
                        
                        for (Object object : BKArrayList.safeArray(result)) {
                            HashMap<String, Object> item = (HashMap<String, Object>) object;
                            HashMap<String, Object> idDictionary = BKHashMap.getDictionaryForKey(item, "id");
                            if (idDictionary != null) {
                                String identifier = BKHashMap.getStringForKey(idDictionary, "videoId");
                                identifiers.add(identifier);
                            }
                        }

                        mYoutubeStore.queryVideosForIdentifiers(identifiers, range, new RunBlock() {
                            @Override
                            public void run(Object innerResultObject) {
                                ArrayList<Object> innerResult = (ArrayList<Object>) innerResultObject;

                                if (isSortable()) {
                                    innerResult = getSortedItems(innerResult);
                                }
                                
                                if (range.location == 0) {
                                    mItems.clear();
                                }
                                for (Object item : BKArrayList.safeArray(innerResult)) {
                                    mItems.add(item);
                                }
                                handler.run(null);
                            }
                        });
                    }
                });
            }
        }
    }

    @Override
    public void searchKeyword(String keyword) {
        super.searchKeyword(keyword);
        // Runs after the base search setup and clears the inherited mSearchResults field.
        mSearchResults = null;
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper delegate) {
        // Properties are read after the base object is set. Missing channel and playlist values
        // stay null, and a missing filter becomes "all".
        super.setObject(object, delegate);

        mChannel = valueForProperty("channel", null);
        mPlaylist = valueForProperty("playlist", null);

        mFilter = valueForProperty("filter", "all");

        // In search mode the keyword is never left null. An empty string is used instead, so the
        // search calls always receive a string.
        if (isSearchMode() && mKeywordToSearch == null) {
            mKeywordToSearch = "";
        }
    }

    @Override
    protected void sortDisplayUnits() {
        // no-op
    }

    @Override
    protected void updateDisplayUnitsForRange(final Range range, final RunBlock handler) {
        // In channel mode, browsing lists the channel's playlists page by page, using the same
        // replace-or-append rule on mItems as the search callbacks.
        if (mChannel != null && mPlaylist == null) {
            mYoutubeStore.queryPlaylistsForChannel(mChannel, range, new RunBlock() {
                @Override
                public void run(Object resultObject) {
                    ArrayList<Object> result = (ArrayList<Object>) resultObject;
                    
                    if (isSortable()) {
                        result = getSortedItems(result);
                    }

                    if (range.location == 0) {
                        mItems.clear();
                    }
                    for (Object item : BKArrayList.safeArray(result)) {
                        mItems.add(item);
                    }
                    handler.run(null);
                }
            });
        }
        else if (mChannel == null && mPlaylist != null) {
            // In playlist mode, the playlist items hold video ids under contentDetails.videoId.
            // Those ids are gathered, and the full video records are then fetched before mItems is
            // updated.
            mYoutubeStore.queryPlaylistItemsForPlaylist(mPlaylist, range, new RunBlock() {
                @Override
                public void run(Object resultObject) {
                    ArrayList<Object> result = (ArrayList<Object>) resultObject;

                    ArrayList<String> identifiers = new ArrayList<String>();
                    
                    for (Object object : BKArrayList.safeArray(result)) {
                        HashMap<String, Object> item = (HashMap<String, Object>) object;
                        HashMap<String, Object> contentDetailsDictionary = BKHashMap.getDictionaryForKey(item, "contentDetails");
                        // Entries without contentDetails add no identifier, so the inner query may
                        // return fewer videos than there were playlist entries.
                        if (contentDetailsDictionary != null) {
                            String identifier = BKHashMap.getStringForKey(contentDetailsDictionary, "videoId");
                            identifiers.add(identifier);
                        }
                    }

                    mYoutubeStore.queryVideosForIdentifiers(identifiers, range, new RunBlock() {
                        @Override
                        public void run(Object innerResultObject) {
                            ArrayList<Object> innerResult = (ArrayList<Object>) innerResultObject;

                            if (isSortable()) {
                                innerResult = getSortedItems(innerResult);
                            }

                            if (range.location == 0) {
                                mItems.clear();
                            }
                            for (Object item : BKArrayList.safeArray(innerResult)) {
                                mItems.add(item);
                            }
                            handler.run(null);
                        }
                    });
                }
            });
        }
    }

    /**
     * Called on the main thread from reloadData's callbacks. When the item yields no unit, which
     * happens when neither mode is set, the subviews are left unchanged.
     */
    protected void updateSubviewsWithItem(HashMap<String, Object> item) {
        DisplayUnit displayUnit = getDisplayUnitForSubviewWithItem(item);
        if (displayUnit != null) {
            updateSubviewsWithDisplayUnit(displayUnit);
        }
    }
}
