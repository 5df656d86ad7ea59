/*
 * Static helpers over Kotlin sequences: lazy filter and map wrappers, a seed-based generator, a
 * joiner and an eager list collector. filter, map and generateSequence only build lazy sequences,
 * so no element is produced until a caller iterates. joinToString and toList consume the sequence
 * in one pass.
 */
package app.sequence;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;
import kotlin.collections.EmptyList;
import kotlin.sequences.FilteringSequence;
import kotlin.sequences.Sequence;
import kotlin.sequences.TransformingSequence;

public abstract class SequencesKt {
    public static FilteringSequence filter(Sequence lazySequence, Function1 consumer) {
        Intrinsics.checkNotNullParameter(lazySequence, "<this>");
        // The true flag keeps the elements for which the predicate returns true.
        return new FilteringSequence(lazySequence, true, consumer);
    }

    public static Sequence generateSequence(Object obj, Function1 consumer) {
        Intrinsics.checkNotNullParameter(consumer, "nextFunction");
        // obj is the seed handed to the generator: the first element, or an empty sequence when
        // it is null.
        return kotlin.sequences.SequencesKt.generateSequence(obj, consumer);
    }

    /**
     * Joins with str between elements and adds no prefix or suffix; e.g. 1, 2 and 3 with ", " give
     * 1, 2, 3, and an empty sequence gives an empty string.
     */
    public static String joinToString(Sequence lazySequence, String str, Function1 consumer, int i) {
        try {
            // Bit 0x20 of the mask means the transform argument was left at its default.
            Function1 consumer2 = (i & 32) != 0 ? null : consumer;
            Intrinsics.checkNotNullParameter(lazySequence, "<this>");
            StringBuilder sb = new StringBuilder();
            sb.append((CharSequence) "");
            int i2 = 0;
            Iterator it = lazySequence.iterator();
            while (it.hasNext()) {
                Object obj = it.next();
                i2++;
                // The separator goes before every element except the first.
                if (i2 > 1) {
                    sb.append((CharSequence) str);
                }
                StringsKt.appendElement(sb, obj, consumer2);
            }
            sb.append((CharSequence) "");
            return sb.toString();
        } catch (Throwable th) {
            // Any failure, including a checked exception from the transform, propagates unchanged.
            throw rethrow(th);
        }
    }

    public static TransformingSequence map(Sequence lazySequence, Function1 consumer) {
        Intrinsics.checkNotNullParameter(lazySequence, "<this>");
        return new TransformingSequence(lazySequence, consumer);
    }

    public static List toList(Sequence lazySequence) {
        Intrinsics.checkNotNullParameter(lazySequence, "<this>");
        Iterator it = lazySequence.iterator();
        // An empty sequence returns the shared EmptyList and one element gives a single-item list;
        // only two or more allocate an ArrayList.
        if (!it.hasNext()) {
            return EmptyList.INSTANCE;
        }
        Object next = it.next();
        if (!it.hasNext()) {
            return CollectionsKt.listOf(next);
        }
        ArrayList arrayList = new ArrayList();
        arrayList.add(next);
        while (it.hasNext()) {
            arrayList.add(it.next());
        }
        return arrayList;
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T) th;
    }
}
