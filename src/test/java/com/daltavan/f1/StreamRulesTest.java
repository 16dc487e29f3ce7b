/*
 * Tests KeyStream and StreamDecoder directly on bytes and in-memory streams, with no server,
 * network or Android.
 */
package com.daltavan.f1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

/** The key stream, record headers and blocks that the stream is read with. */
public class StreamRulesTest
{
    @Test
    public void keyStreamPassesBytesWithoutMaskAndReplaysAfterReset()
    {
        KeyStream keys = new KeyStream();
        assertEquals(0x41, keys.decrypt((byte) 0x41));
        keys.setMask(0x5a3c91e7);
        byte first = keys.decrypt((byte) 0x41);
        assertNotEquals(0x41, first);
        // reset brings back the starting state but keeps the mask, so the same input gives the
        // same masked first output again.
        keys.reset();
        assertEquals(first, keys.decrypt((byte) 0x41));
    }

    @Test
    public void headerUnpacksRowTypeAndLength()
    {
        // 0x25 gives row 5 from its low five bits and type bits 001 from bits 5 to 7; bit 0 of
        // 0x31 adds 8 for type 9, and its upper seven bits, 24, give length 3 above their low
        // three.
        Domino domino = new StreamDecoder().createHeader((byte) 0x25, (byte) 0x31);
        assertEquals(5, domino.getRow());
        assertEquals(9, domino.getType());
        assertEquals(3, domino.getLength());
    }

    @Test
    public void blockGathersShortReadsAndEndsWithTheStream() throws IOException
    {
        InputStream oneByteAtATime = new ByteArrayInputStream(new byte[] {1, 2, 3, 4})
        {
            @Override
            public synchronized int read(byte[] b, int off, int len)
            {
                return super.read(b, off, Math.min(len, 1));
            }
        };
        StreamDecoder decoder = new StreamDecoder();
        byte[] buf = new byte[3];
        assertTrue(decoder.readBlock(oneByteAtATime, buf, 3, false));
        assertArrayEquals(new byte[] {1, 2, 3}, buf);
        // Only byte 4 is left, so asking for two reaches the stream's end and gives false.
        assertFalse(decoder.readBlock(oneByteAtATime, buf, 2, false));
    }
}
