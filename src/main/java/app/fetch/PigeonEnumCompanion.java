package app.fetch;

/**
 * The app's merged companion of the video_player pigeon enums (an R8 class merge). Kind 15:
 * PlayerState, kind 16: StreamingProtocol; ofRaw gives the constant with that code, or null.
 */
public final class PigeonEnumCompanion {
    public final int kind;

    public PigeonEnumCompanion(int kind) {
        this.kind = kind;
    }

    public Object ofRaw(int raw) {
        Object[] values = kind == 15 ? PlayerState.values() : StreamingProtocol.values();
        for (Object value : values) {
            int code = kind == 15 ? ((PlayerState) value).code : ((StreamingProtocol) value).code;
            if (code == raw) {
                return value;
            }
        }
        return null;
    }
}
