/*
 * Text view that shows three pulsing gray dots, centred in it, while it waits for text. A
 * repeating 800 ms linear animator moves animProgress from 0 to 1 and redraws on every frame.
 * onDraw paints the dots only while the animator runs, and every setText cancels it, so the dots
 * disappear once text arrives. Attaching to a window starts the animator if it is not running, and
 * detaching cancels it.
 */
package com.ellefen.idrsdk.demo;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.animation.LinearInterpolator;

import androidx.appcompat.widget.AppCompatTextView;

public class LoadingTextView extends AppCompatTextView {
    private final float dotRadius = dpToPx(8); // 小点半径
    private final float dotSpacing = dpToPx(12); // 小点间距
    private float animProgress = 0f; // 动画进度
    private final Paint paint = new Paint();
    private ValueAnimator animator;

    public LoadingTextView(Context context) {
        this(context, null);
    }

    public LoadingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAnimator();
    }

    private void initAnimator() {
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(800);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(animation -> {
            animProgress = (float) animation.getAnimatedValue();
            invalidate();
        });
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // The first streamed chunk stops the animation, and onDraw draws no dots after that.
        super.setText(text, type);
        // animator is still null when the superclass constructor calls setText, so the null check
        // is required.
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (animator == null || !animator.isRunning()) {
            return;
        }

        // Three dot diameters plus two gaps: with an 8 dp radius and 12 dp spacing that is 48 + 24
        // = 72 dp, centred both horizontally and vertically.
        final float totalWidth = dotRadius * 2 * 3 + dotSpacing * 2;
        final float startX = (getWidth() - totalWidth) / 2f;
        final float centerY = getHeight() / 2f;

        for (int i = 0; i < 3; i++) {
            // Each dot lags the one before by 0.2 of the cycle; phase is clamped to 0..1, and a
            // half sine gives the scale. At progress 0.5, dot 0 has phase 0.5 and full size, dot 1
            // has 0.3 (about 0.81) and dot 2 has 0.1 (about 0.31).
            float phase = Math.max(0, Math.min(animProgress - i * 0.2f, 1));
            float scale = (float) Math.sin(phase * Math.PI);
            int alpha = (int) (255 * scale);

            paint.setColor(Color.GRAY); // 灰色小点
            paint.setAlpha(alpha);
            paint.setAntiAlias(true);

            float cx = startX + i * (dotRadius * 2 + dotSpacing) + dotRadius;
            canvas.drawCircle(cx, centerY, dotRadius * scale, paint);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (animator != null && !animator.isRunning()) {
            animator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null) {
            animator.cancel();
        }
        super.onDetachedFromWindow();
    }

    /**
     * Called from field initializers, which run after the superclass constructor, so resources are
     * already available.
     */
    private float dpToPx(float dp) {
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
