/*
 * Shows an editable form for one monitored host, loading the record whose id sits in the static
 * selHostId from the app's DBTools and writing it back through fillHostByUI and saveHost. A
 * spinner listener shows or hides the login, password, port, extra URL and expected-answer fields
 * according to the selected check type. A quick check runs checkHost on a background thread, which
 * reports back only by broadcast to a receiver that puts the message into tvResult and dismisses a
 * progress dialog. The static selHostId is shared by every instance: newInstance sets it,
 * closeHostProc resets it to 0, and the options menu reads it to decide which actions exist.
 */
package net.cyvotix.networkhostmonitor;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

public class HostFrag extends Fragment implements View.OnClickListener {
    private DBTools db = null;
    public EditText etHostName;
    public EditText etHostDescr;
    public EditText etRightAnswer;
    public EditText etLogin;
    public EditText etPass;
    public EditText etPort;
    public Button btnSave;
    public Button btnCancel;
    public Button btnCheckNow;
    public TextView tvResult;
    public TextView tvLogin;
    public TextView tvPass;
    public TextView tvPort;
    public Host host;
    public Spinner spnService;
    public int checktype;
    public Switch swSaveHistory;

    public Switch swHostActive;
    public EditText etExtraUrl;
    public String url;
    /**
     * Per-instance copy of selHostId taken in onCreateView; fillHostByUI writes it into hostID,
     * and saveHost replaces it with the id that db.saveHost returns, so a later fill carries that
     * id.
     */
    private long selLiveHostId;
    /**
     * Static, so it outlives any single fragment; -1 before newInstance runs, 0 after
     * closeHostProc, and any value below 1 counts as a host not yet stored (see
     * onPrepareOptionsMenu).
     */
    private static int selHostId = -1;
    public LinearLayout lPos;
    public EditText etOrderPos;
    public Button btnInc;
    public Button btnDec;
    /**
     * Created and registered at most once per fragment, on the first quick check, and unregistered
     * in onDestroy.
     */
    BroadcastReceiver br;

    ProgressDialog pd;

    /**
     * Stores the id twice: in the static field, which onCreateView reads, and in the arguments
     * bundle, which only getPosition reads.
     */
    public static HostFrag newInstance(int selHostId) {
        HostFrag myFragment = new HostFrag();
        Bundle args = new Bundle();
        HostFrag.selHostId = selHostId;
        args.putInt("selHostId", selHostId);

        myFragment.setArguments(args);

        return myFragment;
    }

    int getPosition() {
        // Falls back to 0 when the arguments carry no "selHostId" key.
        return getArguments().getInt("selHostId", 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // The saved value is restored only when the static field was reset to 0 by
            // closeHostProc; otherwise the value still held in memory wins over the saved state.
            if (selHostId == 0) selHostId = savedInstanceState.getInt("selHostId");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // br stays null unless runQuickCheck ran, so a form that never ran a check has nothing to
        // unregister.
        if (br != null) getActivity().unregisterReceiver(br);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle saveInst) {
        super.onSaveInstanceState(saveInst);
        saveInst.putInt("selHostId", selHostId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.hostfrm, container, false);
        // The database handle lives on the application object and is fetched once, then reused if
        // the view is recreated.
        if (db == null) db = ((NHMApp) getActivity().getApplicationContext()).db;
        selLiveHostId = selHostId;

        Log.d("myLogs", "Try to fill host No: " + selHostId);
        host = db.getHostById(selHostId);
        etHostName = (EditText) v.findViewById(R.id.etHostName);
        etHostDescr = (EditText) v.findViewById(R.id.etHostDescr);
        spnService = (Spinner) v.findViewById(R.id.spnService);
        etExtraUrl = (EditText) v.findViewById(R.id.etExtraUrl);

        btnSave = (Button) v.findViewById(R.id.btnSave);
        btnCancel = (Button) v.findViewById(R.id.btnCancel);
        btnCheckNow = (Button) v.findViewById(R.id.btnCheckNow);
        etRightAnswer = (EditText) v.findViewById(R.id.etRightAnswer);
        tvResult = (TextView) v.findViewById(R.id.tvResult);
        etLogin = (EditText) v.findViewById(R.id.etLogin);
        tvLogin = (TextView) v.findViewById(R.id.tvLogin);
        etPass = (EditText) v.findViewById(R.id.etPass);
        tvPass = (TextView) v.findViewById(R.id.tvPass);
        etPort = (EditText) v.findViewById(R.id.etPort);
        tvPort = (TextView) v.findViewById(R.id.tvPort);
        lPos = (LinearLayout) v.findViewById(R.id.lPos);
        etOrderPos = (EditText) v.findViewById(R.id.etOrderPos);
        btnInc = (Button) v.findViewById(R.id.btnInc);
        btnDec = (Button) v.findViewById(R.id.btnDec);
        // The order-position row with its +/- buttons is shown only while the list is sorted with
        // Main.sortby equal to 3.
        if (Main.sortby != 3) lPos.setVisibility(LinearLayout.GONE);
        else lPos.setVisibility(LinearLayout.VISIBLE);

        swHostActive = (Switch) v.findViewById(R.id.swHostActive);
        btnSave.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        btnCheckNow.setOnClickListener(this);
        btnInc.setOnClickListener(this);
        btnDec.setOnClickListener(this);

        final TextView tvExtraUrl = (TextView) v.findViewById(R.id.tvExtraUrl);
        final TextView tvRightAnswer = (TextView) v.findViewById(R.id.tvRightAnswer);
        swSaveHistory = (Switch) v.findViewById(R.id.swSaveHistory);

        if (host != null) {

            etHostName.setText(host.hostAddr);
            etHostDescr.setText(host.hostName);

            // Spinner positions are check types minus one, so a stored checkType of 1 selects
            // position 0.
            spnService.setSelection(checkTypeToPosition(host.checkType));
            etExtraUrl.setText(host.customURL);


            swSaveHistory.setChecked(host.saveLogs);
            etRightAnswer.setText(host.correctAnswer);
            etLogin.setText(host.login);
            etPass.setText(host.password);
            etPort.setText(host.port + "");
            // Any hostPriority above 0 shows as active; fillHostByUI writes back exactly 1 or 0.
            swHostActive.setChecked(host.hostPriority > 0);
            etOrderPos.setText(host.orderId + "");
        }


        // The three blocks run in order and the later ones can undo the first: for type 5 the
        // first block hides the extra URL, but the third shows it again. Result per type: 3 shows
        // extra URL and expected answer; 4 shows extra URL; 5 shows login, password, port and
        // extra URL; 6 shows port only; 1 and 2 show none of them.
        spnService.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                int checktypeid = positionToCheckType(position);

                if (checktypeid == 5) {
                    etLogin.setVisibility(View.VISIBLE);
                    tvLogin.setVisibility(View.VISIBLE);
                    etPass.setVisibility(View.VISIBLE);
                    tvPass.setVisibility(View.VISIBLE);
                    etExtraUrl.setVisibility(View.GONE);
                    tvExtraUrl.setVisibility(View.GONE);
                } else {
                    etLogin.setVisibility(View.GONE);
                    tvLogin.setVisibility(View.GONE);
                    etPass.setVisibility(View.GONE);
                    tvPass.setVisibility(View.GONE);
                }
                if (checktypeid == 5 || checktypeid == 6) {
                    tvPort.setVisibility(View.VISIBLE);
                    etPort.setVisibility(View.VISIBLE);
                } else {
                    // The port label stays INVISIBLE and keeps its space in the layout, while the
                    // port field is removed with GONE.
                    tvPort.setVisibility(View.INVISIBLE);
                    etPort.setVisibility(View.GONE);
                }
                if (checktypeid > 2 && checktypeid < 6) {
                    etExtraUrl.setVisibility(View.VISIBLE);
                    tvExtraUrl.setVisibility(View.VISIBLE);
                    if (checktypeid == 3) {
                        etRightAnswer.setVisibility(View.VISIBLE);
                        tvRightAnswer.setVisibility(View.VISIBLE);
                    } else {
                        etRightAnswer.setVisibility(View.GONE);
                        tvRightAnswer.setVisibility(View.GONE);
                    }
                } else {
                    etExtraUrl.setVisibility(View.GONE);
                    tvExtraUrl.setVisibility(View.GONE);
                    etRightAnswer.setVisibility(View.GONE);
                    tvRightAnswer.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });


        return v;
    }

    /**
     * Resets the form to new-host defaults: order position 10, active on, history saving off.
     */
    protected void cleanFields() {
        etHostName.setText("");
        etHostDescr.setText("");
        spnService.setSelection(0);
        etRightAnswer.setText("");
        etExtraUrl.setText("");
        etLogin.setText("");
        etPass.setText("");
        etPort.setText("");
        etOrderPos.setText("10");
        swSaveHistory.setChecked(false);
        swHostActive.setChecked(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSave:
                // The save must come before closeHostProc, which resets selHostId and clears the
                // fields that fillHostByUI reads.
                saveHost();
                closeHostProc();
                break;
            case R.id.btnCancel:
                closeHostProc();
                break;
            case R.id.btnCheckNow:
                runQuickCheck();
                break;
            case R.id.btnInc:
                btnIncClick();
                break;
            case R.id.btnDec:
                btnDecClick();
                break;
            default:
                break;
        }
    }

    /**
     * Any unparsable text, including an empty field, yields 10, the same default cleanFields
     * writes; e.g. "abc" then a minus click gives 9.
     */
    private int getPosInt() {
        int res;
        try {
            res = Integer.parseInt(etOrderPos.getText().toString());
        } catch (Exception e) {
            e.printStackTrace();
            res = 10;
        }
        return res;
    }

    public void btnDecClick() {
        int pos = getPosInt();
        pos--;
        etOrderPos.setText("" + pos);
    }

    public void btnIncClick() {
        int pos = getPosInt();
        pos++;
        etOrderPos.setText("" + pos);
    }

    /**
     * Builds a progress dialog, makes sure the result receiver exists, then starts checkHost on a
     * new thread and shows the dialog.
     */
    public void runQuickCheck() {
        url = etHostName.getText().toString();
        checktype = positionToCheckType(spnService.getSelectedItemPosition());
        // positionToCheckType adds 1, so 0 appears only when the spinner has no selection (its
        // position is then -1).
        if (checktype == 0) {
            Toast.makeText(getActivity(), getString(R.string.selectCheckType), Toast.LENGTH_SHORT).show();
            tvResult.setText(getString(R.string.selectCheckType));
            return;
        }
        TraceFrag.hideSoftwareKeyboard(etHostName, getActivity());
        pd = new ProgressDialog(getActivity());

        pd.setTitle(R.string.inforunnow);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        // Max of 1 with indeterminate mode until the broadcast arrives; onReceive then switches to
        // determinate and adds 1, filling the bar before the dialog closes.
        pd.setMax(1);

        pd.setIndeterminate(true);

        // An already registered receiver is reused rather than registered twice; it reads the pd
        // field when a broadcast arrives, so it acts on the dialog created by the latest check.
        if (br != null) br.clearAbortBroadcast();
        else {
            br = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    pd.setIndeterminate(false);
                    pd.incrementProgressBy(1);
                    String infomessage = intent.getStringExtra("infomessage");
                    tvResult.setText(infomessage);
                    // Captures the current dialog so the dismissal scheduled 300 ms later closes
                    // this one even if pd is reassigned by a new check in the meantime.
                    final ProgressDialog shown = pd;
                    tvResult.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            shown.dismiss();
                        }
                    }, 300);
                }
            };
            // This action string must match the one checkHost broadcasts, or the dialog is never
            // dismissed.
            IntentFilter intFilt = new IntentFilter("net.cyvotix.networkhostmonitor:pingservice");

            getActivity().registerReceiver(br, intFilt);
        }


        // The check runs off the main thread; its result comes back only through the broadcast.
        // The application context outlives this fragment, should the form close during the check.
        final Context ctx = getActivity().getApplicationContext();
        Thread t = new Thread(new Runnable() {


            @Override
            public void run() {
                checkHost(ctx);

            }
        });

        t.start();

        pd.show();

    }

    /**
     * Runs on the worker thread started by runQuickCheck. It starts from the no-connection message
     * and replaces it only when a connection is set up and the internet check against
     * Main.controlhost passes; the broadcast at the end goes out on every path that returns
     * normally.
     */
    protected void checkHost(Context ctx) {
        NetTools nt = new NetTools(null, ctx);
        boolean internCon = nt.SetConnectionType(1);
        boolean result = false;
        boolean inetcheck = false;
        String infomessage = ctx.getString(R.string.notifnoconn);

        if (internCon) {
            // The -1 id passed here is overwritten by fillHostByUI with selLiveHostId; the Host is
            // built for this check only and is not saved.
            Host host = fillHostByUI(new Host(-1L));
            NetTools.PingHelper ph = nt.GetNewHelper(host);
            inetcheck = nt.checkInternet(Main.controlhost);
            if (inetcheck) {
                // The ping result picks between the success and error messages; when the internet
                // check fails, the no-connection message stays.
                result = nt.PingAnyHelper(ph, host);
                if (result) {
                    infomessage = ctx.getString(R.string.notifgood1);
                } else {
                    infomessage = ctx.getString(R.string.notiferror1);
                }
            }
            Log.d("myLogs", "CheckHost called result: " + result + " phurl: " + ph.hostAddr
                    + " phres: " + ph.pingResult + " inet: " + inetcheck);
        }

        Intent intent = new Intent("net.cyvotix.networkhostmonitor:pingservice");
        intent.putExtra("infomessage", infomessage);
        intent.putExtra("isrunned", false);
        ctx.sendBroadcast(intent);
    }

    /**
     * In two-pane mode (Main.withDetails) the logs fragment replaces the form in the same
     * container, unless a logs fragment tagged "logs" already shows this host; otherwise a
     * separate LogsActivity is started with the id as an extra.
     */
    private void showLogs() {
        if (Main.withDetails) {
            FragmentTransaction fTrans = getFragmentManager().beginTransaction();
            LogsFrag logsFragment = (LogsFrag) getFragmentManager()
                    .findFragmentByTag("logs");
            if (logsFragment == null || logsFragment.getPosition() != selHostId) {
                LogsFrag hostFrm = LogsFrag.newInstance(selHostId);
                fTrans.setCustomAnimations(R.animator.slide_in_obj,
                        R.animator.slide_out_obj);
                fTrans.replace(R.id.hostfrag, hostFrm, "logs");
                fTrans.commit();
            }
        } else {
            Intent intentlog = new Intent(getActivity(), LogsActivity.class);
            intentlog.putExtra("selHostId", selHostId);
            startActivity(intentlog);
        }
    }

    private void deleteHost() {

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

        // The form closes only when deleteHost reports at least one removed row; a result of 0
        // leaves it open.
        dialog.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Delete host
                        if (db.deleteHost(selHostId, true) > 0) closeHostProc();

                    }
                });
        dialog.setNegativeButton(android.R.string.cancel, null);
        dialog.setTitle(R.string.app_name);
        // The prompt names the host by the address currently typed in the form, not the stored
        // one.
        dialog.setMessage(getString(R.string.delete) + " " + etHostName.getText().toString() + "?");
        dialog.create().show();
    }

    /**
     * Refreshes the list, forgets the selected host, clears the fields and removes this fragment;
     * when the host is HostActivity, that activity is finished too, returning to the list.
     */
    public void closeHostProc() {
        refreshHostList();
        selHostId = 0; //set current position to 0
        cleanFields();
        this.getActivity().getFragmentManager().beginTransaction().remove(this).commit();
        if (this.getActivity().getClass().getSimpleName().equalsIgnoreCase("HostActivity"))
            this.getActivity().finish();
    }

    /**
     * Overwrites every editable field of the given Host from the form and returns the same object.
     */
    private Host fillHostByUI(Host host) {
        host.saveLogs = swSaveHistory.isChecked();

        host.hostID = selLiveHostId;
        host.hostAddr = etHostName.getText().toString();
        host.hostName = etHostDescr.getText().toString();
        host.customURL = etExtraUrl.getText().toString();
        host.checkType = positionToCheckType(spnService.getSelectedItemPosition());
        host.correctAnswer = etRightAnswer.getText().toString();
        host.password = etPass.getText().toString();
        host.login = etLogin.getText().toString();
        host.hostPriority = (swHostActive.isChecked() ? 1 : 0);

        try {
            // An empty or non-numeric port, as for check types that hide the port field, is stored
            // as 0.
            host.port = Integer.parseInt(etPort.getText().toString());
        } catch (NumberFormatException nfe) {
            host.port = 0; //not define
        }
        host.orderId = getPosInt();
        return host;
    }

    private void saveHost() {
        // Reuses the Host loaded in onCreateView, so changes are applied to that object before it
        // is handed to db.saveHost.
        host = fillHostByUI(host);
        selLiveHostId = db.saveHost(host);

        Log.d("myLogs", "Save: " + selLiveHostId + "/" + host.hostAddr);

        refreshHostList();
    }

    /**
     * Only in two-pane mode is the host list visible beside the form, so its cursor is requeried
     * there if still open; in single-pane mode nothing is refreshed here.
     */
    private void refreshHostList() {
        if (Main.withDetails) {
            HostListFrag frg = (HostListFrag) getActivity().getFragmentManager()
                    .findFragmentById(R.id.hostlistfrag);
            if (frg != null) {
                if (frg.cursor != null && !frg.cursor.isClosed()) frg.cursor.requery();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.hostmenu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // A host not yet stored (id -1 or 0) has nothing to delete and no logs, so both actions
        // are dropped from the menu.
        if (selHostId < 1) {
            menu.removeItem(R.id.action_delhost);
            menu.removeItem(R.id.action_switchlogs);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_delhost:
                deleteHost();
                break;
            case R.id.action_switchlogs:
                showLogs();
                // After showLogs the form is removed; in single-pane mode HostActivity is finished
                // so that only the logs screen remains.
                this.getActivity().getFragmentManager().beginTransaction().remove(this).commit();
                Log.d("myLogs", this.getActivity().getClass().getSimpleName());
                if (this.getActivity().getClass().getSimpleName().equalsIgnoreCase("HostActivity"))
                    this.getActivity().finish();
                break;
        }
        // The superclass result is returned even for the two items handled here.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Maps an interval spinner position 0..6 to 5, 10, 15, 30, 60, 120 or 180; any other position
     * gives 0.
     */
    public static int calcIntervalP(int p) {
        switch (p) {
            case 0:
                return 5;
            case 1:
                return 10;
            case 2:
                return 15;
            case 3:
                return 30;
            case 4:
                return 60;
            case 5:
                return 120;
            case 6:
                return 180;
            default:
                return 0;
        }
    }

    /**
     * Inverse of calcIntervalP; a value not in the list, e.g. 45, falls back to position 3, which
     * calcIntervalP turns into 30.
     */
    public static int calcPositionI(int p) {
        switch (p) {
            case 5:
                return 0;
            case 10:
                return 1;
            case 15:
                return 2;
            case 30:
                return 3;
            case 60:
                return 4;
            case 120:
                return 5;
            case 180:
                return 6;
        }
        return 3;
    }

    /**
     * Check types start at 1 while spinner positions start at 0; checkTypeToPosition below must
     * stay its exact inverse.
     */
    public int positionToCheckType(int position) {
        return position + 1;
    }

    public int checkTypeToPosition(int checkType) {
        return checkType - 1;
    }
}
