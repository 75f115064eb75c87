// Stand-in for the WebRTC library (org.webrtc), whose native code cannot load on the JVM.
package org.webrtc;

/** Holds no GL state: the stand-in draws nothing. */
public final class EglBase {
    public static final int[] CONFIG_PLAIN = {};

    public interface Context {
    }

    private final Context context = new Context() {
    };

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    public void release() {
    }
}
