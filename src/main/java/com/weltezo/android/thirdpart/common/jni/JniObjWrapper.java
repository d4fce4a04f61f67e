/*
 * Holds a native object handle for Java wrappers. The constructor asks native code to create an
 * object for a tag. A handle of 0 means creation failed or the object was released.
 */
package com.weltezo.android.thirdpart.common.jni;

public abstract class JniObjWrapper {
    protected long nativeHandle;

    public JniObjWrapper(String tag) {
        this.nativeHandle = createImpl(tag);
    }

    public boolean isValid() {
        return nativeHandle != 0;
    }

    /**
     * Setting the handle to 0 after releasing makes later calls do nothing.
     */
    protected void release() {
        if (nativeHandle != 0) {
            releaseImpl(nativeHandle);
            nativeHandle = 0;
        }
    }

    private native long createImpl(String tag);
    private native void releaseImpl(long handle);
}
