/*
 * Stores alarm messages in SQLite, one auto-numbered row per message tied to a device ID. A
 * message is saved first, and its picture path can be filled in later using the returned row id.
 * Counting and deleting work per device. A single instance on the application context serializes
 * all calls through synchronized methods.
 */
package hsl.p2pipcam.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import hsl.p2pipcam.bean.MessageModel;

/**
 * 报警消息数据库
 */
public class MessageDao extends SQLiteOpenHelper {
	private static MessageDao instance;

	public static synchronized MessageDao getInstance(Context context) {
		if (instance == null) {
			instance = new MessageDao(context.getApplicationContext());
		}
		return instance;
	}

	private MessageDao(Context context) {
		super(context, "message.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE message (_id INTEGER PRIMARY KEY AUTOINCREMENT, did TEXT, name TEXT, alarm_type INTEGER, msg TEXT, time INTEGER, path TEXT, msg_type INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	// 返回新行id
	public synchronized int saveMessage(MessageModel m) {
		ContentValues v = new ContentValues();
		v.put("did", m.getDid());
		v.put("name", m.getDeviceName());
		v.put("alarm_type", m.getAlarmType());
		v.put("msg", m.getMessage());
		v.put("time", m.getTime());
		v.put("path", m.getPath());
		v.put("msg_type", m.getMsgType());
		// insert returns the new row id, or -1 on failure, so callers get -1 rather than an
		// exception; the long is cut to int.
		return (int) getWritableDatabase().insert("message", null, v);
	}

	public synchronized void setPicturePaht(int id, String path) {
		ContentValues v = new ContentValues();
		v.put("path", path);
		// Fills the picture path of the row that saveMessage returned; an unknown id updates
		// nothing.
		getWritableDatabase().update("message", v, "_id = ?", new String[] { String.valueOf(id) });
	}

	// 该设备已保存的图片数
	public synchronized int getPictureCount(String did) {
		// Counts only rows whose path is neither null nor empty, so a message saved before its
		// picture is attached is not counted.
		return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), "message", "did = ? AND path IS NOT NULL AND path != ''", new String[] { did });
	}

	public synchronized void deleteDeviceMessage(String did) {
		// Removes every message of that device in one statement, whether or not it has a picture.
		getWritableDatabase().delete("message", "did = ?", new String[] { did });
	}
}
