/*
 * Checks HlsPlaylistParser in two steps: parse turns a playlist's text into an HlsPlaylist whose
 * URIs are resolved against the playlist's own URI, and applyPlaylist then files every item of a
 * parsed playlist in the parser's index, where getSegment finds it by URI. A master playlist
 * yields variants; a media playlist yields primarySegments, which holds every URI-bearing line in
 * order, tags included, and secondarySegments, which holds the media segments alone. Applying a
 * master before a media playlist lets the parser tie that playlist's items to the variant that
 * listed it. Robolectric supplies the android.net.Uri that the parser and the tests use.
 */
package app.fetch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;
import app.playlist.HlsPlaylist;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Playlist parsing, relative URI resolution and the URI index that refreshes remap from. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HlsPlaylistParserTest {
    private static final Uri MASTER = Uri.parse("http://127.0.0.1:8080/live/master.m3u8");
    /**
     * MEDIA is the hi/index.m3u8 variant that MASTER_TEXT lists third, so the index test can find
     * its variant number.
     */
    private static final Uri MEDIA = Uri.parse("http://127.0.0.1:8080/live/hi/index.m3u8");

    /**
     * The I-frame variant carries its URI in a quoted attribute and sits between the two stream
     * variants, which tests the shared numbering.
     */
    private static final String MASTER_TEXT = "#EXTM3U\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=800000\n"
            + "lo/index.m3u8\n"
            + "#EXT-X-I-FRAME-STREAM-INF:BANDWIDTH=90000,URI=\"iframes.m3u8\"\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=2400000\n"
            + "hi/index.m3u8\n";

    /**
     * Uses CRLF line ends, an unquoted MAP URI, keys given by ../ paths, one unparsable EXTINF, a
     * root-relative segment and a segment on another port.
     */
    private static final String MEDIA_TEXT = "#EXTM3U\r\n"
            + "#EXT-X-MEDIA-SEQUENCE:100\r\n"
            + "#EXT-X-MAP:URI=init.mp4\r\n"
            + "#EXT-X-KEY:METHOD=AES-128,URI=\"../keys/k1.bin\"\r\n"
            + "#EXTINF:6.006,\r\n"
            + "seg100.ts\r\n"
            + "#EXTINF:bad,\r\n"
            + "/abs/seg101.ts\r\n"
            + "#EXT-X-KEY:METHOD=AES-128,URI=\"../keys/k2.bin\"\r\n"
            + "#EXTINF:4,\r\n"
            + "http://127.0.0.1:9090/other/seg102.ts\r\n";

    @Test
    public void parsesItemsSegmentsAndVariantsWithResolvedUris() {
        HlsPlaylist master = HlsPlaylistParser.parse(MASTER, MASTER_TEXT);
        assertTrue(master.valid);
        assertTrue(master.secondarySegments.isEmpty());
        List<?> variants = master.variants;
        assertEquals(3, variants.size());
        // STREAM-INF and I-FRAME-STREAM-INF variants share one numbering, in playlist order
        assertEquals("http://127.0.0.1:8080/live/lo/index.m3u8", ((IndexedUri) variants.get(0)).uri.toString());
        assertEquals("http://127.0.0.1:8080/live/iframes.m3u8", ((IndexedUri) variants.get(1)).uri.toString());
        assertEquals(2, ((IndexedUri) variants.get(2)).index);

        HlsPlaylist media = HlsPlaylistParser.parse(MEDIA, MEDIA_TEXT);
        List<?> items = media.primarySegments;
        // The six items are map, key 1, seg100, seg101, key 2 and seg102, so the second key sits
        // at item index 4.
        assertEquals(6, items.size());
        HlsSegment map = (HlsSegment) items.get(0);
        assertEquals(3, map.type);
        assertEquals("http://127.0.0.1:8080/live/hi/init.mp4", map.uri.toString());
        HlsSegment key2 = (HlsSegment) items.get(4);
        assertEquals(2, key2.type);
        assertEquals(4, key2.itemIndex);
        assertEquals(1, key2.typeIndex);
        // Only media segments get a segmentIndex; tag items carry -1.
        assertEquals(-1, key2.segmentIndex);
        // ../keys/ taken from /live/hi/ climbs to /live/keys/.
        assertEquals("http://127.0.0.1:8080/live/keys/k2.bin", key2.uri.toString());

        List<?> segments = media.secondarySegments;
        assertEquals(3, segments.size());
        HlsSegment first = (HlsSegment) segments.get(0);
        assertEquals("http://127.0.0.1:8080/live/hi/seg100.ts", first.uri.toString());
        // Sequences count up from #EXT-X-MEDIA-SEQUENCE, starting at 100 for the first segment.
        assertEquals(100L, first.sequence);
        // Durations are microseconds: 6.006 s becomes 6006000, and 4 becomes 4000000.
        assertEquals(6006000L, first.duration);
        HlsSegment second = (HlsSegment) segments.get(1);
        // A path that starts with "/" keeps the host and port and replaces the whole path.
        assertEquals("http://127.0.0.1:8080/abs/seg101.ts", second.uri.toString());
        // The sequence still advances past the segment whose EXTINF is bad.
        assertEquals(101L, second.sequence);
        // a bad #EXTINF leaves the duration unset
        assertEquals(-9223372036854775807L, second.duration);
        HlsSegment third = (HlsSegment) segments.get(2);
        // An absolute URL is kept as written, port 9090 included.
        assertEquals("http://127.0.0.1:9090/other/seg102.ts", third.uri.toString());
        assertEquals(2, third.segmentIndex);
        assertEquals(4000000L, third.duration);
    }

    @Test
    public void storesEveryItemUnderItsUriWithThePlaylistAndTheVariantThatListedIt() {
        // One parser builds up its index across applyPlaylist calls, so the order of the calls
        // decides which variants are known.
        HlsPlaylistParser parser = new HlsPlaylistParser();
        parser.applyPlaylist(HlsPlaylistParser.parse(MASTER, MASTER_TEXT));
        parser.applyPlaylist(HlsPlaylistParser.parse(MEDIA, MEDIA_TEXT));

        CachedSegment segment = parser.getSegment(Uri.parse("http://127.0.0.1:8080/abs/seg101.ts"));
        assertEquals(1, segment.kind);
        assertEquals(MEDIA, segment.playlistUri);
        assertEquals(101L, segment.mediaSequence);
        assertEquals(1, segment.segmentIndex);
        // index is the item's position among all six items (map, key, seg100, seg101), while
        // segmentIndex counts segments only.
        assertEquals(3, segment.index);
        // hi/index.m3u8 is the third variant of the master applied before it
        assertEquals(2, segment.variantIndex);
        CachedSegment key = parser.getSegment(Uri.parse("http://127.0.0.1:8080/live/keys/k1.bin"));
        assertEquals(2, key.kind);
        // k1.bin is the playlist's first key and falls in group 0.
        assertEquals(0, key.group);

        // a playlist no master listed gets variant -1; text without #EXTM3U is not stored at all
        Uri lone = Uri.parse("http://127.0.0.1:8080/solo.m3u8");
        parser.applyPlaylist(HlsPlaylistParser.parse(lone, "#EXTM3U\n#EXTINF:2,\nsolo1.ts\n"));
        assertEquals(-1, parser.getSegment(Uri.parse("http://127.0.0.1:8080/solo1.ts")).variantIndex);
        HlsPlaylist headerless = HlsPlaylistParser.parse(lone, "#EXTINF:2,\nnone.ts\n");
        assertFalse(headerless.valid);
        parser.applyPlaylist(headerless);
        assertNull(parser.getSegment(Uri.parse("http://127.0.0.1:8080/none.ts")));
    }
}
