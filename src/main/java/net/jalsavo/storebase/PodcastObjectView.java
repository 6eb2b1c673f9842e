/*
 * Extends the RSS feed view so that channels and items also carry podcast metadata taken from
 * "itunes:" elements. Each override first lets the superclass build the DisplayUnit. It then reads
 * the parsed element map, where each element name holds a list of node maps with "__text__" and
 * "__attrs__" entries, and takes the first node of each element. Any strings it finds are copied
 * into a new dictionary under dotted keys such as "itunes.summary", and that dictionary is
 * appended to the unit. getNamespaces adds the podcast namespace URI, under the "itunes" prefix,
 * to the superclass's mappings.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;

public class PodcastObjectView extends RssObjectView
{
    public PodcastObjectView(Context context, Rect bounds)
    {
        super(context, bounds);
    }

    /**
     * An element that is absent, or whose first node has no text, just leaves its key out, so a
     * channel with no podcast tags appends an empty dictionary. Repeated elements contribute only
     * their first node.
     */
    protected DisplayUnit getDisplayUnitForChannel(HashMap<String, Object> channel)
    {
        DisplayUnit displayUnit = super.getDisplayUnitForChannel(channel);;
        HashMap<String, Object> dataDict = new HashMap<String, Object>();
        ArrayList<HashMap<String, Object>> nodes;
        HashMap<String, Object> node;
        String value;

        if ((nodes = BKHashMap.getArrayForKey(channel, "itunes:subtitle")) != null)
        {
            node = nodes.get(0);
            value = BKHashMap.getStringForKey(node, "__text__");
            if (value != null)
                dataDict.put("itunes.subtitle", value);
        }

        if ((nodes = BKHashMap.getArrayForKey(channel, "itunes:summary")) != null)
        {
            node = nodes.get(0);
            value = BKHashMap.getStringForKey(node, "__text__");
            if (value != null)
                dataDict.put("itunes.summary", value);
        }

        // Category prefers the "text" attribute and falls back to the element body only when there
        // are no attributes or no such attribute. For example, a node with attrs {text: "News"}
        // and some body text yields "News".
        if ((nodes = BKHashMap.getArrayForKey(channel, "itunes:category")) != null)
        {
            node = nodes.get(0);
            HashMap<String, Object> attrs = BKHashMap.getDictionaryForKey(node, "__attrs__");
            value = (attrs != null) ? BKHashMap.getStringForKey(attrs, "text") : null;
            if (value == null)
                value = BKHashMap.getStringForKey(node, "__text__");
            if (value != null)
                dataDict.put("itunes.category", value);
        }

        if ((nodes = BKHashMap.getArrayForKey(channel, "itunes:author")) != null)
        {
            node = nodes.get(0);
            value = BKHashMap.getStringForKey(node, "__text__");
            if (value != null)
                dataDict.put("itunes.author", value);
        }

        // Name and email are child elements of the first owner node, and each is reduced to its
        // first node's text. Reusing `nodes` here does no harm, because the next top-level check
        // assigns it again.
        if ((nodes = BKHashMap.getArrayForKey(channel, "itunes:owner")) != null)
        {
            node = nodes.get(0);
            if ((nodes = BKHashMap.getArrayForKey(node, "itunes:name")) != null)
            {
                value = BKHashMap.getStringForKey(nodes.get(0), "__text__");
                if (value != null)
                    dataDict.put("itunes.owner.name", value);
            }
            if ((nodes = BKHashMap.getArrayForKey(node, "itunes:email")) != null)
            {
                value = BKHashMap.getStringForKey(nodes.get(0), "__text__");
                if (value != null)
                    dataDict.put("itunes.owner.email", value);
            }
        }

        // The image comes only from the "href" attribute, read as a URL. The stored value is the
        // Uri's string form, so nothing is stored when href is missing or yields no URL.
        if ((nodes = BKHashMap.getArrayForKey(channel, "itunes:image")) != null)
        {
            Uri imageURL = null;

            node = nodes.get(0);
            HashMap<String, Object> attrs = BKHashMap.getDictionaryForKey(node, "__attrs__");
            if (attrs != null)
                imageURL = BKHashMap.getURLForKey(attrs, "href");

            if (imageURL != null)
                dataDict.put("itunes.image", imageURL.toString());
        }

        displayUnit.appendDataDict(dataDict);
        return displayUnit;
    }

    /**
     * Items get subtitle, summary and duration. Duration is kept as the raw element text, with no
     * parsing into seconds.
     */
    protected DisplayUnit getDisplayUnitForItem(HashMap<String, Object> item)
    {
        DisplayUnit displayUnit = super.getDisplayUnitForItem(item);;
        HashMap<String, Object> dataDict = new HashMap<String, Object>();
        ArrayList<HashMap<String, Object>> nodes;
        HashMap<String, Object> node;
        String value;

        if ((nodes = BKHashMap.getArrayForKey(item, "itunes:subtitle")) != null)
        {
            node = nodes.get(0);
            value = BKHashMap.getStringForKey(node, "__text__");
            if (value != null)
                dataDict.put("itunes.subtitle", value);
        }

        if ((nodes = BKHashMap.getArrayForKey(item, "itunes:summary")) != null)
        {
            node = nodes.get(0);
            value = BKHashMap.getStringForKey(node, "__text__");
            if (value != null)
                dataDict.put("itunes.summary", value);
        }

        if ((nodes = BKHashMap.getArrayForKey(item, "itunes:duration")) != null)
        {
            node = nodes.get(0);
            value = BKHashMap.getStringForKey(node, "__text__");
            if (value != null)
                dataDict.put("itunes.duration", value);
        }

        displayUnit.appendDataDict(dataDict);
        return displayUnit;
    }

    /**
     * The map goes from namespace URI to prefix. A null result from the superclass is replaced by
     * a new map, so the result is never null and always holds the podcast mapping.
     */
    protected HashMap<String, String> getNamespaces()
    {
        HashMap<String, String> namespaces = super.getNamespaces();
        if (namespaces == null)
            namespaces = new HashMap<String, String>();
        namespaces.put("http://www.itunes.com/dtds/podcast-1.0.dtd", "itunes");
        return namespaces;
    }
}
