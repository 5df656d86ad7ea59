package app.prompt;

/**
 * Holder whose class initialisation MappingLambda kinds 21 to 23 trigger before they return, as
 * the plugin's pigeon reply callbacks do. What the build's original holder carried is not known;
 * only the static field that the callbacks read is kept.
 */
public final class PromptRequest {
    public static int code;

    private PromptRequest() {}
}
