/*
 * Parcelable description of a remote call, holding an interface name, a method name and a list of
 * arguments; it is the value passed to IIPCRemoteCall's ipcCall and ipcCallAsync. The parcel order
 * is interface name, method name, then the argument list, and writeToParcel and the Parcel
 * constructor must agree on it.
 */
package cn.uc.android.library.easyipc;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IPCMethod implements Parcelable {

    private String mInterfaceName;
    private String mMethodName;
    private final List<Object> mArgs;

    /**
     * Package-private, so only code in this package builds filled-in calls. The varargs are
     * wrapped by Arrays.asList into a fixed-size list, and a null array gives an empty ArrayList.
     */
    IPCMethod(String interfaceName, String methodName, Object... args) {
        mInterfaceName = interfaceName;
        mMethodName = methodName;
        mArgs = args != null ? Arrays.asList(args) : new ArrayList<>();
    }

    public IPCMethod() {
        mArgs = new ArrayList<>();
    }

    public String getInterfaceName() {
        return mInterfaceName;
    }

    public String getMethodName() {
        return mMethodName;
    }

    public List<Object> getArgs() {
        return mArgs;
    }

    @Override
    public String toString() {
        return "IPCMethod {" +
                "mInterfaceName='" + mInterfaceName + '\'' +
                ", mMethodName='" + mMethodName + '\'' +
                ", mArgs=" + mArgs +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mInterfaceName);
        dest.writeString(mMethodName);
        dest.writeList(mArgs);
    }

    protected IPCMethod(Parcel in) {
        mInterfaceName = in.readString();
        mMethodName = in.readString();
        mArgs = new ArrayList<>();
        // The list read from a parcel is a growable ArrayList, unlike the one built from varargs;
        // its elements are resolved with this class's loader.
        in.readList(mArgs, IPCMethod.class.getClassLoader());
    }

    public static final Creator<IPCMethod> CREATOR = new Creator<IPCMethod>() {

        @Override
        public IPCMethod createFromParcel(Parcel source) {
            return fromParcel(source);
        }

        @Override
        public IPCMethod[] newArray(int size) {
            return createArray(size);
        }

        public IPCMethod fromParcel(Parcel parcel) {
            return new IPCMethod(parcel);
        }

        public IPCMethod[] createArray(int size) {
            return new IPCMethod[size];
        }
    };
}
