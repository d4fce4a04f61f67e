/*
 * Concrete Room database for MessageDatabase: it builds the schema for chat_message, chat_session
 * and sync_seq_id, checks it after migrations, and hands out the IMDao. createOpenHelper wires a
 * RoomOpenHelper delegate whose callbacks create or drop tables, forward onCreate and onOpen to
 * registered callbacks, and validate the migrated schema against the expected columns and indices.
 * The open helper comes from the factory in the configuration, so the SafeHelperFactory set by
 * MessageDatabase.create in release builds is used here. createInvalidationTracker lists the same
 * three tables so observers hear of writes to them.
 */
package com.weltezo.android.message.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class MessageDatabase_Impl extends MessageDatabase {
  /**
   * volatile so the unsynchronized first check in getImDao sees a fully built DAO published by
   * another thread.
   */
  private volatile IMDao imDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // The version passed here must match the version in the @Database annotation on
    // MessageDatabase.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `chat_message` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `chatType` INTEGER NOT NULL, `clientMsgId` TEXT NOT NULL, `serverMsgId` INTEGER NOT NULL, `sender` INTEGER NOT NULL, `receiver` INTEGER NOT NULL, `msgType` INTEGER NOT NULL, `msgContent` TEXT, `state` INTEGER NOT NULL, `flags` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `extendedContent` TEXT)");
        // These two unique indices are what make IMDao's IGNORE inserts skip duplicate messages.
        _db.execSQL("CREATE UNIQUE INDEX `index_chat_message_clientMsgId` ON `chat_message` (`clientMsgId`)");
        _db.execSQL("CREATE UNIQUE INDEX `index_chat_message_chatType_receiver_serverMsgId` ON `chat_message` (`chatType`, `receiver`, `serverMsgId`)");
        // The composite primary key is what saveOrReplaceChatSession replaces on and
        // updateChatSession matches by.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `chat_session` (`chatType` INTEGER NOT NULL, `receiver` INTEGER NOT NULL, `name` TEXT, `icon` TEXT, `expireTime` INTEGER NOT NULL, `style` INTEGER NOT NULL, `unreadMsgCount` INTEGER NOT NULL, `flags` INTEGER NOT NULL, `properties` TEXT, PRIMARY KEY(`chatType`, `receiver`))");
        // timestamp is the column that MIGRATION_1_2 adds to version-1 databases.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `sync_seq_id` (`id` INTEGER NOT NULL, `seqId` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Records the schema identity hash under row 42; on open, Room compares it with the hash
        // passed to RoomOpenHelper below, so the two strings must stay equal.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"3294e723e53d0e11159b6b57a0ff19f2\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Drops only the three entity tables; room_master_table is left in place.
        _db.execSQL("DROP TABLE IF EXISTS `chat_message`");
        _db.execSQL("DROP TABLE IF EXISTS `chat_session`");
        _db.execSQL("DROP TABLE IF EXISTS `sync_seq_id`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Runs after createAllTables on a new file; registered callbacks are notified in list
        // order.
        if (MessageDatabase_Impl.this.mCallbacks != null) {
          int _size = MessageDatabase_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            MessageDatabase_Impl.this.mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The handle is stored and the invalidation tracker set up before callbacks run, so a
        // callback can already query and observe tables.
        MessageDatabase_Impl.this.mDatabase = _db;
        MessageDatabase_Impl.this.internalInitInvalidationTracker(_db);
        if (MessageDatabase_Impl.this.mCallbacks != null) {
          int _size = MessageDatabase_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            MessageDatabase_Impl.this.mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Clears full-text-search sync triggers before migration steps run.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Builds the expected chat_message schema and compares it with what TableInfo.read finds
        // on disk; any difference in columns, nullability, key position or indices throws
        // IllegalStateException listing both.
        final HashMap<String, TableInfo.Column> _columnsChatMessage = new HashMap<String, TableInfo.Column>(12);
        // The last argument is the primary-key position: 1 marks id as the sole key column, 0
        // marks a column outside the key.
        _columnsChatMessage.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsChatMessage.put("chatType", new TableInfo.Column("chatType", "INTEGER", true, 0));
        _columnsChatMessage.put("clientMsgId", new TableInfo.Column("clientMsgId", "TEXT", true, 0));
        _columnsChatMessage.put("serverMsgId", new TableInfo.Column("serverMsgId", "INTEGER", true, 0));
        _columnsChatMessage.put("sender", new TableInfo.Column("sender", "INTEGER", true, 0));
        _columnsChatMessage.put("receiver", new TableInfo.Column("receiver", "INTEGER", true, 0));
        _columnsChatMessage.put("msgType", new TableInfo.Column("msgType", "INTEGER", true, 0));
        // false matches the nullable TEXT column; a NOT NULL column on disk would fail the
        // comparison.
        _columnsChatMessage.put("msgContent", new TableInfo.Column("msgContent", "TEXT", false, 0));
        _columnsChatMessage.put("state", new TableInfo.Column("state", "INTEGER", true, 0));
        _columnsChatMessage.put("flags", new TableInfo.Column("flags", "INTEGER", true, 0));
        _columnsChatMessage.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0));
        _columnsChatMessage.put("extendedContent", new TableInfo.Column("extendedContent", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysChatMessage = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesChatMessage = new HashSet<TableInfo.Index>(2);
        _indicesChatMessage.add(new TableInfo.Index("index_chat_message_clientMsgId", true, Arrays.asList("clientMsgId")));
        _indicesChatMessage.add(new TableInfo.Index("index_chat_message_chatType_receiver_serverMsgId", true, Arrays.asList("chatType","receiver","serverMsgId")));
        final TableInfo _infoChatMessage = new TableInfo("chat_message", _columnsChatMessage, _foreignKeysChatMessage, _indicesChatMessage);
        final TableInfo _existingChatMessage = TableInfo.read(_db, "chat_message");
        if (! _infoChatMessage.equals(_existingChatMessage)) {
          throw new IllegalStateException("Migration didn't properly handle chat_message(com.weltezo.android.message.db.entity.ChatMessage).\n"
                  + " Expected:\n" + _infoChatMessage + "\n"
                  + " Found:\n" + _existingChatMessage);
        }
        final HashMap<String, TableInfo.Column> _columnsChatSession = new HashMap<String, TableInfo.Column>(9);
        // Positions 1 and 2 encode the key order (chatType, receiver); swapping them would make
        // validation fail.
        _columnsChatSession.put("chatType", new TableInfo.Column("chatType", "INTEGER", true, 1));
        _columnsChatSession.put("receiver", new TableInfo.Column("receiver", "INTEGER", true, 2));
        _columnsChatSession.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsChatSession.put("icon", new TableInfo.Column("icon", "TEXT", false, 0));
        _columnsChatSession.put("expireTime", new TableInfo.Column("expireTime", "INTEGER", true, 0));
        _columnsChatSession.put("style", new TableInfo.Column("style", "INTEGER", true, 0));
        _columnsChatSession.put("unreadMsgCount", new TableInfo.Column("unreadMsgCount", "INTEGER", true, 0));
        _columnsChatSession.put("flags", new TableInfo.Column("flags", "INTEGER", true, 0));
        _columnsChatSession.put("properties", new TableInfo.Column("properties", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysChatSession = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesChatSession = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoChatSession = new TableInfo("chat_session", _columnsChatSession, _foreignKeysChatSession, _indicesChatSession);
        final TableInfo _existingChatSession = TableInfo.read(_db, "chat_session");
        if (! _infoChatSession.equals(_existingChatSession)) {
          throw new IllegalStateException("Migration didn't properly handle chat_session(com.weltezo.android.message.db.entity.ChatSession).\n"
                  + " Expected:\n" + _infoChatSession + "\n"
                  + " Found:\n" + _existingChatSession);
        }
        // This check catches a version-1 table where MIGRATION_1_2 did not add timestamp.
        final HashMap<String, TableInfo.Column> _columnsSyncSeqId = new HashMap<String, TableInfo.Column>(3);
        _columnsSyncSeqId.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsSyncSeqId.put("seqId", new TableInfo.Column("seqId", "INTEGER", true, 0));
        _columnsSyncSeqId.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSyncSeqId = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSyncSeqId = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSyncSeqId = new TableInfo("sync_seq_id", _columnsSyncSeqId, _foreignKeysSyncSeqId, _indicesSyncSeqId);
        final TableInfo _existingSyncSeqId = TableInfo.read(_db, "sync_seq_id");
        if (! _infoSyncSeqId.equals(_existingSyncSeqId)) {
          throw new IllegalStateException("Migration didn't properly handle sync_seq_id(com.weltezo.android.message.db.entity.SyncSeqId).\n"
                  + " Expected:\n" + _infoSyncSeqId + "\n"
                  + " Found:\n" + _existingSyncSeqId);
        }
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {

      }
    }, "3294e723e53d0e11159b6b57a0ff19f2", "3821c559b897d8c11aefa9620b998e25");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
            .name(config.name)
            .callback(_openCallback)
            .build();
    // Uses the factory from the configuration: SafeHelperFactory in release builds, Room's default
    // otherwise.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables= new HashMap<String, Set<String>>(0);
    // No shadow or view tables exist, so only the three base tables are tracked.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "chat_message","chat_session","sync_seq_id");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, since the deletes and VACUUM block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All three deletes commit together or, if one fails, are rolled back by endTransaction.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `chat_message`");
      _db.execSQL("DELETE FROM `chat_session`");
      _db.execSQL("DELETE FROM `sync_seq_id`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint and VACUUM run in finally, even after a failed delete.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction, so it is skipped when the caller holds an
      // outer one.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public IMDao getImDao() {
    // The first check avoids locking once the DAO exists; the second, under the lock, keeps two
    // threads from each building one.
    if (imDao != null) {
      return imDao;
    } else {
      synchronized(this) {
        if(imDao == null) {
          imDao = new ChatDaoImpl(this);
        }
        return imDao;
      }
    }
  }
}
