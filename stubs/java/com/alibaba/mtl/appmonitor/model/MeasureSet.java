// Stand-in for the Alibaba app-monitor SDK (com.alibaba.mtl.appmonitor.model.MeasureSet), which no registry
// serves: a Parcelable list of measure names that the app-monitor AIDL interface passes.
package com.alibaba.mtl.appmonitor.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class MeasureSet implements Parcelable {
    private List<String> names = new ArrayList<>();

    private MeasureSet() {
    }

    public static final Creator<MeasureSet> CREATOR = new Creator<MeasureSet>() {
        @Override
        public MeasureSet createFromParcel(Parcel in) {
            MeasureSet set = new MeasureSet();
            set.readFromParcel(in);
            return set;
        }

        @Override
        public MeasureSet[] newArray(int size) {
            return new MeasureSet[size];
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
