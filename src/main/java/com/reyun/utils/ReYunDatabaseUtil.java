/*
 * Stores queued records in a local SQLite database with two identically shaped tables, game and
 * track, each row holding a BLOB value and an autoincrement _id. One shared instance from
 * getInstance wraps an SQLiteOpenHelper. Callers must call open before insert, delete or query,
 * and close afterwards; a counter keeps the handle open until every open has been matched by a
 * close. Queries read up to a given number of rows, parse each BLOB as JSON, and return the row
 * ids alongside a JSON array string, so the caller can delete each row by id once it has been
 * sent.
 */
package com.reyun.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.reyun.common.CommonUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReYunDatabaseUtil {
	
	final String TAG = "ReyunDB";
	final String DB_NAME = "Reyun.db";
		
	final String TABLE_GAME = "game";
	final String TABLE_TRACK = "track";
	final int VERSION = 1;
	
	private SQLiteDatabase mSQLiteDatabase;
	private DBHelper mDBHelper;
	private static ReYunDatabaseUtil mInstance;	
	/**
	 * Number of open calls not yet matched by close; the database is closed only when this returns
	 * to zero.
	 */
	private AtomicInteger openCounter;	
	
	/**
	 * Result of a query: idList holds each row's _id in read order, and jsonStr holds the JSON
	 * array of the parsed values at the same positions.
	 */
	public class QueryData {
		public ArrayList<String> idList;
		public String jsonStr;
		
		public QueryData()
		{			
		}
		
		public QueryData(ArrayList<String> ids, String jsonString)
		{
			this.idList = ids;
			this.jsonStr = jsonString;
		}
	}	

	/**
	 * Builds the instance on the first call only; later calls return it and ignore their Context.
	 */
	public static ReYunDatabaseUtil getInstance(Context mContext) {
		if (mInstance == null)
			mInstance = new ReYunDatabaseUtil(mContext);
		return mInstance;
	}

	private ReYunDatabaseUtil() {
	}

	private ReYunDatabaseUtil(Context mContext) {
		mDBHelper = new DBHelper(mContext);
		openCounter = new AtomicInteger();
	}
	
	private class DBHelper extends SQLiteOpenHelper {
		public DBHelper(Context mContext) {
			super(mContext, DB_NAME, null, VERSION);
		}
		
		/**
		 * Both tables get the same columns; _id is assigned by SQLite and is what the delete-by-id
		 * helpers match on.
		 */
		public void onCreate(SQLiteDatabase db) {			
			db.execSQL("CREATE TABLE IF NOT EXISTS game"
					+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT, what char, value BLOB, priority INTEGER);");
			db.execSQL("CREATE TABLE IF NOT EXISTS track"
					+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT, what char, value BLOB, priority INTEGER);");
		}

		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
	
	/**
	 * Counts every open, so the handle stays open until each caller has closed it.
	 */
	public synchronized void open() {		
		// Already open: this only counts the caller, so a matching close does not shut the handle
		// for others still using it.
		if (mSQLiteDatabase != null && mSQLiteDatabase.isOpen()) {
			openCounter.incrementAndGet();
			Log.e(TAG, "Database was opened!");
			return;
		}
		/* Open the database only on the first reference. */		
		if (openCounter.incrementAndGet() == 1) {			
			mSQLiteDatabase = mDBHelper.getWritableDatabase();			
		}
	}
	
	public synchronized void close() {
		// A close with no open handle returns without touching the counter.
		if (mSQLiteDatabase == null || !mSQLiteDatabase.isOpen()) {
			Log.w(TAG, "Database was closed!");
			return;
		}
		
		// For example, with two opens then two closes, the first close drops the count to 1 and
		// keeps the handle, and the second reaches 0 and closes it.
		if (openCounter.decrementAndGet() == 0) {
			mSQLiteDatabase.close();
		}
	}	
	 
	
	/**
	 * Returns the new row id, or -1 when the database is not open or is read-only; a -1 from
	 * SQLiteDatabase.insert on failure is passed through as well.
	 */
	public synchronized long insert(String tab, ContentValues values) {
		if (mSQLiteDatabase == null || !mSQLiteDatabase.isOpen()) {
			Log.e(TAG, "Did you call method 'open' before you call this method?");
			return -1;
		}
		
		if (mSQLiteDatabase.isReadOnly()) {
			Log.e(TAG, "Your memory is not enough!");
			return -1;
		}
		
		return mSQLiteDatabase.insert(tab, null, values);		
	}

	public synchronized void delete(String tab, String where, String[] whereArgs) {
		if (mSQLiteDatabase == null || !mSQLiteDatabase.isOpen()) {
			Log.e(TAG, "Did you call method 'open' before you call this method?");
			return;
		}
		
		if (mSQLiteDatabase.isReadOnly()) {
			Log.e(TAG, "Your memory is not enough!");
			return;
		}

		mSQLiteDatabase.delete(tab, where, whereArgs);		
	}
	
	/**
	 * Rows is bound as the LIMIT argument, so with rows 10 at most ten rows come back; there is no
	 * ORDER BY.
	 */
	public synchronized QueryData queryDataWithLimit(String tab, int rows) {
		if (mSQLiteDatabase == null || !mSQLiteDatabase.isOpen()) {
			Log.e(TAG, "Did you call method 'open' before you call this method?");
			return null;
		}
		
		Cursor mCursor = mSQLiteDatabase.rawQuery("SELECT * FROM " + tab
				+ " limit ?", new String[] { String.valueOf(rows) });
		
		if (mCursor != null) {
			try {					
				ArrayList<String> ids = new ArrayList<String>();
			    JSONArray mJSONArr = new JSONArray();
			     
			    while (mCursor.moveToNext()){
			    	int _id = mCursor.getInt(mCursor.getColumnIndex("_id"));
					String id = String.valueOf(_id);
					byte[] value = mCursor.getBlob(mCursor.getColumnIndex("value"));
					// The id is added before parsing, and a row whose value fails to parse is
					// still appended as null, so ids and array entries stay paired by index.
					ids.add(id);					
					JSONObject row= byteArrayToJsonObj(value);										
					CommonUtil.printErrLog(TAG, "==== query failed record row from + " + tab + " id is ======" + id);					
					mJSONArr.put(row);
				}			    
			    // Any exception while reading discards the partial result: the cursor is closed in
			    // finally and null is returned below.
			    return new QueryData(ids, mJSONArr.toString());							
			} catch (Exception e) {
				e.printStackTrace();	
			} finally {
				mCursor.close();				
			}
					
		}
		return null;	
	}
	
	public void insertToGame(ContentValues values) {		
		 // The row id returned by insert is dropped here, unlike insertToTrack.
		 insert(TABLE_GAME, values);			
	}
	
	public long insertToTrack(ContentValues values) {		
		 return insert(TABLE_TRACK, values);	
	}

	public void deleteFromGameById(String id) {
		delete(TABLE_GAME, "_id=?", new String[] { id });
	}

	public void deleteFromTrackById(String id) {
		delete(TABLE_TRACK, "_id=?", new String[] { id });		
	}

	public QueryData queryDataFromGameWithLimit (int rows) {		
		return queryDataWithLimit(TABLE_GAME, rows);			
	}
	
	public QueryData queryDataFromTrackWithLimit (int rows) {	
		return queryDataWithLimit(TABLE_TRACK, rows);			
	}
		
	/**
	 * Reads the bytes line by line with the platform default charset, joining lines without
	 * separators, then parses the text as one JSON object; returns null for null input or when
	 * reading or parsing fails.
	 */
	private JSONObject byteArrayToJsonObj(byte[] value){	
		JSONObject jsonObj = null;
		
		if(null != value){
			InputStream is = new ByteArrayInputStream(value);  
	        BufferedReader in= new BufferedReader(new InputStreamReader(is), 8192);	        
	        String line=null;  
	        StringBuffer json_buffer = new StringBuffer();
	        try {
				while((line=in.readLine()) != null){  
				         json_buffer.append(line);  				         
				}	
				jsonObj = new JSONObject(json_buffer.toString());
			} catch (IOException e) {			
				e.printStackTrace();
			}catch (Exception e){
				e.printStackTrace();
			} 
		}
		return jsonObj;
	}	
	
}
