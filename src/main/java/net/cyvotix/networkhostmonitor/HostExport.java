/*
 * Lists every stored host with a checkbox and writes the checked ones as an XML file under a
 * chosen directory on external storage. It then asks the media scanner to index the file, and can
 * open an email chooser with the file attached. The directory and the mail checkbox are read from
 * Main.sp on create and saved back on destroy. The click handler calls setDirname before saveEFile
 * because the file path is built from the static dirname.
 */
package net.cyvotix.networkhostmonitor;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class HostExport extends ExportActivity {
	DBTools db;
	/**
	 * Map key for the address shown in each list row.
	 */
	final String ATTRIBUTE_NAME_URL = "hosturl";
	/**
	 * Map key for the full Host object that export reads back.
	 */
	final String ATTRIBUTE_NAME_DATA = "hostdata";
	public static final String DIRNAME2 = "dirname2";

	SimpleAdapter sAdapter;
	ArrayList<Map<String, Object>> hosts;
	Map<String, Object> m;
	ListView lvForExport;
	/**
	 * Fixed name, so each export replaces the previous file in the same directory.
	 */
	public static String filename="exported_hosts.xml";
	private static final String SENDMAIL2="sendmail2";
	CheckBox cbMail;

	private static String xmlText(String value){
		// Escapes markup characters, so "a<b" is written as "a&lt;b".
		return TextUtils.htmlEncode(String.valueOf(value));
	}

	public static int str2int(String str){
		if(TextUtils.isEmpty(str)) str="0";
		int tmp;
		try{
		tmp=Integer.parseInt(str);
		} catch (NumberFormatException e){
		tmp=0;	}
		return tmp;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hostexport);
		// request permission for Android 6.0
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Before API 23 the permission is granted at install, so no request is made there.
			makeRequest();
		}

		// The current static dirname, "Download" at first, is the fallback when nothing is saved.
		dirname=Main.sp.getString(DIRNAME2, dirname);
		etPath=(EditText)findViewById(R.id.etPath);
		etPath.setText(dirname);

		cbMail=(CheckBox)findViewById(R.id.cbMail);
		cbMail.setChecked(Main.sp.getBoolean(SENDMAIL2, false));

		hosts = new ArrayList<Map<String, Object>>();
		db=((NHMApp)getApplicationContext()).db;

        Cursor cursor=db.getAllHosts();
		// With an empty cursor moveToFirst is false and the list stays empty. Each row becomes a
		// Host whose constructor id of 0 is replaced by the row's own ID.
		if (cursor.moveToFirst())
			do{
				m=new HashMap<String, Object>();
				Host h=new Host(0);
				h.assignDBValues(cursor);
				m.put(ATTRIBUTE_NAME_URL, h.hostAddr);
				m.put(ATTRIBUTE_NAME_DATA, h);
				hosts.add(m);
			}while(cursor.moveToNext());
		cursor.close();
		// Only the address is bound to the row text; the Host entry is carried along for export.
		String[] from = {ATTRIBUTE_NAME_URL};
		int[] to = {android.R.id.text1};

		sAdapter = new SimpleAdapter(this, hosts,
				android.R.layout.simple_list_item_multiple_choice,
				from, to);
		
		lvForExport = (ListView) findViewById(R.id.lvForExport);
		lvForExport.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		lvForExport.setAdapter(sAdapter); 
	}

    @Override
	public void onDestroy(){
		SharedPreferences.Editor savedProp=Main.sp.edit();
		// Runs setDirname again, so the saved directory is the normalized text of the field as it
		// is now.
		savedProp.putBoolean(SENDMAIL2, cbMail.isChecked());
		Log.d("myLogs", "DESTROY!");
		setDirname();
		savedProp.putString(DIRNAME2, dirname);
		savedProp.commit();
		super.onDestroy();
	}

	public void onCheckAllClick(View v){	
		// Checks every row; nothing here unchecks them.
		for(int i=0; i<lvForExport.getCount(); i++) lvForExport.setItemChecked(i,true);
	}

	public void onExportClick(View v){
		Log.d("myLogs", "EXPORT CLICK!");
		// Must run before saveEFile, which builds its path from dirname.
		setDirname();
		Log.d("myLogs", "DIRNAME SET!");
		boolean res=saveEFile();
		if (res){Log.d("myLogs", "SAVEFILE OK!");}
		else return;
		if(cbMail.isChecked()){
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("text/plain");
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name)+" hosts list");
			// Rebuilt the same way saveEFile builds its path, so the attachment points at the file
			// just written.
			String fullPath=Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+dirname+"/"+filename;
			Uri uri= Uri.fromFile(new File(fullPath));
	    	emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
			emailIntent.putExtra(Intent.EXTRA_TEXT, new Date().toString());
			// The recipient is left empty for the user to fill in.
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
			this.startActivity(Intent.createChooser(emailIntent, "Send email..."));
		}
	}

    @SuppressLint("DefaultLocale")
	private boolean saveEFile() {
    	Log.d("myLogs", "SAVING!...");
		// When LogExport.checkSD reports false, a toast is shown and nothing is written.
		if (!LogExport.checkSD()) {Toast.makeText(this, getString(R.string.sderror), Toast.LENGTH_LONG).show(); return false;}
		String path=Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+dirname;
		File sdPath = new File(path);
		Log.d("myLogs", "fullpath now is: "+ path);
		// mkdirs returns false when the directory already exists, hence the isDirectory test. If
		// both fail only the log line is skipped, and opening the writer then throws, which leads
		// to a false return.
		if(sdPath.mkdirs() || sdPath.isDirectory())
			Log.d("myLogs", "Dir ok: "+sdPath.toString());
		File sdFile = new File(sdPath, filename);
		Log.d("myLogs", "SD file path: "+sdFile.toString());
		try {
			// открываем поток для записи
			BufferedWriter bw = new BufferedWriter(new FileWriter(sdFile));
			// пишем данные
			bw.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
			// The root element carries the value from GetAppCode as an appversion attribute.
			bw.write("<data appversion=\""+ ((NHMApp) getApplicationContext()).GetAppCode() +"\">\n");
			Host h;
			int exportedcount=0;
			// The sparse array can keep rows that were checked and then unchecked, with the value
			// false. After checking rows 0 and 2 and unchecking row 0, it holds {0:false, 2:true};
			// only row 2 is written and the count is 1.
			SparseBooleanArray sbArray = lvForExport.getCheckedItemPositions();
			for (int i = 0; i < sbArray.size(); i++) {
				int key = sbArray.keyAt(i);

				if (sbArray.get(key)){
					m=hosts.get(key);
					Log.d("myLogs", "i: "+i+" key "+key);
					h=(Host)m.get(ATTRIBUTE_NAME_DATA);
					Log.d("myLogs", "i: "+i+" "+h.hostAddr+" "+h.saveLogs+" "+h.checkType);
					// Element names are the lowercase Host keys so that setProp can read them
					// back. Text fields are escaped, numbers and booleans are written as they are,
					// and active is derived as checkType greater than 0.
					bw.write("\t<host>\n"+"\t\t<"+Host.H_URL.toLowerCase()+">"+xmlText(h.hostAddr)+"</"+Host.H_URL.toLowerCase()+">\n"
							+"\t\t<"+Host.H_URLEXT.toLowerCase()+">"+xmlText(h.customURL)+"</"+Host.H_URLEXT.toLowerCase()+">\n"
							+"\t\t<"+Host.H_DESCR.toLowerCase()+">"+xmlText(h.hostName)+"</"+Host.H_DESCR.toLowerCase()+">\n"
							+"\t\t<"+Host.H_SERVTYPE.toLowerCase()+">"+h.checkType+"</"+Host.H_SERVTYPE.toLowerCase()+">\n"
							+"\t\t<"+Host.H_INTERVAL.toLowerCase()+">"+h.checkInterval+"</"+Host.H_INTERVAL.toLowerCase()+">\n"
							+"\t\t<"+Host.H_SAVELOG.toLowerCase()+">"+h.saveLogs+"</"+Host.H_SAVELOG.toLowerCase()+">\n"
							+"\t\t<"+Host.H_ACTIVE.toLowerCase()+">"+(h.checkType>0)+"</"+Host.H_ACTIVE.toLowerCase()+">\n"
							+"\t\t<"+Host.H_RIGHTS.toLowerCase()+">"+xmlText(h.correctAnswer)+"</"+Host.H_RIGHTS.toLowerCase()+">\n"
							+"\t\t<"+Host.H_LOGIN.toLowerCase()+">"+xmlText(h.login)+"</"+Host.H_LOGIN.toLowerCase()+">\n"
							+"\t\t<"+Host.H_PASS.toLowerCase()+">"+xmlText(h.password)+"</"+Host.H_PASS.toLowerCase()+">\n"
							+"\t\t<"+Host.H_PORT.toLowerCase()+">"+h.port+"</"+Host.H_PORT.toLowerCase()+">\n"
							+"\t\t<"+Host.H_PRIORITY.toLowerCase()+">"+h.hostPriority+"</"+Host.H_PRIORITY.toLowerCase()+">\n"
							+"\t\t<"+Host.H_ORDERID.toLowerCase()+">"+h.orderId+"</"+Host.H_ORDERID.toLowerCase()+">\n"
							+"\t</host>\n");
					exportedcount++;
				}
			}
			// Written even when no row is checked, leaving an empty data element and a toast
			// showing 0.
			bw.write("</data>\n");

			// закрываем поток
			bw.close();
			// The file is closed before it is scanned, so the indexed file is complete.
			mediaScan(sdPath.toString()+"/"+filename);
			Log.d("myLogs", "Scanning path: "+sdPath.toString()+"/"+filename);
			Toast.makeText(this, getString(R.string.exportcomplete)+" "+exportedcount, Toast.LENGTH_LONG).show();
			// Closes the screen after a successful export; onDestroy then saves the settings.
			finish();
			return true;
        } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
        } catch (IOException e) {
                e.printStackTrace();
                return false;
        }
	}
}
