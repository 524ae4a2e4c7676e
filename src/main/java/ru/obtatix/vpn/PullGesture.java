/*
 * Tracks a single-finger downward pull that starts while content is scrolled to the top and
 * reports on release whether it went past the threshold. Callers call begin on touch down, move on
 * each motion and release or cancel at the end. The state runs through 0 idle, 1 armed, 2 pulling
 * and 3 rejected; rejection lasts until the next begin, release or cancel.
 */
package ru.obtatix.vpn;

final class PullGesture {
    private final float slop;
    private final float threshold;
    private int state;
    private float originX;
    private float originY;
    private float distance;

    PullGesture(float touchSlop, float releaseThreshold) {
        // The negated comparisons also reject NaN.
        if (!(touchSlop > 0f) || !(releaseThreshold > touchSlop)) {
            throw new IllegalArgumentException();
        }
        slop = touchSlop;
        threshold = releaseThreshold;
    }

    void begin(float x, float y, boolean atTop, int pointerCount) {
        originX = x;
        originY = y;
        distance = 0f;
        state = atTop && pointerCount == 1 ? 1 : 3;
    }

    boolean move(float x, float y, boolean atTop, int pointerCount) {
        if (state != 1 && state != 2) {
            return false;
        }
        if (!atTop || pointerCount != 1) {
            reject();
            return false;
        }
        float dx = Math.abs(x - originX);
        float downward = y - originY;
        if (state == 1) {
            if (Math.max(dx, Math.abs(downward)) <= slop) {
                return false;
            }
            // To start pulling, the drag must go down past the slop and be at least 1.4 times as
            // steep as it is wide; a sideways move of 10 needs at least 14 down.
            if (downward <= slop || downward < dx * 1.4f) {
                reject();
                return false;
            }
            state = 2;
        } else if (dx > Math.max(slop, Math.abs(downward)) * 1.4f) {
            reject();
            return false;
        }
        // Distance counts only travel beyond the slop.
        distance = Math.max(0f, downward - slop);
        return true;
    }

    boolean release() {
        boolean confirmed = state == 2 && distance >= threshold;
        state = 0;
        distance = 0f;
        return confirmed;
    }

    void reject() {
        state = 3;
        distance = 0f;
    }

    void cancel() {
        state = 0;
        distance = 0f;
    }

    boolean tracking() {
        return state == 1 || state == 2;
    }

    float fraction() {
        // The constructor keeps the threshold above zero, so this never divides by zero.
        return Math.min(1f, distance / threshold);
    }

    float distance() {
        return distance;
    }
}
