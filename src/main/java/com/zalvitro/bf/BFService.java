/*
 * Turns server push messages into notifications while the game is not in front. onStart reads the
 * player id, device token and since_id from Cocos2dxPrefsFile and starts NotifcationLoop on a new
 * thread. Each pass checks the process importance, fetches the push URL and hands a 200 body to
 * handler. handler runs postNotify on the main thread, which advances since_id in memory and in
 * preferences so the next request asks only for newer messages, and then posts them. onDestroy
 * clears isRunning, which ends the loop after its current pass.
 */
package com.zalvitro.bf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.http.AndroidHttpClient;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.zalvitro.bf.qh.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BFService extends Service {
    /**
     * Set in onStart before the loop thread starts and cleared in onDestroy. The loop checks it
     * once per pass, so it stops after at most one more request and sleep.
     */
    private boolean isRunning;
    /**
     * Pause between passes in milliseconds: 10000 is 10 seconds, taken after every pass whether or
     * not a request was made.
     */
    private int sleepLength = 10000;
    private int pID;
    private String deviceID;
    /**
     * Highest message id seen, sent as since_id. postNotify updates it on the main thread, and the
     * loop reads it on its own thread when it builds the next URL.
     */
    private int sinceID;
    
    class NotifcationLoop implements Runnable {
        @Override
        public void run() {
            final String TAG = "BF_NOTIFCATION";
            Log.d(TAG, "loop start");

            while (isRunning) {
                // Built on every pass so it carries the current sinceID.
                String nUrl = String.format("http://%s%s?pid=%d&device_token=%s&since_id=%d", 
                        BFConfig.SERVER_IP,BFConfig.GET_GAME_PUSH,pID,deviceID,sinceID);

                // Polls only when this package's process has IMPORTANCE_SERVICE. Any other
                // importance, such as foreground while the game is shown, skips the request for
                // this pass.
                boolean isBackground = false;
                ActivityManager aMgr = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                List<ActivityManager.RunningAppProcessInfo> infos = aMgr.getRunningAppProcesses();
                for (ActivityManager.RunningAppProcessInfo item : infos) {
                    if (item.processName.equals(getPackageName())) {
                        if (item.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE) {
                            isBackground = true;
                        }
                    }
                }

                if (isBackground) {
                    // A new client is created for each pass and closed in finally, whether the
                    // request succeeds or throws.
                    AndroidHttpClient client = AndroidHttpClient.newInstance("GET");
                    HttpGet method = new HttpGet(nUrl);
                    try {
                        HttpResponse response = client.execute(method, new BasicHttpContext());
                        int status = response.getStatusLine().getStatusCode();
                        // Only a 200 body reaches postNotify; other statuses are logged together
                        // with their body.
                        if (status == HttpURLConnection.HTTP_OK) {
                            String result = EntityUtils.toString(response.getEntity(), "UTF-8");
                            Log.d(TAG, result);

                            // Handed to handler so that postNotify, with its preference write and
                            // notifications, runs on the main thread and not on the loop thread.
                            Message msg = new Message();
                            msg.what = WHAT_POST_NOTIFY;
                            msg.obj = result;
                            handler.sendMessage(msg);
                        } else {
                            String errorStr = EntityUtils.toString(response.getEntity());
                            Log.e(TAG, "request err,status:" + status);
                            Log.e(TAG, "Response Entity:\n" + errorStr);
                        }
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    } finally {
                        client.close();
                    }
                }

                try {
                    System.out.println("wait for notifcation");
                    // The wait runs on every pass; an interrupt is only logged, and the loop goes
                    // on while isRunning holds.
                    Thread.sleep(sleepLength);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public final int WHAT_POST_NOTIFY = 1;
    private NotifcationLoop nLoop;
    /**
     * Created while the service is constructed on the main thread, so handleMessage runs there. A
     * JSONException from postNotify is logged and the message is dropped.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_POST_NOTIFY:
                    try {
                        postNotify(msg.obj.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Called on every startService, so each pause in BFActivity reruns it. The settings are read
     * again from Cocos2dxPrefsFile each time, and since_id resumes where an earlier run saved it.
     */
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        Log.d("", "BFService onStart");
        nLoop = new NotifcationLoop();
        SharedPreferences pref = this.getSharedPreferences("Cocos2dxPrefsFile",
                MODE_PRIVATE);
        pID = pref.getInt("p_id",0);
        deviceID = pref.getString("devicetoken","");
        sinceID = pref.getInt("since_id", 0);
        Log.d("", "pid:" + pID);
        // Read as a "push on" switch despite "OFF" in its name: a false value stops the service,
        // and a missing key counts as true.
        boolean isTurnOnPush = pref.getBoolean("CCUSERDEFAULT_IS_TURN_OFF_PUSH_MESSAGE",true);
        // Without a player id and a device token there is nothing to poll for, so the service
        // stops instead of starting the loop. A start while the loop runs starts no second one.
        if( pID == 0 || deviceID == null || deviceID.equals("") || !isTurnOnPush){
            stopSelf();
            Log.d("", "stopSelf");
        }else if(!isRunning){
            isRunning = true;
            new Thread(nLoop).start();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isRunning = false;
        Log.d("", "service onDestory()");
    }

    /**
     * Acts only when code is 200 and max_id is present. sinceID is saved before the list is read,
     * so a bad list still advances it. Every item is posted under the same
     * BFConfig.NOTIFCATION_ID, so each replaces the one before and only the last content stays
     * visible; tapping it opens BFActivity. For example, max_id 57 with three items shows only the
     * third, and the next request sends since_id=57.
     */
    public void postNotify(String result) throws JSONException {
        JSONObject jObject = new JSONObject(result);
        
        if(jObject.getInt("code") == 200 && jObject.has("max_id")){
            sinceID = jObject.getInt("max_id");
            SharedPreferences pref = this.getSharedPreferences("Cocos2dxPrefsFile",
                    MODE_PRIVATE);
            pref.edit().putInt("since_id",sinceID).commit();
            
            JSONArray jArray = jObject.getJSONArray("list");
            if(!(jArray == null || jArray.length() == 0))
            for (int i = 0; i < jArray.length(); i++){
                String content = jArray.getJSONObject(i).getString("content");
                NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                Notification noti = new Notification(R.drawable.icon,content,System.currentTimeMillis());
                noti.setLatestEventInfo(this, "远古战歌", content,PendingIntent.getActivity(this, 0, new Intent(this,BFActivity.class), 0));
                nMgr.notify(BFConfig.NOTIFCATION_ID, noti);
            }
        }
    }
}
