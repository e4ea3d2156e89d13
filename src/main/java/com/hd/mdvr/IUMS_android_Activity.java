/*
 * Splash screen that shows the main layout in portrait without a title bar, starts GCM
 * registration, and after 1.5 seconds opens MenuList and finishes itself. The delayed launch is a
 * Handler message with what 0. onDestroy removes that message, so MenuList is not started when the
 * splash closes before the delay ends.
 */
package com.hd.mdvr;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;

public class IUMS_android_Activity extends ActBasis {
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or Android throws.
        requestWindowFeature( Window.FEATURE_NO_TITLE ); 
        getWindow().setFlags( WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON, WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON );         
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        setContentView(R.layout.main);
        
        // A GCMIntentService instance is built only to call registerGcm; the result arrives later
        // through the service callbacks and the static status fields.
        new GCMIntentService().registerGcm(this, true);
        
        // Message 설정
        mHandler.sendEmptyMessageDelayed(0, 1500);
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();    
        
        // 메시지 제거
        mHandler.removeMessages(0);
    }
    
    // Handler에서 메시지 전송시 실행
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            
            // 리스트 액티비티 실행
            Intent i = new Intent(IUMS_android_Activity.this,
                    MenuList.class);
            
            // Finishing removes the splash from the back stack, so Back from MenuList does not
            // return here.
            startActivity(i);
            
            // Activity 종료
            finish();
        }
    };
    
}
