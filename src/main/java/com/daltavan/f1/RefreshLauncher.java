/*
 * Starts a new RefreshTask each time it runs, because an AsyncTask instance can be executed only
 * once.
 */
package com.daltavan.f1;

class RefreshLauncher implements Runnable
{
    final RefreshTimerTask timerTask;

    RefreshLauncher(RefreshTimerTask timerTask)
    {
        this.timerTask = timerTask;
    }

    public void run()
    {
        new RefreshTask(timerTask.hello, timerTask.activity).execute(new Void[0]);
    }
}
