/*
 * Value object for the outcome of a foreground start: whether it was accepted, a reason string and
 * the request tokens, compared by all three fields.
 */
package app.foreground;

import java.util.List;

public final class ForegroundStartResolution {
    public final boolean accepted;
    public final String reason;
    public final List requestTokens;

    public ForegroundStartResolution(String reason, List requestTokens, boolean accepted) {
        this.accepted = accepted;
        this.reason = reason;
        this.requestTokens = requestTokens;
    }

    @Override
    public final boolean equals(Object o) {
        if (this != o) {
            if (o instanceof ForegroundStartResolution) {
                ForegroundStartResolution other = (ForegroundStartResolution) o;
                // reason and requestTokens are dereferenced directly, so both must be non-null for
                // equals and hashCode to work.
                if (this.accepted == other.accepted && this.reason.equals(other.reason) && this.requestTokens.equals(other.requestTokens)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Uses the usual 31-multiplier chain; for example accepted=true contributes
        // Boolean.hashCode 1231, giving (1231*31 + reason hash)*31 + tokens hash.
        int combined = (Boolean.hashCode(this.accepted) * 31 + this.reason.hashCode()) * 31;
        return this.requestTokens.hashCode() + combined;
    }

    public final String toString() {
        return "XhtDownloadForegroundStartResolution(accepted=" + this.accepted + ", reason=" + this.reason + ", requestTokens=" + this.requestTokens + ")";
    }
}
