/*
 * Bookmark type for positions in audio, adding a playback time and duration plus episode, title
 * and note text to the base mark. Marks get the type "audio" unless another type name is passed.
 * The comparator orders marks by location, then length, then playback time.
 */
package net.jalsavo.papyrus;

import java.util.Comparator;

public class PapyrusAudioMark extends PapyrusMark {
    private long mTime;
    private long mDuration;
    private String mEpisode;
    private String mTitle;
    private String mNoteText;

    public static String getMarkType() {
        return "audio";
    }

    /**
     * Casts both arguments, so sorting a list containing any other mark type throws
     * ClassCastException. Uses comparisons rather than subtraction, which could overflow on long
     * values. For example, two marks at the same location with length 0 and times 5000 and 12000
     * put the 5000 one first.
     */
    public static Comparator<PapyrusMark> getComparator() {
        return new Comparator<PapyrusMark>() {
            @Override
            public int compare(PapyrusMark lhs, PapyrusMark rhs) {
                PapyrusAudioMark leftMark = (PapyrusAudioMark)lhs;
                PapyrusAudioMark rightMark = (PapyrusAudioMark)rhs;

                long leftLocation = leftMark.getLocation();
                long rightLocation = rightMark.getLocation();
                if (leftLocation < rightLocation) {
                    return -1;
                } else if (leftLocation > rightLocation) {
                    return 1;
                }

                long leftLength = leftMark.getLength();
                long rightLength = rightMark.getLength();
                if (leftLength < rightLength) {
                    return -1;
                } else if (leftLength > rightLength) {
                    return 1;
                }

                long leftTime = leftMark.getTime();
                long rightTime = rightMark.getTime();
                if (leftTime < rightTime) {
                    return -1;
                } else if (leftTime > rightTime) {
                    return 1;
                }

                return 0;
            }
        };
    }

    public PapyrusAudioMark() {
        super(PapyrusAudioMark.getMarkType());
    }

    /**
     * Lets a caller keep the audio fields under a different mark type name.
     */
    public PapyrusAudioMark(String markType) {
        super(markType);
    }

    /**
     * Playback position when the mark was added, taken from the add-mark form's current time.
     */
    public long getTime() {
        return mTime;
    }

    public void setTime(long mTime) {
        this.mTime = mTime;
    }

    public long getDuration() {
        return mDuration;
    }

    public void setDuration(long mDuration) {
        this.mDuration = mDuration;
    }

    public String getEpisode() {
        return mEpisode;
    }

    public void setEpisode(String mEpisode) {
        this.mEpisode = mEpisode;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String mTitle) {
        this.mTitle = mTitle;
    }

    public String getNoteText() {
        return mNoteText;
    }

    public void setNoteText(String mNotetext) {
        this.mNoteText = mNotetext;
    }
}
