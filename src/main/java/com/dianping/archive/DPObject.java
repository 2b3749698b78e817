/*
 * Stores server records as sorted parallel key and value arrays, looked up by binary search on a
 * 16-bit key, and turns them into the tagged archive format and back. Writing goes from
 * toByteArray through archive and the recursive writeValue. Reading goes from decode through
 * Reader, whose readValue recurses into objects and arrays, and every object is finished by build,
 * which sorts keys through a TreeMap. The Editor uses the same TreeMap plus build path, so each
 * object made here has ascending keys and no null values. Parcelable reuses the archive bytes, so
 * a parcel round trip is the same as an archive round trip.
 */
package com.dianping.archive;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

/**
 * An immutable typed record with an optional class name; the app's response format. Fields are
 * keyed by a 16-bit number; a field name becomes its key through {@link #hash(String)}. Values are
 * int, long, double, boolean, String, DPObject, DPObject[] or String[]; a missing field reads as
 * 0, false or null. {@link #edit()} returns an Editor over a copy, whose {@code generate()} builds
 * a new object.
 * <p>
 * Binary archive (all numbers big-endian): a body is the magic bytes 'D' 'P', the version byte 1,
 * then one tagged value, either an object ('O') or an object array ('A'). Tags: 'N' null, 'I'
 * int32, 'L' int64, 'D' float64 (IEEE bits), 'T' true, 'F' false, 'S' string (int32 byte length,
 * UTF-8 bytes), 'O' object (class name as an untagged string, length 0 meaning none; int32 field
 * count; per field in ascending key order a uint16 key then a tagged value), 'A' DPObject[] (int32
 * count, then elements tagged 'O' or 'N'), 'Z' String[] (int32 count, then elements tagged 'S' or
 * 'N').
 */
public class DPObject implements Parcelable {

    /**
     * decode rejects a body unless its first three bytes are exactly these; archive writes them
     * before the top value.
     */
    static final byte MAGIC0 = 'D';
    static final byte MAGIC1 = 'P';
    static final byte VERSION = 1;

    /**
     * Each tag is one byte in front of a value; readValue and writeValue must agree on this list.
     */
    static final byte T_NULL = 'N';
    static final byte T_INT = 'I';
    static final byte T_LONG = 'L';
    static final byte T_DOUBLE = 'D';
    static final byte T_TRUE = 'T';
    static final byte T_FALSE = 'F';
    static final byte T_STRING = 'S';
    static final byte T_OBJECT = 'O';
    static final byte T_ARRAY = 'A';
    static final byte T_STRING_ARRAY = 'Z';

    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * Every object without fields shares these; nothing writes into them.
     */
    private static final int[] NO_KEYS = new int[0];
    private static final Object[] NO_VALUES = new Object[0];

    private final String className;
    /** Ascending; values[i] belongs to keys[i] and is never null. */
    private final int[] keys;
    private final Object[] values;

    public DPObject() {
        this(null);
    }

    public DPObject(String className) {
        this(className, NO_KEYS, NO_VALUES);
    }

    private DPObject(String className, int[] keys, Object[] values) {
        // An empty class name becomes null, so isClass, getClassName and the archive, which writes
        // "" for null, treat the two alike.
        this.className = className == null || className.length() == 0 ? null : className;
        this.keys = keys;
        this.values = values;
    }

    /**
     * The format's 16-bit key of a field name: the Java string hash of its UTF-16 chars, upper
     * half folded onto the lower half.
     */
    public static int hash(String name) {
        // Example: "ab" gives 31*97+98 = 3105; the upper half is 0, so the key is 3105. Different
        // names that fold to the same key read and write the same field.
        int h = 0;
        for (int i = 0; i < name.length(); i++) {
            h = 31 * h + name.charAt(i);
        }
        return (h ^ (h >>> 16)) & 0xFFFF;
    }

    /**
     * Null when the object has none.
     */
    public String getClassName() {
        return className;
    }

    public boolean isClass(String name) {
        // With no class name, both null and "" match; otherwise only an equal string does.
        return className == null ? name == null || name.length() == 0 : className.equals(name);
    }

    public Editor edit() {
        return new Editor(this);
    }

    private Object value(int key) {
        // Only the low 16 bits of the key count, so 0x10005 looks up key 5. binarySearch relies on
        // keys being ascending, which build keeps.
        int i = Arrays.binarySearch(keys, key & 0xFFFF);
        return i < 0 ? null : values[i];
    }

    public boolean contains(String name) {
        // Stored values are never null, so a non-null result means the key is present.
        return value(hash(name)) != null;
    }

    public int getInt(int key) {
        Object v = value(key);
        // Any stored Number is narrowed by Java's rules: a Long 4294967297 reads as 1, and a
        // Double 2.9 reads as 2. Strings, objects and absent fields read as 0.
        return v instanceof Number ? ((Number) v).intValue() : 0;
    }

    public int getInt(String name) {
        return getInt(hash(name));
    }

    public long getLong(int key) {
        Object v = value(key);
        return v instanceof Number ? ((Number) v).longValue() : 0L;
    }

    public long getLong(String name) {
        return getLong(hash(name));
    }

    public double getDouble(int key) {
        Object v = value(key);
        return v instanceof Number ? ((Number) v).doubleValue() : 0d;
    }

    public double getDouble(String name) {
        return getDouble(hash(name));
    }

    /**
     * A number reads as true when it is not zero.
     */
    public boolean getBoolean(int key) {
        Object v = value(key);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        // Example: Integer 2 reads as true and Double 0.0 as false; a String field reads as false.
        return v instanceof Number && ((Number) v).doubleValue() != 0;
    }

    public boolean getBoolean(String name) {
        return getBoolean(hash(name));
    }

    public String getString(int key) {
        Object v = value(key);
        return v instanceof String ? (String) v : null;
    }

    public String getString(String name) {
        return getString(hash(name));
    }

    public DPObject getObject(int key) {
        Object v = value(key);
        return v instanceof DPObject ? (DPObject) v : null;
    }

    public DPObject getObject(String name) {
        return getObject(hash(name));
    }

    /**
     * Returns a copy; elements may be null.
     */
    public DPObject[] getArray(int key) {
        Object v = value(key);
        // The copy keeps callers from writing into the stored array; the elements themselves are
        // shared.
        return v instanceof DPObject[] ? ((DPObject[]) v).clone() : null;
    }

    public DPObject[] getArray(String name) {
        return getArray(hash(name));
    }

    /**
     * Returns a copy; elements may be null.
     */
    public String[] getStringArray(int key) {
        Object v = value(key);
        return v instanceof String[] ? ((String[]) v).clone() : null;
    }

    public String[] getStringArray(String name) {
        return getStringArray(hash(name));
    }

    public <T> T decodeToObject(DecodingFactory<T> factory) throws ArchiveException {
        // An ArchiveException from the factory passes through unchanged. Any RuntimeException is
        // wrapped with the class name, which may print as null.
        try {
            return factory.createInstance(this);
        } catch (ArchiveException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new ArchiveException("unable to decode " + className, e);
        }
    }

    // ---- binary archive ----

    /**
     * This object as a complete archive body (magic, version, tagged object).
     */
    public byte[] toByteArray() {
        return archive(this);
    }

    /**
     * An array response as a complete archive body (magic, version, tagged array).
     */
    public static byte[] toByteArray(DPObject[] array) {
        return archive(array);
    }

    /**
     * Decodes an archive body into a DPObject or a DPObject[] (null if the body holds a null).
     */
    public static Object decode(byte[] data) throws ArchiveException {
        // Fewer than three bytes means there is no full header, so the body is rejected before any
        // read.
        if (data == null || data.length < 3 || data[0] != MAGIC0 || data[1] != MAGIC1) {
            throw new ArchiveException("not a DPObject archive");
        }
        if (data[2] != VERSION) {
            throw new ArchiveException("unsupported archive version " + data[2]);
        }
        // Reading starts after magic and version. Example: 'D','P',1,'O', then four zero bytes
        // (empty class name) and four zero bytes (no fields) decode to an empty DPObject with no
        // class name.
        Reader r = new Reader(data, 3);
        byte tag = r.readByte();
        Object result;
        if (tag == T_OBJECT) {
            result = r.readObject();
        } else if (tag == T_ARRAY) {
            result = r.readObjectArray();
        } else if (tag == T_NULL) {
            result = null;
        } else {
            throw new ArchiveException("archive body must be an object or an array, got tag " + (char) tag);
        }
        // Everything after the single top value is an error, so two values in a row cannot decode.
        if (r.pos != data.length) {
            throw new ArchiveException((data.length - r.pos) + " trailing bytes");
        }
        return result;
    }

    /**
     * Only the top value is tagged; the header has no length field, so the reader tells where data
     * ends from the tags alone.
     */
    private static byte[] archive(Object top) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(MAGIC0);
            out.writeByte(MAGIC1);
            out.writeByte(VERSION);
            writeValue(out, top);
            out.flush();
            return bytes.toByteArray();
        } catch (IOException e) {
            // a ByteArrayOutputStream does not throw
            throw new IllegalStateException(e);
        }
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
        // The prefix counts UTF-8 bytes, not chars: "é" writes length 2.
        byte[] b = s.getBytes(UTF8);
        out.writeInt(b.length);
        out.write(b);
    }

    private static void writeValue(DataOutputStream out, Object v) throws IOException {
        if (v == null) {
            out.writeByte(T_NULL);
        } else if (v instanceof Integer) {
            out.writeByte(T_INT);
            out.writeInt((Integer) v);
        } else if (v instanceof Long) {
            out.writeByte(T_LONG);
            out.writeLong((Long) v);
        } else if (v instanceof Double) {
            out.writeByte(T_DOUBLE);
            out.writeDouble((Double) v);
        } else if (v instanceof Boolean) {
            out.writeByte((Boolean) v ? T_TRUE : T_FALSE);
        } else if (v instanceof String) {
            out.writeByte(T_STRING);
            writeString(out, (String) v);
        } else if (v instanceof DPObject) {
            DPObject o = (DPObject) v;
            out.writeByte(T_OBJECT);
            // The class name has no tag of its own; readObject reads it straight away with
            // readString.
            writeString(out, o.className == null ? "" : o.className);
            out.writeInt(o.keys.length);
            for (int i = 0; i < o.keys.length; i++) {
                // Keys are at most 0xFFFF, so the low 16 bits written here are the whole key, and
                // readUShort brings back 65535 as 65535, not -1.
                out.writeShort(o.keys[i]);
                writeValue(out, o.values[i]);
            }
        } else if (v instanceof DPObject[]) {
            DPObject[] a = (DPObject[]) v;
            out.writeByte(T_ARRAY);
            out.writeInt(a.length);
            for (DPObject o : a) {
                writeValue(out, o);
            }
        } else if (v instanceof String[]) {
            String[] a = (String[]) v;
            out.writeByte(T_STRING_ARRAY);
            out.writeInt(a.length);
            for (String s : a) {
                writeValue(out, s);
            }
        } else {
            // Other types, such as Float or Short, cannot go into an archive. Editor stores a
            // primitive put as Integer, Long, Double or Boolean, and each of these has a case
            // above.
            throw new IllegalArgumentException("unsupported value " + v.getClass());
        }
    }

    /**
     * Bounds-checked cursor over an archive; every malformed input ends in ArchiveException.
     */
    private static class Reader {
        final byte[] data;
        int pos;

        Reader(byte[] data, int pos) {
            this.data = data;
            this.pos = pos;
        }

        /**
         * Taking a long means pos + n cannot overflow, and a negative length read from the data is
         * rejected like a short one.
         */
        private void need(long n) throws ArchiveException {
            if (n < 0 || pos + n > data.length) {
                throw new ArchiveException("truncated archive at byte " + pos);
            }
        }

        byte readByte() throws ArchiveException {
            need(1);
            return data[pos++];
        }

        int readInt() throws ArchiveException {
            need(4);
            // The & 0xFF stops a negative byte from spreading its sign bits into the higher bytes
            // of the int.
            int v = ((data[pos] & 0xFF) << 24) | ((data[pos + 1] & 0xFF) << 16) | ((data[pos + 2] & 0xFF) << 8)
                    | (data[pos + 3] & 0xFF);
            pos += 4;
            return v;
        }

        int readUShort() throws ArchiveException {
            need(2);
            int v = ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
            pos += 2;
            return v;
        }

        long readLong() throws ArchiveException {
            // Without the mask, a low half of 0xFFFFFFFF would sign-extend to -1L and wipe out the
            // high half in the OR.
            long hi = readInt() & 0xFFFFFFFFL;
            long lo = readInt() & 0xFFFFFFFFL;
            return (hi << 32) | lo;
        }

        String readString() throws ArchiveException {
            int n = readInt();
            need(n);
            // need(n) has checked both the sign and the space, so the constructor gets an in-range
            // slice.
            String s = new String(data, pos, n, UTF8);
            pos += n;
            return s;
        }

        /**
         * The count is checked against the bytes left before an array of that size is made. A
         * count of 0x7FFFFFFF with ten bytes left throws instead of allocating.
         */
        int readCount() throws ArchiveException {
            int n = readInt();
            // every element takes at least one byte
            need(n);
            return n;
        }

        DPObject readObject() throws ArchiveException {
            String cls = readString();
            int n = readCount();
            TreeMap<Integer, Object> fields = new TreeMap<Integer, Object>();
            for (int i = 0; i < n; i++) {
                int key = readUShort();
                Object v = readValue();
                // A null field is dropped, so values stays free of nulls. If a key appears twice,
                // the later value wins in the TreeMap.
                if (v != null) {
                    fields.put(key, v);
                }
            }
            // The TreeMap puts keys in ascending order whatever order they came in, which
            // value()'s binary search needs.
            return build(cls, fields);
        }

        DPObject[] readObjectArray() throws ArchiveException {
            int n = readCount();
            DPObject[] a = new DPObject[n];
            for (int i = 0; i < n; i++) {
                byte tag = readByte();
                // Inside an object array an element carries its own tag, and only 'O' or 'N' is
                // allowed; a null leaves the slot null.
                if (tag == T_OBJECT) {
                    a[i] = readObject();
                } else if (tag != T_NULL) {
                    throw new ArchiveException("object array holds tag " + (char) tag);
                }
            }
            return a;
        }

        String[] readStringArray() throws ArchiveException {
            int n = readCount();
            String[] a = new String[n];
            for (int i = 0; i < n; i++) {
                byte tag = readByte();
                if (tag == T_STRING) {
                    a[i] = readString();
                } else if (tag != T_NULL) {
                    throw new ArchiveException("string array holds tag " + (char) tag);
                }
            }
            return a;
        }

        /**
         * Numbers come back boxed as Integer, Long or Double, and the getters convert between
         * them.
         */
        Object readValue() throws ArchiveException {
            byte tag = readByte();
            switch (tag) {
            case T_NULL:
                return null;
            case T_INT:
                return readInt();
            case T_LONG:
                return readLong();
            case T_DOUBLE:
                return Double.longBitsToDouble(readLong());
            case T_TRUE:
                return Boolean.TRUE;
            case T_FALSE:
                return Boolean.FALSE;
            case T_STRING:
                return readString();
            case T_OBJECT:
                return readObject();
            case T_ARRAY:
                return readObjectArray();
            case T_STRING_ARRAY:
                return readStringArray();
            default:
                // pos - 1 is the offset of the tag byte just read.
                throw new ArchiveException("unknown tag " + tag + " at byte " + (pos - 1));
            }
        }
    }

    /**
     * Copies into fresh arrays, so an Editor can keep changing its map after generate without
     * touching the built object.
     */
    private static DPObject build(String className, TreeMap<Integer, Object> fields) {
        int[] k = new int[fields.size()];
        Object[] v = new Object[fields.size()];
        int i = 0;
        for (Map.Entry<Integer, Object> e : fields.entrySet()) {
            k[i] = e.getKey();
            v[i] = e.getValue();
            i++;
        }
        return new DPObject(className, k, v);
    }

    // ---- Parcelable: the archive bytes ----

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parcel holds the full archive, header included, so createFromParcel can run the
        // usual decode checks.
        dest.writeByteArray(toByteArray());
    }

    public static final Parcelable.Creator<DPObject> CREATOR = new Parcelable.Creator<DPObject>() {
        @Override
        public DPObject createFromParcel(Parcel source) {
            try {
                // The bytes come from toByteArray of a DPObject, so the top tag is 'O' and the
                // cast holds.
                return (DPObject) decode(source.createByteArray());
            } catch (ArchiveException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public DPObject[] newArray(int size) {
            return new DPObject[size];
        }
    };

    @Override
    public String toString() {
        // Fields print by numeric key, because names are not kept once hashed. An object with no
        // class name prints as "DPObject()".
        StringBuilder sb = new StringBuilder("DPObject(");
        if (className != null) {
            sb.append(className);
        }
        sb.append(")");
        sb.append("{");
        for (int i = 0; i < keys.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(keys[i]).append('=');
            Object v = values[i];
            // DPObject[] and String[] are both Object[], so each prints its elements.
            if (v instanceof Object[]) {
                sb.append(Arrays.toString((Object[]) v));
            } else if (v instanceof String) {
                sb.append('"').append(v).append('"');
            } else {
                sb.append(v);
            }
        }
        return sb.append("}").toString();
    }

    /**
     * Collects fields over a copy of an object; generate() builds a new DPObject with the same
     * class name and may be called more than once. Putting null removes the field.
     */
    public static class Editor {

        private final String className;
        private final TreeMap<Integer, Object> fields = new TreeMap<Integer, Object>();

        /**
         * The copy makes later puts leave the source alone; stored values are shared, but objects
         * are immutable and arrays are cloned on the way in and out.
         */
        Editor(DPObject source) {
            className = source.className;
            for (int i = 0; i < source.keys.length; i++) {
                fields.put(source.keys[i], source.values[i]);
            }
        }

        /**
         * Keys are masked like value() does, so put(0x10005) and getInt(5) reach the same field.
         */
        private Editor put(int key, Object value) {
            if (value == null) {
                fields.remove(key & 0xFFFF);
            } else {
                fields.put(key & 0xFFFF, value);
            }
            return this;
        }

        public Editor putInt(int key, int value) {
            return put(key, value);
        }

        public Editor putInt(String name, int value) {
            return put(hash(name), value);
        }

        public Editor putLong(int key, long value) {
            return put(key, value);
        }

        public Editor putLong(String name, long value) {
            return put(hash(name), value);
        }

        public Editor putDouble(int key, double value) {
            return put(key, value);
        }

        public Editor putDouble(String name, double value) {
            return put(hash(name), value);
        }

        public Editor putBoolean(int key, boolean value) {
            return put(key, value);
        }

        public Editor putBoolean(String name, boolean value) {
            return put(hash(name), value);
        }

        public Editor putString(int key, String value) {
            return put(key, value);
        }

        public Editor putString(String name, String value) {
            return put(hash(name), value);
        }

        public Editor putObject(int key, DPObject value) {
            return put(key, value);
        }

        public Editor putObject(String name, DPObject value) {
            return put(hash(name), value);
        }

        public Editor putArray(int key, DPObject[] value) {
            // The clone keeps the caller's later changes to the array out of the editor and the
            // objects it generates.
            return put(key, value == null ? null : value.clone());
        }

        public Editor putArray(String name, DPObject[] value) {
            return putArray(hash(name), value);
        }

        public Editor putStringArray(int key, String[] value) {
            return put(key, value == null ? null : value.clone());
        }

        public Editor putStringArray(String name, String[] value) {
            return putStringArray(hash(name), value);
        }

        /**
         * Each call builds new arrays from the current map, so calling again after more puts gives
         * a separate object and leaves earlier ones as they were.
         */
        public DPObject generate() {
            return build(className, fields);
        }
    }
}
