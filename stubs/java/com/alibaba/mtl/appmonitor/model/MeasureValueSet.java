// Stand-in for the Alibaba app-monitor SDK (com.alibaba.mtl.appmonitor.model.MeasureValueSet), which no
// registry serves: a Parcelable map of measure values that the app-monitor AIDL interface passes.
package com.alibaba.mtl.appmonitor.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedHashMap;
import java.util.Map;

public class MeasureValueSet implements Parcelable {
    private final Map<String, Double> values = new LinkedHashMap<>();

    private MeasureValueSet() {
    }

    public static final Creator<MeasureValueSet> CREATOR = new Creator<MeasureValueSet>() {
        @Override
        public MeasureValueSet createFromParcel(Parcel in) {
            MeasureValueSet set = new MeasureValueSet();
            set.readFromParcel(in);
            return set;
        }

        @Override
        public MeasureValueSet[] newArray(int size) {
            return new MeasureValueSet[size];
        }
    };

    public void readFromParcel(Parcel in) {
        values.clear();
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            String key = in.readString();
            values.put(key, in.readDouble());
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(values.size());
        for (Map.Entry<String, Double> entry : values.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeDouble(entry.getValue());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
