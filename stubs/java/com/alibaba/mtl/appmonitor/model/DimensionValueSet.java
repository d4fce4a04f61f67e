// Stand-in for the Alibaba app-monitor SDK (com.alibaba.mtl.appmonitor.model.DimensionValueSet), which no
// registry serves: a Parcelable map of dimension values that the app-monitor AIDL interface passes.
package com.alibaba.mtl.appmonitor.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedHashMap;
import java.util.Map;

public class DimensionValueSet implements Parcelable {
    private final Map<String, String> values = new LinkedHashMap<>();

    private DimensionValueSet() {
    }

    public static final Creator<DimensionValueSet> CREATOR = new Creator<DimensionValueSet>() {
        @Override
        public DimensionValueSet createFromParcel(Parcel in) {
            DimensionValueSet set = new DimensionValueSet();
            set.readFromParcel(in);
            return set;
        }

        @Override
        public DimensionValueSet[] newArray(int size) {
            return new DimensionValueSet[size];
        }
    };

    public void readFromParcel(Parcel in) {
        values.clear();
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            String key = in.readString();
            values.put(key, in.readString());
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(values.size());
        for (Map.Entry<String, String> entry : values.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeString(entry.getValue());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
