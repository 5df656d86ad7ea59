/*
 * Tests how SSDP answers are scored and deduplicated. SsdpCandidate.rank scores a candidate from
 * its search target and USN. SsdpCandidateComparator sorts by that rank, highest first, whether
 * built with 0 or 1. ReduceOperation(0), used as the function of ConcurrentHashMap.merge, keeps
 * one candidate per location: the higher-ranked one, or the incumbent on a tie.
 */
package app.foreground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;

/** How SSDP answers are ranked and merged: AVTransport 3, MediaRenderer 2, root device 1. */
public class SsdpCandidateRulesTest {
    /**
     * All candidates share this one location, so every merge below lands on the same map key.
     */
    private static final String LOCATION = "http://127.0.0.1:49152/description.xml";

    private static SsdpCandidate candidate(String searchTarget, String usn) {
        return new SsdpCandidate(LOCATION, "uuid:renderer", searchTarget, usn);
    }

    @Test
    public void rankTakesTheMostSpecificTermOfSearchTargetAndUsnInAnyCase() {
        assertEquals(3, candidate("urn:schemas-upnp-org:service:AVTransport:1", "uuid:r::urn:schemas-upnp-org:device:MediaRenderer:1").rank());
        assertEquals(2, candidate("urn:schemas-upnp-org:device:MediaRenderer:1", "uuid:r").rank());
        assertEquals(1, candidate("upnp:rootdevice", "uuid:r::upnp:rootdevice").rank());
        // ssdp:all contains none of the three ranked terms, so its rank is 0.
        assertEquals(0, candidate("ssdp:all", "uuid:r").rank());
        // the USN counts as much as the search target, and case does not matter
        assertEquals(3, candidate("upnp:rootdevice", "uuid:r::URN:SCHEMAS-UPNP-ORG:SERVICE:AVTRANSPORT:1").rank());
    }

    @Test
    public void bothComparatorKindsPutHigherRanksFirst() {
        // The empty USN means the rank here comes from the search target alone.
        SsdpCandidate root = candidate("upnp:rootdevice", "");
        SsdpCandidate other = candidate("ssdp:all", "");
        SsdpCandidate transport = candidate("urn:schemas-upnp-org:service:AVTransport:1", "");
        SsdpCandidate renderer = candidate("urn:schemas-upnp-org:device:MediaRenderer:1", "");
        // Runs the same check for comparator kinds 0 and 1.
        for (int kind = 0; kind <= 1; kind++) {
            List<SsdpCandidate> sorted = new ArrayList<>(Arrays.asList(root, other, transport, renderer));
            sorted.sort(new SsdpCandidateComparator(kind));
            // The input order root, other, transport, renderer (ranks 1, 0, 3, 2) must come out as
            // 3, 2, 1, 0.
            assertEquals(Arrays.asList(transport, renderer, root, other), sorted);
        }
    }

    @Test
    public void mergeKeepsTheBetterAnswerPerLocationAndTheFirstOnATie() {
        ConcurrentHashMap<String, SsdpCandidate> seen = new ConcurrentHashMap<>();
        ReduceOperation keepBetter = new ReduceOperation(0);
        SsdpCandidate root = candidate("upnp:rootdevice", "uuid:r::upnp:rootdevice");
        SsdpCandidate transport = candidate("urn:schemas-upnp-org:service:AVTransport:1", "uuid:r::urn:schemas-upnp-org:service:AVTransport:1");
        SsdpCandidate transportAgain = candidate("urn:schemas-upnp-org:service:AVTransport:1", "uuid:r");
        SsdpCandidate renderer = candidate("urn:schemas-upnp-org:device:MediaRenderer:1", "uuid:r");

        // The key is still absent here, so merge stores root without calling the function.
        seen.merge(LOCATION, root, (a, b) -> (SsdpCandidate) keepBetter.invoke(a, b));
        seen.merge(LOCATION, transport, (a, b) -> (SsdpCandidate) keepBetter.invoke(a, b));
        assertSame(transport, seen.get(LOCATION));
        // The renderer's rank of 2 is below the stored 3, so the transport candidate stays.
        seen.merge(LOCATION, renderer, (a, b) -> (SsdpCandidate) keepBetter.invoke(a, b));
        assertSame(transport, seen.get(LOCATION));
        seen.merge(LOCATION, transportAgain, (a, b) -> (SsdpCandidate) keepBetter.invoke(a, b));
        // transportAgain also ranks 3; assertSame shows the earlier object is kept on the tie.
        assertSame(transport, seen.get(LOCATION));
    }
}
