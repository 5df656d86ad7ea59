package app.foreground;

/**
 * True only for the identical channel instance, by reference. Both classId values behave the same.
 */
public final class SameEngineMatcher implements w2.l_2 {
	public final int classId;
	public final Y1.o_2 target;

	public SameEngineMatcher(Y1.o_2 channel, int i) {
		classId = i;
		this.target = channel;
	}

	@Override
	public final Object invoke(Object it) {
		int i = this.classId;
		Y1.o_2 channel = (Y1.o_2) it;
		switch (i) {
			case 0:
				x2.g_2.e(channel, "it");
				return Boolean.valueOf(channel == this.target);
			default:
				x2.g_2.e(channel, "it");
				return Boolean.valueOf(channel == this.target);
		}
	}
}
