package app.sequence;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.function.Consumer;
import app.internal.Intrinsics;
import app.lists.ListFactory;
import app.text.ElementAppender;
import app.util.EmptyList;

/**
 * Static helpers for lazy sequences. Each helper wraps its input and walks none of it, except
 * joinToString and toList, which consume the whole sequence.
 */
public abstract class SequencesKt extends SequenceUtilsBase {
    public static FilteringSequence filter(LazySequence lazySequence, Consumer consumer) {
        Intrinsics.checkNotNullParameter(lazySequence, "<this>");
        return new FilteringSequence(lazySequence, true, consumer);
    }

    public static LazySequence generateSequence(Object obj, Consumer consumer) {
        Intrinsics.checkNotNullParameter(consumer, "nextFunction");
        // SequenceSeedAction kind 0 returns obj unchanged, so obj is the seed handed to the
        // generator.
        return new TransformingSequence(new SequenceSeedAction(0, obj), consumer);
    }

    /**
     * Puts str only between elements, never before the first one. An empty sequence gives "".
     */
    public static String joinToString(LazySequence lazySequence, String str, Consumer consumer, int i) {
        try {
            // Bit 0x20 of the mask means the transform argument was left at its default.
            Consumer consumer2 = (i & 32) != 0 ? null : consumer;
            Intrinsics.checkNotNullParameter(lazySequence, "<this>");
            StringBuilder sb = new StringBuilder();
            sb.append((CharSequence) "");
            int i2 = 0;
            Iterator it = lazySequence.iterator();
            while (it.hasNext()) {
                Object obj = it.next();
                i2++;
                if (i2 > 1) {
                    sb.append((CharSequence) str);
                }
                ElementAppender.appendElement(sb, obj, consumer2);
            }
            sb.append((CharSequence) "");
            return sb.toString();
        } catch (Throwable th) {
            // Rethrows checked throwables from the transform as they are, without wrapping them.
            throw rethrow(th);
        }
    }

    public static TransformingSequence map(LazySequence lazySequence, Consumer consumer) {
        Intrinsics.checkNotNullParameter(lazySequence, "<this>");
        return new TransformingSequence(lazySequence, consumer);
    }

    /**
     * No elements gives the shared EmptyList. One element goes through listOf. Two or more are
     * copied into a new ArrayList.
     */
    public static List toList(LazySequence lazySequence) {
        Intrinsics.checkNotNullParameter(lazySequence, "<this>");
        Iterator it = lazySequence.iterator();
        if (!it.hasNext()) {
            return EmptyList.INSTANCE;
        }
        Object next = it.next();
        if (!it.hasNext()) {
            return ListFactory.listOf(next);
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
