package net.cyvotix.networkhostmonitor;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Traceroute: checks the address as a host of type ST_TRACE and lists the hops that NetTools
 * broadcasts.
 */
public class TraceFrag extends Fragment implements View.OnClickListener {
	EditText etTraceAddr;
	TextView tvTrace;
	BroadcastReceiver br;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.tracefrm, container, false);
		etTraceAddr = (EditText) v.findViewById(R.id.etTraceAddr);
		tvTrace = (TextView) v.findViewById(R.id.tvTrace);
		v.findViewById(R.id.btnTrace).setOnClickListener(this);
		br = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				tvTrace.append(intent.getStringExtra("traceMessage") + "\n");
			}
		};
		getActivity().registerReceiver(br, new IntentFilter("net.cyvotix.networkhostmonitor:traceroute"));
		return v;
	}

	@Override
	public void onDestroyView() {
		getActivity().unregisterReceiver(br);
		super.onDestroyView();
	}

	@Override
	public void onClick(View v) {
		hideSoftwareKeyboard(etTraceAddr, getActivity());
		tvTrace.setText("");
		final Host host = new Host(-1);
		host.hostAddr = etTraceAddr.getText().toString().trim();
		host.checkType = NetTools.ST_TRACE;
		final NetTools nt = new NetTools(null, getActivity().getApplicationContext());
		nt.rootcmd = Main.rootcmd;
		new Thread(new Runnable() {
			@Override
			public void run() {
				nt.PingAnyHelper(nt.GetNewHelper(host), host);
			}
		}).start();
	}

	public static void hideSoftwareKeyboard(EditText editText, Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}
}
