package app.sequence;

import java.util.Iterator;

import app.iteration.TransformingSequenceIterator;
import app.marker.ReadOnlyMarker;

/**
 * Each iterator() call starts a fresh traversal of the wrapped sequence.
 */
public final class SequenceIterable implements Iterable, ReadOnlyMarker {
    public final TransformingSequence sequence;

    public SequenceIterable(TransformingSequence sequence) {
        this.sequence = sequence;
    }

    @Override
    public final Iterator iterator() {
        return new TransformingSequenceIterator(this.sequence);
    }
}
