/*
 * Adapts a TransformingSequence to Iterable for for-each loops; each iterator() call builds a new
 * MappingIterator over the sequence.
 */
package app.sequence;

import java.util.Iterator;

import kotlin.jvm.internal.markers.KMappedMarker;
import kotlin.sequences.TransformingSequence;

public final class SequenceIterable implements Iterable, KMappedMarker {
    public final TransformingSequence sequence;

    public SequenceIterable(TransformingSequence sequence) {
        this.sequence = sequence;
    }

    @Override
    public final Iterator iterator() {
        return new MappingIterator(this.sequence);
    }
}
