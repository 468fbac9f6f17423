/*
 * A Drawable that paints a bitmap through a BitmapShader into a rounded rectangle. The shader is
 * built once in the constructor. Each draw recomputes a matrix that maps the whole bitmap onto the
 * target rectangle, so the picture is stretched to fill it without keeping its aspect ratio, and
 * drawRoundRect cuts the corners.
 */
package com.elvirix.travel;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap with rounded corners of roundPx. The bitmap is stretched over the given bounds
 * rectangle, or, without one, over the drawable's own bounds. Its intrinsic size is the bitmap's.
 */
public class ImageHelper extends Drawable {

	private final Bitmap mBitmap;
	private final int mRoundPx;
	private final RectF mBounds;
	private final BitmapShader mShader;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Matrix mMatrix = new Matrix();

	public ImageHelper(Bitmap bitmap, int roundPx) {
		this(bitmap, roundPx, null);
	}

	public ImageHelper(Bitmap bitmap, int roundPx, RectF bounds) {
		mBitmap = bitmap;
		mRoundPx = roundPx;
		mBounds = bounds;
		// CLAMP repeats edge pixels outside the bitmap, but the matrix maps the bitmap exactly
		// onto the drawn rectangle.
		mShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		mPaint.setShader(mShader);
	}

	@Override
	public void draw(Canvas canvas) {
		RectF rect = mBounds != null ? mBounds : new RectF(getBounds());
		// FILL scales each axis on its own: a 200x100 bitmap drawn into a 50x50 rectangle is
		// scaled by 0.25 in x and 0.5 in y.
		mMatrix.setRectToRect(new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight()), rect, Matrix.ScaleToFit.FILL);
		mShader.setLocalMatrix(mMatrix);
		canvas.drawRoundRect(rect, mRoundPx, mRoundPx, mPaint);
	}

	@Override
	public int getIntrinsicWidth() {
		return mBitmap.getWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return mBitmap.getHeight();
	}

	@Override
	public int getOpacity() {
		// Translucent because the cut corners stay transparent even when the bitmap itself is
		// opaque.
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setAlpha(int alpha) {
		mPaint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mPaint.setColorFilter(cf);
		invalidateSelf();
	}
}
