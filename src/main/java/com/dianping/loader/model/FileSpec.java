package com.dianping.loader.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One plug-in file of a site: its id, the md5 that names its apk under files/repo/<id>/ (empty
 * means "1.apk") and the ids of the files it depends on (may be null).
 */
public class FileSpec implements Parcelable {

    private final String id;
    private final String md5;
    private final String[] deps;

    public FileSpec(String id, String md5, String[] deps) {
        this.id = id;
        this.md5 = md5 == null ? "" : md5;
        this.deps = deps;
    }

    public String id() {
        return id;
    }

    public String md5() {
        return md5;
    }

    public String[] deps() {
        return deps;
    }

    @Override
    public String toString() {
        return id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(md5);
        out.writeStringArray(deps);
    }

    public static final Parcelable.Creator<FileSpec> CREATOR = new Parcelable.Creator<FileSpec>() {
        @Override
        public FileSpec createFromParcel(Parcel in) {
            return new FileSpec(in.readString(), in.readString(), in.createStringArray());
        }

        @Override
        public FileSpec[] newArray(int size) {
            return new FileSpec[size];
        }
    };
}
