/*
 * Parcelable message holding a string key and a list of arbitrary values, used as the payload for
 * callbacks and call results. writeToParcel and the Parcel constructor must keep the same order:
 * key first, then the list.
 */
package cn.uc.android.library.easyipc;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IPCArgs implements Parcelable {

    private String mKey;
    private final List<Object> mArgs;

    public IPCArgs(String key, Object... args) {
        mKey = key;
        // Arrays.asList returns a fixed-size list backed by the passed array; a null array gives
        // an empty ArrayList instead.
        mArgs = args != null ? Arrays.asList(args) : new ArrayList<>();
    }

    public IPCArgs() {
        mArgs = new ArrayList<>();
    }

    public String getKey() {
        return mKey;
    }

    public List<Object> getArgs() {
        return mArgs;
    }

    @Override
    public String toString() {
        return "IPCArgs{" +
                "mKey='" + mKey + '\'' +
                ", mArgs=" + mArgs +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mKey);
        dest.writeList(mArgs);
    }

    protected IPCArgs(Parcel in) {
        mKey = in.readString();
        mArgs = new ArrayList<>();
        // Values are rebuilt with this class's class loader, so list elements must be types that
        // Parcel.writeList can write and this loader can find.
        in.readList(mArgs, IPCArgs.class.getClassLoader());
    }

    public static final Creator<IPCArgs> CREATOR = new Creator<IPCArgs>() {

        @Override
        public IPCArgs createFromParcel(Parcel source) {
            return fromParcel(source);
        }

        @Override
        public IPCArgs[] newArray(int size) {
            return createArray(size);
        }

        public IPCArgs fromParcel(Parcel parcel) {
            return new IPCArgs(parcel);
        }

        public IPCArgs[] createArray(int size) {
            return new IPCArgs[size];
        }
    };
}
