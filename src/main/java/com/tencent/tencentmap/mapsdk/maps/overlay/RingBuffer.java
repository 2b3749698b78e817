/*
 * Fixed-size FIFO queue over an array that keeps one slot empty to tell full from empty, so it
 * holds at most capacity - 1 items.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

public class RingBuffer<E> {
    private volatile Object[] buffer;
    private volatile int writeIndex;
    private volatile int readIndex;
    private int capacity;

    public RingBuffer(int bufferSize) {
        capacity = bufferSize;
        buffer = new Object[capacity];
        writeIndex = 0;
        readIndex = 0;
    }

    private void reset() {
        writeIndex = 0;
        readIndex = 0;
    }

    public boolean offer(E data) {
        if (isFull())
            return false;
        // Example with capacity 4: after three offers writeIndex is 3, and isFull compares (3 + 1)
        // % 4 = 0 with readIndex 0, so a fourth offer returns false.
        writeIndex = writeIndex % capacity;
        buffer[writeIndex++] = data;
        return true;
    }

    @SuppressWarnings("unchecked")
    public E poll() {
        E data;
        if (isEmpty())
            return null;

        readIndex = readIndex % capacity;
        data = (E) buffer[readIndex];
        // The slot is cleared so the array stops referencing an item once it has been polled.
        buffer[readIndex] = null;
        readIndex++;
        return data;
    }

    public void clear() {
        reset();
        for (int ix = 0; ix < buffer.length; ix++) {
            buffer[ix] = null;
        }
    }

    public boolean isFull() {
        int tmpWriteIndex = (writeIndex + 1) % capacity;
        return (tmpWriteIndex == readIndex % capacity);
    }

    public boolean isEmpty() {
        return writeIndex == readIndex;
    }
}
