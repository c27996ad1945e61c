/*
 * Checks a list of hosts read from the database through DBTools, probing each one in the way its
 * stored check type names (shell ping, reachability, HTTP, FTP, TCP port or hop-by-hop trace),
 * then records each host's new state, check info and log rows. Callers first run SetConnectionType
 * so that connType, cellTypeName and pingwait match the active network. Then PingAll or
 * PingOne(int) opens the database, leaves a cursor in the shared field and hands over to PingAny,
 * which walks the rows, keeps one PingHelper per host in results and closes cursor and database.
 * GetAllResults, GetErrorsList and GetResultsSummary then read results, errorsCount, hasErrors and
 * checkCount from that last run.
 */
package net.cyvotix.networkhostmonitor;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/**
 * Holds settings as public fields that callers set before a run. It also holds state left by the
 * last run, which the summary methods read afterwards, so one instance should run one check pass
 * at a time.
 */
public class NetTools {
	/**
	 * Timeout in seconds. It feeds shell ping -w, isReachable, the HTTP timeouts of checkInternet
	 * and the FTP connect timeout. When it equals PING_AUTO, SetConnectionType swaps it for 8 or
	 * 10 on a mobile link.
	 */
	public int 	pingwait = 5;
	/**
	 * One of the CONN_ constants. SetConnectionType stores it and compares it with the detected
	 * link type.
	 */
	private int preferredConnType = CONN_ANY;
	public int  logsStoredDays = 3;
	/**
	 * Set by PingAny when any host's new state differs from its stored one, counted only while the
	 * control check has not failed.
	 */
	public boolean statusChanged = false; 
	/**
	 * True if at least one host failed while the control check had not failed. A failure seen
	 * after noinet was set still raises errorsCount but leaves this false.
	 */
	public boolean hasErrors = false; 
	/**
	 * When true, a failed probe is retried once after checkInternet confirms the control host. If
	 * that control check fails instead, noinet is set.
	 */
	public boolean recheck = true;
	/**
	 * Makes checkInternet test the control host with a shell ping instead of an HTTP request.
	 */
	public boolean ctrlping = false;
	/**
	 * Runs the shell ping and trace commands through su -c instead of calling ping directly.
	 */
	public boolean rootcmd = false;
	/**
	 * On forced runs, log rows are written only when this is true.
	 */
	public boolean forceLogs = false;
	/**
	 * Control host kept from the last checkInternet call. PingAnyHelper passes it back in for its
	 * rechecks, and while it is empty the recheck always passes.
	 */
	private String  lastctrlhost = ""; 
	/**
	 * Link type for log rows and check info. SetConnectionType sets it, and any failed step in
	 * checkInternet resets it to CONN_NONE.
	 */
	private int connType = CONN_NONE;
	/**
	 * Label such as "WiFi", a mobile mode name, or "N/A" when there is no usable link.
	 */
	private String cellTypeName = null;

	
    //main results array
    public ArrayList<PingHelper> results;
    /**
     * Set to the number of rows walked by PingAny. GetResultsSummary uses it to pick between the
     * single-host and multi-host messages.
     */
    private int checkCount = 0; //hosts checking count from last pool
    /**
     * Number of failed hosts in the last run. GetErrorsList sizes its array from it.
     */
    public int errorsCount = 0; //hosts checking count from last pool
    /**
     * Reset at the start of PingAny and set by PingAnyHelper when a recheck's control test fails.
     * It then stays set for every later host in that run, so their state and check info are not
     * written.
     */
    private boolean noinet = false;
    
	DBTools db;
	private Context mContext;
	/**
	 * Shared between PingOne(int) or PingAll, which fill it, and PingAny, which walks and closes
	 * it. LogAllNoConn also reuses it.
	 */
	Cursor cursor;
	//constructor
	public NetTools(DBTools thedb, Context context) {
		db = thedb;
		results = new ArrayList<PingHelper>();
		mContext = context;
	}
	
	//Set current connection type and name
	//Returns true if current connection matches preferred
	public boolean SetConnectionType(int prefConnType) {
		preferredConnType = prefConnType;
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        connType = CONN_NONE;
        cellTypeName = null;
        boolean conntypematch = false;
        int subt = -1;
        NetworkInfo info = cm.getActiveNetworkInfo();
        if ((info != null) && (info.isConnected())) {
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            	connType = CONN_WIFI;
            	cellTypeName = "WiFi";
            	if ((preferredConnType == CONN_ANY) || (preferredConnType == CONN_WIFI))
            		conntypematch = true;
            }
            if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            	connType = CONN_GSM;
            	cellTypeName = getMobileModeName(info.getSubtype());
            	if ((preferredConnType == CONN_ANY) || (preferredConnType == CONN_GSM))
            		conntypematch = true;
            }
        }
        // Covers no network, a disconnected network, and link types other than WiFi or mobile.
        if (cellTypeName == null) cellTypeName = "N/A";
		//Auto ping interval
		if ((pingwait == PING_AUTO) && (connType == CONN_GSM) && (info != null)) {
			subt = info.getSubtype();
			if (isConnectionFast(ConnectivityManager.TYPE_MOBILE, subt)) {
				pingwait = 8;
			}
			else {
				pingwait = 10;
			}			
		}
		Log.d("myLogs","SetConnectionType: "+connType+" / preferred: "+preferredConnType+" "+cellTypeName+" ST: "+subt);		
		return((conntypematch) && (connType != CONN_NONE));
	}
	
	/**
	 * Runs the getprop shell tool for the key and returns the first output line. The result is
	 * null on an IOException, and also when the tool prints nothing. Closing the reader again in
	 * finally does no harm after the first close.
	 */
	public static String getSystemProperty(String key) {
	    String line;
	    BufferedReader input = null;
	    try {
	        java.lang.Process p = Runtime.getRuntime().exec("getprop " + key);
	        input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
	        line = input.readLine();
	        input.close();
	    } catch (IOException ex) {
	        Log.e("myLogs", "Unable to read sysprop " + key, ex);
	        return null;
	    } finally {
	        if (input != null) {
	            try {
	                input.close();
	            } catch (IOException e) {
	            }
	        }
	    }
	    return line;
	}
	
	//write last connection type into db
	public int LogCheckDT() {
		int result = -1;
		db.open();
		result = db.getLastCheckConn();
		db.writeLastCheck(connType, cellTypeName);
		db.close();
		return(result);
	}

	//write a log entry with no state for all active hosts that keep logs
	public void LogAllNoConn() {
        db.open();
        cursor = db.getActiveHosts();
        if (cursor.moveToFirst()) {
	    	do {
	    		boolean savelogs = (cursor.getInt(cursor.getColumnIndex("saveLogs")) == 1);
	    		int hostID = cursor.getInt(cursor.getColumnIndex("_id"));
	    		if (savelogs) db.writeLog(hostID,0,connType,cellTypeName);
	    	} while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
	}
	
	/**
	 * Opens the database and loads a cursor holding only the row with this id. PingAny then closes
	 * both. force has the same meaning as in PingAll.
	 */
	public int PingOne(int hostID, boolean force) {
		db.open();
        cursor = db.getHostCursorById(hostID); //single host 
        return(PingAny(force));
	}
	
	
	//ping all active hosts. 
    public int PingAll(boolean force) {
        db.open();
        cursor = db.getActiveHosts();
        return(PingAny(force));
    }
    
    public PingHelper GetNewHelper(Host host) {
    	return(new PingHelper(host));
    }
    
    /**
     * Runs the probe chosen by host.checkType, storing text in ph.pingResult, and returns whether
     * it passed. For every type except trace, a failure with recheck set calls checkInternet: if
     * the control host answers, the probe runs once more, otherwise noinet is set. The ST_PING
     * retry always runs without root. A check type that matches no case returns false.
     */
    public boolean PingAnyHelper(PingHelper ph,Host host) {
    	boolean result = false;
    	switch(host.checkType) {
    	case ST_PING:
    		result = ph.PingByShell(rootcmd);
    		if ((!result) && (recheck)) {
    			if (checkInternet(lastctrlhost)) {
    				result = ph.PingByShell(false);
    			}
    			else {
    				noinet = true;
    			}
    		}
    		break;
    	case ST_TRACE:
    		result = ph.TraceByShell(rootcmd);
    		break;
    	case ST_ECHO:
    		result = ph.Ping(true);
    		if ((!result) && (recheck)) {
    			if (checkInternet(lastctrlhost))
    				result = ph.Ping(true);
    			else
    				noinet = true;
    		}
    		break;
    	case ST_HEAD:
    		result = ph.GetHead();
    		if ((!result) && (recheck)) {
    			if (checkInternet(lastctrlhost))
    				result = ph.GetHead();
    			else
    				noinet = true;
    		}
    		break;
    	case ST_GET:
			Log.d("myLogs","CALLING GETHTTP! ");
    		result = ph.GetHttp();
    		if ((!result) && (recheck)) {
    			if (checkInternet(lastctrlhost))
    				result = ph.GetHttp();
    			else
    				noinet = true;
    		}
    		break;
    	case ST_FTP:
    		result = ph.connectFTP();
    		if ((!result) && (recheck)) {
    			if (checkInternet(lastctrlhost))
    				result = ph.connectFTP();
    			else
    				noinet = true;
    		}
    		break;
    	case ST_CUSTOM:
    		result = ph.connectCustom();
    		if ((!result) && (recheck)) {
    			if (checkInternet(lastctrlhost))
    				result = ph.connectCustom();
    			else
    				noinet = true;
    		}
    		break;
    	}
    	return(result);
    }
    
	//core ping execution
	//host states: 1 = ok, 2 = fail, 3 = ok again after a failure
    private int PingAny(boolean force) {
        checkCount = 0;
        int currHost = 0;
        errorsCount = 0;
        boolean result;
        noinet = false;
        Log.d("myLogs", "PingAll called");
        int hostID;
        statusChanged = false;
        hasErrors = false;
        results.clear();
        // With no rows nothing is checked, results stays empty and checkCount stays 0.
        if (cursor.moveToFirst()) {
        	noinet = false;
        	currHost = 0;
            do {
            	// Log value written for this host: 1 pass, 2 fail, 0 when the control check
            	// failed.
            	int ctrlresult = 0; //control flag for logging
            	//call pinger for each active host
            	Host host = new Host(-1);
            	// The Host is filled from the current cursor row. Its lastState gives the previous
            	// state, and its checkType selects the probe.
            	host.assignDBValues(cursor);
            	int oldstate = host.lastState;
            	PingHelper ph = GetNewHelper(host);
            	result = PingAnyHelper(ph,host);
            	int newstate = 2;
            	if (result) {
            		ctrlresult = 1;
            		if (oldstate <= 1) {
            			newstate = 1;
            		}
            		else {
            			newstate = 3;
            		}
            	}
            	else {
                    //the host check failed!
            		errorsCount++;
            		if (!noinet) hasErrors = true;
            		ctrlresult = 2;
            	}
            	host.lastState = newstate; // the state of this check, for GetErrorsList
                hostID = cursor.getInt(cursor.getColumnIndex("_id"));
                // Once the control host has failed, stored state and check info are kept as they
                // were, because a failure then may be the device's own link.
                if (!noinet) {
                	if (oldstate != newstate) statusChanged = true;
                	db.updateField(hostID,"lastState",Integer.valueOf(newstate).toString());
                	//write last check date-time
                    Date currentDate = new Date();
                    DateFormat formatter = DateFormat.getDateTimeInstance();
                    // Builds text such as "<checked> <date> <via> WiFi/WiFi" from localized
                    // strings, formatted in the default locale's date-time style.
                    String checkInfo = mContext.getResources().getString(R.string.checked)+" "+formatter.format(currentDate);
                    checkInfo += " "+mContext.getResources().getString(R.string.via)+" "+getConnName(connType);
                    if (cellTypeName != null) checkInfo += "/"+cellTypeName;
                    db.updateField(hostID,"lastCheckInfo",checkInfo);
                }
                else {
                	ctrlresult = 0; //no write for unknown status
                }
                //write to log 
                if ((!force) && (host.saveLogs)) {
                	db.writeLog(hostID, ctrlresult, connType, cellTypeName);
                }
                if (force) {
                	if ((host.hostID > 0) && (host.saveLogs)) {
                		if (forceLogs) db.writeLog(hostID, ctrlresult, connType, cellTypeName);
                	}
	                //send message to main thread about progress
	                Intent intent = new Intent("net.cyvotix.networkhostmonitor:pingservice");
	                intent.putExtra("progresspos", currHost);
	                mContext.sendBroadcast(intent);
                }
            	results.add(ph);
            	currHost++;
                // Waits 100 ms before the next row, so the checks run one after another.
                SystemClock.sleep(100); //pause betwen 2 checks
            } while (cursor.moveToNext());
            checkCount = currHost;
        }
        cursor.close();
        // Old logs are deleted only on non-forced runs, keeping logsStoredDays days.
        if (!force) db.deleteLogsOlderThen(logsStoredDays);
        db.close();
        return(currHost);
    }
    //end core ping execution
    
    //join all results into one message string
	public String GetAllResults() {
		String pingsummary = "";
		for(PingHelper ph : results) {
			if (!TextUtils.isEmpty(pingsummary)) pingsummary = pingsummary+"\n";
			if (!TextUtils.isEmpty(ph.host.hostName)) {
				pingsummary = pingsummary+ph.host.hostName+"("+ph.hostAddr+"): "+ph.pingResult;
			}
			else {
				pingsummary = pingsummary+ph.hostAddr+": "+ph.pingResult;
			}
	    }
		return(pingsummary);
	}
	
	//get errors list for notification message
	public String[] GetErrorsList(boolean onlyfirst) {
		// The array has room for errorsCount+1 entries, and unused slots stay null. With
		// onlyfirst, slot 0 holds just the name, or the address if there is no name, of the first
		// host found. lastState is the state that PingAny gave each Host in results from this
		// check.
		String[] result = new String[errorsCount+1];
		int curr = 0;
		for(PingHelper ph : results) {
			// State 2 is the failure state set by PingAny, so only hosts that failed in this run
			// are listed.
			boolean haserror = (ph.host.lastState == 2);
			if (haserror) {
				if (!TextUtils.isEmpty(ph.host.hostName)) {
					result[curr] = ph.host.hostName+"("+ph.hostAddr+"): "+ph.pingResult; 
				}
				else {
					result[curr] = ph.hostAddr + ": " + ph.pingResult;
				}
				if (onlyfirst) {
					if (!ph.host.hostName.isEmpty()) {
						result[0] = ph.host.hostName;
					}
					else {
						result[0] = ph.hostAddr;
					}
					break;
				}
				curr++;
			}
			// Stops once every slot is filled. For example, with errorsCount 2 the array has 3
			// slots, two failures fill slots 0 and 1, and slot 2 stays null.
			if (curr >= errorsCount+1) break;
		}
		return(result);
	}
	
	//build short summary message of the results
	public String GetResultsSummary() {
		String pingsummary;
		if (checkCount > 1) {
			if (hasErrors) {
				if (errorsCount == 1) {
		        	String[] errlist = GetErrorsList(true);
		        	pingsummary = mContext.getResources().getString(R.string.notiferror).replace("%$", errlist[0] == null?"":errlist[0]);
		        }
				else pingsummary = mContext.getResources().getString(R.string.notiferrors).replace("%$", Integer.valueOf(errorsCount).toString());
			}
			else pingsummary = mContext.getResources().getString(R.string.notifgood);
		}
		else {
        	pingsummary = hasErrors?mContext.getResources().getString(R.string.notiferror1):mContext.getResources().getString(R.string.notifgood1);
		}
		return(pingsummary);
	}
	
    //service helper
    public boolean PingOne(String host, boolean force) {
    	if (host.length() < 4) return(false); //too short to be a valid address
    	PingHelper ph = new PingHelper(host);
    	boolean result = false;
    	if (force) result = ph.PingByShell(rootcmd);
    	else result = ph.Ping(false);
    	Log.d("myLogs",ph.pingResult+"/"+result);
    	return(result);
    }

	
	//check if inet can be available
	//first try to check internet connection status by fast way
	public boolean checkInternet(String ctrlhost) {
		lastctrlhost = ctrlhost;
		// Stored before the check, so PingAnyHelper rechecks against this host later.
		if (lastctrlhost.equalsIgnoreCase("")) return(true); //auto ok without checks
		Log.d("myLogs","checkInternet Really called, "+lastctrlhost);
		boolean isok = true;
		try {
			//resolve control host first
			InetAddress.getByName(lastctrlhost);
			Log.d("myLogs","InetAddress.getByName is OK for "+lastctrlhost);
		} catch (UnknownHostException e) {
			isok = false; //resolve failed
			connType = CONN_NONE;
			Log.d("myLogs","InetAddress.getByName FAIL");
		}
		if (isok) {
			//check by ping
			if (ctrlping) {
				Log.d("myLogs","Call PingOne by using shell for "+lastctrlhost);
				if(PingOne(lastctrlhost,true)) return(true);
				else {
					isok=false;
					connType = CONN_NONE;
					Log.d("myLogs","PingOne by using shell returns FALSE");
				}
			}
			else {
				//real check of internet
				try {
					URL url = new URL("http://"+lastctrlhost);
					HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.setRequestProperty("User-Agent", mContext.getResources().getString(R.string.app_name));
					urlConnection.setRequestProperty("Connection", "close");
					urlConnection.setConnectTimeout(pingwait*1000-500);
					urlConnection.setReadTimeout(pingwait*1000);
					urlConnection.connect();
					int code = urlConnection.getResponseCode();
					urlConnection.disconnect();
					Log.d("myLogs", "Deep connection check done. Code:"+code);
					if (code == 200) {
						return(true);
					}
					else {
						isok=false;
						connType = CONN_NONE;
					}
				}
				catch(IOException i) {
					isok=false;
					connType = CONN_NONE;				
				}	
			}
		}
		//Not really connected;
		return(isok);
	}
    
	//helpers
	//one shell word: single-quoted, with any ' inside closed, escaped and reopened
	private static String shellQuote(String word) {
		return "'" + word.replace("'", "'\\''") + "'";
	}

	//parse ping trace answer
	private String parsePingAnsw(String txt) {
		String result = txt.trim();
		if (result.length() == 0) return("*");
		result = result.toLowerCase();
		int fa = result.indexOf("from");
		int ci = result.indexOf(":");
		result = result.substring(fa+5, ci);
		return(result);
	}
	
	/**
	 * Maps the state numbers PingAny stores (1 pass, 2 fail, 3 pass after a failure) to labels.
	 * Any other value, 0 included, gives "none".
	 */
	public static String getStateString(int stateID) {
        switch (stateID) {
        case 0:
        	return("none");
        case 1:
        	return("OKAY");
        case 2:
        	return("FAIL");
        case 3:
        	return("WARN");           	
        default:
            return("none");
        }
	}
	
	//Connection types
    public static final int CONN_NONE     = 0;
	public static final int CONN_ANY      = 1;
	public static final int CONN_WIFI     = 2;
	public static final int CONN_GSM      = 3;
	
	/**
	 * Gives the label used in check info. CONN_NONE and CONN_ANY both give "none".
	 */
	public static String getConnName(int connID) {
        switch (connID) {
        case CONN_GSM:
        	return("Cell");
        case CONN_WIFI:
        	return("WiFi");
        default:
            return("none");
        }
	}

	//pingwait constants
	public static final int  PING_AUTO     = 6;
	
    //static checktypes constants
	public static final int  ST_PING    = 1;
	public static final int  ST_ECHO    = 2;
	public static final int  ST_GET     = 3;
	public static final int  ST_HEAD    = 4;
	public static final int  ST_FTP     = 5;
	public static final int  ST_CUSTOM  = 6;	
	public static final int  ST_TRACE   = 99;
	
	/**
	 * Highest TTL TraceByShell tries before it gives up.
	 */
	public static final int  MAX_TRACE = 25; //max hop in trace info
	//class for storing check results
	
	class PingHelper {
		public String hostAddr = ""; //address for check
		public Host   host;
		public InetAddress inAddr = null;
		public String pingResult = ""; //label for ping result
		//Constructor without host
		public PingHelper(String addr) {
	    	if (!TextUtils.isEmpty(addr)) hostAddr = addr;
	    	else hostAddr = "localhost";
	    	host = null;
	    }
		/**
		 * Copies the address from the Host record and keeps the record for the port, login, URL
		 * and expected-answer fields. A null Host gives "localhost" with host left null.
		 */
		public PingHelper(Host mhost) {
	    	if (mhost != null) {
	    		hostAddr = mhost.hostAddr;
	    		host = mhost;
	    	} 
	    	else hostAddr = "localhost";
	    }

		//resolve hostAddr into inAddr
	    private boolean setInAddress() {
	    	//resolve possible mixed ip/hostname
	    	try {
				inAddr = InetAddress.getByName(hostAddr);
		    	Log.d("myLogs","inaddr" + inAddr);
				return(true);
			} catch (UnknownHostException e) {
				e.printStackTrace();
			} 
			return(false);
	    }
	    
	    //check custom tcp port connection
	    public boolean connectCustom() {
	    	boolean result = false;
			if (host != null) {
				if (host.port != 0) {
					try {
						InetAddress addr = InetAddress.getByName(host.hostAddr);
						Socket sock = new Socket(addr, host.port);
						result = sock.isConnected();
						sock.close();
						Log.e("connectCustom ", host.hostAddr+"/"+host.port+": "+String.valueOf(result));
					}
					catch(SocketException e) {
						e.printStackTrace();
					} catch (UnknownHostException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}				
				}
			}
			if (result) pingResult = "Connect port "+host.port+" OK!";
			else pingResult = "Connect "+host.port+" FAIL!";    	
	    	return result;
	    }
	    
		/**
		 * Connects to host.port, or to the default FTP port when no port is set, then logs in with
		 * the stored credentials. With a positive reply and a non-empty customURL, the check
		 * passes only if a file of that name, compared without regard to case, is in the default
		 * listing. Without customURL the login result decides. Every other path ends with "Connect
		 * FTP FAIL!" and false, and finally disconnects whatever is still open.
		 */
		public boolean connectFTP() {
			boolean result = false;
			FTPClient ftpClient = new FTPClient();
			try {
				ftpClient.setConnectTimeout(pingwait*1000);
				if ((host != null) && (host.port != 0)) {
					InetAddress addr = InetAddress.getByName(host.hostAddr);
					ftpClient.connect(addr, host.port);						
				}
				else {
					ftpClient.connect(InetAddress.getByName(hostAddr));
				}
				result = ftpClient.login(host.login, host.password);
				Log.e("isFTPConnected ", host.login+": "+String.valueOf(result));
				pingResult = result?"Connect FTP OK!":"Connect FTP FAIL!";
				int reply = ftpClient.getReplyCode();
				// Reads the reply to the login command. A negative reply skips the file check and
				// falls through to the failure result.
				if(FTPReply.isPositiveCompletion(reply)) {
					//check by file
					if (!TextUtils.isEmpty(host.customURL)) {
						//check by readback custom file
						if (ftpClient.isConnected()) {
							result = false;
							pingResult = "FTP connected but check file FAIL!";
							FTPFile[] files = ftpClient.listFiles();
							for(FTPFile file : files) {
								Log.d("myLogs","FTPFile: "+file.getName()+" of "+files.length);
								if (file.getName().equalsIgnoreCase(host.customURL)) {
									result = true;
									pingResult = "FTP check file OK!";
									break;
								}						
							}
						}
						Log.e("isFTPConnected", host.customURL+": "+String.valueOf(result)+" / "+pingResult);						
					}
					if (ftpClient.isConnected()) ftpClient.disconnect();
					return result;
				}
				else {
					if (ftpClient.isConnected()) ftpClient.disconnect();
				}
			} catch (SocketException e) {
				e.printStackTrace();
			} catch (UnknownHostException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (ftpClient.isConnected()) try { ftpClient.disconnect(); } catch (IOException e) { e.printStackTrace(); }
			}
			pingResult = "Connect FTP FAIL!";
			return false;
		}
		
		//prepare string for use as url
		private String prepareUrl() {
			String urlstr = host.hostAddr;
    		if ((!urlstr.toLowerCase(Locale.getDefault()).contains("http://")) && 
    				(!urlstr.toLowerCase(Locale.getDefault()).contains("https://"))) urlstr = "http://"+urlstr;
    		if (!TextUtils.isEmpty(host.customURL)) {
    			if ((urlstr.charAt(urlstr.length()-1) != '/') && (host.customURL.charAt(0) != '/'))
    				urlstr += "/";
    			urlstr += host.customURL;
    		}
    		Log.d("myLogs","PREPARED URLSTR: "+urlstr);
    		return(urlstr);
		}

		//check by get and compare response
		private boolean GetHttp() {
			String urlstr = prepareUrl();
			URL url = null;
			String result = "";
			boolean rval = false;
			String checkfor = host.correctAnswer;
			HttpURLConnection urlConnection = null;
			try {
				url = new URL(urlstr);
				urlConnection = (HttpURLConnection) url.openConnection();
				InputStream in = urlConnection.getInputStream();
				InputStreamReader isw = new InputStreamReader(in);
				// Reads the body one character at a time until -1, using the platform default
				// charset.
				int data = isw.read();
				while (data != -1) {
					char current = (char) data;
					data = isw.read();
					result += current;
				}
				result = result.toLowerCase(Locale.getDefault());
				checkfor = checkfor.toLowerCase(Locale.getDefault());
				Log.d("myLogs","RESP: "+result+" =?= "+checkfor);
				if (checkfor.length() > 0) rval = result.contains(checkfor);
			}
			catch(Throwable e) {
				if (urlConnection != null) {
					try {
						urlConnection.disconnect();
					}
					catch(Exception ex) {
					}
				}
				pingResult = "Get request FAIL!";
				return(false);
			}
			finally {
				if (urlConnection != null) {
					try {
						urlConnection.disconnect();
					}
					catch(Exception ex) {
					}
				}
				// Runs after the catch as well. rval is still false there, so the failure text is
				// kept.
				pingResult = rval?"Get request OK!":"Get request FAIL!";
			}
			return(rval);
		}
		
		//check by get head and check code 
		private boolean GetHead() {
			String urlstr = prepareUrl();
			URL url = null;
			boolean rval = true;
			HttpURLConnection urlConnection = null;
			try {
				url = new URL(urlstr);
				urlConnection = (HttpURLConnection) url.openConnection();
				rval = urlConnection.getResponseCode() == 200;
			}
			catch(EOFException e1) {
				if (urlConnection != null) {
					try {
						urlConnection.disconnect();
					}
					catch(Exception ex) {
					}
				}
				pingResult = "Get code 200 OK!";
				return(true);
			}
			catch(Throwable e) {
				if (urlConnection != null) {
					try {
						urlConnection.disconnect();
					}
					catch(Exception ex) {
					}
				}
				// Set before returning so that finally writes the failure text.
				rval = false;
				pingResult = "Get code 200 FAIL!";
				return(false);
			}
			finally {
				if (urlConnection != null) {
					try {
						urlConnection.disconnect();
					}
					catch(Exception ex) {
					}
				}
				pingResult = rval?"Get code 200 OK!":"Get code 200 FAIL!";
			}
			return(rval);
		}
		
	    //check reachability via InetAddress
	    private boolean Ping(boolean getaddr) {
	    	Log.d("myLogs","Ping called for "+hostAddr);
    		boolean reachable = false;
    		setInAddress();
	    	try {
				if (inAddr.isReachable(pingwait * 1000)) {
					reachable = true;
					pingResult = "Response OK!";
					if (getaddr) {
						String ipAddress = inAddr.getHostAddress();
						String hostname = inAddr.getCanonicalHostName();
					}
					Log.d("myLogs","Ping OK for "+hostAddr);
				}
				else {
					pingResult = "No response: Time out.";
					if (getaddr) {
						String ipAddress = inAddr.getHostAddress();
						String hostname = inAddr.getCanonicalHostName();
					}
				}
			} 
	    	catch (IOException e) {
				pingResult = (e.toString());
			}
	    	catch(IllegalArgumentException ia) {
				pingResult = (ia.toString());
	    	}
	    	catch(Exception ex) {
				pingResult = (ex.toString());
	    	}
	    	return(reachable);
	    }
	    
		
	    //ping by shell
	    private boolean PingByShell(boolean rootexec) {
	    	int wait = pingwait;
	    	boolean reachable = false;
	    	Runtime runtime = Runtime.getRuntime();
	    	try 
	    	{ 
	    		String[] command;
	    		if (rootexec) {
	    			// -c2 sends two packets, and -w ends ping after pingwait seconds. Exit code 0
	    			// is read as reachable. su takes one command line, so the address goes in quoted.
	    			command = new String[] { "su", "-c", "ping -c2 -w"+wait+" "+shellQuote(hostAddr) }; //ping out string
	    		}
	    		else {
	    			command = new String[] { "ping", "-c2", "-w"+wait, hostAddr }; //ping out string
	    		}
	    		Process  process = runtime.exec(command);
		    	Log.d("myLogs","PingShell called as "+command.toString());
	    		int exitValue = process.waitFor();
	    		reachable = (exitValue==0); 
	    	} 
	    	catch (InterruptedException ignore) 
	    	{ 
	    		pingResult = (ignore.toString());
	    		return(false);
	    	} 
	    	catch (java.io.IOException e) 
	    	{ 
	    		pingResult = (e.toString());
	    		return(false);
	    	} 
    		if (reachable) {
    			pingResult = "Response OK!";
    		}
    		else {  							    			
    			pingResult = "No response: Time out.";
    		}
	    	Log.d("myLogs","PingShell for "+hostAddr+" - "+pingResult);

	    	return(reachable);
	    }
	    
	    //trace by shell 
	    private boolean TraceByShell(boolean rootexec) {
	    	String pingoutres = "";
	    	int wait = pingwait;
	    	int hop = 1;
	    	boolean reachable = true;
	    	Runtime runtime = Runtime.getRuntime(); 
	    	int exitValue = 0;
	    	do {
	    		pingoutres = "";
	    		try 
	    		{ 
		    		String[] command;
	    			if (rootexec) {
		    			command = new String[] { "su", "-c", "ping -c1 -w"+wait+" -t"+hop+" "+shellQuote(hostAddr) }; //ping out string		    				
		    		}
		    		else {
		    			command = new String[] { "ping", "-c1", "-w"+wait, "-t"+hop, hostAddr }; //ping out string
		    		}
		    	    Log.d("myLogs","TraceByShell called as "+command.toString());
		    	    long start = System.currentTimeMillis();
		    	    Process  process = runtime.exec(command);
		    	    String line = "";
			    	BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()), 1024);
			    	while ((line = reader.readLine()) != null) {
			    		if ((line.contains("From")) || (line.contains("from")))  {
			    			pingoutres += line+"\n";
			    		}
			    	}
			    	reader.close();
			    	long elapsed = System.currentTimeMillis() - start;
		    		exitValue = process.waitFor();
		    		// Exit 0 means this TTL reached the target itself, which ends the loop.
		    		reachable = (exitValue==0 || hop > MAX_TRACE); 
		    		Log.d("myLogs","TraceByShell "+hop+", val: "+exitValue+", :"+pingoutres+" ms: "+elapsed);
			        Intent intent = new Intent("net.cyvotix.networkhostmonitor:traceroute");
			        // -1 marks an in-progress hop line. The final broadcast sends MAX_TRACE
			        // instead.
			        intent.putExtra("traceProgress", -1);
			        intent.putExtra("traceMessage", hop+": "+(pingoutres.isEmpty()?"*":parsePingAnsw(pingoutres)));
			        mContext.sendBroadcast(intent);
	    		} 
	    		catch (InterruptedException ignore) 
	    		{ 
	    			pingResult = (ignore.toString());
	    	    	Log.d("myLogs","TraceByShell FAIL for "+hostAddr+" "+pingResult);
	    			return(false);
	    		} 
	    		catch (java.io.IOException e) 
	    		{ 
	    			pingResult = (e.toString());
	    	    	Log.d("myLogs","TraceByShell FAIL for "+hostAddr+" "+pingResult);
	    			return(false);
	    		}
	    		hop++;
	    	} while ((exitValue != 0 ) && (hop <= MAX_TRACE));
    		if (reachable) {
    			pingResult = "Traceroute done. All ok.";
    		}
    		else {
    			pingResult = "Traceroute done: Timed out.";
    		}
	    	Log.d("myLogs","TraceByShell for "+hostAddr+" - "+pingResult+" returnval = "+exitValue);
	        // Sends the overall result with traceProgress equal to MAX_TRACE, so receivers can
	        // tell the end from a hop line.
	        Intent intent = new Intent("net.cyvotix.networkhostmonitor:traceroute");
	        intent.putExtra("traceProgress", MAX_TRACE);
	        intent.putExtra("traceMessage", pingResult);
	        mContext.sendBroadcast(intent);
	    	return(reachable);
	    }
	}
	
	/**
	 * Maps a TelephonyManager subtype to a short label. Any subtype not listed gives "Unknown".
	 */
	public static String getMobileModeName(int netType) {
		switch (netType) {
		case TelephonyManager.NETWORK_TYPE_1xRTT: return "1xRTT";
		case TelephonyManager.NETWORK_TYPE_CDMA: return "CDMA";
		case TelephonyManager.NETWORK_TYPE_EDGE: return "EDGE";
		case TelephonyManager.NETWORK_TYPE_EHRPD: return "EHRPD";
		case TelephonyManager.NETWORK_TYPE_EVDO_0: return "EvDo-0";
		case TelephonyManager.NETWORK_TYPE_EVDO_A: return "EvDo-A";
		case TelephonyManager.NETWORK_TYPE_EVDO_B: return "EvDo-B";
		case TelephonyManager.NETWORK_TYPE_GPRS: return "GPRS";
		case TelephonyManager.NETWORK_TYPE_HSDPA: return "HSDPA";
		case TelephonyManager.NETWORK_TYPE_HSPA: return "HSPA";
		case TelephonyManager.NETWORK_TYPE_HSPAP: return "HSPAP";
		case TelephonyManager.NETWORK_TYPE_HSUPA: return "HSUPA";
		case TelephonyManager.NETWORK_TYPE_IDEN: return "IDEN";
		case TelephonyManager.NETWORK_TYPE_LTE: return "LTE";
		case TelephonyManager.NETWORK_TYPE_UMTS: return "UMTS";
		}
		return "Unknown";
	}
	
	/**
	 * Returns true for WiFi and for the mobile subtypes listed as fast. Slower or unlisted mobile
	 * subtypes, and all other link types, give false. SetConnectionType calls it only for mobile
	 * links, to choose a timeout of 8 or 10 seconds.
	 */
	public static boolean isConnectionFast(int type, int subType){
	    if(type==ConnectivityManager.TYPE_WIFI){
	        return true;
	    }else if(type==ConnectivityManager.TYPE_MOBILE){
	        switch(subType){
	        case TelephonyManager.NETWORK_TYPE_1xRTT:
	                return false;
	        case TelephonyManager.NETWORK_TYPE_CDMA:
	                return false;
	        case TelephonyManager.NETWORK_TYPE_EDGE:
	                return false;
	        case TelephonyManager.NETWORK_TYPE_EVDO_0:
	                return true;
	        case TelephonyManager.NETWORK_TYPE_EVDO_A:
	                return true;
	        case TelephonyManager.NETWORK_TYPE_GPRS:
	                return false;
	        case TelephonyManager.NETWORK_TYPE_HSDPA:
	                return true;
	        case TelephonyManager.NETWORK_TYPE_HSPA:
	                return true;
	        case TelephonyManager.NETWORK_TYPE_HSUPA:
	                return true;
	        case TelephonyManager.NETWORK_TYPE_UMTS:
	                return true;
	        case TelephonyManager.NETWORK_TYPE_EHRPD:
	                return true;
	        case TelephonyManager.NETWORK_TYPE_EVDO_B:
	                return true;
	        case TelephonyManager.NETWORK_TYPE_HSPAP:
	                return true;
	        case TelephonyManager.NETWORK_TYPE_IDEN:
	                return false;
	        case TelephonyManager.NETWORK_TYPE_LTE:
	                return true;
	        default:
	                return false;
	        }
	    }
	    else{
	        return false;
	    }
	}	
}
