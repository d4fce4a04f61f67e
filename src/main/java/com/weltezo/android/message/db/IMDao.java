/*
 * Room DAO for the chat store, covering three tables: chat_message rows located by clientMsgId,
 * chat_session rows keyed by (chatType, receiver), and the sync_seq_id cursor. Outgoing messages
 * are inserted, then found by clientMsgId to change their state, content or server id. Incoming
 * batches are inserted, with duplicates skipped. Per-conversation reads and deletes filter on the
 * same (chatType, receiver) pair.
 */
package com.weltezo.android.message.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.weltezo.android.message.db.entity.ChatMessage;
import com.weltezo.android.message.db.entity.ChatSession;
import com.weltezo.android.message.db.entity.ChatSessionMinimal;
import com.weltezo.android.message.db.entity.SyncSeqId;

import java.util.List;

@Dao
public interface IMDao {

  @Query("SELECT * FROM chat_message WHERE clientMsgId=:clientMsgId")
  ChatMessage queryChatMessage(String clientMsgId);

  /**
   * Reads only the row with id 0, so saveOrReplaceSyncSeqId must write id 0 for the cursor to be
   * read back.
   */
  @Query("SELECT id, seqId, timestamp FROM sync_seq_id WHERE id=0")
  SyncSeqId queryChatMessageSync();

  @Query("SELECT * FROM chat_message WHERE chatType=:chatType AND receiver=:receiver ORDER BY serverMsgId DESC")
  List<ChatMessage> queryChatMessageList(int chatType, long receiver);

  /**
   * In SQLite, bare columns beside MAX() come from the row holding the maximum. This gives each
   * conversation's message with the highest serverMsgId, with the most recent conversations first.
   */
  @Query("SELECT * FROM chat_message GROUP BY chatType, receiver ORDER BY MAX(serverMsgId) DESC")
  List<ChatMessage> queryLastChatMessageList();

  /**
   * Selects rows in the given state whose age exceeds timeout, e.g. timestamp 1000, timeout 500,
   * nowMills 1600: 1500 < 1600, so the row is returned. timeout must use the timestamp's units.
   */
  @Query("SELECT * FROM chat_message WHERE state=:state AND timestamp+:timeout<:nowMills")
  List<ChatMessage> queryFailedPendingChatMessageList(int state, int timeout, long nowMills);

  /**
   * Counts only rows with a positive serverMsgId.
   */
  @Query("SELECT COUNT(*) FROM chat_message WHERE chatType=:chatType AND receiver=:receiver AND serverMsgId>0")
  int queryChatMessageCount(int chatType, long receiver);

  /**
   * Rows that clash with the unique clientMsgId index or the (chatType, receiver, serverMsgId)
   * index are skipped, so re-delivered messages are not duplicated.
   */
  @Insert(onConflict = OnConflictStrategy.IGNORE)
  void saveIncomingChatMessageList(List<ChatMessage> chatMessages);

  /**
   * Returns the new rowid, or -1 when the insert was ignored because of a clash.
   */
  @Insert(onConflict = OnConflictStrategy.IGNORE)
  long saveOutgoingChatMessage(ChatMessage chatMessage);

  /**
   * The update queries return the number of rows changed; 0 means no message has that clientMsgId.
   */
  @Query("UPDATE chat_message SET state=:state WHERE clientMsgId=:clientMsgId")
  int updateChatMessageState(String clientMsgId, int state);

  @Query("UPDATE chat_message SET msgContent=:msgContent, extendedContent=:extendedContent WHERE clientMsgId=:clientMsgId")
  int updateChatMessageContentAndExtendedContent(String msgContent,
                                                 String extendedContent,
                                                 String clientMsgId);

  @Query("UPDATE chat_message SET state=:state, extendedContent=:extendedContent WHERE clientMsgId=:clientMsgId")
  int updateChatMessageStateAndExtendedContent(String clientMsgId, int state,
                                               String extendedContent);

  @Query("UPDATE chat_message SET state=:state, serverMsgId=:serverMsgId, timestamp=:timestamp, extendedContent=:extendedContent WHERE clientMsgId=:clientMsgId")
  int updateSucceededChatMessage(String clientMsgId, int state,
                                 long serverMsgId, long timestamp,
                                 String extendedContent);

  /**
   * Same as the overload above, but also overwrites msgContent.
   */
  @Query("UPDATE chat_message SET state=:state, serverMsgId=:serverMsgId, timestamp=:timestamp, msgContent=:msgContent, extendedContent=:extendedContent WHERE clientMsgId=:clientMsgId")
  int updateSucceededChatMessage(String clientMsgId, int state,
                                 long serverMsgId, long timestamp,
                                 String msgContent,
                                 String extendedContent);

  @Query("DELETE FROM chat_message WHERE chatType=:chatType AND receiver=:receiver")
  void deleteChatMessages(int chatType, long receiver);

  /**
   * Keeps the recordsToKeep newest server-numbered rows. With serverMsgIds 1..10 and 3 to keep,
   * the subquery yields 10, 9, 8; MIN is 8, so ids 1..7 are deleted. With recordsToKeep 0 or no
   * matching rows, MIN is NULL and nothing is deleted. Rows with serverMsgId 0 or less are never
   * deleted.
   */
  @Query("DELETE FROM chat_message WHERE chatType=:chatType AND receiver=:receiver AND serverMsgId > 0 "
      + "AND serverMsgId < (SELECT MIN(t.serverMsgId) "
      + "FROM (SELECT serverMsgId FROM chat_message WHERE chatType=:chatType AND receiver=:receiver AND serverMsgId>0 ORDER BY serverMsgId DESC LIMIT :recordsToKeep) t)")
  int deleteOldChatMessages(int chatType, long receiver, int recordsToKeep);

  /**
   * REPLACE overwrites the whole row with the same (chatType, receiver) key, unreadMsgCount
   * included.
   */
  @Insert(onConflict = OnConflictStrategy.REPLACE)
  long saveOrReplaceChatSession(ChatSession chatSession);

  /**
   * Matches on the (chatType, receiver) primary key and returns 0 if no such session exists.
   */
  @Update(onConflict = OnConflictStrategy.IGNORE)
  int updateChatSession(ChatSession chatSession);

  @Query("UPDATE chat_session SET name=:name, icon=:avatar WHERE chatType=:chatType AND receiver=:receiver")
  int updateChatSessionNameAndAvatar(int chatType, long receiver,
                                     String name, String avatar);

  /**
   * Adds the value to the stored count, e.g. 3 plus 2 gives 5; a negative value lowers it.
   */
  @Query("UPDATE chat_session SET unreadMsgCount=unreadMsgCount+:unreadMsgCount WHERE chatType=:chatType AND receiver=:receiver")
  int updateChatSessionAndIncrementUnreadMsgCount(int chatType, long receiver, int unreadMsgCount);

  @Query("UPDATE chat_session SET unreadMsgCount=0 WHERE chatType=:chatType AND receiver=:receiver")
  int clearChatSessionUnreadMsgCount(int chatType, long receiver);

  @Query("DELETE FROM chat_session WHERE chatType=:chatType AND receiver=:receiver")
  void deleteChatSession(int chatType, long receiver);

  @Query("SELECT * FROM chat_session")
  List<ChatSession> queryChatSessionList();

  /**
   * Loads only the key columns, for callers that need just the conversation identities.
   */
  @Query("SELECT chatType, receiver FROM chat_session")
  List<ChatSessionMinimal> queryChatSessionIdList();

  @Query("SELECT * FROM chat_session WHERE chatType=:chatType AND receiver=:receiver")
  ChatSession queryChatSession(int chatType, long receiver);

  @Insert(onConflict = OnConflictStrategy.REPLACE)
  long saveOrReplaceSyncSeqId(SyncSeqId syncSeqId);

}
