/*
 * Immutable value describing one audio track: string id and label, language, a selected flag,
 * optional bitrate, sample rate and channel count, and codec. Equality, hashing and the value list
 * all go through toValueList, so fields are compared in declaration order.
 */
package app.fetch;

import kotlin.collections.CollectionsKt;
import java.util.List;

public final class AudioTrackMessage {
    public final String id;
    public final String label;
    public final String language;
    public final boolean isSelected;
    public final Long bitrate;
    public final Long sampleRate;
    public final Long channelCount;
    public final String codec;

    public AudioTrackMessage(String id, String label, String language, boolean isSelected, Long bitrate, Long sampleRate, Long channelCount, String codec) {
        this.id = id;
        this.label = label;
        this.language = language;
        this.isSelected = isSelected;
        this.bitrate = bitrate;
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        this.codec = codec;
    }

    /**
     * Packs all eight fields in constructor order with isSelected boxed; a new field must be added
     * here or equals and hashCode will ignore it.
     */
    public List<Object> toValueList() {
        return CollectionsKt.listOf(new Object[]{id, label, language, isSelected, bitrate, sampleRate, channelCount, codec});
    }

    /**
     * The type check comes before the identity check, so null and other classes return false at
     * once.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof AudioTrackMessage)) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        return d3.a_2.p(toValueList(), ((AudioTrackMessage) obj).toValueList());
    }

    @Override
    public int hashCode() {
        return toValueList().hashCode();
    }

    @Override
    public String toString() {
        return "AudioTrackMessage(id=" + id + ", label=" + label + ", language=" + language + ", isSelected=" + isSelected + ", bitrate=" + bitrate + ", sampleRate=" + sampleRate + ", channelCount=" + channelCount + ", codec=" + codec + ")";
    }
}
