// Stand-in for the Alibaba app-monitor SDK (com.alibaba.mtl.appmonitor.Transaction), which no registry
// serves: a Parcelable the app-monitor AIDL interface passes (module, monitor point, transaction id).
package com.alibaba.mtl.appmonitor;

import android.os.Parcel;
import android.os.Parcelable;

public class Transaction implements Parcelable {
    private String module;
    private String monitorPoint;
    private String transactionId;

    private Transaction() {
    }

    public static final Creator<Transaction> CREATOR = new Creator<Transaction>() {
        @Override
        public Transaction createFromParcel(Parcel in) {
            Transaction transaction = new Transaction();
            transaction.readFromParcel(in);
            return transaction;
        }

        @Override
        public Transaction[] newArray(int size) {
            return new Transaction[size];
        }
    };

    public void readFromParcel(Parcel in) {
        module = in.readString();
        monitorPoint = in.readString();
        transactionId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(module);
        dest.writeString(monitorPoint);
        dest.writeString(transactionId);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
