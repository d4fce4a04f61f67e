/*
 * Transcription message split into a header with status fields and a payload with the recognized
 * text, confidence, index and timing values.
 */
package com.weltezo.android.polo;

public class NlsTranscriptionResult {
    public static class Header {
        public String namespace;
        public String name;
        public int status;
        public String message_id;
        public String task_id;
        public String status_message;
    }

    public static class Payload {
        public int begin_time;

        public double confidence;

        public int index;

        public String result;

        public int time;
    }

    public Header header;
    public Payload payload;
}
