// Stand-in for TouchImageView (com.ortiz.touchview, MikeOrtiz/TouchImageView): a plain stand-in, an ImageView without pinch zoom or pan.
package com.ortiz.touchview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TouchImageView extends ImageView {

    public TouchImageView(Context context) {
        super(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
