/*
 * Video view for videos identified by a "video-id" that also fills labels typed "title" or
 * "author" with the video's title and author. Loading reads the id and the begin and end times
 * from action params and passes them to setVideoID. Here the title, author and id getters return
 * null and setVideoID does nothing, so updateInfoLabels changes no label unless a subclass
 * supplies values.
 */
package net.jalsavo.papyrus;

import android.content.Context;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.BKMediaTime;
import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusVendorVideoView extends PapyrusVideoObjectView {
    ArrayList<PapyrusLabel> mTitleLabels;
    ArrayList<PapyrusLabel> mAuthorLabels;

    //----------------------------------------------------------------
    @Override
    protected void configureControlsForObjectViews(ArrayList<PapyrusObjectView> objectViews) {
        // Title and author labels are collected first, then the parent collects its own controls
        // from the same list.
        for (PapyrusObjectView objectView : objectViews) {
            if (objectView instanceof PapyrusLabel) {
                PapyrusObjectView label = (PapyrusLabel)objectView;
                String value = label.valueForProperty("type");
                // Labels of any other type are left for the parent to handle.
                if (value.equals("title")) {
                    mTitleLabels.add((PapyrusLabel) label);
                } else if (value.equals("author")) {
                    mAuthorLabels.add((PapyrusLabel) label);
                }
            }
        }
        super.configureControlsForObjectViews(objectViews);
    }

    protected String getAuthorForVideo() {
        return null;
    }

    protected String getTitleForVideo() {
        return null;
    }

    public String getVideoID() {
        return null;
    }

//----------------------------------------------------------------
    public PapyrusVendorVideoView(Context context, Rect frame) {
        super(context, frame);
    }

//----------------------------------------------------------------
    @Override
    protected void initAttributes() {
        super.initAttributes();

        mTitleLabels = new ArrayList<PapyrusLabel>();
        mAuthorLabels = new ArrayList<PapyrusLabel>();
    }

//----------------------------------------------------------------
    @Override
    public boolean isEqualToObject(PapyrusObject object) {
        // Two views count as equal when their objects have the same "video-id" property.
        if (this.getObject().isEqualToObject(object, "video-id") == true) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void loadVideoWithParams(PapyrusActionParams params) {
        // Without a video-id the params are ignored; otherwise the begin and end times are copied
        // into a BKMediaTime that goes along with the id.
        String videoID = params.valueForProperty("video-id",null);

        if (videoID != null) {
            BKMediaTime mediaTime = new BKMediaTime();
            mediaTime.setBeginTime(params.timeIntervalForProperty("begin-time"));
            mediaTime.setEndTime(params.timeIntervalForProperty("end-time"));
            setVideoID(videoID, mediaTime);
        }
    }

    @Override
    public void release() {
        super.release();
    }

    @Override
    protected void resetControls() {
        // Clears both lists on top of the parent's reset, so a later configure starts from empty
        // lists.
        super.resetControls();
        mTitleLabels.clear();
        mAuthorLabels.clear();
    }

    public void setVideoID(String videoID, BKMediaTime mediaTime) {

    }

    //----------------------------------------------------------------
    protected void updateInfoLabels() {
        String title = getTitleForVideo();
        // Null or empty values leave the labels' existing text unchanged, and destroyed labels are
        // skipped.
        if (title != null && title.length() > 0) {
            for (PapyrusLabel label: mTitleLabels) {
                if (label.destroyed() == false) {
                    label.setText(title);
                }
            }
        }

        String author = getAuthorForVideo();
        if (author != null && author.length() > 0) {
            for (PapyrusLabel label : mAuthorLabels) {
                if (label.destroyed() == false) {
                    label.setText(author);
                }
            }
        }
    }
}
