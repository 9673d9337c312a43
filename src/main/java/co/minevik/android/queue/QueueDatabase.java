package co.minevik.android.queue;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import co.minevik.android.FlightRecorder;
import co.minevik.android.payload.NameValuePair;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Standard enqueue database, handles local saving of requests prior to uploading
 */
public final class QueueDatabase extends SQLiteOpenHelper {

	/** The database instance */
	private static QueueDatabase instance;
	/** Name of the database */
	private static final String DB_NAME = "frdatabase";
	/** Version number of database helper, increment for scheme changes */
	private static final int DB_VERSION = 13;

	/** table name */
	private static final String TABLE_NAME = "fr_http_queue";
	/** table row id */
	private static final String COL_ID = "id";
	/** url in table */
	private static final String COL_URL = "url";
	/** the json data in table */
	private static final String COL_JSON = "json";
	/** the request method column */
	private static final String COL_METHOD = "method";
	/** the session id column */
	private static final String COL_SESSION_ID = "sessionid";
    /** the request id column */
    private static final String COL_REQUEST_ID = "requestid";

	/** the drop table sql */
	private static final String DROP_TABLE_SQL = "DROP TABLE IF EXISTS '" + TABLE_NAME + "';";
	/** the delete sql */
	private static final String DELETE_SQL = "DELETE FROM " + TABLE_NAME + " WHERE requestid = ?";
	/** the create table sql */
	private static final String CREATE_TABLE_SQL = "CREATE TABLE `" + TABLE_NAME + "` (" + //
			"`" + COL_ID + "`\tINTEGER PRIMARY KEY AUTOINCREMENT," + //
			"`" + COL_URL + "`\tTEXT," + //
			"`" + COL_JSON + "`\tTEXT," + //
			"`" + COL_METHOD + "`\tTEXT," + //
			"`" + COL_SESSION_ID + "`\tTEXT," + //
			"`" + COL_REQUEST_ID + "`\tTEXT);";

	/**
	 * The constructor is private, only accessible with the getInstance method
	 * 
	 * @param context
	 *            the application context
	 */
	private QueueDatabase(Context context) {
		// Bumping DB_VERSION triggers onUpgrade, which discards every queued row.
		super(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * Callback for when the database is created, will create the table
	 */
	@Override
	public final void onCreate(SQLiteDatabase db) {

		// A creation failure is printed and swallowed, leaving the database without the queue
		// table.
		try {
			createTable(db);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Callback for when the database is upgraded.
	 */
	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Upgrading drops and recreates the table, so requests still queued at upgrade time are
		// lost. Only SQLException is caught here.
		try {
			QueueDatabase.dropTable(db);
			onCreate(db);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Create the sqlite table for storing requests.
	 */
	private static void createTable(SQLiteDatabase db) {

		db.execSQL(CREATE_TABLE_SQL);
	}

	/**
	 * Drop the table
	 */
	private static void dropTable(SQLiteDatabase db) {

		db.execSQL(DROP_TABLE_SQL);
	}

	/**
	 * Will make sure the database is up and running
	 */
	public final void open() {

		// getWritableDatabase creates or upgrades the file on first use, so onCreate or onUpgrade
		// runs now rather than on the first insert.
		getWritableDatabase();
	}

	/**
	 * Singleton methods, used to retrieve the database. Only creates if
	 * database is null
	 * 
	 * @return the queue database object
	 */
	public static QueueDatabase getInstance() {

		// Create the instance if required.
		if (null == QueueDatabase.instance) {
			// Built from the recorder's context, which must be set before the first call. The
			// instance keeps the context it was built with.
			QueueDatabase.instance = new QueueDatabase(FlightRecorder.getInstance().context);
		}
		return QueueDatabase.instance;
	}

	/**
	 * Enqueue call queue call, will be inserted onto the queue.
	 * 
	 * @param nvp
	 *            the request object
	 */
	public final void enqueue(NameValuePair nvp) {

		// The insert runs on an AsyncTask, so enqueue returns before the row is written.
		QueueInsertTask task = new QueueInsertTask(this);
		task.execute(new NameValuePair[]{nvp});
	}

	/**
	 * Insert the data into the database
	 * 
	 * @param params
	 *            the post data
	 * @param method
	 *            the request method
	 * @param url
	 *            the request url
	 * @param sessionId
	 *            the value stored in the session id column
	 * @param requestId
	 *            the value stored in the request id column
	 */
	public final void insert(String params, String method, String url, String sessionId, String requestId) {

		// Placeholders are bound in the column order listed here: json, method, url, sessionid,
		// requestid.
		String sql = "INSERT INTO " + TABLE_NAME + " (" + COL_JSON + "," + COL_METHOD + "," + COL_URL + "," + COL_SESSION_ID + "," + COL_REQUEST_ID + ") VALUES(?,?,?,?,?)";
		SQLiteStatement stmt = getWritableDatabase().compileStatement(sql);
		// bindString rejects null, so every argument must be non-null.
		stmt.bindString(1, params);
		stmt.bindString(2, method);
		stmt.bindString(3, url);
		stmt.bindString(4, sessionId);
		stmt.bindString(5, requestId);
		stmt.execute();
		stmt.close();
	}

	/**
	 * Load all the items with a session id from the queue
	 * 
	 * @return the list of all the requests from the queue, or null on error
	 */
	public final List loadAll() {

		try {
			List items = new ArrayList();

			// Rows whose session id is null are never loaded and stay in the table.
			Cursor cur = getWritableDatabase().rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE " + COL_SESSION_ID + " IS NOT NULL", null);

			while (cur.moveToNext()) {
				String params = cur.getString(cur.getColumnIndex(COL_JSON));
				String url = cur.getString(cur.getColumnIndex(COL_URL));
				String method = cur.getString(cur.getColumnIndex(COL_METHOD));
				String session = cur.getString(cur.getColumnIndex(COL_SESSION_ID));
                String requestId = cur.getString(cur.getColumnIndex(COL_REQUEST_ID));
				NameValuePair nvp = new NameValuePair();
				nvp.json = params;
				nvp.method = method;
                nvp.requestId = requestId;
				nvp.sessionId = session;
				nvp.url = url;
				items.add(nvp);
			}

			cur.close();
			return items;
		} catch (Exception err) {
			// Any error returns null rather than an empty list, so callers must check for null.
			return null;
		}
	}

	/**
	 * Deletes a list of requests
	 * 
	 * @param ids
	 *            the list of request ids which will be deleted
	 */
	public final void deleteRequests(List ids) {

		// Rows are deleted one request id at a time. An SQLException ends the loop silently,
		// leaving the remaining ids in the table.
		try {
			Iterator idsIterator = ids.iterator();

			while (idsIterator.hasNext()) {
                String requestId = (String) idsIterator.next();
				SQLiteStatement stmt = getWritableDatabase().compileStatement(DELETE_SQL);
				stmt.bindString(1, requestId);
				stmt.execute();
				stmt.close();
			}
		} catch (SQLException ex) {
		}
	}
}
