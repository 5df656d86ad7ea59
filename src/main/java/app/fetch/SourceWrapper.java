/*
 * Holds one SourceHandle in a final field.
 */
package app.fetch;

import source.SourceHandle;

public final class SourceWrapper {
    public final SourceHandle source;

    public SourceWrapper(SourceHandle sourceHandle) {
        this.source = sourceHandle;
    }
}
