/*
 * Room row caching the latest sync sequence id and the local time it was recorded.
 */
package com.weltezo.android.message.db.entity;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * 消息同步ID缓存表
 */
@Entity(tableName = "sync_seq_id")
public class SyncSeqId {

    /**
     * 主键
     */
    @PrimaryKey
    public int id;

    /**
     * 最近缓存 SeqId
     */
    public long seqId;

    /**
     * 时戳
     */
    public long timestamp;

    public SyncSeqId(long seqId) {
        // id is not set here and stays 0 unless a caller assigns it.
        this.seqId = seqId;
        this.timestamp = System.currentTimeMillis();
    }
}
