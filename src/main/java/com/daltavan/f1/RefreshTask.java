/*
 * Reads the timing stream in the background and then redraws: onPreExecute shows the progress
 * indicator, doInBackground fills hello.feed, and onPostExecute calls updateDisplay on the UI
 * thread.
 */
package com.daltavan.f1;

import android.app.Activity;
import android.os.AsyncTask;

import java.io.IOException;

class RefreshTask extends AsyncTask<Void, Void, Void>
{
    final Hello hello;

    protected Activity activity;

    public RefreshTask(Hello hello, Activity activity)
    {
        this.hello = hello;
        this.activity = activity;
    }

    @Override
    protected Void doInBackground(Void... nothing)
    {
        // Failures are only printed, so onPostExecute still redraws from whatever the feed holds,
        // or shows the unavailable toast if no feed was built.
        try
        {
            // A new feed, whose constructor fetches both keys again, replaces one that never got a
            // session key.
            if ( (hello.feed == null) || (hello.feed.getSessionKey() == null))
            {
                hello.feed = new TimingFeed();
            }
            hello.feed.readStream();
        } catch (IOException ioe)
        {
            ioe.printStackTrace();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result)
    {
        super.onPostExecute(result);
        hello.updateDisplay();
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        activity.runOnUiThread(new ProgressRunnable(hello, activity));
    }
}
