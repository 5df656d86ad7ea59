/*
 * Checks EndFileDecisions.decide, which takes an mpv END_FILE reason, its message and its error
 * code. It decides whether the end was reached and which error message, if any, to report.
 */
package mpv;

import static org.junit.Assert.assertEquals;

import com.sytedor.tbg.wjapp.player.MpvEndFileDecision;
import org.junit.Test;

/** mpv's END_FILE reasons: 0 EOF, 2 STOP, 3 QUIT, 4 ERROR, 5 REDIRECT. */
public class EndFileDecisionsTest {
    @Test
    public void onlyEofReachesTheEndAndOnlyErrorReportsOne() {
        assertEquals(new MpvEndFileDecision(true, null), EndFileDecisions.decide(0, "", 0));
        // A STOP reports no error, even when a non-empty message comes with it.
        assertEquals(new MpvEndFileDecision(false, null), EndFileDecisions.decide(2, "ffmpeg: stale warning", 0));
        assertEquals(new MpvEndFileDecision(false, null), EndFileDecisions.decide(3, "", 0));
        assertEquals(new MpvEndFileDecision(false, null), EndFileDecisions.decide(5, "", 0));
        assertEquals(new MpvEndFileDecision(false, "loading failed"), EndFileDecisions.decide(4, "loading failed", -13));
    }

    @Test
    public void anErrorWithoutMessageStillReportsItsCode() {
        // With an empty message, the error code is reported in its place, here as
        // native_mpv_end_file_error:-17.
        MpvEndFileDecision decision = EndFileDecisions.decide(4, "", -17);
        assertEquals(false, decision.eofReached);
        assertEquals("native_mpv_end_file_error:-17", decision.playbackErrorMessage);
    }
}
