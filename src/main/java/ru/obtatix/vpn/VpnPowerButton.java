/*
 * Draws a circular emblem button on a canvas laid out in 240-unit design space: a state-coloured
 * ring, a gradient rim and disk, a tinted channel glyph and an optional centred caption
 * underneath. The connection state, foreground flag, attachment and visibility all feed
 * syncMotion, which starts or tears down a single endless ValueAnimator. Its value, read as
 * milliseconds, drives the halo pulse, the spinning arc and the channel blink. onMeasure,
 * prepareHalo and onDraw each derive the emblem size with the same min/max formula, so a change to
 * it must be made in all three. Pressing scales the view, animated only when motion is possible.
 */
package ru.obtatix.vpn;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Button;

/** Round emblem button with state animation, an optional caption and a custom focus ring. */
final class VpnPowerButton extends Button {
    /**
     * One paint is shared by all drawing and is reset at the start of every onDraw, so state left
     * from a previous frame never leaks into the next.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Drawable faceDark;
    private final Drawable faceLight;
    private final Drawable channel;
    private final Path channelPath = new Path();
    /**
     * Bounds of radius 104 in design units, the same radius as the full state circle, so the
     * spinning arc sits exactly where the connected ring is drawn.
     */
    private final RectF ring = new RectF(-104f, -104f, 104f, 104f);
    /**
     * Non-null only while motionAllowed holds; syncMotion alone creates and discards it.
     */
    private ValueAnimator motion;
    /**
     * onDraw recognises "starting", "connected", "error" and "expired"; any other value draws the
     * neutral colour with no state ring.
     */
    private String connectionState = "stopped";
    /**
     * Reset to 0 when motion stops, so static frames render at phase zero of every effect.
     */
    private float animationMillis;
    private int emblemDp = 220;
    private boolean attached;
    private boolean pressState;
    private boolean imageOnly;
    private boolean foreground;
    /**
     * Pre-blurred glow sized to the emblem in pixels; recycled on detach and rebuilt on each size
     * change.
     */
    private Bitmap halo;
    /**
     * Cached caption layout plus the inputs it was built from; caption compares them to decide
     * whether to rebuild.
     */
    private StaticLayout captionCache;
    private String captionText = "";
    private int captionColor;
    private float captionSize;
    private int captionWidth;
    private Typeface captionTypeface;

    /**
     * Shader coordinates are in design units; onDraw scales the canvas before using them, so they
     * grow with the emblem.
     */
    private final Shader rimDark = new LinearGradient(-88f, -88f, 88f, 88f,
            new int[]{0xff4a5a74, 0xff1b2433, 0xff0d121b}, null, Shader.TileMode.CLAMP);
    private final Shader rimLight = new LinearGradient(-88f, -88f, 88f, 88f,
            new int[]{0xffffffff, 0xffc7d0dc}, null, Shader.TileMode.CLAMP);
    private final Shader diskDark = new RadialGradient(-15f, -22f, 150f,
            new int[]{0xff1d2840, 0xff0e1522, 0xff0a0f18}, null, Shader.TileMode.CLAMP);
    private final Shader lightRimShadow = new RadialGradient(0f, 2f, 94f,
            new int[]{0x240e1626, 0x240e1626, 0x000e1626}, new float[]{0f, .87234044f, 1f},
            Shader.TileMode.CLAMP);
    private final Shader diskLight = new RadialGradient(-15f, -22f, 150f,
            new int[]{0xffffffff, 0xfff1f4f8, 0xffe2e8f0}, null, Shader.TileMode.CLAMP);
    /**
     * Ten units on, eight off, for the dashed error ring.
     */
    private final DashPathEffect errorDash = new DashPathEffect(new float[]{10f, 8f}, 0f);

    VpnPowerButton(Context context) {
        super(context);
        // mutate gives this view its own drawable state, so the setTint and setAlpha calls in
        // onDraw do not affect other users of the same resource.
        faceDark = getResources().getDrawable(R.drawable.obtatix_mark_face, context.getTheme()).mutate();
        faceLight = getResources().getDrawable(R.drawable.obtatix_mark_face_light, context.getTheme()).mutate();
        channel = getResources().getDrawable(R.drawable.obtatix_channel, context.getTheme()).mutate();
        // Path in the channel drawable's 100x100 box, stroked under it as a glow.
        channelPath.moveTo(85f, 37.75f);
        channelPath.lineTo(59.8f, 37.75f);
        channelPath.lineTo(40.2f, 62.25f);
        channelPath.lineTo(15f, 62.25f);

        // The background is cleared and the state-list animator removed, so onDraw and
        // drawableStateChanged alone control how the button looks and scales.
        setBackgroundColor(0);
        setAllCaps(false);
        setPadding(0, 0, 0, 0);
        setTextSize(18);
        PremiumUi.bold(this);
        setFocusable(true);
        setStateListAnimator(null);
    }

    /**
     * Dropping the caption changes the measured height, hence requestLayout as well as invalidate.
     */
    void imageOnly(boolean imageOnly) {
        this.imageOnly = imageOnly;
        requestLayout();
        invalidate();
    }

    private float dp(float value) { return value * getResources().getDisplayMetrics().density; }

    /**
     * Relayout only on an actual change of size.
     */
    void emblemSize(int size) {
        if (emblemDp != size) { emblemDp = size; requestLayout(); }
    }

    /**
     * Leaving the foreground snaps any press scale back to 1 before motion is re-evaluated.
     */
    void foreground(boolean foreground) {
        this.foreground = foreground;
        if (!foreground) { animate().cancel(); setScaleX(1f); setScaleY(1f); }
        syncMotion();
    }

    /**
     * syncMotion also runs when the state is unchanged, because the other inputs to motionAllowed
     * may have changed since.
     */
    void connectionState(String state) {
        if (!connectionState.equals(state)) { connectionState = state; syncMotion(); invalidate(); }
        else syncMotion();
    }

    /**
     * The policy lives in ConnectionPresentation.motion; this passes the state, attachment,
     * on-screen check, foreground flag and the system animator setting.
     */
    private boolean motionAllowed() {
        return ConnectionPresentation.motion(connectionState, attached, isShown() && getWindowVisibility() == VISIBLE,
                foreground, ValueAnimator.areAnimatorsEnabled());
    }

    /**
     * Idempotent: it creates an animator only when none exists and cancels only an existing one.
     * The animator runs from 0 to 105600 over 105600 ms linearly, so its value equals the elapsed
     * ms in the cycle. 105600 is 96×1100, 88×1200 and 33×3200, so every effect wraps seamlessly at
     * each repeat.
     */
    private void syncMotion() {
        boolean needed = motionAllowed();
        if (needed && motion == null) {
            motion = ValueAnimator.ofFloat(0f, 105_600f);
            motion.setDuration(105_600L);
            motion.setInterpolator(new LinearInterpolator());
            motion.setRepeatCount(ValueAnimator.INFINITE);
            motion.addUpdateListener(animator -> { animationMillis = (float) animator.getAnimatedValue(); invalidate(); });
            motion.start();
        } else if (!needed && motion != null) {
            // Listeners are removed so the discarded animator no longer references the view, then
            // the phase is reset and a static frame is drawn.
            motion.cancel(); motion.removeAllUpdateListeners(); motion = null; animationMillis = 0f; invalidate();
        }
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        // The halo was recycled on detach; rebuild it now if the view already has a width.
        if (halo == null && getWidth() > 0) prepareHalo(getWidth());
        syncMotion();
    }

    @Override protected void onDetachedFromWindow() {
        // attached is cleared before syncMotion so the motion check sees the detached state.
        attached = false;
        syncMotion();
        animate().cancel();
        setScaleX(1f);
        setScaleY(1f);
        if (halo != null) { halo.recycle(); halo = null; }
        super.onDetachedFromWindow();
    }

    @Override protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Hidden views snap back to full scale instead of finishing a press animation.
        if (visibility != VISIBLE) { animate().cancel(); setScaleX(1f); setScaleY(1f); }
        syncMotion();
    }

    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility != VISIBLE) { animate().cancel(); setScaleX(1f); setScaleY(1f); }
        syncMotion();
    }

    /**
     * Acts only on press transitions: it animates to 0.97 (or back to 1) in 120 ms when visible in
     * the foreground with animators enabled, and otherwise sets the scale directly.
     */
    @Override protected void drawableStateChanged() {
        super.drawableStateChanged();
        boolean pressed = isPressed();
        if (pressState != pressed) {
            pressState = pressed;
            animate().cancel();
            float scale = pressed ? 0.97f : 1f;
            if (attached && foreground && isShown() && getWindowVisibility() == VISIBLE &&
                    ValueAnimator.areAnimatorsEnabled())
                animate().scaleX(scale).scaleY(scale).setDuration(120).start();
            else { setScaleX(scale); setScaleY(scale); }
        }
        // Always redraws, since other state changes such as focus alter the ring.
        invalidate();
    }

    /**
     * Rebuilds only when width, text, colour, size or typeface differ from the cached inputs.
     * Comparing against PremiumUi.TEXT means a theme colour change also rebuilds. The layout width
     * is the view width minus 16dp, matching the 8dp inset in onDraw, and is never below 1px.
     */
    private StaticLayout caption(int width) {
        CharSequence source = getText();
        String text = source.toString();
        if (captionCache == null || captionWidth != width || captionColor != PremiumUi.TEXT ||
                captionSize != getTextSize() || captionTypeface != getTypeface() || !captionText.equals(text)) {
            TextPaint measure = new TextPaint(getPaint());
            measure.setColor(PremiumUi.TEXT);
            captionCache = StaticLayout.Builder.obtain(text, 0, text.length(), measure,
                    Math.max(1, width - (int) dp(16))).setAlignment(Layout.Alignment.ALIGN_CENTER)
                    .setIncludePad(true).build();
            captionWidth = width;
            captionText = text; captionColor = PremiumUi.TEXT; captionSize = getTextSize();
            captionTypeface = getTypeface();
        }
        return captionCache;
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Preferred width is the emblem plus 16dp.
        int width = resolveSize((int) dp(emblemDp + 16), widthMeasureSpec);
        // emblem = min(emblemDp, max(48dp, width − 16dp)), with no 16dp margin when imageOnly.
        // Example: density 2, emblemDp 220, width 300px gives min(440, max(96, 284)) = 284.
        int emblem = (int) Math.min(dp(emblemDp), Math.max(dp(48), width - dp(imageOnly ? 0 : 16)));
        // The caption adds its own height plus 20dp, which includes the 4dp gap onDraw leaves
        // above it.
        int height = imageOnly ? emblem : emblem + caption(width).getHeight() + (int) dp(20);
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        prepareHalo(width);
    }

    private void prepareHalo(int width) {
        if (halo != null) { halo.recycle(); halo = null; }
        // Same emblem formula as onMeasure, rounded to whole pixels and at least 1.
        int size = Math.max(1, Math.round(Math.min(dp(emblemDp),
                Math.max(dp(48), width - dp(imageOnly ? 0 : 16)))));
        halo = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas buffer = new Canvas(halo);
        Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Circle radius 96 and blur 10 are in the 240-unit design space and are scaled to the
        // bitmap.
        float scale = size / 240f;
        glow.setColor(0xff16c26a);
        glow.setMaskFilter(new BlurMaskFilter(10f * scale, BlurMaskFilter.Blur.NORMAL));
        buffer.drawCircle(size / 2f, size / 2f, 96f * scale, glow);
    }

    /**
     * Smooth 0..1..0 cosine wave; for period 3200, millis 1600 gives 0.5 − cos(π)·0.5 = 1.
     */
    private static float wave(float millis, float period) {
        return (float) (0.5 - Math.cos((millis % period) * Math.PI * 2 / period) * 0.5);
    }

    @Override protected void onDraw(Canvas output) {
        boolean dark = PremiumUi.snapshot().dark;
        boolean starting = "starting".equals(connectionState);
        boolean connected = "connected".equals(connectionState);
        boolean error = "error".equals(connectionState) || "expired".equals(connectionState);
        boolean animate = motionAllowed();
        float emblem = Math.min(dp(emblemDp), Math.max(dp(48), getWidth() - dp(imageOnly ? 0 : 16)));
        float center = emblem / 2f;
        // unit maps the 240 design units onto the emblem's pixel size; the origin is then moved to
        // the emblem centre.
        float unit = emblem / 240f;
        // Priority is connected, then error, then starting, then idle, each with a dark and a
        // light variant.
        int state = connected ? (dark ? 0xff3ee08a : 0xff0fa968)
                : error ? (dark ? 0xffff8a5c : 0xffe5482f)
                : starting ? (dark ? 0xff3da2ff : 0xff1574f5)
                        : (dark ? 0xff273246 : 0xffcbd3df);

        paint.reset(); paint.setAntiAlias(true); paint.setFilterBitmap(true);
        // Halo alpha swings between 0.35 and 0.65 of 255 (89 to 166) every 3.2 s; it is drawn
        // before the transform, at the top of the view and horizontally centred.
        if (connected && animate && halo != null) {
            paint.setAlpha(Math.round(255 * (0.35f + 0.30f * wave(animationMillis, 3200f))));
            output.drawBitmap(halo, (getWidth() - emblem) / 2f, 0f, paint);
            paint.setAlpha(255);
        }

        int restore = output.save();
        output.translate(getWidth() / 2f, center);
        output.scale(unit, unit);

        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(4);
        paint.setColor(dark ? 0xff182133 : 0xffdde3ec);
        output.drawCircle(0, 0, 104, paint);

        // Focus ring: a wide translucent band at radius 114 plus a solid 4-unit line at 110, both
        // outside the track.
        if (isFocused()) {
            int focusColor = dark ? 0xff3da2ff : 0xff1574f5;
            paint.setColor(focusColor); paint.setAlpha(46); paint.setStrokeWidth(16);
            output.drawCircle(0, 0, 114, paint);
            paint.setAlpha(255); paint.setColor(focusColor); paint.setStrokeWidth(4);
            output.drawCircle(0, 0, 110, paint);
        }

        paint.setColor(state);
        // A 150° arc starting at twelve o'clock turns once every 1100 ms; without motion it rests
        // at the top.
        if (starting) {
            float rotation = animate ? (animationMillis % 1100f) * 360f / 1100f : 0f;
            output.drawArc(ring, -90f + rotation, 150f, false, paint);
        } else if (connected) {
            output.drawCircle(0, 0, 104, paint);
        } else if (error) {
            paint.setPathEffect(errorDash);
            output.drawCircle(0, 0, 104, paint);
            paint.setPathEffect(null);
        }

        paint.setStyle(Paint.Style.FILL);
        // The light theme adds a soft shadow offset 2 units down behind the rim.
        if (!dark) { paint.setShader(lightRimShadow); output.drawCircle(0, 2, 94, paint); paint.setShader(null); }
        paint.setShader(dark ? rimDark : rimLight); output.drawCircle(0, 0, 88, paint); paint.setShader(null);
        paint.setShader(dark ? diskDark : diskLight); output.drawCircle(0, 0, 85, paint); paint.setShader(null);

        // Maps the 100x100 glyph box onto −62..62, since 100 × 1.24 = 124, centred on the origin.
        output.translate(-62, -62);
        output.scale(1.24f, 1.24f);
        // Three strokes of shrinking width and rising alpha form a glow under the channel for
        // every non-idle state.
        if (starting || connected || error) {
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeCap(Paint.Cap.BUTT);
            paint.setStrokeJoin(Paint.Join.MITER); paint.setColor(state);
            paint.setAlpha(32); paint.setStrokeWidth(9); output.drawPath(channelPath, paint);
            paint.setAlpha(64); paint.setStrokeWidth(6.4f); output.drawPath(channelPath, paint);
            paint.setAlpha(128); paint.setStrokeWidth(4); output.drawPath(channelPath, paint);
            paint.setAlpha(255);
        }

        channel.setTint(state);
        // While starting, the channel blinks between 35% and 100% alpha every 1200 ms.
        channel.setAlpha(starting && animate ? Math.round(255 * (0.35f + 0.65f * wave(animationMillis, 1200f))) : 255);
        channel.setBounds(0, 0, 100, 100); channel.draw(output);
        Drawable face = dark ? faceDark : faceLight;
        face.setBounds(0, 0, 100, 100); face.draw(output);
        // Undoes the emblem transform before the caption is drawn in view pixels.
        output.restoreToCount(restore);

        if (!imageOnly) {
            int captionRestore = output.save();
            // The caption sits 8dp in from the left and 4dp below the emblem.
            output.translate(dp(8), emblem + dp(4));
            caption(getWidth()).draw(output); output.restoreToCount(captionRestore);
        }
    }
}
