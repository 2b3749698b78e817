/*
 * Builds one Shop record with every field kind the archive supports. That includes a nested
 * object, arrays holding null entries and a numerically keyed field. The test checks the record
 * comes back unchanged after byte encoding, encoding inside an array, and a Parcel. assertSample
 * is the shared check, and it also confirms that missing fields read as 0, false or null. Bytes
 * that are not an archive must raise ArchiveException, and edit() must build a new record while
 * leaving the original as it was.
 */
package com.dianping.archive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DPObjectTest {

    private static DPObject sample() {
        DPObject city = new DPObject("City").edit().putInt("ID", 1).putString("Name", "上海").generate();
        return new DPObject("Shop").edit()
                .putInt("ID", 42)
                .putLong("BeginTime", 1L << 40)
                .putDouble("Lat", 31.2304)
                .putBoolean("IsEnd", true)
                .putString("Name", "中心广场")
                .putObject("City", city)
                .putArray("Children", new DPObject[] { city, null })
                .putStringArray("Target", new String[] { "莘庄", null, "" })
                .putString(27315, "5 元/小时")
                .generate();
    }

    private static void assertSample(DPObject o) {
        assertTrue(o.isClass("Shop"));
        assertEquals(42, o.getInt("ID"));
        assertEquals(1L << 40, o.getLong("BeginTime"));
        assertEquals(31.2304, o.getDouble("Lat"), 0);
        assertTrue(o.getBoolean("IsEnd"));
        assertEquals("中心广场", o.getString("Name"));
        assertEquals("上海", o.getObject("City").getString("Name"));
        assertEquals(2, o.getArray("Children").length);
        assertEquals(1, o.getArray("Children")[0].getInt("ID"));
        assertNull(o.getArray("Children")[1]);
        assertArrayEquals(new String[] { "莘庄", null, "" }, o.getStringArray("Target"));
        assertEquals("5 元/小时", o.getString(27315));
        // a name and its key read the same field
        assertEquals(42, o.getInt(DPObject.hash("ID")));
        // a missing field reads as empty
        assertEquals(0, o.getInt("Missing"));
        assertFalse(o.getBoolean("Missing"));
        assertNull(o.getString("Missing"));
    }

    @Test
    public void everyFieldTypeSurvivesTheEncoding() throws Exception {
        assertSample((DPObject) DPObject.decode(sample().toByteArray()));
        // Encodes an array of records. decode returns Object, so the result is cast to DPObject[].
        DPObject[] array = (DPObject[]) DPObject.decode(DPObject.toByteArray(new DPObject[] { sample() }));
        assertSample(array[0]);
    }

    @Test
    public void travelsInAParcel() {
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(sample(), 0);
        // The position is rewound to 0 so the read starts where the write began.
        parcel.setDataPosition(0);
        assertSample((DPObject) parcel.readParcelable(DPObject.class.getClassLoader()));
        parcel.recycle();
    }

    @Test(expected = ArchiveException.class)
    public void aBodyThatIsNoArchiveIsRefused() throws Exception {
        DPObject.decode("<html>".getBytes("UTF-8"));
    }

    @Test
    public void editingLeavesTheOriginalAlone() {
        DPObject original = sample();
        // putString with null stores a null, which reads back as null, while the untouched fields
        // and the class name carry over.
        DPObject edited = original.edit().putInt("ID", 7).putString("Name", null).generate();
        assertEquals(42, original.getInt("ID"));
        assertEquals(7, edited.getInt("ID"));
        assertNull(edited.getString("Name"));
        assertTrue(edited.isClass("Shop"));
    }
}
