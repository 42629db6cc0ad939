/*
 * Keeps at most one account in the single-table SQLite file GMUser.db. SaveUser deletes every row
 * before inserting, so the last save replaces the previous account. GetUserInfo returns the first
 * row as a column-name-to-value map, or an empty map when nothing is saved. Both methods are
 * static and synchronized and open and close their own helper, so calls from worker threads and
 * the main thread take turns.
 */
package com.quadanor.sdk.Class;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Map;

// 本機保存的帳號（一個）
public class UserSqliteHelper extends SQLiteOpenHelper {

	public UserSqliteHelper(Context context) {
		super(context, "GMUser.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE User (UName TEXT, Pwd TEXT, Ckey TEXT, LoginType TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public static synchronized void SaveUser(String UName, String Pwd, String Ckey, String LoginType, Context context) {
		ContentValues values = new ContentValues();
		values.put("UName", UName);
		values.put("Pwd", Pwd);
		values.put("Ckey", Ckey);
		values.put("LoginType", LoginType);
		UserSqliteHelper helper = new UserSqliteHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		db.delete("User", null, null);
		db.insert("User", null, values);
		helper.close();
	}

	public static synchronized Map<String, String> GetUserInfo(Context context) {
		Map<String, String> user = new HashMap<String, String>();
		UserSqliteHelper helper = new UserSqliteHelper(context);
		// Null selection and columns read every column of every row; only the first row is used
		// below.
		Cursor cursor = helper.getReadableDatabase().query("User", null, null, null, null, null, null);
		if (cursor.moveToFirst()) {
			for (int i = 0; i < cursor.getColumnCount(); i++) {
				user.put(cursor.getColumnName(i), cursor.getString(i));
			}
		}
		cursor.close();
		helper.close();
		return user;
	}
}
