/*
 * EngineCommand value that carries one epoch; two commands are equal exactly when their epochs
 * match, and hashCode uses Long.hashCode so equal commands share a hash.
 */
package app.foreground;

public final class ConfirmBackgroundCommand implements EngineCommand {
	public final long epoch;

	public ConfirmBackgroundCommand(long epoch) {
		this.epoch = epoch;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof ConfirmBackgroundCommand)) {
			return false;
		}
		ConfirmBackgroundCommand that = (ConfirmBackgroundCommand) other;
		return epoch == that.epoch;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(epoch);
	}

	@Override
	public String toString() {
		return "ConfirmBackground(epoch=" + epoch + ")";
	}
}
