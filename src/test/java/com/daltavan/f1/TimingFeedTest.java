/*
 * Runs TimingFeed.readStream against the local server without Robolectric, then checks the feed's
 * fields and tables. Before a read, serve() rewrites the one session file, always with session
 * 7105 of type 2 and its key first, so each test supplies only the records after them.
 */
package com.daltavan.f1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import livetiming.LiveTimingServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The records that TimingFeed.readStream reads, served by the live-timing replacement. */
public class TimingFeedTest
{
    private Path session;
    private HttpServer server;

    @Before
    public void start() throws IOException
    {
        session = Files.createTempFile("session", ".txt");
        serve("");
        server = LiveTimingServer.serve(session);
    }

    @After
    public void stop()
    {
        server.stop(0);
    }

    private void serve(String records) throws IOException
    {
        Files.write(session, ("session 7105 2\nkey 5a3c91e7\n" + records)
                .getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void keyframeMarkerEndsAStaleRead() throws IOException
    {
        serve("keyframe 5\n");
        TimingFeed feed = new TimingFeed();
        feed.readStream();
        // A marker below the last one keeps the read stale; an equal one ends it.
        serve("cell 1 3 1 EARLY\nkeyframe 4\ncell 1 4 1 OLDER\nkeyframe 4\ncell 1 5 1 LATER\n");
        feed.stale = true;
        feed.readStream();
        // Traced: EARLY is skipped while the read is stale, the first keyframe 4 is below 5 so
        // OLDER is skipped too, the second 4 equals the last one and ends the stale read, and only
        // LATER lands.
        String[] row = feed.getCellStrings()[1];
        assertNull(row[3]);
        assertNull(row[4]);
        assertEquals("LATER", row[5]);
    }

    @Test
    public void cellWithoutTextRemovesTheString() throws IOException
    {
        serve("cell 1 3 1 NAME\ncell 1 3 2\n");
        TimingFeed feed = new TimingFeed();
        feed.readStream();
        assertNull(feed.getCellStrings()[1][3]);
        // Flag 2 still reaches the code table, although the text is gone.
        assertEquals(2, feed.getCellCodes()[1][3]);
    }

    @Test
    public void newSessionKeyFetchesItsDecryptionKey() throws IOException
    {
        TimingFeed feed = new TimingFeed();
        feed.readStream();
        Files.write(session, "session 7106 3\nkey 1d2e3f40\ncell 1 3 1 NEW\n"
                .getBytes(StandardCharsets.UTF_8));
        feed.readStream();
        assertEquals("7106", feed.getSessionKey());
        assertEquals(3, feed.getSessionType());
        // The NEW payload is encrypted with the new key, so reading it back shows that the feed
        // fetched that key for 7106.
        assertEquals("NEW", feed.getCellStrings()[1][3]);
    }

    @Test(expected = IOException.class)
    public void rowPastTheTableFailsTheRead() throws IOException
    {
        // Row 30 fits the five-bit row field of the header, so the stream can carry it, yet it
        // lies past the feed's table.
        serve("row 30 1\n");
        new TimingFeed().readStream();
    }
}
