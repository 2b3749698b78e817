/*
 * Reads a stream fully into memory, deletes a file or directory tree while totalling the bytes of
 * its regular files, and renames a path; deleteAndMeasure is deleteRecursively for a string path.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {
    static public byte[] readAllBytes(InputStream stream) throws IOException {
        byte[] byteOut = null;
        byte[] buff = new byte[1024 * 10];
        int len = 0;

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            // Reads in 10 KiB chunks until read returns -1; an EOFException ends the loop early
            // and keeps what was read so far, and the stream itself is never closed here.
            while ((len = stream.read(buff)) != -1) {
                bos.write(buff, 0, len);
            }
        } catch (EOFException e) {

        } finally {
            bos.close();
        }

        byteOut = bos.toByteArray();

        return byteOut;
    }
    
    public static long deleteAndMeasure(String path) {
        File f = new File(path);
        return FileUtils.deleteRecursively(f);
    }

    public static long deleteRecursively(File dir) {
        long size = 0;
        if (dir != null && dir.exists()) {
            if (dir.isDirectory()) {
                File[] listFiles = dir.listFiles();
                if (listFiles != null) {
                    for (File m : listFiles) {
                        // Children are removed first so the directory is empty when its own delete
                        // runs; the total counts file lengths only, never directory entries.
                        size += deleteRecursively(m);
                    }
                }
            } else {
                size += dir.length();
            }
            dir.delete();
        }
        return size;
    }
    
    public static boolean renameFile(String path, String newPath) {
        File file = new File(path);
        boolean retValue = file.renameTo(new File(newPath));
        return retValue;
    }
}
