/*
 * Singleton timer that checks the network through the current TabbedActivity every 10 seconds.
 * When the network is up, it queries status and enables the buttons; otherwise it shows No
 * Internet and disables them. The activity reference is static and is replaced on each getInstance
 * call, so a recreated activity becomes the timer's target.
 */
package com.cyvavik.driveline;

import android.os.Handler;
import android.util.Log;

public class ConnectionMonitor {
    Handler handler = new Handler();
    static TabbedActivity activity;
    public static ConnectionMonitor instance;
    Runnable timerTask = new Runnable() {
        @Override
        public void run(){
            if (activity.isNetworkAvailable()){
                activity.queryStatus();
                activity.enableButtons();
            } else {
                Log.w("Dispatch", "Check connection failed in check status timer event");
                activity.updateStatus("No Internet");
                activity.showMessage("");
                activity.disableButtons();
            }

            // Re-posting itself keeps the check repeating every 10000 ms until the runnable is
            // removed from the handler.
            handler.postDelayed(this, 10000);
        }
    };

    private ConnectionMonitor(TabbedActivity obj) {
        activity = obj;
    }

    public static ConnectionMonitor getInstance(TabbedActivity obj) {
        if(instance == null) {
            instance = new ConnectionMonitor(obj);
        } else {
            setActivity(obj);
        }
        return instance;
    }

    public static void setActivity(TabbedActivity obj){
        activity = obj;
    }
}
