package diagnostics;

import android.os.SystemClock;

import androidx.media3.common.C;
import androidx.media3.datasource.DataSpec;

import engine.SharedDeadline;
import http.ProbeClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Hands out the claims through which a node probe samples a request's throughput. */
public final class ProbeScheduler {
    /** The open claim of each request, until a claim on it delivers a sample. */
    private static final Map<String, Claim> open = new HashMap<>();

    private ProbeScheduler() {}

    /**
     * Claims a sample of sampleBytes from the request. A request shorter than a whole sample gives
     * no claim (null). A claim on a request whose earlier claim delivered nothing is deferred to
     * that claim: it shares its deadline.
     */
    public static synchronized Claim claim(ProbeClient client, DataSpec spec, int attempt, int sampleBytes) {
        if (spec.length != C.LENGTH_UNSET && spec.length < sampleBytes) {
            return null;
        }
        String key = spec.uri + "@" + spec.position + "+" + spec.length;
        Claim previous = open.get(key);
        SharedDeadline deadline =
                previous == null ? new SharedDeadline(SystemClock.elapsedRealtime()) : previous.deadline;
        Claim claim = new Claim(key, client, attempt, sampleBytes, deadline);
        if (previous != null) {
            SharedDeadline.reclaimed(previous.deadline, deadline);
        }
        open.put(key, claim);
        return claim;
    }

    public static final class Claim {
        public final String key;
        public final ProbeClient client;
        public final int attempt;
        public final int sampleBytes;
        public final SharedDeadline deadline;

        Claim(String key, ProbeClient client, int attempt, int sampleBytes, SharedDeadline deadline) {
            this.key = key;
            this.client = client;
            this.attempt = attempt;
            this.sampleBytes = sampleBytes;
            this.deadline = deadline;
        }

        /**
         * Turns the outcomes that read a whole sample, complete and not cancelled, into samples and
         * delivers them as one batch. With none (only incomplete or cancelled outcomes) nothing is
         * delivered and the request stays open for another claim.
         */
        public void report(List<ProbeOutcome> outcomes) {
            List<ProbeSample> batch = new ArrayList<>();
            for (ProbeOutcome outcome : outcomes) {
                if (outcome.complete && !outcome.cancelled && outcome.bytes >= sampleBytes) {
                    batch.add(new ProbeSample("measured", outcome.node, outcome.bytes, outcome.elapsedMs,
                            outcome.throughput, outcome.status));
                }
            }
            if (batch.isEmpty()) {
                return;
            }
            synchronized (ProbeScheduler.class) {
                open.remove(key);
            }
            client.deliver(batch);
        }
    }
}
