// Stand-in for the WebRTC library (org.webrtc), whose native code cannot load on the JVM.
package org.webrtc;

import android.graphics.SurfaceTexture;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Once init has run, counts each frame handed to onFrame as drawn and tells the render listeners;
 * release stops that.
 */
public class EglRenderer implements VideoSink {
    public interface RenderListener {
        void onFrameRendered(VideoFrame frame);
    }

    private final List<RenderListener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean initialized;
    private volatile boolean hasSurface;
    private long framesDrawn;

    public EglRenderer(String name) {
    }

    public void init(EglBase.Context context, int[] config, GlRectDrawer drawer) {
        initialized = true;
    }

    public void setLayoutAspectRatio(float ratio) {
    }

    public void addRenderListener(RenderListener listener) {
        listeners.add(listener);
    }

    public void createEglSurface(SurfaceTexture surface) {
        hasSurface = true;
    }

    public void releaseEglSurface(Runnable completion) {
        hasSurface = false;
        completion.run();
    }

    @Override
    public synchronized void onFrame(VideoFrame frame) {
        if (!initialized) return;
        framesDrawn++;
        for (RenderListener listener : listeners) listener.onFrameRendered(frame);
    }

    public void release() {
        initialized = false;
        hasSurface = false;
        listeners.clear();
    }
}
