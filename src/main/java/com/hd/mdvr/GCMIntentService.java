/*
 * Handles Google Cloud Messaging callbacks and turns an event push into a dialog. When app_is_run
 * is false and push is enabled, onMessage passes the message text to showNotification. That method
 * parses the text, maps its MAC to a saved device name, builds a list of the detected event kinds
 * and loads that device's address and login. It then stores all of this in static fields and
 * starts ShowMessageActivity. Registration outcomes are recorded in the static regStatus and
 * unRegStatus codes, and the registration id is kept through PushXMLManager.
 */
package com.hd.mdvr;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.hd.mdvr.c2dm.PushMessageParser;
import com.hd.mdvr.c2dm.PushXMLManager;
import com.hd.mdvr.c2dm.ShowMessageActivity;

public class GCMIntentService extends GCMBaseIntentService {
	
	public static final String nadatelSenderID    = "YOUR_GCM_SENDER_ID";
	public static final String projectID		  = "YOUR_GCM_SENDER_ID";

	
	/**
	 * onMessage checks this flag; while it is true, incoming pushes are ignored.
	 */
	public static boolean app_is_run = false;
	public static int regStatus = GCMIntentService.REG_STATUS_INIT;	//-1:error, 0 : init, 1:Ok  
	public static int unRegStatus = GCMIntentService.UNREG_STATUS_INIT; //-1:error, 0 : init, 1:Ok
	
	private final boolean DIALOG_MODE =  true;
	
	public NotificationManager nm = null;
	public int msgCount =0;
	
	//==================for c2dm ==========================
	private PushMessageParser pushMsgParser;
	private PushXMLManager	pushXmlManager = null;
	private DBHandler				dbHandler = null;
	
	public static String pushMessage ="";//
	public static String pushDeviceName="";//파싱후 DB에서 매칭된 기기명
	public static PushDeviceInfo pushDeviceInfo ;	//Push로 넘어왔을때 해당 기기 정보값을 가지고 있다.
	public static String event_info_msg="";	//파싱해서 최종적으로 DialogView에 나올 메시지 텍스트	
	
	//GCM Reger Status
	public static final int REG_STATUS_ERROR = -1;
	public static final int REG_STATUS_INIT = 0;
	public static final int REG_STATUS_OK = 1;	
	public static final int REG_STATUS_REJECT = -2;
	public static final int REG_STATUS_TIME_OUT = -3;
	
	//GCM UnReger Status
	public static final int UNREG_STATUS_ERROR = -1;
	public static final int UNREG_STATUS_INIT = 0;
	public static final int UNREG_STATUS_OK = 1;	
	public static final int UNREG_STATUS_TIMEOUT = -3;
	
	//인텐트 Extra 키
	public static final String INTENT_KEY_PUSH_MSG = "PUSH_MSG";
	public static final String INTENT_KEY_DEVICENAME = "DEVICE";
	
	/**
	 * projectID is handed to the base service as the sender it accepts messages from.
	 */
	public GCMIntentService() {
		super(projectID);
	}
	
	private void showNotification(Context context, String msg) {
		
		// Each call clears event_info_msg and replaces pushDeviceInfo, so a message that fails to
		// parse or match a device leaves those empty rather than showing the previous event.
		event_info_msg = "";

		int eventType =-1;		
		int pushStrIdx;
		pushDeviceInfo = new PushDeviceInfo();

		// The handler is created here only when it is null, and it is closed and nulled after a
		// successful device lookup, so each message that gets that far opens a fresh connection.
		if(dbHandler==null)
			dbHandler = new DBHandler(context);		
		
		pushMsgParser = new PushMessageParser(msg);

		eventType = pushMsgParser.eventParse();
		
		// A negative event type means the message could not be parsed, and nothing is shown.
		if(eventType<0)	{
			Log.i("push","[C2DMReciver] Wrong Event.. ");
		}else{ 
			//push 메시지로 들어온 macaddress를 DB에서 검색해서, DeviceName을 얻어온다. 
			String deviceName = dbHandler.getDB_DeviceName(pushMsgParser.macAddr);
			
			if("".equals(deviceName)){
				Log.i("push","[C2DMReciver] DeviceName is Database not found for mac");
			}else{
				
				if(pushMsgParser.getEventTimeConverter()==0){
					Log.i("push","[C2DMReciver] EventTime Covert error.");
					long currentTime = System.currentTimeMillis();					
				}
				
				String strEvent = "";
				
				//0:motion, 1:Sensor, 2:Alarm, 3:VideoLoss
				boolean[] eventFlag = new boolean[4];
				
				// Each set flag adds its label and a comma. For example, motion and alarm give the
				// MOTION text, a comma, the ALARM text and a trailing comma, and that trailing
				// comma is cut below.
				for(int i=0;i<4; i++){
					eventFlag[i] = pushMsgParser.isEvent(i);
					if(eventFlag[i]){	
						switch(i){
						case 0:
							strEvent += context.getResources().getString(R.string.MOTION);
							strEvent += ",";
							break;
						case 1:
							strEvent +=  context.getResources().getString(R.string.SENSOR);
							strEvent += ",";
							break;
						case 2:
							strEvent +=  context.getResources().getString(R.string.ALARM);
							strEvent += ",";
							break;
						case 3:	
							strEvent += context.getResources().getString(R.string.VIDEOLOSS);
							strEvent += ",";
							break;
						}
					}
				}
				//strEvent에는 MD,SENSOR, VIDEOLOL 등의 이벤트명이 들어가 있는데, String의 마지막에는 ","가 포함되어있으므로 이를 제거한다. 
				pushStrIdx = strEvent.lastIndexOf(",");
				// lastIndexOf gives -1 only when no flag was set. strEvent is then empty, and the
				// final text is a space followed by the IS_DETECTED string.
				if(pushStrIdx!=-1){
					strEvent = strEvent.substring(0, pushStrIdx); 
				}
				//EVENT + is_detected 조합의 메시지
				strEvent += " " + context.getResources().getString(R.string.IS_DETECTED);				
				context.getResources().getString(R.string.EVENT_DETECT);				
				
				pushMessage="";
				
				pushMessage=msg;//push메시지 원본을 DIALOG ACTIVITY에 넘겨 주기 위해 
				
				pushDeviceName="";
				pushDeviceName = deviceName;//DB검색을 통해 최종적으로 나온  DEVICENAME
				pushDeviceInfo.deviceName = deviceName;//DB 검색후 얻어온 DEVICE NAME
				
				
				// Reads positions 0 to 3 of getDeviceInfo's cursor, which are address, port, site
				// id and password; the channel count at position 4 is not read.
				Cursor cursor = dbHandler.getDeviceInfo(pushDeviceInfo.deviceName);
				
				if (cursor != null) {
					pushDeviceInfo.ip = cursor.getString(0);
					pushDeviceInfo.port = cursor.getInt(1);
					pushDeviceInfo.id= cursor.getString(2);
					pushDeviceInfo.pass = cursor.getString(3);
					
					cursor.close();
				}
				
				if(dbHandler!=null){
					dbHandler.close();
					dbHandler=null;
				}
				
				event_info_msg = strEvent;
				
				if(!DIALOG_MODE){
					
				}
				//디스플레이 되고 있는 앱이 없을경우 (디폴트,백그라운드,최소화된 메뉴리스트) 기준으로 표출되는 다이얼로그 뷰
				else{
					//SET DIALOG INTENT
					Intent dialogIntent = new Intent(context, ShowMessageActivity.class);
					// A service has no task of its own, so it can only start an activity with
					// FLAG_ACTIVITY_NEW_TASK.
					dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					
					//앱이 실행중이던 아니던 어쨋던 무조건 표출될수있도록 하기 위해 NEW_TASK 적용
					context.startActivity(dialogIntent);
				}
			}//Getting Device Name...
		}//Event Type
	}
	
	/**
	 * With bReg true, it registers only when no id is stored yet; an existing id is saved again
	 * and counted as success without contacting the server. With bReg false, it starts
	 * unregistration, whose outcome arrives in onUnregistered or onError. The device and manifest
	 * checks run first, before any registration call.
	 */
	public void registerGcm(Context context, boolean bReg){

		GCMRegistrar.checkDevice(context);
		GCMRegistrar.checkManifest(context);

		final String regId = GCMRegistrar.getRegistrationId(context);	
		
        Log.i("push", "registration id : " + regId);

		if(bReg){//  1  GCM ON
			if (regId.equals("")) {	            
				GCMRegistrar.register(context, nadatelSenderID);
		    } else {	            
		        Log.e("push", "regid : " + regId);
		        regStatus = REG_STATUS_OK;
		        PushXMLManager pushXmlManager = new PushXMLManager(context);
		        pushXmlManager.setPushDeviceID(regId);
		    }

		}else{// 2.GCM OFF
			GCMRegistrar.unregister(context);
		    Log.e("push", "regid : " + regId);
		}		
	}
	
	/**
	 * One error callback serves both registration and unregistration, so both status codes become
	 * -1 even though only one operation was under way.
	 */
	@Override
	protected void onError(Context context, String errorId) {
		regStatus = REG_STATUS_ERROR;
		unRegStatus = UNREG_STATUS_ERROR;
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		if(!app_is_run){//실행중인 앱이 없으면  무조건 백그라운드 노티로 처리 
			if(pushXmlManager==null){
				pushXmlManager = new PushXMLManager(context);								
			}	
			
			// When push is disabled in PushXMLManager's settings, the message is dropped.
			if (pushXmlManager.getPushEnable() ==true) {
				String c2dm_msg =intent.getExtras().getString("msg");
				
                intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				
				showNotification(context, c2dm_msg);
				
			}			
		}
	}

	/**
	 * Saves the new id through PushXMLManager, the same place registerGcm writes an id it already
	 * holds, so the id is stored on either path.
	 */
	@Override
	protected void onRegistered(Context context, String reg_id) {
		Log.e("키를 등록합니다.(GCM INTENTSERVICE)",reg_id);
	    PushXMLManager pushXmlManager = new PushXMLManager(context);
	    
		pushXmlManager.setPushDeviceID(reg_id);
		regStatus = REG_STATUS_OK;		
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {		
		Log.e("키를 제거합니다.(GCM INTENTSERVICE)","제거되었습니다.");
		PushXMLManager pushXmlManager = new PushXMLManager(context);
		// Clearing the saved id stops a stale id from staying in PushXMLManager after
		// unregistration.
		pushXmlManager.setPushDeviceID("");
		unRegStatus = UNREG_STATUS_OK;
	}
}
