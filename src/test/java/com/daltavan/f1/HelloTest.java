/*
 * Drives Hello under Robolectric against a local HTTP server that serveSample starts for each test
 * from a fresh temporary copy of the sample session. The server rereads that copy on every
 * request, so edit and swapSecondAndThird change what Hello gets at its next refresh, whether the
 * timer, the refresh menu item or a resume starts it. Tests open Hello with open(), then waitFor
 * keeps idling the main looper until the list or commentary fills. Rows are checked through views
 * the adapter builds afresh, and stop pauses Hello before the server goes.
 */
package com.daltavan.f1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import livetiming.LiveTimingServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/** Hello at work, run against the live-timing replacement in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class HelloTest
{
    private static final Path SAMPLE = Paths.get("stubs/sample-session.txt");

    private Path session;
    private HttpServer server;
    private ActivityController<Hello> controller;

    @Before
    public void serveSample() throws Exception
    {
        session = Files.createTempFile("session", ".txt");
        // REPLACE_EXISTING is needed because createTempFile has already made the file, and a plain
        // copy onto an existing target would throw.
        Files.copy(SAMPLE, session, StandardCopyOption.REPLACE_EXISTING);
        // serve also points this JVM's http.proxyHost and http.proxyPort at the server, which is
        // how Hello's requests reach it.
        server = LiveTimingServer.serve(session);
    }

    @After
    public void stop()
    {
        // Pausing first runs Hello's pause work, such as releasing the wake lock, before the
        // server stops; the check skips a Hello that is already paused, as it is at the end of the
        // preferences test.
        if (controller != null && controller.get().isResumed())
        {
            controller.pause();
        }
        server.stop(0);
    }

    private Hello open()
    {
        controller = Robolectric.buildActivity(Hello.class).setup();
        return controller.get();
    }

    /** Runs the main looper until done, for at most the given seconds. */
    private static void waitFor(int seconds, BooleanSupplier done) throws InterruptedException
    {
        // Twenty 50 ms steps a second, so waitFor(10, ...) makes up to 200 checks; each step idles
        // the main looper so that work posted to it runs, and a condition that is already true
        // costs no sleep.
        for (int i = 0; i < seconds * 20 && !done.getAsBoolean(); i++)
        {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private void edit(String from, String to) throws Exception
    {
        String text = new String(Files.readAllBytes(session), StandardCharsets.UTF_8);
        // Replaces every occurrence; if the text is not found, the file stays unchanged and the
        // test's later waitFor fails.
        Files.write(session, text.replace(from, to).getBytes(StandardCharsets.UTF_8));
    }

    /** Swaps the drivers in second and third place. */
    private void swapSecondAndThird() throws Exception
    {
        edit("row 2 2\nrow 3 3", "row 2 3\nrow 3 2");
    }

    private static String second(ListView list)
    {
        // Null while fewer than two rows exist, so conditions such as
        // "LECLERC".equals(second(list)) stay false instead of throwing before the data arrives.
        return list.getCount() < 2 ? null : field(list, 1, R.id.driverName).getText().toString();
    }

    private static TextView field(ListView list, int position, int id)
    {
        // A null convertView makes the adapter build a fresh row view, so the field shows the
        // adapter's current data rather than a row already on screen.
        return (TextView) list.getAdapter().getView(position, null, list).findViewById(id);
    }

    private static void assertField(ListView list, int position, int id, String text, int color)
    {
        assertEquals(text, field(list, position, id).getText().toString());
        assertEquals(color, field(list, position, id).getCurrentTextColor());
    }

    private static void chooseMenuItem(Hello hello, int id)
    {
        // Dispatches the item as if it were chosen from the options menu; the call returns false,
        // and the test fails, when nothing handles it.
        assertTrue(hello.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0));
    }

    @Test
    public void opensWithTabsHeaderAndLoadingDialog()
    {
        Hello hello = open();
        TabHost tabs = (TabHost) hello.findViewById(R.id.tabhost);
        assertEquals(2, tabs.getTabWidget().getTabCount());
        assertEquals("Timing", ((TextView) tabs.getTabWidget().getChildTabViewAt(0)
                .findViewById(android.R.id.title)).getText().toString());
        assertEquals("Commentary", ((TextView) tabs.getTabWidget().getChildTabViewAt(1)
                .findViewById(android.R.id.title)).getText().toString());
        assertTrue(hello.findViewById(R.id.posName).isShown());
        assertTrue(hello.findViewById(R.id.slot7Name).isShown());
        assertEquals(0, ((ListView) hello.findViewById(R.id.list)).getCount());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void timerShowsTheSessionAndItsNextChange() throws Exception
    {
        // Stored as a string, the form the interval's EditTextPreference uses, and before open()
        // so that the first resume already gets a one-second timer.
        PreferenceManager.getDefaultSharedPreferences(
                org.robolectric.RuntimeEnvironment.getApplication())
                .edit().putString("refreshinterval", "1").commit();
        Hello hello = open();
        ListView list = (ListView) hello.findViewById(R.id.list);
        waitFor(10, () -> list.getCount() == 6);

        assertEquals("Monaco Grand Prix", hello.getTitle().toString());
        assertEquals("Gap", ((TextView) hello.findViewById(R.id.slot2Name)).getText().toString());
        assertEquals("Pit", ((TextView) hello.findViewById(R.id.slot7Name)).getText().toString());
        assertField(list, 0, R.id.driverName, "VERSTAPPEN", Color.WHITE);
        assertField(list, 0, R.id.slot2, "23", Color.YELLOW);
        assertField(list, 1, R.id.slot3, "1:14.611", Color.MAGENTA);
        assertField(list, 5, R.id.driverPos, "6", Color.RED);
        assertField(list, 5, R.id.slot6, "41.800", Color.GRAY);
        assertField(list, 5, R.id.slot7, "2", Color.YELLOW);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        swapSecondAndThird();
        waitFor(5, () -> "LECLERC".equals(second(list)));
        assertEquals("NORRIS", field(list, 2, R.id.driverName).getText().toString());
    }

    @Test
    public void commentaryTabHoldsTheCommentary() throws Exception
    {
        Hello hello = open();
        EditText comments = (EditText) hello.findViewById(R.id.comments);
        waitFor(10, () -> comments.length() > 0);
        // Each comment line of the sample, minus its keyword, plus a newline; the server sends
        // lines over 125 bytes in pieces, so this also requires Hello to join them back together.
        String expected = Files.readAllLines(SAMPLE).stream().filter(l -> l.startsWith("comment "))
                .map(l -> l.substring("comment ".length()) + "\n").collect(Collectors.joining());
        assertEquals(expected, comments.getText().toString());
    }

    @Test
    public void refreshMenuItemRefreshesAtOnce() throws Exception
    {
        Hello hello = open();
        ListView list = (ListView) hello.findViewById(R.id.list);
        waitFor(10, () -> list.getCount() == 6);
        swapSecondAndThird();
        chooseMenuItem(hello, R.id.refresh);
        // The timer, at its default of 10 seconds, is not due yet.
        waitFor(4, () -> "LECLERC".equals(second(list)));
    }

    @Test
    public void preferencesSetTheIntervalAndTheWakeLock() throws Exception
    {
        Hello hello = open();
        ListView list = (ListView) hello.findViewById(R.id.list);
        waitFor(10, () -> list.getCount() == 6);
        // The menu item starts AppPreferences; the intent is captured here rather than launched,
        // and Hello is paused as it would be under the new screen.
        chooseMenuItem(hello, R.id.preferences);
        Intent intent = shadowOf(hello).getNextStartedActivity();
        controller.pause();

        ActivityController<AppPreferences> screen =
                Robolectric.buildActivity(AppPreferences.class, intent).setup();
        ListView items = screen.get().getListView();
        // The user ticks "Stop screen timeout", then enters 1 second as the interval.
        items.performItemClick(null, 1, 1);
        // Clicking position 0 opens the interval's dialog, which getDialog then returns for the
        // lines below to fill and confirm.
        items.performItemClick(null, 0, 0);
        EditTextPreference interval =
                (EditTextPreference) screen.get().findPreference("refreshinterval");
        interval.getEditText().setText("1");
        ((AlertDialog) interval.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        screen.pause().stop();

        swapSecondAndThird();
        // Resuming reads the preferences again, which picks up the new interval and the ticked
        // checkbox; the swap made before it is what the first refresh shows.
        controller.resume();
        waitFor(10, () -> "LECLERC".equals(second(list)));
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        edit("row 2 3\nrow 3 2", "row 2 2\nrow 3 3");
        // Shown by the next tick, a second on, long before the old 10 seconds.
        waitFor(4, () -> "NORRIS".equals(second(list)));

        controller.pause();
        assertFalse(lock.isHeld());
    }

    @Test
    public void feedWithoutKeyShowsUnavailable() throws Exception
    {
        // With no key record, the server answers the key request with "none", and the test expects
        // Hello's toast saying the data is unavailable.
        Files.write(session, "session 7105 1\nkeyframe 1\n".getBytes(StandardCharsets.UTF_8));
        open();
        waitFor(10, () -> "Live F1 data unavailable.".equals(ShadowToast.getTextOfLatestToast()));
    }
}
