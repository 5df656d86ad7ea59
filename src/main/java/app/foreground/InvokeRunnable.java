package app.foreground;

/**
 * Every classId runs the action exactly once on the running thread, so the id changes nothing
 * here.
 */
public final class InvokeRunnable implements Runnable {
	public final w2.a_2 action;
	public final int classId;

	public InvokeRunnable(w2.a_2 action, int i) {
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
