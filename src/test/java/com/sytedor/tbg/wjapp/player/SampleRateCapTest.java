/*
 * Checks that SampleRateAdjustingProcessor, configured with stereo 16-bit PCM, reports 48000 as
 * the output rate for any input above 48000 Hz and passes lower rates through. It must be active
 * only when it caps. Each case configures the processor separately, and one case reconfigures a
 * single processor from 96000 down to 44100.
 */
package com.sytedor.tbg.wjapp.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import androidx.media3.common.C;
import androidx.media3.common.audio.AudioProcessor;
import org.junit.Test;

/** The exo audio chain's resample step caps PCM above 48 kHz at 48 kHz and leaves the rest alone. */
public class SampleRateCapTest {

    private static AudioProcessor.AudioFormat configure(int sampleRate) throws Exception {
        SampleRateAdjustingProcessor processor = new SampleRateAdjustingProcessor();
        AudioProcessor.AudioFormat output =
                processor.configure(new AudioProcessor.AudioFormat(sampleRate, 2, C.ENCODING_PCM_16BIT));
        // The processor must be active exactly when the rate exceeds 48000. So 48001 switches it
        // on, while 48000 leaves it off.
        assertEquals(sampleRate > 48000, processor.isActive());
        return output;
    }

    @Test
    public void ratesAbove48kHzAreResampledTo48kHz() throws Exception {
        assertEquals(48000, configure(96000).sampleRate);
        assertEquals(48000, configure(48001).sampleRate);
    }

    @Test
    public void ratesUpTo48kHzPassUnchanged() throws Exception {
        assertEquals(48000, configure(48000).sampleRate);
        assertEquals(44100, configure(44100).sampleRate);
    }

    @Test
    public void aLaterLowerRateIsNotCappedByAnEarlierOne() throws Exception {
        SampleRateAdjustingProcessor processor = new SampleRateAdjustingProcessor();
        // The earlier 96 kHz configuration must not stick: at 44100 the processor reports 44100
        // and turns inactive.
        processor.configure(new AudioProcessor.AudioFormat(96000, 2, C.ENCODING_PCM_16BIT));
        assertEquals(44100,
                processor.configure(new AudioProcessor.AudioFormat(44100, 2, C.ENCODING_PCM_16BIT)).sampleRate);
        assertFalse(processor.isActive());
    }
}
