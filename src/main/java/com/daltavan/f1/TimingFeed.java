/*
 * Holds the timing state decoded from the keyframe stream: a 28 by 28 grid of cell texts with a
 * code byte per cell, each row's display position, commentary, track status and session type. The
 * constructor fetches the session key and its decryption key through KeyFetcher, whose single key
 * stream every decrypted read shares. Each readStream call resets that key stream, reopens the
 * stream from its start and walks it record by record, each record being a two-byte header
 * optionally followed by a payload. Every payload must be consumed in stream order, even when not
 * applied, so that later decrypted bytes stay aligned with the key stream.
 */
package com.daltavan.f1;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class is the primary data structure for timing feed data that has been
 * processed from the encrypted stream obtained from the F1 website. The timing
 * data is stored as a two dimensional array of rows and columns.
 */

public class TimingFeed
{
    private boolean flagged;

    /**
     * Number carried by the last keyframe marker; the next marker is compared with it to clear
     * stale.
     */
    private int keyframeNumber;

    /** The lap number in lap display sessions */
    protected int lapNumber;

    /**
     * Indexed [row][type]; holds the 3-bit pos field from the latest header of each normal cell,
     * written only for types up to 13, and starts all zero.
     */
    private byte[][] cellCodes = new byte[28][28];

    /**
     * Indexed [row][type]; holds the ISO-8859-1 text of each cell's last payload, set to null by a
     * zero-length update, with text stored only for types up to 13.
     */
    private String[][] cellStrings = new String[28][28];

    /**
     * rowPositions[row] is the display position of that row, taken from len1 of type 0 records. A
     * value of 0 never overwrites it.
     */
    private byte[] rowPositions = new byte[30];

    /**
     * Replaced by a new buffer at the start of each readStream, so it holds only the commentary of
     * the latest pass; null before the first pass.
     */
    protected StringBuffer commentary = null;

    private String commentaryText;

    /**
     * While true, records are still read, keeping the key stream in step, but not applied; only a
     * keyframe marker clears it.
     */
    protected boolean stale = false;

    /**
     * Text from the last type 9 command whose pos is 0 and whose payload is not empty.
     */
    private String trackStatus;

    /**
     * Session key as announced by the stream's own type 1 command.
     */
    private String streamSessionKey;

    /**
     * The pos field (0 to 7) of the last type 1 command; Hello picks column headings and which
     * cells fill slots 6 to 8 from it.
     */
    private int sessionType;

    protected KeyFetcher connection = new KeyFetcher();

    /**
     * Key from fetchSessionKey, replaced when the stream announces a different one; null if the
     * fetch failed.
     */
    protected String sessionKey;

    /**
     * Mask from fetchKey, 0 when the fetch failed; KeyStream leaves bytes unchanged while its mask
     * is 0.
     */
    protected int decodeKey;

    /**
     * Both fetches print failures instead of throwing, so a feed can be built with a null session
     * key and a 0 decode key; RefreshTask rebuilds such a feed on its next run.
     */
    public TimingFeed()
    {
        sessionKey = connection.fetchSessionKey();
        decodeKey = connection.fetchKey(sessionKey);
        connection.setDecoderKey(decodeKey);
    }

    /**
     * setMask also resets the key-stream state, so decryption restarts from the initial state at
     * this point of the stream.
     */
    private void refreshDecodeKey()
    {
        decodeKey = connection.fetchKey(sessionKey);
        connection.setDecoderKey(decodeKey);
    }

    /**
     * Returns an empty string before the first pass, so callers can take its length without a null
     * check.
     */
    public String getCommentary()
    {
        return commentary == null ? "" : commentary.toString();
    }

    public byte[][] getCellCodes()
    {
        // Returns the grid itself rather than a copy, so later passes change what the caller
        // holds.
        return cellCodes;
    }

    public byte[] getRowPositions()
    {
        // Indexed by row, 0 to 29; entries stay 0 for rows that never received a position.
        return rowPositions;
    }

    public int getSessionType()
    {
        return sessionType;
    }

    /**
     * Reads the key frame stream, processes the data contained within the
     * stream and updates the current state of the feed.
     * @throws IOException if an IO exception occurs while reading the data.
     */
    public synchronized void readStream() throws IOException
    {
        // Large enough for any payload: len1 is at most 127 and len2 at most 15.
        byte[] buf = new byte[500];
        boolean more = true;
        InputStream inStream = null;
        byte next1;
        byte next2;

        // The stream is read from its start on every pass, so decryption must also start from the
        // initial key-stream state.
        connection.resetKeyStream();
        inStream = connection.openKeyframeStream();
        commentary = new StringBuffer(900);

        try
        {
            // Loop through the keyframe stream looking for the relevant records
            while (more)
            {
                // A false return means the stream ended before a full header, which ends the pass
                // normally.
                more = connection.readBlock(inStream, buf, 2, false);
                if (!more)
                {
                    break;
                }
                next1 = buf[0];
                next2 = buf[1];

                // Header layout: row is the low 5 bits of the first byte; type joins that byte's
                // top 3 bits with bit 0 of the second byte as bit 3; pos, len2 and len1 are bits
                // 1-3, bits 4-7 and bits 1-7 of the second byte, so len1 equals len2*8+pos.
                // Example: 0x43,0x25 gives row 3, type 10, pos 2, len2 2, len1 18.
                byte row = (byte) (next1 & 0x1f);
                byte type = (byte) ((((next1 & 0xe0) >> 5) & 7) | ((next2 & 1) << 3));
                byte pos = (byte) ((next2 & 0xe) >> 1);
                byte len2 = (byte) ((next2 & 0xf0) >> 4);
                byte len1 = (byte) ((next2 & 0xfe) >> 1);

                if (row > 0)
                { // cell contents row

                    // row can reach 31 but the grids hold 28 rows, so rows 28 and above end the
                    // pass with an IOException and the stream is closed in finally.
                    if (row >= cellStrings.length || row >= cellCodes.length
                            || row >= rowPositions.length)
                    {
                        throw new IOException("Invalid row in stream");
                    }

                    // A position record has no payload; its len1 (0 to 127) becomes the row's
                    // display position.
                    if (type == 0)
                    { // row position
                        if (!stale && len1 != 0)
                        {
                            rowPositions[row] = len1;
                        }
                    } else if (type == 15)
                    { // long string
                        // The len1 payload is read and decrypted even when stale, so the key
                        // stream advances past it.
                        connection.readBlock(inStream, buf, len1, true);
                        if (!stale)
                        {
                            for (int u = 0; u < len1; ++u)
                            {
                                if (u != 0)
                                {
                                    byte bBuf = buf[u];
                                }
                            }
                        }
                    } else
                    { // normal cell
                        // The code is updated on every normal cell header, even one whose text is
                        // left unchanged; type 14 never stores a code.
                        if (!stale)
                        {
                            if (type <= 13)
                            {
                                cellCodes[row][type] = pos;
                            }
                        }
                        // len2 15 reads no payload and keeps the text, 0 clears it, and 1 to 14
                        // replaces it with that many decrypted bytes.
                        if (len2 < 15)
                        {
                            if (len2 == 0)
                            { // string removed
                                if (!stale)
                                {
                                    cellStrings[row][type] = null;
                                }
                            } else
                            {
                                // Read even when stale, keeping the key stream aligned with the
                                // stream.
                                connection.readBlock(inStream, buf, len2, true);
                                if (!stale)
                                {
                                    if (type <= 13)
                                    {
                                        cellStrings[row][type] = new String(buf, 0, len2,
                                                "ISO-8859-1");
                                    }
                                }
                                if (sessionType == 1 && !stale && type != 3)
                                {
                                    // For session type 1, the type 5 text of the row at position 1
                                    // becomes the lap number; text that is not a number throws
                                    // NumberFormatException out of readStream, which RefreshTask
                                    // catches.
                                    if ((type == 5) && (rowPositions[row] == 1))
                                    {
                                        lapNumber = Integer
                                                .parseInt(cellStrings[row][type]);
                                    } else if ((type == 11)
                                            && (cellStrings[row][4] != null)
                                            && ((cellStrings[row][6] == null)
                                                    || !cellStrings[row][6].equals("OUT")))
                                    {
                                        if (cellStrings[row][4].indexOf('L') == -1)
                                        {
                                        }
                                    }
                                }
                            }
                        }
                        if (rowPositions[row] > 0)
                        { // line updated
                            if (!stale)
                            {
                                if (type > 13)
                                {
                                }
                            }
                        }
                    }
                } else
                { // command
                  // Big switch statement here for all the different types of
                  // commands which can appear in the feed.
                    switch (type)
                    {
                    // A command of type 0 is treated as corrupt data and ends the pass.
                    case 0x0:
                        throw new IOException("Invalid domino in stream");
                    case 0x1: { // session key and session type
                        // With len2 0 nothing is read and the check below rejects it. The first
                        // payload byte is skipped when building the key.
                        connection.readBlock(inStream, buf, len2, false);
                        if (len2 < 1)
                        {
                            throw new IOException("Short session key");
                        }
                        // Example: len2 5 reads 5 bytes and keeps bytes 1 to 4 as the key.
                        streamSessionKey = new String(buf, 1, len2 - 1, "ISO-8859-1");
                        // A different announced key replaces the fetched one and refetches the
                        // decryption key before any later payload is decrypted; a null fetched key
                        // is never replaced.
                        if ((streamSessionKey != null) && (sessionKey != null)
                                && !sessionKey.equals(streamSessionKey))
                        {
                            sessionKey = streamSessionKey;
                            refreshDecodeKey();
                        }
                        if (!stale)
                        {
                            sessionType = pos;
                        }
                    }
                        break;
                    // Carries exactly two plain bytes holding the keyframe number.
                    case 0x2: // keyframe marker
                    {
                        if (len2 != 2)
                        {
                            throw new IOException("Long keyframe marker");
                        }
                        connection.readBlock(inStream, buf, len2, false);
                        // Little-endian with sign extension masked off: bytes 0x34,0x12 give
                        // 0x1234, and 0xff,0x00 give 255 rather than -1.
                        int kf = ((buf[1] << 8) & 0xff00) | (buf[0] & 0xff);
                        // Reaching a keyframe number equal to or above the stored one clears
                        // stale; the number is stored either way.
                        if (stale)
                        {
                            if (kf == keyframeNumber)
                            {
                                stale = false;
                            } else if (kf > keyframeNumber)
                            {
                                stale = false;
                            }
                        }
                        keyframeNumber = kf;
                    }
                        break;
                    // The validity marker has no payload; any length ends the pass as invalid.
                    case 0x3: // validity marker
                        if (len2 != 0)
                        {
                            throw new IOException("Long valid marker");
                        }
                        break;
                    // Payload layout: byte 0 must be below 32 as a signed byte, bit 1 of byte 1
                    // selects UTF-16LE over UTF-8 for the text from byte 2, and bit 0 ends the
                    // line. Example: len1 10 yields 8 bytes of text.
                    case 0x4: // commentary
                        // Decrypted even when stale, so the key stream advances past the
                        // commentary.
                        connection.readBlock(inStream, buf, len1, true);
                        if (!stale && len1 >= 2 && buf[0] < 32)
                        {
                            if ((buf[1] & 0x2) > 0)
                            {
                                commentaryText = new String(buf, 2, len1 - 2,
                                        "UTF-16LE");
                                commentary.append(commentaryText);
                            } else
                            {
                                commentaryText = new String(buf, 2, len1 - 2, "UTF-8");
                                commentary.append(commentaryText);
                            }
                            if ((buf[1] & 0x1) > 0)
                            {
                                commentary.append("\n");
                            }

                        }
                        break;
                    // Type 5 has no payload.
                    case 0x5:
                        break;
                    case 0x6:
                        // The len1 payload is decrypted so the key stream advances, and its
                        // content is not kept.
                        connection.readBlock(inStream, buf, len1, true);
                        break;
                    case 0x7:
                    {
                        // Always reads two decrypted bytes, whatever the header lengths say.
                        connection.readBlock(inStream, buf, 2, true);
                        if (!stale)
                        {
                            if (flagged)
                            {
                                flagged = false;
                            }
                        }
                    }
                        break;
                    case 0x9: { // track status
                        // len2 15 reads nothing; otherwise len2 decrypted bytes are consumed, and
                        // pos, which is 0 to 7, must be 0 for them to be stored.
                        if (len2 < 15)
                        {
                            connection.readBlock(inStream, buf, len2, true);
                            if (!stale)
                            {
                                if ((pos <= 0) && (len2 > 0))
                                {
                                    trackStatus = new String(buf, 0, len2,
                                            "ISO-8859-1");
                                }
                            }

                        }
                    }
                        break;
                    case 0xa:
                    {
                        // The len1 payload is always decrypted; its first byte minus 1 must fall
                        // in 0 to 3 before the text after it is walked.
                        connection.readBlock(inStream, buf, len1, true);
                        if (!stale && len1 >= 1)
                        {
                            String ss = new String(buf, 1, len1 - 1, "ISO-8859-1");
                            int pp = buf[0] - 1;
                            if ((pp >= 0) && (pp <= 3))
                            {
                                int fn = 1;
                                // A carriage return at index 0 gives ff 0 and stops the walk, as
                                // does text with none left.
                                int ff = ss.indexOf('\r');
                                // Walk through the carriage return separated entries
                                while (ff > 0)
                                {
                                    fn = fn == 1 ? 2 : 1;
                                    ss = ss.substring(ff + 1);
                                    ff = ss.indexOf('\r');
                                }
                            }
                        }
                    }
                        break;
                    case 0xb:
                        // Consumes len2 decrypted bytes.
                        connection.readBlock(inStream, buf, len2, true);
                        if (!stale)
                        {
                        }
                        break;
                    case 0xc:
                        // The len1 payload is read without decryption, so it does not advance the
                        // key stream.
                        connection.readBlock(inStream, buf, len1, false);
                        break;
                    // Command types 8, 13, 14 and 15 end the pass with an IOException.
                    default:
                        throw new IOException("Unhandled code");
                    }

                }

            }
        } finally
        {
            // A failure to close is ignored.
            if (inStream != null)
            {
                try
                {
                    inStream.close();
                } catch (Throwable t)
                {}
            }
        }
    }

    /**
     * Null when no session key could be fetched; RefreshTask rebuilds the feed in that case and
     * Hello skips setting the title.
     */
    protected String getSessionKey()
    {
        return sessionKey;
    }

    /**
     * Returns the grid itself, so the caller sees later passes' updates.
     */
    public String[][] getCellStrings()
    {
        return cellStrings;
    }

}
