/*
 * Read-only view of an audio track described by a document section. Each getter returns one
 * section property. Begin and end times are parsed into time intervals, with 0 when the property
 * is absent. The preview is a 100-long slice of the document text starting at the section's
 * offset.
 */
package net.jalsavo.papyrus;

import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.sbml.Section;

public class PapyrusAudioTrack {

    private Section mSection;

    public PapyrusAudioTrack(Section section) {
        mSection = section;
    }

    public String getArtist() {
        return mSection.getProperty("artist");
    }

    public long getBeginTime() {
        String s = mSection.getProperty("begin-time");
        return (s != null) ? BKString.toTimeInterval(s) : 0;
    }

    public long getEndTime() {
        String s = mSection.getProperty("end-time");
        return (s != null) ? BKString.toTimeInterval(s) : 0;
    }

    public String getFilename() {
        return mSection.getProperty("filename");
    }

    public String getIdentifier() {
        return mSection.getProperty("audio-track");
    }

    public String getPreviewText() {
        return mSection.getDocument().getText(mSection.getOffset(), 100L);
    }

    /**
     * Returns the section's "id" property, while getIdentifier returns its "audio-track" property.
     */
    public String getSection() {
        return mSection.getProperty("id");
    }

    public String getTitle() {
        return mSection.getProperty("title");
    }
}
