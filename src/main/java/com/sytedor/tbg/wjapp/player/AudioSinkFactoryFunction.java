/*
 * Builds the audio sink for an ExoPlayerBackend, as a three-argument function whose bound receiver
 * is that backend and whose first argument is the Context. invoke sets PCM buffering to between
 * 0.75 and 1.5 seconds and routes output through a PolicyAudioSink that wraps an AudioTrack output
 * provider. It also registers mixing matrices that fold inputs of 1 to 24 channels into mono or
 * stereo. The downmix processor and then a SampleRateAdjustingProcessor, each wrapped in a
 * ConfiguringAudioProcessor, form the sink's processor chain. The built DefaultAudioSink is
 * returned inside a ForwardingAudioSink, and every wrapper receives the backend's coreId,
 * playerInstanceId and backendInstanceId.
 */
package com.sytedor.tbg.wjapp.player;

import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.ChannelMixingAudioProcessor;
import androidx.media3.common.audio.ChannelMixingMatrix;
import androidx.media3.exoplayer.audio.AudioTrackAudioOutputProvider;
import androidx.media3.exoplayer.audio.DefaultAudioOffloadSupportProvider;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioTrackBufferSizeProvider;

import android.content.Context;

import java.io.Serializable;

import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

public final class AudioSinkFactoryFunction extends FunctionReferenceImpl implements Function3 {
    /**
     * The receiver given here becomes this.receiver, which invoke casts to ExoPlayerBackend, so
     * binding any other type fails there with a ClassCastException.
     */
    public AudioSinkFactoryFunction(int arity, Object receiver, Class owner, String name, String signature, int flags, int extraFlags) {
        super(arity, receiver, owner, name, signature, flags);
    }

    @Override
    public final Object invoke(Object contextArg, Object firstFlag, Object secondFlag) {
        Context context = (Context) contextArg;
        ((Boolean) firstFlag).getClass();
        Boolean flag = (Boolean) secondFlag;
        // A null Context throws here, before any builder is created.
        Intrinsics.checkNotNullParameter(context, "p0");
        ExoPlayerBackend backend = (ExoPlayerBackend) this.receiver;
        // Throws a NullPointerException now if the function was bound with a null receiver,
        // instead of at the first backend field read below.
        backend.getClass();
        DefaultAudioTrackBufferSizeProvider.Builder bufferBuilder = new DefaultAudioTrackBufferSizeProvider.Builder();
        // Both durations are in microseconds: 750000 is 0.75 s and 1500000 is 1.5 s of PCM audio.
        bufferBuilder.setMinPcmBufferDurationUs(750000);
        bufferBuilder.setMaxPcmBufferDurationUs(1500000);
        DefaultAudioTrackBufferSizeProvider bufferConfig = bufferBuilder.build();
        DefaultAudioSink.Builder sinkBuilder = new DefaultAudioSink.Builder(context);
        sinkBuilder.setEnableAudioOutputPlaybackParameters(true);
        AudioTrackAudioOutputProvider.Builder providerConfig = new AudioTrackAudioOutputProvider.Builder(context);
        providerConfig.setAudioOffloadSupportProvider(new DefaultAudioOffloadSupportProvider());
        // The same bufferConfig instance goes to both this provider and PolicyAudioSink below, so
        // both are given identical buffer limits.
        providerConfig.setAudioTrackBufferSizeProvider(bufferConfig);
        AudioTrackAudioOutputProvider trackProvider = providerConfig.build();
        // PolicyAudioSink, not trackProvider itself, is installed as the sink's output provider,
        // and it is handed the backend's three ids.
        sinkBuilder.setAudioOutputProvider(new PolicyAudioSink(trackProvider, bufferConfig, backend.coreId, backend.playerInstanceId, backend.backendInstanceId));

        // Register a mixing matrix for every input layout of 1 to 24 channels, down to at most stereo.
        ChannelMixingAudioProcessor mixingProcessor = new ChannelMixingAudioProcessor();
        for (int inputChannels = 1; inputChannels < 25; inputChannels++) {
            int outputChannels;
            // Inputs above stereo are folded to two outputs, while mono and stereo keep their own
            // count: 6 in gives 2 out, 1 in gives 1 out.
            if (inputChannels > 2) {
                outputChannels = 2;
            } else {
                outputChannels = inputChannels;
            }
            ChannelMixingMatrix matrix;
            // Layouts of up to six channels take fixed constant-power tables, and 7 to 24 channels
            // take the equal-weight branch below.
            if (inputChannels <= 6) {
                float[] coefficients;
                // Each table is read row by row, with one row per input channel and one entry per
                // output channel, which is the layout ChannelMixingMatrix expects.
                if (outputChannels == 1) {
                    switch (inputChannels) {
                        case 1:
                            coefficients = new float[]{1.0F};
                            break;
                        case 2:
                            coefficients = new float[]{0.7071F, 0.7071F};
                            break;
                        case 3:
                            coefficients = new float[]{0.7071F, 0.7071F, 1.0F};
                            break;
                        case 4:
                            coefficients = new float[]{0.7071F, 0.7071F, 0.5F, 0.5F};
                            break;
                        case 5:
                            coefficients = new float[]{0.7071F, 0.7071F, 1.0F, 0.5F, 0.5F};
                            break;
                        case 6:
                            coefficients = new float[]{0.7071F, 0.7071F, 1.0F, 0.7071F, 0.5F, 0.5F};
                            break;
                        default:
                            {
                                String message = ("Default constant power channel mixing coefficients for " + inputChannels +
                                        "->1 are not implemented.");
                                throw new UnsupportedOperationException(message);
                            }
                    }
                } else if (outputChannels == 2) {
                    switch (inputChannels) {
                        case 1:
                            coefficients = new float[]{0.7071F, 0.7071F};
                            break;
                        case 2:
                            // Two in and two out is the identity: input 0 feeds only output 0, and
                            // input 1 feeds only output 1.
                            coefficients = new float[]{1.0F, 0.0F, 0.0F, 1.0F};
                            break;
                        case 3:
                            coefficients = new float[]{1.0F, 0.0F, 0.0F, 1.0F, 0.7071F, 0.7071F};
                            break;
                        case 4:
                            coefficients = new float[]{1.0F, 0.0F, 0.0F, 1.0F, 0.7071F, 0.0F, 0.0F, 0.7071F};
                            break;
                        case 5:
                            coefficients = new float[]{1.0F, 0.0F, 0.0F, 1.0F, 0.7071F, 0.7071F, 0.7071F, 0.0F, 0.0F, 0.7071F};
                            break;
                        case 6:
                            // Trace for 6 to 2: rows 1 and 2 pass straight to left and right. Row
                            // 3 goes to both at 0.7071 and row 4 to both at 0.5. Rows 5 and 6 go
                            // only to left and only to right, at 0.7071.
                            coefficients = new float[]{1.0F, 0.0F, 0.0F, 1.0F, 0.7071F, 0.7071F, 0.5F, 0.5F, 0.7071F, 0.0F, 0.0F,
                                    0.7071F};
                            break;
                        default:
                            {
                                String message = ("Default constant power channel mixing coefficients for " + inputChannels +
                                        "->2 are not implemented.");
                                throw new UnsupportedOperationException(message);
                            }
                    }
                } else {
                    if (inputChannels != outputChannels) {
                        String message = "Default constant power channel mixing coefficients for " + inputChannels + "->" + outputChannels
                                + " are not implemented.";
                        throw new UnsupportedOperationException(message);
                    }
                    coefficients = new float[outputChannels * outputChannels];
                    for (int channel = 0; channel < outputChannels; channel++) {
                        coefficients[outputChannels * channel + channel] = 1.0F;
                    }
                }
                matrix = new ChannelMixingMatrix(inputChannels, outputChannels, coefficients);
            } else {
                // For 7 to 24 inputs every coefficient is 1/n, so each output is the plain mean of
                // all inputs: 8 inputs give 16 entries of 0.125, and each stereo side is their
                // average.
                float weight = 1.0F / inputChannels;
                int size = inputChannels * outputChannels;
                float[] coefficients = new float[size];
                for (int index = 0; index < size; index++) {
                    coefficients[index] = weight;
                }
                matrix = new ChannelMixingMatrix(inputChannels, outputChannels, coefficients);
            }
            int matrixInputChannels = matrix.getInputChannelCount();
            // The processor keeps one matrix per input channel count, so each pass adds the matrix
            // that an input with that many channels uses once the processor is configured.
            mixingProcessor.putChannelMixingMatrix(matrix);
        }

        ConfiguringAudioProcessor downmix = new ConfiguringAudioProcessor("downmix", mixingProcessor, backend.coreId, backend.playerInstanceId, backend.backendInstanceId);
        SampleRateAdjustingProcessor resampler = new SampleRateAdjustingProcessor();
        // Downmix comes first in the array, so resampling works on the already mixed-down
        // channels.
        AudioProcessor[] processors = {downmix, new ConfiguringAudioProcessor("resample", resampler, backend.coreId, backend.playerInstanceId, backend.backendInstanceId)};
        sinkBuilder.setAudioProcessorChain(new DefaultAudioSink.DefaultAudioProcessorChain(processors));
        DefaultAudioSink audioSink = sinkBuilder.build();
        // Callers receive the ForwardingAudioSink wrapper around the built sink, tagged with the
        // same three backend ids.
        return new ForwardingAudioSink(audioSink, backend.coreId, backend.playerInstanceId, backend.backendInstanceId);
    }
}
