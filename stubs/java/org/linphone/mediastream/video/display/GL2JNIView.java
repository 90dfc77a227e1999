// Stand-in for the Linphone SDK view org.linphone.mediastream.video.display.GL2JNIView (not the real library).
// A plain SurfaceView (the real one renders with OpenGL), so layouts can inflate it.
package org.linphone.mediastream.video.display;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class GL2JNIView extends SurfaceView {

    public GL2JNIView(Context context) {
        super(context);
    }

    public GL2JNIView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
