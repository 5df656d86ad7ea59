/*
 * Turns a label request map into PNG data. renderLabel reads the map through TextLayoutParams and
 * builds a TextPaint: bold at weight 600 or more, with a shadow when a color is given. A map
 * without complete=TRUE gives one PNG, with the bitmap clamped to 4096 by 512 and the text centred
 * vertically. With complete=TRUE the text must fit one unbroken line; the canvas grows to cover
 * glyph and shadow overhang, is checked against a 2,097,152-pixel budget and is cut into slices at
 * most 4096 wide. renderPng draws and encodes for both paths.
 */
package app.foreground;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.IntIterator;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

/**
 * Renders label text to PNG bytes, either as one bitmap or, for complete
 * single-line labels, as horizontal slices of the whole text.
 */
public final class LabelRenderer {

    /**
     * Returns Serializable because the simple path yields a byte[] and the complete path yields a
     * map with width, height, complete, consumed and parts.
     */
    public static Serializable renderLabel(Map map) throws IOException {
        TextLayoutParams p = new TextLayoutParams(map);

        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        paint.setColor(p.color);
        paint.setTextSize(p.textSize);
        // For example, weight 600 gives a bold typeface plus fake bold, and 500 gives a normal
        // one.
        int style = p.fontWeight >= 600 ? Typeface.BOLD : Typeface.NORMAL;
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, style));
        paint.setFakeBoldText(p.fontWeight >= 600);
        Number shadowColor = p.shadowColor;
        float dy = p.shadowDy;
        float dx = p.shadowDx;
        float shadowRadius = p.shadowRadius;

        // The shadow layer is set only with a color, but radius and offsets still widen the crop
        // in the complete path.
        if (shadowColor != null) {
            paint.setShadowLayer(shadowRadius, dx, dy, shadowColor.intValue());
        }

        int height = p.height;
        int width = p.width;
        long bitmapBudget = 2_097_152L;
        int maxDimension = 4096;
        int maxHeight = 512;
        // Only Boolean.TRUE selects the complete path; a missing or other value renders one
        // clamped bitmap.
        if (Intrinsics.areEqual(map.get("complete"), Boolean.TRUE)) {
            if (p.maxLines != 1) {
                throw new IllegalArgumentException("Complete labels must be single-line");
            }
            // A negated comparison such as !(abs <= MAX_VALUE) also rejects NaN and infinities,
            // because NaN comparisons are false; the radius is capped at 512 and the offsets at
            // the budget.
            if (!(Math.abs(shadowRadius) <= Float.MAX_VALUE) ||
                    shadowRadius > maxHeight ||
                    !(Math.abs(dx) <= Float.MAX_VALUE) ||
                    Math.abs(dx) > bitmapBudget ||
                    !(Math.abs(dy) <= Float.MAX_VALUE) ||
                    Math.abs(dy) > bitmapBudget) {
                throw new IllegalArgumentException("Shadow exceeds bitmap budget");
            }
            int index = 0;
            while (index < p.text.length()) {
                char ch = p.text.charAt(index);
                // Any of the four line-break characters rejects the label, since a complete label
                // must occupy exactly one line.
                if (ch == '\n' || ch == '\r' || ch == '\u2028' || ch == '\u2029') {
                    throw new IllegalArgumentException("Complete labels cannot contain line breaks");
                }
                index++;
            }
            float desiredWidth = Layout.getDesiredWidth(p.text, paint);
            if (!(Math.abs(desiredWidth) <= Float.MAX_VALUE) ||
                    desiredWidth > bitmapBudget) {
                throw new IllegalArgumentException("Text exceeds bitmap budget");
            }
            // Uses the requested width or the measured text width, whichever is larger, and at
            // least 1.
            int layoutWidth = Math.max(width, (int) Math.ceil(desiredWidth));
            if (layoutWidth < 1) {
                layoutWidth = 1;
            }
            if (layoutWidth > bitmapBudget) {
                throw new IllegalArgumentException("Text exceeds bitmap budget");
            }
            StaticLayout completeLayout = p.createLayout(paint, layoutWidth, false);
            // Widen the layout up to three times until the text fits on one unellipsized line.
            int attempt = 0;
            while (completeLayout.getLineCount() != 1 ||
                    completeLayout.getLineEnd(0) != p.text.length() ||
                    completeLayout.getEllipsisCount(0) != 0) {
                if (attempt >= 3) {
                    break;
                }
                attempt++;
                IntIterator measureIterator =
                        RangesKt.until(0, completeLayout.getLineCount())
                                .iterator();
                double measuredLineWidth = 0.0;
                while (measureIterator.hasNext()) {
                    measuredLineWidth += completeLayout
                            .getLineWidth(measureIterator.nextInt());
                }
                int expandedWidth = Math.max(
                        layoutWidth + 1,
                        (int) Math.ceil(measuredLineWidth));
                if (expandedWidth > bitmapBudget) {
                    throw new IllegalArgumentException("Text exceeds bitmap budget");
                }
                layoutWidth = expandedWidth;
                completeLayout = p.createLayout(paint, layoutWidth, false);
            }
            // If the text still wraps, is cut or is ellipsized after three widenings, rendering
            // stops.
            if (completeLayout.getLineCount() != 1 ||
                    completeLayout.getLineEnd(0) != p.text.length() ||
                    completeLayout.getEllipsisCount(0) != 0) {
                throw new IllegalStateException("Incomplete text layout");
            }
            Rect glyphBounds = new Rect();
            paint.getTextBounds(p.text, 0, p.text.length(), glyphBounds);
            float lineLeft = completeLayout.getLineLeft(0);
            // Shadow room on every side is ceil(3 × radius); a radius of 2.5 gives 8.
            int padding = (int) Math.ceil(shadowRadius * 3.0);
            // Extra room on the left where glyphs or a negative dx reach past x = 0: with lineLeft
            // 0, glyph left −2, dx −3 and padding 8, cropLeft = −floor(−5) + 8 = 13.
            int cropLeft = Math.max(
                    0,
                    -(int) Math.floor(lineLeft + glyphBounds.left + Math.min(0.0f, dx)) +
                            padding);
            // Extra room to the right of layoutWidth for glyph overhang, positive dx and padding,
            // or 0 when none is needed.
            int cropRight = Math.max(
                    0,
                    (int) Math.ceil(lineLeft + glyphBounds.right + Math.max(0.0f, dx)) +
                            padding -
                            layoutWidth);
            // Extra room above the layout for glyph ascent, padding and a negative dy.
            int cropTop = Math.max(
                    0,
                    -(completeLayout.getLineBaseline(0) + glyphBounds.top) +
                            padding -
                            (int) Math.floor(Math.min(0.0f, dy)));
            // Extra room below the layout height for glyph descent, padding and a positive dy.
            int cropBottom = Math.max(
                    0,
                    completeLayout.getLineBaseline(0) +
                            glyphBounds.bottom +
                            padding +
                            (int) Math.ceil(Math.max(0.0f, dy)) -
                            completeLayout.getHeight());
            // Kept as long so the width-by-height product below cannot overflow int.
            long cropWidthLong = (long) layoutWidth + cropLeft + cropRight;
            int cropHeight = completeLayout.getHeight() + cropTop + cropBottom;
            int outputHeight = Math.max(height, cropHeight);
            if (outputHeight < 1) {
                outputHeight = 1;
            }
            // Example: height 100 by width 20,000 is 2,000,000 pixels and passes, while width
            // 30,000 gives 3,000,000 and is rejected.
            if (outputHeight > maxHeight ||
                    outputHeight * cropWidthLong > bitmapBudget) {
                throw new IllegalArgumentException("Text exceeds bitmap budget");
            }
            // Centres the cropped content in a taller requested height, then shifts down by
            // cropTop so the top overhang is visible.
            float offsetY = (outputHeight - cropHeight) / 2.0f + cropTop;
            List parts = new ArrayList();
            int offsetX = 0;
            // Cuts the full width into slices of at most 4096: a width of 9,000 gives 4096, 4096
            // and 808, each drawn shifted by cropLeft − offsetX so the slices join edge to edge.
            while (offsetX < cropWidthLong) {
                int sliceWidth = Math.min(maxDimension, (int) cropWidthLong - offsetX);
                byte[] bytes = renderPng(
                        completeLayout,
                        sliceWidth,
                        outputHeight,
                        (float) cropLeft - offsetX,
                        offsetY);
                parts.add(MapsKt.mapOf(new Pair("width", sliceWidth), new Pair("bytes", bytes)));
                offsetX += sliceWidth;
            }
            // consumed is always the full text length, since the complete path either renders all
            // of the text or throws.
            return (Serializable) MapsKt.mapOf(new Pair("width", (int) cropWidthLong), new Pair("height", outputHeight), new Pair("complete", Boolean.TRUE), new Pair("consumed", p.text.length()), new Pair("parts", parts));
        }

        // In the simple path oversized requests are clamped rather than rejected.
        int bitmapWidth = RangesKt.coerceIn(width, 1, maxDimension);
        int bitmapHeight = RangesKt.coerceIn(height, 1, maxHeight);

        StaticLayout layout = p.createLayout(paint, bitmapWidth, true);

        // Centres the text vertically; a layout taller than the bitmap is top-aligned and clipped
        // at the bottom.
        float textTop = (bitmapHeight - layout.getHeight()) / 2.0f;
        if (textTop < 0.0f) textTop = 0.0f;

        return renderPng(layout, bitmapWidth, bitmapHeight, 0, textTop);
    }

    /**
     * Draws the layout into a new ARGB_8888 bitmap of the given size, with its origin at (dx, dy),
     * and returns PNG bytes.
     */
    public static byte[] renderPng(StaticLayout layout, int width, int height,
                                   float dx, float dy)
            throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        try {
            Canvas canvas = new Canvas(bitmap);
            canvas.translate(dx, dy);
            layout.draw(canvas);

            try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                // PNG is lossless, so the quality value 100 has no effect on the output.
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                    throw new IllegalStateException("Bitmap encoding failed");
                }
                return out.toByteArray();
            }
        } finally {
            // Recycled in finally so the bitmap is released even when encoding fails; the bytes
            // were already copied out by toByteArray.
            bitmap.recycle();
        }
    }

}
