/*
 * Stores and reads chat messages, chat sessions and a sync sequence record in three SQLite tables
 * through Room's runtime helpers. Each write method binds its arguments to a prebuilt insertion or
 * update adapter or a shared statement and runs it in its own transaction. Methods that use shared
 * statements hand the statement back in a finally block. Each read method acquires a
 * RoomSQLiteQuery, maps cursor rows into entity objects, and passes the text columns for content,
 * extended content and properties through MessageTypeConverters. The cursor is closed and the
 * query released on every path, and no read method opens a transaction. Messages are updated by
 * clientMsgId, while sessions and bulk message deletes are addressed by the pair chatType and
 * receiver.
 */
package com.weltezo.android.message.db;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.weltezo.android.message.db.entity.ChatMessage;
import com.weltezo.android.message.db.entity.ChatSession;
import com.weltezo.android.message.db.entity.ChatSessionMinimal;
import com.weltezo.android.message.db.entity.SyncSeqId;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements IMDao on top of one RoomDatabase. The adapters and shared statements are built once
 * per instance and reused by every call, so an instance is meant to live as long as the database
 * it wraps.
 */
public final class ChatDaoImpl implements IMDao {
    /**
     * Used both to run the helpers below and to open and close the transaction around each write.
     */
    private final RoomDatabase database;
    /**
     * Each insertion and update adapter pairs one fixed SQL text with a bind method that copies an
     * entity's fields into the statement's numbered placeholders.
     */
    private final EntityInsertionAdapter chatMessageInsertAdapter;
    private final EntityInsertionAdapter chatSessionInsertAdapter;
    private final EntityInsertionAdapter syncSeqIdInsertAdapter;
    private final EntityDeletionOrUpdateAdapter chatSessionUpdateAdapter;
    /**
     * Each shared statement holds one parameterised SQL text. acquire hands out a compiled
     * statement for it and release returns that statement for reuse, so every acquire below is
     * matched by a release in a finally block.
     */
    private final SharedSQLiteStatement updateSucceededChatMessageWithoutContent;
    private final SharedSQLiteStatement updateSucceededChatMessageWithContent;
    private final SharedSQLiteStatement updateChatMessageState;
    private final SharedSQLiteStatement updateChatMessageContentAndExtendedContent;
    private final SharedSQLiteStatement updateChatMessageStateAndExtendedContent;
    private final SharedSQLiteStatement deleteOldChatMessagesStatement;
    private final SharedSQLiteStatement deleteChatMessagesStatement;
    private final SharedSQLiteStatement incrementChatSessionUnreadStatement;
    private final SharedSQLiteStatement updateChatSessionNameAndIconStatement;
    private final SharedSQLiteStatement clearChatSessionUnreadStatement;
    private final SharedSQLiteStatement deleteChatSessionStatement;

    /**
     * No SQL runs in the constructor. Each helper only keeps its query text here and prepares it
     * when a method first acquires it.
     */
    public ChatDaoImpl(RoomDatabase database) {
        this.database = database;
        // An id of 0 is turned into NULL so that SQLite assigns a new row id.
        this.chatMessageInsertAdapter = new EntityInsertionAdapter<ChatMessage>(database) {
            @Override
            public String createQuery() {
                return "INSERT OR IGNORE INTO `chat_message`(`id`,`chatType`,`clientMsgId`,`serverMsgId`,`sender`,`receiver`,`msgType`,`msgContent`,`state`,`flags`,`timestamp`,`extendedContent`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, ChatMessage message) {
                // Placeholders are bound by position, so each index here must match the column
                // order in createQuery. A shifted index writes a value into the wrong column
                // without any error as long as the types fit.
                statement.bindLong(1, message.id);
                statement.bindLong(2, (long)message.chatType);
                // A null clientMsgId is stored as NULL. Such a row can never be found or updated
                // by the clientMsgId lookups below, because NULL = NULL is not true in SQL.
                if (message.clientMsgId == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, message.clientMsgId);
                }

                statement.bindLong(4, message.serverMsgId);
                statement.bindLong(5, message.sender);
                statement.bindLong(6, message.receiver);
                statement.bindLong(7, (long)message.msgType);
                // The message content object is turned into text by the converter before it is
                // stored. When the converter yields null, the column is written as NULL rather
                // than as an empty string.
                String converted = MessageTypeConverters.elementToString(message.getMsgContent());
                if (converted == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, converted);
                }

                statement.bindLong(9, (long)message.state);
                statement.bindLong(10, (long)message.flags);
                statement.bindLong(11, message.timestamp);
                // The same local is reused for the extended content, which goes through a
                // different converter method than msgContent.
                converted = MessageTypeConverters.objectToString(message.getExtendedContent());
                if (converted == null) {
                    statement.bindNull(12);
                } else {
                    statement.bindString(12, converted);
                }

            }
        };
        // OR REPLACE removes any existing row that clashes on a unique or primary key and inserts
        // the new one. Every column, including unreadMsgCount, therefore takes the value held by
        // the passed session, not the old stored value.
        this.chatSessionInsertAdapter = new EntityInsertionAdapter<ChatSession>(database) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `chat_session`(`chatType`,`receiver`,`name`,`icon`,`expireTime`,`style`,`unreadMsgCount`,`flags`,`properties`) VALUES (?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, ChatSession session) {
                statement.bindLong(1, (long)session.chatType);
                statement.bindLong(2, session.receiver);
                if (session.name == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, session.name);
                }

                if (session.icon == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, session.icon);
                }

                statement.bindLong(5, session.expireTime);
                statement.bindLong(6, (long)session.style);
                statement.bindLong(7, (long)session.unreadMsgCount);
                statement.bindLong(8, (long)session.flags);
                // Session properties use the same element converter as message content and are
                // stored as NULL when the converter returns null.
                String converted = MessageTypeConverters.elementToString(session.properties);
                if (converted == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, converted);
                }

            }
        };
        // Replaces any clashing sync_seq_id row. queryChatMessageSync reads only the row whose id
        // is 0, so a record saved with another id is never returned by it.
        this.syncSeqIdInsertAdapter = new EntityInsertionAdapter<SyncSeqId>(database) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `sync_seq_id`(`id`,`seqId`,`timestamp`) VALUES (?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, SyncSeqId syncSeqId) {
                statement.bindLong(1, (long)syncSeqId.id);
                statement.bindLong(2, syncSeqId.seqId);
                statement.bindLong(3, syncSeqId.timestamp);
            }
        };
        // UPDATE OR IGNORE skips the row instead of failing if the new values would break a
        // constraint. In that case the update count is 0.
        this.chatSessionUpdateAdapter = new EntityDeletionOrUpdateAdapter<ChatSession>(database) {
            @Override
            public String createQuery() {
                return "UPDATE OR IGNORE `chat_session` SET `chatType` = ?,`receiver` = ?,`name` = ?,`icon` = ?,`expireTime` = ?,`style` = ?,`unreadMsgCount` = ?,`flags` = ?,`properties` = ? WHERE `chatType` = ? AND `receiver` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, ChatSession session) {
                // The first nine bindings fill the SET list in the same order as the insertion
                // adapter above.
                statement.bindLong(1, (long)session.chatType);
                statement.bindLong(2, session.receiver);
                if (session.name == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, session.name);
                }

                if (session.icon == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, session.icon);
                }

                statement.bindLong(5, session.expireTime);
                statement.bindLong(6, (long)session.style);
                statement.bindLong(7, (long)session.unreadMsgCount);
                statement.bindLong(8, (long)session.flags);
                String converted = MessageTypeConverters.elementToString(session.properties);
                if (converted == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, converted);
                }

                // The WHERE clause reuses the session's own chatType and receiver, which are also
                // written back by SET. This adapter can therefore never move a session to a
                // different key. It only rewrites the row that already has this key.
                statement.bindLong(10, (long)session.chatType);
                statement.bindLong(11, session.receiver);
            }
        };
        // Unlike the statement below, this one leaves msgContent untouched and changes only state,
        // serverMsgId, timestamp and extendedContent.
        this.updateSucceededChatMessageWithoutContent = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "UPDATE chat_message SET state=?, serverMsgId=?, timestamp=?, extendedContent=? WHERE clientMsgId=?";
            }
        };
        // Same as the statement above, but also overwrites msgContent. Parameter 4 is the content
        // and 5 is the extended content.
        this.updateSucceededChatMessageWithContent = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "UPDATE chat_message SET state=?, serverMsgId=?, timestamp=?, msgContent=?, extendedContent=? WHERE clientMsgId=?";
            }
        };
        // Changes only the state column of the message with the given clientMsgId.
        this.updateChatMessageState = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "UPDATE chat_message SET state=? WHERE clientMsgId=?";
            }
        };
        // Replaces both text columns and leaves state and the server fields as they are.
        this.updateChatMessageContentAndExtendedContent = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "UPDATE chat_message SET msgContent=?, extendedContent=? WHERE clientMsgId=?";
            }
        };
        // Sets state and extended content together in one statement, so the two columns are never
        // seen out of step.
        this.updateChatMessageStateAndExtendedContent = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "UPDATE chat_message SET state=?, extendedContent=? WHERE clientMsgId=?";
            }
        };
        // Deletes the synced messages of a session that are older than the newest N.
        this.deleteOldChatMessagesStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // Worked example: a session holds serverMsgIds 10, 20, 30, 40 and 50, and the keep
                // count is 3. The subquery picks 50, 40 and 30, its MIN is 30, and rows 10 and 20
                // are deleted. Rows with serverMsgId 0 or below are never touched. With a keep
                // count of 0, LIMIT 0 yields no rows, MIN is NULL, no comparison is true, and
                // nothing is deleted. A negative LIMIT means no limit in SQLite, so MIN becomes
                // the oldest id and again nothing is deleted.
                return "DELETE FROM chat_message WHERE chatType=? AND receiver=? AND serverMsgId > 0 AND serverMsgId < (SELECT MIN(t.serverMsgId) FROM (SELECT serverMsgId FROM chat_message WHERE chatType=? AND receiver=? AND serverMsgId>0 ORDER BY serverMsgId DESC LIMIT ?) t)";
            }
        };
        // Removes every message of one session, whatever its state or serverMsgId.
        this.deleteChatMessagesStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM chat_message WHERE chatType=? AND receiver=?";
            }
        };
        // Adds the bound amount to the stored count, for example 3 + 2 gives 5. A negative
        // increment lowers the count and nothing stops it from dropping below zero. If no row
        // matches, no session is created and the count is 0.
        this.incrementChatSessionUnreadStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "UPDATE chat_session SET unreadMsgCount=unreadMsgCount+? WHERE chatType=? AND receiver=?";
            }
        };
        // Rewrites only name and icon. Null arguments are stored as NULL, so passing null clears
        // the stored value instead of keeping it.
        this.updateChatSessionNameAndIconStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "UPDATE chat_session SET name=?, icon=? WHERE chatType=? AND receiver=?";
            }
        };
        // Sets the unread count to 0 whatever it was. Unlike the increment statement, it has no
        // value parameter.
        this.clearChatSessionUnreadStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "UPDATE chat_session SET unreadMsgCount=0 WHERE chatType=? AND receiver=?";
            }
        };
        // Deletes only from chat_session. The session's messages are removed by the separate
        // chat_message delete above.
        this.deleteChatSessionStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM chat_session WHERE chatType=? AND receiver=?";
            }
        };
    }

    /**
     * Inserts one message and returns its new row id. Through OR IGNORE, -1 is returned when the
     * row is skipped. An id of 0 on the message lets SQLite choose the row id.
     */
    @Override
    public long saveOutgoingChatMessage(ChatMessage message) {
        this.database.beginTransaction();

        long rowId;
        try {
            // The adapter acquires its statement, binds the message, runs the insert and releases
            // the statement itself, so no release is needed here.
            rowId = this.chatMessageInsertAdapter.insertAndReturnId(message);
            this.database.setTransactionSuccessful();
        } finally {
            // If the insert throws, setTransactionSuccessful was never reached, so endTransaction
            // rolls the transaction back and the exception propagates to the caller.
            this.database.endTransaction();
        }

        return rowId;
    }

    /**
     * Inserts the whole list inside one transaction. Conflicting rows are skipped by OR IGNORE,
     * but any other failure rolls back every message of the batch.
     */
    @Override
    public void saveIncomingChatMessageList(List<ChatMessage> messages) {
        this.database.beginTransaction();

        try {
            // The adapter binds and runs each message in turn on one acquired statement. An empty
            // list runs nothing and commits an empty transaction.
            this.chatMessageInsertAdapter.insert(messages);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }

    }

    /**
     * Writes the session through OR REPLACE and returns the row id SQLite reports for the inserted
     * row.
     */
    @Override
    public long saveOrReplaceChatSession(ChatSession session) {
        this.database.beginTransaction();

        long rowId;
        try {
            rowId = this.chatSessionInsertAdapter.insertAndReturnId(session);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }

        return rowId;
    }

    /**
     * Writes the sync record through OR REPLACE and returns the row id of the written row.
     */
    @Override
    public long saveOrReplaceSyncSeqId(SyncSeqId syncSeqId) {
        this.database.beginTransaction();

        long rowId;
        try {
            rowId = this.syncSeqIdInsertAdapter.insertAndReturnId(syncSeqId);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }

        return rowId;
    }

    /**
     * Updates the stored session whose chatType and receiver match the given one. Returns the
     * number of rows changed, which is 0 when no such session exists.
     */
    @Override
    public int updateChatSession(ChatSession session) {
        this.database.beginTransaction();

        int count;
        try {
            // handle binds the session, runs the UPDATE and returns the number of changed rows.
            count = 0 + this.chatSessionUpdateAdapter.handle(session);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }

        return count;
    }

    /**
     * Marks a sent message as accepted by storing its state, server id, timestamp and extended
     * content, and leaves the stored content unchanged. Returns the number of rows changed. A null
     * clientMsgId matches nothing, so the result is 0.
     */
    @Override
    public int updateSucceededChatMessage(String clientMsgId, int state, long serverMsgId, long timestamp, String extendedContent) {
        // The statement is acquired and bound outside the transaction. Only the execution runs
        // inside it.
        SupportSQLiteStatement statement = this.updateSucceededChatMessageWithoutContent.acquire();
        statement.bindLong(1, (long)state);
        statement.bindLong(2, serverMsgId);
        statement.bindLong(3, timestamp);
        if (extendedContent == null) {
            statement.bindNull(4);
        } else {
            statement.bindString(4, extendedContent);
        }

        if (clientMsgId == null) {
            statement.bindNull(5);
        } else {
            statement.bindString(5, clientMsgId);
        }

        // Opened after binding, so a failure while binding leaves no transaction open. In that
        // case, however, the statement is not released, because the try block has not been entered
        // yet.
        this.database.beginTransaction();

        int count;
        try {
            count = statement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            // Released after endTransaction in the same finally block, so the statement is
            // returned whether the update succeeds or throws.
            this.updateSucceededChatMessageWithoutContent.release(statement);
        }

        return count;
    }

    /**
     * Overload that also replaces msgContent. This choice decides whether the stored content
     * survives the update: the five-argument version keeps it, this one overwrites it, and a null
     * msgContent here clears it.
     */
    @Override
    public int updateSucceededChatMessage(String clientMsgId, int state, long serverMsgId, long timestamp, String msgContent, String extendedContent) {
        SupportSQLiteStatement statement = this.updateSucceededChatMessageWithContent.acquire();
        statement.bindLong(1, (long)state);
        statement.bindLong(2, serverMsgId);
        statement.bindLong(3, timestamp);
        if (msgContent == null) {
            statement.bindNull(4);
        } else {
            statement.bindString(4, msgContent);
        }

        if (extendedContent == null) {
            statement.bindNull(5);
        } else {
            statement.bindString(5, extendedContent);
        }

        // The key is bound last because clientMsgId is the sixth placeholder, after the five SET
        // values.
        if (clientMsgId == null) {
            statement.bindNull(6);
        } else {
            statement.bindString(6, clientMsgId);
        }

        this.database.beginTransaction();

        int count;
        try {
            count = statement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.updateSucceededChatMessageWithContent.release(statement);
        }

        return count;
    }

    /**
     * Returns 1 per message whose clientMsgId matches, or 0 when none does or when clientMsgId is
     * null.
     */
    @Override
    public int updateChatMessageState(String clientMsgId, int state) {
        SupportSQLiteStatement statement = this.updateChatMessageState.acquire();
        statement.bindLong(1, (long)state);
        if (clientMsgId == null) {
            statement.bindNull(2);
        } else {
            statement.bindString(2, clientMsgId);
        }

        this.database.beginTransaction();

        int count;
        try {
            count = statement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.updateChatMessageState.release(statement);
        }

        return count;
    }

    /**
     * Both text values are written as given. Passing null for either one clears that column rather
     * than keeping the old value.
     */
    @Override
    public int updateChatMessageContentAndExtendedContent(String clientMsgId, String msgContent, String extendedContent) {
        SupportSQLiteStatement statement = this.updateChatMessageContentAndExtendedContent.acquire();
        if (msgContent == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, msgContent);
        }

        if (extendedContent == null) {
            statement.bindNull(2);
        } else {
            statement.bindString(2, extendedContent);
        }

        if (clientMsgId == null) {
            statement.bindNull(3);
        } else {
            statement.bindString(3, clientMsgId);
        }

        this.database.beginTransaction();

        int count;
        try {
            count = statement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.updateChatMessageContentAndExtendedContent.release(statement);
        }

        return count;
    }

    /**
     * Returns how many rows with the given clientMsgId had their state and extended content
     * replaced.
     */
    @Override
    public int updateChatMessageStateAndExtendedContent(String clientMsgId, int state, String extendedContent) {
        SupportSQLiteStatement statement = this.updateChatMessageStateAndExtendedContent.acquire();
        statement.bindLong(1, (long)state);
        if (extendedContent == null) {
            statement.bindNull(2);
        } else {
            statement.bindString(2, extendedContent);
        }

        if (clientMsgId == null) {
            statement.bindNull(3);
        } else {
            statement.bindString(3, clientMsgId);
        }

        this.database.beginTransaction();

        int count;
        try {
            count = statement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.updateChatMessageStateAndExtendedContent.release(statement);
        }

        return count;
    }

    /**
     * Trims one session down to its newest keepCount messages that have a server id, and returns
     * how many rows were deleted. Messages without a positive serverMsgId are kept whatever their
     * age.
     */
    @Override
    public int deleteOldChatMessages(int chatType, long receiver, int keepCount) {
        SupportSQLiteStatement statement = this.deleteOldChatMessagesStatement.acquire();
        // The query names chatType and receiver twice, once for the outer DELETE and once inside
        // the subquery. Each pair must be bound, so the same two values go into placeholders 1–2
        // and 3–4.
        long chatTypeArg = (long)chatType;
        statement.bindLong(1, chatTypeArg);
        statement.bindLong(2, receiver);
        statement.bindLong(3, chatTypeArg);
        statement.bindLong(4, receiver);
        // The keep count becomes the LIMIT of the subquery. See the statement's worked example for
        // what 0 and negative values do.
        statement.bindLong(5, (long)keepCount);
        this.database.beginTransaction();

        int count;
        try {
            count = statement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.deleteOldChatMessagesStatement.release(statement);
        }

        return count;
    }

    /**
     * Clears a session's message history without reporting how many rows went. The session row
     * itself stays.
     */
    @Override
    public void deleteChatMessages(int chatType, long receiver) {
        SupportSQLiteStatement statement = this.deleteChatMessagesStatement.acquire();
        statement.bindLong(1, (long)chatType);
        statement.bindLong(2, receiver);
        this.database.beginTransaction();

        try {
            statement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.deleteChatMessagesStatement.release(statement);
        }

    }

    /**
     * Despite the name, this only adds to unreadMsgCount. No other session column is written, and
     * no row is created when the session is missing.
     */
    @Override
    public int updateChatSessionAndIncrementUnreadMsgCount(int chatType, long receiver, int increment) {
        SupportSQLiteStatement statement = this.incrementChatSessionUnreadStatement.acquire();
        // Bound in the order of the SQL: the increment comes first, then the two WHERE keys.
        statement.bindLong(1, (long)increment);
        statement.bindLong(2, (long)chatType);
        statement.bindLong(3, receiver);
        this.database.beginTransaction();

        int count;
        try {
            count = statement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.incrementChatSessionUnreadStatement.release(statement);
        }

        return count;
    }

    /**
     * The avatar travels in the icon column. Returns 0 when no session with this chatType and
     * receiver exists.
     */
    @Override
    public int updateChatSessionNameAndAvatar(int chatType, long receiver, String name, String icon) {
        SupportSQLiteStatement statement = this.updateChatSessionNameAndIconStatement.acquire();
        if (name == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, name);
        }

        if (icon == null) {
            statement.bindNull(2);
        } else {
            statement.bindString(2, icon);
        }

        statement.bindLong(3, (long)chatType);
        statement.bindLong(4, receiver);
        this.database.beginTransaction();

        int count;
        try {
            count = statement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.updateChatSessionNameAndIconStatement.release(statement);
        }

        return count;
    }

    /**
     * Returns the number of sessions reset, which is 1 for an existing session and 0 otherwise.
     */
    @Override
    public int clearChatSessionUnreadMsgCount(int chatType, long receiver) {
        SupportSQLiteStatement statement = this.clearChatSessionUnreadStatement.acquire();
        statement.bindLong(1, (long)chatType);
        statement.bindLong(2, receiver);
        this.database.beginTransaction();

        int count;
        try {
            count = statement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.clearChatSessionUnreadStatement.release(statement);
        }

        return count;
    }

    /**
     * Removes the session row only. Callers that also want its messages gone need
     * deleteChatMessages as well.
     */
    @Override
    public void deleteChatSession(int chatType, long receiver) {
        SupportSQLiteStatement statement = this.deleteChatSessionStatement.acquire();
        statement.bindLong(1, (long)chatType);
        statement.bindLong(2, receiver);
        this.database.beginTransaction();

        try {
            statement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.deleteChatSessionStatement.release(statement);
        }

    }

    /**
     * Returns every message of one session, newest server id first. Rows with serverMsgId 0 or
     * below sort after all positive ids, and rows with equal ids come in no guaranteed order.
     */
    @Override
    public List<ChatMessage> queryChatMessageList(int chatType, long receiver) {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM chat_message WHERE chatType=? AND receiver=? ORDER BY serverMsgId DESC", 2);
        query.bindLong(1, (long)chatType);
        query.bindLong(2, receiver);
        // The cursor must be closed and the pooled query released even when mapping fails, which
        // the finally block below ensures.
        Cursor cursor = DBUtil.query(this.database, query, false);

        Object result;
        try {
            // Column positions are looked up by name once, before the loop. A missing column
            // throws here instead of giving wrong data for each row.
            int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
            int chatTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "chatType");
            int clientMsgIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "clientMsgId");
            int serverMsgIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "serverMsgId");
            int senderIndex = CursorUtil.getColumnIndexOrThrow(cursor, "sender");
            int receiverIndex = CursorUtil.getColumnIndexOrThrow(cursor, "receiver");
            int msgTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "msgType");
            int msgContentIndex = CursorUtil.getColumnIndexOrThrow(cursor, "msgContent");
            int stateIndex = CursorUtil.getColumnIndexOrThrow(cursor, "state");
            int flagsIndex = CursorUtil.getColumnIndexOrThrow(cursor, "flags");
            int timestampIndex = CursorUtil.getColumnIndexOrThrow(cursor, "timestamp");
            int extendedContentIndex = CursorUtil.getColumnIndexOrThrow(cursor, "extendedContent");
            // Presized to the row count, so an empty result gives an empty list, never null.
            ArrayList list = new ArrayList(cursor.getCount());

            while(cursor.moveToNext()) {
                ChatMessage message = new ChatMessage();
                message.id = cursor.getLong(idIndex);
                message.chatType = cursor.getInt(chatTypeIndex);
                // getString returns null for a NULL column, so a message stored without a
                // clientMsgId reads back with a null one.
                message.clientMsgId = cursor.getString(clientMsgIdIndex);
                message.serverMsgId = cursor.getLong(serverMsgIdIndex);
                message.sender = cursor.getLong(senderIndex);
                message.receiver = cursor.getLong(receiverIndex);
                message.msgType = cursor.getInt(msgTypeIndex);
                // The stored text is turned back into a content object by the converter that
                // matches elementToString on the write side.
                message.setMsgContent(MessageTypeConverters.stringToElement(cursor.getString(msgContentIndex)));
                message.state = cursor.getInt(stateIndex);
                message.flags = cursor.getInt(flagsIndex);
                message.timestamp = cursor.getLong(timestampIndex);
                // Extended content is read back through stringToObject, which pairs with
                // objectToString used by the insert adapter.
                message.setExtendedContent(MessageTypeConverters.stringToObject(cursor.getString(extendedContentIndex)));
                list.add(message);
            }

            result = list;
        } finally {
            // Closed before the pooled query is released, and on every exit path, including
            // exceptions thrown during mapping.
            cursor.close();
            query.release();
        }

        return (List)result;
    }

    /**
     * Returns messages in the given state whose timestamp plus timeout lies strictly before now.
     * Example: timestamp 1000 and timeout 30 match when now is 1031 but not when now is 1030.
     * timeout and now must use the same unit as the stored timestamp.
     */
    @Override
    public List<ChatMessage> queryFailedPendingChatMessageList(int state, int timeout, long now) {
        // The query has no ORDER BY, so the order of the returned messages is not defined.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM chat_message WHERE state=? AND timestamp+?<?", 3);
        query.bindLong(1, (long)state);
        query.bindLong(2, (long)timeout);
        query.bindLong(3, now);
        Cursor cursor = DBUtil.query(this.database, query, false);

        Object result;
        try {
            int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
            int chatTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "chatType");
            int clientMsgIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "clientMsgId");
            int serverMsgIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "serverMsgId");
            int senderIndex = CursorUtil.getColumnIndexOrThrow(cursor, "sender");
            int receiverIndex = CursorUtil.getColumnIndexOrThrow(cursor, "receiver");
            int msgTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "msgType");
            int msgContentIndex = CursorUtil.getColumnIndexOrThrow(cursor, "msgContent");
            int stateIndex = CursorUtil.getColumnIndexOrThrow(cursor, "state");
            int flagsIndex = CursorUtil.getColumnIndexOrThrow(cursor, "flags");
            int timestampIndex = CursorUtil.getColumnIndexOrThrow(cursor, "timestamp");
            int extendedContentIndex = CursorUtil.getColumnIndexOrThrow(cursor, "extendedContent");
            ArrayList list = new ArrayList(cursor.getCount());

            while(cursor.moveToNext()) {
                ChatMessage message = new ChatMessage();
                message.id = cursor.getLong(idIndex);
                message.chatType = cursor.getInt(chatTypeIndex);
                message.clientMsgId = cursor.getString(clientMsgIdIndex);
                message.serverMsgId = cursor.getLong(serverMsgIdIndex);
                message.sender = cursor.getLong(senderIndex);
                message.receiver = cursor.getLong(receiverIndex);
                message.msgType = cursor.getInt(msgTypeIndex);
                message.setMsgContent(MessageTypeConverters.stringToElement(cursor.getString(msgContentIndex)));
                message.state = cursor.getInt(stateIndex);
                message.flags = cursor.getInt(flagsIndex);
                message.timestamp = cursor.getLong(timestampIndex);
                message.setExtendedContent(MessageTypeConverters.stringToObject(cursor.getString(extendedContentIndex)));
                list.add(message);
            }

            result = list;
        } finally {
            cursor.close();
            query.release();
        }

        return (List)result;
    }

    /**
     * Looks up one message by clientMsgId and returns null when there is no match. A null
     * clientMsgId is bound as NULL, which never equals anything in SQL, so it also returns null.
     */
    @Override
    public ChatMessage queryChatMessage(String clientMsgId) {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM chat_message WHERE clientMsgId=?", 1);
        if (clientMsgId == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, clientMsgId);
        }

        Cursor cursor = DBUtil.query(this.database, query, false);

        ChatMessage notFound;
        try {
            int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
            int chatTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "chatType");
            int clientMsgIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "clientMsgId");
            int serverMsgIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "serverMsgId");
            int senderIndex = CursorUtil.getColumnIndexOrThrow(cursor, "sender");
            int receiverIndex = CursorUtil.getColumnIndexOrThrow(cursor, "receiver");
            int msgTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "msgType");
            int msgContentIndex = CursorUtil.getColumnIndexOrThrow(cursor, "msgContent");
            int stateIndex = CursorUtil.getColumnIndexOrThrow(cursor, "state");
            int flagsIndex = CursorUtil.getColumnIndexOrThrow(cursor, "flags");
            int timestampIndex = CursorUtil.getColumnIndexOrThrow(cursor, "timestamp");
            int extendedContentIndex = CursorUtil.getColumnIndexOrThrow(cursor, "extendedContent");
            // Only the first row is mapped. If several rows share the clientMsgId, which one comes
            // first is not defined.
            if (cursor.moveToFirst()) {
                ChatMessage message = new ChatMessage();
                message.id = cursor.getLong(idIndex);
                message.chatType = cursor.getInt(chatTypeIndex);
                message.clientMsgId = cursor.getString(clientMsgIdIndex);
                message.serverMsgId = cursor.getLong(serverMsgIdIndex);
                message.sender = cursor.getLong(senderIndex);
                message.receiver = cursor.getLong(receiverIndex);
                message.msgType = cursor.getInt(msgTypeIndex);
                message.setMsgContent(MessageTypeConverters.stringToElement(cursor.getString(msgContentIndex)));
                message.state = cursor.getInt(stateIndex);
                message.flags = cursor.getInt(flagsIndex);
                message.timestamp = cursor.getLong(timestampIndex);
                message.setExtendedContent(MessageTypeConverters.stringToObject(cursor.getString(extendedContentIndex)));
                // Returning from inside try still runs the finally block, so the cursor is closed
                // and the query released before the message reaches the caller.
                Object result = message;
                return (ChatMessage)result;
            }

            notFound = null;
        } finally {
            cursor.close();
            query.release();
        }

        return notFound;
    }

    /**
     * Counts only messages with a positive serverMsgId, the same set that deleteOldChatMessages
     * trims, so the two together can decide when trimming is due.
     */
    @Override
    public int queryChatMessageCount(int chatType, long receiver) {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM chat_message WHERE chatType=? AND receiver=? AND serverMsgId>0", 2);
        query.bindLong(1, (long)chatType);
        query.bindLong(2, receiver);
        Cursor cursor = DBUtil.query(this.database, query, false);

        int count;
        try {
            // COUNT yields a single row, read by position 0 because the column has no name. The
            // zero fallback covers a cursor with no row.
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
                return count;
            }

            count = 0;
        } finally {
            cursor.close();
            query.release();
        }

        return count;
    }

    /**
     * Loads every stored session with all its columns. An empty table gives an empty list.
     */
    @Override
    public List<ChatSession> queryChatSessionList() {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM chat_session", 0);
        Cursor cursor = DBUtil.query(this.database, query, false);

        Object result;
        try {
            int chatTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "chatType");
            int receiverIndex = CursorUtil.getColumnIndexOrThrow(cursor, "receiver");
            int nameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "name");
            int iconIndex = CursorUtil.getColumnIndexOrThrow(cursor, "icon");
            int expireTimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "expireTime");
            int styleIndex = CursorUtil.getColumnIndexOrThrow(cursor, "style");
            int unreadMsgCountIndex = CursorUtil.getColumnIndexOrThrow(cursor, "unreadMsgCount");
            int flagsIndex = CursorUtil.getColumnIndexOrThrow(cursor, "flags");
            int propertiesIndex = CursorUtil.getColumnIndexOrThrow(cursor, "properties");
            ArrayList list = new ArrayList(cursor.getCount());

            while(cursor.moveToNext()) {
                ChatSession session = new ChatSession();
                session.chatType = cursor.getInt(chatTypeIndex);
                session.receiver = cursor.getLong(receiverIndex);
                session.name = cursor.getString(nameIndex);
                session.icon = cursor.getString(iconIndex);
                session.expireTime = cursor.getLong(expireTimeIndex);
                session.style = cursor.getInt(styleIndex);
                session.unreadMsgCount = cursor.getInt(unreadMsgCountIndex);
                session.flags = cursor.getInt(flagsIndex);
                // Properties are rebuilt from text with the same converter used for message
                // content.
                session.properties = MessageTypeConverters.stringToElement(cursor.getString(propertiesIndex));
                list.add(session);
            }

            result = list;
        } finally {
            cursor.close();
            query.release();
        }

        return (List)result;
    }

    /**
     * Returns one message row for each distinct chatType and receiver pair. The groups are ordered
     * by their highest serverMsgId, newest first.
     */
    @Override
    public List<ChatMessage> queryLastChatMessageList() {
        // No WHERE clause, so every message in the table takes part in the grouping, including
        // those without a server id.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM chat_message GROUP BY chatType, receiver ORDER BY MAX(serverMsgId) DESC", 0);
        Cursor cursor = DBUtil.query(this.database, query, false);

        Object result;
        try {
            int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
            int chatTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "chatType");
            int clientMsgIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "clientMsgId");
            int serverMsgIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "serverMsgId");
            int senderIndex = CursorUtil.getColumnIndexOrThrow(cursor, "sender");
            int receiverIndex = CursorUtil.getColumnIndexOrThrow(cursor, "receiver");
            int msgTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "msgType");
            int msgContentIndex = CursorUtil.getColumnIndexOrThrow(cursor, "msgContent");
            int stateIndex = CursorUtil.getColumnIndexOrThrow(cursor, "state");
            int flagsIndex = CursorUtil.getColumnIndexOrThrow(cursor, "flags");
            int timestampIndex = CursorUtil.getColumnIndexOrThrow(cursor, "timestamp");
            int extendedContentIndex = CursorUtil.getColumnIndexOrThrow(cursor, "extendedContent");
            ArrayList list = new ArrayList(cursor.getCount());

            while(cursor.moveToNext()) {
                ChatMessage message = new ChatMessage();
                message.id = cursor.getLong(idIndex);
                message.chatType = cursor.getInt(chatTypeIndex);
                message.clientMsgId = cursor.getString(clientMsgIdIndex);
                message.serverMsgId = cursor.getLong(serverMsgIdIndex);
                message.sender = cursor.getLong(senderIndex);
                message.receiver = cursor.getLong(receiverIndex);
                message.msgType = cursor.getInt(msgTypeIndex);
                message.setMsgContent(MessageTypeConverters.stringToElement(cursor.getString(msgContentIndex)));
                message.state = cursor.getInt(stateIndex);
                message.flags = cursor.getInt(flagsIndex);
                message.timestamp = cursor.getLong(timestampIndex);
                message.setExtendedContent(MessageTypeConverters.stringToObject(cursor.getString(extendedContentIndex)));
                list.add(message);
            }

            result = list;
        } finally {
            cursor.close();
            query.release();
        }

        return (List)result;
    }

    /**
     * Reads only the two key columns of each session. This is lighter than queryChatSessionList
     * when just the session keys are needed.
     */
    @Override
    public List<ChatSessionMinimal> queryChatSessionIdList() {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT chatType, receiver FROM chat_session", 0);
        Cursor cursor = DBUtil.query(this.database, query, false);

        Object result;
        try {
            int chatTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "chatType");
            int receiverIndex = CursorUtil.getColumnIndexOrThrow(cursor, "receiver");
            ArrayList list = new ArrayList(cursor.getCount());

            while(cursor.moveToNext()) {
                ChatSessionMinimal minimal = new ChatSessionMinimal();
                minimal.chatType = cursor.getInt(chatTypeIndex);
                minimal.receiver = cursor.getLong(receiverIndex);
                list.add(minimal);
            }

            result = list;
        } finally {
            cursor.close();
            query.release();
        }

        return (List)result;
    }

    /**
     * Returns the single session for this chatType and receiver, or null when none is stored.
     */
    @Override
    public ChatSession queryChatSession(int chatType, long receiver) {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM chat_session WHERE chatType=? AND receiver=?", 2);
        query.bindLong(1, (long)chatType);
        query.bindLong(2, receiver);
        Cursor cursor = DBUtil.query(this.database, query, false);

        ChatSession notFound;
        try {
            int chatTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "chatType");
            int receiverIndex = CursorUtil.getColumnIndexOrThrow(cursor, "receiver");
            int nameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "name");
            int iconIndex = CursorUtil.getColumnIndexOrThrow(cursor, "icon");
            int expireTimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "expireTime");
            int styleIndex = CursorUtil.getColumnIndexOrThrow(cursor, "style");
            int unreadMsgCountIndex = CursorUtil.getColumnIndexOrThrow(cursor, "unreadMsgCount");
            int flagsIndex = CursorUtil.getColumnIndexOrThrow(cursor, "flags");
            int propertiesIndex = CursorUtil.getColumnIndexOrThrow(cursor, "properties");
            if (cursor.moveToFirst()) {
                ChatSession session = new ChatSession();
                session.chatType = cursor.getInt(chatTypeIndex);
                session.receiver = cursor.getLong(receiverIndex);
                session.name = cursor.getString(nameIndex);
                session.icon = cursor.getString(iconIndex);
                session.expireTime = cursor.getLong(expireTimeIndex);
                session.style = cursor.getInt(styleIndex);
                session.unreadMsgCount = cursor.getInt(unreadMsgCountIndex);
                session.flags = cursor.getInt(flagsIndex);
                session.properties = MessageTypeConverters.stringToElement(cursor.getString(propertiesIndex));
                Object result = session;
                return (ChatSession)result;
            }

            notFound = null;
        } finally {
            cursor.close();
            query.release();
        }

        return notFound;
    }

    /**
     * Returns the sync record whose id is 0, or null when it has not been written yet.
     */
    @Override
    public SyncSeqId queryChatMessageSync() {
        // The id is fixed in the SQL, so the query takes no parameters and the pooled query is
        // acquired with a count of 0.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT id, seqId, timestamp FROM sync_seq_id WHERE id=0", 0);
        Cursor cursor = DBUtil.query(this.database, query, false);

        SyncSeqId result;
        try {
            int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
            int seqIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "seqId");
            int timestampIndex = CursorUtil.getColumnIndexOrThrow(cursor, "timestamp");
            if (cursor.moveToFirst()) {
                // seqId is passed to the constructor, while id and timestamp are set afterwards
                // from their own columns.
                SyncSeqId syncSeqId = new SyncSeqId(cursor.getLong(seqIdIndex));
                syncSeqId.id = cursor.getInt(idIndex);
                syncSeqId.timestamp = cursor.getLong(timestampIndex);
                result = syncSeqId;
                return result;
            }

            result = null;
        } finally {
            cursor.close();
            query.release();
        }

        return result;
    }
}
