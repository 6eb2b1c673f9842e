/*
 * Part of the stand-in for the native SBML engine (see SbmlEngine): what a laid-out page draws
 * (backgrounds, borders, selection highlights, text runs, images of "sbml:image" objects, the page
 * marker), where its text lies, and which text location a point hits.
 */
package net.jalsavo.papyrus.sbml;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeSet;

import net.jalsavo.papyrus.sbml.SbmlEngine.EBox;
import net.jalsavo.papyrus.sbml.SbmlEngine.ENode;
import net.jalsavo.papyrus.sbml.drawable.BorderDrawable;
import net.jalsavo.papyrus.sbml.drawable.Drawable;
import net.jalsavo.papyrus.sbml.drawable.ImageDrawable;
import net.jalsavo.papyrus.sbml.drawable.RectDrawable;
import net.jalsavo.papyrus.sbml.drawable.TextDrawable;

final class SbmlDrawing {

    private SbmlDrawing() {
    }

    /**
     * "#RGB", "#RGBA", "#RRGGBB" or "#RRGGBBAA" as ARGB; 0 when there is no color.
     */
    static int parseColor(String value) {
        if (value == null || !value.startsWith("#")) {
            return 0;
        }
        String hex = value.substring(1);
        try {
            if (hex.length() == 3 || hex.length() == 4) {
                StringBuilder expanded = new StringBuilder();
                for (char c : hex.toCharArray()) {
                    expanded.append(c).append(c);
                }
                hex = expanded.toString();
            }
            long v = Long.parseLong(hex, 16);
            if (hex.length() == 6) {
                return (int)(0xff000000L | v);
            } else if (hex.length() == 8) {
                return (int)(((v & 0xff) << 24) | (v >> 8));
            }
        } catch (NumberFormatException e) {
            return 0;
        }
        return 0;
    }

    static PageBackgroundContext backgroundContext(SbmlLayout.EPage page) {
        ENode node = page.document.root;
        for (EBox box : page.boxes) {
            if (box.type != 's') {
                node = box.node;
                break;
            }
        }
        PageBackgroundContext context = new PageBackgroundContext();
        context.color = parseColor(SbmlLayout.deepProperty(node, "page-background-color"));
        context.imageName = SbmlLayout.deepProperty(node, "page-background-image");
        context.imageMethod = SbmlLayout.deepProperty(node, "page-background-method");
        return context;
    }

    static Drawable[] drawables(SbmlLayout.EPage page, boolean drawPageBackground, String pageMarker, int pageMarkerColor, Selection[] selections) {
        ArrayList<Drawable> drawables = new ArrayList<Drawable>();
        if (drawPageBackground) {
            PageBackgroundContext context = backgroundContext(page);
            if (context.color != 0) {
                drawables.add(rect(0, 0, page.width, page.height, context.color));
            }
            if (context.imageName != null) {
                drawables.add(image(0, 0, page.width, page.height, context.imageName, context.imageMethod));
            }
        }
        for (EBox box : page.boxes) {
            if (box.type != 's') {
                continue;
            }
            int background = parseColor(box.node.props.get("background-color"));
            if (background != 0) {
                drawables.add(rect(box.x, box.y, box.width, box.height, background));
            }
            int borderColor = parseColor(box.node.props.get("border-color"));
            String borderWidth = box.node.props.get("border-width");
            if (borderColor != 0 && borderWidth != null) {
                float width = number(borderWidth);
                BorderDrawable border = new BorderDrawable(null);
                border.setRect(box.x, box.y, box.width, box.height);
                border.lineWidth = new float[] { width, width, width, width };
                border.lineColor = new int[] { borderColor, borderColor, borderColor, borderColor };
                String style = box.node.props.containsKey("border-style") ? box.node.props.get("border-style") : "solid";
                border.lineStyle = new String[] { style, style, style, style };
                border.radius = new float[4];
                drawables.add(border);
            }
        }
        if (selections != null) {
            for (Selection selection : selections) {
                if (selection == null || selection.highlightColor == 0) {
                    continue;
                }
                for (TextRect r : textRects(page, selection.offset, selection.offset + selection.length)) {
                    drawables.add(rect(r.x, r.y, r.width, r.height, selection.highlightColor));
                }
            }
        }
        for (EBox box : page.boxes) {
            if (box.type == 't') {
                addText(drawables, box, selections);
            } else if (box.type == 'o' && "sbml:image".equals(box.objectType)) {
                String name = box.props.containsKey("filename") ? box.props.get("filename") : box.props.get("image");
                drawables.add(image(box.x, box.y, box.width, box.height, name, box.props.get("image-method")));
            }
        }
        if (pageMarker != null && pageMarker.length() > 0 && page.fontFactory != null) {
            Font font = page.fontFactory.createFont("sans-serif", 0.8f, Font.WEIGHT_NORMAL, 0, false);
            float width = font.measureText(pageMarker);
            float y = page.height - page.marginBottom + (page.marginBottom - font.lineHeight()) / 2.0f;
            drawables.add(text((page.width - width) / 2.0f, y, width, font.lineHeight(), pageMarker, font, pageMarkerColor, ""));
        }
        return drawables.toArray(new Drawable[0]);
    }

    /**
     * A text run, cut where selections that change the text color begin and end.
     */
    private static void addText(ArrayList<Drawable> drawables, EBox box, Selection[] selections) {
        int color = parseColor(SbmlLayout.deepProperty(box.node, "color"));
        String decoration = SbmlLayout.deepProperty(box.node, "text-decoration");
        if (decoration == null || decoration.equals("none")) {
            decoration = "";
        }
        TreeSet<Long> cuts = new TreeSet<Long>();
        cuts.add(box.location);
        cuts.add(box.location + box.length);
        if (selections != null) {
            for (Selection selection : selections) {
                if (selection != null && selection.textColor != 0) {
                    for (long cut : new long[] { selection.offset, selection.offset + selection.length }) {
                        if (cut > box.location && cut < box.location + box.length) {
                            cuts.add(cut);
                        }
                    }
                }
            }
        }
        Long from = null;
        for (Long to : cuts) {
            if (from != null) {
                int pieceColor = color;
                if (selections != null) {
                    for (Selection selection : selections) {
                        if (selection != null && selection.textColor != 0 && from >= selection.offset && to <= selection.offset + selection.length) {
                            pieceColor = selection.textColor;
                        }
                    }
                }
                String piece = box.text.substring((int)(from - box.location), (int)(to - box.location));
                float x = box.x + box.font.measureText(box.text.substring(0, (int)(from - box.location)));
                drawables.add(text(x, box.y, box.font.measureText(piece), box.height, piece, box.font, pieceColor, decoration));
            }
            from = to;
        }
    }

    static TextRect[] textRects(SbmlLayout.EPage page, long from, long to) {
        ArrayList<TextRect> rects = new ArrayList<TextRect>();
        for (EBox box : page.boxes) {
            if (box.type == 's') {
                continue;
            }
            long start = Math.max(from, box.location);
            long end = Math.min(to, box.location + box.length);
            if (start >= end) {
                continue;
            }
            if (box.type == 'o') {
                rects.add(new TextRect(box.x, box.y, box.width, box.height, box.location, box.length, false));
                continue;
            }
            float x0 = box.font.measureText(box.text.substring(0, (int)(start - box.location)));
            float x1 = box.font.measureText(box.text.substring(0, (int)(end - box.location)));
            rects.add(new TextRect(box.x + x0, box.y, x1 - x0, box.height, start, end - start, false));
        }
        return rects.toArray(new TextRect[0]);
    }

    /**
     * The location of the character under the point, or of the nearest one within threshold;
     * -1 when no text is that near.
     */
    static long locationForPoint(SbmlLayout.EPage page, float x, float y, float threshold) {
        EBox best = null;
        float bestDistance = Float.MAX_VALUE;
        for (EBox box : page.boxes) {
            if (box.type == 's') {
                continue;
            }
            float dx = (x < box.x) ? box.x - x : (x > box.x + box.width ? x - box.x - box.width : 0);
            float dy = (y < box.y) ? box.y - y : (y > box.y + box.height ? y - box.y - box.height : 0);
            float distance = (float)Math.sqrt(dx * dx + dy * dy);
            if (distance <= threshold && distance < bestDistance) {
                best = box;
                bestDistance = distance;
            }
        }
        if (best == null) {
            return -1L;
        }
        if (best.type == 'o') {
            return best.location;
        }
        for (int i = 0; i < best.length; i++) {
            float right = best.x + best.font.measureText(best.text.substring(0, i + 1));
            if (x < right) {
                return best.location + i;
            }
        }
        return best.location + best.length - 1;
    }

    private static float number(String value) {
        try {
            return Float.parseFloat(value.replaceAll("[a-z%]+$", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static RectDrawable rect(float x, float y, float width, float height, int color) {
        RectDrawable rect = new RectDrawable(null);
        rect.setRect(x, y, width, height);
        rect.color = color;
        return rect;
    }

    private static ImageDrawable image(float x, float y, float width, float height, String name, String method) {
        ImageDrawable image = new ImageDrawable(null);
        image.setRect(x, y, width, height);
        image.name = name;
        image.method = (method != null) ? method : "";
        return image;
    }

    private static TextDrawable text(float x, float y, float width, float height, String string, Font font, int color, String decoration) {
        TextDrawable text = new TextDrawable(null);
        text.setRect(x, y, width, height);
        text.text = string;
        text.font = font;
        text.color = color;
        text.decoration = decoration;
        return text;
    }
}
