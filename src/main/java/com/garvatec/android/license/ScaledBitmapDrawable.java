/*
 * A BitmapDrawable that draws in one of two ways. Without a tile mode, it draws the bitmap at its
 * own pixel size, placed by gravity (top-left by default) within the bounds. With a tile mode on
 * either axis, it fills the bounds through a BitmapShader whose local matrix applies the public
 * scale.
 */
package com.garvatec.android.license;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;

/**
 * A simple bitmap class that allows scales bitmap shader.
 */
public class ScaledBitmapDrawable extends BitmapDrawable {

    /**
     * Used only when tiling; 2.0 draws each tile at double size.
     */
    public float scale = 1.0f;

    public ScaledBitmapDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
        init();
    }

    public ScaledBitmapDrawable(Bitmap bitmap) {
        this(null, bitmap);
    }

    private void init() {
        this.setGravity( Gravity.TOP | Gravity.LEFT );
    }

    @Override
    public void draw(Canvas canvas) {
        Bitmap bitmap = getBitmap();
        if (bitmap == null) {
            return;
        }

        Shader.TileMode tmx = getTileModeX();
        Shader.TileMode tmy = getTileModeY();

        // A missing mode on one axis becomes CLAMP, so a single tile mode still tiles along its
        // own axis.
        if (tmx == null && tmy == null) {
            getPaint().setShader(null);
        } else {
            getPaint().setShader(
                    new BitmapShader(bitmap, tmx == null ? Shader.TileMode.CLAMP : tmx,
                            tmy == null ? Shader.TileMode.CLAMP : tmy));
        }

        Rect dst = new Rect();
        copyBounds(dst);


        Shader shader = getPaint().getShader();
        if (shader == null) {

            // Without FILL gravity, Gravity.apply sizes dst to the bitmap rather than the bounds,
            // so the bitmap is not stretched.
            Gravity.apply(getGravity(), bitmap.getWidth(), bitmap.getHeight(), getBounds(), dst);

            canvas.drawBitmap(bitmap, null, dst, getPaint());
        } else {
            // A new matrix is set on every draw, so a change to scale takes effect on the next
            // draw.
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            shader.setLocalMatrix(matrix);
            copyBounds(dst);

            canvas.drawRect(dst, getPaint());
        }
    }
}
