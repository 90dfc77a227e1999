// Stand-in for the Linphone SDK class org.linphone.mediastream.video.AndroidVideoWindowImpl (not the real library).
// Follows the surfaces' SurfaceHolder callbacks and tells the listener when a surface is ready or
// destroyed; nothing is drawn. A surface already valid at construction or update() is reported ready then.
package org.linphone.mediastream.video;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class AndroidVideoWindowImpl {

    public interface VideoWindowListener {
        void onVideoRenderingSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface);

        void onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl vw);

        void onVideoPreviewSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface);

        void onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl vw);
    }

    private final SurfaceView renderingSurface;
    private final SurfaceView previewSurface;
    private final VideoWindowListener listener;
    private final SurfaceHolder.Callback renderingCallback;
    private final SurfaceHolder.Callback previewCallback;

    /** previewSurface may be null. */
    public AndroidVideoWindowImpl(SurfaceView renderingSurface, SurfaceView previewSurface, VideoWindowListener listener) {
        this.renderingSurface = renderingSurface;
        this.previewSurface = previewSurface;
        this.listener = listener;
        this.renderingCallback = new SurfaceCallback(true);
        this.previewCallback = new SurfaceCallback(false);
        renderingSurface.getHolder().addCallback(renderingCallback);
        if (previewSurface != null) {
            previewSurface.getHolder().addCallback(previewCallback);
        }
        update();
    }

    /** Reports again each surface that is ready now. */
    public void update() {
        if (isValid(renderingSurface)) {
            listener.onVideoRenderingSurfaceReady(this, renderingSurface);
        }
        if (previewSurface != null && isValid(previewSurface)) {
            listener.onVideoPreviewSurfaceReady(this, previewSurface);
        }
    }

    /** Stops following the surfaces. */
    public void release() {
        renderingSurface.getHolder().removeCallback(renderingCallback);
        if (previewSurface != null) {
            previewSurface.getHolder().removeCallback(previewCallback);
        }
    }

    private static boolean isValid(SurfaceView view) {
        return view.getHolder().getSurface() != null && view.getHolder().getSurface().isValid();
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {
        private final boolean rendering;

        SurfaceCallback(boolean rendering) {
            this.rendering = rendering;
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            if (rendering) {
                listener.onVideoRenderingSurfaceReady(AndroidVideoWindowImpl.this, renderingSurface);
            } else {
                listener.onVideoPreviewSurfaceReady(AndroidVideoWindowImpl.this, previewSurface);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            if (rendering) {
                listener.onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl.this);
            } else {
                listener.onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl.this);
            }
        }
    }
}
