// Stand-in for the WebRTC library (org.webrtc), whose native code cannot load on the JVM.
package org.webrtc;

public final class DefaultVideoEncoderFactory {
    public DefaultVideoEncoderFactory(EglBase.Context context, boolean intelVp8, boolean h264HighProfile) {
    }
}
