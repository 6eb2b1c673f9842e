/*
 * Stand-in for the native SBML engine (libsbml), which is not in the repository. The Java side
 * of the engine (Parser, Compiler, Book, Page, Section, Style, Node, ...) reaches it through
 * long handles, as it would reach native objects; the handles here index Java objects.
 */
package net.jalsavo.papyrus.sbml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

final class SbmlEngine {

    private SbmlEngine() {
    }

    /*
     * HANDLES
     */

    private static final HashMap<Long, java.lang.Object> sObjects = new HashMap<Long, java.lang.Object>();
    private static final IdentityHashMap<java.lang.Object, Long> sHandles = new IdentityHashMap<java.lang.Object, Long>();
    private static long sNextHandle = 1;

    static synchronized long handle(java.lang.Object object) {
        if (object == null) {
            return 0L;
        }
        Long handle = sHandles.get(object);
        if (handle == null) {
            handle = sNextHandle++;
            sHandles.put(object, handle);
            sObjects.put(handle, object);
        }
        return handle;
    }

    static synchronized java.lang.Object get(long handle) {
        return sObjects.get(handle);
    }

    static synchronized void dispose(long handle) {
        java.lang.Object object = sObjects.remove(handle);
        if (object != null) {
            sHandles.remove(object);
        }
    }

    /*
     * DOCUMENT MODEL
     */

    static final class ENode {
        ENode parent;
        EDocument document;
        String name;
        /** 's' section (element), 't' text, 'o' inline object (an element standing as one char). */
        char type;
        final LinkedHashMap<String, String> attrs = new LinkedHashMap<String, String>();
        final HashMap<String, String> props = new HashMap<String, String>();
        final ArrayList<ENode> children = new ArrayList<ENode>();
        String text = "";
        long offset;
        long volume;

        boolean isSection() {
            return type == 's';
        }
    }

    static final class EDocument {
        ENode root;
        final StringBuilder text = new StringBuilder();
        final LinkedHashMap<String, EStyle> styles = new LinkedHashMap<String, EStyle>();
        final LinkedHashMap<String, ArrayList<Long>> anchors = new LinkedHashMap<String, ArrayList<Long>>();
        final HashMap<String, ENode> ids = new HashMap<String, ENode>();
    }

    static final class EStyle {
        final String name;
        final LinkedHashMap<String, String> props = new LinkedHashMap<String, String>();

        EStyle(String name) {
            this.name = name;
        }
    }

    static ENode node(long handle) {
        java.lang.Object object = get(handle);
        if (object instanceof EDocument) {
            return ((EDocument)object).root;
        }
        return (ENode)object;
    }

    static Node wrapNode(long handle) {
        ENode node = node(handle);
        if (node == null) {
            return null;
        } else if (node.parent == null) {
            return new Document(handle);
        } else if (node.type == 's') {
            return new Section(handle);
        } else if (node.type == 't') {
            return new TextNode(handle);
        }
        return new ElementNode(handle);
    }

    /*
     * NODE
     */

    static long nodeGetDocument(long handle) {
        ENode node = node(handle);
        return (node != null) ? handle(node.document.root) : 0L;
    }

    static long nodeGetOffset(long handle) {
        ENode node = node(handle);
        return (node != null) ? node.offset : 0L;
    }

    static long nodeGetParent(long handle) {
        ENode node = node(handle);
        return (node != null && node.parent != null) ? handle(node.parent) : 0L;
    }

    static long nodeGetVolume(long handle) {
        ENode node = node(handle);
        return (node != null) ? node.volume : 0L;
    }

    static String nodeGetName(long handle) {
        ENode node = node(handle);
        return (node != null) ? node.name : null;
    }

    static String nodeGetProperty(long handle, String name) {
        ENode node = node(handle);
        return (node != null) ? node.props.get(name) : null;
    }

    static String nodeGetDeepProperty(long handle, String name) {
        for (ENode node = node(handle); node != null; node = node.parent) {
            String value = node.props.get(name);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    static String nodeGetText(long handle) {
        ENode node = node(handle);
        if (node == null) {
            return null;
        }
        return node.document.text.substring((int)node.offset, (int)(node.offset + node.volume));
    }

    /*
     * DOCUMENT
     */

    private static EDocument document(long handle) {
        ENode node = node(handle);
        return (node != null) ? node.document : null;
    }

    static long documentFindSectionById(long handle, String identifier) {
        EDocument document = document(handle);
        if (document == null || identifier == null) {
            return 0L;
        }
        return handle(document.ids.get(identifier));
    }

    static long documentFindSectionForKey(long handle, String family, String identifier) {
        EDocument document = document(handle);
        if (document == null || identifier == null) {
            return 0L;
        }
        return handle(findSectionForKey(document.root, family, identifier));
    }

    private static ENode findSectionForKey(ENode node, String family, String identifier) {
        if (node.isSection() && identifier.equals(node.props.get(family))) {
            return node;
        }
        for (ENode child : node.children) {
            ENode found = findSectionForKey(child, family, identifier);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static Map<String, long[]> documentGetAnchorMap(long handle) {
        EDocument document = document(handle);
        if (document == null) {
            return null;
        }
        HashMap<String, long[]> anchorMap = new HashMap<String, long[]>();
        for (Map.Entry<String, ArrayList<Long>> entry : document.anchors.entrySet()) {
            long[] locations = new long[entry.getValue().size()];
            for (int i = 0; i < locations.length; i++) {
                locations[i] = entry.getValue().get(i);
            }
            anchorMap.put(entry.getKey(), locations);
        }
        return anchorMap;
    }

    static String[] documentGetOrderedStyleNames(long handle) {
        EDocument document = document(handle);
        if (document == null) {
            return new String[0];
        }
        return document.styles.keySet().toArray(new String[0]);
    }

    static long documentGetStyle(long handle, String name) {
        EDocument document = document(handle);
        return (document != null) ? handle(document.styles.get(name)) : 0L;
    }

    static long documentGetStyleLocation(long handle, String name) {
        EDocument document = document(handle);
        if (document == null) {
            return -1L;
        }
        ENode node = findStyled(document.root, name);
        return (node != null) ? node.offset : -1L;
    }

    private static ENode findStyled(ENode node, String styleName) {
        String classes = node.attrs.get("class");
        if (classes != null) {
            for (String c : classes.trim().split("\\s+")) {
                if (c.equals(styleName)) {
                    return node;
                }
            }
        }
        for (ENode child : node.children) {
            ENode found = findStyled(child, styleName);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static String documentGetText(long handle, long offset, long length) {
        EDocument document = document(handle);
        if (document == null) {
            return null;
        }
        int from = (int)Math.max(0, Math.min(offset, document.text.length()));
        int to = (int)Math.max(from, Math.min(offset + length, document.text.length()));
        return document.text.substring(from, to);
    }

    /*
     * BOX
     */

    static final class EBox {
        char type;
        ENode node;
        ENode section;
        float x, y, width, height;
        String text = "";
        long location;
        long length;
        String objectType;
        final HashMap<String, String> props = new HashMap<String, String>();
    }

    private static EBox box(long handle) {
        return (EBox)get(handle);
    }

    static long boxGetNode(long handle) {
        EBox box = box(handle);
        return (box != null) ? handle(box.node) : 0L;
    }

    static float[] boxGetRect(long handle) {
        EBox box = box(handle);
        if (box == null) {
            return new float[4];
        }
        return new float[] { box.x, box.y, box.width, box.height };
    }

    static long boxGetSection(long handle) {
        EBox box = box(handle);
        return (box != null) ? handle(box.section) : 0L;
    }

    static String boxGetProperty(long handle, String name) {
        EBox box = box(handle);
        if (box == null) {
            return null;
        }
        String value = box.props.get(name);
        return (value != null) ? value : ((box.node != null) ? box.node.props.get(name) : null);
    }

    static String boxGetType(long handle) {
        EBox box = box(handle);
        return (box != null) ? box.objectType : null;
    }

    static String boxGetText(long handle) {
        EBox box = box(handle);
        return (box != null) ? box.text : null;
    }
}
