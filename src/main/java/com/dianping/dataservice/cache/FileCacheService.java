/*
 * Stores each key's body on disk in a file named by the lowercase hex SHA-1 of the key, with the
 * stored time written before the body. get reads the 8-byte time and then the rest of the file as
 * the body. put writes to a ".tmp" sibling and renames it over the target. All public methods are
 * synchronized on the instance, so calls on one instance never interleave.
 */
package com.dianping.dataservice.cache;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Persistent CacheService: one file per key in a folder, named by the SHA-1 of the key and holding
 * the stored time (8 bytes) then the body. Unreadable files count as absent.
 */
public class FileCacheService implements CacheService {

    private final File dir;

    public FileCacheService(File dir) {
        this.dir = dir;
    }

    /**
     * Maps a key to its file: the 20 digest bytes become 40 hex characters, high nibble first, so
     * a byte 0xAB gives "ab".
     */
    private File file(String key) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] d = md.digest(key.getBytes(Charset.forName("UTF-8")));
            StringBuilder sb = new StringBuilder(d.length * 2);
            for (byte b : d) {
                sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return new File(dir, sb.toString());
        } catch (NoSuchAlgorithmException e) {
            // SHA-1 is one of the digests every Java platform must provide, so this is not
            // expected to happen.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public synchronized Entry get(String key) {
        File f = file(key);
        if (!f.isFile()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(f);
            DataInputStream din = new DataInputStream(in);
            // A file shorter than 8 bytes makes readLong throw EOFException, which the catch turns
            // into a miss.
            long time = din.readLong();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = din.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return new Entry(out.toByteArray(), time);
        } catch (IOException e) {
            return null;
        } finally {
            close(in);
        }
    }

    @Override
    public synchronized void put(String key, byte[] data, long time) {
        // If the folder is missing and cannot be created, the entry is silently not stored.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return;
        }
        File f = file(key);
        // Writing to a temporary file first means the target only ever receives a completely
        // written file. On any failure the temporary file is deleted and an older entry, if there
        // is one, stays in place.
        File tmp = new File(f.getPath() + ".tmp");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(tmp);
            DataOutputStream dout = new DataOutputStream(out);
            dout.writeLong(time);
            dout.write(data);
            dout.flush();
            out.close();
            // Cleared after a successful close so the finally block does not close the stream a
            // second time.
            out = null;
            if (!tmp.renameTo(f)) {
                tmp.delete();
            }
        } catch (IOException e) {
            tmp.delete();
        } finally {
            close(out);
        }
    }

    @Override
    public synchronized void remove(String key) {
        file(key).delete();
    }

    @Override
    public synchronized void clear() {
        // listFiles returns null when the folder does not exist; otherwise every file in it is
        // deleted, including any leftover ".tmp" file and anything else stored there.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }
}
