/*
 * Read-only iterator that forwards hasNext and next to the iterator of a TransformingSequence, so
 * each element comes out already mapped; that iterator is created once, at construction.
 */
package app.sequence;

import java.util.Iterator;

import kotlin.jvm.internal.markers.KMappedMarker;
import kotlin.sequences.TransformingSequence;

public final class MappingIterator implements Iterator, KMappedMarker {
    public final Iterator iterator;
    public final TransformingSequence sequence;

    public MappingIterator(TransformingSequence transformingSequence) {
        this.sequence = transformingSequence;
        this.iterator = transformingSequence.iterator();
    }

    @Override
    public final boolean hasNext() {
        return this.iterator.hasNext();
    }

    @Override
    public final Object next() {
        return this.iterator.next();
    }

    @Override
    public final void remove() {
        // Removal is always rejected, keeping the view read-only.
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
