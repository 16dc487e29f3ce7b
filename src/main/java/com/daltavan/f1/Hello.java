package com.daltavan.f1;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;

/**
 * This is the main activity class for the F1 timing application. This
 * activity displays current timing and commentary information obtained from the
 * official F1 website.
 * 
 */

public class Hello extends Activity
{
    /** The data structure for processing and storing the raw timing data */
    TimingFeed feed;

    /** The last length of the commentary string */
    private int lastCommentLength = 0;

    /** The power manager used for managing the wake lock */
    private PowerManager powerManager;

    /** The wake lock to prevent the device screen from timing out */
    private PowerManager.WakeLock wakeLock;

    /** The time table for resolving grand prix weekend names */
    private Map<String, String> timeTable;

    private DriverAdapter rowAdapter;

    Handler handler = new Handler();

    /** The timer for scheduling data refreshes */
    private Timer refreshTimer;

    /** The task that triggers the periodic data refreshes */
    private RefreshTimerTask refreshTask;

    /** A dialog to display while the initial data is loading */
    ProgressDialog progressDialog;

    /** The notification manager */
    NotificationManager notificationManager;

    /**
     * Callback to update the display.
     */
    public void updateDisplay()
    {
        // feed stays null until a RefreshTask has built a TimingFeed without throwing.
        if (feed != null)
        {
            String sessionKey = feed.getSessionKey();
            // timeTable is null between onStop and the next onStart, or when the asset could not
            // be read; the title is then left as it was.
            if (sessionKey != null && timeTable != null)
            {
                setTitle(timeTable.get(sessionKey));
            }
            String[][] s = feed.getCellStrings();
            byte[][] c = feed.getCellCodes();
            TimingRow tr = null;

            // Remove the previously displayed rows
            rowAdapter.clear();

            // Header labels depend on the session type from the feed. Any other value leaves the
            // previous labels in place, and type 1 sets no label for slot1Name.
            if (feed.getSessionType() == 3)
            {
                ( (TextView) findViewById(R.id.posName)).setText("P");
                ( (TextView) findViewById(R.id.dName)).setText("Name");
                ( (TextView) findViewById(R.id.slot1Name)).setText("Q1");
                ( (TextView) findViewById(R.id.slot2Name)).setText("Q2");
                ( (TextView) findViewById(R.id.slot3Name)).setText("Q3");
                ( (TextView) findViewById(R.id.slot4Name)).setText("S1");
                ( (TextView) findViewById(R.id.slot5Name)).setText("S2");
                ( (TextView) findViewById(R.id.slot6Name)).setText("S3");
                ( (TextView) findViewById(R.id.slot7Name)).setText("L");
            } else if (feed.getSessionType() == 1)
            {
                ( (TextView) findViewById(R.id.posName)).setText("P");
                ( (TextView) findViewById(R.id.dName)).setText("Name");
                ( (TextView) findViewById(R.id.slot2Name)).setText("Gap");
                ( (TextView) findViewById(R.id.slot3Name)).setText("Lap Time");
                ( (TextView) findViewById(R.id.slot4Name)).setText("S1");
                ( (TextView) findViewById(R.id.slot5Name)).setText("S2");
                ( (TextView) findViewById(R.id.slot6Name)).setText("S3");
                ( (TextView) findViewById(R.id.slot7Name)).setText("Pit");
            } else if (feed.getSessionType() == 2)
            {
                ( (TextView) findViewById(R.id.posName)).setText("P");
                ( (TextView) findViewById(R.id.dName)).setText("Name");
                ( (TextView) findViewById(R.id.slot1Name)).setText("Best");
                ( (TextView) findViewById(R.id.slot2Name)).setText("Gap");
                ( (TextView) findViewById(R.id.slot3Name)).setText("S1");
                ( (TextView) findViewById(R.id.slot4Name)).setText("S2");
                ( (TextView) findViewById(R.id.slot5Name)).setText("S3");
                ( (TextView) findViewById(R.id.slot6Name)).setText("L");
            }
            // Step through each position on the timing screen in numerical order and
            // find the drivers associated with that position
            int maxPosToConsider = 24;
            // Positions and rows both run 1 to 24, so row 0 is never shown. rowPositions[y] holds
            // the position of row y, so each position is searched across all rows. A position that
            // no row claims adds nothing, so the list can hold fewer than 24 entries.
            for (int x = 1; x <= maxPosToConsider; x++)
            {
                // A new row object is needed per position because the adapter keeps a reference to
                // each object added.
                tr = new TimingRow();
                for (int y = 1; y <= maxPosToConsider; y++)
                {
                    if (x == feed.getRowPositions()[y])
                    {
                        // Cell column 2 holds the position code. Columns 3 to 7 fill slots 1 to 5
                        // in every session type.
                        tr.setSlot1(s[y][3]);
                        tr.setSlot1Flag(c[y][3]);
                        tr.setPosition(c[y][2]);
                        tr.setSlot2(s[y][4]);
                        tr.setSlot2Flag(c[y][4]);
                        tr.setSlot3(s[y][5]);
                        tr.setSlot3Flag(c[y][5]);
                        tr.setSlot4(s[y][6]);
                        tr.setSlot4Flag(c[y][6]);
                        tr.setSlot5(s[y][7]);
                        tr.setSlot5Flag(c[y][7]);
                        // In type 1 sessions, slots 6 to 8 take the odd columns 9, 11 and 13 and
                        // skip 8, 10 and 12. Other types use columns 8 to 10.
                        if (feed.getSessionType() == 1)
                        {
                            tr.setSlot6(s[y][9]);
                            tr.setSlot6Flag(c[y][9]);
                            tr.setSlot7(s[y][11]);
                            tr.setSlot7Flag(c[y][11]);
                            tr.setSlot8(s[y][13]);
                            tr.setSlot8Flag(c[y][13]);
                        } else
                        {
                            tr.setSlot6(s[y][8]);
                            tr.setSlot6Flag(c[y][8]);
                            tr.setSlot7(s[y][9]);
                            tr.setSlot7Flag(c[y][9]);
                            tr.setSlot8(s[y][10]);
                            tr.setSlot8Flag(c[y][10]);

                        }
                        rowAdapter.add(tr);
                        // Only the first row holding this position is shown, so a duplicate
                        // position appears once.
                        break;
                    }
                }
            }
            rowAdapter.notifyDataSetChanged();

            // Update the commentary on the commentary tab
            EditText et = (EditText) findViewById(R.id.comments);
            String commentary = feed.getCommentary();
            // The commentary is rebuilt on every read, so an unchanged length is taken as
            // unchanged text and the field is not reset.
            if (lastCommentLength == 0 || lastCommentLength != commentary.length())
            {
                et.setText("");
                et.append(commentary);
                lastCommentLength = commentary.length();
            }

            // Remove the loading timing screen progress box
            try
            {
                // The dialog is null if showing it failed in onCreate, and it may already be
                // dismissed. Any failure is ignored so the progress bar below is still stopped.
                progressDialog.dismiss();
            } catch (Throwable t)
            {}

            // Stop the progress bar on the top of the screen to indicate the
            // data refresh is complete and display is updated.
            setProgressBarIndeterminateVisibility(false);
        } else
        {
            Toast.makeText(getApplicationContext(),
                    "Live F1 data unavailable.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Indicates whether the screen timeout should be stopped.
     * @return <code>true</code> if the screen timeout should be stopped,
     * <code>false</code> otherwise.
     */
    protected boolean isStopScreenTimeoutEnabled()
    {
        SharedPreferences sharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        return sharedPrefs.getBoolean("stopscreentimeout", false);
    }

    /**
     * Gets how often the timing data should be updated.
     * @return the refresh interval in seconds.
     */
    protected int getRefreshInterval()
    {
        SharedPreferences sharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        // The preference is stored as a string. The default "10" gives 10 seconds, and a
        // non-numeric value throws NumberFormatException.
        return Integer.parseInt(sharedPrefs.getString(
                "refreshinterval", "10"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Builds the two tabs and the timing list. Refreshes are not started here but in onResume.
     */
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // With false, the defaults from the preferences XML are written only once, so values the
        // user changed are kept.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        // Display progress bar on the top of the activity
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        // The window feature above must be requested before this call, otherwise the framework
        // throws.
        setContentView(R.layout.main);
        // The spinner stays hidden until the first refresh starts.
        setProgressBarIndeterminateVisibility(false);
        TabHost tabHost = (TabHost) findViewById(R.id.tabhost);
        tabHost.setup();
        tabHost.addTab(tabHost.newTabSpec("tab_test1").setIndicator("Timing")
                .setContent(R.id.posLayout));
        tabHost.addTab(tabHost.newTabSpec("tab_test2").setIndicator(
                "Commentary").setContent(R.id.comLayout));

        // Tab height in pixels. 55 is kept for high and extra-high density screens.
        int height = 55;
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // A reflection failure, or a density not listed below, falls back to 35 pixels.
        try
        {
            // Read the screen density through reflection to pick the tab height
            int density = metrics.getClass().getField("densityDpi").getInt(
                    metrics);

            switch (density)
            {
            case DisplayMetrics.DENSITY_LOW:
                height = 30;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                height = 40;
                break;
            case DisplayMetrics.DENSITY_HIGH:
            case DisplayMetrics.DENSITY_XHIGH:
                break;
            default:
                height = 35;
            }
        } catch (Exception e)
        {
            height = 35;
        }

        // Only the two tabs added above exist, so children 0 and 1 are Timing and Commentary.
        tabHost.getTabWidget().getChildAt(0).getLayoutParams().height = height;
        tabHost.getTabWidget().getChildAt(1).getLayoutParams().height = height;

        ArrayList<TimingRow> trList = new ArrayList<TimingRow>();
        this.rowAdapter = new DriverAdapter(this, R.layout.row, trList);

        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(rowAdapter);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE); 
        tabHost.setCurrentTab(0);
        try
        {
            // Dismissed by the first updateDisplay that has a feed. A failure to show it is
            // ignored.
            progressDialog = ProgressDialog.show(this, "",
                    "Loading. Please wait...", true);
        } catch (Throwable t)
        {}
    }

    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.options_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Items are matched by their title text, and any item other than "Refresh" opens the
        // preferences.
        if (item.getTitle().equals("Refresh"))
        {
            // This manual refresh can run alongside the timer ones. TimingFeed.readStream is
            // synchronized, so their reads do not interleave.
            new RefreshTask(this, this).execute(new Void[0]);
        } else
        {
            // Opening the preferences pauses this activity. onResume then rebuilds the timer, so a
            // changed refresh interval applies on return.
            Intent i = new Intent().setClass(this, AppPreferences.class);
            startActivityForResult(i, 1);
        }
        return true;
    }

    @Override
    protected void onPause()
    {
        // A cancelled Timer cannot be scheduled again, which is why onResume creates a new one.
        refreshTimer.cancel();
        refreshTimer.purge();
        // The lock is released only when the preference says it was acquired in onResume.
        if (isStopScreenTimeoutEnabled())
        {
            wakeLock.release();
        }
        super.onPause();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        boolean stopScreenTimeout = isStopScreenTimeoutEnabled();
        // A new lock is made on every resume, but it is acquired only when the preference is on.
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "LiveStream");
        if (stopScreenTimeout)
        {
            wakeLock.acquire();
        }

        // Schedule the periodic data refreshes
        refreshTimer = new Timer("UpdateRaceData");
        refreshTask = new RefreshTimerTask(this, this);
        // Fixed rate with no initial delay: the first refresh is requested at once, then every
        // interval. For example, 10 seconds gives a period of 10000 ms.
        refreshTimer.scheduleAtFixedRate(refreshTask, 0, getRefreshInterval() * 1000);
        super.onResume();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        AssetManager am = getAssets();
        try
        {
            // Maps session keys to the weekend names used for the title. If reading fails, the map
            // stays null.
            timeTable = TimeTableLoader
                    .loadTimeTable(am.open("time_table.txt"));
        } catch (IOException ioe)
        {
            ioe.printStackTrace();
        }
        // Obtained here, before onResume, which needs it to create the wake lock.
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Dropped on stop and reloaded by onStart.
        timeTable.clear();
        timeTable = null;
    }

}
