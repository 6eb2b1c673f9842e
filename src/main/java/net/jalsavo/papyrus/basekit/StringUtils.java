/*
 * Text helpers for null-safe comparison, joining, Base64 conversion, and fitting and drawing text
 * in a rectangle. Drawing and measuring go through getBoundingText, which turns the string into
 * newline-separated lines for the chosen line break mode and line limit. The callers split that
 * result on newlines and stack the lines by the paint's font spacing. Word wrapping and the three
 * truncating modes read lines from a StaticLayout built at the given width, while char wrapping
 * cuts with Paint.breakText. The draw methods change the paint's text alignment, and the paint
 * stays changed after they return.
 */
package net.jalsavo.papyrus.basekit;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Base64;

import java.util.Collection;

import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class StringUtils {

    public static boolean isEqualToString(String string1, String string2) {
        // Two nulls count as equal; exactly one null gives false.
        return (string1 != null && string1.equals(string2)) || (string1 == null && string2 == null);
    }

    public static String joinValues(Collection<String> collection, String delimiter) {
        StringBuilder stringBuilder = new StringBuilder();
        boolean first = true;
        //
        for (String value : collection) {
            // Tests the item's position, not the builder's length. So leading empty values keep
            // their delimiter: "", "a" joins to ",a".
            if (!first) {
                stringBuilder.append(delimiter);
            }
            first = false;
            stringBuilder.append(value);
        }
        //
        return stringBuilder.toString();
    }

    //------------------------------------------------------------------------------------------------------------------

    public static void drawAtPoint(String string, Canvas canvas, Point point, TextPaint paint) {
        // Left alignment puts point.x at the start of the text, and point.y is the baseline.
        paint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(string, point.x, point.y, paint);
    }

    //------------------------------------------------------------------------------------------------------------------

    public static void drawInRect(String string, Canvas canvas, Rect rect, TextPaint paint, float scale, BKView.BKLineBreakMode lineBreakMode, BKView.BKTextAlignment textAlignment, int numberOfLines) {
        String boundingText = getBoundingText(string, rect.size(), paint, scale, lineBreakMode, numberOfLines);
        String[] lines = boundingText.split("\n");
        // Centers the block of lines vertically: a rect at y 0 with height 100 and three lines at
        // 20 spacing starts at y 20 and fills down to 80.
        float y = rect.y + (rect.height - lines.length * paint.getFontSpacing()) / 2;

        // With center alignment, every x passed to drawText is the middle of the line, so each
        // branch below computes a center.
        paint.setTextAlign(Paint.Align.CENTER);

        for (String line : lines) {
            float textWidth = paint.measureText(line);
            // The line's baseline is the top of its slot plus one line spacing, raised by the
            // descent so that descenders stay inside the slot.
            float y1 = y + paint.getFontSpacing() - paint.descent();
            // Left alignment: a 40-wide line in a rect at x 10 is centered at 30, so it starts at
            // 10.
            float x1 = rect.x + textWidth / 2f;
            if (textAlignment == BKView.BKTextAlignment.Center) {
                x1 = rect.getMidX();
            }
            if (textAlignment == BKView.BKTextAlignment.Right) {
                // Right alignment centers the line half its width in from the right edge, so the
                // line ends at the edge.
                x1 = rect.getMaxX() - textWidth / 2f;
            }
            canvas.drawText(line, x1, y1, paint);
            y += paint.getFontSpacing();
        }
    }

    public static void drawInRectWithImage(String string, Drawable image, Canvas canvas, Rect rect, TextPaint paint, float scale, BKView.BKLineBreakMode lineBreakMode, BKView.BKTextAlignment textAlignment, int numberOfLines, BKView.BKContentMode contentMode, boolean doesFillBounds, float padding) {

        // calculates imageSize
        Size imageSize = ImageUtils.getBoundingSize(image, rect, contentMode, doesFillBounds);

        // calculates textSize
        float paddedWidth = rect.width - (imageSize.width + padding);
        float paddedHeight = rect.height;
        Size paddedSize = new Size(paddedWidth, paddedHeight);
        String boundingText = getBoundingText(string, paddedSize, paint, scale, lineBreakMode, numberOfLines);
        String[] lines = boundingText.split("\n");
        float y = rect.y + (rect.height - lines.length * paint.getFontSpacing()) / 2;
        // After the loop this holds the widest line's width, and the image's x is based on it.
        float textWidth = 0f;

        // draw text
        paint.setTextAlign(Paint.Align.CENTER);
        //
        for (String line : lines) {
            float lineWidth = paint.measureText(line);
            textWidth = Math.max(textWidth, lineWidth);
            float y1 = y + paint.getFontSpacing() - paint.descent();
            // Left alignment starts every line just after the image and the padding.
            float x1 = rect.x + lineWidth / 2f + imageSize.width + padding;
            if (textAlignment == BKView.BKTextAlignment.Center) {
                float contentWidth = imageSize.width + padding;
                // Center alignment puts every line's center half of image-plus-padding to the
                // right of the rect's middle, whatever the line's width.
                x1 = rect.getMidX() + contentWidth / 2f;
            }
            if (textAlignment == BKView.BKTextAlignment.Right) {
                x1 = rect.getMaxX() - lineWidth / 2f;
            }
            canvas.drawText(line, x1, y1, paint);
            y += paint.getFontSpacing();
        }

        // draw image
        float scaleX = imageSize.width / rect.width;
        float scaleY = imageSize.height / rect.height;
        float x = rect.x;
        // Centers the image vertically in the rect.
        float y2 = rect.y + (rect.height - imageSize.height) / 2f;
        if (textAlignment == BKView.BKTextAlignment.Center) {
            // Center alignment: the image starts half of image-plus-padding to the left of where
            // the widest line would start if it were centered in the rect.
            x += (rect.width - textWidth) / 2f - (imageSize.width + padding) / 2f;
        }
        if (textAlignment == BKView.BKTextAlignment.Right) {
            // Right alignment: the image ends one padding short of the widest line's left edge,
            // and that line ends at the rect's right edge.
            x += (rect.width - textWidth) - (imageSize.width + padding);
        }

        // Saving and restoring keeps the translate and scale from affecting later drawing on the
        // canvas.
        canvas.save();
        canvas.translate(x, y2);
        canvas.scale(scaleX, scaleY);
        image.setBounds(0, 0, (int) rect.width, (int) rect.height);
        image.draw(canvas);
        canvas.restore();
    }

    //------------------------------------------------------------------------------------------------------------------

    public static Size getBoundingSize(String string, Size size, TextPaint paint, float scale, BKView.BKLineBreakMode lineBreakMode, int numberOfLines) {
        String boundingText = getBoundingText(string, size, paint, scale, lineBreakMode, numberOfLines);
        String[] lines = boundingText.split("\n");
        float textWidth = 0f;
        float textHeight = 0f;
        // The width is the widest line, and the height is one font spacing per line: three lines
        // at 20 spacing give 60.
        for (String line : lines) {
            textWidth = Math.max(textWidth, paint.measureText(line));
            textHeight += paint.getFontSpacing();
        }
        return new Size(textWidth, textHeight);
    }

    public static String getBoundingText(String string, Size size, TextPaint paint, float scale, BKView.BKLineBreakMode lineBreakMode, int numberOfLines) {
        // Zero means no line limit.
        if (numberOfLines == 0) {
            numberOfLines = Integer.MAX_VALUE;
        }
        // When its width is negative, the passed Size is changed in place.
        if (size.width < 0f) {
            size.width = 0f;
        }
        if (lineBreakMode == BKView.BKLineBreakMode.CharWrapping) {
            return getCharWrappedText(string, size.width, paint, numberOfLines);
        }
        if (lineBreakMode == BKView.BKLineBreakMode.WordWrapping) {
            return getWordWrappedText(string, size.width, paint, numberOfLines);
        }
        if (lineBreakMode == BKView.BKLineBreakMode.TruncatingTail) {
            return getTailTruncatedText(string, size.width, paint, numberOfLines);
        }
        if (lineBreakMode == BKView.BKLineBreakMode.TruncatingHead) {
            return getHeadTruncatedText(string, size.width, paint, numberOfLines);
        }
        if (lineBreakMode == BKView.BKLineBreakMode.TruncatingMiddle) {
            return getMiddleTruncatedText(string, size.width, paint, numberOfLines);
        }
        // A mode that matches none of the checks above returns the string unwrapped, newlines
        // included.
        return string;
    }

    //------------------------------------------------------------------------------------------------------------------

    private static String getCharWrappedText(String string, float width, TextPaint paint, int numberOfLines) {
        StringBuilder result = new StringBuilder();
        // Explicit newlines start new output lines. An empty source line gives no output line,
        // since the inner loop skips it, and split drops trailing empty lines.
        String[] lines = string.split("\n");
        int counter = 0;
        //
        for (String line : lines) {
            while (line.length() > 0) {
                // breakText counts how many leading chars fit in the width, which is capped at
                // 10000. Taking at least 1 keeps the loop moving when not even one char fits, as
                // with width 0, which gives one char per line.
                int charCount = Math.max(1, paint.breakText(line, true, Math.min(width, 10000f), null));
                String text = line.substring(0, charCount);
                // counter runs across all source lines, so the limit applies to the whole result.
                if (counter > 0) {
                    result.append("\n");
                }
                result.append(text);
                line = line.substring(charCount);
                counter++;
                if (counter >= numberOfLines) {
                    break;
                }
            }
            if (counter >= numberOfLines) {
                break;
            }
        }
        //
        return result.toString();
    }

    private static String getHeadTruncatedText(String string, float width, TextPaint paint, int numberOfLines) {

        // calculates truncated lines
        StaticLayout layout = new StaticLayout(string, paint, (int) width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        StringBuilder result = new StringBuilder();
        int counter = 0;
        //
        for (int i = layout.getLineCount() - 1; i >= 0; i--) {
            int start = layout.getLineStart(i);
            int end = layout.getLineEnd(i);
            // trim drops the spaces and newline a layout line carries at its ends.
            String line = string.substring(start, end).trim();
            if (counter > 0) {
                result.insert(0, "\n");
            }
            if (counter == 0) {
                // The bottom line is the whole string ellipsized at the start to fit the width, so
                // it shows the end of the string rather than the last layout line.
                CharSequence charSequence = TextUtils.ellipsize(string, paint, width, TextUtils.TruncateAt.START);
                line = charSequence.toString();
            }
            result.insert(0, line);
            counter++;
            if (counter >= numberOfLines) {
                break;
            }
        }

        // returns result
        return result.toString();
    }

    private static String getMiddleTruncatedText(String string, float width, TextPaint paint, int numberOfLines) {

        // calculates truncated lines
        StaticLayout layout = new StaticLayout(string, paint, (int) width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        StringBuilder result = new StringBuilder();
        int counter = 0;
        //
        for (int i = 0; i < layout.getLineCount(); i++) {
            int start = layout.getLineStart(i);
            int end = layout.getLineEnd(i);
            String line = string.substring(start, end).trim();
            if (counter > 0) {
                result.append("\n");
            }
            counter++;
            // Reached only when the layout has at least numberOfLines lines. That last line is
            // replaced by all the text from its start, ellipsized in the middle to fit the width.
            if (counter == numberOfLines) {
                String substring = string.substring(start);
                CharSequence charSequence = TextUtils.ellipsize(substring, paint, width, TextUtils.TruncateAt.MIDDLE);
                line = charSequence.toString();
            }
            result.append(line);
            if (counter >= numberOfLines) {
                break;
            }
        }

        // returns result
        return result.toString();
    }

    private static String getTailTruncatedText(String string, float width, TextPaint paint, int numberOfLines) {

        // calculates truncated lines
        StaticLayout layout = new StaticLayout(string, paint, (int) width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        StringBuilder result = new StringBuilder();
        int counter = 0;
        //
        for (int i = 0; i < layout.getLineCount(); i++) {
            int start = layout.getLineStart(i);
            int end = layout.getLineEnd(i);
            String line = string.substring(start, end).trim();
            if (counter > 0) {
                result.append("\n");
            }
            counter++;
            if (counter == numberOfLines) {
                // Works like the middle mode, but the remaining text is cut at its next newline
                // before its end is ellipsized.
                String substring = string.substring(start);
                substring = substring.split("\n")[0];
                CharSequence charSequence = TextUtils.ellipsize(substring, paint, width, TextUtils.TruncateAt.END);
                line = charSequence.toString();
            }
            result.append(line);
            if (counter >= numberOfLines) {
                break;
            }
        }

        // returns result
        return result.toString();
    }

    private static String getWordWrappedText(String string, float width, TextPaint paint, int numberOfLines) {
        StaticLayout layout = new StaticLayout(string, paint, (int) width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        StringBuilder result = new StringBuilder();
        int counter = 0;
        //
        for (int i = 0; i < layout.getLineCount(); i++) {
            int start = layout.getLineStart(i);
            int end = layout.getLineEnd(i);
            // Lines are the layout's own breaks, trimmed; text past the limit is dropped with no
            // ellipsis.
            String line = string.substring(start, end).trim();
            if (counter > 0) {
                result.append("\n");
            }
            result.append(line);
            counter++;
            if (counter >= numberOfLines) {
                break;
            }
        }
        //
        return result.toString();
    }

    //------------------------------------------------------------------------------------------------------------------

    public static byte[] toBase64Bytes(String base64String) {
        // Malformed input throws IllegalArgumentException.
        return Base64.decode(base64String, Base64.DEFAULT);
    }

    public static String toBase64String(byte[] bytes) {
        // DEFAULT output is padded and wrapped with a newline every 76 chars, with a newline at
        // the end.
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    public static String decodeBase64String(String base64String) {
        // Bytes become a String, and a String becomes bytes, with the platform default charset, so
        // encoded and decoded text match only where both sides use the same charset.
        return new String(toBase64Bytes(base64String));
    }

    public static String encodeBase64String(String string) {
        return toBase64String(string.getBytes());
    }
}
