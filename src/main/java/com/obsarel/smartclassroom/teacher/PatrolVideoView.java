/*
 * Draws a WebRTC video track into a TextureView through an EglRenderer, with pinch zoom, drag pan,
 * double-tap reset and a single-tap callback. Frames reach onFrame on the caller's thread and go
 * straight to the renderer. Size changes are posted to the UI thread, where the
 * VideoViewportTransform is updated and applied as the view matrix. The EGL surface is created by
 * whichever of init or onSurfaceTextureAvailable happens second, and release ends everything once.
 */
package com.obsarel.smartclassroom.teacher;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.webrtc.EglBase;
import org.webrtc.EglRenderer;
import org.webrtc.GlRectDrawer;
import org.webrtc.RendererCommon;
import org.webrtc.ThreadUtils;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

public final class PatrolVideoView extends TextureView implements TextureView.SurfaceTextureListener, VideoSink {
    public interface ZoomListener {
        void changed(double scale);
    }

    private final EglRenderer renderer = new EglRenderer("PatrolVideo");
    private final VideoViewportTransform transform = new VideoViewportTransform();
    private final ScaleGestureDetector scaling;
    private final GestureDetector gestures;
    /**
     * Set once by release. It is checked everywhere, so late frames, posted work and touches after
     * release do nothing.
     */
    private final AtomicBoolean released = new AtomicBoolean();
    /**
     * Guards onFirstFrameRendered so that it fires at most once per view.
     */
    private final AtomicBoolean firstFrame = new AtomicBoolean();
    private volatile boolean initialized;
    private volatile int frameWidth;
    private volatile int frameHeight;
    private RendererCommon.RendererEvents events;
    private ZoomListener zoomListener;
    private Runnable singleTap;

    public PatrolVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOpaque(false);
        setSurfaceTextureListener(this);
        scaling = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                transform.zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                applyTransform();
                return true;
            }
        });
        // Quick scale is off, so a double tap only resets zoom instead of starting a tap-and-drag
        // zoom.
        scaling.setQuickScaleEnabled(false);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event is needed for the detector to report the scroll and tap
                // events that follow.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                performClick();
                if (singleTap != null) singleTap.run();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                resetZoom();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent start, MotionEvent end, float dx, float dy) {
                if (!scaling.isInProgress() && end != null && end.getPointerCount() == 1) {
                    // GestureDetector distances are previous minus current position, so they are
                    // negated to move the picture with the finger. Panning is skipped while
                    // pinching or with more than one finger.
                    transform.panBy(-dx, -dy);
                    applyTransform();
                }
                return true;
            }
        });
    }

    public void init(EglBase.Context context, RendererCommon.RendererEvents rendererEvents) {
        events = rendererEvents;
        renderer.init(context, EglBase.CONFIG_PLAIN, new GlRectDrawer());
        initialized = true;
        // A value of 0 turns off EglRenderer's cropping to a layout aspect ratio, so the whole
        // frame is drawn and fitting is left to the view matrix.
        renderer.setLayoutAspectRatio(0);
        renderer.addRenderListener(unused -> {
            if (!released.get() && firstFrame.compareAndSet(false, true) && events != null)
                events.onFirstFrameRendered();
        });
        // Covers the case where the texture became available before init, when
        // onSurfaceTextureAvailable skipped it.
        if (isAvailable()) renderer.createEglSurface(getSurfaceTexture());
    }

    public void setSingleTap(Runnable tap) {
        singleTap = tap;
    }

    public void setZoomListener(ZoomListener listener) {
        zoomListener = listener;
    }

    public void resetZoom() {
        transform.reset();
        applyTransform();
    }

    public int frameWidth() {
        return frameWidth;
    }

    public int frameHeight() {
        return frameHeight;
    }

    private void applyTransform() {
        // Skipped until the view has a size; onSizeChanged calls this again once it does.
        if (released.get() || getWidth() <= 0 || getHeight() <= 0) return;
        Matrix matrix = new Matrix();
        matrix.setScale((float) transform.scaleX(), (float) transform.scaleY());
        matrix.postTranslate((float) transform.left(), (float) transform.top());
        setTransform(matrix);
        if (zoomListener != null) zoomListener.changed(transform.scale());
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        transform.setViewport(width, height);
        applyTransform();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (released.get()) return false;
        // Stops a scrolling parent from taking over the gesture in the middle of a pinch or pan.
        getParent().requestDisallowInterceptTouchEvent(true);
        scaling.onTouchEvent(event);
        gestures.onTouchEvent(event);
        return true;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    @Override
    public void onFrame(final VideoFrame frame) {
        if (!initialized || released.get()) return;
        final int width = frame.getRotatedWidth(), height = frame.getRotatedHeight(),
                rotation = frame.getRotation();
        // Only a size change triggers the posted update. The transform gets the rotated size,
        // while the listener gets the buffer's unrotated size plus rotation.
        if (width != frameWidth || height != frameHeight) {
            frameWidth = width;
            frameHeight = height;
            final int codedWidth = frame.getBuffer().getWidth(), codedHeight = frame.getBuffer().getHeight();
            // Posted because the transform and setTransform must be touched on the UI thread.
            post(() -> {
                if (released.get()) return;
                transform.setVideoSize(width, height);
                applyTransform();
                if (events != null)
                    events.onFrameResolutionChanged(codedWidth, codedHeight, rotation);
            });
        }
        renderer.onFrame(frame);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        if (initialized && !released.get()) renderer.createEglSurface(surface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture s, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        CountDownLatch latch = new CountDownLatch(1);
        renderer.releaseEglSurface(latch::countDown);
        // Waits until the renderer has dropped the surface, since returning true lets the
        // TextureView release it right away.
        ThreadUtils.awaitUninterruptibly(latch);
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    public void release() {
        if (released.compareAndSet(false, true)) renderer.release();
    }
}
