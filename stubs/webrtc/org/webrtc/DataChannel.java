// Stand-in for the WebRTC library (org.webrtc), whose native code cannot load on the JVM.
package org.webrtc;

public final class DataChannel {
}
