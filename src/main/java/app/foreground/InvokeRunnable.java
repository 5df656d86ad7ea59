/*
 * Runnable wrapper that invokes a Function0 when run; every classId branch, including the default,
 * makes the same single call, so the id does not change behaviour.
 */
package app.foreground;

import kotlin.jvm.functions.Function0;

public final class InvokeRunnable implements Runnable {
	public final Function0 action;
	public final int classId;

	public InvokeRunnable(Function0 action, int i) {
		this.classId = i;
		this.action = action;
	}

	@Override
	public final void run() {
		switch (this.classId) {
			case 0:
				this.action.invoke();
				break;
			case 1:
				this.action.invoke();
				break;
			case 2:
				this.action.invoke();
				break;
			default:
				this.action.invoke();
				break;
		}
	}
}
