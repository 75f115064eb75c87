/*
 * Maps a video of known pixel size into a viewport by letterbox fitting, then applies a zoom held
 * between 1 and 5 and a pan offset measured from the centered position. Every size, zoom or pan
 * change goes through clampPan. Along an axis where the zoomed content is larger than the
 * viewport, its edges can never be dragged inside the viewport; where it is smaller, it stays
 * centered.
 */
package com.obsarel.smartclassroom.teacher;

/** Pure viewport geometry used by teacher video zoom/pan; no Android or media classes here. */
public final class VideoViewportTransform {
    private double width;
    private double height;
    private double videoWidth;
    private double videoHeight;
    private double scale = 1.0;
    private double panX;
    private double panY;

    public void setViewport(double width, double height) {
        if (!finite(width) || !finite(height) || width <= 0 || height <= 0) return;
        this.width = width;
        this.height = height;
        clampPan();
    }
    public void setVideoSize(int sourceWidth, int sourceHeight) {
        // Repeating the current size returns early, so zoom and pan survive repeated size reports;
        // only a real change resets them.
        if (sourceWidth <= 0 || sourceHeight <= 0 || (videoWidth == sourceWidth && videoHeight == sourceHeight)) return;
        videoWidth = sourceWidth;
        videoHeight = sourceHeight;
        reset();
    }
    public void reset() { scale = 1.0; panX = 0.0; panY = 0.0; }
    public void zoomBy(double factor, double focusX, double focusY) {
        if (!finite(factor) || factor <= 0 || !finite(focusX) || !finite(focusY)) return;
        // Example: viewport 1000x500, video 1920x1080, scale 1, factor 2, focus (750,250). next is
        // 2 and centerOffsetX is 250, so panX becomes 0*2 + (1-2)*250 = -250, keeping the point
        // under the focus fixed on screen.
        double next = Math.max(1.0, Math.min(5.0, scale * factor));
        double ratio = next / scale;
        double centerOffsetX = focusX - width / 2.0;
        double centerOffsetY = focusY - height / 2.0;
        panX = (panX * ratio) + ((1.0 - ratio) * centerOffsetX);
        panY = (panY * ratio) + ((1.0 - ratio) * centerOffsetY);
        scale = next;
        clampPan();
    }
    public void panBy(double deltaX, double deltaY) {
        // At scale 1 or below, the clamp would force any pan back to zero anyway.
        if (!finite(deltaX) || !finite(deltaY) || scale <= 1.0) return;
        panX += deltaX;
        panY += deltaY;
        clampPan();
    }
    private double fit() {
        // Before a video size is known this returns 0, so the content has zero size and
        // scaleX/scaleY fall back to 1.
        if (videoWidth <= 0 || videoHeight <= 0) return 0.0;
        // With the example sizes, fit is min(0.521, 0.463) = 0.463, giving about 889x500 content
        // at scale 1 and left() = 55.6.
        return Math.min(width / videoWidth, height / videoHeight);
    }
    public double contentWidth() { return videoWidth * fit() * scale; }
    public double contentHeight() { return videoHeight * fit() * scale; }
    public double left() { return (width - contentWidth()) / 2.0 + panX; }
    public double top() { return (height - contentHeight()) / 2.0 + panY; }
    public double scaleX() { return width > 0 && videoWidth > 0 ? contentWidth() / width : 1.0; }
    public double scaleY() { return height > 0 && videoHeight > 0 ? contentHeight() / height : 1.0; }

    public double scale() { return scale; }

    private void clampPan() {
        // At scale 2 in the example the content is about 1778 wide, so panX may range over plus or
        // minus 389.
        double maximumX = Math.max(0.0, (contentWidth() - width) / 2.0);
        double maximumY = Math.max(0.0, (contentHeight() - height) / 2.0);
        panX = Math.max(-maximumX, Math.min(maximumX, panX));
        panY = Math.max(-maximumY, Math.min(maximumY, panY));
    }

    private static boolean finite(double value) { return !Double.isNaN(value) && !Double.isInfinite(value); }
}
