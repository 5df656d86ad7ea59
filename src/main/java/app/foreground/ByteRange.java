package app.foreground;

import java.util.Locale;
import java.util.regex.Matcher;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

/**
 * Inclusive byte interval parsed from `Content-Range: bytes start-end/total`.
 *
 * @property start inclusive byte offset of the first byte in this range.
 * @property end inclusive byte offset of the last byte in this range.
 * @property total total size from the header, or `-1` when it is `*`.
 */
public final class ByteRange {
	public long start;
	public long end;
	public long total;


	/**
	 * Returns null for null input, a non-matching header, unparsable numbers, a negative start, or
	 * start after end. A single-byte range such as 5-5 is accepted. Input is trimmed and
	 * lower-cased before matching, and total is not compared with end.
	 */
	public static ByteRange parse(String header) {
		if (header != null) {
			Matcher matcher = app.fetch.RangeHeaders.contentRangePattern.matcher(header.trim().toLowerCase(Locale.US));
			if (matcher.matches()) {
				try {
					long startValue = Long.parseLong(matcher.group(1));
					long endValue = Long.parseLong(matcher.group(2));
					String totalText = matcher.group(3);
					long totalValue = "*".equals(totalText) ? -1L : Long.parseLong(totalText);
					if (startValue >= 0L && endValue >= startValue) {
						ByteRange byteRange = new ByteRange();
						byteRange.start = startValue;
						byteRange.end = endValue;
						byteRange.total = totalValue;
						return byteRange;
					}
				} catch (NumberFormatException ignored) {
				}
			}
		}
		return null;
	}

	public synchronized Object runIfCurrent(long generation, Function0 action) {
		Intrinsics.checkNotNullParameter(action, "action");
		if (generation > 0L && generation == this.end) {
			return action.invoke();
		}
		return null;
	}
}
