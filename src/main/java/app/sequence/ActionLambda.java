/*
 * Packs several small single-argument callbacks into one Function1. kind picks the branch that
 * invoke runs, and payload holds the value that branch captured, so each instance does one job for
 * its whole life. The branches forward to a producer or a predicate, test SSDP candidate locations
 * against a set, post work to a Handler and store a SocketStage into a shared reference. Others
 * deliver foreground open and acceptance results through DownloadForegroundHub's maps and
 * callbacks.
 */
package app.sequence;

import app.foreground.SsdpCandidate;
import app.foreground.DownloadForegroundHub;
import app.foreground.SocketStage;
import app.foreground.ForegroundTimeoutTracker;
import app.foreground.ForegroundOpenResult;
import app.foreground.InvokeRunnable;
import app.foreground.ResultCallback;

import android.os.Handler;


import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;
import kotlin.Result;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.collections.AbstractCollection;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.collections.IndexedValue;
import kotlin.collections.MapsKt;

public final class ActionLambda implements Function1 {
    public final int kind;
    public final Object payload;

    /**
     * The caller must pair kind with a payload of the type that branch casts to; a mismatch only
     * fails with ClassCastException when invoke runs.
     */
    public ActionLambda(int i, Object obj) {
        this.kind = i;
        this.payload = obj;
    }

    @Override
    public final Object invoke(Object obj) {
        Unit unit = Unit.INSTANCE;
        switch (this.kind) {
            case 0:
                Lambda lambdaBase = (Lambda) this.payload;
                Intrinsics.checkNotNullParameter(obj, "it");
                // The argument is only null-checked and then ignored; the result is whatever the
                // stored producer returns.
                return ((Function0) lambdaBase).invoke();
            case 1:
                Function2 function2Type = (Function2) this.payload;
                IndexedValue indexedItem = (IndexedValue) obj;
                Intrinsics.checkNotNullParameter(indexedItem, "it");
                Boolean bool = (Boolean) function2Type.invoke(indexedItem.getIndex(), indexedItem.getValue());
                // Unboxing makes a null predicate result fail here instead of being returned.
                bool.booleanValue();
                return bool;
            case 2:
                LinkedHashSet linkedHashSet = (LinkedHashSet) this.payload;
                SsdpCandidate ssdpCandidate = (SsdpCandidate) obj;
                Intrinsics.checkNotNullParameter(ssdpCandidate, "it");
                // Keeps a candidate only if its location is already in the captured set.
                return Boolean.valueOf(linkedHashSet.contains(ssdpCandidate.location));
            case 3:
                Handler handler = (Handler) this.payload;
                Function0 action = (Function0) obj;
                Intrinsics.checkNotNullParameter(action, "action");
                // The action runs later on the handler's thread, not on the caller's.
                handler.post(new InvokeRunnable(action, 1));
                return unit;
            case 4:
                Ref.ObjectRef actionListener = (Ref.ObjectRef) this.payload;
                SocketStage socketStage = (SocketStage) obj;
                Intrinsics.checkNotNullParameter(socketStage, "it");
                // Last write wins: each call replaces the stage held in the shared reference.
                actionListener.element = socketStage;
                return unit;
            case 5:
                String str = (String) this.payload;
                ForegroundOpenResult foregroundOpenResult = (ForegroundOpenResult) obj;
                Intrinsics.checkNotNullParameter(foregroundOpenResult, "opened");
                Handler handler2 = DownloadForegroundHub.mainHandler;
                Map b = DownloadForegroundHub.buildOpenedInfo(foregroundOpenResult.generation, foregroundOpenResult.reason, foregroundOpenResult.accepted);
                LinkedHashMap linkedHashMap = DownloadForegroundHub.startCallbacks;
                linkedHashMap.put(str, b);
                // startCallbacks keeps insertion order, so its first key is the oldest entry;
                // trimming from the front caps it at 64, e.g. the 65th put evicts the earliest
                // key.
                while (linkedHashMap.size() > 64) {
                    Set keySet = linkedHashMap.keySet();
                    Intrinsics.checkNotNullExpressionValue(keySet, "<get-keys>(...)");
                    linkedHashMap.remove(CollectionsKt.first(keySet));
                }
                // Waiters for this key are removed before being called, so each gets the info map
                // once; with no waiters the null becomes an empty list.
                Iterable waiting = (List) DownloadForegroundHub.taskStopTimes.remove(str);
                Iterator it = (waiting == null ? EmptyList.INSTANCE : waiting).iterator();
                while (it.hasNext()) {
                    ((Function1) it.next()).invoke(b);
                }
                return unit;
            case 6:
                ResultCallback resultCallback = (ResultCallback) this.payload;
                boolean booleanValue = ((Boolean) obj).booleanValue();
                Handler handler3 = DownloadForegroundHub.mainHandler;
                // A true argument reports acknowledged and false reports stale_event, both with
                // the tracker's current generation.
                String str2 = booleanValue ? "acknowledged" : "stale_event";
                ForegroundTimeoutTracker downloadController = ForegroundTimeoutTracker.instance;
                Map d = DownloadForegroundHub.buildAcceptedInfo(ForegroundTimeoutTracker.currentState().generation, str2, booleanValue);
                Map K = MapsKt.mapOf(new Pair("acknowledged", Boolean.valueOf(booleanValue)));
                LinkedHashMap linkedHashMap2 = new LinkedHashMap(d);
                // The acknowledged entry is put last, so it overrides any entry with the same key
                // in the built map.
                linkedHashMap2.putAll(K);
                resultCallback.invoke(linkedHashMap2);
                return unit;
            case 7:
                Function1 consumer = (Function1) this.payload;
                consumer.invoke((Result) obj);
                return unit;
            default:
                // Formats one element of a collection's text form; an element that is the
                // collection itself prints as (this Collection) instead of recursing.
                return obj == ((AbstractCollection) this.payload) ? "(this Collection)" : String.valueOf(obj);
        }
    }

    /**
     * Shortcut for the kind 0 branch; the producer must be a Kotlin Lambda or the cast fails.
     */
    public ActionLambda(Function0 producer) {
        this.kind = 0;
        this.payload = (Lambda) producer;
    }
}
