/*
 * Server response made of a Header (command, ID, numeric code and message) and a Gson JsonObject
 * body. It can pass through an Android Parcel. writeToParcel writes the header as a Parcelable,
 * then the body as one string from MessageTypeConverters. The Parcel constructor reads them back
 * in that same order. getBodyAs turns the JSON body into a typed object on demand.
 */
package com.weltezo.android.message.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.weltezo.android.message.db.MessageTypeConverters;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * header is parcelled as a Parcelable. body is parcelled as a string through MessageTypeConverters
 * and turned back into a JsonObject on read.
 */
public final class ResponseMessage implements Parcelable {
    public Header header;
    public JsonObject body;

    /**
     * This form sets only the header ID and code, leaving cmd and msg null and body null.
     */
    public ResponseMessage(String id,
                           int code) {
        this.header = new Header(id, code);
    }

    public ResponseMessage(String cmd,
                           String id,
                           int code,
                           String msg) {
        this.header = new Header(cmd, id, code, msg);
    }

    /**
     * Returns null when body is null. Otherwise it builds a new Gson on each call and maps the
     * JSON fields onto a new instance of clazz.
     */
    public <T> T getBodyAs(Class<T> clazz) {
        return body == null ? null : new Gson().fromJson(body, clazz);
    }

    @Override
    public int describeContents() {
        // Zero means no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The header must be written before the body, because the Parcel constructor reads in this
        // same order. Swapping them would read the body string as the header.
        dest.writeParcelable(this.header, flags);
        dest.writeString(MessageTypeConverters.objectToString(this.body));
    }

    public ResponseMessage() {
    }

    protected ResponseMessage(Parcel in) {
        // Header's class loader lets readParcelable find Header.CREATOR. A null header written out
        // is read back through the same call.
        this.header = in.readParcelable(Header.class.getClassLoader());
        this.body = MessageTypeConverters.stringToObject(in.readString());
    }

    /**
     * Android uses CREATOR to rebuild instances from a Parcel, and arrays of them.
     */
    public static final Creator<ResponseMessage> CREATOR = new Creator<ResponseMessage>() {
        @Override
        public ResponseMessage createFromParcel(Parcel source) {
            return new ResponseMessage(source);
        }

        @Override
        public ResponseMessage[] newArray(int size) {
            return new ResponseMessage[size];
        }
    };

    /**
     * The parcel layout is four values in a fixed order: cmd, id and msg as strings, and code as
     * an int between them.
     */
    public static class Header implements Parcelable {
        public String cmd;
        public String id;
        public int code;
        public String msg;

        public Header(String cmd,
                      String id,
                      int code,
                      String msg) {
            this.cmd = cmd;
            this.id = id;
            this.code = code;
            this.msg = msg;
        }

        public Header(String id, int code) {
            this.id = id;
            this.code = code;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The read order in Header(Parcel) must match this write order exactly: cmd, id, code,
            // msg.
            dest.writeString(this.cmd);
            dest.writeString(this.id);
            dest.writeInt(this.code);
            dest.writeString(this.msg);
        }

        public Header() {
        }

        protected Header(Parcel in) {
            this.cmd = in.readString();
            this.id = in.readString();
            this.code = in.readInt();
            this.msg = in.readString();
        }

        public static final Creator<Header> CREATOR = new Creator<Header>() {
            @Override
            public Header createFromParcel(Parcel source) {
                return new Header(source);
            }

            @Override
            public Header[] newArray(int size) {
                return new Header[size];
            }
        };
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface Command {
        /**
         * Each reply name listed below that ends in "Resp" is a request command with this suffix
         * added, as in "sendMsg" becoming "sendMsgResp". The names ending in "Event" do not follow
         * that pattern.
         */
        String RESP_SUFFIX = "Resp";   // 服务端返回的结果均以 "Resp" 结尾

        String SYNC_MSG_RESP = "syncMsgResp";
        String SEND_MSG_RESP = "sendMsgResp";

        String NEW_MSG_EVENT = "newMsgEvent";
        String SESSION_UPDATE_EVENT = "sessionUpdateEvent";
        String SESSION_EXPIRE_EVENT = "sessionExpireEvent";
        String QUERY_SESSION_RESP = "querySessionResp";
    }
}
