// Replacement for PickerView (top.defaults.view, duanhong169/PickerView): a small working picker view that shows the selected item between its neighbours and moves the selection by a vertical drag or a tap above or below the centre; no fling animation.
package top.defaults.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

public class PickerView extends View {

    /** An item that the picker shows by its text. */
    public interface PickerItem {
        String getText();
    }

    /** Supplies the picker's items, indexed 0 until getItemCount(). */
    public abstract static class Adapter<T extends PickerItem> {
        public abstract int getItemCount();

        public abstract T getItem(int index);
    }

    private static final int VISIBLE_ITEMS = 3;

    private Adapter<? extends PickerItem> mAdapter;
    private int mSelectedItemPosition = 0;

    private final Paint mSelectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mOtherPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mItemHeight;

    private float mDownY;
    private boolean mDragged;

    public PickerView(Context context) {
        this(context, null);
    }

    public PickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
                getResources().getDisplayMetrics());
        mItemHeight = textSize * 2;
        mSelectedPaint.setTextAlign(Paint.Align.CENTER);
        mSelectedPaint.setTextSize(textSize);
        mSelectedPaint.setColor(Color.BLACK);
        mOtherPaint.setTextAlign(Paint.Align.CENTER);
        mOtherPaint.setTextSize(textSize * 0.85f);
        mOtherPaint.setColor(Color.GRAY);
        setClickable(true);
    }

    /** Sets the items and keeps the selected position within the new range. */
    public void setAdapter(Adapter<? extends PickerItem> adapter) {
        mAdapter = adapter;
        mSelectedItemPosition = clamp(mSelectedItemPosition);
        invalidate();
    }

    public Adapter<? extends PickerItem> getAdapter() {
        return mAdapter;
    }

    public int getSelectedItemPosition() {
        return mSelectedItemPosition;
    }

    /**
     * Selects the item at position. A position outside the adapter's range selects the nearest
     * end: for 7 items, 7 selects 6 and -1 selects 0. Without items the position is 0.
     */
    public void setSelectedItemPosition(int position) {
        mSelectedItemPosition = clamp(position);
        invalidate();
    }

    /** The selected item cast to cls, or null when there are no items. */
    public <T extends PickerItem> T getSelectedItem(Class<T> cls) {
        PickerItem item = itemAt(mSelectedItemPosition);
        return item == null ? null : cls.cast(item);
    }

    private int itemCount() {
        return mAdapter == null ? 0 : mAdapter.getItemCount();
    }

    private PickerItem itemAt(int position) {
        if (position < 0 || position >= itemCount()) {
            return null;
        }
        return mAdapter.getItem(position);
    }

    private int clamp(int position) {
        int count = itemCount();
        if (count == 0 || position < 0) {
            return 0;
        }
        return Math.min(position, count - 1);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wantedHeight = (int) (mItemHeight * VISIBLE_ITEMS) + getPaddingTop() + getPaddingBottom();
        int wantedWidth = (int) (mItemHeight * 2) + getPaddingLeft() + getPaddingRight();
        setMeasuredDimension(resolveSize(wantedWidth, widthMeasureSpec),
                resolveSize(wantedHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        for (int offset = -(VISIBLE_ITEMS / 2); offset <= VISIBLE_ITEMS / 2; offset++) {
            PickerItem item = itemAt(mSelectedItemPosition + offset);
            if (item == null || item.getText() == null) {
                continue;
            }
            Paint paint = offset == 0 ? mSelectedPaint : mOtherPaint;
            // Baseline so the text is centred vertically on its row.
            float baseline = centerY + offset * mItemHeight
                    - (paint.descent() + paint.ascent()) / 2f;
            canvas.drawText(item.getText(), centerX, baseline, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || itemCount() == 0) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = event.getY();
                mDragged = false;
                return true;
            case MotionEvent.ACTION_MOVE: {
                // Each item height dragged moves the selection by one; dragging down shows
                // earlier items.
                int steps = (int) ((mDownY - event.getY()) / mItemHeight);
                if (steps != 0) {
                    mDragged = true;
                    mDownY -= steps * mItemHeight;
                    setSelectedItemPosition(mSelectedItemPosition + steps);
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
                if (!mDragged) {
                    // A tap on the row above or below the centre selects that neighbour.
                    float fromCenter = event.getY() - getHeight() / 2f;
                    if (fromCenter < -mItemHeight / 2f) {
                        setSelectedItemPosition(mSelectedItemPosition - 1);
                    } else if (fromCenter > mItemHeight / 2f) {
                        setSelectedItemPosition(mSelectedItemPosition + 1);
                    }
                    performClick();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
