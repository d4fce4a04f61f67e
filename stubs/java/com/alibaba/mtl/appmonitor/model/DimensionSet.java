// Stand-in for the Alibaba app-monitor SDK (com.alibaba.mtl.appmonitor.model.DimensionSet), which no registry
// serves: a Parcelable list of dimension names that the app-monitor AIDL interface passes.
package com.alibaba.mtl.appmonitor.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class DimensionSet implements Parcelable {
    private List<String> names = new ArrayList<>();

    private DimensionSet() {
    }

    public static final Creator<DimensionSet> CREATOR = new Creator<DimensionSet>() {
        @Override
        public DimensionSet createFromParcel(Parcel in) {
            DimensionSet set = new DimensionSet();
            set.readFromParcel(in);
            return set;
        }

        @Override
        public DimensionSet[] newArray(int size) {
            return new DimensionSet[size];
        }
    };

    public void readFromParcel(Parcel in) {
        names = in.createStringArrayList();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(names);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
