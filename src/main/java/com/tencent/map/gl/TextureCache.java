/*
 * Maps string keys to GL texture ids with a fixed capacity and first-in, first-out eviction:
 * keyQueue records insertion order and textureMap holds the ids. When put finds the map full it
 * drops the oldest key and queues that id in deleteBuffer rather than deleting it, so the GL
 * deletion waits for flushDeletes, which takes a GL10 and needs a current GL context. get returns
 * 0 for a missing key.
 */
package com.tencent.map.gl;

import com.tencent.tencentmap.mapsdk.maps.overlay.RingBuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.Hashtable;
import java.util.Iterator;

import javax.microedition.khronos.opengles.GL10;

public class TextureCache {

    private int capacity;
    private RingBuffer<String> keyQueue;
    private Hashtable<String, Integer> textureMap;
    
    /**
     * Direct, native-order int buffer sized for capacity ids; its position counts the ids waiting
     * for deletion.
     */
    private IntBuffer deleteBuffer;
    
    public TextureCache(int capacity) {
        this.capacity = capacity;
        this.keyQueue = new RingBuffer<String>(capacity + 1); // RingBuffer keeps one slot empty
        this.textureMap = new Hashtable<String, Integer>();
        this.ensureDeleteBuffer();
    }
    
    private void ensureDeleteBuffer() {
        if (deleteBuffer != null) 
            return;
        
        ByteBuffer bb = ByteBuffer.allocateDirect(capacity*4);
        bb.order(ByteOrder.nativeOrder());
        deleteBuffer = bb.asIntBuffer();
    }
    
    public void put(String key, int texture) {
        // With capacity 2, after putting a and b, putting c polls a, removes its id from the map
        // and queues it for deletion, leaving b and c.
        if (textureMap.size() == this.capacity) {
            ensureDeleteBuffer();
            if (deleteBuffer == null)
                return;
            
            String lastKey = keyQueue.poll();
            
            // remove last element 
            Integer delTexture = textureMap.remove(lastKey);
            if (delTexture != null) {
                deleteBuffer.put(delTexture);
            }
        }
        
        keyQueue.offer(key);
        textureMap.put(key, texture);
    }
    
    public int get(String key) {
        Integer textureID = textureMap.get(key);
        return textureID == null ? 0 : textureID;
    }
    
    public void flushDeletes(GL10 gl) {
        if (deleteBuffer != null) {
            // Position equals the number of queued ids; rewinding lets GL read them from index 0,
            // and clear resets the position for later evictions.
            int toBeDeleteNum = deleteBuffer.position();
            if (toBeDeleteNum > 0) {
                deleteBuffer.rewind();
                gl.glDeleteTextures(toBeDeleteNum, deleteBuffer);
                deleteBuffer.clear();
            }
        }
    }
    
    /**
     * Forgets all mappings and pending deletions without any GL call.
     */
    public void clear() {
        textureMap.clear();
        keyQueue.clear();
        if (deleteBuffer != null)
            deleteBuffer.clear();
    }
    
    /**
     * Deletes any pending evictions first, then queues every cached id and deletes them all in a
     * second flush.
     */
    public void destroy(GL10 gl) {
        if (deleteBuffer != null) {
            flushDeletes(gl);
            Iterator<String> iterator = textureMap.keySet().iterator();
            while (iterator.hasNext()) {
               String key = iterator.next();
               int delTexture = textureMap.get(key);
               deleteBuffer.put(delTexture);
           }
            
            flushDeletes(gl);
        }
        
        textureMap.clear();
        keyQueue.clear();
    }
}
