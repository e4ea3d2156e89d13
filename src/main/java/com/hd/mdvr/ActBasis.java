/*
 * Base activity that the app's screens extend to swap fragments into a container and to check
 * runtime permissions. Both fragment methods replace whatever the container holds and commit with
 * state loss allowed. They then execute pending transactions, so the swap has finished when they
 * return. checkPermission both tests a permission and, on denial, asks for it, so a false result
 * from it can mean that a request is now pending.
 */
package com.hd.mdvr;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.hd.mdvr.util.PrintLog;

public class ActBasis extends FragmentActivity {

    private final static String TAG = ActBasis.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PrintLog.m(TAG,"oncreate");
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Replaces the container's content with no transition and leaves the back stack untouched
     * whatever addBackStack holds. Because pending transactions run at once, target is attached by
     * the time the call returns.
     */
    public void addFragment(int container, Fragment target, boolean addBackStack) {
        PrintLog.m(TAG,"addFragment");
        FragmentManager manager = this.getSupportFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        ft.replace(container, target);
        // Unlike commit, this does not throw when the activity has already saved its state; the
        // change may be lost if the activity is later restored from that state.
        ft.commitAllowingStateLoss();

        manager.executePendingTransactions();
    }

    /**
     * Returns without doing anything when target and current are the same fragment, so reselecting
     * the page already shown neither rebuilds it nor pushes a duplicate back-stack entry. If
     * either argument is null the check is skipped and the replace goes ahead.
     */
    public void changeFragment(int container, Fragment target, Fragment current, boolean addBackStack){

        PrintLog.d(TAG, "changeFragment()");
        if (target != null && current != null) {

            PrintLog.d(TAG, "target : " + target.toString());
            PrintLog.d(TAG, "current : " + current.toString());

            if (target.equals(current)) {
                PrintLog.d(TAG, "target page is same to current page!!");
                return;
            }
        }
        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.replace(container, target);
        // With addBackStack true, pressing Back pops this transaction and puts the previous
        // fragment back in the container.
        if(addBackStack)
        {
            ft.addToBackStack(null);
        }
        ft.commitAllowingStateLoss();
        fm.executePendingTransactions();
    }

    /**
     * Below API 23 it returns true for any name, unknown ones included, because permissions are
     * granted at install time there. From API 23 it checks one of four supported permissions. When
     * that permission is missing it asks the system to show the request and returns false at once,
     * so the user's answer only reaches the activity's permission-result callback.
     */
    public boolean checkPermission(String permisson) {

        boolean checkGranted = true;

        PrintLog.m(TAG, "checkPermission");

        if(Build.VERSION.SDK_INT >= 23)
        {
            switch (permisson)
            {
                case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                    if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED) {
                        PrintLog.i(TAG, "Permission WRITE_EXTERNAL_STORAGE is granted");
                    } else {
                        PrintLog.i(TAG, "Permission WRITE_EXTERNAL_STORAGE is revoked");
                        checkGranted = false;
                        // Each permission has its own request code (10, 12, 14, 15), so the result
                        // callback can tell which request it is answering.
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10);
                    }
                    break;
                case Manifest.permission.RECORD_AUDIO:
                    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                            == PackageManager.PERMISSION_GRANTED) {
                        PrintLog.i(TAG, "Permission RECORD_AUDIO is granted");
                    } else {
                        PrintLog.i(TAG, "Permission RECORD_AUDIO is revoked");
                        checkGranted = false;
                        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 12);
                    }
                    break;
                case Manifest.permission.GET_ACCOUNTS:
                    if (checkSelfPermission(Manifest.permission.GET_ACCOUNTS)
                            == PackageManager.PERMISSION_GRANTED) {
                        PrintLog.i(TAG, "Permission GET_ACCOUNTSs granted");
                    } else {
                        PrintLog.i(TAG, "Permission GET_ACCOUNTSis revoked");
                        checkGranted = false;
                        requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS}, 14);
                    }
                    break;
                case Manifest.permission.ACCESS_COARSE_LOCATION:
                    if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                        PrintLog.i(TAG, "Permission ACCESS_COARSE_LOCATION is granted");
                    } else {
                        PrintLog.i(TAG, "Permission ACCESS_COARSE_LOCATION is revoked");
                        checkGranted = false;
                        requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 15);
                    }
                    break;
                default:
                    // unknown permissions are reported as not granted
                    checkGranted = false;
                    break;
            }
        }
        return checkGranted;
    }

}
