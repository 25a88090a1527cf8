/*
 * Draws a bitmap either placed at the top-left of its bounds or, when a tile mode is set on either
 * axis, as a BitmapShader fill of the whole bounds whose local matrix scales by scale and then
 * translates by offsetX/offsetY. The public scale and offset fields are read on each draw call.
 */
package com.garvatec.android.map;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;

/**
 * A drawable for displaying a tiled image whose shader can be scaled and offset.
 */
public class ScaledTiledDrawable extends BitmapDrawable {
	/**
	 * The scale is applied before the offset, so the offsets are in unscaled pixels.
	 */
	public float scale = 1f;
	public float offsetX = 0f, offsetY = 0f;
	
	@SuppressLint("RtlHardcoded")
	private void applyTopLeftGravity() {
		// Fixed left/top gravity puts the unshaded bitmap at its natural size in the top-left
		// corner.
		setGravity(Gravity.LEFT | Gravity.TOP);
	}
		
	public ScaledTiledDrawable(Resources res, Bitmap bitmap) {
		super(res, bitmap);
		applyTopLeftGravity();
	}

	@Override
	public void draw(final Canvas canvas) {
		final Bitmap bitmap = getBitmap();
		if (bitmap == null) return;
		
		Shader.TileMode tx = getTileModeX();
		Shader.TileMode ty = getTileModeY();

		// With no tile mode on either axis the shader is cleared and the plain bitmap is drawn.
		if ((tx == null) && (ty == null)) {
			getPaint().setShader(null);
		} else {
			// An axis without a mode falls back to CLAMP, which repeats the edge pixels.
			tx = tx == null ? Shader.TileMode.CLAMP: tx;
			ty = ty == null ? Shader.TileMode.CLAMP: ty;
			getPaint().setShader(
					new BitmapShader(bitmap,tx,ty));
		}
        
		Rect dest = new Rect();
		Shader shader = getPaint().getShader();
		if (shader == null) {
			copyBounds(dest);
			Gravity.apply(getGravity(),
				bitmap.getWidth(),
				bitmap.getHeight(), getBounds(), dest);
			canvas.drawBitmap(bitmap, null, dest, getPaint());
		} else {
			Matrix matrix = new Matrix();							        	
			// Example: scale 2 and offset (10, 0) map bitmap point (5, 5) to (20, 10).
			matrix.setScale(scale, scale);
			matrix.postTranslate(offsetX, offsetY);
			shader.setLocalMatrix(matrix);
			copyBounds(dest);				
			// The rectangle covers the whole bounds; the shader supplies the tiled pixels.
			canvas.drawRect(dest,getPaint());
		}
	}
}
