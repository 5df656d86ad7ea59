package support;

import androidx.media3.common.MimeTypes;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import app.sequence.MappingLambda;

import com.sytedor.tbg.wjapp.player.DecoderPreference;
import com.sytedor.tbg.wjapp.player.DecoderType;
import com.sytedor.tbg.wjapp.player.ExoVideoDecoderCandidate;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.collections.CollectionsKt;
import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.functions.Function1;

/**
 * Two parts of the exo backend under one name (as the app's build merged them); kind tells which.
 * Kind 0 is the session's codec selector: for video it orders the platform's decoders hardware
 * first (then unknown, then software, each in platform order) under HARDWARE_PREFERRED, and keeps
 * only the software ones under SOFTWARE_ONLY; it records every decoder's type by name, which
 * DecoderTrackingListener reads when a decoder starts, and hands its ordering to the diagnostics
 * listener. Kind 1 is the source bundle MediaSources.createSourceBundle returns.
 */
public final class Components implements MediaCodecSelector {
    public final int kind;
    public final DecoderPreference preference;
    public final Function1 diagnostics;
    public final ConcurrentHashMap decoderTypes = new ConcurrentHashMap();
    public final Object sourceFactory;
    public final Object audioComponent;
    public final Object requestGate;
    public final Object cacheLease;

    public Components(DecoderPreference preference, Function1 diagnostics) {
        this.kind = 0;
        this.preference = preference;
        this.diagnostics = diagnostics;
        this.sourceFactory = null;
        this.audioComponent = null;
        this.requestGate = null;
        this.cacheLease = null;
    }

    public Components(Object sourceFactory, Object audioComponent, Object requestGate, Object cacheLease) {
        this.kind = 1;
        this.preference = null;
        this.diagnostics = null;
        this.sourceFactory = sourceFactory;
        this.audioComponent = audioComponent;
        this.requestGate = requestGate;
        this.cacheLease = cacheLease;
    }

    @Override
    public List<MediaCodecInfo> getDecoderInfos(String mimeType, boolean requiresSecureDecoder,
            boolean requiresTunnelingDecoder) throws MediaCodecUtil.DecoderQueryException {
        List<MediaCodecInfo> infos = MediaCodecSelector.DEFAULT.getDecoderInfos(mimeType, requiresSecureDecoder,
                requiresTunnelingDecoder);
        if (!MimeTypes.isVideo(mimeType)) {
            return infos;
        }
        ArrayList<ExoVideoDecoderCandidate> candidates = new ArrayList<>();
        for (int i = 0; i < infos.size(); i++) {
            MediaCodecInfo info = infos.get(i);
            ExoVideoDecoderCandidate candidate = new ExoVideoDecoderCandidate(i, info.name, info.hardwareAccelerated,
                    info.softwareOnly);
            decoderTypes.put(info.name, candidate.supportLevel());
            if (preference != DecoderPreference.SOFTWARE_ONLY || candidate.supportLevel() == DecoderType.SOFTWARE) {
                candidates.add(candidate);
            }
        }
        List<ExoVideoDecoderCandidate> ordered = CollectionsKt.sortedWith(candidates,
                ComparisonsKt.compareBy(new MappingLambda(12), new MappingLambda(13)));
        diagnostics.invoke("decoders mime=" + mimeType + " preference=" + preference + " order="
                + CollectionsKt.joinToString(ordered, ",", "", "", -1, "...", new MappingLambda(11)));
        ArrayList<MediaCodecInfo> result = new ArrayList<>(ordered.size());
        for (ExoVideoDecoderCandidate candidate : ordered) {
            result.add(infos.get(candidate.originalIndex));
        }
        return result;
    }
}
