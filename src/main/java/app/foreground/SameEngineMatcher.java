/*
 * Predicate that answers whether a given MethodChannel is the very instance captured at
 * construction, compared by reference and not by equals. Both classId branches run the same test,
 * and an argument that is not a channel fails the cast.
 */
package app.foreground;

import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class SameEngineMatcher implements Function1 {
	public final int classId;
	public final MethodChannel target;

	public SameEngineMatcher(MethodChannel channel, int i) {
		classId = i;
		this.target = channel;
	}

	@Override
	public final Object invoke(Object it) {
		int i = this.classId;
		MethodChannel channel = (MethodChannel) it;
		switch (i) {
			case 0:
				Intrinsics.checkNotNullParameter(channel, "it");
				return Boolean.valueOf(channel == this.target);
			default:
				Intrinsics.checkNotNullParameter(channel, "it");
				return Boolean.valueOf(channel == this.target);
		}
	}
}
