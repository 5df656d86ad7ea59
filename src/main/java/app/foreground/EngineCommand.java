package app.foreground;

/**
 * One visibility event for VisibilityTracker.applyEvent: ResumeState, PauseEvent, DestroyRequest,
 * EligibilityChanged or ConfirmBackgroundCommand.
 */
public interface EngineCommand {
}
