/*
 * Serves requests from the native map engine: dispatch maps a numeric id to rendering text into a
 * bitmap, measuring text, passing a path to the Downloader, loading a bitmap, or saving bytes to a
 * file. Text work shares one lazily made Paint whose size is reset on each call, so measuring and
 * rendering use the same settings. Bitmaps come either from a file path or from app assets chosen
 * through a fixed name table; saves run on a background AsyncTask and go through a temporary file.
 */
package com.tencent.map.gl;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.AsyncTask;

import com.tencent.tencentmap.mapsdk.maps.overlay.ByteUtils;
import com.tencent.tencentmap.mapsdk.maps.overlay.GeoUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MapCallbackHandler {
	private Resources resources;
	private Paint textPaint;
	private Downloader downloader;
	private Context appContext = null;
	
	/**
	 * Text bitmap layout read from four consecutive 4-byte fields: textScale as a float, then
	 * width, height and padding as ints; only the first 16 bytes of the data are read, through one
	 * reused scratch array.
	 */
	public static class TextBitmapInfo {
		public float textScale;
		public int width;
		public int height;
		public int padding;
		private TextBitmapInfo() {
		}
		
		public static TextBitmapInfo parse(byte[] data) {
			int pos = 0;
			byte[] intData = new byte[4];
			TextBitmapInfo info = new TextBitmapInfo();
			System.arraycopy(data, pos, intData, 0, 4); pos += 4;
			info.textScale = ByteUtils.bytesToFloat(intData);
			System.arraycopy(data, pos, intData, 0, 4); pos += 4;
			info.width = ByteUtils.bytesToInt(intData);
			System.arraycopy(data, pos, intData, 0, 4); pos += 4;
			info.height = ByteUtils.bytesToInt(intData);
			System.arraycopy(data, pos, intData, 0, 4); pos += 4;
			info.padding = ByteUtils.bytesToInt(intData);
			return info;
		}
	}

	/**
	 * Receives the path string from request id 3, on whatever thread runs dispatch.
	 */
	public interface Downloader {
		public void download(String hashedPath);
	}

	public MapCallbackHandler(Resources res, Downloader downloader) {
		this.resources = res;
		this.downloader = downloader;
	}
	
	public MapCallbackHandler(Context appContext, Resources res, Downloader downloader) {
        this.resources = res;
        // Keeps the application context, not the one passed in.
        this.appContext = appContext.getApplicationContext();
        this.downloader = downloader;
    }

	/**
	 * Id 1 renders param2 at font size param1 with layout param3 and returns a Bitmap; 2 measures
	 * param2 at size param1 and returns a PointF; 4 returns a Bitmap; 3, 5 and unknown ids return
	 * null. param1 is the font size for both 1 and 2, though measureText takes it second.
	 */
	public Object dispatch(int id, int param1, String param2, byte[] param3) {
		Object ret = null;
		switch (id) {
		case 1:
			ret = renderText(param1, param2, param3);
			break;
		case 2:
			ret = measureText(param2, param1);
			break;
		case 3:
			requestDownload(param2);
			break;
		case 4:
			ret = loadBitmap(param1, param2);
			break;
		case 5:
			saveFileAsync(param2, param3);
			break;
		default:
			break;
		}

		return ret;
	}
	
	/**
	 * Settings other than size are applied once, on first use; later calls only change the size of
	 * the shared Paint.
	 */
	private void prepareTextPaint(int fontSize) {
		if (textPaint == null) {
			textPaint = new Paint();

			textPaint.setAntiAlias(true);
			textPaint.setStyle(Paint.Style.FILL);
			textPaint.setTextAlign(Paint.Align.CENTER);
			textPaint.setLinearText(true);
		}

		textPaint.setTextSize(fontSize);
	}
	
	private Bitmap renderText(int fontSize, String text, byte[] textBitmapInfoBytes) {
	    TextBitmapInfo textBitmapInfo = TextBitmapInfo.parse(textBitmapInfoBytes);
	    
	    prepareTextPaint(fontSize);

		// ALPHA_8 stores only an alpha channel; eraseColor(0) starts every pixel fully
		// transparent.
		Bitmap textBitmap = Bitmap.createBitmap(textBitmapInfo.width, textBitmapInfo.height, Bitmap.Config.ALPHA_8);
        textBitmap.eraseColor(0);
        
        Canvas canvas = new Canvas(textBitmap);
        
        // Center alignment on the paint makes x the horizontal middle of the drawn text.
        float x = textBitmapInfo.width/2f;
        int textHeight = getTextHeight(text);
        // Reduces to textHeight minus bottom, so the baseline does not move with extra bitmap
        // height; e.g. height 30, textHeight 20, bottom 4 gives 30 - 10 - 4 = 16.
        float y = textBitmapInfo.height - (textBitmapInfo.height - textHeight) - textPaint.getFontMetrics().bottom;
        canvas.drawText(text, x, y, textPaint);
        
        return textBitmap;
	}

	private PointF measureText(String text, int fontSize) {
		prepareTextPaint(fontSize);
		
		// One pixel is added to the measured width, e.g. 41.3 becomes 42.3.
		float width = textPaint.measureText(text) + 1.0f;
		float height = getTextHeight(text);

		return new PointF(width, height);
	}
	
	private int getTextHeight(String text) {
	    Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
	    // ascent is negative, so this is the full line height; e.g. ascent -15.2 and descent 4.1
	    // give 19.3, rounded up to 20.
	    double fontHeight = fontMetrics.descent - fontMetrics.ascent;
        int height = (int)Math.ceil(fontHeight);
        return height;
	}

	private Bitmap loadBitmap(int mode, String uri) {
		// Mode 1 treats uri as a file path; any other mode treats it as an icon name mapped to an
		// asset.
		return mode == 1 ? decodeFileBitmap(uri) : loadIconBitmap(uri);
	}

	private Bitmap decodeFileBitmap(String filePath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// RGB_565 uses 2 bytes a pixel and has no alpha; decodeFile returns null when the file
		// cannot be decoded.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);

		return bitmap;
	}

	private Bitmap loadAssetBitmap(String uri) {
		Bitmap bitmap = null;

		if (uri != null) {
			// Read bitmap
			InputStream is = GeoUtils.openAsset(appContext, uri);
			if (is != null) {
			    bitmap = BitmapFactory.decodeStream(is);
			    try {
			        // Closed after decoding; a close failure is only printed, and the decoded
			        // bitmap is still returned.
			        is.close();
			    } catch (IOException e) {
			        e.printStackTrace();
			    }
			}
		}
		
		return bitmap;
	}

	private Bitmap loadIconBitmap(String uri) {
		Bitmap bitmap = null;
		String strId = "";
        boolean boNeedAdapt = false;
		// Maps each engine icon name to an asset name; boNeedAdapt marks the ones passed through
		// GeoUtils.adaptBitmap after loading.
		if (uri.equals("poi_icon.png")) {
			strId = "poi_icon_file.png";
			boNeedAdapt = true;
		}
		else if (uri.equals("poi_icon_navi.png"))
		{
			// This name yields no bitmap and skips the asset lookup.
			return null;
		}
		else if(uri.equals("poi_icon_sat.png"))  
		{
			strId = "poi_icon_file_sat.png";
			boNeedAdapt = true;
		}
		else if(uri.equals("NationalHighway.png"))
		{
			strId = "national_highway.png";
			boNeedAdapt = true;
		}
		else if(uri.equals("ProvinceHighway.png"))
		{
			strId = "province_highway.png";
			boNeedAdapt = true;
		}
		else if(uri.equals("NationalHighway_Satellite.png"))
		{
			strId = "national_highway_sat.png";
			boNeedAdapt = true;
		}
		else if(uri.equals("ProvinceHighway_Satellite.png"))
		{
			strId = "province_highway_sat.png";
			boNeedAdapt = true;
		}
		else if(uri.equals("National.png"))
		{
			strId = "national.png";
			boNeedAdapt = true;
		}
		else if(uri.equals("National_Satellite.png"))
		{
			strId = "national_sat.png";
			boNeedAdapt = true;
		}
		else if(uri.equals("Province.png"))
		{
			strId = "province.png";
			boNeedAdapt = true;
		}
		else if(uri.equals("Province_Satellite.png"))
		{
			strId = "province_sat.png";
			boNeedAdapt = true;
		}
		else if(uri.equals("color_texture.png"))
		{
			// These two asset names have no .png suffix, unlike the requested names.
			strId = "color_texture";
		}
		else if(uri.equals("color_arrow_texture.png"))
		{
			strId = "color_arrow_texture";
		}
		else if(uri.equals("color_point_texture.png"))
		{
			strId = "color_point_texture.png";
			boNeedAdapt = true;
		}
		else if(uri.equals("route_arrow_texture.png"))
		{
			strId = "route_arrow_texture.png";
		}
		else if(uri.equals("subway_station.png"))
		{
			strId = "subway_station.png";
		}

		bitmap = loadAssetBitmap(strId);
		
		if (boNeedAdapt)
        {
			bitmap = GeoUtils.adaptBitmap(bitmap);
        }
		
		return bitmap;
	}

	private void requestDownload(String hashedPath) {
		downloader.download(hashedPath);	
	}
	
	private void saveFileAsync(String filePath, byte[] data) {
		// The write runs on an AsyncTask, so dispatch returns before the file is saved, and the
		// data array is read then rather than copied now.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				// Writing to filePath.tmp and renaming only when isFull is set means filePath is
				// replaced only after write returned without an exception; on failure the existing
				// file is left as it was.
				File file = new File(filePath + ".tmp");
				FileOutputStream fos = null;
				boolean isFull = false;
				try {
					if (!file.exists()) {
						file.createNewFile();
					}

					fos = new FileOutputStream(file);

					fos.write(data);
					isFull = true;
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}

				if (isFull) {
					File oldFilePath = new File(filePath);
					file.renameTo(oldFilePath);
				}

				return null;
			}

		}.execute();
	}
}
