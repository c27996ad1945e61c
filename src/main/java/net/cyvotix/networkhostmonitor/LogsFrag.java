/*
 * Shows one host's log rows from a database cursor and formats each row through LogsCursorAdapter.
 * A long press copies a row's text to the clipboard, and the clear-logs menu item deletes that
 * host's logs after the user confirms. The host id comes in through newInstance arguments and is
 * read by getPosition; the static selHostId mirrors it and is saved in instance state.
 */
package net.cyvotix.networkhostmonitor;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class LogsFrag extends Fragment {
	DBTools db = null;
	private SimpleCursorAdapter mAdapter;
	/**
	 * Static, so every instance shares it; newInstance overwrites it, and saved state restores it
	 * only while it is still 0.
	 */
	private static int selHostId=0;
	private String selHostName;	
	ListView lvLogs;
	ClipboardManager cm;
	ClipData myClip;
	TextView tvInfo;
	Cursor c;
	public static LogsFrag newInstance(int hostID){
		LogsFrag f=new LogsFrag();
		Bundle args = new Bundle();
		selHostId=hostID;
		Log.d("myLogs","LOGS - selHostId="+selHostId);
		args.putInt("selHostId", hostID);
		f.setArguments(args);
		return f;
	}		
	int getPosition(){
		// Host id from the fragment arguments, or 0 if they lack it.
		return getArguments().getInt("selHostId",0);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
		if (savedInstanceState!=null){
			// Restored only if the static field was reset to 0, for example in a new process.
			if (selHostId==0)
				selHostId=savedInstanceState.getInt("selHostId");
		}
	}	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	@Override
	public void onDetach() {
		super.onDetach();
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selHostId",selHostId);
	}
	@Override
	public void onResume() {
		super.onResume();		
		Log.d("myLogs","Logs ON RESUME");
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.logsfrm, null);
		Log.d("myLogs","LOGS onCreateView");
		lvLogs=(ListView)v.findViewById(R.id.lvLogs);
		// The empty-list message is found by its tag and hidden once logs exist.
		tvInfo=(TextView)v.findViewWithTag("togone");
		cm=(ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);			
		lvLogs.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// The row is copied as date, net type, net info and state joined by spaces; net
				// info already starts with a space, so two spaces come before it.
				String rowText=((TextView)view.findViewById(R.id.tvDateTime)).getText().toString()+" ";
				rowText+=((TextView)view.findViewById(R.id.tvNetType)).getText().toString();
				rowText+=" "+((TextView)view.findViewById(R.id.tvNetInfo)).getText().toString();
				rowText+=" "+((TextView)view.findViewById(R.id.tvState)).getText().toString();
				ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setText(rowText);
				return true;
			}			
		});
		InitList();
		return v;
	}
	public void InitList(){
		// The database object is taken from the application once and reused.
		if (db==null){
			db=((NHMApp)getActivity().getApplicationContext()).db;
			Log.d("myLogs","LOGS InitList - DB create");
		}
		selHostName=db.getHostURL(getPosition());
		c=db.getHostLogs(getPosition());
		// Only hidden here, so a null or empty cursor leaves the empty message visible.
		if (c!=null && c.getCount()>0)
			tvInfo.setVisibility(View.GONE);
		// передаем курсор под управление активити
		getActivity().startManagingCursor(c);		
		// формируем столбцы сопоставления
		String[] from = new String[] { "datetime","connecttype","state","connectname","state"};
		// создаем адаптер и настраиваем его
		mAdapter = new LogsCursorAdapter(getActivity(), 
				R.layout.logitem, c, from, new int[] 
		{ R.id.tvDateTime,R.id.tvNetType,R.id.ivStateImg,R.id.tvNetInfo,R.id.tvState});
		// присваиваем адаптер списку
		lvLogs.setAdapter(mAdapter);
		Log.d("myLogs","LOGS InitList setAdapter ok");
	}	
	/**
	 * Конвертация времени из UTC
	 * 
	 * @param utcTime - строка даты в формате like this - "yyyy-MM-dd HH:mm:ss"
	 * @return строка локального времени или null при ошибке разбора
	 */
	public static String ConvertUTC2Local(String utcTime)
	{
		// Parses the string as UTC and formats it again with the same pattern in the default zone;
		// for example, 12:00:00 UTC becomes 15:00:00 in a UTC+3 zone, and unparsable text gives
		// null.
		Date myDate = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault());
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			myDate = formatter.parse(utcTime);
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}		
		formatter.setTimeZone(TimeZone.getDefault());
		return formatter.format(myDate);
	}
	/**
	 * Acts as its own ViewBinder, but setViewValue always returns false, so default binding runs
	 * and calls the setViewText and setViewImage overrides below.
	 */
	static class LogsCursorAdapter extends SimpleCursorAdapter implements SimpleCursorAdapter.ViewBinder {
		public LogsCursorAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to) {
			super(context, layout, c, from, to);
			setViewBinder(this);			
		}
		@Override
		public void setViewText(TextView v, String text) {
			// форматирование сетевой информации и состояния
			if (v.getId()==R.id.tvNetInfo){
				// Empty or "WiFi" becomes " (Wi-Fi)"; any other value is wrapped with a leading
				// space, so "mobile" becomes " (mobile)".
				if (text.equalsIgnoreCase("WiFi") || text.length()==0)
					text=" (Wi-Fi)";
				else text=" ("+text+")";
			}
			if (v.getId()==R.id.tvNetType){
				// Net type and state columns must hold integers; Integer.parseInt throws on
				// anything else.
				text=NetTools.getConnName(Integer.parseInt(text)); 
			}
			if (v.getId()==R.id.tvState){
				text=NetTools.getStateString(Integer.parseInt(text));
			}
			super.setViewText(v, text);				
		}
		@Override
		public void setViewImage(ImageView v, String value) {
			// State 1, 2 and 3 get green, red and yellow, and any other value gets gray; the row
			// background is tinted only when Main.colorize is set, and the parent view must be a
			// LinearLayout.
			int state=Integer.parseInt(value);
			LinearLayout ll=(LinearLayout)v.getParent();
			// 1 - доступен, 2 - ошибка, 3 - предупреждение
			switch (state){
			case 1:
				if (Main.colorize)
					ll.setBackgroundColor(HostListFrag.clGreenLight);
				v.setBackgroundColor(HostListFrag.clGreenDark);
				v.setImageResource(R.drawable.ic_good);
				break;
			case 2:
				if (Main.colorize)
					ll.setBackgroundColor(HostListFrag.clRedLight);
				v.setBackgroundColor(HostListFrag.clRedDark);
				v.setImageResource(R.drawable.ic_err);
				break;
			case 3:
				if (Main.colorize)
					ll.setBackgroundColor(HostListFrag.clYellowLight);
				v.setBackgroundColor(HostListFrag.clYellowDark);
				v.setImageResource(R.drawable.ic_warn);
				break;
			default:
				if (Main.colorize)
					ll.setBackgroundColor(HostListFrag.clGrayLight);
				v.setBackgroundColor(HostListFrag.clGrayDark);
				v.setImageResource(R.drawable.ic_none);
				break;
			}			
		}
		@Override
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
			return false;
		}
	}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		   inflater.inflate(R.menu.logsmenu, menu);
		   super.onCreateOptionsMenu(menu, inflater);
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (db != null) {
			Log.d("myLogs","LOGS onDestroyView - DB close");		
		}
	}
	@Override
	public void onDestroyOptionsMenu() {
		super.onDestroyOptionsMenu();
		Log.d("myLogs","onDestroyOptionsMenu - Logs frag");		
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()){
		case R.id.action_clearlogs:
			deleteLogs();
			break;
		}
		// Passed on to super even after the clear action has been handled.
		return super.onOptionsItemSelected(item);
	}
	/**
	 * Удаление логов для текущего хоста с запросом подтверждения
	 */
	private void deleteLogs(){
		AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
		ab.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Deletes on confirm; the list is emptied and the empty message shown only when at
				// least one row was removed.
				int dl = db.deleteLogsForHost(getPosition());
				Log.d("myLogs", "OK pressed, deleted logs: "+dl);
				if (dl>0){
					lvLogs.setAdapter(null);
					tvInfo.setVisibility(View.VISIBLE);
				}
			}
		});
		ab.setNegativeButton(android.R.string.cancel, null);
		ab.setTitle(R.string.app_name);
		// selHostName is filled in InitList, so the prompt names the host being shown.
		ab.setMessage(getString(R.string.dodellogs)+" "+selHostName+"?");
		ab.create().show();		
	}	
}
