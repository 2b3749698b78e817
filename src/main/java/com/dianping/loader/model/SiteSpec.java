/*
 * Describes a site: its id, its version and its plug-in files. It is Parcelable, so it can travel
 * as an intent extra.
 */
package com.dianping.loader.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A site: a set of plug-in files with an id and a version (may be null).
 */
public class SiteSpec implements Parcelable {

    private final String id;
    private final String version;
    private final FileSpec[] files;

    public SiteSpec(String id, String version, FileSpec[] files) {
        this.id = id;
        this.version = version;
        // Files is never null, so getFile and toString can loop without a check.
        this.files = files == null ? new FileSpec[0] : files;
    }

    public String id() {
        return id;
    }

    public String version() {
        return version;
    }

    public FileSpec[] files() {
        return files;
    }

    /**
     * The file with this id, or null.
     */
    public FileSpec getFile(String fileId) {
        // Linear scan that returns the first match and skips files whose id is null. A null fileId
        // never matches.
        for (FileSpec f : files) {
            if (f.id() != null && f.id().equals(fileId)) {
                return f;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        // For example, id "main", version "3" and 2 files give "main v3 (2 files)". With a null
        // version the result is "main (2 files)".
        return id + (version == null ? "" : " v" + version) + " (" + files.length + " files)";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order is id, version, files. createFromParcel must read the fields back in
        // this same order.
        out.writeString(id);
        out.writeString(version);
        out.writeTypedArray(files, flags);
    }

    public static final Parcelable.Creator<SiteSpec> CREATOR = new Parcelable.Creator<SiteSpec>() {
        @Override
        public SiteSpec createFromParcel(Parcel in) {
            return new SiteSpec(in.readString(), in.readString(), in.createTypedArray(FileSpec.CREATOR));
        }

        @Override
        public SiteSpec[] newArray(int size) {
            return new SiteSpec[size];
        }
    };
}
