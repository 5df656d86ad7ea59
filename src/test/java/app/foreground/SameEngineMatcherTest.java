package app.foreground;

import static org.junit.Assert.assertEquals;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Arrays;

import kotlin.collections.CollectionsKt;
import org.junit.Test;

/**
 * The list of main-engine "x0.i0" channels drops only the very channel it is asked to drop, in
 * setup and in teardown alike: another activity's channel under the same name stays registered.
 */
public class SameEngineMatcherTest {

    @Test
    public void removesOnlyTheSameChannelInstanceInBothKinds() {
        MethodChannel mine = new MethodChannel(null, "x0.i0");
        MethodChannel other = new MethodChannel(null, "x0.i0");
        for (int kind = 0; kind <= 1; kind++) {
            ArrayList<MethodChannel> channels = new ArrayList<>(Arrays.asList(other, mine, other, mine));
            CollectionsKt.removeAll(channels, new SameEngineMatcher(mine, kind));
            assertEquals("kind " + kind, Arrays.asList(other, other), channels);
        }
    }
}
