package com.dranorio.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.dranorio.R;

/**
 * An on/off switch drawn as a rounded track with a round thumb: green with the thumb on the
 * right when on, grey with the thumb on the left when off. A tap toggles it and tells the
 * listener; setChecked from code does not.
 */
public class CupertinoSwitch extends View {

    public interface OnStateChangeListener {
        void onSwitchOn(CupertinoSwitch cs);

        void onSwitchOff(CupertinoSwitch cs);

        void onChanged(CupertinoSwitch cs, boolean isOn);
    }

    private boolean mbChecked;
    private OnStateChangeListener moListener;
    private final Paint moPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF moTrack = new RectF();

    public CupertinoSwitch(Context context) {
        this(context, null);
    }

    public CupertinoSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public boolean isChecked() {
        return mbChecked;
    }

    public void setChecked(boolean checked) {
        mbChecked = checked;
        invalidate();
    }

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        moListener = listener;
    }

    @Override
    public boolean performClick() {
        setChecked(!mbChecked);
        if (moListener != null) {
            if (mbChecked) {
                moListener.onSwitchOn(this);
            } else {
                moListener.onSwitchOff(this);
            }
            moListener.onChanged(this, mbChecked);
        }
        return super.performClick();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float height = getHeight();
        float radius = height / 2f;
        moTrack.set(0, 0, getWidth(), height);
        moPaint.setColor(getResources().getColor(mbChecked ? R.color.switch_on : R.color.switch_off));
        canvas.drawRoundRect(moTrack, radius, radius, moPaint);
        moPaint.setColor(getResources().getColor(R.color.switch_thumb));
        float cx = mbChecked ? getWidth() - radius : radius;
        canvas.drawCircle(cx, radius, radius - 3, moPaint);
    }
}
