/*
 * An Activity that reads hosts from an XML file on external storage, lists each host's url as a
 * checkable row and saves the checked hosts to the app database. onCreate fills the path field
 * from the export settings and binds a SimpleAdapter to the shared hosts list. Preload runs
 * parseFile, which clears and refills that list with one map per host element, each holding the
 * url text and a parsed Host, and then enables Check All and Import. Import maps each checked list
 * position back into hosts and saves that Host, counting the saves that return a positive result.
 * On Android M and later, onCreate also requests storage read permission, and the outcome is only
 * logged.
 */
package net.cyvotix.networkhostmonitor;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Class to import hosts list to DB from a file
 */
public class HostImport extends Activity {

    ListView lvForImport;
    EditText etPath;
    SimpleAdapter sAdapter;
    /**
     * Adapter backing list, filled in place by parseFile; replacing this reference instead of
     * mutating it would leave the adapter showing the old list.
     */
    ArrayList<Map<String, Object>> hosts;
    /**
     * Row map under construction while parsing, and the row being read during import.
     */
    Map<String, Object> currentItem;
    /**
     * Key of the only value shown in a row, since it is the sole entry of the adapter's from
     * array.
     */
    final String ATTRIBUTE_NAME_URL = "hosturl";
    /**
     * Key of the Host object in a row; the adapter never displays it.
     */
    final String ATTRIBUTE_NAME_DATA = "hostdata";
    DBTools db;
    String dirname;
    String filename;

    /**
     * Matched in onRequestPermissionsResult to recognise this activity's request.
     */
    static final int PERMISSION_REQUEST_CODE = 102;

    @TargetApi(Build.VERSION_CODES.M)
    protected void makeRequest() {
        // The request is asynchronous, so its answer arrives later in onRequestPermissionsResult.
        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            Log.d("myLogs", "Permission now not granted");
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    PERMISSION_REQUEST_CODE);
        } else {
            Log.d("myLogs", "Permission already granted");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE: {
                // An empty result array counts as a denial; either outcome is only logged, and
                // Preload is not blocked.
                if (grantResults.length == 0
                        || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Log.d("myLogs", "Permission has been denied by user");
                } else {
                    Log.d("myLogs", "Permission has been granted by user");
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hostimport);
        // Runtime permission requests exist only from Android M onwards, so older versions skip
        // them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            makeRequest();
        }
        //Import uses the same file settings as export,
        //so read them from HostExport.
        filename = HostExport.filename;
        // Directory comes from preferences under the export key, with LogExport.dirname as the
        // default. The resulting path is relative, because parseFile prefixes it with the external
        // storage root.
        dirname = Main.sp.getString(HostExport.DIRNAME2, LogExport.dirname);
        etPath = (EditText) findViewById(R.id.etPath);
        etPath.setText(dirname + "/" + filename);
        // Arrays for SimpleAdapter
        hosts = new ArrayList<>();
        int[] to = {android.R.id.text1};
        String[] from = {ATTRIBUTE_NAME_URL};
        // Each row's hosturl value goes into text1 of the multiple-choice layout, so a host
        // without a url element shows an empty row.
        sAdapter = new SimpleAdapter(this, hosts, android.R.layout.simple_list_item_multiple_choice, from, to);
        lvForImport = (ListView) findViewById(R.id.lvForImport);
        lvForImport.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        lvForImport.setAdapter(sAdapter);
    }

    @Override
    protected void onResume() {
        // Landscape when layouts is 1, or when the screen size bucket exceeds large and layouts is
        // not 2. For example, an xlarge screen with layouts 0 gets landscape, and the same screen
        // with layouts 2 gets portrait.
        if (Main.layouts == 1 || ((getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE
                && Main.layouts != 2)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            //2 portrait
            //otherwise follow the sensor
            if (Main.layouts == 2) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        }
        super.onResume();
    }

    /**
     * Method for Preload button
     *
     * @param v = view
     */
    public void onPreloadClick(View v) {
        // The return value is not checked, so the buttons below are enabled even when storage is
        // unavailable.
        parseFile();
        Button btnCheckAll = (Button) findViewById(R.id.btnCheckAll);
        btnCheckAll.setEnabled(true);
        Button btnImport = (Button) findViewById(R.id.btnImport);
        btnImport.setEnabled(true);
        // Needed because parseFile changed hosts in place and the adapter must redraw.
        sAdapter.notifyDataSetChanged();
    }

    /**
     * Method for CheckAll button
     *
     * @param v = view
     */
    public void onCheckAllClick(View v) {
        // Marks every row by position, which is the same index Import uses into hosts.
        for (int i = 0; i < lvForImport.getCount(); i++) {
            lvForImport.setItemChecked(i, true);
        }
    }

    /**
     * Method for Import button
     *
     * @param v = view
     */
    public void onImportClick(View v) {
        // The sparse array can keep positions whose value is false after unchecking. For example,
        // if rows 0 and 2 are checked and 2 is then unchecked, it holds {0:true, 2:false}, and
        // only row 0 is saved.
        SparseBooleanArray sbArray = lvForImport.getCheckedItemPositions();
        int hostsAdded = 0;
        db = ((NHMApp) getApplicationContext()).db;
        for (int i = 0; i < sbArray.size(); i++) {
            int key = sbArray.keyAt(i);
            if (sbArray.get(key)) {
                // A list position equals the index into hosts, because the adapter was built on
                // this same list.
                currentItem = hosts.get(key);
                Log.d("myLogs", "i: " + i + " key " + key);
                Host tmpHost = (Host) currentItem.get(ATTRIBUTE_NAME_DATA);
                Log.d("myLogs", "i: " + i + " " + tmpHost.hostAddr + " " + tmpHost.saveLogs + " " + tmpHost.checkType);
                // Only saves returning a value above zero are counted in the message.
                if (db.saveHost(tmpHost) > 0) {
                    hostsAdded++;
                }
            }
        }
        Toast toast = Toast.makeText(this, getString(R.string.importcomplete) + hostsAdded, Toast.LENGTH_LONG);
        toast.show();
        this.finish();
    }

    /**
     * Method to import hosts from a file
     *
     * @return false if external storage is unavailable, true otherwise
     */
    private boolean parseFile() {
        //Check that external storage is available
        if (!LogExport.checkSD()) {
            Toast toast = Toast.makeText(this, getString(R.string.sderror), Toast.LENGTH_LONG);
            toast.show();
            return false;
        }
        // The path is the external storage root, a slash, then the field text, so the field holds
        // a path relative to that root.
        String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + etPath.getText();
        File file = new File(filePath);
        // Compared below with any appversion attribute found in the file.
        int versionCode = ((NHMApp) getApplicationContext()).GetAppCode();
        // Cleared first so that pressing Preload again does not duplicate rows.
        hosts.clear();
        String tag = null;
        Host tmpHost = null;
        boolean urltag = false;
        boolean writing = false;
        String res = "";

        try {
            XmlPullParser xpp = prepareXpp(file);
            // Each iteration handles the current event and then advances with next() at the loop's
            // end.
            while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
                switch (xpp.getEventType()) {
                    // начало документа
                    case XmlPullParser.START_DOCUMENT:
                        Log.d("myLogs", "START_DOCUMENT");
                        break;
                    // начало тэга
                    case XmlPullParser.START_TAG:
                        tag = xpp.getName();
                        // Reset on every start tag, so text is tied only to the most recently
                        // opened element.
                        urltag = tag.equalsIgnoreCase("url");
                        if (tag.equalsIgnoreCase("host")) {
                            // Each host element gets a fresh Host with id 0 and a fresh row map,
                            // so hosts never share state.
                            tmpHost = new Host(0L);
                            currentItem = new HashMap<>(); // its own row, even without a url
                            writing = true;
                        }
                        Log.d("myLogs", "START_TAG: name = " + xpp.getName()
                                + ", depth = " + xpp.getDepth() + ", attrCount = "
                                + xpp.getAttributeCount() + " urltag = " + urltag);
                        res = "";
                        for (int i = 0; i < xpp.getAttributeCount(); i++) {
                            res += xpp.getAttributeName(i) + " = " +
                                    xpp.getAttributeValue(i) + ", ";
                            // Checked on every element. A newer file version shows one warning and
                            // an older one another; an equal version shows nothing.
                            if (xpp.getAttributeName(i).equalsIgnoreCase("appversion")) {
                                int xmlVer = Host.str2int(xpp.getAttributeValue(i));
                                if (xmlVer > versionCode) {
                                    Toast msvers = Toast.makeText(this, getString(R.string.warningver),
                                            Toast.LENGTH_LONG);
                                    msvers.show();
                                }
                                if (xmlVer < versionCode) {
                                    Toast msvers = Toast.makeText(this, getString(R.string.warningverold),
                                            Toast.LENGTH_LONG);
                                    msvers.show();
                                }
                            }
                        }
                        if (!TextUtils.isEmpty(res)) {
                            Log.d("myLogs", "Attributes: " + res);
                        }
                        break;
                    // конец тэга
                    case XmlPullParser.END_TAG:
                        Log.d("myLogs", "END_TAG: name = " + xpp.getName());
                        // Clearing tag on every end tag stops the whitespace after a closing tag
                        // from being assigned to the element that just ended.
                        if (xpp.getName().equalsIgnoreCase("host")) {
                            // Stores the parsed Host in the map made at this host's start tag.
                            // Each list row then shows the url and carries the Host that Import
                            // saves.
                            currentItem.put(ATTRIBUTE_NAME_DATA, tmpHost);
                            hosts.add(currentItem);
                            writing = false;
                            tag = null;
                            urltag = false;
                        } else {
                            tag = null;
                            urltag = false;
                        }
                        break;
                    // содержимое тэга
                    case XmlPullParser.TEXT:
                        Log.d("myLogs", "text = " + xpp.getText() +
                                " urltag = " + urltag);
                        // Text outside a host element is ignored, because writing is true only
                        // between a host start tag and its end tag.
                        if (writing) {
                            if (urltag) {
                                // The url text goes into the row for display and is also passed to
                                // setProp below.
                                currentItem.put(ATTRIBUTE_NAME_URL, xpp.getText());
                            }
                            if (tag != null) {
                                // Keyed by the latest tag name, which includes the host tag itself
                                // for text that comes before its first child.
                                tmpHost.setProp(tag, xpp.getText());
                            }
                        }
                        break;
                    default:
                        break;
                }
                xpp.next();
            }
            Log.d("myLogs", "END_DOCUMENT");
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return true;
    }

    XmlPullParser prepareXpp(File fileUrl) throws XmlPullParserException, FileNotFoundException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        // Namespace awareness makes getName return local names, so prefixed tags still match
        // "host" and "url".
        factory.setNamespaceAware(true);
        XmlPullParser xpp = factory.newPullParser();
        InputStream in = new FileInputStream(fileUrl.getAbsolutePath());
        // A null encoding lets the parser detect the encoding from the XML declaration or the
        // stream.
        xpp.setInput(in, null);
        return xpp;
    }


}
