package mpv;

import com.sytedor.tbg.wjapp.player.MpvEndFileDecision;

/**
 * Turns mpv's END_FILE event (its reason, error code and message) into what the player keeps: whether
 * the end of the file was reached, and the playback error to report.
 */
public final class EndFileDecisions {
    /** mpv_end_file_reason: the file played to its end. */
    public static final int REASON_EOF = 0;
    /** mpv_end_file_reason: the file could not be opened or played. */
    public static final int REASON_ERROR = 4;

    private EndFileDecisions() {
    }

    /**
     * EOF marks the end as reached, with no error. ERROR reports the message, or the error code when
     * mpv gave no message. Stop, quit and redirect (a new file replaces this one) are neither.
     */
    public static MpvEndFileDecision decide(int reasonCode, String message, int errorCode) {
        if (reasonCode == REASON_EOF) {
            return new MpvEndFileDecision(true, null);
        }
        if (reasonCode == REASON_ERROR) {
            String text = message == null || message.trim().isEmpty()
                    ? "native_mpv_end_file_error:" + errorCode
                    : message;
            return new MpvEndFileDecision(false, text);
        }
        return new MpvEndFileDecision(false, null);
    }
}
