/*
 * Stores and reads rows of the config table for ConfigDao through Room. save writes a whole
 * ConfigEntity with INSERT OR REPLACE, and markFlared changes only last_flare_at for one id. get
 * reads one row once, while observe returns a Flow that reads the row again whenever the config
 * table changes. All paths run against the one RoomDatabase in __db, and both write paths wrap
 * their statement in a transaction. Both readers map columns to a ConfigEntity the same way and
 * yield null when no row has the id, and getOrCreate is handed to the interface's default
 * implementation.
 */
package com.sybetro.sigflare.data;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * All fields are final and set once in the constructor, so the insertion adapter and the shared
 * UPDATE are built once and reused by every save and markFlared call on this instance.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ConfigDao_Impl implements ConfigDao {
  // Database that every query, transaction and flow in this class runs against.
  private final RoomDatabase __db;

  // Binds an entity into the INSERT OR REPLACE used by save; its bind indices must stay in step
  // with that statement's column list.
  private final EntityInsertionAdapter<ConfigEntity> __insertionAdapterOfConfigEntity;

  // Shared UPDATE for markFlared; each use must acquire it before binding and release it
  // afterwards so the next call can take it again.
  private final SharedSQLiteStatement __preparedStmtOfMarkFlared;

  public ConfigDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfConfigEntity = new EntityInsertionAdapter<ConfigEntity>(__db) {
      @Override
      protected String createQuery() {
        // INSERT OR REPLACE removes any row that conflicts on a unique key and inserts this one,
        // so the stored row takes every field of the entity. The seventeen placeholders map in
        // order to bind indices 1 to 17, so adding a column means changing both this text and
        // bind.
        return "INSERT OR REPLACE INTO `config` (`id`,`armed`,`threshold_pct`,`thresholds`,`fired_thresholds`,`cooldown_minutes`,`sms_enabled`,`webhook_enabled`,`email_enabled`,`webhook_url`,`webhook_auth`,`gmail_enabled`,`gmail_account`,`account_id`,`account_email`,`note`,`last_flare_at`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement statement, ConfigEntity entity) {
        statement.bindLong(1, entity.getId());
        // Booleans are stored as 1 or 0, and the readers below turn any non-zero value back into
        // true; for example, armed=true is bound as 1 and read back as 1 != 0, which is true.
        statement.bindLong(2, entity.getArmed() ? 1L : 0L);
        statement.bindLong(3, entity.getThresholdPct());
        statement.bindString(4, entity.getThresholds());
        statement.bindString(5, entity.getFiredThresholds());
        statement.bindLong(6, entity.getCooldownMinutes());
        statement.bindLong(7, entity.getSmsEnabled() ? 1L : 0L);
        statement.bindLong(8, entity.getWebhookEnabled() ? 1L : 0L);
        statement.bindLong(9, entity.getEmailEnabled() ? 1L : 0L);
        statement.bindString(10, entity.getWebhookUrl());
        statement.bindString(11, entity.getWebhookAuth());
        statement.bindLong(12, entity.getGmailEnabled() ? 1L : 0L);
        statement.bindString(13, entity.getGmailAccount());
        statement.bindString(14, entity.getAccountId());
        statement.bindString(15, entity.getAccountEmail());
        statement.bindString(16, entity.getNote());
        // last_flare_at is written from the entity as well. Saving an entity that was read before
        // a markFlared call therefore puts the older timestamp back.
        statement.bindLong(17, entity.getLastFlareAt());
      }
    };
    this.__preparedStmtOfMarkFlared = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE config SET last_flare_at = ? WHERE id = ?";
        return _query;
      }
    };
  }

  @Override
  public Object save(final ConfigEntity config, final Continuation<? super Unit> $completion) {
    // The true flag runs the callable as a transaction, and the suspend call completes with Unit
    // once the insert has committed.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfConfigEntity.insert(config);
          // Marked successful only after insert returns; if insert throws, endTransaction in
          // finally runs without this mark and the insert is rolled back.
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object markFlared(final long timestamp, final int id,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The shared statement is taken here and given back in the outer finally, even when the
        // update throws, so later markFlared calls can reuse it.
        final SupportSQLiteStatement _stmt = __preparedStmtOfMarkFlared.acquire();
        int _argIndex = 1;
        // Placeholder 1 is last_flare_at and 2 is id, in the order of the UPDATE text; for
        // example, markFlared(500, 1) runs UPDATE config SET last_flare_at = 500 WHERE id = 1.
        _stmt.bindLong(_argIndex, timestamp);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            // The count of changed rows is ignored, so an id with no row updates nothing and
            // raises no error.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfMarkFlared.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object get(final int id, final Continuation<? super ConfigEntity> $completion) {
    // The id is bound before the work is queued, so the statement is complete when the callable
    // runs.
    final String _sql = "SELECT * FROM config WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    // The signal lets Room cancel the running query when the calling coroutine is cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false: a plain read, not run as a transaction.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<ConfigEntity>() {
      @Override
      public ConfigEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // SELECT * must return every column looked up here, because a missing column makes
          // getColumnIndexOrThrow throw; the table schema and this mapping must change together.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfArmed = CursorUtil.getColumnIndexOrThrow(_cursor, "armed");
          final int _cursorIndexOfThresholdPct = CursorUtil.getColumnIndexOrThrow(_cursor, "threshold_pct");
          final int _cursorIndexOfThresholds = CursorUtil.getColumnIndexOrThrow(_cursor, "thresholds");
          final int _cursorIndexOfFiredThresholds = CursorUtil.getColumnIndexOrThrow(_cursor, "fired_thresholds");
          final int _cursorIndexOfCooldownMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "cooldown_minutes");
          final int _cursorIndexOfSmsEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "sms_enabled");
          final int _cursorIndexOfWebhookEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "webhook_enabled");
          final int _cursorIndexOfEmailEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "email_enabled");
          final int _cursorIndexOfWebhookUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "webhook_url");
          final int _cursorIndexOfWebhookAuth = CursorUtil.getColumnIndexOrThrow(_cursor, "webhook_auth");
          final int _cursorIndexOfGmailEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "gmail_enabled");
          final int _cursorIndexOfGmailAccount = CursorUtil.getColumnIndexOrThrow(_cursor, "gmail_account");
          final int _cursorIndexOfAccountId = CursorUtil.getColumnIndexOrThrow(_cursor, "account_id");
          final int _cursorIndexOfAccountEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "account_email");
          final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
          final int _cursorIndexOfLastFlareAt = CursorUtil.getColumnIndexOrThrow(_cursor, "last_flare_at");
          final ConfigEntity _result;
          // Only the first row is read. When no row has the id, moveToFirst is false and the
          // method yields null rather than throwing.
          if (_cursor.moveToFirst()) {
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final boolean _tmpArmed;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfArmed);
            _tmpArmed = _tmp != 0;
            final int _tmpThresholdPct;
            _tmpThresholdPct = _cursor.getInt(_cursorIndexOfThresholdPct);
            final String _tmpThresholds;
            _tmpThresholds = _cursor.getString(_cursorIndexOfThresholds);
            final String _tmpFiredThresholds;
            _tmpFiredThresholds = _cursor.getString(_cursorIndexOfFiredThresholds);
            final int _tmpCooldownMinutes;
            _tmpCooldownMinutes = _cursor.getInt(_cursorIndexOfCooldownMinutes);
            final boolean _tmpSmsEnabled;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfSmsEnabled);
            _tmpSmsEnabled = _tmp_1 != 0;
            final boolean _tmpWebhookEnabled;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfWebhookEnabled);
            _tmpWebhookEnabled = _tmp_2 != 0;
            final boolean _tmpEmailEnabled;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfEmailEnabled);
            _tmpEmailEnabled = _tmp_3 != 0;
            final String _tmpWebhookUrl;
            _tmpWebhookUrl = _cursor.getString(_cursorIndexOfWebhookUrl);
            final String _tmpWebhookAuth;
            _tmpWebhookAuth = _cursor.getString(_cursorIndexOfWebhookAuth);
            final boolean _tmpGmailEnabled;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfGmailEnabled);
            _tmpGmailEnabled = _tmp_4 != 0;
            final String _tmpGmailAccount;
            _tmpGmailAccount = _cursor.getString(_cursorIndexOfGmailAccount);
            final String _tmpAccountId;
            _tmpAccountId = _cursor.getString(_cursorIndexOfAccountId);
            final String _tmpAccountEmail;
            _tmpAccountEmail = _cursor.getString(_cursorIndexOfAccountEmail);
            final String _tmpNote;
            _tmpNote = _cursor.getString(_cursorIndexOfNote);
            final long _tmpLastFlareAt;
            _tmpLastFlareAt = _cursor.getLong(_cursorIndexOfLastFlareAt);
            // The arguments are positional and must follow ConfigEntity's constructor order, which
            // is also the column order of the INSERT.
            _result = new ConfigEntity(_tmpId,_tmpArmed,_tmpThresholdPct,_tmpThresholds,_tmpFiredThresholds,_tmpCooldownMinutes,_tmpSmsEnabled,_tmpWebhookEnabled,_tmpEmailEnabled,_tmpWebhookUrl,_tmpWebhookAuth,_tmpGmailEnabled,_tmpGmailAccount,_tmpAccountId,_tmpAccountEmail,_tmpNote,_tmpLastFlareAt);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // The cursor is closed and the one-shot query is released back to Room, so neither may
          // be used after this block.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Flow<ConfigEntity> observe(final int id) {
    // Unlike get, this statement is bound once and reused for every re-run of the flow, so it
    // cannot be released after the first read.
    final String _sql = "SELECT * FROM config WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    // The flow re-runs the callable each time the config table is invalidated, for example after
    // save or markFlared commits. Each run emits the fresh entity, or null when no row has the id.
    return CoroutinesRoom.createFlow(__db, false, new String[]{"config"}, new Callable<ConfigEntity>() {
      @Override
      public ConfigEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfArmed = CursorUtil.getColumnIndexOrThrow(_cursor, "armed");
          final int _cursorIndexOfThresholdPct = CursorUtil.getColumnIndexOrThrow(_cursor, "threshold_pct");
          final int _cursorIndexOfThresholds = CursorUtil.getColumnIndexOrThrow(_cursor, "thresholds");
          final int _cursorIndexOfFiredThresholds = CursorUtil.getColumnIndexOrThrow(_cursor, "fired_thresholds");
          final int _cursorIndexOfCooldownMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "cooldown_minutes");
          final int _cursorIndexOfSmsEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "sms_enabled");
          final int _cursorIndexOfWebhookEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "webhook_enabled");
          final int _cursorIndexOfEmailEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "email_enabled");
          final int _cursorIndexOfWebhookUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "webhook_url");
          final int _cursorIndexOfWebhookAuth = CursorUtil.getColumnIndexOrThrow(_cursor, "webhook_auth");
          final int _cursorIndexOfGmailEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "gmail_enabled");
          final int _cursorIndexOfGmailAccount = CursorUtil.getColumnIndexOrThrow(_cursor, "gmail_account");
          final int _cursorIndexOfAccountId = CursorUtil.getColumnIndexOrThrow(_cursor, "account_id");
          final int _cursorIndexOfAccountEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "account_email");
          final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
          final int _cursorIndexOfLastFlareAt = CursorUtil.getColumnIndexOrThrow(_cursor, "last_flare_at");
          final ConfigEntity _result;
          if (_cursor.moveToFirst()) {
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final boolean _tmpArmed;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfArmed);
            _tmpArmed = _tmp != 0;
            final int _tmpThresholdPct;
            _tmpThresholdPct = _cursor.getInt(_cursorIndexOfThresholdPct);
            final String _tmpThresholds;
            _tmpThresholds = _cursor.getString(_cursorIndexOfThresholds);
            final String _tmpFiredThresholds;
            _tmpFiredThresholds = _cursor.getString(_cursorIndexOfFiredThresholds);
            final int _tmpCooldownMinutes;
            _tmpCooldownMinutes = _cursor.getInt(_cursorIndexOfCooldownMinutes);
            final boolean _tmpSmsEnabled;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfSmsEnabled);
            _tmpSmsEnabled = _tmp_1 != 0;
            final boolean _tmpWebhookEnabled;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfWebhookEnabled);
            _tmpWebhookEnabled = _tmp_2 != 0;
            final boolean _tmpEmailEnabled;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfEmailEnabled);
            _tmpEmailEnabled = _tmp_3 != 0;
            final String _tmpWebhookUrl;
            _tmpWebhookUrl = _cursor.getString(_cursorIndexOfWebhookUrl);
            final String _tmpWebhookAuth;
            _tmpWebhookAuth = _cursor.getString(_cursorIndexOfWebhookAuth);
            final boolean _tmpGmailEnabled;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfGmailEnabled);
            _tmpGmailEnabled = _tmp_4 != 0;
            final String _tmpGmailAccount;
            _tmpGmailAccount = _cursor.getString(_cursorIndexOfGmailAccount);
            final String _tmpAccountId;
            _tmpAccountId = _cursor.getString(_cursorIndexOfAccountId);
            final String _tmpAccountEmail;
            _tmpAccountEmail = _cursor.getString(_cursorIndexOfAccountEmail);
            final String _tmpNote;
            _tmpNote = _cursor.getString(_cursorIndexOfNote);
            final long _tmpLastFlareAt;
            _tmpLastFlareAt = _cursor.getLong(_cursorIndexOfLastFlareAt);
            _result = new ConfigEntity(_tmpId,_tmpArmed,_tmpThresholdPct,_tmpThresholds,_tmpFiredThresholds,_tmpCooldownMinutes,_tmpSmsEnabled,_tmpWebhookEnabled,_tmpEmailEnabled,_tmpWebhookUrl,_tmpWebhookAuth,_tmpGmailEnabled,_tmpGmailAccount,_tmpAccountId,_tmpAccountEmail,_tmpNote,_tmpLastFlareAt);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // Only the cursor is closed here, because the next emission queries through the same
          // _statement again.
          _cursor.close();
        }
      }

      // The statement is released only when this callable is finalized, since every re-query up to
      // then still needs it.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Object getOrCreate(final Continuation<? super ConfigEntity> $completion) {
    // Passes this DAO to the default getOrCreate that ConfigDao carries; what it reads or writes
    // is decided there.
    return ConfigDao.DefaultImpls.getOrCreate(this, $completion);
  }

  // The list is empty because every column maps to an int, long, boolean or String, and booleans
  // are converted inline as 1 or 0, so Room needs no type converters.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
