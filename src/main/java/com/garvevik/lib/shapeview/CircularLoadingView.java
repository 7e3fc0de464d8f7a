/*
 * Loading indicator that draws a ring of equal dots and spins the whole view with an endless
 * rotate animation. Measuring sizes the ring to the smaller side, and drawing places the dots on
 * that ring. startAnim and stopAnim attach or clear the rotation; the dots themselves stay fixed
 * relative to the view.
 */
package com.garvevik.lib.shapeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import androidx.core.content.ContextCompat;

import com.garvevik.habitx.R;

public class CircularLoadingView extends View {

    private Paint mPaintRound;
    private float mWidth = 0f;
    private float mAnimatedValue = 0f;
    private int mStartAngle = 0;
    RotateAnimation mProgerssRotateAnim;

    private float mMaxRadius = 4f;
    private Context context;

    public CircularLoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The context must be stored before initPaint, because initPaint resolves the dot color
        // from it.
        this.context = context;
        initPaint();

    }

    public CircularLoadingView(Context context) {
        // The shorter constructors delegate down to the three-argument one, so initialization
        // happens in one place.
        this(context, null);

    }

    public CircularLoadingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The ring uses the smaller measured side so it fits. The dot radius is 1/22 of that side,
        // so 110 px gives 5 px.
        if (getMeasuredWidth() > getMeasuredHeight()) {
            mWidth = getMeasuredHeight();
        } else {
            mWidth = getMeasuredWidth();
        }
        mMaxRadius = mWidth / 22f;

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        for (int i = 0; i < 10; i++) {
            // Dots sit on a circle of radius mWidth/2 - mMaxRadius, so they reach the edge without
            // clipping. The angle steps by 45 degrees, converted to radians.
            float diffX = (float) ((mWidth / 2f - mMaxRadius) * Math.cos(mStartAngle + 45f * i * Math.PI / 180));
            float diffY = (float) ((mWidth / 2f - mMaxRadius) * Math.sin(mStartAngle + 45f * i * Math.PI / 180));
            canvas.drawCircle(mWidth / 2f - diffX, mWidth / 2f - diffY, mMaxRadius, mPaintRound);
        }
    }


    private void initPaint() {
        mPaintRound = new Paint();
        mPaintRound.setAntiAlias(true);
        mPaintRound.setStyle(Paint.Style.FILL);
        mPaintRound.setColor(ContextCompat.getColor(context, R.color.colorPrimary));

        // The pivot is the view's center (0.5 relative to self), and the animation is linear and
        // repeats forever, so the spin keeps a constant speed.
        mProgerssRotateAnim = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        mProgerssRotateAnim.setRepeatCount(Animation.INFINITE);
        mProgerssRotateAnim.setInterpolator(new LinearInterpolator());
        mProgerssRotateAnim.setFillAfter(true);

    }

    public void startAnim() {
        // Clearing first makes repeated calls restart the rotation rather than stack. One full
        // turn takes 3500 ms.
        stopAnim();
        mProgerssRotateAnim.setDuration(3500);
        startAnimation(mProgerssRotateAnim);
    }

    public void stopAnim() {
        clearAnimation();
    }

}
