/*
 * Lists nearby Wi-Fi networks and saves the one the phone joins as a device record. onCreate only
 * requests permissions, and layoutinit builds the views, the WiFiScan helper and the database
 * handle only after the first requested permission is granted. The "add" menu item clears the list
 * and starts a scan, and each result comes back through onWiFiScan and is appended to the adapter.
 * Tapping a row stores its SSID and opens the password dialog, whose OK button shows the wait
 * dialog and asks WiFiScan to connect. onConnectionOK then either inserts a device row and
 * finishes, or shows the failure alert.
 */
package com.hd.mdvr.ftpfileview;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.hd.mdvr.ActBasis;
import com.hd.mdvr.DBHandler;
import com.hd.mdvr.R;
import com.hd.mdvr.liveviewer.SoundEffect;
import com.hd.mdvr.util.PrintLog;

import java.util.ArrayList;

public class WiFiScanActivity  extends ActBasis implements OnClickListener {
    public final static String TAG = WiFiScanActivity.class.getSimpleName();
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    final int PERMISSION = 1;

    private Button btn_title_back;
    private Button btn_title_menu;
    private TextView tv_title_name;
    private ProgressDialog searchDialog;
    /**
     * This field and the others that layoutinit sets stay null until permission is granted, which
     * is why onDestroy checks for null.
     */
    private WiFiScan wifi;

    private ArrayList<WifiInfo> list_item;
    private WifiAdapter list_adapter;
    private ListView list_wifi;
    private DBHandler dbHandler;
    private Context context;
    private SoundEffect sound_wifi_on;
    private SoundEffect sound_wifi_fail;

    /**
     * These are bound in onCreateDialog(DLG_PWD) and read later by onConnectionOK, so they are
     * null until the password dialog has been built once.
     */
    EditText edt_pwd;
    TextView tv_device;
    ProgressDialog dlg_wait;

    /**
     * Ids handed to showDialog and dismissDialog and switched on in onCreateDialog and
     * onPrepareDialog.
     */
    public static final int DLG_PWD = 1;
    public static final int DLG_WAIT = 2;
    public static final int DLG_ALERT = 3;
    private android.widget.ImageView iv_searching;
    AnimationDrawable ani_search;
    CheckBox pswvisible;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        PrintLog.m(TAG, "oncreate");
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wifiscanactivity);

        // The screen is not wired up here; layoutinit runs from onRequestPermissionsResult, so if
        // the grant is refused the fields stay unset.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION);

        super.onCreate(savedInstanceState);
    }

    private void layoutinit() {
        btn_title_back = (Button) findViewById(R.id.btn_title_back);
        btn_title_menu = (Button) findViewById(R.id.btn_title_menu);

        tv_title_name = (TextView) findViewById(R.id.title_name);
        tv_title_name.setText("Wi-Fi");
        btn_title_back.setOnClickListener(this);
        btn_title_menu.setOnClickListener(this);

        iv_searching = (android.widget.ImageView) findViewById(R.id.iv_searching);
        iv_searching.setVisibility(View.GONE);
        // The image's background must be an AnimationDrawable, or this cast throws
        // ClassCastException.
        ani_search = (AnimationDrawable) iv_searching.getBackground();

        context = this;
        dbHandler = DBHandler.open(this);
        wifi = new WiFiScan(this);
        wifi.setCallback(onWiFiScan);
        list_wifi = (ListView) findViewById(R.id.list_wifi);
        list_item = new ArrayList<WifiInfo>();
        list_adapter = new WifiAdapter(this, list_item);
        list_wifi.setAdapter(list_adapter);
        list_wifi.setItemsCanFocus(false);
        // Multiple-choice mode is set, but onItemClick acts on one tapped row at a time.
        list_wifi.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list_wifi.setOnItemClickListener(onItemClick);
        list_wifi.setDividerHeight(3);
        // The list stays hidden until the first scan result arrives in onScanInfo.
        list_wifi.setVisibility(View.GONE);

        // One sound is played when the connection succeeds and the other when it fails.
        sound_wifi_on = new SoundEffect(this, true);
        sound_wifi_fail = new SoundEffect(this, false);
    }

    private class WifiAdapter extends ArrayAdapter<WifiInfo> {
        private LayoutInflater mInflater;

        public WifiAdapter(Context context, ArrayList<WifiInfo> object) {
            // Resource id 0 is passed because getView inflates its own row layout.
            super(context, 0, object);

            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        // 自訂義ArrayAdapter必須 Override getView Method
        @Override
        public View getView(int position, View v, ViewGroup parent) {
            View view = v;

            // A recycled row view is reused, and a new row is inflated only when none is given.
            if (view == null) {
                view = mInflater.inflate(R.layout.wifiscanlist_item, null);
            }

            WifiInfo data = getItem(position);
            // WifiInfo does not override equals, so comparing it with a String is false and every
            // row gets filled in.
            if (!data.equals("")) {
                ScanResult info = data.getWiFi();
                ImageView iv = (ImageView) view.findViewById(R.id.img_wifi);
                TextView tv = (TextView) view.findViewById(R.id.tv_ssid);
                iv.setImageResource(R.drawable.list_device_icon);
                tv.setText(info.SSID);
            }

            return view;
        }


    }

    // wifiinfo class
    private class WifiInfo {
        /**
         * Wraps one scan result; the context argument is not stored.
         */
        private ScanResult wifi;

        public WifiInfo(Context context, ScanResult wifi) {
            this.wifi = wifi;
        }

        public ScanResult getWiFi() {
            return wifi;
        }
    }

    /**
     * WiFiScan drives this callback: one onScanInfo per network found, then onTimeOut when
     * scanning ends, and onConnectionOK after a connect attempt.
     */
    WiFiScan.onCallBackWiFiScan onWiFiScan = new WiFiScan.onCallBackWiFiScan() {
        @Override
        public void onScanInfo(ScanResult info) {
            PrintLog.m(TAG, "onscaninfo");
            list_adapter.add(new WifiInfo(WiFiScanActivity.this, info));
            list_adapter.notifyDataSetChanged();
            // searchDialog is not dismissed here; only onTimeOut closes it.
            iv_searching.setVisibility(View.GONE);
            list_wifi.setVisibility(View.VISIBLE);
        }

        @Override
        public void onTimeOut() {
            PrintLog.m(TAG, "on timeout");
            iv_searching.setVisibility(View.GONE);
            ani_search.stop();
            // searchDialog was created in onOptionsItemSelected before the scan began, so it
            // exists when a scan times out.
            searchDialog.dismiss();
        }

        @Override
        public void onConnectionOK(boolean connect) {
            PrintLog.m(TAG, "on connection ok");
            if (connect) {
                sound_wifi_on.soundPlay_Wifi();
                dismissDialog(DLG_WAIT);

                // The values come from the password dialog's views, which keep the submitted text
                // after that dialog is cancelled.
                String pw = edt_pwd.getText().toString();
                String device_name = tv_device.getText().toString();
                Cursor c = dbHandler.selectDevice();

                // A device already saved under the same name ends with a toast and no insert, and
                // the activity stays open.
                if (c.getCount() > 0) {
                    do {
                        // column 1 holds the saved device name
                        String name = c.getString(1);
                        if (device_name.equals(name)) {
                            Toast.makeText(context, getResources().getString(R.string.DEVICE_NAME_EXIST),
                                    Toast.LENGTH_SHORT).show();
                            c.close();
                            return;
                        }
                    } while (c.moveToNext());
                }
                c.close();

                // The SSID is passed for the first two arguments, alongside the fixed values 5445,
                // "admin" and 4 and the entered password.
                dbHandler.deviceInsert(device_name, device_name, 5445, "admin", pw, 4);
                Toast.makeText(context, getResources().getString(R.string.DEVICE_ADD_SUCCESS), Toast.LENGTH_SHORT).show();

                // Closing the activity returns to the caller once the device is saved.
                finish();
            } else {
                sound_wifi_fail.soundPlay_Wifi();
                dismissDialog(DLG_WAIT);
                // On failure the wait dialog is replaced by the connect-failure alert.
                showDialog(DLG_ALERT);
            }
        }
    };

    String select_ssid;
    OnItemClickListener onItemClick = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, final int pos,
                                long id) {
            // The position indexes list_item directly because the adapter is backed by that same
            // list.
            WifiInfo info = list_item.get(pos);
            select_ssid = info.getWiFi().SSID.toString();
            // The dialog is built once by onCreateDialog; onPrepareDialog refreshes the SSID on
            // each later show.
            showDialog(DLG_PWD);
        }
    };

    @Override
    protected Dialog onCreateDialog(int id) {
        PrintLog.m(TAG, "oncreate dialog");
        Dialog dialog;

        // Each id is built only once and then reused by showDialog, so anything that must change
        // per show is done in onPrepareDialog.
        switch (id) {
            case DLG_ALERT:
                AlertDialog dlg_alert = new AlertDialog.Builder(this)
                        .setIcon(R.drawable.icon)
                        .setTitle(R.string.app_name)
                        .setMessage(
                                getResources().getString(
                                        R.string.WIFI_CONNECT_FAIL))
                        .setPositiveButton(
                                getResources().getString(R.string.OK), null)
                        .create();
                dialog = dlg_alert;
                break;

            case DLG_PWD:
                final Dialog dlg_pwd = new Dialog(this, R.style.MenuDialog);
                LayoutInflater pwd_inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View pwd_layout = pwd_inflater.inflate(R.layout.dialog_pwd, null);
                dlg_pwd.setContentView(pwd_layout);

                edt_pwd = (EditText) pwd_layout.findViewById(R.id.edit_wifi_pwd);
                pswvisible = (android.widget.CheckBox) pwd_layout.findViewById(R.id.pswVisible);

                tv_device = (TextView) pwd_layout.findViewById(R.id.tv_wifi);
                tv_device.setText(select_ssid);

                // The checkbox's starting state decides whether the password is masked when the
                // dialog first appears.
                if (pswvisible.isChecked() == true) {
                    edt_pwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    edt_pwd.setTransformationMethod(new PasswordTransformationMethod());
                }

                pswvisible.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(android.widget.CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            Log.i("ji", "isChecked True");
                            edt_pwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                        } else {
                            Log.i("ji", "isChecked False");
                            edt_pwd.setTransformationMethod(new PasswordTransformationMethod());
                        }
                    }
                });

                Button okbtn = (Button) pwd_layout.findViewById(R.id.okbutton);
                Button cancelbtn = (Button) pwd_layout.findViewById(R.id.cancelbutton);

                okbtn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An empty password is replaced with a fixed default written into the
                        // field, so that value is both used to connect and later saved by
                        // onConnectionOK.
                        if (edt_pwd.getText().toString().equals("")) edt_pwd.setText("12345678");
                        showDialog(DLG_WAIT);
                        wifi.connect(tv_device.getText().toString(), edt_pwd.getText().toString());
                        // The dialog closes before the connect result arrives, and onConnectionOK
                        // reads the result through the wait dialog's flow.
                        dlg_pwd.cancel();
                    }
                });
                cancelbtn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel closes the whole activity, not just the dialog.
                        finish();
                    }
                });
                dialog = dlg_pwd;
                break;

            case DLG_WAIT:
                final Dialog dlg_wait = new Dialog(this, R.style.MenuDialog);
                // Uses the context field set in layoutinit.
                LayoutInflater wait_inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View wait_layout = wait_inflater.inflate(R.layout.dialog_wifi_connecting, null);
                dlg_wait.setContentView(wait_layout);

                Button btn_cancel = (Button) wait_layout.findViewById(R.id.btn_cancel);
                btn_cancel.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Stops WiFiScan's connection check so no later onConnectionOK is
                        // expected, then closes the wait dialog.
                        wifi.stopChecker();
                        dlg_wait.cancel();
                    }
                });
                dialog = dlg_wait;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        // Clears the previous password and shows the newly tapped SSID each time the reused dialog
        // opens.
        if (id == DLG_PWD) {
            edt_pwd.setText("");
            tv_device.setText(select_ssid);
        }
        super.onPrepareDialog(id, dialog, args);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_title_back) {
            finish();
        } else if (v.getId() == R.id.btn_title_menu) {
            openOptionsMenu();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 1 is the one onOptionsItemSelected reacts to.
        menu.add(0, 1, 0, getResources().getString(R.string.ADD));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 1) {
            list_wifi.setVisibility(View.GONE);
            // The progress dialog is created on the first scan and reused after that.
            if (searchDialog == null) {
                searchDialog = new ProgressDialog(this);
                searchDialog.setMessage("Searching...");
                searchDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            }
            searchDialog.show();
            // Old results are cleared before the new scan so networks are not listed twice.
            list_adapter.clear();
            list_adapter.notifyDataSetChanged();

            PrintLog.i(TAG, "click device add");
            wifi.startWifiScan();
        }
        // Returns false whichever item was picked.
        return false;
    }

    @Override
    protected void onDestroy() {
        // layoutinit may never have run if permission was refused, so both fields can still be
        // null.
        if (dbHandler != null) {
            dbHandler.close();
        }

        if (wifi != null) {
            wifi.stopWifiScan();
            wifi.stopChecker();
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION:
                // Only the first entry, coarse location, is checked; the array is empty when the
                // request was interrupted, and then the screen is not set up.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    layoutinit();
                }
        }
    }
}
