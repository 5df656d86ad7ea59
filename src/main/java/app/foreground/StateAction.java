/*
 * Runs one of two deferred actions, chosen by constructor. The token form delivers a CastBridge
 * result for one request token, and the player form only reads the video output's last timestamp
 * and returns Unit.
 */
package app.foreground;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class StateAction implements Function0 {
	public final int classId;
	public final Object target;
	public final boolean result;

	public StateAction(String token, boolean result) {
		this.classId = 0;
		this.target = token;
		this.result = result;
	}

	public StateAction(boolean result, com.sytedor.tbg.wjapp.player.ExoPlayerVideoOutput output, String tag) {
		this.classId = 1;
		this.result = result;
		this.target = output;
	}

	@Override
	public final Object invoke() {
		int i = classId;
		Unit unit = Unit.INSTANCE;
		switch (i) {
			case 0: {
				String str = (String) this.target;
				if (Intrinsics.areEqual(CastBridge.activeRequestToken, str)) {
					// Success needs a true result, a non-empty token and an active device name
					// equal to the token; e.g. token a with device a delivers true, and with
					// device b delivers false.
					boolean z = this.result && str.length() > 0 && str.equals(CastBridge.activeDeviceName);
					CastBridge.deliverResult(z);
					// On failure the device name is cleared only if it equals this token, so
					// another device's name stays.
					if (!z && Intrinsics.areEqual(CastBridge.activeDeviceName, str)) {
						CastBridge.activeDeviceName = null;
					}
				}
				return unit;
			}
			default: {
				com.sytedor.tbg.wjapp.player.ExoPlayerVideoOutput exoPlayerVideoOutput = (com.sytedor.tbg.wjapp.player.ExoPlayerVideoOutput) this.target;
				if (this.result) {
					long timestamp = exoPlayerVideoOutput.lastTimestamp;
				}
				return unit;
			}
		}
	}
}
