package com.dianping.dataservice.image;

import com.dianping.dataservice.DataService;
import com.dianping.dataservice.Request;
import com.dianping.dataservice.Response;

/**
 * Loads images by URL; a finished response's result() is an android.graphics.Bitmap.
 */
public interface ImageService extends DataService<Request, Response> {
}
