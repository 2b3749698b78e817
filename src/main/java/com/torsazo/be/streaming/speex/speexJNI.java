/*
 * Declares the native methods SpeexEncoder uses. new_SpeexEncoder returns a handle as a long, and
 * each other method takes that handle as its first argument.
 */
package com.torsazo.be.streaming.speex;

public class speexJNI {
    public final static native long new_SpeexEncoder(int jarg1, int jarg2);
    public final static native int SpeexEncoder_Encode(long jarg1, SpeexEncoder jarg1_, short[] jarg2,
            byte[] jarg3, int jarg4);
    public final static native void delete_SpeexEncoder(long jarg1);
    public final static native int SpeexEncoder_GetInputFrameSize(long jarg1, SpeexEncoder jarg1_);
	public static final native int SpeexEncoder_GetOutputFrameSize(long jarg1, SpeexEncoder jarg1_);
}
