/*
 * Immutable outcome of a foreground open: whether it was accepted, the generation it applies to,
 * and a reason, compared field by field.
 */
package app.foreground;

public final class ForegroundOpenResult {
	public final boolean accepted;
	public final long generation;

	public final String reason;

	/**
	 * The constructor order is generation, reason, accepted, which differs from the field order,
	 * so positional calls must follow this signature.
	 */
	public ForegroundOpenResult(long generation, String reason, boolean accepted) {
		this.accepted = accepted;
		this.generation = generation;
		this.reason = reason;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof ForegroundOpenResult)) return false;
		ForegroundOpenResult that = (ForegroundOpenResult) o;
		return accepted == that.accepted && generation == that.generation && reason.equals(that.reason);
	}

	@Override
	public int hashCode() {
		int result = Boolean.hashCode(accepted);
		result = 31 * result + Long.hashCode(generation);
		result = 31 * result + reason.hashCode();
		return result;
	}

	@Override
	public String toString() {
		return "XhtDownloadForegroundOpenResult(accepted=" + accepted + ", generation=" + generation + ", reason=" + reason + ")";
	}
}
