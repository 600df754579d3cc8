/*
 * Keeps chat history and contact nicknames in a local SQLite database and exposes them through
 * static helpers. Each helper opens a fresh DatabaseHelper for Constants.DB_NAME, runs one insert,
 * update or query, and closes it in finally, so callers hold no database state between calls.
 * Messages are keyed by the pair of phone number and user type. The chat screen stores with
 * saveMessage, reads with queryMessages, clears unread flags with markRead and, when opened
 * without extras, finds the contact through queryLastUnreadUser.
 */
package com.elratia.android.taxi.passenger.im;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.format.Time;

import com.elratia.android.taxi.passenger.androidpn.client.Constants;
import com.elratia.android.taxi.passenger.util.Constant;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地聊天数据库（Constants.DB_NAME）：聊天记录表 local_msg，联系人表 contact_user
 */
public class DatabaseHelper extends SQLiteOpenHelper implements Constant {

	public static final String TABLE_MSG = Constants.TABLE_NAME;
	public static final String TABLE_CONTACT_USER = "contact_user";

	// local_msg 的列
	public static final String MSG_ID = "_id";
	/** Constants.IN_COMMING "1" 收到 / Constants.OUT_GOING "2" 发出 */
	public static final String MSG_DIRECTION = "direction";
	public static final String MSG_USER_PHONE_NUM = "user_phone_num";
	/** Constants.USER_TYPE_PASSENGER "1" / USER_TYPE_DRIVER "2" */
	public static final String MSG_USER_TYPE = "user_type";
	/** Constants.MSG_TYPE_TEXT "1" / MSG_TYPE_VOICE "2"（内容为本地语音文件路径） */
	public static final String MSG_TYPE = "msg_type";
	public static final String MSG_CONTENT = "content";
	/** Constants.UN_READ_TRUE "1" / UN_READ_FALSE "2" */
	public static final String MSG_UN_READ = "un_read";
	/**
	 * Milliseconds since the epoch as passed by callers; the message queries sort by it.
	 */
	public static final String MSG_TIME = "time_long";

	public DatabaseHelper(Context context, String name, int version) {
		super(context, name, null, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// IF NOT EXISTS lets onUpgrade rerun this without failing on tables that already exist.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_MSG + " ("
				+ MSG_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ MSG_DIRECTION + " TEXT, "
				+ MSG_USER_PHONE_NUM + " TEXT, "
				+ MSG_USER_TYPE + " TEXT, "
				+ MSG_TYPE + " TEXT, "
				+ MSG_CONTENT + " TEXT, "
				+ MSG_UN_READ + " TEXT, "
				+ MSG_TIME + " INTEGER)");
		// contact_user has no primary key, so one phone and type can have several rows;
		// queryNickname then takes whichever comes first.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_CONTACT_USER + " ("
				+ TABLE_USER_COL.USER_ID + " INTEGER, "
				+ TABLE_USER_COL.NICKNAME + " TEXT, "
				+ TABLE_USER_COL.USER_GENDER + " TEXT, "
				+ TABLE_USER_COL.USER_TYPE + " TEXT, "
				+ TABLE_USER_COL.USER_PHONE_NUM + " TEXT, "
				+ TABLE_USER_COL.USER_IMAGE_TYPE + " TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only creates missing tables; existing tables and their rows are left as they are, so
		// column changes are not applied to them.
		onCreate(db);
	}

	private static DatabaseHelper open(Context context) {
		// Each call builds a new helper; SQLiteOpenHelper creates or upgrades the file when the
		// first database is requested from it.
		return new DatabaseHelper(context, Constants.DB_NAME, Constants.DB_VERSION_NUM);
	}

	/**
	 * 保存一条聊天记录（参数顺序同 MyApp.saveMessage）
	 */
	public static void saveMessage(Context context, String direction, String userPhoneNum, String userType,
			String msgType, String content, String unRead, long time) {
		DatabaseHelper helper = open(context);
		try {
			ContentValues values = new ContentValues();
			values.put(MSG_DIRECTION, direction);
			values.put(MSG_USER_PHONE_NUM, userPhoneNum);
			values.put(MSG_USER_TYPE, userType);
			values.put(MSG_TYPE, msgType);
			values.put(MSG_CONTENT, content);
			values.put(MSG_UN_READ, unRead);
			values.put(MSG_TIME, time);
			// insert reports failure as -1 instead of throwing, and the result is not checked
			// here.
			helper.getWritableDatabase().insert(TABLE_MSG, null, values);
		} finally {
			helper.close();
		}
	}

	/**
	 * 与某个联系人的全部聊天记录，按时间先后
	 */
	public static List<Msg> queryMessages(Context context, String userPhoneNum, String userType) {
		List<Msg> list = new ArrayList<Msg>();
		DatabaseHelper helper = open(context);
		Cursor cursor = null;
		try {
			cursor = helper.getReadableDatabase().query(TABLE_MSG, null,
					MSG_USER_PHONE_NUM + " = ? and " + MSG_USER_TYPE + " = ?",
					new String[] { userPhoneNum, userType }, null, null, MSG_TIME + " asc, " + MSG_ID + " asc");
			while (cursor.moveToNext()) {
				long time = cursor.getLong(cursor.getColumnIndex(MSG_TIME));
				Time t = new Time();
				t.set(time);
				// Rows not marked IN_COMMING are treated as sent and tagged FROM_OUT; received
				// rows get the literal "IN", which AdapterMsg draws as incoming.
				boolean incoming = Constants.IN_COMMING.equals(cursor.getString(cursor.getColumnIndex(MSG_DIRECTION)));
				list.add(new Msg(cursor.getInt(cursor.getColumnIndex(MSG_ID)),
						userPhoneNum,
						cursor.getString(cursor.getColumnIndex(MSG_CONTENT)),
						TimeRender.getDate(t),
						incoming ? "IN" : Constants.FROM_OUT,
						Constants.MSG_TYPE_VOICE.equals(cursor.getString(cursor.getColumnIndex(MSG_TYPE))),
						Constants.UN_READ_TRUE.equals(cursor.getString(cursor.getColumnIndex(MSG_UN_READ))),
						time + ""));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			helper.close();
		}
		return list;
	}

	/**
	 * 把与某个联系人的记录标为已读
	 */
	public static void markRead(Context context, String userPhoneNum, String userType) {
		DatabaseHelper helper = open(context);
		try {
			ContentValues values = new ContentValues();
			values.put(MSG_UN_READ, Constants.UN_READ_FALSE);
			// Updates every row for the contact whatever its current flag; a contact with no rows
			// changes nothing.
			helper.getWritableDatabase().update(TABLE_MSG, values,
					MSG_USER_PHONE_NUM + " = ? and " + MSG_USER_TYPE + " = ?",
					new String[] { userPhoneNum, userType });
		} finally {
			helper.close();
		}
	}

	/**
	 * 最近一条未读记录的联系人 {手机号, 类型}；没有时为 null（从通知栏进入聊天界面时用）
	 */
	public static String[] queryLastUnreadUser(Context context) {
		DatabaseHelper helper = open(context);
		Cursor cursor = null;
		try {
			cursor = helper.getReadableDatabase().query(TABLE_MSG,
					new String[] { MSG_USER_PHONE_NUM, MSG_USER_TYPE },
					MSG_UN_READ + " = ?", new String[] { Constants.UN_READ_TRUE },
					null, null, MSG_TIME + " desc", "1");
			if (cursor.moveToFirst()) {
				// Indexes 0 and 1 follow the projection order: phone number, then user type.
				return new String[] { cursor.getString(0), cursor.getString(1) };
			}
			// A return inside try still runs finally, so the cursor and helper are closed on both
			// paths.
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			helper.close();
		}
	}

	/**
	 * 联系人的昵称；没有时为 null
	 */
	public static String queryNickname(Context context, String userPhoneNum, String userType) {
		DatabaseHelper helper = open(context);
		Cursor cursor = null;
		try {
			cursor = helper.getReadableDatabase().query(TABLE_CONTACT_USER,
					new String[] { TABLE_USER_COL.NICKNAME },
					TABLE_USER_COL.USER_PHONE_NUM + " = ? and " + TABLE_USER_COL.USER_TYPE + " = ?",
					new String[] { userPhoneNum, userType }, null, null, null);
			if (cursor.moveToFirst()) {
				// The first matching row's nickname, which is itself null when that column was
				// stored as NULL.
				return cursor.getString(0);
			}
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			helper.close();
		}
	}
}
