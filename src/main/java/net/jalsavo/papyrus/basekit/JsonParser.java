package net.jalsavo.papyrus.basekit;

import android.net.Uri;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class JsonParser {

    /**
     * One mapper is shared by every call; Jackson's ObjectMapper is thread-safe once configured.
     */
    private static ObjectMapper sObjectMapper = new ObjectMapper();

    /**
     * Reads a top-level object or array; any exception while reading returns null.
     */
    public static Object parseStream(InputStream stream) {
        Object jsonObject;

        try {
            // A top-level object comes back as a HashMap and a top-level array as an ArrayList.
            jsonObject = sObjectMapper.readValue(stream, Object.class);
        } catch (Exception error) {
            jsonObject = null;
        }

        return jsonObject;
    }

    /**
     * Any failure while parsing the file's text returns null.
     */
    public static Object parseContentsOfFile(String fileName) {
        Object jsonObject;
        String text = BKString.getStringWithContentsOfFile(fileName);

        try {
            // A top-level object comes back as a HashMap and a top-level array as an ArrayList.
            jsonObject = sObjectMapper.readValue(text, Object.class);
        } catch (Exception error) {
            jsonObject = null;
        }

        return jsonObject;
    }

    public static Object parseContentsOfURL(Uri uri) {
        Object jsonObject;
        String text = BKString.getStringWithContentsOfURL(uri);

        try {
            // A top-level object comes back as a HashMap and a top-level array as an ArrayList.
            jsonObject = sObjectMapper.readValue(text, Object.class);
        } catch (Exception error) {
            jsonObject = null;
        }

        return jsonObject;
    }

    /**
     * Tries a top-level object first, then an array, e.g. "[1,2]" fails as an object and comes
     * back as a list; null only when both fail.
     */
    public static Object parseText(String text) {
        Object jsonObject;

        try {
            jsonObject = sObjectMapper.readValue(text, HashMap.class);
        } catch (Exception error) {
            try {
                jsonObject = sObjectMapper.readValue(text, ArrayList.class);
            } catch (Exception arrayError) {
                jsonObject = null;
            }
        }

        return jsonObject;
    }
}
