/*
 * Shows Facebook content as a showcase list: either the posts of a page or the attachments of a
 * post, chosen by the page, post and field properties that setObject reads.
 * updateDisplayUnitsForRange asks the main FacebookStore, fetched in setOwner, for one range of
 * results. Its callback then replaces or extends mItems and runs the caller's handler. The count
 * and index getters read mItems and turn each raw map into a DisplayUnit cached by identifier, so
 * the same item gives back the same unit on later reads. setObject and setOwner must both run
 * before an update, because it reads the fields they set.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.net.Uri;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BooleanPtr;
import net.jalsavo.papyrus.basekit.IndexSet;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.venders.facebook.FacebookStore;

public class FacebookObjectView extends ShowcaseObjectView
{
    /**
     * Raw item maps from the store, in the order received. A position here is the display-unit
     * index used by the getters.
     */
    protected ArrayList<Object> mItems;
    protected FacebookStore mFacebookStore;
    /**
     * Property values read in setObject. mPage takes precedence over mPost, and mField only
     * matters when mPost is used.
     */
    private String mPage;
    private String mPost;
    private String mField;

    public FacebookObjectView(Context context, Rect frame) {
        super(context, frame);
    }

    private DisplayUnit getDisplayUnitForAttachment(HashMap<String, Object> object) {
        HashMap<String, Object> values = new HashMap<>();
        HashMap<String, Object> targetObject = BKHashMap.getDictionaryForKey(object, "target");
        String identifier = BKHashMap.getStringForKey(targetObject, "id");
        // Attachments without a target id are keyed by the MD5 of the target url, with an empty
        // url as the default. This gives the cache a stable key.
        if (identifier == null) {
            String sourceUrl = BKHashMap.getStringForKey(targetObject, "url", "");
            identifier = BKString.md5String(sourceUrl);
        }

        // A cached unit is returned as is, so later changes to the same item's data are not picked
        // up while the cache holds it.
        DisplayUnit displayUnit = getCachedDisplayUnitForIdentifier(identifier);
        if (displayUnit != null) {
            return displayUnit;
        }

        values.put("id", identifier);
        values.put("type", BKHashMap.getStringForKey(targetObject, "type"));
        // The template value copies the type, so the attachment's own type selects its template.
        values.put("template", BKHashMap.getStringForKey(targetObject, "type"));

        Uri url = BKHashMap.getURLForKey(targetObject, "url");
        if (url != null) {
            values.put("url", url.toString());
        }

        HashMap<String, Object> mediaObject = BKHashMap.getDictionaryForKey(object, "media");
        if (mediaObject != null) {
            HashMap<String, Object> imageObject = BKHashMap.getDictionaryForKey(mediaObject, "image");
            if (imageObject != null) {
                int imageWidth = BKHashMap.getNumberForKey(imageObject, "width").intValue();
                int imageHeight = BKHashMap.getNumberForKey(imageObject, "height").intValue();
                values.put("image.src", BKHashMap.getStringForKey(imageObject, "src"));
                values.put("image.width", String.valueOf(imageWidth));
                values.put("image.height", String.valueOf(imageHeight));
                // This is float division. For width 800 and height 600 it gives "1.3333334". A
                // height of 0 gives "Infinity", or "NaN" when the width is also 0.
                values.put("image.ratio", String.valueOf((float)imageWidth/imageHeight));
            }
        }

        displayUnit = new DisplayUnit(identifier, "showcase", "facebook", values);
        cacheDisplayUnit(displayUnit);
        return displayUnit;
    }

    private DisplayUnit getDisplayUnitForCellWithItem(HashMap<String, Object> item) {
        // The page is checked first, so with both set the page's posts are shown. With neither
        // set, null is returned.
        if (mPage != null) {
            return getDisplayUnitForPost(item);
        }
        else if (mPost != null) {
            return getDisplayUnitForAttachment(item);
        }
        else {
            return null;
        }
    }

    private DisplayUnit getDisplayUnitForPost(HashMap<String, Object> object) {
        HashMap<String, Object> values = new HashMap<>();
        String identifier = BKHashMap.getStringForKey(object, "id");

        DisplayUnit displayUnit = getCachedDisplayUnitForIdentifier(identifier);
        if (displayUnit != null) {
            return displayUnit;
        }

        values.put("id", identifier);
        values.put("type", BKHashMap.getStringForKey(object, "type"));
        values.put("template", BKHashMap.getStringForKey(object, "type"));
        // The store's created_time is stored under created-at.
        values.put("created-at", BKHashMap.getStringForKey(object, "created_time"));

        // Optional keys are put only when present, so templates see a missing key rather than a
        // null value.
        if (BKHashMap.getStringForKey(object, "message") != null) {
            values.put("message", BKHashMap.getStringForKey(object, "message"));
        }

        if (BKHashMap.getStringForKey(object, "story") != null) {
            values.put("story", BKHashMap.getStringForKey(object, "story"));
        }

        if (BKHashMap.getStringForKey(object, "source") != null) {
            values.put("source", BKHashMap.getStringForKey(object, "source"));
        }

        displayUnit = new DisplayUnit(identifier, "showcase", "facebook", values);
        cacheDisplayUnit(displayUnit);
        return displayUnit;
    }

    private DisplayUnit getDisplayUnitForSubviewWithItem(HashMap<String, Object> item) {
        return null;
    }

    private ArrayList<Object> unfoldAttachments(ArrayList<Object> attachments) {
        // A lone attachment that carries subattachments is replaced by its data list. For example,
        // one album attachment with 5 subattachments becomes 5 items. Two or more top-level
        // attachments are left unchanged.
        if (attachments.size() == 1) {
            HashMap<String, Object> attachment = BKArrayList.getDictionaryAtIndex(attachments, 0);
            HashMap<String, Object> subAttachmentsObject = BKHashMap.getDictionaryForKey(attachment, "subattachments");
            if (subAttachmentsObject != null) {
                attachments = BKHashMap.getArrayForKey(subAttachmentsObject, "data");
            }
        }
        return attachments;
    }

    @Override
    protected DisplayUnit getDisplayUnitAtIndex(int index) {
        // The index must be below getNumberOfDisplayUnits(), and each stored item must be a map.
        HashMap<String, Object> item = (HashMap<String, Object>)mItems.get(index);
        DisplayUnit displayUnit = getDisplayUnitForCellWithItem(item);
        return displayUnit;
    }

    @Override
    protected ArrayList<DisplayUnit> getDisplayUnitsAtRange(Range range) {
        // Units are collected in ascending index order across the range, one per index.
        IndexSet indexSet = IndexSet.getIndexSetWithIndexesInRange(range);
        final ArrayList<DisplayUnit> displayUnits = new ArrayList <>();

        indexSet.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
            @Override
            public void run(int index, BooleanPtr stop) {
                HashMap<String, Object> item = (HashMap<String, Object>)mItems.get(index);
                DisplayUnit displayUnit = getDisplayUnitForCellWithItem(item);
                displayUnits.add(displayUnit);
            }
        });

        return displayUnits;
    }

    @Override
    protected int getNumberOfDisplayUnits() {
        return mItems.size();
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();

        // Starts empty. Items arrive only through updateDisplayUnitsForRange callbacks.
        mItems = new ArrayList<>();
    }

    @Override
    public void reloadData() {
        super.reloadData();
    }

    @Override
    protected void resetMoreData() {
        // Empties the list so the next load starts over.
        mItems.clear();
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        mPage = valueForProperty("page", null);
        mPost = valueForProperty("post", null);
        mField = valueForProperty("field", null);
    }

    @Override
    public void setOwner(View owner) {
        super.setOwner(owner);
        // The store is taken from FacebookStore.getMainStore() here, so queries made before
        // setOwner have no store.
        mFacebookStore = FacebookStore.getMainStore();
    }

    @Override
    protected void updateDisplayUnitsForRange(final Range range, final RunBlock handler) {
        if (mPage != null) {
            mFacebookStore.queryPostsForPage(mPage, range, new RunBlock() {
                @Override
                public void run(Object arg) {
                    ArrayList<Object> posts = (ArrayList<Object>)arg;
                    // A range at location 0 is a fresh load and replaces mItems. Any later
                    // location appends, so location 20 after 20 items gives 40 items. Results are
                    // assumed to arrive in range order.
                    if (range.location == 0) {
                        mItems.clear();
                    }
                    for (Object post: BKArrayList.safeArray(posts)) {
                        mItems.add(post);
                    }
                    handler.run(null);
                }
            });
        }
        else if (mPost != null) {
            // A post is queried only when the field names the attachment. Otherwise no request is
            // made and the handler is not run.
            if (mField != null){
                if (mField.equals("attachment") || mField.equals("attachmet")) {
                    mFacebookStore.queryAttachmentsForPost(mPost, range, new RunBlock() {
                        @Override
                        public void run(Object arg) {
                            ArrayList<Object> items = (ArrayList<Object>)arg;
                            // Album-style attachments are unfolded before merging, so each
                            // sub-item becomes its own entry.
                            items = unfoldAttachments(items);
                            if (range.location == 0) {
                                mItems.clear();
                            }
                            for (Object item: BKArrayList.safeArray(items)) {
                                mItems.add(item);
                            }
                            handler.run(null);
                        }
                    });
                }
            }
        }
    }
}
