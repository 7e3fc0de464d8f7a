/*
 * Springs view properties. The constructor fixes the property set, the stiffness and damping
 * ratio, and the start and end values. startSpring cancels any springs this instance still runs on
 * the view, sets the view to the start value, and starts new springs at once or after the delay. A
 * weak map ties each view to its live springs, and a spring's end listener removes that entry.
 */
package com.garvevik.lib.springylib;

import android.view.View;

import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Springs one view property (two for SCALEXY) from a start value to an end value. Tension and
 * friction are given on the Origami scale and turned into a stiffness and a damping ratio.
 */
public class SpringyAnimator {
    private final SpringAnimationType type;
    private final float stiffness;
    private final float dampingRatio;
    private final float startValue;
    private final float endValue;
    private int delay = 0;
    // Springs still running per view, so a new start on the same view replaces them.
    private final Map<View, SpringAnimation[]> running = new WeakHashMap<>();

    public SpringyAnimator(SpringAnimationType type, double tension, double friction, float startValue, float endValue) {
        this.type = type;
        this.startValue = startValue;
        this.endValue = endValue;
        // Origami to physical units, with a mass of 1: k = (t - 30) * 3.62 + 194, c = (f - 8) * 3 + 25.
        double k = tension == 0 ? 0 : (tension - 30.0) * 3.62 + 194.0;
        double c = friction == 0 ? 0 : (friction - 8.0) * 3.0 + 25.0;
        k = Math.max(k, 1.0);
        this.stiffness = (float) k;
        // The damping ratio is c / (2√k). For tension 40 and friction 7: k = 10 × 3.62 + 194 =
        // 230.2, c = 22, so the ratio is 22 / 30.34 ≈ 0.73. The floor of 0.05 keeps the ratio from
        // going below that value.
        this.dampingRatio = (float) Math.max(c / (2.0 * Math.sqrt(k)), 0.05);
    }

    public void setDelay(int delay) {
        this.delay = Math.max(delay, 0);
    }

    public void startSpring(View view) {
        // The old springs are taken out of the map before they are cancelled, so their end
        // listeners find no matching entry to remove.
        SpringAnimation[] old = running.remove(view);
        if (old != null) {
            for (SpringAnimation a : old) a.cancel();
        }
        DynamicAnimation.ViewProperty[] properties = propertiesOf(type);
        SpringAnimation[] springs = new SpringAnimation[properties.length];
        for (int i = 0; i < properties.length; i++) {
            SpringForce force = new SpringForce(endValue)
                    .setStiffness(stiffness)
                    .setDampingRatio(dampingRatio);
            springs[i] = new SpringAnimation(view, properties[i]).setSpring(force);
            // The view jumps to the start value at once, so it holds there during any delay.
            properties[i].setValue(view, startValue);
        }
        // Only the first spring carries the listener. The identity check stops a finished old set
        // from removing a newer set that has been put in for the same view.
        springs[0].addEndListener((animation, canceled, value, velocity) -> {
            if (running.get(view) == springs) running.remove(view);
        });
        running.put(view, springs);

        Runnable start = () -> {
            // If startSpring ran again on this view during the delay, this set has been replaced
            // and must not start.
            if (running.get(view) != springs) return;
            for (SpringAnimation s : springs) {
                s.setStartValue(startValue);
                s.start();
            }
        };
        if (delay > 0) {
            view.postDelayed(start, delay);
        } else {
            start.run();
        }
    }

    private static DynamicAnimation.ViewProperty[] propertiesOf(SpringAnimationType type) {
        switch (type) {
            case TRANSLATEX:
                return new DynamicAnimation.ViewProperty[] {DynamicAnimation.TRANSLATION_X};
            case TRANSLATEY:
                return new DynamicAnimation.ViewProperty[] {DynamicAnimation.TRANSLATION_Y};
            case ROTATEX:
                return new DynamicAnimation.ViewProperty[] {DynamicAnimation.ROTATION_X};
            case ROTATEY:
                return new DynamicAnimation.ViewProperty[] {DynamicAnimation.ROTATION_Y};
            case SCALEX:
                return new DynamicAnimation.ViewProperty[] {DynamicAnimation.SCALE_X};
            case SCALEY:
                return new DynamicAnimation.ViewProperty[] {DynamicAnimation.SCALE_Y};
            case ALPHA:
                return new DynamicAnimation.ViewProperty[] {DynamicAnimation.ALPHA};
            case ROTATION:
                return new DynamicAnimation.ViewProperty[] {DynamicAnimation.ROTATION};
            case SCALEXY:
            // Any type without its own case gets both scale properties, the same as SCALEXY.
            default:
                return new DynamicAnimation.ViewProperty[] {DynamicAnimation.SCALE_X, DynamicAnimation.SCALE_Y};
        }
    }
}
