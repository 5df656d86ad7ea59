/*
 * Turns HLS playlist text into an HlsPlaylist and caches the results per instance. parse reads the
 * text line by line, resolving each URI against the playlist URI through resolveUri or
 * parseUriAttribute. It sorts the entries into media segments, key and init-map items, and
 * variants. applyPlaylist merges a parsed playlist into the synchronized maps that getSegment
 * reads, so a media playlist gets a variant index only when a playlist listing its URI was applied
 * before it.
 */
package app.fetch;

import android.net.Uri;

import app.playlist.HlsPlaylist;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HlsPlaylistParser {
    /**
     * The quoted form is tried first, so URI="a,b.key" keeps its comma; the unquoted form stops at
     * the first comma or whitespace, so URI=key.bin,IV=... yields key.bin.
     */
    public static final Pattern URI_ATTRIBUTE_PATTERN = Pattern.compile(
            "URI=\"([^\"]*)\"|URI=([^,\\s]+)", Pattern.CASE_INSENSITIVE);

    /**
     * Maps a URI string to a CachedSegment; it is filled by applyPlaylist and read by getSegment,
     * and a later playlist with the same segment URI replaces the entry.
     */
    public final HashMap segmentsByUri = new HashMap();
    public final HashMap variantsByUri = new HashMap();
    public final HashSet blockedUris = new HashSet();
    public final HashSet blockedPlaylists = new HashSet();

    // Item types: 1 = media segment, 2 = key, 3 = init map.
    public static HlsPlaylist parse(Uri baseUri, String playlistText) {
        ArrayList items = new ArrayList();
        ArrayList segments = new ArrayList();
        ArrayList variants = new ArrayList();
        boolean hasHeader = false;
        boolean pendingVariant = false;
        long sequence = 0L;
        // itemIndex counts every item, while typeIndex counts only keys, segmentIndex only media
        // segments and mapIndex only init maps, so each item also records its position among its
        // own kind.
        int itemIndex = 0;
        int typeIndex = 0;
        int segmentIndex = 0;
        int mapIndex = 0;
        // The same sentinel is stored when a segment has no usable #EXTINF, and it is reset after
        // each segment so a duration never carries over to the next one.
        long pendingDuration = -9223372036854775807L;
        String[] lines = playlistText.split("\\r?\\n");
        for (String rawLine : lines) {
            String line = rawLine.trim();
            if (line.isEmpty()) continue;
            if (line.startsWith("#")) {
                // Tags are compared in upper case with a fixed locale so lower-case tags still
                // match; the original line is kept for values and URIs.
                String upper = line.toUpperCase(java.util.Locale.US);
                if (upper.startsWith("#EXTM3U")) {
                    hasHeader = true;
                    continue;
                }
                if (upper.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                    int colon = line.indexOf(':');
                    // A missing, empty or non-numeric value keeps the previous base; a base that
                    // appears after some segments affects only the segments that follow it.
                    if (colon >= 0 && colon + 1 < line.length()) {
                        try {
                            sequence = Long.parseLong(line.substring(colon + 1).trim());
                        } catch (NumberFormatException e) {
                        }
                    }
                    continue;
                }
                if (upper.startsWith("#EXT-X-STREAM-INF")) {
                    pendingVariant = true;
                    continue;
                }
                if (upper.startsWith("#EXTINF:")) {
                    int colon = line.indexOf(':');
                    if (colon >= 0 && colon + 1 < line.length()) {
                        int comma = line.indexOf(',', colon + 1);
                        int end = comma < 0 ? line.length() : comma;
                        String durStr = line.substring(colon + 1, end).trim();
                        try {
                            double sec = Double.parseDouble(durStr);
                            // Example: #EXTINF:9.009,title gives durStr 9.009 and 9009000
                            // microseconds. The upper bound keeps the microsecond product within
                            // long range, and NaN, infinity, negative or unparsable values fall
                            // through to the sentinel.
                            if (Double.isFinite(sec) && sec >= 0.0 && sec <= 9.223372036854775E12) {
                                pendingDuration = Math.round(sec * 1000000.0);
                                continue;
                            }
                        } catch (NumberFormatException ignored) {
                        }
                    }
                    pendingDuration = -9223372036854775807L;
                    continue;
                }
                if (upper.startsWith("#EXT-X-I-FRAME-STREAM-INF")) {
                    Uri uri = parseUriAttribute(baseUri, line);
                    if (uri != null) {
                        variants.add(new IndexedUri(variants.size(), uri));
                    }
                    continue;
                }
                if (upper.startsWith("#EXT-X-KEY")) {
                    Uri uri = parseUriAttribute(baseUri, line);
                    if (uri != null) {
                        // Keys and maps carry segment index -1, sequence Long.MIN_VALUE and no
                        // duration, and they go into items but not into segments.
                        items.add(new HlsSegment(uri, 2, itemIndex, typeIndex, -1, Long.MIN_VALUE, -9223372036854775807L));
                        itemIndex++;
                        typeIndex++;
                    }
                    continue;
                }
                if (upper.startsWith("#EXT-X-MAP")) {
                    Uri uri = parseUriAttribute(baseUri, line);
                    if (uri != null) {
                        items.add(new HlsSegment(uri, 3, itemIndex, mapIndex, -1, Long.MIN_VALUE, -9223372036854775807L));
                        itemIndex++;
                        mapIndex++;
                    }
                    continue;
                }
                continue;
            }
            Uri uri = resolveUri(baseUri, line);
            // A URI line right after #EXT-X-STREAM-INF becomes a variant, indexed by its position
            // in variants, and leaves pendingDuration as it was.
            if (pendingVariant) {
                variants.add(new IndexedUri(variants.size(), uri));
                pendingVariant = false;
                continue;
            }
            // Sequence is base plus position: with #EXT-X-MEDIA-SEQUENCE:100, the third segment
            // has segmentIndex 2 and sequence 102.
            HlsSegment segment = new HlsSegment(uri, 1, itemIndex, segmentIndex, segmentIndex, sequence + segmentIndex, pendingDuration);
            items.add(segment);
            segments.add(segment);
            itemIndex++;
            segmentIndex++;
            pendingDuration = -9223372036854775807L;
        }
        return new HlsPlaylist(baseUri, hasHeader, items, segments, variants);
    }

    public static Uri parseUriAttribute(Uri baseUri, String line) {
        Matcher matcher = URI_ATTRIBUTE_PATTERN.matcher(line);
        if (!matcher.find()) return null;
        // URI="" matches group 1 with an empty value, which the next check turns into null, just
        // as it does when no URI attribute is found.
        int group = matcher.group(1) != null ? 1 : 2;
        String value = matcher.group(group);
        if (value == null || value.trim().isEmpty()) return null;
        return resolveUri(baseUri, value.trim());
    }

    public static Uri resolveUri(Uri baseUri, String reference) {
        try {
            // A relative reference such as seg1.ts replaces the last path segment of the base. If
            // the base or the reference is not a valid java.net.URI, the reference is parsed on
            // its own and left unresolved.
            return Uri.parse(new URI(baseUri.toString()).resolve(reference).toString());
        } catch (IllegalArgumentException | URISyntaxException e) {
            return Uri.parse(reference);
        }
    }

    public final synchronized CachedSegment getSegment(Uri uri) {
        return (CachedSegment) segmentsByUri.get(uri.toString());
    }

    public final synchronized void applyPlaylist(HlsPlaylist playlist) {
        if (!playlist.valid) {
            return;
        }
        Iterator variantIterator = ((ArrayList) playlist.variants).iterator();
        while (variantIterator.hasNext()) {
            IndexedUri variant = (IndexedUri) variantIterator.next();
            variantsByUri.put(variant.uri.toString(), variant);
        }

        // The playlist's own URI is looked up among all variants registered so far, including the
        // ones just added; -1 means it was never listed as a variant.
        IndexedUri variant = (IndexedUri) variantsByUri.get(playlist.baseUri.toString());
        int iFrameVariantIndex = variant == null ? -1 : variant.index;

        Iterator segmentIterator = ((ArrayList) playlist.primarySegments).iterator();
        while (segmentIterator.hasNext()) {
            HlsSegment item = (HlsSegment) segmentIterator.next();
            segmentsByUri.put(item.uri.toString(), new CachedSegment(
                    item.uri,
                    (Uri) playlist.baseUri,
                    item.type,
                    item.itemIndex,
                    item.typeIndex,
                    item.segmentIndex,
                    item.sequence,
                    item.duration,
                    iFrameVariantIndex));
        }
    }
}
