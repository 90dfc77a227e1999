// Replacement for doubleClick (com.pedromassango.doubleclick, pedromassango/doubleClick): working replacement of its listener interface.
package com.pedromassango.doubleclick;

import android.view.View;

public interface DoubleClickListener {

    void onSingleClick(View view);

    void onDoubleClick(View view);
}
