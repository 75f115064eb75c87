// Stand-in for the WebRTC library (org.webrtc), whose native code cannot load on the JVM.
package org.webrtc;

public final class AudioTrack extends MediaStreamTrack {
    private volatile double volume = 1;

    public void setVolume(double volume) {
        this.volume = volume;
    }
}
