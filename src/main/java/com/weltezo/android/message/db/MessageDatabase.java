/*
 * Declares the Room message database (three entities, schema version 2, JSON type converters) and
 * opens one per user id. create picks the file name and storage by build type. Non-release builds
 * use a plain file named with the raw uid and TRUNCATE journaling. Release builds use an MD5-named
 * file opened through SafeHelperFactory. Both paths register MIGRATION_1_2.
 */
package com.weltezo.android.message.db;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.commonsware.cwac.saferoom.SafeHelperFactory;
import com.weltezo.android.app.AppContext;
import com.weltezo.android.message.db.entity.ChatMessage;
import com.weltezo.android.message.db.entity.ChatSession;
import com.weltezo.android.message.db.entity.SyncSeqId;
import com.weltezo.android.util.Md5Utils;

@Database(entities = {ChatMessage.class, ChatSession.class, SyncSeqId.class}, version = 2, exportSchema = false)
@TypeConverters({MessageTypeConverters.class})
public abstract class MessageDatabase extends RoomDatabase {

  private static final Migration MIGRATION_1_2 = new Migration(1, 2) {
    @Override
    public void migrate(SupportSQLiteDatabase database) {
      // The DEFAULT 0 gives existing version-1 rows a value for the NOT NULL column that
      // validateMigration expects.
      database.execSQL("ALTER TABLE sync_seq_id ADD COLUMN timestamp INTEGER NOT NULL DEFAULT 0");
    }
  };

  public abstract IMDao getImDao();

  public static MessageDatabase create(Context context, long uid) {

    final Builder<MessageDatabase> migrationToTail = Room.databaseBuilder(context,
        MessageDatabase.class,
        !AppContext.isRelease() ? "weltezo_message_" + uid + ".db" :
            "qe_message_" + Md5Utils.md5(String.valueOf(uid)) + ".db").addMigrations(MIGRATION_1_2);

    if (!AppContext.isRelease()) {
      return migrationToTail.setJournalMode(JournalMode.TRUNCATE).build();
    }

    // Release builds use an encrypted database whose passphrase is derived from the user id
    char[] key = Md5Utils.md5(String.valueOf(uid ^ 0xfffffffff088aa8fL)).toCharArray();
    // The same uid always yields the same key, which lets a later create call reopen the file.
    SafeHelperFactory factory = new SafeHelperFactory(key);
    return migrationToTail.openHelperFactory(factory).build();
  }

}
