/*
 * Packs many single-argument functions into one Function1 chosen by kind, used as mappers,
 * predicates and sinks over sequences and collections. Several branches format values as strings:
 * host addresses, interface address lists, lease ids, decoder descriptions and map entries. Others
 * filter or rank SSDP candidates, decoder candidates and cache files, and two write error logs.
 * The kind 9 branch decides whether a new foreground generation may open; it reads
 * ForegroundTimeoutTracker state and, when it opens, changes the shared timeout gate under that
 * gate's lock.
 */
package app.sequence;

import app.foreground.SsdpCandidate;
import app.foreground.DlnaDiscovery;
import app.foreground.ForegroundTimeoutTracker;
import app.foreground.GateSnapshot;
import app.foreground.ForegroundState2;
import app.foreground.ForegroundOpenResult;
import app.foreground.ForegroundSession;
import app.foreground.DownloadForegroundGuardSnapshot;
import app.foreground.PhysicalIdentity;
import app.foreground.HostLease;

import android.util.Log;

import com.sytedor.tbg.wjapp.XhtDownloadForegroundService;
import com.sytedor.tbg.wjapp.player.ExoVideoDecoderCandidate;
import com.sytedor.tbg.wjapp.player.CacheFile;

import app.prompt.PromptRequest;
import app.prompt.PromptFlags;
import app.prompt.PromptCodes;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Result;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IndexedValue;
import kotlin.sequences.Sequence;

public final class MappingLambda implements Function1 {
    public final int kind;

    /**
     * Both arguments are ignored; only kind 10 is kept.
     */
    public MappingLambda(String str, PhysicalIdentity physicalIdentity) {
        this.kind = 10;
    }

    /**
     * The discovery argument is ignored; the instance runs the interface-formatting branch.
     */
    public MappingLambda(DlnaDiscovery dlnaDiscovery) {
        this.kind = 5;
    }

    public MappingLambda(int i) {
        this.kind = i;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                Intrinsics.checkNotNullParameter((Sequence) obj, "it");
                // Hands back the inner sequence's iterator without consuming any element.
                return ((Sequence) obj).iterator();
            case 1:
                Intrinsics.checkNotNullParameter((IndexedValue) obj, "it");
                return ((IndexedValue) obj).getValue();
            case 2:
                Intrinsics.checkNotNullParameter((InetAddress) obj, "it");
                String hostAddress = ((InetAddress) obj).getHostAddress();
                // An address with no textual form maps to an empty string rather than null.
                return hostAddress == null ? "" : hostAddress;
            case 3:
                Intrinsics.checkNotNullParameter((String) obj, "message");
                return Unit.INSTANCE;
            case 4:
                SsdpCandidate ssdpCandidate = (SsdpCandidate) obj;
                Intrinsics.checkNotNullParameter(ssdpCandidate, "it");
                // True for a renderer candidate: MediaRenderer (2) or AVTransport (3).
                return Boolean.valueOf(ssdpCandidate.rank() >= 2);
            case 5:
                NetworkInterface networkInterface = (NetworkInterface) obj;
                Intrinsics.checkNotNullParameter(networkInterface, "networkInterface");
                // Gives the interface name, a colon and its IPv4 addresses joined by ", " with no
                // limit, each rendered by the kind 2 branch; e.g. an interface with two addresses
                // gives name:first, second.
                return networkInterface.getName() + ":" +
                        CollectionsKt.joinToString(DlnaDiscovery.Companion.getIpv4Addresses(networkInterface), ", ", "", "", -1, "...", new MappingLambda(2));
            case 6:
                Intrinsics.areEqual(obj, Boolean.FALSE);
                return Unit.INSTANCE;
            case 7:
                Intrinsics.checkNotNullParameter((String) obj, "reason");
                return Unit.INSTANCE;
            case 8:
                Intrinsics.checkNotNullParameter((HostLease) obj, "it");
                // For example, id 5, owner "a" and generation 3 give "5:a:g3".
                return ((HostLease) obj).id + ":" + ((HostLease) obj).owner + ":g" + ((HostLease) obj).generation;
            case 9:
                DownloadForegroundGuardSnapshot downloadForegroundGuardSnapshot = (DownloadForegroundGuardSnapshot) obj;
                Intrinsics.checkNotNullParameter(downloadForegroundGuardSnapshot, "physical");
                ForegroundSession timeoutGate = ForegroundTimeoutTracker.timeoutGate;
                ForegroundOpenResult foregroundOpenResult = null;
                // An uninitialized gate throws UninitializedPropertyAccessException; the throw
                // null after it is never reached.
                if (timeoutGate == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("timeoutGate");
                    throw null;
                }
                GateSnapshot gateSnapshot = timeoutGate.snapshot();
                // First check: a BLOCKED phase with a physical snapshot that cannot open the next
                // generation is refused as physical_destroy_pending with the snapshot's
                // generation; otherwise this stays null and the locked checks run.
                ForegroundOpenResult foregroundOpenResult2 = (gateSnapshot.phase != ForegroundState2.BLOCKED || downloadForegroundGuardSnapshot.canOpenNextGeneration) ? null : new ForegroundOpenResult(gateSnapshot.generation, "physical_destroy_pending", false);
                if (foregroundOpenResult2 == null) {
                    ForegroundSession timeoutGate2 = ForegroundTimeoutTracker.timeoutGate;
                    if (timeoutGate2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("timeoutGate");
                        throw null;
                    }
                    // The foreground flag is read before the gate's lock is taken, so the check
                    // uses the value seen at that moment.
                    boolean inForeground = ForegroundTimeoutTracker.appForeground;
                    synchronized (timeoutGate2) {
                        // Checks run in order under the lock (not in foreground, then a pending
                        // close, then the state), and the first that applies decides the result.
                        if (!inForeground) {
                            foregroundOpenResult = new ForegroundOpenResult(timeoutGate2.generation, "app_not_foreground", false);
                        } else if (timeoutGate2.pendingClose != null) {
                            foregroundOpenResult = new ForegroundOpenResult(timeoutGate2.generation, "pending_timeout_event", false);
                        } else {
                            int ordinal = timeoutGate2.state.ordinal();
                            // State ordinals 0 to 3 count as already open and are accepted without
                            // changing the gate.
                            if (ordinal == 0 || ordinal == 1 || ordinal == 2 || ordinal == 3) {
                                foregroundOpenResult = new ForegroundOpenResult(timeoutGate2.generation, "already_open", true);
                            } else if (ordinal == 4 || ordinal == 5) {
                                foregroundOpenResult = new ForegroundOpenResult(timeoutGate2.generation, "service_stopping", false);
                            } else if (ordinal == 6) {
                                // Only ordinal 6 opens: the generation is bumped first, so the
                                // result carries the new value, e.g. generation 7 becomes 8 and
                                // the result reports 8 with opened; close reason and last-accepted
                                // fields are reset for it.
                                timeoutGate2.generation++;
                                timeoutGate2.closeReason = "";
                                timeoutGate2.lastAccepted = null;
                                timeoutGate2.lastAcceptedGeneration = null;
                                timeoutGate2.state = ForegroundState2.STOPPED_OPEN;
                                foregroundOpenResult = new ForegroundOpenResult(timeoutGate2.generation, "opened", true);
                            } else {
                                // Any other ordinal is an enum constant this branch does not
                                // handle.
                                throw new NoWhenBranchMatchedException();
                            }
                        }
                    }
                    return foregroundOpenResult;
                }
                return foregroundOpenResult2;
            case 10:
                String str = (String) obj;
                AtomicLong atomicLong = XhtDownloadForegroundService.sequence;
                Intrinsics.checkNotNullParameter(str, "callName");
                return Unit.INSTANCE;
            case 11:
                ExoVideoDecoderCandidate exoVideoDecoderCandidate = (ExoVideoDecoderCandidate) obj;
                Intrinsics.checkNotNullParameter(exoVideoDecoderCandidate, "it");
                // Joins the decoder name and its support level with a colon.
                return exoVideoDecoderCandidate.name + ":" + exoVideoDecoderCandidate.supportLevel();
            case 12:
                ExoVideoDecoderCandidate exoVideoDecoderCandidate2 = (ExoVideoDecoderCandidate) obj;
                Intrinsics.checkNotNullParameter(exoVideoDecoderCandidate2, "it");
                // Maps support-level ordinals 0, 1 and 2 to 0, 2 and 1, so when compared, ordinal
                // 0 comes first, then ordinal 2, then ordinal 1.
                int ordinal2 = exoVideoDecoderCandidate2.supportLevel().ordinal();
                if (ordinal2 == 0) {
                    return 0;
                }
                if (ordinal2 != 1) {
                    if (ordinal2 != 2) {
                        throw new NoWhenBranchMatchedException();
                    }
                    return 1;
                }
                return 2;
            case 13:
                Intrinsics.checkNotNullParameter((ExoVideoDecoderCandidate) obj, "it");
                return ((ExoVideoDecoderCandidate) obj).originalIndex;
            case 14:
                Intrinsics.checkNotNullParameter((Map.Entry) obj, "<destruct>");
                // Formats a string-to-string map entry as key: value; a non-string key or value
                // fails its cast.
                return (String) ((Map.Entry) obj).getKey() + ": " + (String) ((Map.Entry) obj).getValue();
            case 15:
                Intrinsics.checkNotNullParameter((File) obj, "it");
                // Keeps only regular files, dropping directories.
                return Boolean.valueOf(((File) obj).isFile());
            case 16:
                Intrinsics.checkNotNullParameter((File) obj, "it");
                File file = (File) obj;
                long length = file.length();
                // A negative length is stored as 0; the modification time is kept as reported.
                return new CacheFile(file, length < 0 ? 0L : length, file.lastModified());
            case 17:
                String clockMessage = (String) obj;
                Intrinsics.checkNotNullParameter(clockMessage, "it");
                Log.e("XhtAudioClock", clockMessage);
                return Unit.INSTANCE;
            case 18:
                Intrinsics.checkNotNullParameter((String) obj, "message");
                return Unit.INSTANCE;
            case 19:
                String failure = (String) obj;
                Intrinsics.checkNotNullParameter(failure, "failure");
                Log.e("XhtAudioPolicy", failure);
                return Unit.INSTANCE;
            case 20:
                Result resultBox = (Result) obj;
                return null;
            case 21:
                Result resultBox2 = (Result) obj;
                int requestCode = PromptRequest.code;
                return null;
            case 22:
                Result resultBox3 = (Result) obj;
                int flag = PromptFlags.flag;
                return null;
            default:
                Result resultBox4 = (Result) obj;
                int code = PromptCodes.code;
                return null;
        }
    }
}
