/*
 * Lets the user export the stored host logs to delimited text files on external storage. onCreate
 * restores every option from Main.sp, and onDestroy saves them back under the same keys. The
 * export button starts a worker thread that writes one file per active host, or one combined file,
 * and records each path in files. If ZIP is checked, it then packs them into all.zip and can open
 * a mail chooser. The worker leaves its result text in msgtoshow, which a Handler shows as a
 * toast, and then the activity finishes.
 */
package net.cyvotix.networkhostmonitor;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LogExport extends ExportActivity {
	Spinner spExpFormat,spGrouping;
	CheckBox cbZIP,cbMail,cbWinLines,cbHeaders;
	DBTools db;
	ProgressDialog pd;
	protected Handler handler;
	/**
	 * Set by the worker thread and read by the handler; a toast appears only if it is longer than
	 * one character, so an empty string means nothing is reported.
	 */
	protected String msgtoshow;

	public static final String DIRNAME = "dirname";
	/**
	 * Preference keys under which onDestroy stores each option and onCreate reads it back; DIRNAME
	 * is public.
	 */
	private static final String EXPFMT = "expfmt";
	private static final String GROUPBY = "groupby";
	private static final String TOZIP = "tozip";
	private static final String SENDMAIL = "sendmail";
	private static final String WINBL = "winbl";
	private static final String HEADERS = "headers";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.logexport);
		// makeRequest is called only on API 23 (Android 6.0) and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {		
			   makeRequest();
		}	
			
		spExpFormat=(Spinner)findViewById(R.id.spExpFormat);
		spExpFormat.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
		spGrouping=(Spinner)findViewById(R.id.spGrouping);
		cbZIP=(CheckBox)findViewById(R.id.cbZIP);
		cbMail=(CheckBox)findViewById(R.id.cbMail);
		cbZIP.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Mail is sent only from zip(), which runs only when ZIP is checked, so turning
				// ZIP off also clears and locks the mail box.
				if (!isChecked){
					cbMail.setChecked(false);
					cbMail.setEnabled(false);
				}else
					cbMail.setEnabled(true);
			}
		});
		cbWinLines=(CheckBox)findViewById(R.id.cbWinLines);
		cbHeaders=(CheckBox)findViewById(R.id.cbAddHeaders);
		etPath=(EditText)findViewById(R.id.etPath);
		etPath.setHint("subdir in "+ Environment.getExternalStorageDirectory().toString());
		dirname=Main.sp.getString(DIRNAME,dirname);		
		cbMail.setChecked(Main.sp.getBoolean(SENDMAIL,false));
		cbZIP.setChecked(Main.sp.getBoolean(TOZIP,false));
		// The listener fires only when the checked state changes, so the mail box's enabled state
		// is set here as well.
		cbMail.setEnabled(cbZIP.isChecked());
		spExpFormat.setSelection(Main.sp.getInt(EXPFMT, 0));
		spGrouping.setSelection(Main.sp.getInt(GROUPBY, 0));
		etPath.setText(dirname);
		cbWinLines.setChecked(Main.sp.getBoolean(WINBL, false));	
		cbHeaders.setChecked(Main.sp.getBoolean(HEADERS, false));
	}
	@Override
	public void onDestroy() {		
		SharedPreferences.Editor edit=Main.sp.edit();
		edit.putBoolean(SENDMAIL, cbMail.isChecked());
		edit.putBoolean(TOZIP, cbZIP.isChecked());
		edit.putBoolean(WINBL,cbWinLines.isChecked());
		edit.putBoolean(HEADERS,cbHeaders.isChecked());
		edit.putInt(EXPFMT, spExpFormat.getSelectedItemPosition());
		edit.putInt(GROUPBY, spGrouping.getSelectedItemPosition());
		setDirname();
		edit.putString(DIRNAME, dirname);
		edit.commit();
		super.onDestroy();
	}
	/**
	 * Обработчик кнопки экспорта логов
	 * 
	 * @param v
	 */
	public void exportLogs(View v){		
		// Created on the UI thread, so the toast runs there even though the message is sent from
		// the worker; arg1 == 1 marks a message that has text to show.
		handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
            	if (msg.arg1==1)
            		Toast.makeText(getApplicationContext(),msgtoshow, Toast.LENGTH_SHORT).show();
                return false;
            }
        }	);
		Thread tt = new Thread(new Runnable() {
			@Override
			public void run() {
				// Reset first so text from an earlier run is never shown again.
				msgtoshow="";
				exportLogsProc();
				pd.dismiss();
				if (msgtoshow.length()>1){
					Message mm = new Message();
					mm.arg1 = 1;
					handler.sendMessage(mm);
				}
				// The activity closes after every export, whether it worked or not.
				finish();
			}		
		});
		pd=new ProgressDialog(this);
		pd.setTitle(getString(R.string.export));
		pd.setMessage(getString(R.string.progress));
		pd.show();			
		tt.start();					
	}
	/**
	 * Full paths written by exportLogsProc and read by zip; an entry is null when writeLog failed.
	 */
	private String [] files;
	/**
	 * Процесс экспорта логов
	 */
	private void exportLogsProc(){
		if (!checkSD()) {
			msgtoshow=getString(R.string.sderror);			
			return;
		}
		db=((NHMApp)getApplicationContext()).db;
		setDirname();
		// Position 0 writes one file per active host, named after hostAddr, with the host id from
		// column 0; position 1 writes a single hostslog file with mode -2 (host first), and
		// position 2 uses mode -1 (date first).
		switch (spGrouping.getSelectedItemPosition()){
		case 0:
			Cursor cur=db.getActiveHosts();
			// Sized to the cursor count, so with no active hosts the array is empty and neither
			// zip nor the done message happens.
			files=new String[cur.getCount()];
			int i=0;
			if (cur.moveToFirst()){
				do{
					files[i++]=writeLog(cur.getString(cur.getColumnIndex("hostAddr")), cur.getInt(0));
				}while (cur.moveToNext());				
			}
			cur.close();
			break;
		case 1:
			files=new String[1];
			files[0]=writeLog("hostslog",-2);
			break;
		case 2:
			files=new String[1];
			files[0]=writeLog("hostslog",-1);
			break;
		}
		// Success is judged by the first path only; an empty array or a null first path leaves
		// msgtoshow empty and skips zipping.
		if (files.length>0 && files[0]!=null){			
			if (cbZIP.isChecked()){
				// For example, dirname "nhm" gives <external storage>/nhm/all.zip, next to the log
				// files.
				String zipfile=Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+dirname+"/all.zip";
				zip(zipfile);
				//отправим архив на медиасканирование
				mediaScan(zipfile);				
			}
			msgtoshow=getString(R.string.expdone);
		}
	}
	/**
	 * Записываем лог-файл хоста или общий список логов (в зависимости от groupby):
	 * 		-1: все логи в одном списке, сначала дата;
	 * 		-2: все логи в одном списке, сначала хост;
	 * 		id хоста: список логов конкретного хоста
	 * 
	 * @param hostaddr - имя файла (без расширения) хоста или общего списка логов
	 * @param groupby - id хоста или режим группировки (-1, -2)
	 * @return полный путь записанного файла или null при ошибке
	 */
	private String writeLog(String hostaddr,int groupby){
		
		String lineEnd="";
		String cdlm=null;
		String edlm=null;
		String fname=hostaddr;
		String dir=Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+dirname;
		File dirp=new File(dir);
		if (!dirp.mkdirs()){
			dirp.isDirectory();
		}
		switch(spExpFormat.getSelectedItemPosition()){
		case 0:
			cdlm="\t"; edlm="\t";
			fname=fname+".txt";
			break;
		case 1:
			cdlm=";"; edlm=";";
			fname=fname+".csv";
			break;
		case 2:
			cdlm=","; edlm=",";
			fname=fname+".csv";
			break;			
		}
		// CRLF when Windows line ends are checked, else LF; this applies to the header and to
		// every row.
		if (cbWinLines.isChecked()) lineEnd="\r\n";
		else lineEnd="\n";
		File logf=new File(dirp,fname);
		Log.d("myLogs", "SD card path: "+dirp.getAbsolutePath());
		Cursor c=db.getHostLogs(groupby);
		try {
			BufferedWriter bw=new BufferedWriter(new FileWriter(logf));
			String header1="";
			if (cbHeaders.isChecked()){
				// A positive groupby is a host id; with groupby 0 none of the branches match, so
				// no header and no rows are written.
				if (groupby>0)
					header1="DATETIME"+cdlm+"STATE"+cdlm+"NETWORK"+lineEnd;	
				else if (groupby==-1)
					header1="DATETIME"+cdlm+"HOST"+cdlm+"STATE"+cdlm+"NETWORK"+lineEnd;
				else if (groupby==-2)
					header1="HOST"+cdlm+"DATETIME"+cdlm+"STATE"+cdlm+"NETWORK"+lineEnd;
				bw.write(header1);
			}
			if (c.moveToFirst()){
				do{
					// Column 2 comes first in per-host and date-first rows and column 6 leads in
					// host-first rows; for example, mode -1, tab format and state 1 give
					// "<col2>\t<col6>\tOK\t<col5>\n".
					if (groupby>0)
						bw.write(c.getString(2)+cdlm+getState(c.getInt(3))+edlm+c.getString(5)+lineEnd);
					else if (groupby==-1)
						bw.write(c.getString(2)+cdlm+c.getString(6)+edlm+getState(c.getInt(3))+edlm+c.getString(5)+lineEnd);
					else if (groupby==-2)
						bw.write(c.getString(6)+cdlm+c.getString(2)+edlm+getState(c.getInt(3))+edlm+c.getString(5)+lineEnd);						
				}while (c.moveToNext());				
			}
			bw.close();
			// Scanned only after close, so the media scanner sees the complete file.
			mediaScan(dirp.toString()+"/"+fname);
		} catch (FileNotFoundException e) {
			// Either I/O failure gives null, which the caller counts as a failed write; the
			// finally block still closes the cursor.
			return null;	
		} catch (IOException e) {
			return null;
		} finally {
			c.close();
		}
		return logf.getAbsolutePath();
	}	
	/**
	 * Chunk size for both the input buffer and each read into the zip.
	 */
	private static final int BUFFER = 2048;
	/**
	 * Упаковываем файлы в архив и при необходимости открываем почтового агента
	 * 
	 * @param zipFileName - имя файла архива, куда запаковать все файлы логов
	 */
	public void zip(String zipFileName) {
		try 
		{
			BufferedInputStream origin = null;
			File f=new File(zipFileName);
			Log.d("myLogs", zipFileName+"="+f.isFile());			
			// Any earlier archive is removed before the new one is written.
			if (f.isFile()) f.delete();
			Log.d("myLogs", zipFileName+"="+f.isFile());			
			FileOutputStream dest = new FileOutputStream(zipFileName);
			ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
	
			byte data[] = new byte[BUFFER];
			for (int i = 0; i < files.length; i++) {
				Log.d("myLogs", "Adding: " + files[i]);				
				FileInputStream fi = new FileInputStream(files[i]);
				origin = new BufferedInputStream(fi, BUFFER);
				// The entry name is only the file name after the last slash, so the archive is
				// flat.
				ZipEntry entry = new ZipEntry(files[i].substring(files[i].lastIndexOf("/") + 1));
				out.putNextEntry(entry);
				int count;
				while ((count = origin.read(data, 0, BUFFER)) != -1) {
					out.write(data, 0, count);
				}
				origin.close();
			}
			out.close();

			// The chooser gets the archive as a file Uri, a subject of the app name plus " Logs",
			// and the current time as the body.
			if (cbMail.isChecked()){
				//напишем письмо с логами
				  Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);    
	                emailIntent.setType("text/plain");
	                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name)+" Logs");
	                emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(f));
	                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, (new Date()).toString());
	                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{""});
	                startActivity(Intent.createChooser(emailIntent, "Send email..."));
			}
		} catch (Exception e) {
			e.printStackTrace();

		}
	}
	/**
	 * Проверим SDcard
	 */
	public static Boolean checkSD(){
			String state = Environment.getExternalStorageState();
			// Only MEDIA_MOUNTED passes, so read-only or missing storage fails.
			if (!state.equals(Environment.MEDIA_MOUNTED)){
				Log.d("myLogs", "SD card fail: "+Environment.getExternalStorageState());
				return false;
			}
			return true;
	}
	public void cancelExport(View view){
		finish();
	}
	/**
	 * Maps state 1 to OK and 2 to ERR; any other value gives N/A.
	 */
	public String getState(int stateid) {
		String state="";
		switch (stateid){
		case 1:
			state="OK";
			break;
		case 2:
			state="ERR";
			break;
		default:
			state="N/A";
			break;
		}
		return state;
	}
}
