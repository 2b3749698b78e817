package com.dianping.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.dianping.app.DPApplication;
import com.dianping.dataservice.Request;
import com.dianping.dataservice.RequestHandler;
import com.dianping.dataservice.Response;
import com.dianping.dataservice.image.ImageService;
import com.dianping.dataservice.image.impl.ImageRequest;
import com.dianping.util.DPUtils;

/**
 * 
 * ImageView that loads its image from a URL, a local file or resources
 */
public class NetworkImageView extends ImageView implements RequestHandler<Request, Response> {

	// is view attached to window
	protected boolean attached;
	// image url or local file path
	protected String url;

	public boolean isPhoto;
	// data service request
	protected ImageRequest request;
	// is current image placeholder
	protected boolean currentPlaceholder;
	// load image before view is attached to window
	public boolean requireBeforeAttach;
	// null: not requested, false: loading, true: done
	protected Boolean imageRetrieve;
	// saved scale type
	protected ScaleType savedScaleType;
	// scale type saved
	protected boolean hasSavedScaleType;
	private ImageService imageService;

	// local async task for media
	protected Task localImageTask;

	public int placeholderEmpty;

	public int placeholderLoading;

	public int placeholderError;

	protected int id;

	protected Resources resources;

	public int direction = 0;

	private boolean fromResources = false;
	
	private NetImageHandler imageHandler;

	public NetworkImageView(Context context) {
		this(context, null);
	}

	public NetworkImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public NetworkImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Styleable indices 1 to 4 feed the before-attach flag and the three placeholders. A
		// resource id of 0 means none is set. The TypedArray must be recycled once it has been
		// read.
		TypedArray a = context.obtainStyledAttributes(attrs, com.dianping.nova.R.styleable.NetworkImageView);
		requireBeforeAttach = a.getBoolean(com.dianping.nova.R.styleable.NetworkImageView_requireBeforeAttach, false);
		placeholderEmpty = a.getResourceId(com.dianping.nova.R.styleable.NetworkImageView_placeholderEmpty, 0);
		placeholderLoading = a.getResourceId(com.dianping.nova.R.styleable.NetworkImageView_placeholderLoading, 0);
		placeholderError = a.getResourceId(com.dianping.nova.R.styleable.NetworkImageView_placeholderError, 0);
		a.recycle();
	}

	/**
	 * set view content with local picture
	 */
	public void setLocalBitmap(Bitmap bmp) {
		setImageBitmap(bmp);
		// This sentinel URL plus a finished state stops require() from loading anything. Any later
		// setImage with a different URL replaces the bitmap.
		url = "local_bitmap";
		imageRetrieve = true;
	}

	/**
	 * set view content with local picture
	 */
	public void setLocalDrawable(Drawable drawable) {
		setDrawable(drawable, false);
		url = "local_drawable";
		imageRetrieve = true;
	}

	/**
	 * set place holder
	 */
	public void setPlaceHolder(int resid) {
		// if current image is not a placeholder
		if (!currentPlaceholder) {
			// if not saved state, save it
			if (!hasSavedScaleType) {
				// The scale type is saved only once, so switching between placeholders never
				// stores CENTER_INSIDE as the real scale type.
				savedScaleType = getScaleType();
				hasSavedScaleType = true;
			}
			setScaleType(ScaleType.CENTER_INSIDE);
		}
		currentPlaceholder = true;
		super.setImageResource(resid);
	}

	/**
	 * set image empty resource
	 */
	public void setPlaceholderEmpty(int resid) {
		placeholderEmpty = resid;
	}

	/**
	 * set image loading resource
	 */
	public void setPlaceholderLoading(int resid) {
		placeholderLoading = resid;
	}

	/**
	 * set image error resource
	 */
	public void setPlaceholderError(int resid) {
		placeholderError = resid;
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		// A real image restores the scale type that was in use before the first placeholder.
		if (hasSavedScaleType)
			setScaleType(savedScaleType);

		// rotate by direction degrees around the image center
		if (direction != 0) {
			Matrix matrix = new Matrix();
			// The bitmap rotates about its centre by direction degrees. createBitmap then takes
			// the rotated bounds, so a 200x100 bitmap at 90 becomes 100x200.
			matrix.setRotate(direction, bm.getWidth() / 2, bm.getHeight() / 2);

			bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, false);
		}
		currentPlaceholder = false;
		if (imageHandler != null) {
			// The handler is told only when a bitmap arrives, never for placeholders.
			imageHandler.onFinish();
		}
		super.setImageBitmap(bm);
	}

	/**
	 * set content image
	 */
	public void setDrawable(Drawable drawable, boolean placeholder) {
		// effect image display
		if (currentPlaceholder != placeholder) {
			// The scale type is switched only when moving between placeholder and real content.
			if (placeholder) {
				if (!hasSavedScaleType) {
					savedScaleType = getScaleType();
					hasSavedScaleType = true;
				}
				setScaleType(ScaleType.CENTER_INSIDE);
			} else if (hasSavedScaleType) {
				setScaleType(savedScaleType);
			}
		}

		currentPlaceholder = placeholder;

		// set image
		setImageDrawable(drawable);

		if (placeholder && drawable instanceof AnimationDrawable)
			((AnimationDrawable) drawable).start();
	}

	/**
	 * get image service
	 */
	protected ImageService imageService() {
		// if no image service, get application service
		synchronized (NetworkImageView.class) {
			// The "image" service is looked up lazily and then cached in this view.
			if (imageService == null) {
				DPApplication app = DPApplication.instance();
				imageService = ((ImageService) app.getService("image"));
			}
		}
		return imageService;
	}

	/**
	 * if there is data, start to send network request
	 */
	protected boolean require() {
		// if obtain image from resources
		if (fromResources) {
			// start a thread task. get image and set
			requireResource();
		}
		// if the view is attached or should load before attach
		else if (attached || requireBeforeAttach) {
			// if no link ,show empty id
			if (url == null) {
				setPlaceHolder(placeholderEmpty);
				// With no URL the empty placeholder counts as a finished load.
				imageRetrieve = true;
			}
			// if has link without download, setup request or local thread
			else if (url != null && imageRetrieve == null) {
				// show placeholder
				setPlaceHolder(placeholderLoading);
				// if http image, use image service
				if (url.startsWith("http://") || url.startsWith("https://")) {
					// build ImageRequest object and execute request
					request = new ImageRequest(url, isPhoto ? ImageRequest.TYPE_PHOTO : ImageRequest.TYPE_THUMBNAIL);
					// execute request with this view as handler
					imageService().exec(request, this);
				} else {
					// local file, decode it in a background task
					localImageTask = new Task();
					localImageTask.execute();
				}
				// The load is marked as in progress, so discard() and the callbacks recognise it.
				imageRetrieve = false;
			} else {
				// Returns false when a load is already running or finished, or when the view is
				// neither attached nor allowed to load early.
				return false;
			}
		} else {
			return false;
		}
		return true;
	}

	/**
	 * destroy it
	 */
	protected boolean discard() {
		// if uri is not null and there is a task
		if ((url != null || fromResources) && Boolean.FALSE.equals(imageRetrieve)) {
			// if image request
			if (!fromResources && (url.startsWith("http://") || url.startsWith("https://"))) {
				if (request != null) {
					imageService().abort(request, this, true);
					request = null;
				}
			} else {
				if (localImageTask != null) {
					localImageTask.cancel(true);
					localImageTask = null;
				}
			}
			imageRetrieve = null;
		} else {
			return false;
		}
		return true;
	}

	/**
	 * set url to ImageView
	 */
	public void setImage(String url) {
		if (url != null && url.length() == 0)
			url = null;

		// Nothing happens when both the old and new URL are null. The same URL returns early and
		// keeps its current or finished load.
		if (url != null || this.url != null) {
			// if there is same request, return
			if (url != null && url.equals(this.url))
				return;
			// discard previous request
			discard();
			fromResources = false;

			imageRetrieve = null;
			// set new url
			this.url = url;
			require();

			// if there is no loading request, set empty
			if (imageRetrieve == null)
				setImageDrawable(null);
		}
	}

	/**
	 * set image by resourceID, setup thread to decode the resource
	 */
	public void setImage(Resources resources, int id) {
		// An id equal to the current one is ignored. This includes 0 before any id has been set.
		if (resources == null || id == this.id) {
			Log.d("debug_img", "id is same: this.id=" + this.id + " id=" + id);
			return;
		}
		Log.d("debug_img", "id is diff, this.id=" + this.id + " id=" + id);
		discard();
		fromResources = true;
		imageRetrieve = null;
		// set new id
		this.id = id;
		this.resources = resources;
		require();
		// if there is no loading request, set empty
		if (imageRetrieve == null) {
			setImageDrawable(null);
		}
	}

	/**
	 * use local thread to decode resources
	 */
	protected boolean requireResource() {
		localImageTask = new Task(true);
		localImageTask.execute();
		imageRetrieve = false;
		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		attached = true;
		// setup request and finish it, start to download data
		require();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		attached = false;
		// discard request
		discard();
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		if (visibility == VISIBLE) {
			attached = true;
			// setup request and finish it, start to download data
			require();
		} else {
			attached = false;
			// discard request
			discard();
		}
	}

	/**
	 * request notification
	 */
	public void onRequestStart(Request request) {
	}

	public void onRequestProgress(Request request, int loaded, int total) {
	}
	
	public void onRequestFinish(Request request, Response response) {
		// if it is a waiting request, process response
		if (Boolean.FALSE == imageRetrieve && request == this.request) {
			Bitmap bm = getBitmapFromResponse(response);
			setImageBitmap(bm);
			// set mark
			imageRetrieve = true;
			this.request = null;
		}
	}

	public void onRequestFailed(Request request, Response response) {
		if (Boolean.FALSE == imageRetrieve && request == this.request) {
			setPlaceHolder(placeholderError);
			imageRetrieve = true;
			this.request = null;
		}
	}

	/**
	 * get bitmap from response
	 * 
	 * @param response
	 * @return bitmap
	 */
	protected Bitmap getBitmapFromResponse(Response response) {
		// The result is assumed to be a Bitmap.
		return (Bitmap) response.result();
	}

	/**
	 * local async thread task get bitmap data from resource or file system
	 */
	class Task extends AsyncTask<Void, Void, Bitmap> {
		boolean fromResource = false;

		public Task() {
		}

		public Task(boolean fromResource) {
			this.fromResource = fromResource;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap cachedBitmap = null;

			// image width set by default to avoid outofmemory exception
			final int IMAGE_MAX_SIZE = DPUtils.dip2px(getContext(), 76);

			int sampleSize;
			try {
				// decode image size
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				if (fromResource) {
					BitmapFactory.decodeResource(resources, id, opts);
				} else {
					BitmapFactory.decodeFile(url, opts);
				}

				// larger dimension of the image
				int maxSide = (opts.outWidth > opts.outHeight ? opts.outWidth : opts.outHeight);
				// A failed bounds decode leaves the sizes at -1, which gives a sample size of 1.
				sampleSize = maxSide / IMAGE_MAX_SIZE + 1;
			} catch (Exception ex) {
				return cachedBitmap;
			}

			try {
				// decode bitmap
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inSampleSize = sampleSize;
				if (fromResource) {
					cachedBitmap = BitmapFactory.decodeResource(resources, id, opts);
				} else {
					cachedBitmap = BitmapFactory.decodeFile(url, opts);
				}

			} catch (OutOfMemoryError ex) {
				// An out-of-memory error returns null, which shows the error placeholder.
				System.gc();
			} catch (Exception ex) {
			}
			return cachedBitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if (result == null) {
				// The result is applied only if this task is still the current one and is still
				// loading, so cancelled or replaced tasks change nothing.
				if (Boolean.FALSE == imageRetrieve && localImageTask == this) {
					setPlaceHolder(placeholderError);
					imageRetrieve = true;
					localImageTask = null;
				}
			} else {
				if (Boolean.FALSE == imageRetrieve && localImageTask == this) {
					setImageBitmap(result);
					imageRetrieve = true;
					localImageTask = null;
				}
			}
		}
	}

	public NetImageHandler getImageHandler() {
		return imageHandler;
	}

	public void setImageHandler(NetImageHandler imageHandler) {
		this.imageHandler = imageHandler;
	}
}
