package math;

import android.opengl.GLES20;
import android.util.Log;

/**
 * GL helper of the exo video output.
 */
public final class RoundingUtils {
    private RoundingUtils() {
    }

    /** Compiles one shader of the given type; 0 when GL gives no shader or compiling fails. */
    public static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        if (shader == 0) {
            return 0;
        }
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e("ExoPlayerVideoOutput", "shader compile failed: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }
}
