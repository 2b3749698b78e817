/*
 * Computes where a logo bitmap sits over the map from the view size and margin rates, and draws it
 * as a GL texture. updateLayout loads the bitmap, derives the logo size and its left, right, top
 * and bottom edges, then raises the dirty flag. draw rebuilds the texture from a freshly scaled
 * bitmap when it is absent or dirty, then translates to the anchor-chosen corner and draws it.
 * draw shows nothing until updateLayout has run with a nonzero view size.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import com.tencent.map.gl.IconSlot;
import com.tencent.map.gl.TextureUtils;

import javax.microedition.khronos.opengles.GL10;

public class MapLogo {

	private final String logoFileName = "logo.png";

	/**
	 * Static, so shared by all instances; updateLayout overwrites both with the rate-derived
	 * margins before any pixel offsets are applied.
	 */
	public static int leftMargin = 5;
	public static int bottomMargin = 5;

	private int viewWidth  = 0;
	private int viewHeight  = 0;
	private int logoWidth  = 0;
	private int logoHeight  = 0;

	/**
	 * -1 means unset; updateLayout honours an offset only when it lies in [0, view dimension).
	 */
	private int leftOffset = -1;
	private int bottomOffset = -1;

	// this is used to adjust the coordinate for different anchor pos
	private int left  = 0;
	private int top  = 0;
	private int right  = 0;
	private int bottom  = 0;

	private int anchor  = 0;

	/**
	 * Fractions of view width (bottom: height); medium rates apply from width 720, large from
	 * 1080. At width 1080: left=(int)19.98=19, right=1080-(int)740.12=340, logo width 321.
	 */
	private final float defaultLeftRate = 0.02f;
	private final float mediumLeftRate = 0.022f;
	private final float largeLeftRate = 0.0185f;

	private final float defaultRightRate = 0.6675f;
	private final float mediumRightRate = 0.673f;
	private final float largeRightRate = 0.6853f;


	private final float defaultBottomRate = 0.012f;
	private final float mediumBottomRate = 0.0125f;
	private final float largeBottomRate = 0.0104f;

	private Bitmap logoBitmap = null;

	private IconSlot logoTexture = null;

	private boolean dirty = false;

	private final byte[] lock = new byte[0];

	public void draw(GL10 gl, MapOverlayView mapView) {

		// Zero until updateLayout has computed a size.
		if(logoWidth == 0 || logoHeight == 0) {
			return;
		}

		if (logoTexture == null || dirty) {

			// Cleared before rebuilding, so a layout change made meanwhile sets it again and
			// forces another rebuild next frame.
			if (dirty) {
				synchronized (lock) {
					dirty = false;
				}
			}

			Bitmap tempBitmap = scaleBitmap(logoBitmap, mapView, logoWidth, logoHeight);
			if (tempBitmap == null) {
				return;
			}

			logoTexture = new IconSlot();
			logoTexture.setIcon(false, tempBitmap, buildCacheKey(), 1);

		}
		gl.glPushMatrix();

		// Passes the fields themselves, so the assignments inside leave them unchanged.
		applyAnchorTranslation(gl, left, right, top, bottom);

		logoTexture.getTexture(gl, mapView, false).draw(gl);
	    gl.glPopMatrix();
	}


	private String buildCacheKey() {
		// Appends the calling thread's CPU time in milliseconds to the bitmap's string form; empty
		// when there is no bitmap.
		return (null == logoBitmap) ? "" : (logoBitmap.toString() + SystemClock.currentThreadTimeMillis());
	}

	private void applyAnchorTranslation(GL10 gl, int left, int right, int top, int bottom) {
		int x = 0;
		int y = 0;
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;

		// anchor 0: left bottom, 1: right bottom, 2: right top, otherwise left top
		if(anchor <= 0) {
			x = this.left;
			y = this.bottom;
		} else if(anchor <= 1) {
			x = viewWidth - this.right;
			y = this.bottom;
		} else if(anchor <= 2) {
			x = viewWidth - this.right;
			y = viewHeight - this.top;
		} else {
			x = this.left;
			y = viewHeight - this.top;
		}

		// Moves from view pixels to GL coordinates centred on the screen, with y flipped. Anchor
		// 0, left 19, width 321, half width 540 gives x = 19+160-540 = -361.
		int iLogoTranslateX = x + logoWidth / 2 - TextureUtils.halfScreenWidth;
		int iLogoTranslateY = TextureUtils.halfScreenHeight - y  + logoHeight / 2;

		gl.glTranslatef(iLogoTranslateX, iLogoTranslateY, -TextureUtils.eyeDistance);
	}

	/**
	 * Returns null for a null or recycled bitmap or a null view, and draw then skips the frame;
	 * sizes below 1 become 1.
	 */
	private Bitmap scaleBitmap(Bitmap mapOriginal, MapGLSurfaceView mapView, int width, int height) {
		Bitmap mapScale = null;
		if (mapOriginal != null && !mapOriginal.isRecycled() && mapView != null) {
			if (0 >= width) {
				width = 1;
			}
			if (0 >= height) {
				height = 1;
			}
			mapScale = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			// Starts fully transparent so the logo's alpha is kept.
			mapScale.eraseColor(0);
			Canvas canvaScale = new Canvas(mapScale);

			Drawable drawBmp = new BitmapDrawable(mapView.getContext().getResources(), mapOriginal);

			drawBmp.setBounds(0, 0, width, height);
			drawBmp.draw(canvaScale);
		}
		return mapScale;
	}


	/**
	 * Relays out at the current size, so it does nothing until a nonzero size is known.
	 */
	public void setLeftOffset(int leftPixels, Context context) {
		leftOffset = leftPixels;
		updateLayout(viewWidth, viewHeight,context);
	}


	public void setBottomOffset(int bottomPixels, Context context) {
		bottomOffset = bottomPixels;
		updateLayout(viewWidth, viewHeight,context);
	}

	public void updateLayout(int width, int high, Context context) {
		if (width == 0 || high == 0) {
			return;
		}

		if (viewWidth != width) {
			viewWidth = width;
		}

		if (viewHeight != high) {
			viewHeight = high;
		}

	    // Loads lazily and reloads after recycling; on failure the previous layout stays in place.
	    if (logoBitmap == null || logoBitmap.isRecycled()) {
	        logoBitmap = BitmapLoader.loadBitmap(context, logoFileName);

	        if (logoBitmap == null) {
	            return;
	        }
	    }

		int iBitmapWidth = logoBitmap.getWidth();
		// Guards the aspect-ratio division below.
		if (iBitmapWidth == 0) {
			iBitmapWidth = 1;
		}
		int iBitmapHigh = logoBitmap.getHeight();
		if (iBitmapHigh == 0) {
			iBitmapHigh = 1;
		}

		float fLeftRate = defaultLeftRate;
		float fRightRate = defaultRightRate;
		float fBottomRate = defaultBottomRate;
		if (viewWidth >= 1080) {
			fLeftRate = largeLeftRate;
			fRightRate = largeRightRate;
			fBottomRate = largeBottomRate;
		} else if (viewWidth >= 720) {
			fLeftRate = mediumLeftRate;
			fRightRate = mediumRightRate;
			fBottomRate = mediumBottomRate;
		}

		if(customLeftRate != Float.MIN_VALUE) {
			fLeftRate = customLeftRate;
		}

		if(customRightRate != Float.MIN_VALUE) {
			fRightRate = customRightRate;
		}

		if(customBottomRate != Float.MIN_VALUE) {
			fBottomRate = customBottomRate;
		}


		left = (int)(viewWidth * fLeftRate);
		right = viewWidth - (int)(viewWidth * fRightRate);
		logoWidth = right - left;
		// Keeps the bitmap's aspect ratio: a 200x60 bitmap at width 321 gives height 321*60/200 =
		// 96.
		logoHeight = logoWidth * iBitmapHigh / iBitmapWidth;

		if (logoWidth == 0) {
			logoWidth = 1;
		}

		if (logoHeight == 0) {
			logoHeight = 1;
		}

		// bottom is measured from the top edge: at height 1920 with rate 0.0104, bottom = 1920-19
		// = 1901.
		bottom = viewHeight - (int)(viewHeight * fBottomRate);
		top = bottom - logoHeight;

		leftMargin = left;
		bottomMargin = (int)(viewHeight * fBottomRate);

		// A pixel offset overrides the rate position; right becomes the gap to the view's right
		// edge.
		if (leftOffset >= 0 && leftOffset < viewWidth) {
			left = leftOffset;
			right = viewWidth - left - logoWidth;
		}


		if (bottomOffset >= 0 && bottomOffset < viewHeight) {
			bottom = viewHeight - bottomOffset;
			top = bottom - logoHeight;

		}
		
		synchronized (lock) {
			dirty = true;
		}
	}

	/**
	 * Not marked dirty: draw translates every frame, so the new anchor shows on the next draw.
	 */
	public void setAnchor(int anchor) {
		this.anchor = anchor;
	}

	/**
	 * Float.MIN_VALUE means no custom rate; the size-based default applies.
	 */
	private float customLeftRate = Float.MIN_VALUE;

	private float customRightRate = Float.MIN_VALUE;

	private float customBottomRate = Float.MIN_VALUE;

	/**
	 * direct 0 is left, 1 right, 2 bottom; any other value stores nothing but still triggers a
	 * relayout.
	 */
	public void setMarginRate(int direct, float rate, Context ctx) {

		if (rate < 0) {
			rate = 0;
		}
		
		if (rate > 1) {
			rate = 1;
		}

		if(direct == 0) {
			customLeftRate = rate;
		}
		else if(direct == 1) {
			customRightRate = rate;
		}
		else if(direct == 2) {
			customBottomRate = rate;
		}
		dirty = true;
		updateLayout(viewWidth, viewHeight,ctx);
	}
	
	/**
	 * Uses the same selection as updateLayout, and returns 0 for an unknown direct.
	 */
	public float getMarginRate(int direct) {

		float fLeftRate = defaultLeftRate;
		float fRightRate = defaultRightRate;
		float fBottomRate = defaultBottomRate;
		if (viewWidth >= 1080) {
			fLeftRate = largeLeftRate;
			fRightRate = largeRightRate;
			fBottomRate = largeBottomRate;
		} else if (viewWidth >= 720) {
			fLeftRate = mediumLeftRate;
			fRightRate = mediumRightRate;
			fBottomRate = mediumBottomRate;
		}

		if(customLeftRate != Float.MIN_VALUE) {
			fLeftRate = customLeftRate;
		}

		if(customRightRate != Float.MIN_VALUE) {
			fRightRate = customRightRate;
		}

		if(customBottomRate != Float.MIN_VALUE) {
			fBottomRate = customBottomRate;
		}
		
		float ret = 0;
		
		if(direct == 0) {
			ret = fLeftRate;
		}
		else if(direct == 1) {
			ret = fRightRate;
		}
		else if(direct == 2) {
			ret = fBottomRate;
		}
		
		return ret;
		
	}


}
