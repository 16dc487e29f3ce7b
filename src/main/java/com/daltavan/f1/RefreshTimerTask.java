/*
 * Runs on the Timer's own thread and only posts a RefreshLauncher to the activity's Handler, which
 * starts the AsyncTask from that Handler's thread.
 */
package com.daltavan.f1;

import android.app.Activity;

import java.util.TimerTask;

class RefreshTimerTask extends TimerTask
{
    final Hello hello;
    private Runnable refreshRunnable = new RefreshLauncher(this);
    Activity activity;

    public RefreshTimerTask(Hello hello, Activity activity)
    {
        this.hello = hello;
        this.activity = activity;
    }

    public  void run()
    {
        hello.handler.post(refreshRunnable);
    }
}
