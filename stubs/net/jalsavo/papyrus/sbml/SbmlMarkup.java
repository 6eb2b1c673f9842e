/*
 * Part of the stand-in for the native SBML engine (see SbmlEngine): reads SBML markup (XML
 * elements, attributes and text) into the engine's document model.
 *
 * Markup understood: any element is a section whose attributes are its properties; <style
 * name="n" prop="v" .../> (or "prop: v; ..." as its text) defines a style that elements take with
 * class="n" or style="n"; <anchor name="n"/> marks a location; elements named "sbml:*", or with
 * an "object" attribute giving their type, are objects that stand in the text as one character.
 * Elements are blocks unless display="inline" or their name is one of span, b, i, u, em, strong,
 * a, font, ruby (objects are inline unless display="block"). Runs of white space become one space.
 * An element with if="A=B" or if="A!=B" is kept only while its condition holds in the environment.
 */
package net.jalsavo.papyrus.sbml;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import net.jalsavo.papyrus.sbml.SbmlEngine.EDocument;
import net.jalsavo.papyrus.sbml.SbmlEngine.ENode;
import net.jalsavo.papyrus.sbml.SbmlEngine.EStyle;

final class SbmlMarkup {

    static final char OBJECT_CHAR = '\uFFFC';

    private static final HashSet<String> INLINE_NAMES = new HashSet<String>(Arrays.asList(
            "span", "b", "i", "u", "em", "strong", "a", "font", "ruby", "sup", "sub"));

    private SbmlMarkup() {
    }

    /**
     * Parses the texts (one per file, in order) into one document; null when a text is missing or
     * not well formed.
     */
    static EDocument parse(ArrayList<String> texts, PropMap defaults) {
        EDocument document = new EDocument();
        ENode root = new ENode();
        root.document = document;
        root.name = "document";
        root.type = 's';
        if (defaults != null) {
            Iterator<String> keys = defaults.keyIterator();
            while (keys.hasNext()) {
                String key = keys.next();
                root.props.put(key, defaults.get(key));
            }
        }
        document.root = root;
        for (String text : texts) {
            if (text == null || !parseInto(document, root, text)) {
                return null;
            }
        }
        // a style sheet's bare root (its styles taken out) is no section: the page's own root is the top one
        root.children.removeIf(child -> child.type == 's' && child.children.isEmpty() && child.attrs.isEmpty());
        applyConditions(root.props, root);
        applyStyles(document, root);
        document.text.setLength(0);
        assignOffsets(document, root);
        return document;
    }

    /*
     * TOKENIZER
     */

    private static boolean parseInto(EDocument document, ENode root, String text) {
        ArrayList<ENode> stack = new ArrayList<ENode>();
        stack.add(root);
        int i = 0;
        int n = text.length();
        StringBuilder pending = new StringBuilder();
        while (i < n) {
            char c = text.charAt(i);
            if (c != '<') {
                int next = text.indexOf('<', i);
                if (next < 0) {
                    next = n;
                }
                pending.append(decodeEntities(text.substring(i, next)));
                i = next;
                continue;
            }
            if (text.startsWith("<!--", i)) {
                int end = text.indexOf("-->", i + 4);
                if (end < 0) {
                    return false;
                }
                i = end + 3;
                continue;
            }
            if (text.startsWith("<![CDATA[", i)) {
                int end = text.indexOf("]]>", i + 9);
                if (end < 0) {
                    return false;
                }
                pending.append(text, i + 9, end);
                i = end + 3;
                continue;
            }
            if (text.startsWith("<?", i) || text.startsWith("<!", i)) {
                int end = text.indexOf('>', i);
                if (end < 0) {
                    return false;
                }
                i = end + 1;
                continue;
            }
            int end = findTagEnd(text, i);
            if (end < 0) {
                return false;
            }
            ENode top = stack.get(stack.size() - 1);
            addText(document, top, pending);
            String tag = text.substring(i + 1, end);
            i = end + 1;
            if (tag.startsWith("/")) {
                String name = tag.substring(1).trim();
                if (stack.size() < 2 || !stack.get(stack.size() - 1).name.equals(name)) {
                    return false;
                }
                ENode closed = stack.remove(stack.size() - 1);
                finishElement(document, closed);
                continue;
            }
            boolean selfClosing = tag.endsWith("/");
            if (selfClosing) {
                tag = tag.substring(0, tag.length() - 1);
            }
            ENode element = new ENode();
            element.document = document;
            element.type = 's';
            if (!readTag(tag, element)) {
                return false;
            }
            element.parent = top;
            top.children.add(element);
            if (selfClosing) {
                finishElement(document, element);
            } else {
                stack.add(element);
            }
        }
        addText(document, stack.get(stack.size() - 1), pending);
        return stack.size() == 1;
    }

    private static int findTagEnd(String text, int start) {
        char quote = 0;
        for (int i = start + 1; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
            } else if (c == '"' || c == '\'') {
                quote = c;
            } else if (c == '>') {
                return i;
            }
        }
        return -1;
    }

    private static boolean readTag(String tag, ENode element) {
        int i = 0;
        int n = tag.length();
        while (i < n && !Character.isWhitespace(tag.charAt(i))) {
            i++;
        }
        element.name = tag.substring(0, i);
        if (element.name.length() == 0) {
            return false;
        }
        while (i < n) {
            while (i < n && Character.isWhitespace(tag.charAt(i))) {
                i++;
            }
            if (i >= n) {
                break;
            }
            int nameStart = i;
            while (i < n && tag.charAt(i) != '=' && !Character.isWhitespace(tag.charAt(i))) {
                i++;
            }
            String name = tag.substring(nameStart, i);
            while (i < n && Character.isWhitespace(tag.charAt(i))) {
                i++;
            }
            String value = "";
            if (i < n && tag.charAt(i) == '=') {
                i++;
                while (i < n && Character.isWhitespace(tag.charAt(i))) {
                    i++;
                }
                if (i < n && (tag.charAt(i) == '"' || tag.charAt(i) == '\'')) {
                    char quote = tag.charAt(i);
                    int end = tag.indexOf(quote, i + 1);
                    if (end < 0) {
                        return false;
                    }
                    value = decodeEntities(tag.substring(i + 1, end));
                    i = end + 1;
                } else {
                    int valueStart = i;
                    while (i < n && !Character.isWhitespace(tag.charAt(i))) {
                        i++;
                    }
                    value = tag.substring(valueStart, i);
                }
            }
            if (name.length() > 0) {
                element.attrs.put(name, value);
            }
        }
        return true;
    }

    private static String decodeEntities(String s) {
        if (s.indexOf('&') < 0) {
            return s;
        }
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int semi = (c == '&') ? s.indexOf(';', i) : -1;
            if (semi > i && semi - i <= 10) {
                String entity = s.substring(i + 1, semi);
                String replacement = null;
                if (entity.equals("amp")) {
                    replacement = "&";
                } else if (entity.equals("lt")) {
                    replacement = "<";
                } else if (entity.equals("gt")) {
                    replacement = ">";
                } else if (entity.equals("quot")) {
                    replacement = "\"";
                } else if (entity.equals("apos")) {
                    replacement = "'";
                } else if (entity.equals("nbsp")) {
                    replacement = "\u00a0";
                } else if (entity.startsWith("#x") || entity.startsWith("#X")) {
                    try {
                        replacement = new String(Character.toChars(Integer.parseInt(entity.substring(2), 16)));
                    } catch (IllegalArgumentException e) {
                        replacement = null;
                    }
                } else if (entity.startsWith("#")) {
                    try {
                        replacement = new String(Character.toChars(Integer.parseInt(entity.substring(1))));
                    } catch (IllegalArgumentException e) {
                        replacement = null;
                    }
                }
                if (replacement != null) {
                    out.append(replacement);
                    i = semi + 1;
                    continue;
                }
            }
            out.append(c);
            i++;
        }
        return out.toString();
    }

    private static void addText(EDocument document, ENode parent, StringBuilder pending) {
        if (pending.length() == 0) {
            return;
        }
        String text = pending.toString();
        pending.setLength(0);
        if (parent.name.equals("style")) {
            parent.text = parent.text + text;
            return;
        }
        String collapsed = text.replaceAll("[ \\t\\r\\n\\f]+", " ");
        if (collapsed.trim().length() == 0) {
            return;
        }
        ENode node = new ENode();
        node.document = document;
        node.type = 't';
        node.name = "#text";
        node.text = collapsed;
        node.parent = parent;
        parent.children.add(node);
    }

    /**
     * Styles and anchors leave the content; objects become one-character text nodes (inline) or
     * object sections (block).
     */
    private static void finishElement(EDocument document, ENode element) {
        if (element.name.equals("style")) {
            String name = element.attrs.get("name");
            if (name != null) {
                EStyle style = document.styles.get(name);
                if (style == null) {
                    style = new EStyle(name);
                    document.styles.put(name, style);
                }
                for (Map.Entry<String, String> attr : element.attrs.entrySet()) {
                    if (!attr.getKey().equals("name")) {
                        style.props.put(attr.getKey(), attr.getValue());
                    }
                }
                for (String declaration : element.text.split(";")) {
                    int colon = declaration.indexOf(':');
                    if (colon > 0) {
                        style.props.put(declaration.substring(0, colon).trim(), declaration.substring(colon + 1).trim());
                    }
                }
            }
            element.parent.children.remove(element);
            return;
        }
        String objectType = element.name.startsWith("sbml:") ? element.name : element.attrs.get("object");
        if (objectType != null) {
            element.objectType = objectType;
            element.text = String.valueOf(OBJECT_CHAR);
            element.children.clear();
            String display = element.attrs.get("display");
            element.type = "block".equals(display) ? 's' : 't';
        }
    }

    static boolean isInline(ENode node) {
        if (node.type == 't') {
            return true;
        }
        String display = node.props.get("display");
        if (display != null) {
            return display.equals("inline");
        }
        return INLINE_NAMES.contains(node.name);
    }

    /*
     * CONDITIONS
     */

    /**
     * Leaves out the elements whose condition (attribute "if": "A=B" or "A!=B") does not hold. Each
     * side is the value of the environment variable it names (the variables the page is compiled
     * with), or else the text itself, so a template value (${...}) can be tested too.
     */
    private static void applyConditions(Map<String, String> environment, ENode node) {
        Iterator<ENode> children = node.children.iterator();
        while (children.hasNext()) {
            ENode child = children.next();
            String condition = child.attrs.get("if");
            int equals = (condition != null) ? condition.indexOf('=') : -1;
            if (equals >= 0) {
                boolean negated = equals > 0 && condition.charAt(equals - 1) == '!';
                String left = condition.substring(0, negated ? equals - 1 : equals).trim();
                String right = condition.substring(equals + 1).trim();
                boolean same = (environment.containsKey(left) ? environment.get(left) : left)
                        .equals(environment.containsKey(right) ? environment.get(right) : right);
                if (same == negated) {
                    children.remove();
                    continue;
                }
            }
            applyConditions(environment, child);
        }
    }

    /*
     * STYLES AND OFFSETS
     */

    private static void applyStyles(EDocument document, ENode node) {
        if (node.type == 's' || node.objectType != null) {
            for (String attr : new String[] { "class", "style" }) {
                String names = node.attrs.get(attr);
                if (names != null) {
                    for (String name : names.trim().split("\\s+")) {
                        EStyle style = document.styles.get(name);
                        if (style != null) {
                            node.props.putAll(style.props);
                            node.styles.add(style);
                        }
                    }
                }
            }
            for (Map.Entry<String, String> attr : node.attrs.entrySet()) {
                if (!attr.getKey().equals("class") && !attr.getKey().equals("style")) {
                    node.props.put(attr.getKey(), attr.getValue());
                }
            }
            String id = node.attrs.get("id");
            if (id != null && !document.ids.containsKey(id)) {
                document.ids.put(id, node);
            }
        }
        for (ENode child : node.children) {
            applyStyles(document, child);
        }
    }

    private static void assignOffsets(EDocument document, ENode node) {
        node.offset = document.text.length();
        if (node.type == 't') {
            document.text.append(node.text);
        } else if (node.objectType != null) {
            document.text.append(node.text);
        } else {
            if (node.name.equals("anchor") && node.attrs.get("name") != null) {
                String name = node.attrs.get("name");
                ArrayList<Long> locations = document.anchors.get(name);
                if (locations == null) {
                    locations = new ArrayList<Long>();
                    document.anchors.put(name, locations);
                }
                locations.add((long)document.text.length());
            }
            for (ENode child : node.children) {
                assignOffsets(document, child);
            }
            if (node.parent != null && !isInline(node) && document.text.length() > node.offset &&
                    document.text.charAt(document.text.length() - 1) != '\n') {
                document.text.append('\n');
            }
        }
        node.volume = document.text.length() - node.offset;
    }
}
