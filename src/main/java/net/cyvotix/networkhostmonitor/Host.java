/*
 * Holds one monitored host's settings and last check state, with defaults set in the constructor.
 * It is filled either from name/value pairs through setProp or from a database row through
 * assignDBValues. It is written back as ContentValues or as literal insert and update SQL. The
 * database keeps times in seconds, while the Date fields hold milliseconds, so values are
 * converted on both reads and writes.
 */
package net.cyvotix.networkhostmonitor;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import java.util.Date;

public class Host {

	/**
	 * These keys are the element names that HostExport writes, in lowercase, and setProp matches
	 * them ignoring case; setProp has no branch for H_ACTIVE, so that key is only logged.
	 */
	public static final String H_DESCR	="descr";
	public static final String H_PORT	="port";
	public static final String H_SERVTYPE  ="servtype";
	public static final String H_INTERVAL  ="interval";
	public static final String H_SAVELOG   ="savelog";
	public static final String H_URL	   ="url";
	public static final String H_URLEXT	="urlext";
	public static final String H_RIGHTS	="rights";
	public static final String H_LOGIN	 ="login";
	public static final String H_PASS	  ="pass";
	public static final String H_ACTIVE	="active";
	public static final String H_PRIORITY  ="priority";
	public static final String H_ORDERID   ="orderid";
	
	/**
	 * Row _ID; makeUpdateSQL uses it in its where clause.
	 */
	protected long hostID;
	protected long parentHostID;
	protected String hostName;

	// host specific props
	protected String hostAddr;
	protected String customURL;
	protected String correctAnswer;
	protected String login;
	protected String password;
	protected String lastCheckInfo;

	// int props
	protected int port;
	protected int checkType;
	protected int checkInterval;
	protected int lastState;
	protected int hostPriority;
	protected int orderId;

	// date props
	protected Date lastChecked;
	protected Date lastError;

	// bool props
	protected boolean wantsRecheck;
	protected boolean saveLogs;

	public Host(long hostID){
		this.hostID				= hostID;
		// A new host starts as its own parent.
		this.parentHostID		  = hostID;

		this.hostName			  = "";
		this.hostAddr			  = "";
		this.customURL			 = "";
		this.correctAnswer		 = "";

		this.login				 = "";
		this.password			  = "";

		this.port				 = 0;
		this.checkType			= 0;
		this.checkInterval		= 0;

		// Both times start at the moment of construction, not at zero.
		this.lastChecked		  = new Date();
		this.lastState			= 0;
		this.lastError			= new Date();
		this.wantsRecheck		 = false;

		this.hostPriority		 = 1;
		this.saveLogs			 = true;

		this.orderId			 = 10;
	}

	public void setProp(String name, String value){
		// Numbers and true/false are read without surrounding spaces or line breaks; text is kept
		// as written.
		String word = value.trim();
		// Each test runs on its own and the constants differ, so a name sets at most one field; an
		// unknown name changes nothing and is only logged.
		if(name.equalsIgnoreCase(H_URL)) this.hostAddr=value;
		if(name.equalsIgnoreCase(H_URLEXT)) this.customURL=value;
		if(name.equalsIgnoreCase(H_DESCR)) this.hostName=value;
		// An unparsable value becomes 0 through str2int, so "abc" leaves checkType at 0.
		if(name.equalsIgnoreCase(H_SERVTYPE)) this.checkType=str2int(word);
		if(name.equalsIgnoreCase(H_INTERVAL)) this.checkInterval=str2int(word);
		// Only "true" in any case gives true; "yes" or "1" gives false.
		if(name.equalsIgnoreCase(H_SAVELOG)) this.saveLogs=(word.equalsIgnoreCase("true"));
		if(name.equalsIgnoreCase(H_RIGHTS)) this.correctAnswer=value;
		if(name.equalsIgnoreCase(H_PORT)) this.port=str2int(word);
		if(name.equalsIgnoreCase(H_LOGIN)) this.login=value;
		if(name.equalsIgnoreCase(H_PASS)) this.password=value;
		if(name.equalsIgnoreCase(H_PRIORITY)) this.hostPriority=str2int(word);
		if(name.equalsIgnoreCase(H_ORDERID)) this.orderId=str2int(word);
		Log.d("myLogs", "Setting " + name +" to " + value);
	}

	/**
	 * Empty or null input is turned into "0". Any text parseInt rejects also gives 0, including
	 * spaces and values beyond int range, such as "99999999999". A leading sign is accepted, so
	 * "-5" gives -5.
	 */
	public static int str2int(String str){
		if(TextUtils.isEmpty(str)) str="0";
		int tmp;
		try{
			tmp=Integer.parseInt(str);
			} catch (NumberFormatException e){
				tmp=0;
		}
		return tmp;
	}

	/**
	 * Reads the row the cursor is positioned on, so the caller must move it first; on an empty
	 * cursor every field keeps its value. Column 0 is taken as the row ID, and the other columns
	 * are found by name.
	 */
	public void assignDBValues(Cursor hostData){
		if(hostData.getCount()>0){
			hostID	   = hostData.getLong(0);
			parentHostID = hostData.getLong(
					hostData.getColumnIndex("parentHostID"));
			hostName	 = hostData.getString(
					hostData.getColumnIndex("hostName"));
			hostAddr	 = hostData.getString(
					hostData.getColumnIndex("hostAddr"));
			customURL	 = hostData.getString(
					hostData.getColumnIndex("customURL"));
			correctAnswer = hostData.getString(
					hostData.getColumnIndex("correctAnswer"));
			login		 = hostData.getString(
					hostData.getColumnIndex("login"));
			password	  = hostData.getString(
					hostData.getColumnIndex("password"));
			port		  = hostData.getInt(
					hostData.getColumnIndex("port"));
			checkType	 = hostData.getInt(
					hostData.getColumnIndex("checkType"));
			checkInterval = hostData.getInt(
					hostData.getColumnIndex("checkInterval"));
			// The stored value is in seconds, so 1500 becomes 1,500,000 ms.
			lastChecked   = new Date(1000L * hostData.getLong(
					hostData.getColumnIndex("lastChecked")));
			lastState	 = hostData.getInt(
					hostData.getColumnIndex("lastState"));
			lastCheckInfo = hostData.getString(
					hostData.getColumnIndex("lastCheckInfo"));
			lastError	 = new Date(1000L * hostData.getLong(
					hostData.getColumnIndex("lastError")));
			// Stored as an integer, and only 1 maps to true.
			wantsRecheck  = (hostData.getInt(
					hostData.getColumnIndex("wantsRecheck"))==1);
			hostPriority  = hostData.getInt(
					hostData.getColumnIndex("hostPriority"));
			saveLogs	  = (hostData.getInt(
					hostData.getColumnIndex("saveLogs")) == 1);
			orderId	   = hostData.getInt(
					hostData.getColumnIndex("orderId"));
		}
	}

	/**
	 * Includes neither the row ID nor lastChecked or lastError, so an insert or update through
	 * these values does not touch those columns.
	 */
	public ContentValues getCV(){
		ContentValues cv=new ContentValues();
		cv.put("parentHostID", this.parentHostID);
		cv.put("hostName", this.hostName);
		cv.put("hostAddr", this.hostAddr);
		cv.put("customURL", this.customURL);
		cv.put("correctAnswer", this.correctAnswer);
		cv.put("login", this.login);
		cv.put("password", this.password);
		cv.put("port", this.port);
		cv.put("checkType", this.checkType);
		cv.put("checkInterval", this.checkInterval);
		cv.put("lastState", this.lastState);
		cv.put("lastCheckInfo", this.lastCheckInfo);
		cv.put("wantsRecheck", this.wantsRecheck);
		cv.put("hostPriority", this.hostPriority);
		cv.put("saveLogs", this.saveLogs);
		cv.put("orderId", this.orderId);
		return cv;
	}

	// doubles single quotes so the value stays inside its SQL string literal
	private static String sqlStr(String value){
		// String.valueOf keeps a null from throwing here; doubling quotes turns it's into it''s.
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * The column list and the VALUES list must stay in the same order. lastChecked, lastState,
	 * lastError and wantsRecheck are always written as 0, whatever the fields hold. Numbers and
	 * the saveLogs boolean are concatenated unquoted, and text goes through sqlStr.
	 */
	public String makeInsertSQL(){
		return "insert into " + DBTools.TBL_HOSTS + " (" +
				"parentHostID" + ", " +
				"hostName" + ", " +
				"hostAddr" + ", " +
				"customURL" + ", " +
				"correctAnswer" + ", " +
				"login" + ", " +
				"password" + ", " +
				"port" + ", " +
				"checkType" + ", " +
				"checkInterval" + ", " +
				"lastChecked" + ", " +
				"lastState" + ", " +
				"lastCheckInfo" + ", " +
				"lastError" + ", " +
				"wantsRecheck" + ", " +
				"hostPriority" + ", " +
				"saveLogs" + ", " +
				"orderId" +
				") VALUES (" +
				this.parentHostID + ", '" +
				sqlStr(this.hostName) + "', '" +
				sqlStr(this.hostAddr) + "', '" +
				sqlStr(this.customURL) + "', '" +
				sqlStr(this.correctAnswer) + "', '" +
				sqlStr(this.login) + "', '" +
				sqlStr(this.password) + "', " +
				this.port + ", " +
				this.checkType + ", " +
				this.checkInterval + ", " +
				"0, 0, " + // last check long, last state int
				"'" + sqlStr(this.lastCheckInfo) + "', " +
				"0, 0, " + // last error long, wants recheck bool
				this.hostPriority + ", " +
				this.saveLogs + ", " +
				this.orderId + ")";
	}

	/**
	 * Writes every column, including both dates converted back to seconds by integer division, so
	 * 1,500,999 ms is stored as 1500; only the row whose _ID equals hostID is changed.
	 */
	public String makeUpdateSQL(){
		return "update " + DBTools.TBL_HOSTS +
				" set " +
				"parentHostID" + " = " + this.parentHostID + ", " +
				"hostName" + "='" + sqlStr(this.hostName) + "', " +
				"hostAddr" + "='" + sqlStr(this.hostAddr) + "', " +
				"customURL" + "='" + sqlStr(this.customURL) + "', " +
				"correctAnswer" + "='" + sqlStr(this.correctAnswer) + "', " +
				"login" + "='" + sqlStr(this.login) + "', " +
				"password" + "='" + sqlStr(this.password) + "', " +
				"port" + "=" + this.port + ", " +
				"checkType" + "=" + this.checkType + ", " +
				"checkInterval" + "=" + this.checkInterval + ", " +
				"lastChecked" + "=" + this.lastChecked.getTime() / 1000 + ", " +
				"lastState" + "=" + this.lastState + ", " +
				"lastCheckInfo" + "='" + sqlStr(this.lastCheckInfo) + "', " +
				"lastError" + "=" + this.lastError.getTime() / 1000 + ", " +
				"wantsRecheck" + "=" + this.wantsRecheck + ", " +
				"hostPriority" + "=" + this.hostPriority + ", " +
				"saveLogs" + "=" + this.saveLogs + ", " +
				"orderId" + "=" + this.orderId +
				" where " + "_ID" + "=" + this.hostID;
	}
}
