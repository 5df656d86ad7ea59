package app.sequence;

import java.util.Iterator;

import app.function.Consumer;
import app.marker.ReadOnlyMarker;

/**
 * Read-only iterator that applies the sequence's transformer lazily, one element at a time.
 */
public final class MappingIterator implements Iterator, ReadOnlyMarker {
    public final Iterator iterator;
    public final TransformingSequence sequence;

    public MappingIterator(TransformingSequence transformingSequence) {
        this.sequence = transformingSequence;
        this.iterator = ((LazySequence) transformingSequence.sequence).iterator();
    }

    @Override
    public final boolean hasNext() {
        return this.iterator.hasNext();
    }

    @Override
    public final Object next() {
        // The transformer runs on each call. hasNext never invokes it.
        return ((Consumer) this.sequence.transformer).invoke(this.iterator.next());
    }

    @Override
    public final void remove() {
        // Always throws. Removal is never supported.
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
