/*
 * The seven gate states that ForegroundSession moves between under its lock.
 */
package app.foreground;

public enum ForegroundState2 {
	STOPPED_OPEN,
	PREPARING_START,
	STARTING,
	FOREGROUND,
	STOPPING_IDLE,
	CLOSING,
	BLOCKED
}
