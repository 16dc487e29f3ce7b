/*
 * Turns on the activity's indeterminate progress indicator when run; RefreshTask posts it to the
 * UI thread before each feed read.
 */
package com.daltavan.f1;

import android.app.Activity;

class ProgressRunnable implements Runnable
{
    final Hello hello;

    private Activity activity;

    public ProgressRunnable(Hello hello, Activity activity)
    {
        this.hello = hello;
        this.activity = activity;
    }

    public void run()
    {
        activity.setProgressBarIndeterminateVisibility(true);
    }
}
