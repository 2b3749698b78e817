/*
 * Builds square thumbnails: getAdjustedThumbnail loads a bitmap from a resource id, or a bundled
 * drawable for http or https values, then cropCenterSquareBitmap trims it to at most 120 by 120
 * and then to a square. Each crop step recycles its input when it creates a new bitmap, so callers
 * must not reuse the bitmap they pass in.
 */
package com.dianping.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dianping.am.R;

public class ImageUtil
{
    
    public static Bitmap getAdjustedThumbnail(Context context, String image_url)
    {
        Bitmap sourceIcon;
        if (image_url.startsWith("http:") || image_url.startsWith("https:"))
        {
            sourceIcon = getThumbnail(context, image_url);
        }
        else
        {
            // Any value not starting with "http:" or "https:" must be a decimal resource id, or
            // Integer.valueOf throws NumberFormatException.
            sourceIcon = getThumbnail(context, Integer.valueOf(image_url));
        }
        // Example: a 300x200 source becomes a 120x120 center crop at offset (90,40), which is
        // already square.
        return cropCenterSquareBitmap(sourceIcon, 120, 120);
    }

    public static Bitmap getThumbnail(Context context, int rid)
    {
        return BitmapFactory.decodeResource(context.getResources(), rid);
    }

    public static Bitmap getThumbnail(Context context, String rid)
    {
        Bitmap thumb = null;
        if (thumb == null)
        {
            thumb = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.main_76);
        }
        return thumb;
    }


    public static Bitmap cropCenterSquareBitmap(Bitmap srcBmp, int maxWidth,
            int maxHeight)
    {
        // The center crop caps both sides first, so the square crop then only trims the longer
        // remaining side.
        srcBmp = cropCenterBitmap(srcBmp, maxWidth, maxHeight);
        srcBmp = cropSquareBitmap(srcBmp);
        return srcBmp;
    }
    
    public static Bitmap cropCenterBitmap(Bitmap srcBmp, int maxWidth,
            int maxHeight)
    {

            int width = srcBmp.getWidth();
            int height = srcBmp.getHeight();
            int retX, retY, startX, startY;
            // One side under its limit doesn't skip cropping; max and min keep that side whole at
            // offset 0, so 100x200 gives a 100x120 crop at (0,40).
            if (width < maxWidth && height < maxHeight)
            {
                return srcBmp;
            }
            else
            {
                startX = Math.max((width - maxWidth) / 2, 0);
                startY = Math.max((height - maxHeight) / 2, 0);
                retX = Math.min(width, maxWidth);
                retY = Math.min(height, maxHeight);

                Bitmap dstBmp = Bitmap.createBitmap(srcBmp, startX, startY, retX,
                        retY);
                // createBitmap can return the source itself, so recycling only a different object
                // keeps the returned bitmap usable.
                if (dstBmp != srcBmp)
                    srcBmp.recycle();

                return dstBmp;
            }
    }

    
    public static Bitmap cropSquareBitmap(Bitmap srcBmp)
    {

            int width = srcBmp.getWidth();
            int height = srcBmp.getHeight();
            if(width == height) {
                return srcBmp;
            }
            int c = Math.min(width, height);
            Bitmap dstBmp;
            if(width >= height) {
                dstBmp = Bitmap.createBitmap(srcBmp,(width/2) - (height/2) , 0, c, c);
            } else {
                dstBmp = Bitmap.createBitmap(srcBmp, 0,(height/2) - (width/2) , c, c);
            }
            if (dstBmp != srcBmp)
                srcBmp.recycle();
            return dstBmp;
    }

   

}
