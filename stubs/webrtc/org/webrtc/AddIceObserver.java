// Stand-in for the WebRTC library (org.webrtc), whose native code cannot load on the JVM.
package org.webrtc;

public interface AddIceObserver {
    void onAddSuccess();

    void onAddFailure(String error);
}
