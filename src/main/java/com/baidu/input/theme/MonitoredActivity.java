/*
 * Forwards this activity's start, stop and destroy callbacks to registered listeners. Each
 * override runs the superclass step first and then calls every listener in registration order.
 * Listeners join through addLifeCycleListener and leave through removeLifeCycleListener, and they
 * should not do either from inside a callback, because the for-each loops over the ArrayList would
 * then throw ConcurrentModificationException.
 */
package com.baidu.input.theme;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;

public class MonitoredActivity extends Activity {
   private final ArrayList<MonitoredActivityListener> lifeCycleListeners = new ArrayList<>();

   public void addLifeCycleListener(MonitoredActivityListener listener) {
       // contains uses equals, so registering an equal listener twice has no effect and it is
       // notified only once per event.
       if (!lifeCycleListeners.contains(listener)) {
           lifeCycleListeners.add(listener);
       }
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);

       for (MonitoredActivityListener listener : lifeCycleListeners) {
           listener.onActivityPaused(this);
       }
   }

   @Override
   protected void onDestroy() {
       super.onDestroy();
       for (MonitoredActivityListener listener : lifeCycleListeners) {
           listener.onActivityDestroyed(this);
       }
   }
   
   @Override
   public boolean onSearchRequested() {
	   // Returning false reports that no search was started for the search key.
	   return false;
   }

   @Override
   protected void onStart() {
       super.onStart();
       for (MonitoredActivityListener listener : lifeCycleListeners) {
           listener.onActivityStarted(this);
       }
   }

   @Override
   protected void onStop() {
       super.onStop();
       for (MonitoredActivityListener listener : lifeCycleListeners) {
           listener.onActivityStopped(this);
       }
   }

   public void removeLifeCycleListener(MonitoredActivityListener listener) {
       // Removal also uses equals, and removing a listener that was never added does nothing.
       lifeCycleListeners.remove(listener);
   }
}
