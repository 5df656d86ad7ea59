/*
 * Calls LabelRenderer.renderLabel and TextLayoutParams directly with argument maps and checks what
 * they return. A plain label comes back as one PNG, whose size is read from its header. A label
 * with complete true comes back as a map giving width, height, the number of characters consumed
 * and PNG parts no wider than 4096 px. Complete labels that cannot be drawn whole throw
 * IllegalArgumentException with set messages. Native graphics mode gives real bitmaps and real
 * text measurement, so the sizes checked are actual pixel sizes.
 */
package app.foreground;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The label renderer behind "x0.t0" render: its size limits, slicing and refusals. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LabelRendererTest {

    private static Map<String, Object> args(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    private static String repeat(String s, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(s);
        }
        return sb.toString();
    }

    /** Width and height from a PNG's IHDR chunk. */
    private static int[] pngSize(byte[] png) {
        // Checks only the first four bytes of the PNG signature.
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, java.util.Arrays.copyOf(png, 4));
        ByteBuffer buffer = ByteBuffer.wrap(png);
        // The signature takes 8 bytes, then the IHDR chunk's 4-byte length and 4-byte type, so
        // width starts at byte 16 and height at 20; ByteBuffer reads them big-endian by default,
        // which is how PNG stores them.
        return new int[] {buffer.getInt(16), buffer.getInt(20)};
    }

    @Test
    public void plainLabelIsOnePngClampedTo4096By512() throws Exception {
        // A requested 10000 by 2000 is clamped to the 4096 by 512 limit.
        Object big = LabelRenderer.renderLabel(args("text", "hello", "width", 10000, "height", 2000));
        assertArrayEquals(new int[] {4096, 512}, pngSize((byte[]) big));
        // Zero and negative sizes are raised to 1 by 1.
        Object small = LabelRenderer.renderLabel(args("text", "hello", "width", 0, "height", -5));
        assertArrayEquals(new int[] {1, 1}, pngSize((byte[]) small));
        Object exact = LabelRenderer.renderLabel(args("text", "hello", "width", 300, "height", 40));
        assertArrayEquals(new int[] {300, 40}, pngSize((byte[]) exact));
    }

    @Test
    public void completeLabelIsSlicedAt4096AndConsumesAllText() throws Exception {
        // Eighty wide glyphs at 128 px make the measured width large enough to need slicing.
        String text = repeat("W", 80);
        Map<?, ?> result = (Map<?, ?>) LabelRenderer.renderLabel(
                args("text", text, "textSizePx", 128, "height", 10, "complete", Boolean.TRUE));
        int width = (Integer) result.get("width");
        int height = (Integer) result.get("height");
        // More than 8192 px means at least three slices.
        assertTrue("wide enough to need several slices: " + width, width > 2 * 4096);
        assertEquals(Boolean.TRUE, result.get("complete"));
        assertEquals(text.length(), result.get("consumed"));
        List<?> parts = (List<?>) result.get("parts");
        // The part count is width divided by 4096, rounded up; for example width 9000 gives (9000
        // + 4095) / 4096 = 3.
        assertEquals((width + 4095) / 4096, parts.size());
        int sum = 0;
        for (int i = 0; i < parts.size(); i++) {
            Map<?, ?> part = (Map<?, ?>) parts.get(i);
            int partWidth = (Integer) part.get("width");
            // Every part but the last is a full 4096 px; the last takes the rest, for example 9000
            // - 8192 = 808.
            if (i < parts.size() - 1) {
                assertEquals(4096, partWidth);
            }
            assertArrayEquals(new int[] {partWidth, height}, pngSize((byte[]) part.get("bytes")));
            sum += partWidth;
        }
        // The parts together cover the whole width with no gap or overlap.
        assertEquals(width, sum);
    }

    @Test
    public void completeLabelRefusesWhatItCannotDrawWhole() {
        IllegalArgumentException multiLine = assertThrows(IllegalArgumentException.class,
                () -> LabelRenderer.renderLabel(args("text", "a", "maxLines", 2, "complete", Boolean.TRUE)));
        assertEquals("Complete labels must be single-line", multiLine.getMessage());
        // Line feed, carriage return, and the Unicode line and paragraph separators are each
        // refused.
        for (String lineBreak : new String[] {"\n", "\r", "\u2028", "\u2029"}) {
            IllegalArgumentException broken = assertThrows(IllegalArgumentException.class,
                    () -> LabelRenderer.renderLabel(args("text", "a" + lineBreak + "b", "complete", Boolean.TRUE)));
            assertEquals("Complete labels cannot contain line breaks", broken.getMessage());
        }
        // A shadow color is set below because shadow values are read only when one is given (see
        // the last test); a radius of 513 or NaN, huge offsets and infinity all fail.
        Object[][] badShadows = {
                {"shadowRadius", 513}, {"shadowRadius", Double.NaN},
                {"shadowDx", 3_000_000}, {"shadowDy", -3_000_000}, {"shadowDx", Double.POSITIVE_INFINITY}};
        for (Object[] shadow : badShadows) {
            IllegalArgumentException tooBig = assertThrows(IllegalArgumentException.class,
                    () -> LabelRenderer.renderLabel(args("text", "a", "shadowColor", 0xFF000000L,
                            shadow[0], shadow[1], "complete", Boolean.TRUE)));
            assertEquals("Shadow exceeds bitmap budget", tooBig.getMessage());
        }
        // Over 2,097,152 px of text, and a label that fits the width but not the pixel area.
        IllegalArgumentException tooWide = assertThrows(IllegalArgumentException.class,
                () -> LabelRenderer.renderLabel(args("text", repeat("W", 40000), "textSizePx", 128,
                        "complete", Boolean.TRUE)));
        assertEquals("Text exceeds bitmap budget", tooWide.getMessage());
        // A height of 513, one past 512, is refused even for a single character.
        IllegalArgumentException tooTall = assertThrows(IllegalArgumentException.class,
                () -> LabelRenderer.renderLabel(args("text", "a", "height", 513, "complete", Boolean.TRUE)));
        assertEquals("Text exceeds bitmap budget", tooTall.getMessage());
        // Height 512 passes on its own, but at that height 110 wide glyphs push the area over
        // budget.
        IllegalArgumentException tooMuchArea = assertThrows(IllegalArgumentException.class,
                () -> LabelRenderer.renderLabel(args("text", repeat("W", 110), "textSizePx", 128,
                        "height", 512, "complete", Boolean.TRUE)));
        assertEquals("Text exceeds bitmap budget", tooMuchArea.getMessage());
    }

    @Test
    public void layoutParamsClampSizesAndReadShadowOnlyWithAColor() {
        // A non-String text becomes "", a width given as a String becomes 1, textSize 500 drops to
        // 128, weight 1000 to 900 and maxLines 9 to 4, and with no shadowColor all shadow values
        // stay 0.
        TextLayoutParams clamped = new TextLayoutParams(args(
                "text", 5, "width", "12", "textSizePx", 500, "fontWeight", 1000, "maxLines", 9,
                "shadowRadius", 4, "shadowDx", 2, "shadowDy", 3));
        assertEquals("", clamped.text);
        assertEquals(1, clamped.width);
        assertEquals(128f, clamped.textSize, 0f);
        assertEquals(900, clamped.fontWeight);
        assertEquals(4, clamped.maxLines);
        assertEquals(null, clamped.shadowColor);
        assertEquals(0f, clamped.shadowRadius, 0f);
        assertEquals(0f, clamped.shadowDx, 0f);
        assertEquals(0f, clamped.shadowDy, 0f);

        // The low bounds are textSize 1, weight 100 and maxLines 1; the color given as a long
        // becomes the int -16777216, a negative radius becomes 0, and the offsets are kept as
        // given, negative ones included.
        TextLayoutParams low = new TextLayoutParams(args(
                "textSizePx", 0.5, "fontWeight", 1, "maxLines", 0, "color", 0xFF000000L,
                "shadowColor", 0x80FFFFFFL, "shadowRadius", -4, "shadowDx", 2, "shadowDy", -3));
        assertEquals(1f, low.textSize, 0f);
        assertEquals(100, low.fontWeight);
        assertEquals(1, low.maxLines);
        assertEquals(-16777216, low.color);
        assertEquals(Integer.valueOf(0x80FFFFFF), low.shadowColor);
        assertEquals(0f, low.shadowRadius, 0f);
        assertEquals(2f, low.shadowDx, 0f);
        assertEquals(-3f, low.shadowDy, 0f);
    }
}
