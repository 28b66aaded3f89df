/*
 * Caches string values in a local SQLite table keyed by a canonical form of a JSON request, and
 * keeps them for the current calendar day only. Each IydBuffer construction deletes rows created
 * before today's local midnight, and getBuffer and putBuffer turn the JSON key into sorted
 * name=value pairs before querying, so the same fields in any order hit the same row. Every helper
 * method opens the database and closes it again before returning.
 */
package cn.velvinor.valrifen_apk;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONObject;

public class IydBuffer {

	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "valrifen";
	
	IydDataBaseHelper iydHelper;

	public IydBuffer(Context context){
		iydHelper = new IydDataBaseHelper(context, DATABASE_NAME, null, DATABASE_VERSION); 
		// Runs on every construction, so whatever was stored on an earlier day is gone before the
		// first lookup.
		iydHelper.clear();
	}

	public String getBuffer(String JsonKey){
		String key = getKey(JsonKey);
		return iydHelper.getBuffer(key);
	}
	
	public void putBuffer(String JsonKey,String value){ 
		String key = getKey(JsonKey);
		iydHelper.putBuffer(key, value);		
	}
	
	/**
	 * Builds a canonical key: the TreeMap sorts field names, so {"b":"2","a":"1"} becomes
	 * "a=1&b=2" whatever the original order. Null, text that is not a JSON object, and {} (which
	 * yields an empty string) are returned unchanged.
	 */
	private String getKey(String s){
		if(s == null) return s;
		try{
			JSONObject obj = new JSONObject(s);
			Iterator<String> it = obj.keys();
			TreeMap<String,String> map = new TreeMap<String,String>();
			while(it.hasNext()){
				String name = it.next();
				// Android's getString coerces numbers and nested values to their string forms, so
				// {"n":5} and {"n":"5"} map to the same key.
				String value = obj.getString(name);
				map.put(name,value);
			}
			String newKey = "";
			if(map!=null){
				Set<Map.Entry<String,String>> set = map.entrySet();
				Iterator<Map.Entry<String,String>> it1=set.iterator();
				while(it1.hasNext()){
					Map.Entry<String,String> entry=it1.next();
					newKey += entry.getKey()+"="+entry.getValue()+"&";
				}
				if(newKey.equals("")) return s;
				// Drops the trailing '&' added after the last pair.
				return newKey.substring(0, newKey.length()-1);
			}
			else return s;
		}catch(Exception e){
			return s;
		}
	}

	
	
	
	private class IydDataBaseHelper extends SQLiteOpenHelper {

		private final String DATABASE_CREATE = 
				"CREATE TABLE payment ( " +
				"_id INTEGER primary KEY autoincrement," +
				"key varchar(512)," +
				"value Blob," +
				"createTime LONG," +
				"accessTime LONG);";
		
		
		public IydDataBaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Changing DATABASE_VERSION discards every cached row.
			db.execSQL("DROP TABLE IF EXISTS payment");
			onCreate(db);
		}
		
		
		/**
		 * Returns the first matching row's bytes decoded with the platform default charset, or
		 * null when no row has this key.
		 */
		public String getBuffer(String key){
			String s = null;
			SQLiteDatabase sd  = this.getWritableDatabase();
			Cursor cursor = sd.query("payment",new String[]{"value"},"key=?",new String[]{key} ,null,null,null);
			if(cursor.moveToFirst()){
				byte[] bytes = cursor.getBlob(cursor.getColumnIndex("value"));
				s = new String(bytes);
			}
			cursor.close();
			close();
			return s;
		}
		
		/**
		 * Updates in place when the key exists and inserts otherwise, so each key keeps at most
		 * one row as long as all writes come through here. The update also resets createTime, so
		 * an entry rewritten today lasts until a construction on a later day.
		 */
		public void putBuffer(String key,String value){
			boolean b = existKey(key);
			SQLiteDatabase sd  = this.getWritableDatabase(); 
			if(b){
				Object[] obj = new Object[4];
				obj[0] = value;
				obj[1] = System.currentTimeMillis();
				obj[2] = System.currentTimeMillis();
				obj[3] = key;
				sd.execSQL("UPDATE payment SET value=?,createTime=?,accessTime=? WHERE key=?",obj);
			}
			else{
				Object[] obj = new Object[4];
				obj[0] = key;
				obj[1] = value;
				obj[2] = System.currentTimeMillis();
				obj[3] = System.currentTimeMillis();
				sd.execSQL("INSERT INTO payment(key,value,createTime,accessTime)VALUES(?,?,?,?)",obj);
			}				
			close();		
		}
		
		private boolean existKey(String key){
			SQLiteDatabase sd  = this.getWritableDatabase();
			Cursor cursor = sd.query("payment",new String[]{"value"},"key=?",new String[]{key},null,null,null );
			if(cursor.moveToFirst()){
				cursor.close();
				close();
				return true;
			}
			else{  
				cursor.close();
				close();
				return false;
			}
		}
		
		public void clear(){
			Date date = new Date(); 
			// The deprecated Date(year, month, day) constructor yields today's local midnight;
			// called at 15:00, it deletes a row created yesterday at 23:59 and keeps one from
			// today at 00:01.
			Date currentTime = new Date(date.getYear(), date.getMonth(), date.getDate());
			Long time = currentTime.getTime();
			Object[] obj = new Object[1];
			obj[0] = time;
			SQLiteDatabase sd  = this.getWritableDatabase();
			sd.execSQL("DELETE FROM payment WHERE createTime<?",obj);
			close(); 
		}
		
	}
	
	
}
