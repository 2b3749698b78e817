package com.dianping.dataservice.mapi;

import com.dianping.dataservice.RequestHandler;

/**
 * Handler of mapi callbacks.
 */
public interface MApiRequestHandler extends RequestHandler<MApiRequest, MApiResponse> {
}
