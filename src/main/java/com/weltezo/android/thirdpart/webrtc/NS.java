/*
 * Keeps a native object as a long handle: the constructor creates it, process passes byte buffers
 * to it, and release frees it.
 */
package com.weltezo.android.thirdpart.webrtc;

public class NS {
    private long handle;

    public NS(int i) {
        this.handle = nativeCreate(i, 2);
    }

    public void process(byte[] bArr) {
        processImpl(this.handle, bArr);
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

    private native void processImpl(long j, byte[] bArr);
}
