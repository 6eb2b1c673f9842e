/*
 * Converts a list of marks into plain maps under "marks", plus a "mark_list_version" number, and
 * PUTs them to the user's marks path for one item. Every mark gets the common fields, then subtype
 * checks add highlight, input, object and group fields, so one map can gather fields from several
 * checks.
 */
package net.jalsavo.papyrus.cloud;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusGroupMark;
import net.jalsavo.papyrus.PapyrusHighlight;
import net.jalsavo.papyrus.PapyrusInputMark;
import net.jalsavo.papyrus.PapyrusMark;
import net.jalsavo.papyrus.PapyrusObjectMark;
import net.jalsavo.papyrus.PapyrusReadingMark;

public class CloudMarkListRegisterRequest extends CloudDataRequest
{
    private CloudItem mItem;
    private ArrayList<PapyrusMark> mMarks;

    public CloudMarkListRegisterRequest(CloudItem item, ArrayList<PapyrusMark> marks, int markListVersion)
    {
        mItem = item;
        mMarks = marks;

        // Raw maps let values of mixed types share one map for serialization.
        ArrayList<HashMap> map_marks = new ArrayList<HashMap>();

        for (PapyrusMark mark : mMarks)
        {
            HashMap m = new HashMap();

            m.put("type", mark.getType());
            m.put("location", mark.getLocation());
            m.put("length", mark.getLength());
            m.put("volume", mark.getVolume());
            // Milliseconds become whole seconds by long division, e.g. 90,500 ms is sent as 90.
            m.put("marked_time", mark.getMarkedTime().getTime() / 1000);
            m.put("preview_text", mark.getPreviewText());

            // Color and note are added only when the mark is both a reading mark and a highlight;
            // a highlight that is not a reading mark gets neither field.
            if (mark instanceof PapyrusReadingMark &&
                    mark instanceof PapyrusHighlight)
            {
                PapyrusHighlight highlight = (PapyrusHighlight)mark;

                m.put("color", highlight.getColorIndex());
                m.put("note_text", highlight.getNoteText());
            }
            if (mark instanceof PapyrusInputMark)
            {
                PapyrusInputMark inputMark = (PapyrusInputMark)mark;

                m.put("states_dict", inputMark.getStatesDict());
                m.put("question", inputMark.getQuestion());
                m.put("right_answer", inputMark.isRightAnswer());

                // The object and group checks sit inside the input-mark branch, so an object or
                // group mark that is not an input mark sends no id or group.
                if (mark instanceof PapyrusObjectMark)
                {
                    PapyrusObjectMark objectMark = (PapyrusObjectMark)mark;

                    m.put("id", objectMark.getIdentifier());
                }
                if (mark instanceof PapyrusGroupMark)
                {
                    PapyrusGroupMark groupMark = (PapyrusGroupMark)mark;

                    m.put("group", groupMark.getGroup());
                }
            }
            map_marks.add(m);
        }
        // Set after the loop, so an empty list still sends an empty "marks" array.
        setValueForKey("marks", map_marks);
        setValueForKey("mark_list_version", markListVersion);
    }

    public String getHttpMethod()
    {
        return "PUT";
    }

    public CloudItem getItem()
    {
        return mItem;
    }

    public ArrayList<PapyrusMark> getMarks()
    {
        return mMarks;
    }

    public String getPathForURL()
    {
        return String.format("%s/marks/%s", getUserID(), mItem.getIdentifier());
    }

    public boolean isRelatedToItem(CloudItem item)
    {
        if (mItem.getIdentifier().equals(item.getIdentifier()))
        {
            return true;
        }
        return false;
    }
}
