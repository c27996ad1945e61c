/*
 * Wraps the app's SQLite database, which holds a hosts2 table of monitored hosts, a logs table of
 * check results and a groups table. open creates the inner DBHelper, which builds or migrates the
 * schema, and it must run before any instance method that uses mDB. The logs row with hostid 0
 * marks the last run: writeLastCheck replaces it, getLastTime and getLastCheckConn read it, and
 * getHostLogs skips it with hostid > 0. Log times come from CURRENT_TIMESTAMP in UTC and are
 * turned into local time with 'localtime', or parsed as UTC, when read.
 */
package net.cyvotix.networkhostmonitor;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DBTools {


	private static final String DB_NAME = "mydb";
	/**
	 * onUpgrade runs one step for each version the upgrade crosses, up to this number, so raising
	 * it needs a matching step there.
	 */
	private static final int DB_VERSION = 13;

	public static final String TBL_HOSTS = "hosts2";
	public static final String TBL_GROUPS = "groups";

	public static final String COL_ID = "_id";

	public static final String OLD_HOSTS = "hosts";

	public static final String TBL_LOGS = "logs";

	public static final String L_HOSTID = "hostid";
	public static final String L_DATETIME = "datetime";
	public static final String L_STATE = "state";
	public static final String L_CONNECT = "connecttype";
	public static final String L_CONNECTN = "connectname";

	/**
	 * While true, open returns at once, so repeated calls reuse the same connection.
	 */
	public boolean opened = false;
	private final Context mCtx;

	private DBHelper mDBHelper;
	private SQLiteDatabase mDB;

	public DBTools(Context ctx) {
		this.mCtx = ctx;
	}

	// открыть подключение
	public void open() {
		if (opened)
			return;
		// DBHelper passes DB_NAME and DB_VERSION to its superclass, whatever arguments it gets
		// here.
		mDBHelper = new DBHelper(mCtx, DB_NAME, null, DB_VERSION);
		// The first writable open of the file runs DBHelper.onCreate or onUpgrade.
		mDB = mDBHelper.getWritableDatabase();
		opened = true;

	}

	// закрыть подключение
	public void close() {
		if (mDBHelper != null)
			mDBHelper.close();
		// mDB keeps its reference after close; a later open builds a new helper and connection
		// because opened is false.
		opened = false;
	}

	public int updateField(int itemId, String field, String value) {

		ContentValues cv = new ContentValues();
		cv.put(field, value);
		// Returns the number of rows changed, which is 0 when no host has that id.
		return mDB.update(TBL_HOSTS, cv, "_id = ?",
				new String[] { Integer.valueOf(itemId).toString() });
	}

	public int updateField(int itemId, String field, int value) {

		ContentValues cv = new ContentValues();
		cv.put(field, value);
		return mDB.update(TBL_HOSTS, cv, "_id = ?",
				new String[] { Integer.valueOf(itemId).toString() });
	}

	/**
	 * Rebuilds hosts2 through a temporary table. "select *" copies by position, so hosts2 must
	 * have exactly these 19 columns in this order.
	 */
	public void fixtable() {

		String sql;

		// Dropping a leftover hosts_tmp first lets the create below succeed even if an earlier run
		// stopped partway.
		mDB.execSQL("drop table if exists hosts_tmp");
		sql = "create table hosts_tmp (_id integer primary key autoincrement, parentHostID integer, hostName text, hostAddr text, customURL text, correctAnswer text, login text, password text, port integer, checkType integer, checkInterval integer, lastChecked text, lastState integer, lastError text, lastCheckInfo text, wantsRecheck integer, hostPriority integer, saveLogs integer, orderId integer );";
		mDB.execSQL(sql);

		mDB.execSQL("insert into hosts_tmp select * from hosts2");
		Log.d("myLogs", "INSET INTO TMP OK");
		mDB.execSQL("drop table hosts2");
		mDB.execSQL("alter table hosts_tmp rename to hosts2");

		// Reads the rebuilt table only to log its column names.
		String q = "SELECT * FROM hosts2";
		Cursor c = mDB.rawQuery(q, null);
		c.moveToFirst();
		for (int j = 0; j < c.getColumnCount(); j++) {
			Log.d("myLogs", c.getColumnNames()[j]);
		}
		c.close();

	}

	// удаление
	public int deleteHost(int hostID, boolean clearlogs) {

		// Host and logs are deleted in separate statements; logs stay unless clearlogs is set.
		int rv = mDB.delete(TBL_HOSTS, COL_ID + " = " + hostID, null);
		if (clearlogs)
			this.deleteLogsForHost(hostID);

		return rv;
	}

	public int deleteAll() {

		int rv = mDB.delete(TBL_HOSTS, null, null);
		// Logs are wiped only when at least one host was deleted, and the return value is the
		// number of log rows removed, not hosts.
		if (rv > 0) {
			return this.deleteLogsForHost(-2);
		}

		return 0;
	}

	// чистить логи
	public int deleteLogsForHost(int hostID) {
		int rv = 0;
		// The -2 value clears the whole logs table, including the hostid 0 last-run row.
		if (hostID == -2)
			rv = mDB.delete(TBL_LOGS, null, null);
		else
			rv = mDB.delete(TBL_LOGS, L_HOSTID + " = " + hostID, null);

		return rv;
	}
	
	public int deleteLogsOlderThen(int days) {
		// 24L makes the product long. For example, days 7 gives 604800000 ms before now.
		long lng = new Date().getTime() - days * 24L * 60 * 60 * 1000;
		Date olderDate = new Date(lng);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC")); // as CURRENT_TIMESTAMP stores it
		Log.d("myLogs", "dellogs: "+sdf.format(olderDate));
		// The cutoff is a string compare, which matches time order because "yyyy-MM-dd HH:mm:ss"
		// strings sort chronologically.
		return mDB.delete(TBL_LOGS, L_DATETIME  +" < ?", new String[]{sdf.format(olderDate)});
	}

	// служебная - сменить состояние для
	public int resetHostState(long hostID, int newState) {
		int rv = 0;
		ContentValues cv = new ContentValues();
		cv.put("lastState", newState);
		// A hostID of 0 or below applies newState to every host.
		if (hostID > 0) {
			rv = mDB.update(TBL_HOSTS, cv, COL_ID + " = " + hostID, null);
		} else {
			rv = mDB.update(TBL_HOSTS, cv, null, null);
		}

		return rv;
	}

	public int resetState3() {
		ContentValues cv = new ContentValues();
		cv.put("lastState", 1);
		
		// Every host with lastState 3 is set back to 1; the return value is how many changed.
		return mDB.update(TBL_HOSTS, cv, "lastState = 3 ",null);
	}
	
	public long saveHost(Host currentHost) {
		long rv_ID = 1;

		ContentValues cv = currentHost.getCV();


		// A hostID of 0 means a new host, and insert returns the new row id (-1 on failure);
		// otherwise update returns the count of changed rows. The result is therefore an id for
		// new hosts and a count for existing ones.
		if(currentHost.hostID==0) {
			rv_ID = mDB.insert(TBL_HOSTS, null, cv);
			
		} else {
			rv_ID = mDB.update(TBL_HOSTS, cv, COL_ID + " = " + currentHost.hostID, null);
		}

		return rv_ID;
	}

	// ----- LOG operations -----

	// последние параметры соединения при проверке адреса хоста
	public int getLastCheckConn() {

		Cursor cur;
		// Reads connecttype from the hostid 0 marker row; the method returns -1 when that row is
		// absent or the value is null.
		cur = mDB.rawQuery("select " + L_CONNECT + " from " + TBL_LOGS + " where " + L_HOSTID + " = 0", null);

		if (cur.moveToFirst()) {
			if (cur.getString(0)!=null) {
				Log.d("myLogs","!! getLastCheckConn: " + cur.getInt(0));
				int conn = cur.getInt(0);
				cur.close();
				return conn;
			}
		}
		cur.close();
		return -1;
	}

	// последняя дата проверки в состоянии
	public String getLastDateFor(int state, int hostID) {
		// state >= 0 filters one state, -2 means any non-zero state, and other negatives add no
		// state filter. For example, state -2 with hostID 5 builds "... where state <> 0  and
		// hostid = 5".
		String queryAdd = "";
		if (state >= 0)
			queryAdd = " where state = " + state;
		if (state == -2)
			queryAdd = " where state <> 0 ";

		// max picks the newest UTC string, which is then shown in local time. With no matching
		// rows max is null and the method returns "N/A".
		String query = "select datetime(max(datetime), 'localtime') from "
				+ TBL_LOGS;
		// With no state filter, the host condition opens the where clause; otherwise it is joined
		// with "and".
		if (hostID > 0)
			query += ((queryAdd == "") ? " where " : queryAdd + " and ")
					+ L_HOSTID + " = " + hostID;
		else
			query += queryAdd;
		Cursor cur = null;
		try {
			cur = mDB.rawQuery(query, null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (cur != null && cur.moveToFirst()) {
			if (cur.getString(0)!=null) {
				Log.d("myLogs","getLastDateFor: " + cur.getString(0) + "/" + state + "\n" + query) ;
				return cur.getString(0);
			}
		}
		return "N/A";
	}

	// сколько проверок в состоянии
	public int getLogCountFor(int state, int hostID) {
		// Unlike getLastDateFor, there is no -2 case, so any negative state counts all rows. A
		// hostID of 0 or below also counts the hostid 0 marker row.
		String queryAdd = "";
		if (state >= 0)
			queryAdd = " where state = " + state;

		String query = "select count(*) from " + TBL_LOGS;
		if (hostID > 0)
			query += ((queryAdd == "") ? " where " : queryAdd + " and ")
					+ L_HOSTID + " = " + hostID;
		else
			query += queryAdd;
		Log.d("myLogs", query);
		Cursor cur = mDB.rawQuery(query, null);
		if (cur.moveToFirst()) {
			if (cur.getString(0)!=null) {
				Log.d("myLogs","getLogCountFor: " + cur.getInt(0) + "/" + state);
				int count = cur.getInt(0);
				cur.close();
				return count;
			}
		}
		cur.close();
		return 0;
	}

	// Сколько логируем
	public int getRealStoredDays() {
		// Gives seconds between now and the oldest log row, and the division by 60 returns
		// minutes. For example, an oldest row two hours old gives 7200 s, so 120. An empty table
		// yields null and returns 0.
		String sql = "select strftime('%s','now') - strftime('%s',min(" + TBL_LOGS + "." + L_DATETIME + ")) as deltadt from " + TBL_LOGS;
		Log.d("myLogs", "getRealStoredDays: " + sql);
		Cursor cur = mDB.rawQuery(sql, null);
		if (cur.moveToFirst()) {
			if (cur.getString(0)!=null) {
				Log.d("myLogs","getRealStoredDays: " + cur.getLong(0));
				return (int) Math.floor(cur.getLong(0) / 60);
			}
		}
		return 0;
	}

	// запись времени последней проверки (строка с hostid = 0)
	public void writeLastCheck(int connect, String connectname) {
		// Delete then insert keeps exactly one hostid 0 row, and its datetime is set to now by the
		// column default.
		mDB.execSQL("delete from " + TBL_LOGS + " where " + L_HOSTID + " = 0");
		Log.d("myLogs", "DBTools: save last run datetime('now')");
		writeLog(0, 0, connect, connectname);
	}

	// записать в расширенны лог попытку проверки, с параметрами соединения
	public void writeLog(int hostID, int state, int connect, String connectname) {
		// datetime is not set, so the CURRENT_TIMESTAMP default stamps the row in UTC.
		ContentValues cv = new ContentValues();
		cv.put(L_HOSTID, hostID);
		cv.put(L_STATE, state);
		cv.put(L_CONNECT, connect);
		cv.put(L_CONNECTN, connectname);
		mDB.insert(TBL_LOGS, null, cv);
	}

	// время последней проверки
	public Date getLastTime() {
		Cursor cur;
		String query = "select " + L_DATETIME + " from " + TBL_LOGS + " where "
				+ L_HOSTID + " = 0";
		cur = mDB.rawQuery(query, null);

		// If the marker row is missing or its datetime is null, the current UTC time from SQLite
		// stands in.
		if (!cur.moveToFirst() || cur.getString(0)==null) {
			Log.d("myLogs", "DBTools: select 0 fail, try select datetime('now')");
			cur.close();
			cur = mDB.rawQuery("select datetime('now')", null);
			cur.moveToFirst();

		}

		Date retdate = new Date();
		if (cur.getCount() > 0) {
			retdate = getDateFromDBString(cur.getString(0));
		}
		cur.close();

		return retdate;
	}
	
	public static Date getDateFromDBString(String dateString) {
		Date retdate = new Date();
		// The pattern is parsed as UTC to match CURRENT_TIMESTAMP; if parsing fails, the current
		// time set just above is returned.
		SimpleDateFormat s=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault()); // "2012-09-18 00:54:16"
		
		s.setTimeZone(TimeZone.getTimeZone("UTC"));		
		  
		try {
            
		retdate = s.parse(dateString);
		
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		s.setTimeZone(TimeZone.getDefault());
		return retdate;
	}

	// итоговый вываливаем на экран - отсортировать в зависимости от параметра
	public Cursor getAllHosts() {
		
		String orderBy = null;

		// sortby 1 sorts by name, 2 by address and 3 by orderId; any other value leaves orderBy
		// null, so the query has no ORDER BY.
		orderBy = (Main.sortby==1) ? "hostName": orderBy;
		orderBy = (Main.sortby==2) ? "hostAddr": orderBy;
		orderBy = (Main.sortby==3) ? "orderId": orderBy;
		
		
		return mDB.query(TBL_HOSTS, null, null, null, null, null, orderBy);
	}

	// получаем список записей для хоста
	public Cursor getHostLogs(int hostID) {
		String hostidStr = " where " + L_HOSTID + " = " + hostID;
		String addAdd = "";
		String orderByAdd = " order by datetime desc";

		// Any hostID of -1 or below lists every host's logs joined with hostAddr and skips the
		// marker row; -2 also groups them by host, newest first. Zero or above gives only that
		// id's rows, so 0 returns the marker row. The method returns null if the query throws.
		if (hostID <= -1) {
			hostidStr = " left join " + TBL_HOSTS + " on " + TBL_HOSTS + "."
					+ COL_ID + " = " + TBL_LOGS + "." + L_HOSTID + " where "
					+ L_HOSTID + " > 0";
			addAdd = " , hostAddr";
		}
		if (hostID == -2)
			orderByAdd = " order by " + L_HOSTID + ", datetime desc";

		// The logs _id is qualified because the joined hosts2 table has its own _id; datetime is
		// returned already converted to local time.
		String query = "select " + TBL_LOGS + "." + COL_ID + ", " + L_HOSTID
				+ ", datetime(("
				+ TBL_LOGS + "." + L_DATETIME + "), 'localtime')"
				+ " as datetime, " + L_STATE + ", " + L_CONNECT + ", "
				+ L_CONNECTN + addAdd + " from " + TBL_LOGS + hostidStr + orderByAdd;
		Log.d("myLogs", query);
		Cursor c = null;
		try {
			c = mDB.rawQuery(query, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.d("myLogs", "sql ok...");
		return c;
	}

	// Список активных хостов (для просмотра csv и тд и авторана)
	public Cursor getActiveHosts() {
		// A host counts as active when both checkType and hostPriority are positive.
		return mDB.query(TBL_HOSTS, null, "checkType > 0 and hostPriority > 0", null, null, null, null);
	}

	// Возвращает полную запись хоста по id
	public Host getHostById(long hostID) {
		Host thisHost = new Host(hostID);
				
		// For an id of 0 or below, the Host is returned with no database values.
		if(hostID>0) {
			Cursor cur = getHostCursorById(hostID);
			thisHost.assignDBValues(cur);
		} 
			
		return thisHost;
		
	}
	
	public Cursor getHostCursorById(long hostID) {
		Cursor cur = mDB.query(TBL_HOSTS, null, COL_ID + "=" + hostID, null, null, null, null);
		// The cursor is left open on the first row, or past the end when the id does not exist,
		// and the caller owns it.
		cur.moveToFirst();
		
		return cur;
	}
	

	// получаем сведения по id хоста, в БД есть его адрес и тд
	public String getHostURL(long id) {
		Cursor cur;
		cur = mDB.rawQuery("select hostAddr from " + TBL_HOSTS	+ " where " + COL_ID + " = " + id, null);

		// Stays "Unknown" when no host has that id.
		String ret = "Unknown";

		if (cur.moveToFirst())
			ret = cur.getString(0);
		cur.close();
		return ret;
	}

	// Общая статистика по дням
	public Cursor getGlobalStat(int state, int hostid, int days) {

		// Counts rows per UTC date, newest date first, capped at days rows. For example, days 7
		// returns the seven most recent dates that have rows, not the last seven calendar days.
		String query = "select count(*), "
				+ "strftime('%Y-%m-%d',logs.datetime) as zzz from logs"
				+ " where state = " + state
				+ ((hostid > 0) ? " and hostid = " + hostid : "")
				+ " group by zzz order by zzz desc limit 0," + days;

		return mDB.rawQuery(query, null);
	}

	// получить сводку по всем нетворкам, группировка по соединню
	public Cursor getNetworkStat(int range) {
		// Counts logged checks per connection name where connecttype is positive, keeping only the
		// range largest groups.
		String query = "select count(*) as cnt, connectname from logs where connecttype > 0 "
				+ " group by connectname order by cnt desc limit 0," + range;

		Log.d("myLogs", query);
		return mDB.rawQuery(query, null);
	}

	private class DBHelper extends SQLiteOpenHelper {

		private static final String CREATE_GT = "create table "
				+ TBL_GROUPS
				+ " (_id integer primary key autoincrement, groupName text, groupState integer, groupOrderId integer, groupComment text default NULL ); ";

		/**
		 * fixtable's hosts_tmp copies rows by position, so its columns must stay the same as
		 * these, in the same order.
		 */
		private static final String CREATE_HT = "create table hosts2 (_id integer primary key autoincrement, parentHostID integer, hostName text, hostAddr text, customURL text, correctAnswer text, login text, password text, port integer, checkType integer, checkInterval integer, lastChecked text, lastState integer, lastError text, lastCheckInfo text, wantsRecheck integer, hostPriority integer, saveLogs integer, orderId integer );";

		public DBHelper(Context context, String dbname, SQLiteDatabase.CursorFactory factory,
				int version) {
			super(context, DB_NAME, factory, DB_VERSION);
		}

		/**
		 * Runs only for a new database and builds the current schema directly, so no onUpgrade
		 * step runs on it.
		 */
		public void onCreate(SQLiteDatabase db) {

			Log.d("myLogs", " --- onCreate database --- ");

			db.execSQL(CREATE_HT);

			// One ContentValues is reused for the three seed hosts; each pass overwrites the same
			// keys before insert.
			ContentValues cv = new ContentValues();

			String hostAddrs[] = new String[] { "www.monitor-home.example", "localhost",
					"www.google.com" };
			for (int i = 0; i < hostAddrs.length; i++) {
				cv.put("hostName", " site " + String.valueOf(i));

				cv.put("hostAddr", hostAddrs[i]);
				cv.put("hostPriority", 1);
				cv.put("checkType", 1); 
				cv.put("lastState", 0);
				cv.put("parentHostID", 0);

				db.insert(TBL_HOSTS, null, cv);
			}
			
			db.execSQL("create table logs (_id integer primary key autoincrement, hostid integer, datetime DATETIME DEFAULT CURRENT_TIMESTAMP, state integer, connecttype integer, connectname text default NULL);");
			// для времени последнего запуска
			db.execSQL("insert into logs (hostid,state,connecttype) values (0,0,0)");		
			
			db.execSQL("create table " + TBL_GROUPS + " (_id integer primary key autoincrement, " +
					"groupName text, groupState integer, groupOrderId integer, " +
					"groupComment text default NULL ); ");
			
			db.execSQL("insert into groups (groupName, groupState) values ('General',0)");

			// The ping probe runs on its own thread, so onCreate does not wait for it.
			CheckPing(); // проеряем доступность ping
			
		}

		// ---------------- UPDATE DATABASE ------------------------
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			String sql;

			// Each step runs when the upgrade crosses its version. For example, old 8 to new 13
			// runs the steps for 9, 11, 12 and 13 and skips 5, 6 and 7.
			if (newVersion == 5 || (newVersion > 5 && oldVersion < 5)) {
				db.execSQL("delete from logs where hostid = 0");
				// The last-run marker is rebuilt from the newest log time.
				sql = "insert into logs (hostid,datetime,state,connecttype) values (0,(select max(datetime) from logs),0,0)";
				Log.d("myLogs", "UBup:" + sql);
				db.execSQL(sql);
			}

			if (newVersion == 6 || (newVersion > 6 && oldVersion < 6)) {
				CheckPing(); // определяем наличие ping на системе
			    db.execSQL("alter table logs add column connectname text default NULL;");
			}

			if (newVersion == 7 || (newVersion > 7 && oldVersion < 7)) {
				db.execSQL("alter table hosts add column rights text default NULL;");
			}
			
			// переносим таблицу hosts в hosts2
			if (newVersion == 9 || (newVersion > 9 && oldVersion < 9)) {
				db.beginTransaction();
				try {
					// hosts2 as of version 9; the version 12 step adds orderId
					db.execSQL(CREATE_HT.replace(", orderId integer", ""));
					// The explicit column lists map the old hosts columns onto hosts2 by name. The
					// transaction means the old table is dropped only if the copy succeeded.
					sql = "insert into "
									+ TBL_HOSTS
									+ " (_id, parentHostID, hostName, hostAddr, customURL, correctAnswer, login, password, port, checkType, checkInterval, lastChecked, lastState, lastError, wantsRecheck, hostPriority, saveLogs, lastCheckInfo) "
									+ " select _id, 0, descr, url, urlext, rights, '', '', 0, servtype, interval, NULL, laststate, NULL, 0, active, savelog, answer from hosts";
					db.execSQL(sql);
					db.execSQL("drop table hosts");
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
			
			if (newVersion == 11 || (newVersion > 11 && oldVersion < 11)) {
				db.beginTransaction();
				try {
					// Priority comes from checkType, which is the rule getActiveHosts later relies
					// on.
					db.execSQL("update " + TBL_HOSTS + " set hostPriority = 1 where checkType > 0; ");
					db.execSQL("update " + TBL_HOSTS + " set hostPriority = 0 where checkType = 0; ");
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
			
			//add orderID
			if (newVersion == 12 || (newVersion > 12 && oldVersion < 12)) {
				db.beginTransaction();
				try {
					// Existing hosts all get orderId 10.
					db.execSQL("alter table " + TBL_HOSTS + " add column orderId integer default 10;");
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
			
			//add GroupTable
			if (newVersion == 13 || (newVersion > 13 && oldVersion < 13)) {
				db.beginTransaction();
				try {
					// The upgrade path creates the groups table but does not add the 'General' row
					// that onCreate inserts.
					db.execSQL(CREATE_GT);
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}

		}

		public boolean PingByShell(String ip) {
			try {
				// Sends two echo requests with a 2-second deadline; exit status 0 means a reply
				// came back. An interrupt or a failure to start the process returns false.
				Process p = Runtime.getRuntime().exec(
						new String[] { "ping", "-c2", "-w2", ip });

				return p.waitFor() == 0;
			} catch (InterruptedException e) {
			} catch (IOException e) {
			}
			return false;

		}

		/* Check if ping is supported by current device */
		protected void CheckPing() {
			// Only a successful probe sets Main.controlping to true; otherwise the current value
			// is kept. Either way that value is stored under "controlping" with a synchronous
			// commit on this thread.
			Thread pingCheck = new Thread(new Runnable() {
				public void run() {
					if (PingByShell("localhost")) {
						Log.d("myLogs", "Ping is supported!");
						Main.controlping = true;
					} else {
						Log.d("myLogs", "Ping is NOT supported :(");
					}
					SharedPreferences sp = PreferenceManager
							.getDefaultSharedPreferences(mCtx);
					SharedPreferences.Editor e = sp.edit();
					e.putBoolean("controlping", Main.controlping);
					e.commit();
				}
			});
			pingCheck.start();
		}

	}

	
}
