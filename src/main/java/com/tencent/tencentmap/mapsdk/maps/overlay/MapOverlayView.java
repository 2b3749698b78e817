/*
 * GL map view that keeps a list of overlays ordered by z-index, draws them each frame and routes
 * taps and long presses to them. overlayLock guards the list and selectedId in drawing, tap hit
 * testing, adding, removing, reordering and clearing. Each frame draws the unselected overlays in
 * list order, then the selected overlay with its info window above it, then the compass, scale bar
 * and auth-failure tip in screen space. A single tap is tested against the compass, then the info
 * window, then overlays from last to first. If none of these is hit, it falls through to the map
 * click listener and then to the external gesture listener.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;

import com.tencent.map.gl.IconSlot;
import com.tencent.map.gl.TextureCache;
import com.tencent.map.gl.TextureUtils;
import com.tencent.tencentmap.mapsdk.maps.TencentMap;
import com.tencent.tencentmap.mapsdk.maps.model.CameraPosition;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.Marker;
import com.tencent.tencentmap.mapsdk.maps.model.TencentMapGestureListener;

import java.nio.Buffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * 地图覆盖物视图，负责覆盖物的管理、绘制和点击处理。
 */
public class MapOverlayView extends MapGLSurfaceView {

	/**
	 * A zero-length array used only as a monitor; it must be the same object for every block that
	 * touches overlays or selectedId.
	 */
	public byte[] overlayLock = new byte[0];
	public TextureCache textureCache;

	// 当前被选中的覆盖物对象
	private String selectedId = "";
	public InfoWindowOverlay infoWindow = null;
	public Animation2 cameraAnimation = null;
	public Animation2 rotateAnimation = null;
	public Animation2 skewAnimation = null;
	/**
	 * Sorted ascending by z-index, so list order is draw order and reverse list order is hit-test
	 * order; ids are decimal strings assigned by addOverlay.
	 */
	public ArrayList<GLOverlay> overlays = new ArrayList<GLOverlay>();
	private Handler snapshotHandler;

	private OverlayTapListener overlayTapListener = null;
	private List<SizeChangeListener> sizeChangedListeners = null;
	public TencentMap.OnMapClickListener mapClickListener = null;
	public TouchListener touchListener = null;
	public TencentMap.OnMarkerClickListener markerClickListener = null;
	public TencentMap.OnInfoWindowClickListener infoWindowClickListener = null;
	public TencentMap.OnCameraChangeListener cameraChangeListener = null;
	public TencentMap.OnMapLongClickListener mapLongClickListener = null;

	private float offsetX = 100f;
	private float offsetY = 100f;
	private boolean gestureEnabled = true;
	private final int compassMargin = 60;
	private final IconSlot compassOverlay;
	private IconSlot authTipOverlay = null;
	public MapLogo scaleBar = null;
	private boolean scaleVisible = true;
	private boolean overlayTapAll = false;

	private TencentMapGestureListener gestureListener = null;

	/**
	 * Only posts message 0 when a camera change listener is set; the listener itself is called
	 * from cameraHandler.
	 */
	private final SimpleCallback cameraListener = new SimpleCallback() {
		@Override
		public void onAction() {
			if (cameraHandler != null && cameraChangeListener != null) {
				cameraHandler.sendEmptyMessage(0);
			}
		}
	};
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs this view, so
	 * onCameraChange runs there. It does not run on the thread that reported the camera change.
	 */
	private final Handler cameraHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			GeoPoint geoCenter = getMapController().getCenter();
			LatLng mLatlng = GeoUtils.toLatLng(geoCenter);
			float fRotate = getMapController().getRotateAngle();
			float fSkew = getMapController().getSkewAngle();
			float fZoom = getMapController().getZoomLevel();
			double dglScale = getMapController().getScale();
			// The engine's fractional scale is folded into the zoom as log2(scale): zoom 15 with
			// scale 2.0 gives 16, and with scale 0.5 gives 14.
			fZoom = (float) (fZoom + Math.log(dglScale) / Math.log(2));
			CameraPosition camerPosi = CameraPosition.builder().zoom(fZoom)
					.target(mLatlng).bearing(fRotate).tilt(fSkew).build();
			cameraChangeListener.onCameraChange(camerPosi);
		}

	};

	public LatLng lastLatLng = null;
	public LatLng targetLatLng = null;

	public int mode = 0;

	public MapOverlayView(Context context) {
		super(context);
		compassOverlay = new IconSlot();
		Bitmap compassBmp = GeoUtils.loadAssetBitmap(context, "compass.png");
		compassBmp = GeoUtils.prepareBitmap(compassBmp);
		compassOverlay.setIcon(false, compassBmp, "compass", 1);
		if (scaleBar == null) {
			scaleBar = new MapLogo();
		}
		// gestureDetectorListener is already assigned here because field initializers run after
		// super(context) and before the rest of this body.
		attachLayer(gestureDetectorListener);
	}

	/**
	 * textureCache is only assigned here, and onSurfaceCreated and onDrawFrame both dereference
	 * it, so this must run before rendering starts.
	 */
	public void initView(Context context) {
		initEngine(context.getApplicationContext());
		this.textureCache = engine.getTextureCache();
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		super.onSurfaceCreated(gl, config);
		// Every time the GL surface is created, the cached texture entries are cleared.
		textureCache.clear();
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		super.onDrawFrame(gl);
		// 设定混合模式
		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		// Overlays draw with standard alpha blending; drawOverlays later switches to (ONE,
		// ONE_MINUS_SRC_ALPHA) for the screen-space items.
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		drawOverlays(gl);
		textureCache.flushDeletes(gl);
		// The snapshot is taken after all drawing, so it includes overlays, the compass and the
		// tip.
		if (snapshotHandler != null) {
			captureSnapshot(gl);
		}
		requestRenderOnce();
	}

	private boolean renderRequested = true;

	/**
	 * renderRequested starts true and is only ever set false here, so this method issues
	 * requestRender at most once; later redraws come through onFrame.
	 */
	public void requestRenderOnce() {
		if (renderRequested) {
			renderRequested = false;
			requestRender();
		}
	}

	private Bitmap.Config bitmapConfig = Bitmap.Config.RGB_565;

	/**
	 * The next onDrawFrame reads the frame back and sends it to the handler as message 0, with the
	 * Bitmap as obj.
	 */
	public void requestSnapshot(Handler handler, Bitmap.Config config) {
		snapshotHandler = handler;
		bitmapConfig = config;
		getMapController().startActionQueue();
	}

	/**
	 * Allocates two int arrays of width times height on each call; a 1080x1920 screen gives about
	 * 2 million ints, roughly 8 MB each.
	 */
	private void captureSnapshot(GL10 gl) {
		int w = TextureUtils.screenWidth;
		int h = TextureUtils.screenHeight;
		int[] glBuf = new int[w * h];
		int[] dstBuf = new int[w * h];
		IntBuffer buf = IntBuffer.wrap(glBuf);
		((Buffer) buf).position(0);
		// glReadPixels writes R, G, B, A bytes; read back as ints on a little-endian device, each
		// word is 0xAABBGGRR, whereas Bitmap expects 0xAARRGGBB.
		gl.glReadPixels(0, 0, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buf);
		// 交换红蓝通道并上下翻转
		for (int i = 0; i < h; i++) {
			for (int j = 0; j < w; j++) {
				int color = glBuf[i * w + j];
				int cb = ((color >> 16) & 0xff);
				// Worked example: 0xFF3366CC gives cb 0x33 (the mask drops the sign bits of the
				// arithmetic shift) and cr 0xCC0000. The result is 0xFFCC6633, with bytes 0 and 2
				// swapped.
				int cr = ((color << 16) & 0xff0000);

				int int_color = (color & 0xff00ff00) | cr | cb;
				// GL rows start at the bottom of the screen, so row i goes to row h-i-1: with h 4,
				// row 0 becomes row 3.
				dstBuf[(h - i - 1) * w + j] = int_color;
			}
		}
		Bitmap bmp = Bitmap.createBitmap(dstBuf, w, h, bitmapConfig);
		snapshotHandler.sendMessage(snapshotHandler.obtainMessage(0, bmp));
		// Cleared so one request yields exactly one bitmap; a later frame needs a new
		// requestSnapshot.
		snapshotHandler = null;
	}

	private void drawCompass(GL10 gl) {
		// The push and pop run even when nothing is drawn, keeping the matrix stack balanced.
		gl.glPushMatrix();
		float fRotate = getMapController().getRotateAngle();
		float fSkew = getMapController().getSkewAngle();
		// 只有在转角或者俯仰角不为0时，才绘制该指示标
		if (fSkew != 0 || fRotate != 0) {
			// The origin is the screen center with y pointing up, so this puts the compass
			// compassMargin pixels in from the top-left corner. A half-width of 540 gives an
			// offsetX of -480. handleCompassTap tests the same spot in view pixels.
			offsetX = compassMargin - TextureUtils.halfScreenWidth;
			offsetY = TextureUtils.halfScreenHeight - compassMargin;
			gl.glTranslatef(offsetX, offsetY, -TextureUtils.eyeDistance);
			// Tilt is applied about the negative x axis and bearing about the negative z axis, so
			// the icon follows the map's skew and rotation.
			gl.glRotatef(fSkew, -1, 0, 0);
			gl.glRotatef(fRotate, 0, 0, -1);
			compassOverlay.getTexture(gl, this, false).drawFrame(gl);
		}
		gl.glPopMatrix();
	}

	private Bitmap createAuthTipBitmap() {
		String strTip = "\u9274\u6743\u5931\u8d25,\u8bf7\u5230\u817e\u8baf";
		String strTip2 = "\u5730\u56fe\u5b98\u7f51\u7533\u8bf7\u5f00\u53d1\u5bc6\u94a5";
		Paint paintDraw = new Paint();
		// The text size is a tenth of 60% of the screen width, with a floor of 1: 1080 wide gives
		// 648, then 64.
		int iWindowWidth = (int) (TextureUtils.screenWidth * 0.6);
		int iTextSize = iWindowWidth / 10;
		if (iTextSize < 1) {
			iTextSize = 1;
		}
		paintDraw.setTextSize(iTextSize);
		paintDraw.setColor(Color.RED);
		Rect rectBound1 = new Rect();
		paintDraw.getTextBounds(strTip, 0, strTip.length(), rectBound1);
		Rect rectBound2 = new Rect();
		paintDraw.getTextBounds(strTip2, 0, strTip2.length(), rectBound2);
		// The bitmap is as wide as the wider line plus 2, and twice the taller line plus 2 high;
		// each line is centered on that width.
		int iBitmapWidth = (rectBound1.width() > rectBound2.width()) ? rectBound1
				.width() : rectBound2.width();
		
		Bitmap mapTip = Bitmap.createBitmap(
				iBitmapWidth + 2,
				((rectBound1.height() > rectBound2.height()) ? rectBound1.height()
						: rectBound2.height()) * 2 + 2, Bitmap.Config.ARGB_8888);
		Canvas canTip = new Canvas(mapTip);
		int iWritePlace_width = (iBitmapWidth - rectBound1.width()) / 2;
		canTip.drawText(strTip, iWritePlace_width, rectBound1.height(),
				paintDraw);
		canTip.drawText(strTip2, (iBitmapWidth - rectBound2.width()) / 2,
				rectBound2.height() * 2 + 2, paintDraw);
		return mapTip;
	}
	

	/**
	 * Draws only while GeoUtils.authState is FAIL. The tip bitmap is built once and cached in
	 * authTipOverlay, then drawn at the screen center.
	 */
	private void drawAuthTip(GL10 gl) {
		if(GeoUtils.authState == GeoUtils.AuthState.FAIL)
		{
			if(null == authTipOverlay)
			{
				Bitmap mapTip = createAuthTipBitmap();
				if(null == mapTip)
				{
					return;
				}
				authTipOverlay = new IconSlot();
				authTipOverlay.setIcon(false, mapTip, "authentionfailtip", 1);
			}
			gl.glPushMatrix();
			gl.glTranslatef(0, 0, -TextureUtils.eyeDistance);
			authTipOverlay.getTexture(gl, this, false).drawFrame(gl);
			gl.glPopMatrix();
						
		}
	}

	/**
	 * Both branches do the same thing; boLock only chooses whether overlayLock is taken. An empty
	 * or whitespace-only id deselects and hides the info window. A null id also leaves nothing
	 * selected in drawOverlays, but it does not hide the window.
	 */
	public void setSelectedOverlay(String strId, boolean boLock) {
		if (boLock) {
			synchronized (overlayLock) {
				selectedId = strId;
				if (selectedId != null && selectedId.trim().length() == 0) {
					if (infoWindow != null) {
						infoWindow.hide();
					}
				}
			}
		} else {
			selectedId = strId;
			if (selectedId != null && selectedId.trim().length() == 0) {
				if (infoWindow != null) {
					infoWindow.hide();
				}
			}
		}
	}

	/**
	 * Returns the selected overlay's position, or null when nothing is selected or the id is not
	 * found; the overlay found is cast to GLMarkerOverlay.
	 */
	public GeoPoint getSelectedMarker() {
		GeoPoint geoResult = null;
		synchronized (overlayLock) {
			if (selectedId != null && selectedId.trim().length() != 0) {

				GLOverlay overlay2 = findOverlay(selectedId);
				if (overlay2 != null) {
					GLMarkerOverlay markerOverlay = (GLMarkerOverlay) overlay2;
					geoResult = markerOverlay.getPosition();
				}
			}
		}
		return geoResult;
	}

	public String getSelectedId() {
		return selectedId;
	}

	/**
	 * A single pass both finds the highest numeric id and chooses the insert index; the new id is
	 * that maximum plus 1. With ids 1 and 3 present, the next id is 4. Overlays with a null or
	 * empty id are ignored by both searches.
	 */
	public boolean addOverlay(GLOverlay overlayAdd) {
		if (overlayAdd == null) {
			return false;
		}
		int iMaxId = 0;
		String strId;
		synchronized (overlayLock) {
			int iOverlaySize = overlays.size();
			int iZindex = iOverlaySize;
			for (int i = 0; i < iOverlaySize; i++) {
				GLOverlay glOverlay2 = overlays.get(i);
				if (glOverlay2 != null) {
					strId = glOverlay2.overlayId;
					if (strId != null && strId.equals("") == false) {
						// The insert index becomes the first position whose z-index is higher than
						// the new overlay's. If there is none, it is the end.
						if (iZindex == iOverlaySize && glOverlay2.getZIndex() > overlayAdd.getZIndex()) {
							iZindex = i;
						}
						// Integer.parseInt throws NumberFormatException, so every non-empty
						// overlayId in the list must be a decimal integer or this add fails.
						int iCurId = Integer.parseInt(strId);
						if (iCurId > iMaxId) {
							iMaxId = iCurId;
						}
					}
				}
			}
			iMaxId++;
			overlayAdd.overlayId = "" + iMaxId;
			overlays.add(iZindex,overlayAdd);
		}
		return true;
	}

	/**
	 * 根据id删除Overlay
	 * 
	 * @param strIdDelete
	 * @return 删除成功返回true
	 */
	public boolean removeOverlay(String strIdDelete) {
		if (strIdDelete == null || strIdDelete.equals("")) {
			return false;
		}

		synchronized (overlayLock) {
			int iSize = overlays.size();
			for (int i = 0; i < iSize; i++) {
				GLOverlay glOverlay2 = overlays.get(i);
				if (glOverlay2 != null
						&& glOverlay2.overlayId.equals(strIdDelete)) {
					// release2 is only called when the overlay was actually taken out of the list,
					// and only the first matching id is removed.
					boolean boDeleteResult = overlays.remove(glOverlay2);
					if (boDeleteResult) {
						glOverlay2.release2();
					}
					return boDeleteResult;
				}
			}
		}
		return false;
	}

	public OverlayTapListener getOverlayTapListener() {
		return overlayTapListener;
	}

	public void setOverlayTapListener(OverlayTapListener onTap) {
		overlayTapListener = onTap;
	}

	/**
	 * Size listeners are called first, then onAttach is re-run on every overlay under the lock,
	 * and finally the scale bar is laid out for the new size.
	 */
	private void notifySizeChanged(int w, int h) {
		if (sizeChangedListeners != null) {
			SizeChangeListener sizeChangedListener;
			int iSize = sizeChangedListeners.size();
			for (int i = 0; i < iSize; i++) {
				sizeChangedListener = sizeChangedListeners.get(i);
				if (sizeChangedListener != null) {
					sizeChangedListener.onSizeChanged(w, h);
				}
			}
		}
		if (overlayLock != null && overlays != null) {
			synchronized (overlayLock) {
				for (GLOverlay overlay2 : overlays) {
					overlay2.onAttach();
				}
			}
		}
		// 地图尺寸变化过后，重新渲染标尺
		if (scaleBar != null)
			scaleBar.updateLayout(w, h, getContext());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		notifySizeChanged(w, h);
	}

	/**
	 * Returns true only when touchListener is set and a marker was hit. getOverlayIdAt returns ""
	 * for an info-window hit, which the blank check treats as a miss, so that press reaches
	 * mapLongClickListener instead. The false return lets onLongPress also offer the press to
	 * gestureListener.
	 */
	private boolean handleLongPress(float x, float y) {
		if (touchListener != null) {
			String strMarkerId = getOverlayIdAt(x, y);
			if (strMarkerId != null && strMarkerId.trim().length() != 0) {
				touchListener.onTouch(strMarkerId);
				return true;
			}
		}
		if (mapLongClickListener != null) {
			ScreenPoint doublePt = new ScreenPoint(x, y);
			GeoPoint geoPt = getMapController().screenToGeo(doublePt, (GeoPoint) null);
			LatLng latlng = GeoUtils.toLatLng(geoPt);
			mapLongClickListener.onMapLongClick(latlng);
		}
		return false;
	}

	/**
	 * Creates the list lazily and ignores null and listeners already present, as judged by equals.
	 */
	public void addSizeChangedListener(SizeChangeListener listner) {
		if (listner != null) {
			if (sizeChangedListeners == null) {
				sizeChangedListeners = new ArrayList<SizeChangeListener>();
			}
			if (sizeChangedListeners.contains(listner) == false) {
				sizeChangedListeners.add(listner);
			}
		}
	}

	/**
	 * The selected overlay is held back and drawn last, so it and its info window sit above every
	 * other overlay. If it is invisible it is skipped altogether, unless overlayTapAll is set.
	 */
	private void drawOverlays(GL10 gl) {
		synchronized (overlayLock) {
			GLOverlay overlayOntaped = null;
			GLOverlay overlayDraw;
			int iSize = overlays.size();
			// 之前被点中的Overlay,最后绘制,防止顶盖
			for (int i = 0; i < iSize; i++) {
				overlayDraw = overlays.get(i);
				if (overlayDraw != null) {
					if (overlayDraw.overlayId.equals(selectedId)) {
						if (overlayDraw.isVisible() || overlayTapAll) {
							overlayOntaped = overlayDraw;
						}
					} else {
						overlayDraw.draw(gl);
					}
				}
			}
			if (overlayOntaped != null) {
				overlayOntaped.draw(gl);
			}
			if (infoWindow != null && overlayOntaped != null) {
				GLMarkerOverlay markerOverlayOnTap = (GLMarkerOverlay) overlayOntaped;
				if (markerOverlayOnTap != null) {
					// The info window takes the selected marker's texture size and position before
					// drawing, so it follows the marker as it moves.
					infoWindow.setSize(markerOverlayOnTap.getTextureWidth(),
							markerOverlayOnTap.getTextureHeight(),
							markerOverlayOnTap.getTextureDepth());
					infoWindow.setPosition(markerOverlayOnTap.getPosition());
				}
				infoWindow.draw(gl);
			}
		}
		gl.glPushMatrix();
		// Screen-space items are drawn from an identity matrix with opaque white color and (ONE,
		// ONE_MINUS_SRC_ALPHA) blending; the pop afterwards restores the map matrix.
		gl.glLoadIdentity();
		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		if (gestureEnabled) {
			drawCompass(gl);
		}
		if (scaleVisible && scaleBar != null) {
			scaleBar.draw(gl, this);
		}

		drawAuthTip(gl);
		gl.glPopMatrix();
	}

	/**
	 * Accepts taps only when drawCompass would draw the compass: gestures enabled and a nonzero
	 * skew or rotation.
	 */
	private boolean handleCompassTap(float x, float y) {
		if (gestureEnabled) {

			MapCameraController controller = getMapController();
			if (controller.getSkewAngle() == 0f
					&& controller.getRotateAngle() == 0f) {
				return false;
			}

			Bitmap bmp = compassOverlay.getIconState(false).alpha;
			// The hit box is a square as wide as the bitmap's height, centered at (compassMargin,
			// compassMargin); a height of 40 accepts x and y from 40 to 80.
			if (x >= compassMargin - bmp.getHeight() / 2
					&& x <= compassMargin + bmp.getHeight() / 2
					&& y <= compassMargin + bmp.getHeight() / 2
					&& y >= compassMargin - bmp.getHeight() / 2) {
				controller.animateResetRotation();
				return true;
			}
		}
		return false;
	}

	/**
	 * Single tap and long press are handled by this view first. Down, up, scroll, fling and double
	 * tap go straight to gestureListener. The multi-touch, tilt, rotate, scale and double-tap-drag
	 * callbacks return false without acting.
	 */
	private GestureListener gestureDetectorListener = new GestureListener() {
		@Override
		public boolean onDoubleTapUp(float x, float y) {
			return false;
		}

		@Override
		public boolean onMultiTouchEnd() {
			return false;
		}

		@Override
		public boolean onTwoFingerTap() {
			return false;
		}

		@Override
		public boolean onMultiTouchStart() {
			return false;
		}

		@Override
		public boolean onTiltMove(float pinchDistance) {
			return false;
		}

		@Override
		public boolean onDoubleTapMove(float x, float y) {
			return false;
		}

		@Override
		public boolean onDoubleTapDown(float x, float y) {
			return false;
		}

		@Override
		public boolean onLongPress(float x, float y) {
			boolean boLongPressSdk = handleLongPress(x, y);
			if (!boLongPressSdk) {
				if (gestureListener != null) {
					return gestureListener.onLongPress(x, y);
				}
			} else {
				return true;
			}
			return false;
		}

		@Override
		public boolean onScroll(float x, float y) {
			if (gestureListener != null) {
				return gestureListener.onScroll(x, y);
			}
			return false;
		}

		@Override
		public boolean onDown(float x, float y) {
			if (gestureListener != null) {
				return gestureListener.onDown(x, y);
			}
			return false;
		}

		@Override
		public boolean onUp(float x, float y) {
			if (gestureListener != null) {
				return gestureListener.onUp(x, y);
			}
			return false;
		}

		@Override
		public boolean onSingleTap(float x, float y) {
			// handleSingleTap can call mapClickListener and still return false, so a plain map tap
			// reaches both mapClickListener and gestureListener.
			boolean boOverlay = handleSingleTap(x, y);
			if (!boOverlay && gestureListener != null)
				return gestureListener.onSingleTap(x, y);
			else
				return boOverlay;
		}

		@Override
		public boolean onDoubleTap(float x, float y) {
			if (gestureListener != null) {
				return gestureListener.onDoubleTap(x, y);
			}
			return false;
		}

		@Override
		public boolean onFling(float x, float y) {
			if (gestureListener != null) {
				return gestureListener.onFling(x, y);
			}
			return false;
		}

		@Override
		public boolean onRotate(PointF screenOld1, PointF screenOld2, float fRolateDelta) {
			return false;
		}

		@Override
		public boolean onScale(PointF screen1Old, PointF screen2Old,
				double dprevDistance, double distance) {
			return false;
		}

	};

	/**
	 * 点击任意位置：先判断指南针，再判断InfoWindow，然后从顶到底判断覆盖物，
	 * 都没有命中则触发地图点击事件
	 * 
	 * @param fx
	 * @param fy
	 * @return 点击被指南针、InfoWindow或覆盖物处理时返回true
	 */
	private boolean handleSingleTap(float fx, float fy) {
		if (handleCompassTap(fx, fy))
			return true;

		// 判断现在是否有覆盖物
		boolean boOntapInfowindow = false;
		Marker markerShowInfo = null;
		// The tapped marker is looked up under the lock, but the info-window callbacks run after
		// the lock is released.
		synchronized (overlayLock) {
			// 判断是否点中了InfoWindow
			if (selectedId != null && !selectedId.equals("") && infoWindow != null) {
				boOntapInfowindow = infoWindow.hitTest(fx, fy);
				if (boOntapInfowindow) {
					GLOverlay overlay = findOverlay(selectedId);
					if (overlay != null) {
						GLMarkerOverlay markerOverlay = (GLMarkerOverlay) overlay;
						markerShowInfo = markerOverlay.marker;
					}
				}
			}
		}
		if (boOntapInfowindow) {
			if (infoWindowClickListener != null && markerShowInfo != null)
			{
				infoWindowClickListener.onInfoWindowClick(markerShowInfo);
				infoWindowClickListener.onInfoWindowClickLocation(infoWindow.clickX, infoWindow.clickY, infoWindow.clickWidth, infoWindow.clickHeight);
			}
			// A tap on the info window is consumed even when no click listener is set.
			return true;
		}

		// 没有选中覆盖物，或者选中覆盖物但没有点击到覆盖物,判断是否点中其他覆盖物
		synchronized (overlayLock) {
			int oSize = overlays.size();
			// Walks from the end because later overlays are drawn on top; only visible
			// GLMarkerOverlay entries can be hit.
			for (int i = oSize - 1; i >= 0; i--) {
				GLOverlay overlay = overlays.get(i);
				if (overlay != null && overlay.isVisible() == true
						&& overlay instanceof GLMarkerOverlay) {
					if (overlay.hitTest(fx, fy)) {
						if (overlayTapListener != null) {
							GLMarkerOverlay markerOverlay = (GLMarkerOverlay) overlay;
							overlayTapListener.onTap(overlay.overlayId,
									markerOverlay.getPosition(), true);
						}
						return true;
					}
				}
			}
		}
		// 没有覆盖物，也没有点击InfoWindow，触发地图点击事件
		if (mapClickListener != null) {
			ScreenPoint doublePt = new ScreenPoint(fx, fy);
			GeoPoint geoPt = getMapController().screenToGeo(doublePt, (GeoPoint) null);
			LatLng latlng = GeoUtils.toLatLng(geoPt);
			mapClickListener.onMapClick(latlng);
		}
		// Returns false even after mapClickListener has fired, so the tap is still offered to
		// gestureListener.
		return false;
	}

	/**
	 * Moves an overlay to the position its new z-index would get in addOverlay, using the same
	 * strictly-greater search.
	 */
	public void setOverlayZIndex(String strSetId, float fNewZindex) {

		if (strSetId == null || strSetId.equals("")) {
			return;
		}
		synchronized (overlayLock) {
			int iOverlaySize = overlays.size();
			int iZindex = iOverlaySize;
			int iLocateIndex = -1;
			GLOverlay glOverlay2;
			String strId;
			for (int i = 0; i < iOverlaySize; i++) {
				glOverlay2 = overlays.get(i);
				if (glOverlay2 != null) {
					if (iZindex == iOverlaySize && glOverlay2.getZIndex() > fNewZindex) {
						iZindex = i;
					}

					strId = glOverlay2.overlayId;
					if (strId != null && strId.equals("") == false) {
						if (strId.equals(strSetId)) {
							iLocateIndex = i;
						}
					}
				}
			}

			// No move happens when the target index is the overlay's own index. This includes the
			// case where the first higher z-index is the overlay itself: in [0, 1, 2, 3], setting
			// index 2 to 1.5 changes nothing.
			if (iLocateIndex != -1 && iLocateIndex != iZindex) {
				if (iZindex >= iLocateIndex) {
					// Removing shifts later entries left, so a target after the current slot drops
					// by one. For example, moving index 0 of [0, 1, 2, 3] to 2.5 gives target 3,
					// which becomes 2, giving [1, 2, moved, 3].
					iZindex--;
				}
				GLOverlay glOverlayMove = overlays.remove(iLocateIndex);
				if (glOverlayMove != null) {
					overlays.add(iZindex,glOverlayMove);
				}
			}
		}
	}

	public GLOverlay findOverlay(String strId) {
		GLOverlay overlay2 = null;
		// The info window is returned for its own id only while something is selected. There is no
		// locking here, and the callers shown call this while holding overlayLock.
		if (selectedId != null && selectedId.equals("") == false && infoWindow != null
				&& infoWindow.overlayId.equals(strId)) {
			overlay2 = infoWindow;
		} else {
			int iSize = overlays.size();
			for (int i = 0; i < iSize; i++) {
				overlay2 = overlays.get(i);
				if (overlay2 != null) {
					if (overlay2.overlayId.equals(strId)) {
						return overlay2;
					}
					// Reset after each mismatch so that a search that finds nothing returns null
					// instead of the last entry.
					overlay2 = null;
				}
			}
		}
		return overlay2;
	}

	public void setScrollGesturesEnabled(boolean boFlag) {
		// These flags are static fields of ScreenPoint, so they are shared by every instance in
		// the process.
		ScreenPoint.scrollEnabled = boFlag;
	}

	public void setZoomGesturesEnabled(boolean boFlag) {
		ScreenPoint.zoomEnabled = boFlag;
	}

	public void setTiltGesturesEnabled(boolean boFlag) {
		ScreenPoint.tiltEnabled = boFlag;
	}

	public void setRotateGesturesEnabled(boolean boFlag) {
		ScreenPoint.rotateEnabled = boFlag;
	}

	public void setGestureEnabled(boolean boEnable) {
		// This flag also gates drawing the compass and hit-testing taps on it.
		gestureEnabled = boEnable;
		getMapController().startActionQueue();
	}

	public boolean isGestureEnabled() {
		return gestureEnabled;
	}

	public boolean isScrollGesturesEnabled() {
		return ScreenPoint.scrollEnabled;
	}

	public boolean isZoomGesturesEnabled() {
		return ScreenPoint.zoomEnabled;
	}

	public boolean isTiltGesturesEnabled() {
		return ScreenPoint.tiltEnabled;
	}

	public boolean isRotateGesturesEnabled() {
		return ScreenPoint.rotateEnabled;
	}

	// 返回空，没有命中
	public String getOverlayIdAt(float x, float y) {
		// Returns "" when the selected overlay's info window is hit, the id of the topmost visible
		// marker hit, or null when nothing is hit.
		synchronized (overlayLock) {
			if (selectedId != null && !selectedId.equals("")) {
				if (infoWindow != null && infoWindow.hitTest(x, y)) {
					return "";
				}
			}
			int oSize = overlays.size();
			for (int i = oSize - 1; i >= 0; i--) {
				GLOverlay overlay = overlays.get(i);
				if (overlay != null && overlay.isVisible() == true
						&& overlay instanceof GLMarkerOverlay) {
					if (overlay.hitTest(x, y)) {
						return overlay.overlayId;
					}
				}
			}
		}
		return null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Raw touch events reach touchListener before the base class processes them.
		if (touchListener != null) {
			touchListener.onTouch(event);
		}
		return super.onTouchEvent(event);
	}

	public void setCameraListenerEnabled(boolean boNull) {
		// The parameter inverts the meaning: false registers cameraListener and true registers
		// null.
		if (!boNull) {
			getMapController().addCameraListener(cameraListener);
		} else {
			getMapController().addCameraListener((SimpleCallback) null);
		}
	}

	public void refreshMap() {
		destroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	public void release() {
		if (sizeChangedListeners != null) {
			sizeChangedListeners.clear();
			sizeChangedListeners = null;
		}
		clearOverlays();
		if (overlayTapListener != null) {
			overlayTapListener = null;
		}
	}

	public void clearOverlays() {
		synchronized (overlayLock) {
			if (overlays != null) {
				int iSize = overlays.size();
				for (int i = 0; i < iSize; i++) {
					// The size is read once and the head is removed that many times, releasing
					// each non-null overlay.
					GLOverlay overlay2 = overlays.remove(0);
					if (overlay2 != null) {
						overlay2.release2();
					}
				}
			}
		}
	}

	public void setScaleVisible(boolean visible) {
		scaleVisible = visible;
	}

	public MapCameraController getMapController() {
		return engine.getCamera();
	}

	/**
	 * The lock is class-wide, so concurrent calls from any views take turns; a null context is
	 * ignored.
	 */
	public static synchronized void initEngine(Context context) {
		if (context != null) {
			EngineHolder.getInstance().init(context);
		}
	}

	@Override
	public void onFrame() {
		// Each engine frame callback requests a redraw.
		requestRender();
	}

	public void setGestureListener(TencentMapGestureListener listner) {
		gestureListener = listner;
	}

	public void setOverlayTapAll(boolean boVisible) {
		// When set, the selected overlay is drawn even if it is not visible.
		overlayTapAll = boVisible;
	}

}
