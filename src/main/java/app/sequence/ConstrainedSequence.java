package app.sequence;

import java.util.Iterator;

public final class ConstrainedSequence implements LazySequence, DropTakeSequence {
    public final LazySequence sequence;

    public ConstrainedSequence(LazySequence lazySequence) {
        this.sequence = lazySequence;
    }

    // Only the first four elements of the wrapped sequence are ever visible.
    @Override
    public final LazySequence drop(int i) {
        // drop(1) yields the elements at indexes 1 to 3. Dropping 4 or more yields the empty
        // sequence.
        return i >= 4 ? EmptySequence.INSTANCE : new SubSequence(this.sequence, i, 4);
    }

    @Override
    public final Iterator iterator() {
        return new SequenceIterator(this);
    }

    @Override
    public final LazySequence take() {
        // Already limited, so the sequence is returned as is.
        return this;
    }
}
