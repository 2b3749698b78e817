/*
 * Wraps a native Speex encoder kept as a long handle. The public constructor gets a handle from
 * speexJNI and owns it. Each method passes that handle, plus this wrapper, to the matching native
 * call. delete frees the handle, and finalize calls delete.
 */
package com.torsazo.be.streaming.speex;

public class SpeexEncoder {
    /**
     * Native handle; delete sets it to zero, so a second delete does nothing.
     */
    private long swigCPtr;
    protected boolean swigCMemOwn;

    public SpeexEncoder(int sampleRate, int qualityLevel) {
        this(speexJNI.new_SpeexEncoder(sampleRate, qualityLevel), true);
    }

    protected SpeexEncoder(long cPtr, boolean cMemoryOwn) {
        swigCMemOwn = cMemoryOwn;
        swigCPtr = cPtr;
    }

    /**
     * A null wrapper maps to a zero handle.
     */
    protected static long getCPtr(SpeexEncoder obj) {
        return (obj == null) ? 0 : obj.swigCPtr;
    }

    public int Encode(short[] InPcmS16Arr, byte[] OutByteArr,
            int AvailableLen) {
        return speexJNI.SpeexEncoder_Encode(swigCPtr, this, InPcmS16Arr,
                OutByteArr, AvailableLen);
    }

    public int GetInputFrameSize() {
        return speexJNI.SpeexEncoder_GetInputFrameSize(swigCPtr, this);
    }
    
    public int GetOutputFrameSize() {
    	return speexJNI.SpeexEncoder_GetOutputFrameSize(swigCPtr, this);
    }

    // Frees the native encoder only when this wrapper owns it.
    public synchronized void delete() {
        if (swigCPtr != 0) {
            if (swigCMemOwn) {
                swigCMemOwn = false;
                speexJNI.delete_SpeexEncoder(swigCPtr);
            }
            // Cleared even when the handle is not owned, so this wrapper stops using it without
            // freeing it.
            swigCPtr = 0;
        }
    }

    protected void finalize() {
        delete();
    }

}
