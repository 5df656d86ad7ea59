/*
 * Turns a loosely typed map into text layout settings, replacing any missing or wrongly typed
 * entry with a default and clamping sizes, weight and line count, then builds an Android
 * StaticLayout from the stored text and alignment. Only text, alignment and maxLines reach the
 * layout directly; size, color, weight and shadow values are read by no code here, so they take
 * effect only through the TextPaint the caller passes to createLayout.
 */
package app.foreground;

import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import java.util.Map;

import kotlin.ranges.RangesKt;

public final class TextLayoutParams {
    public final String text;
    public final int width;
    public final int height;
    public final float textSize;
    public final int color;
    public final int fontWeight;
    public final int maxLines;
    public final Layout.Alignment alignment;
    public final Integer shadowColor;
    public final float shadowRadius;
    public final float shadowDx;
    public final float shadowDy;

    /**
     * Numbers are narrowed with intValue or floatValue, so a width of 12.9 becomes 12, and a width
     * of 0, a negative one or none at all becomes 1.
     */
    public TextLayoutParams(Map raw) {
        Object rawText = raw.get("text");
        String text = (String) ((rawText instanceof String) ? rawText : null);
        if (text == null) {
            text = "";
        }
        this.text = text;
        Object rawWidth = raw.get("width");
        Number widthNumber = (Number) ((rawWidth instanceof Number) ? rawWidth : null);
        int rawW = 0;
        if (widthNumber != null) {
            rawW = widthNumber.intValue();
        }
        this.width = rawW < 1 ? 1 : rawW;
        Object rawHeight = raw.get("height");
        Number heightNumber = (Number) ((rawHeight instanceof Number) ? rawHeight : null);
        int rawH = 0;
        if (heightNumber != null) {
            rawH = heightNumber.intValue();
        }
        this.height = rawH < 1 ? 1 : rawH;
        Object rawTextSize = raw.get("textSizePx");
        Number textSizeNumber = (Number) ((rawTextSize instanceof Number) ? rawTextSize : null);
        float rawSize = 14.0F;
        if (textSizeNumber != null) {
            rawSize = textSizeNumber.floatValue();
        }
        // Defaults to 14 when absent and is clamped to 1..128, so 200 becomes 128.
        this.textSize = RangesKt.coerceIn(rawSize, 1.0F, 128.0F);
        Object rawColor = raw.get("color");
        Number colorNumber = (Number) ((rawColor instanceof Number) ? rawColor : null);
        long rawColorL = 4279308561L;
        if (colorNumber != null) {
            rawColorL = colorNumber.longValue();
        }
        // The long is cut to its low 32 bits, so an ARGB value above Integer.MAX_VALUE such as
        // 4294967295 becomes -1 with the same bit pattern.
        this.color = (int) rawColorL;
        Object rawWeight = raw.get("fontWeight");
        Number weightNumber = (Number) ((rawWeight instanceof Number) ? rawWeight : null);
        int rawWeightInt = 400;
        if (weightNumber != null) {
            rawWeightInt = weightNumber.intValue();
        }
        // Defaults to 400 and is clamped to 100..900; 1000 becomes 900.
        this.fontWeight = RangesKt.coerceIn(rawWeightInt, 100, 900);
        Object rawMaxLinesObj = raw.get("maxLines");
        Number maxLinesNumber = (Number) ((rawMaxLinesObj instanceof Number) ? rawMaxLinesObj : null);
        int rawMaxLines = 1;
        if (maxLinesNumber != null) {
            rawMaxLines = maxLinesNumber.intValue();
        }
        // Clamped to 1..4, so 0 becomes 1; it only matters when createLayout is asked to
        // ellipsize.
        this.maxLines = RangesKt.coerceIn(rawMaxLines, 1, 4);
        Object rawAlign = raw.get("align");
        String alignStr = (String) ((rawAlign instanceof String) ? rawAlign : null);
        if (alignStr == null) {
            alignStr = "left";
        }
        // Only the exact strings center and right change alignment; anything else, left included,
        // gives ALIGN_NORMAL, and right maps to ALIGN_OPPOSITE.
        this.alignment = alignStr.equals("center")
            ? Layout.Alignment.ALIGN_CENTER
            : alignStr.equals("right")
                ? Layout.Alignment.ALIGN_OPPOSITE
                : Layout.Alignment.ALIGN_NORMAL;
        Object rawShadowColor = raw.get("shadowColor");
        Number shadowColorNumber = (Number) ((rawShadowColor instanceof Number) ? rawShadowColor : null);
        this.shadowColor = shadowColorNumber != null ? Integer.valueOf((int) shadowColorNumber.longValue()) : null;
        float rawShadowRadius = 0.0F;
        // Without a shadow color the radius and both offsets stay 0 and their keys are not read; a
        // negative radius is raised to 0, while offsets keep any sign.
        if (this.shadowColor != null) {
            Object rawShadowRadiusObj = raw.get("shadowRadius");
            Number shadowRadiusNumber = (Number) ((rawShadowRadiusObj instanceof Number) ? rawShadowRadiusObj : null);
            if (shadowRadiusNumber != null) {
                rawShadowRadius = shadowRadiusNumber.floatValue();
            }
            rawShadowRadius = rawShadowRadius < 0.0F ? 0.0F : rawShadowRadius;
        }
        this.shadowRadius = rawShadowRadius;
        float rawShadowDx = 0.0F;
        if (this.shadowColor != null) {
            Object rawShadowDxObj = raw.get("shadowDx");
            Number shadowDxNumber = (Number) ((rawShadowDxObj instanceof Number) ? rawShadowDxObj : null);
            if (shadowDxNumber != null) {
                rawShadowDx = shadowDxNumber.floatValue();
            }
        }
        this.shadowDx = rawShadowDx;
        float rawShadowDy = 0.0F;
        if (this.shadowColor != null) {
            Object rawShadowDyObj = raw.get("shadowDy");
            Number shadowDyNumber = (Number) ((rawShadowDyObj instanceof Number) ? rawShadowDyObj : null);
            if (shadowDyNumber != null) {
                rawShadowDy = shadowDyNumber.floatValue();
            }
        }
        this.shadowDy = rawShadowDy;
    }

    /**
     * width here is the caller's wrap width, independent of the width field; with ellipsize false
     * no line limit is applied, so the layout grows to as many lines as the text needs, and
     * padding is never included.
     */
    public final StaticLayout createLayout(TextPaint paint, int width, boolean ellipsize) {
        StaticLayout.Builder builder = StaticLayout.Builder.obtain(text, 0, text.length(), paint, width)
            .setAlignment(alignment)
            .setIncludePad(false);
        if (ellipsize) {
            builder.setMaxLines(maxLines).setEllipsize(TextUtils.TruncateAt.END);
        }
        StaticLayout layout = builder.build();
        return layout;
    }
}
