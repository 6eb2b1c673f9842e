/*
 * Wraps another resource loader and adds template expansion to text read from files. Every call
 * except getStringWithContentsOfFile is passed straight to mBaseLoader, so images, streams, paths
 * and URL strings come back unchanged. For file text, each ${name} token is replaced with the
 * matching template variable, or with an empty string when no such variable exists. In debuggable
 * builds, the tokens ${__DATA__} and ${__ENV__} also expand to a listing of the template variables
 * and the environment.
 */
package net.jalsavo.papyrus;

import android.net.Uri;
import android.util.Log;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusTemplateResourceLoader extends PapyrusResourceLoader {
    protected PapyrusResourceLoader mBaseLoader;
    /**
     * Values substituted into file text, keyed by the name written between "${" and "}".
     */
    protected HashMap<String, String> mTemplateVariables;
    /**
     * Used only when building the ${__ENV__} listing in debuggable builds.
     */
    protected HashMap<String, String> mEnvironment;

    @Override public String getDataPathWithName(String name) {
        return mBaseLoader.getDataPathWithName(name);
    }

    @Override public String getResourcePathWithName(String name) {
        return mBaseLoader.getResourcePathWithName(name);
    }

    @Override public String getDataPathWithName(String name, String type) {
        return mBaseLoader.getDataPathWithName(name, type);
    }

    @Override public String getResourcePathWithName(String name, String type) {
        return mBaseLoader.getResourcePathWithName(name, type);
    }

    public PapyrusTemplateResourceLoader(PapyrusResourceLoader baseLoader, HashMap<String, String> environment, HashMap<String, String> templateVariables) {
        mBaseLoader = baseLoader;
        // Both maps are copied into new HashMaps, so later changes to the caller's maps do not
        // reach this loader.
        mTemplateVariables = new HashMap<>(BKHashMap.safeDictionary(templateVariables));
        mEnvironment = new HashMap<>(BKHashMap.safeDictionary(environment));
    }

    @Override public void cacheImageForName(PapyrusImage image, String name, boolean isRTL, boolean isRetina) {
        mBaseLoader.cacheImageForName(image, name, isRTL, isRetina);
    }

    @Override public PapyrusImage cachedImageNamed(String name, boolean isRTL, boolean isRetina) {
        return mBaseLoader.cachedImageNamed(name, isRTL, isRetina);
    }

    @Override public boolean downloadAppIconForIdentifier(String identifier) {
        return mBaseLoader.downloadAppIconForIdentifier(identifier);
    }

    @Override public boolean downloadCoverImageForIdentifier(String identifier) {
        return mBaseLoader.downloadCoverImageForIdentifier(identifier);
    }

    @Override public boolean downloadImageNamed(String name, boolean isRTL, boolean isRetina) {
        return mBaseLoader.downloadImageNamed(name, isRTL, isRetina);
    }

    /**
     * Builds one "key: value" line per entry, with keys taken in the order
     * BKArrayList.getSortedArray returns. Lines are joined by "\n" with no trailing newline, and a
     * null value prints as "null". For example, a single entry k=v gives "k: v", and an empty map
     * gives "".
     */
    protected String getDescriptionForDataDict(HashMap<String, String> dataDict) {
        StringBuilder s = new StringBuilder();

        for (String key : BKArrayList.getSortedArray(dataDict.keySet())) {
            String value = dataDict.get(key);

            if (s.length() > 0)
                s.append("\n");

            s.append(String.format("%s: %s", key, value));
        }

        return s.toString();
    }

    @Override public PapyrusImageRegistry getImageRegistry() {
        return mBaseLoader.getImageRegistry();
    }

    @Override public Size getSizeForImageNamed(String name, boolean isRTL, boolean isRetina) {
        return mBaseLoader.getSizeForImageNamed(name, isRTL, isRetina);
    }

    @Override public InputStream getStreamWithContentsOfFile(String filePath) {
        return mBaseLoader.getStreamWithContentsOfFile(filePath);
    }

    @Override public InputStream getStreamWithContentsOfURL(Uri url) {
        return mBaseLoader.getStreamWithContentsOfURL(url);
    }

    /**
     * Reads the file through the base loader and, if it is not null, expands template tokens. For
     * example, with variables {user: "guest"}, "Hi ${user} ${x}" becomes "Hi guest " because x has
     * no value.
     */
    @Override public String getStringWithContentsOfFile(String filePath) {
        String content = mBaseLoader.getStringWithContentsOfFile(filePath);
        if (content == null)
            return content;

        if (mTemplateVariables != null) {
            HashMap<String, String> replaceMap = new HashMap<>();

            // Matches "${", then one or more characters other than "}", then "}"; group 1 is the
            // bare name, so "${}" is not treated as a token.
            String regex = "\\$\\{([^\\}]+)\\}";
            Matcher m = Pattern.compile(regex).matcher(content);
            while (m.find()) {
                String varNameWithPrefix = content.substring(m.start(0), m.end(0));
                String varName = content.substring(m.start(1), m.end(1));

                String varValue = BKHashMap.getStringForKey(mTemplateVariables, varName);
                if (BaseKit.isDebuggable() && varValue == null)
                    Log.d("TemplateLoader", String.format("variable not found: %s", varNameWithPrefix));
                // A missing variable expands to an empty string rather than leaving the raw token
                // in the text.
                if (varValue == null)
                    varValue = "";

                // Repeated tokens map to the same key, so each distinct token is stored once.
                replaceMap.put(varNameWithPrefix, varValue);
            }

            // These puts run after the scan so that they overwrite the empty value the scan stored
            // for ${__DATA__} or ${__ENV__} when no variable has that name.
            if (BaseKit.isDebuggable()) {
                replaceMap.put("${__DATA__}", getDescriptionForDataDict(mTemplateVariables));
                replaceMap.put("${__ENV__}", getDescriptionForDataDict(mEnvironment));
            }

            // String.replace substitutes every occurrence of each token, not just the first match
            // found by the scan.
            for (String key : replaceMap.keySet()) {
                String value = replaceMap.get(key);
                content = content.replace(key, value);
            }
        }

        return content;
    }

    @Override public String getStringWithContentsOfURL(Uri url) {
        return mBaseLoader.getStringWithContentsOfURL(url);
    }

    @Override public PapyrusImage loadImageNamed(String name, boolean isRTL, boolean isRetina) {
        return mBaseLoader.loadImageNamed(name, isRTL, isRetina);
    }

    @Override public PapyrusImage loadThumbnailImageNamed(String name, boolean isRTL, boolean isRetina, Size maxSize) {
        return mBaseLoader.loadThumbnailImageNamed(name, isRTL, isRetina, maxSize);
    }

    @Override public PapyrusImageSpec selectImageNamed(String name, boolean checkRetina, boolean checkRTL) {
        return mBaseLoader.selectImageNamed(name, checkRetina, checkRTL);
    }
}
