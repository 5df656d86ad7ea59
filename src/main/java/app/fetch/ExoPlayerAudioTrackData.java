/*
 * Immutable snapshot of one audio track, located by group index and by track index within that
 * group, with label, language, selection flag, optional bitrate, sample rate, channel count and
 * codec. Value semantics come from toValueList, which equals and hashCode share.
 */
package app.fetch;

import kotlin.collections.CollectionsKt;
import java.util.List;

public final class ExoPlayerAudioTrackData {
    public final long groupIndex;
    public final long trackIndex;
    public final String label;
    public final String language;
    public final boolean isSelected;
    public final Long bitrate;
    public final Long sampleRate;
    public final Long channelCount;
    public final String codec;

    public ExoPlayerAudioTrackData(long groupIndex, long trackIndex, String label, String language, boolean isSelected, Long bitrate, Long sampleRate, Long channelCount, String codec) {
        this.groupIndex = groupIndex;
        this.trackIndex = trackIndex;
        this.label = label;
        this.language = language;
        this.isSelected = isSelected;
        this.bitrate = bitrate;
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        this.codec = codec;
    }

    /**
     * The two long indices are autoboxed first, then the remaining seven fields follow in
     * constructor order; a new field must be added here to take part in equality and hashing.
     */
    public List<Object> toValueList() {
        return CollectionsKt.listOf(new Object[]{groupIndex, trackIndex, label, language, isSelected, bitrate, sampleRate, channelCount, codec});
    }

    @Override
    public boolean equals(Object obj) {
        // Non-matching types, including null, return false before the identity shortcut.
        if (!(obj instanceof ExoPlayerAudioTrackData)) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        return d3.a_2.p(toValueList(), ((ExoPlayerAudioTrackData) obj).toValueList());
    }

    @Override
    public int hashCode() {
        return toValueList().hashCode();
    }

    @Override
    public String toString() {
        return "ExoPlayerAudioTrackData(groupIndex=" + groupIndex + ", trackIndex=" + trackIndex + ", label=" + label + ", language=" + language + ", isSelected=" + isSelected + ", bitrate=" + bitrate + ", sampleRate=" + sampleRate + ", channelCount=" + channelCount + ", codec=" + codec + ")";
    }
}
