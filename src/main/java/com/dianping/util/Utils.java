package com.dianping.util;

/**
 * The screens' utilities: the present DPUtils under the name their callers use
 * (Utils.dip2px is DPUtils.dip2px).
 */
public class Utils extends DPUtils {
}
