/*
 * Bridges Java to the native map engine in the txmapengine library, which loads when the class
 * initializes. Most methods take a long engine id, line methods take a line id, and RouteInfo and
 * MapCameraParams pack their fields into fixed-size byte arrays before they cross. Native code
 * calls back into callback, which forwards to the MapCallbackHandler built in initCallback, so
 * initCallback must run before the engine issues callbacks. Methods marked synchronized lock this
 * JNI instance and so never overlap one another on it; the others take no such lock.
 */
package com.tencent.map.gl;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;

import com.tencent.tencentmap.mapsdk.maps.overlay.ByteUtils;

public class JNI {

	static {
		// Runs once at class initialization; every native method here depends on the library being
		// loaded first.
		System.loadLibrary("txmapengine");
	}
	
	static public class RouteInfo {
		public int styleId;
		public int colorValue;
		public int lineWidth;
		public int layer;
		public String name;
		public byte[] toBytes() {
			// Packs into 80 bytes: styleId, colorValue, lineWidth and layer as 4-byte ints at
			// offsets 0, 4, 8 and 12, then the name's bytes from offset 16, leaving 64 bytes for
			// it; unused bytes stay zero.
			byte[] data = new byte[80];
			int pos = 0;
			System.arraycopy(ByteUtils.intToBytes(styleId), 0, data, pos, 4);
			pos += 4;
			System.arraycopy(ByteUtils.intToBytes(colorValue), 0, data, pos, 4);
			pos += 4;
			System.arraycopy(ByteUtils.intToBytes(lineWidth), 0, data, pos, 4);
			pos += 4;
			System.arraycopy(ByteUtils.intToBytes(layer), 0, data, pos, 4);
			pos += 4;
			
			byte [] strData = ByteUtils.stringToUnicodeBytes(name);
			System.arraycopy(strData, 0, data, pos, strData.length);
			
			return data;
		}
	}
	
	static public class MapCameraParams implements Cloneable {
		public int mode;
		public float skewAngle;
		public float rotateAngle;
		public float scale;
		public double centerX;
		public double centerY;
		public float pitch;
		public float zoomLevel;

		@Override
		public Object clone() throws CloneNotSupportedException {
			// Delegates to copy, which relies on Object.clone; every field is a primitive, so the
			// copy shares no state with the original.
			return copy();
		}

		/**
		 * The int scale is widened into the float field; the other fields keep their default of
		 * zero.
		 */
		public MapCameraParams(int mode, int scale) {
			this.mode = mode;
			this.scale = scale;
		}
		
		/**
		 * Packs eight 4-byte values into 32 bytes in this order: skew, rotate, scale, engineCenter
		 * x and y, mode, pitch, zoomLevel. centerX and centerY are not written; the centre comes
		 * from the engineCenter argument.
		 */
		public byte[] toBytes(Point engineCenter) {
			byte[] data = new byte[32];
			int pos = 0;
			System.arraycopy(ByteUtils.floatToBytes(skewAngle), 0, data, pos, 4); pos += 4;
			System.arraycopy(ByteUtils.floatToBytes(rotateAngle), 0, data, pos, 4); pos += 4;
			System.arraycopy(ByteUtils.floatToBytes(scale), 0, data, pos, 4); pos += 4;
			System.arraycopy(ByteUtils.intToBytes(engineCenter.x), 0, data, pos, 4); pos += 4;
			System.arraycopy(ByteUtils.intToBytes(engineCenter.y), 0, data, pos, 4); pos += 4;
			System.arraycopy(ByteUtils.intToBytes(mode), 0, data, pos, 4); pos += 4;
			System.arraycopy(ByteUtils.floatToBytes(pitch), 0, data, pos, 4); pos += 4;
			System.arraycopy(ByteUtils.floatToBytes(zoomLevel), 0, data, pos, 4); pos += 4;
			return data;
		}
		
		/**
		 * Leaves out pitch and zoomLevel.
		 */
		public String toString() {
			return "skewAngle:" + skewAngle +
					"\t rotateAngle:" + rotateAngle +
					"\t scale:" + scale +
					"\t centerX:" + centerX +
					"\t centerY:" + centerY +
					"\t mode:" + mode;
		}
		public MapCameraParams copy() throws CloneNotSupportedException {
			return (MapCameraParams) super.clone();
		}
	}
	
	/**
	 * Creates the handler before registering with the engine so callbacks after registration find
	 * it set. This form passes no Context, so the handler's appContext stays null.
	 */
	public void initCallback(Resources resources, MapCallbackHandler.Downloader downloader, long engineId) {
		callbackHandler = new MapCallbackHandler(resources, downloader);
		nativeSetCallback(engineId);
	}
	
	/**
	 * Same sequence, but the handler keeps the application Context, which it uses to open assets.
	 */
	public void initCallback(Context appContext, Resources resources, MapCallbackHandler.Downloader downloader, long engineId) {
        callbackHandler = new MapCallbackHandler(appContext, resources, downloader);
        nativeSetCallback(engineId);
    }
	
	// Callback from native
	public Object callback(int id, int param1, String param2, byte[] param3) {
		// Returns whatever the handler's dispatch yields for the id, which is null for several
		// ids.
		return callbackHandler.dispatch(id, param1, param2, param3);
	}

	
	/**
	 * Null until one of the initCallback overloads runs.
	 */
	private MapCallbackHandler callbackHandler;
	public native void nativeSetCallback(long engineID);
    public native boolean nativeDrawFrame(long engineID);
	public synchronized native void nativeDestroyEngine(long engineID);
    public native void nativeResetTextureCache(long engineID);
    public native void nativeResetTextureCacheButNoGLDelete(long engineID);
    public synchronized native void nativeClearCache(long engineID);
    public native void nativeLockEngineTextures(long engineID);
    public native void nativeUnlockEngineTextures(long engineID);
    
    public synchronized native long nativeInitEngine(String rootPath, String dataPath, float zoom, int glVersion, int[] offscreenSize);
    
    public native void nativeSetGlVersion(long engineID, int glVersion, boolean rebuild);
    public native void nativeSetTextureCacheSize(long engineID, long normalSize, long infinitySize);
    public native void nativeSetMapParam(long engineID, byte[] paramBytes);
    public native float nativeSetViewport(long engineID, int width, int height, int widthPixel, int heightPixel);
    
    public native int nativeUpdateTrafficCfg(long engineID, byte[] trafficInfo, int dataVersion);
    public synchronized native int nativeWriteMapDataBlock(long engineID, String pathName, byte[] bytes);
    public synchronized native int nativeGetDataVersion(long engineID);
    
    public synchronized native void nativeResetRootPath(long engineID, String rootPath, String dataPath);

    public synchronized native boolean nativeHasStreetRoad(long engineID, String cityCode);
    public native void nativeShowStreetRoad(long engineID);
    public native void nativeHideStreetRoad(long engineID);
    
    public native boolean nativePrepareData(long engineID);
    
    public native byte[] nativeOnTap(long engineID, float x, float y);
    
    public native void nativeSetTrafficColor(long engineID, int speedLevel, int rgb, int outlineRgb);
    
    public native int nativeRefreshTrafficData(long engineID, byte[] trafficData, int mapVersion, boolean stopTraffic, String cityCode, boolean post);

    public synchronized native int nativeIsCityHasTraffic(long engineID, String cityCode);
    
    public synchronized native String getCityName(long engineID, float x, float y);
    
    /**
     * The arrays come with explicit counts in pointsSize and infosSize; each routeinfos entry can
     * be built with RouteInfo.toBytes.
     */
    public native int nativeCreateLine(long engineID, int[] points, int[] style,
                                      int pointsSize, byte[][] routeinfos, int infosSize, float zoomLevel);
    /**
     * These static line calls take a line id and need no JNI instance.
     */
    public static native void nativeDrawLine(long lineID);
    public static native void nativeDeleteLine(long lineID);
    public static native boolean nativeOnTapLine(long lineID, float x, float y);
    public static native void nativeSetLineDrawArrow(long lineID, boolean bDraw);
    public static native void nativeSetLineSelected(long lineID, boolean bSelect);
    public static native void nativeLineInsertPoint(long lineID, int index, int x, int y);

	/**
	 * Has no return value, so any result can only come back through the array arguments.
	 */
	public static native void QMapGpsEncrypt(final double x, final double y, final double[] xOut, final double[] yOut);
	
}
