package app.sequence;

import java.util.Iterator;

import kotlin.sequences.DropTakeSequence;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import kotlin.sequences.SubSequence;
import kotlin.sequences.TakeSequence;

public final class ConstrainedSequence implements Sequence, DropTakeSequence {
    public final Sequence sequence;

    public ConstrainedSequence(Sequence lazySequence) {
        this.sequence = lazySequence;
    }

    // Only the first four elements of the wrapped sequence are ever visible.
    @Override
    public final Sequence drop(int i) {
        // drop(1) yields the elements at indexes 1 to 3. Dropping 4 or more yields the empty
        // sequence.
        return i >= 4 ? SequencesKt.emptySequence() : new SubSequence(this.sequence, i, 4);
    }

    @Override
    public final Iterator iterator() {
        return new TakeSequence(this.sequence, 4).iterator();
    }

    @Override
    public final Sequence take(int i) {
        // Already limited to four, so a count of four or more returns the sequence as is.
        return i >= 4 ? this : new TakeSequence(this.sequence, i);
    }
}
