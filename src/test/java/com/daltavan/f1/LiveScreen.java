/*
 * Runs as a program: main hands the single test to JUnitCore, and the test returns only by
 * throwing. The test hooks a DataSetObserver that only raises a flag onto Hello's list adapter,
 * then polls ten times a second. Each poll idles the main looper so that queued work runs, prints
 * the screen and saves it once per flagged update, and reports each new toast.
 */
package com.daltavan.f1;

import static org.robolectric.Shadows.shadowOf;

import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;

import livetiming.LiveTimingServer;

import org.junit.Test;
import org.junit.internal.TextListener;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The start, as the host: serves the session file named by the system property "session" with the
 * live-timing replacement in stubs/, launches Hello as Android does and keeps its main looper
 * running, so that Hello's own timer drives the refreshes. After each display update it prints
 * what the screen shows and saves a PNG of the window. Runs until stopped.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "land")
public class LiveScreen
{
    private static final int[] LABELS = {R.id.posName, R.id.dName, R.id.slot1Name, R.id.slot2Name,
            R.id.slot3Name, R.id.slot4Name, R.id.slot5Name, R.id.slot6Name, R.id.slot7Name};

    private static final int[] FIELDS = {R.id.driverPos, R.id.driverName, R.id.slot1, R.id.slot2,
            R.id.slot3, R.id.slot4, R.id.slot5, R.id.slot6, R.id.slot7};

    public static void main(String[] args)
    {
        JUnitCore junit = new JUnitCore();
        junit.addListener(new TextListener(System.out));
        junit.run(LiveScreen.class);
        // Reached only after run throws, since its loop has no exit; System.exit then ends the JVM
        // with status 1 even while the server's threads still run.
        System.exit(1);
    }

    @Test
    public void run() throws Exception
    {
        LiveTimingServer.serve(Paths.get(System.getProperty("session")));
        Hello hello = Robolectric.buildActivity(Hello.class).setup().get();
        ListView list = (ListView) hello.findViewById(R.id.list);
        // A one-element array, because the anonymous observer can capture only effectively final
        // locals yet must change the flag.
        boolean[] updated = {false};
        list.getAdapter().registerDataSetObserver(new DataSetObserver()
        {
            @Override
            public void onChanged()
            {
                // Only marks that a change happened; several changes between two polls give one
                // print and one PNG.
                updated[0] = true;
            }
        });
        File png = new File("target/screen.png").getAbsoluteFile();
        int toasts = 0;
        while (true)
        {
            shadowOf(Looper.getMainLooper()).idle();
            if (updated[0])
            {
                updated[0] = false;
                print(hello, list);
                save(hello.getWindow().getDecorView(), png);
            }
            if (ShadowToast.shownToastCount() > toasts)
            {
                // Only the latest text is printed, so when two toasts appear between polls, the
                // earlier one is not shown.
                toasts = ShadowToast.shownToastCount();
                System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            }
            Thread.sleep(100);
        }
    }

    private static void print(Hello hello, ListView list)
    {
        StringBuilder out = new StringBuilder("== " + hello.getTitle() + "\n");
        for (int id : LABELS)
        {
            // Left-aligned and padded to 19 characters; longer text is not cut and shifts every
            // column after it.
            out.append(String.format("%-19s ", ((TextView) hello.findViewById(id)).getText()));
        }
        for (int i = 0; i < list.getCount(); i++)
        {
            View row = list.getAdapter().getView(i, null, list);
            out.append('\n');
            for (int id : FIELDS)
            {
                TextView field = (TextView) row.findViewById(id);
                // The colour is printed as hex ARGB, for example ffffffff for Color.WHITE and
                // ffffff00 for Color.YELLOW.
                out.append(String.format("%-19s ", field.getText() + " #"
                        + Integer.toHexString(field.getCurrentTextColor())));
            }
        }
        out.append("\n-- Commentary\n").append(((TextView) hello.findViewById(R.id.comments)).getText());
        System.out.println(out);
    }

    private static void save(View root, File png) throws Exception
    {
        // Sized from the decor view as laid out in the landscape configuration that @Config sets;
        // Bitmap.createBitmap throws when either size is zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + png);
    }
}
