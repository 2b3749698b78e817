/*
 * Converts ints and floats to and from four-byte little-endian arrays and turns a string into
 * bytes in Java's "Unicode" charset; the float methods reuse the int ones on the raw float bits.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

public class ByteUtils {
    public static byte[] intToBytes(int iSource) {
        byte[] tempBytes = new byte[4];

        // The lowest byte goes first, so 0x01020304 yields {04, 03, 02, 01}.
        tempBytes[0] = (byte) (iSource & 0x000000FF);
        tempBytes[1] = (byte) ((iSource >> 8) & 0x000000FF);
        tempBytes[2] = (byte) ((iSource >> 16) & 0x000000FF);
        tempBytes[3] = (byte) ((iSource >> 24) & 0x000000FF);
        return tempBytes;
    }

    public static int bytesToInt(byte[] pvData) {
        int rv = 0;
        // Each byte is masked after shifting so that sign extension of a negative byte cannot
        // spill into higher bits; only the first four elements are read.
        rv = (pvData[0] & 0x000000FF)
                | ((pvData[1] << 8) & 0x0000FF00)
                | ((pvData[2] << 16) & 0x00FF0000)
                | ((pvData[3] << 24) & 0xFF000000);
        return rv;
    }

    public static byte[] floatToBytes(float data) {
        int intBits = Float.floatToIntBits(data);
        return intToBytes(intBits);
    }

    public static float bytesToFloat(byte[] data) {
        return Float.intBitsToFloat(bytesToInt(data));
    }

    public static byte[] stringToUnicodeBytes(String str) {
        try {
            // A null string, or any exception from the encoding, gives an empty array instead of
            // an exception.
            return str != null ? str.getBytes("Unicode") : new byte[0];
        } catch (Exception e) {
            return new byte[0];
        }
    }

}
