/*
 * Stores alarms in SQLite through static methods that share one SQLiteOpenHelper and one writable
 * connection. All users share one database file, but init names the table after the current user's
 * uid and creates it, so each user's alarms live in a separate table. init must run before any
 * other method, because getDatabase dereferences instance. deactivate closes the connection and
 * clears both statics, so the next init picks the table again. Rows mirror AlarmModel fields, and
 * the recipient User list is stored as a Java-serialized blob that create and update write and
 * getAlarm and getAll read back.
 */
package com.wu.family.alarm.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.wu.family.config.UserInfo;
import com.wu.family.model.AlarmModel;
import com.wu.family.model.User;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.List;

public class Database extends SQLiteOpenHelper {
    // table
    public static String ALARM_TABLE = "alarm";
    // table column
    public static final String COLUMN_ALARM_ID = "_id";
    public static final String COLUMN_ALARM_ALARMID = "alarm_id";
    public static final String COLUMN_ALARM_ACTIVE = "alarm_active";
    public static final String COLUMN_ALARM_VIBRATE = "alarm_vibrate";
    public static final String COLUMN_ALARM_SUBJECT = "alarm_subject";
    public static final String COLUMN_ALARM_YEAR = "alarm_year";
    public static final String COLUMN_ALARM_MONTH = "alarm_month";
    public static final String COLUMN_ALARM_DAY = "alarm_day";
    public static final String COLUMN_ALARM_WDAY = "alarm_wday";
    public static final String COLUMN_ALARM_TIME = "alarm_time";
    public static final String COLUMN_ALARM_UID = "alarm_uid";
    // 接收人uid
    public static final String COLUMN_ALARM_TOUIDS = "alarm_touids";
    public static final String COLUMN_ALARM_REPEATDAY = "alarm_repeatday";
    public static final String COLUMN_ALARM_IDTYPE = "alarm_idtype";
    public static final String COLUMN_ALARM_USERS = "alarm_users";

    static final String DATABASE_NAME = "DB";
    static final int DATABASE_VERSION = 1;

    /**
     * Both stay null until init and getDatabase run, and deactivate sets them back to null.
     */
    static Database instance = null;
    static SQLiteDatabase database = null;

    /**
     * Only the first call after start or after deactivate does anything: it renames ALARM_TABLE
     * for the current uid, builds the helper and calls createTable. Later calls keep the existing
     * table even if the logged-in user has changed.
     */
    public static void init(Context context) {
        if (instance == null) {
            // 每个用户使用独立的数据库表
            ALARM_TABLE = "alarm_" + UserInfo.getInstance(context).getUid();
            instance = new Database(context);
            createTable();
        }
    }

    /**
     * Opens the writable connection on first use and reuses it afterwards; it throws a
     * NullPointerException if init has not run.
     */
    public static SQLiteDatabase getDatabase() {
        if (database == null) {
            database = instance.getWritableDatabase();
        }
        return database;
    }

    /**
     * The isOpen check avoids closing twice; both statics are cleared even if no connection was
     * ever opened.
     */
    public static void deactivate() {
        if (database != null && database.isOpen()) {
            database.close();
        }
        database = null;
        instance = null;
    }

    /**
     * Builds the row from every AlarmModel field and returns the new _id, or -1 when
     * SQLiteDatabase.insert fails; _id is assigned by SQLite, not taken from the model.
     */
    public static long create(AlarmModel alarm) {
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_ALARM_ALARMID, alarm.getAlarmid());
        cv.put(COLUMN_ALARM_ACTIVE, alarm.getActive());
        cv.put(COLUMN_ALARM_VIBRATE, alarm.getVibrate());
        cv.put(COLUMN_ALARM_SUBJECT, alarm.getSubject());
        cv.put(COLUMN_ALARM_YEAR, alarm.getYear());
        cv.put(COLUMN_ALARM_MONTH, alarm.getMonth());
        cv.put(COLUMN_ALARM_DAY, alarm.getDay());
        cv.put(COLUMN_ALARM_WDAY, alarm.getWday());
        cv.put(COLUMN_ALARM_TIME, alarm.getTime());
        cv.put(COLUMN_ALARM_UID, alarm.getUid());
        cv.put(COLUMN_ALARM_TOUIDS, alarm.getTouids());
        cv.put(COLUMN_ALARM_REPEATDAY, alarm.getRepeatday());
        cv.put(COLUMN_ALARM_IDTYPE, alarm.getIdtype());
        // If serializing the user list throws, the blob column is left out, and because it is
        // declared NOT NULL the insert then fails with -1.
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(alarm.getUserList());
            byte[] buff = bos.toByteArray();
            cv.put(COLUMN_ALARM_USERS, buff);
        } catch (Exception e) {
        }
        return getDatabase().insert(ALARM_TABLE, null, cv);
    }
    
    /**
     * 将数据库中尚不存在的闹钟增加到数据库中
     */
    public static boolean createAll(List<AlarmModel> alarms) {
        // True only when at least one alarm was inserted and the batch committed. Given three
        // alarms of which two already exist, one row is added and the result is true; if all three
        // exist, nothing is written and the result is false.
        boolean success = false;
        SQLiteDatabase db = getDatabase();
        // All inserts share one transaction. A failed insert throws, which skips
        // setTransactionSuccessful, so endTransaction rolls back every row added in this call and
        // no half batch remains.
        db.beginTransaction();
        try {
            for (AlarmModel alarm : alarms) {
                // Duplicates are matched on the server alarm id rather than _id, so fetching the
                // same day again adds nothing.
                if (!isAlarmExist(alarm.getAlarmid())) {
                    String className = Database.class.getSimpleName();
                    Log.i(className, "create(alarm)");
                    // Turning the -1 return into an exception is what triggers the rollback.
                    if (create(alarm) == -1) {
                        throw new IllegalStateException("insert failed for alarm " + alarm.getAlarmid());
                    }
                    success = true;
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            success = false;
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        return success;
    }

    /**
     * Overwrites the columns of the row whose _id equals alarm.getId() and returns how many rows
     * changed, zero when none match. If serialization fails, the blob column is not set and the
     * stored user list stays as it was.
     */
    public static int update(AlarmModel alarm) {
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_ALARM_ALARMID, alarm.getAlarmid());
        cv.put(COLUMN_ALARM_ACTIVE, alarm.getActive());
        cv.put(COLUMN_ALARM_VIBRATE, alarm.getVibrate());
        cv.put(COLUMN_ALARM_SUBJECT, alarm.getSubject());
        cv.put(COLUMN_ALARM_YEAR, alarm.getYear());
        cv.put(COLUMN_ALARM_MONTH, alarm.getMonth());
        cv.put(COLUMN_ALARM_DAY, alarm.getDay());
        cv.put(COLUMN_ALARM_WDAY, alarm.getWday());
        cv.put(COLUMN_ALARM_TIME, alarm.getTime());
        cv.put(COLUMN_ALARM_UID, alarm.getUid());
        cv.put(COLUMN_ALARM_TOUIDS, alarm.getTouids());
        cv.put(COLUMN_ALARM_REPEATDAY, alarm.getRepeatday());
        cv.put(COLUMN_ALARM_IDTYPE, alarm.getIdtype());
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(alarm.getUserList());
            byte[] buff = bos.toByteArray();
            cv.put(COLUMN_ALARM_USERS, buff);
        } catch (Exception e) {
        }
        return getDatabase().update(ALARM_TABLE, cv, COLUMN_ALARM_ID + "=" + alarm.getId(), null);
    }

    public static int deleteEntry(AlarmModel alarm) {
        // An _id below 1 cannot match a stored row, because SQLite autoincrement ids start at 1,
        // so the server alarm id is used instead.
        return alarm.getId() < 1 ? deleteEntryByAlarmid(alarm.getAlarmid()) : deleteEntry(alarm
                .getId());
    }

    public static int deleteEntry(int id) {
        return getDatabase().delete(ALARM_TABLE, COLUMN_ALARM_ID + "=" + id, null);
    }
    
    public static int deleteEntryByAlarmid(String alarmid) {
        // a null id matches no row
        if (alarmid == null) {
            return 0;
        }
        // The alarm id is bound as an argument, not concatenated, so its text is matched
        // literally.
        return getDatabase().delete(ALARM_TABLE, COLUMN_ALARM_ALARMID + "=?", new String[] { alarmid });
    }

    /**
     * 删除所有alarm记录
     */
    public static int deleteAll() {
        // The where clause "1" matches every row and makes delete return the number of rows
        // removed.
        return getDatabase().delete(ALARM_TABLE, "1", null);
    }

    public static AlarmModel getAlarm(int id) {
        // The index comments are the cursor positions the reads below rely on; reordering this
        // array means changing those indexes.
        String[] columns = new String[] { COLUMN_ALARM_ID, // 0
                COLUMN_ALARM_ALARMID, // 1
                COLUMN_ALARM_ACTIVE, // 2
                COLUMN_ALARM_VIBRATE, // 3
                COLUMN_ALARM_SUBJECT, // 4
                COLUMN_ALARM_YEAR, // 5
                COLUMN_ALARM_MONTH, // 6
                COLUMN_ALARM_DAY, // 7
                COLUMN_ALARM_WDAY, // 8
                COLUMN_ALARM_TIME, // 9
                COLUMN_ALARM_UID, // 10
                COLUMN_ALARM_TOUIDS, // 11
                COLUMN_ALARM_REPEATDAY, // 12
                COLUMN_ALARM_IDTYPE, // 13
                COLUMN_ALARM_USERS // 14
        };
        Cursor cursor = getDatabase().query(ALARM_TABLE, columns,
                COLUMN_ALARM_ID + "=" + id, null, null, null, null);
        AlarmModel alarm = null;
        // Returns null when no row has this _id. Flags are stored as integers, and only 1 reads as
        // true.
        if (cursor.moveToFirst()) {
            alarm = new AlarmModel();
            alarm.setId(cursor.getInt(0));
            alarm.setAlarmid(cursor.getString(1));
            alarm.setActive(cursor.getInt(2) == 1 ? true : false);
            alarm.setVibrate(cursor.getInt(3) == 1 ? true : false);
            alarm.setSubject(cursor.getString(4));
            alarm.setYear(cursor.getString(5));
            alarm.setMonth(cursor.getString(6));
            alarm.setDay(cursor.getString(7));
            alarm.setWday(cursor.getString(8));
            alarm.setTime(cursor.getString(9));
            alarm.setUid(cursor.getString(10));
            alarm.setTouids(cursor.getString(11));
            alarm.setRepeatday(cursor.getString(12));
            alarm.setIdtype(cursor.getString(13));
            byte[] usersBytes = cursor.getBlob(14);
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(usersBytes);
            ObjectInputStream objectInputStream;
            // If the blob cannot be deserialized, or holds something other than an ArrayList, the
            // alarm is returned without a user list set.
            try {
                objectInputStream = new ObjectInputStream(byteArrayInputStream);
                Object object = objectInputStream.readObject();
                if (object instanceof ArrayList<?>) {
                    ArrayList<User> userList = (ArrayList<User>) object;
                    alarm.setUserList(userList);
                }
            } catch (StreamCorruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        return alarm;
    }
    
    public static int getAlarmCount() {
        // Counts every row in the current user's table; only the cursor size is used.
        String[] columns = new String[] { COLUMN_ALARM_ID, COLUMN_ALARM_ALARMID, };
        Cursor cursor = getDatabase().query(ALARM_TABLE, columns, null, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }
    
    public static boolean isAlarmExist(String alarmid) {
        boolean isExist = false;
        String[] columns = new String[] {
                COLUMN_ALARM_ID,
                COLUMN_ALARM_ALARMID,
        };
        String selection = COLUMN_ALARM_ALARMID + "=?";
        String[] selectionArgs = new String[] { alarmid };
        Cursor cursor = getDatabase().query(ALARM_TABLE, columns, selection, selectionArgs, null, null, null);
        if (cursor.moveToFirst()) {
            isExist = true;
        }
        cursor.close();
        return isExist;
    }

    /**
     * The caller owns the returned cursor and must close it; its column order matches the indexes
     * that getAll reads.
     */
    public static Cursor getCursor() {
        String[] columns = new String[] { COLUMN_ALARM_ID, // 0
                COLUMN_ALARM_ALARMID, // 1
                COLUMN_ALARM_ACTIVE, // 2
                COLUMN_ALARM_VIBRATE, // 3
                COLUMN_ALARM_SUBJECT, // 4
                COLUMN_ALARM_YEAR, // 5
                COLUMN_ALARM_MONTH, // 6
                COLUMN_ALARM_DAY, // 7
                COLUMN_ALARM_WDAY, // 8
                COLUMN_ALARM_TIME, // 9
                COLUMN_ALARM_UID, // 10
                COLUMN_ALARM_TOUIDS, // 11
                COLUMN_ALARM_REPEATDAY, // 12
                COLUMN_ALARM_IDTYPE, // 13
                COLUMN_ALARM_USERS // 14
        };
        return getDatabase()
                .query(ALARM_TABLE, columns, null, null, null, null, null);
    }

    Database(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS is needed because createTable calls this on every init. The helper runs
        // onCreate only when the file is first created, so tables for later users would otherwise
        // never be made. Every column except _id is NOT NULL.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + ALARM_TABLE
                + " ( " + COLUMN_ALARM_ID + " INTEGER primary key autoincrement, "
                + COLUMN_ALARM_ALARMID + " TEXT NOT NULL, " + COLUMN_ALARM_ACTIVE
                + " INTEGER NOT NULL, " + COLUMN_ALARM_VIBRATE + " INTEGER NOT NULL, "
                + COLUMN_ALARM_SUBJECT + " TEXT NOT NULL, " + COLUMN_ALARM_YEAR
                + " TEXT NOT NULL, " + COLUMN_ALARM_MONTH + " TEXT NOT NULL, "
                + COLUMN_ALARM_DAY + " TEXT NOT NULL, " + COLUMN_ALARM_WDAY + " TEXT NOT NULL, "
                + COLUMN_ALARM_TIME + " TEXT NOT NULL, " + COLUMN_ALARM_UID + " TEXT NOT NULL, "
                + COLUMN_ALARM_TOUIDS + " TEXT NOT NULL, " + COLUMN_ALARM_REPEATDAY
                + " TEXT NOT NULL, " + COLUMN_ALARM_IDTYPE + " TEXT NOT NULL, "
                + COLUMN_ALARM_USERS + " BLOB NOT NULL) ");
    }

    public static void createTable() {
        // Needs instance set by init. On a new file getDatabase already triggers onCreate for this
        // table, and the explicit call then changes nothing.
        instance.onCreate(getDatabase());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops and recreates only the table of the user active at upgrade time, discarding its
        // alarms; other users' tables are left untouched.
        db.execSQL("DROP TABLE IF EXISTS " + ALARM_TABLE);
        onCreate(db);
    }

    /**
     * Reads every row into a new list, which is empty when the table is empty, using the same
     * index mapping as getAlarm. An alarm whose blob fails to deserialize is still added, without
     * a user list.
     */
    public static List<AlarmModel> getAll() {
        List<AlarmModel> alarms = new ArrayList<AlarmModel>();
        Cursor cursor = getCursor();
        if (cursor.moveToFirst()) {
            do {
                AlarmModel alarm = new AlarmModel();
                alarm.setId(cursor.getInt(0));
                alarm.setAlarmid(cursor.getString(1));
                alarm.setActive(cursor.getInt(2) == 1 ? true : false);
                alarm.setVibrate(cursor.getInt(3) == 1 ? true : false);
                alarm.setSubject(cursor.getString(4));
                alarm.setYear(cursor.getString(5));
                alarm.setMonth(cursor.getString(6));
                alarm.setDay(cursor.getString(7));
                alarm.setWday(cursor.getString(8));
                alarm.setTime(cursor.getString(9));
                alarm.setUid(cursor.getString(10));
                alarm.setTouids(cursor.getString(11));
                alarm.setRepeatday(cursor.getString(12));
                alarm.setIdtype(cursor.getString(13));
                byte[] usersBytes = cursor.getBlob(14);
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(usersBytes);
                ObjectInputStream objectInputStream;
                try {
                    objectInputStream = new ObjectInputStream(byteArrayInputStream);
                    Object object = objectInputStream.readObject();
                    if (object instanceof ArrayList<?>) {
                        ArrayList<User> userList = (ArrayList<User>) object;
                        alarm.setUserList(userList);
                    }
                } catch (StreamCorruptedException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
                alarms.add(alarm);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return alarms;
    }
}
