/*
 * Keeps the saved device list in a single-table SQLite database, one row per device ID, and maps
 * rows to DeviceModel and back. One process-wide instance is built on the application context.
 * Every method is synchronized on that instance, so reads and writes from different threads run
 * one at a time.
 */
package hsl.p2pipcam.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import hsl.p2pipcam.bean.DeviceModel;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备数据库
 */
public class DeviceDao extends SQLiteOpenHelper {
	private static DeviceDao instance;

	/**
	 * Using the application context means the singleton never holds on to the activity or service
	 * that first asked for it.
	 */
	public static synchronized DeviceDao getInstance(Context context) {
		if (instance == null) {
			instance = new DeviceDao(context.getApplicationContext());
		}
		return instance;
	}

	private DeviceDao(Context context) {
		super(context, "device.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE device (did TEXT PRIMARY KEY, name TEXT, ip TEXT, port INTEGER, mac TEXT, type INTEGER, user TEXT, pwd TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public synchronized List<DeviceModel> queryDevices() {
		List<DeviceModel> list = new ArrayList<DeviceModel>();
		// Rows come back in rowid order, which follows insertion for devices added once; see
		// saveDevice for how a re-save changes that.
		Cursor c = getReadableDatabase().rawQuery("SELECT did, name, ip, port, mac, type, user, pwd FROM device ORDER BY rowid", null);
		while (c.moveToNext()) {
			DeviceModel m = new DeviceModel();
			m.setDevID(c.getString(0));
			m.setDevName(c.getString(1));
			m.setDevIP(c.getString(2));
			m.setPort(c.getInt(3));
			m.setDevMac(c.getString(4));
			m.setDeviceType(c.getInt(5));
			m.setUsername(c.getString(6));
			m.setPassword(c.getString(7));
			list.add(m);
		}
		// The cursor is closed only after the loop, so every row has been copied into a
		// DeviceModel before the data goes away.
		c.close();
		return list;
	}

	private ContentValues values(DeviceModel m) {
		ContentValues v = new ContentValues();
		v.put("did", m.getDevID());
		v.put("name", m.getDevName());
		v.put("ip", m.getDevIP());
		v.put("port", m.getPort());
		v.put("mac", m.getDevMac());
		v.put("type", m.getDeviceType());
		v.put("user", m.getUsername());
		v.put("pwd", m.getPassword());
		return v;
	}

	// 同一did再次保存时覆盖
	public synchronized void saveDevice(DeviceModel m) {
		// SQLite's REPLACE deletes the old row and inserts a fresh one. The device therefore gets
		// a new rowid and moves to the end of queryDevices, while updateDevice keeps its place.
		getWritableDatabase().insertWithOnConflict("device", null, values(m), SQLiteDatabase.CONFLICT_REPLACE);
	}

	public synchronized void updateDevice(DeviceModel m) {
		// Changes nothing when no row has this did, unlike saveDevice, which would insert one.
		getWritableDatabase().update("device", values(m), "did = ?", new String[] { m.getDevID() });
	}

	public synchronized void deleteDevice(String did) {
		getWritableDatabase().delete("device", "did = ?", new String[] { did });
	}

	public synchronized void updateDeviceIp(String did, String ip) {
		ContentValues v = new ContentValues();
		v.put("ip", ip);
		// Touches only the ip column, leaving name, credentials and the rest as stored.
		getWritableDatabase().update("device", v, "did = ?", new String[] { did });
	}
}
