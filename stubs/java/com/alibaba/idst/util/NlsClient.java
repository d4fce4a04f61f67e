// Stand-in for the Alibaba NLS speech SDK (com.alibaba.idst.util.NlsClient), which no registry serves:
// makes transcriber requests.
package com.alibaba.idst.util;

public class NlsClient {
    private boolean released;

    public SpeechTranscriber createTranscriberRequest(SpeechTranscriberCallback callback) {
        return new SpeechTranscriber(callback);
    }

    public void release() {
        released = true;
    }
}
