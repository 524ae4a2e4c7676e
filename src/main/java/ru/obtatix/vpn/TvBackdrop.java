/*
 * Paints a backdrop over the full bounds: a flat base color, then thin diagonal lines in a faint
 * tint of the accent, then a radial glow centered slightly above the middle that fades from a
 * translucent accent to fully transparent. One Paint is reused for both layers, so its shader and
 * style are reset between them.
 */
package ru.obtatix.vpn;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

final class TvBackdrop extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int base;
    private final int accent;

    TvBackdrop(int base, int accent) {
        this.base = base;
        this.accent = accent;
    }

    @Override
    public void draw(Canvas canvas) {
        int width = getBounds().width();
        int height = getBounds().height();
        canvas.drawColor(base);

        float spacing = Math.max(48f, width / 26f);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1f, width / 960f));
        paint.setColor(0x0F000000 | (accent & 0x00FFFFFF));
        // Starting at -height lets every 45-degree line entering from the left edge still cross
        // the whole view, and spacing stays at least 48 px.
        for (float x = -height; x < width + height; x += spacing)
            canvas.drawLine(x, 0, x + height, height, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setShader(new RadialGradient(width * .5f, height * .42f,
                Math.max(width, height) * .4f,
                new int[]{0x42000000 | (accent & 0x00FFFFFF), accent & 0x00FFFFFF},
                null, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, width, height, paint);
        paint.setShader(null);
    }

    @Override public void setAlpha(int alpha) {}
    @Override public void setColorFilter(ColorFilter colorFilter) {}
    @Override public int getOpacity() { return PixelFormat.OPAQUE; }
}
