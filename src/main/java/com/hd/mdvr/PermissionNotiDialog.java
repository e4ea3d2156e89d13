/*
 * Full-screen notice dialog built from the dialog_permission_container layout. Its OK button
 * writes permission_popup = true into the SetupXMLManager preferences and dismisses the dialog;
 * MenuList reads that flag before showing the notice again. Content given to the setContentView
 * overloads is stored and then placed into the content area when onCreate runs.
 */
package com.hd.mdvr;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.hd.mdvr.accountsetting.SetupXMLManager;

public class PermissionNotiDialog extends Dialog {
	
	private static final String TAG = PermissionNotiDialog.class.getSimpleName();
	private LayoutInflater mLayoutInflater;
	private View mView;
	private OnClickListener mOkListener;
	private Button btDialogOk, btDialogCancel;
	private LinearLayout layoutContent;
	private View mContentView;
	
	public PermissionNotiDialog(Context context) {
		super(context, R.style.FullHeightDialog);
		mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mView = mLayoutInflater.inflate(R.layout.dialog_permission_container, null);
		ActionBar.LayoutParams params = new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		// Calls Dialog's two-argument setContentView rather than the one-argument overrides below,
		// so the container layout really is installed.
		setContentView(mView, params);
		   
		
		layoutContent = (LinearLayout) mView.findViewById(R.id.layout_dialog_content_area);
	    btDialogOk = (Button) mView.findViewById(R.id.btdialogok);
	    final SetupXMLManager setupXMLManager = new SetupXMLManager(getContext());
	    btDialogOk.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				
				if(setupXMLManager.pref.edit()!=null) {
					// A fresh editor carries the write. commit saves synchronously before the
					// dialog closes.
					setupXMLManager.pref.edit().putBoolean("permission_popup", true).commit();
					PermissionNotiDialog.this.dismiss();
				}
			}
		});
	    
	    // onCreate runs once, on first show, so content set after that is stored in mContentView
	    // but never displayed.
	    if(mContentView!=null) {
	    	layoutContent.removeAllViews();
	    	layoutContent.addView(mContentView);
	    }
	}
	
	/**
	 * These overrides only remember the content and do not replace the container that onCreate
	 * installs.
	 */
	public void setContentView(int layoutResID) {
		Log.d(TAG, "here setContentView11111");
		mContentView = mLayoutInflater.inflate(layoutResID, null);
	}
	
	public void setContentView(View view) {
		Log.d(TAG, "here setContentView");
		mContentView = view;
	}

	public void setPositiveButton(DialogInterface.OnClickListener listener) {
		mOkListener = listener;
	}

}
