/*
 * Checks PlayerErrorPatterns directly: which HTTP statuses its pattern finds in error text, and
 * that all its keyword lists are lower case.
 */
package com.sytedor.tbg.wjapp.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.List;
import java.util.Locale;
import kotlin.text.MatchResult;
import org.junit.Test;

/**
 * The evidence PlayerEventListener classifies exo errors by: a standalone HTTP 400-404, 410 or
 * 5xx status, and keyword lists that are matched against the lower-cased error text.
 */
public class PlayerErrorPatternsTest {

    /**
     * The text of the first match, or null when find returns none.
     */
    private static String status(String text) {
        MatchResult match = PlayerErrorPatterns.HTTP_ERROR_CODE_PATTERN.find(text, 0);
        return match == null ? null : match.getValue();
    }

    @Test
    public void onlyStandaloneClientAndServerErrorStatusesCount() {
        assertEquals("404", status("response code: 404"));
        assertEquals("410", status("invalid response code 410 gone"));
        assertEquals("503", status("http 503\nioexception"));
        // 405 lies outside 400-404, "4040" isn't standalone, and neither 1500 nor 302 is an error
        // status.
        assertNull(status("response code: 405"));
        assertNull(status("segment 4040.ts"));
        assertNull(status("bitrate 1500 kbps"));
        assertNull(status("status 302"));
    }

    @Test
    public void keywordsAreLowerCaseBecauseTheTextIsLowerCased() {
        for (List<?> keywords : new List<?>[] {PlayerErrorPatterns.PARSER_FAILURE_KEYWORDS,
                PlayerErrorPatterns.SOURCE_ERROR_KEYWORDS, PlayerErrorPatterns.DECODER_ERROR_KEYWORDS}) {
            assertNotNull(keywords);
            for (Object keyword : keywords) {
                // Compared in Locale.US; a keyword with an upper-case letter could never match
                // lower-cased text.
                assertEquals(((String) keyword).toLowerCase(Locale.US), keyword);
            }
        }
    }
}
