/*
 * Holds shared static view values (eye distance, screen size and its halves, bounds) and a
 * memoryLevel computed once at class load, plus static GL helpers for building a direct float
 * buffer, making a linear-filtered texture from a bitmap, and interpolating over time.
 */
package com.tencent.map.gl;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class TextureUtils {
    static public float eyeDistance;
    static public int screenWidth;
    static public int screenHeight;
    static public int halfScreenHeight;
    static public int halfScreenWidth;
    
    static public float boundsLeft;
    
    static public float boundsTop;
    static public float boundsRight;
    static public float boundsBottom;
    
    static public int memoryLevel;
    
    
    static {
        // A max heap of 16 MB or less gives 1, 64 MB or more gives 2, anything between gives 0;
        // e.g. 32 MB gives 0.
        long heapSize = Runtime.getRuntime().maxMemory();
        if (heapSize <= 16 * 1024 * 1024) {
            memoryLevel = 1;
        } else if (heapSize >= 64 * 1024 * 1024) { 
            memoryLevel = 2;
        } else {
            memoryLevel = 0;
        }
    }
    
    static public FloatBuffer toFloatBuffer(float[] vertices) {
        // Direct, native-order storage at 4 bytes a float; the rewind leaves the position at 0 so
        // readers start at the first value.
        ByteBuffer bb = ByteBuffer.allocateDirect(vertices.length * 4);
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer floatBuffer = bb.asFloatBuffer();
        floatBuffer.put(vertices);
        ((Buffer) floatBuffer).rewind();
        
        return floatBuffer;
    }
    
    
    /**
     * Needs a current GL context and leaves the new texture bound to GL_TEXTURE_2D; the bitmap is
     * uploaded as level 0 with linear min and mag filters.
     */
    static public int createTexture(GL10 gl, Bitmap textureBmp) {
        int[] texture = new int[1]; 
        gl.glGenTextures(1, texture, 0);
        int resultTexture = texture[0];
        gl.glBindTexture(GL10.GL_TEXTURE_2D, resultTexture);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
                GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
                GL10.GL_LINEAR);
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, textureBmp, 0);
        return resultTexture;
    }
    
    static public double interpolate(double start, double end, long duration, long passTime) {
        double dValue = start - end;
        // x is passTime/(duration-1) raised to the fourth power, so the result stays near start,
        // then speeds toward end and reaches it at passTime duration-1; e.g. start 10, end 0,
        // duration 11, passTime 5 gives x^4 = 0.0625 and 9.375.
        double x = (double)passTime / (duration - 1);
        x *= x;
        x *= x;

        return (1 - x) * dValue + end;
    }
}
