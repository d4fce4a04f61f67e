/*
 * Keeps a native object as a long handle: the constructor creates it, detect returns the native
 * result for each byte buffer, and release frees it.
 */
package com.weltezo.android.thirdpart.webrtc;

public class VAD {
    private long handle;

    public VAD(int i) {
        this.handle = nativeCreate(i, 1);
    }

    public boolean detect(byte[] bArr) {
        return processImpl(this.handle, bArr);
    }

    public void release() {
        long j = this.handle;
        // Zeroing the handle after freeing makes any later release call do nothing.
        if (j != 0) {
            nativeRelease(j);
            this.handle = 0L;
        }
    }

    private native long nativeCreate(int i, int i2);

    private native void nativeRelease(long j);

    private native boolean processImpl(long j, byte[] bArr);
}
