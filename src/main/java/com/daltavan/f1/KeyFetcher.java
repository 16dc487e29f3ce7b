package com.daltavan.f1;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * This class handles retrieving the plain encryption key for decoding the
 * encrypted stream.
 */
public class KeyFetcher
{
    protected StreamDecoder streamDecoder = new StreamDecoder();

    /**
     * Requests the decryption key for the session key from the live timing
     * server.
     * @param sKey the session key to request the decryption key for.
     * @return the decode key, or 0 if an IO exception occurs.
     */
    public int fetchKey(String sKey)
    {
        // Stays 0 on IOException, and a 0 mask leaves the stream undecrypted.
        int ret = 0;
        byte[] buf = new byte[100];
        try (InputStream input = openUrl("http://live-timing.formula1.com/reg/getkey/"
                + sKey + ".asp"))
        {
            // A single read, so the reply must arrive in it and fit in 100 bytes. An empty reply
            // counts as an IO exception.
            int got = input.read(buf, 0, buf.length);
            if (got < 0)
            {
                throw new EOFException("Empty key reply");
            }
            String s = new String(buf, 0, got, "ISO-8859-1");
            // Parsed as hex: "ffffffff" gives 4294967295, which the int cast turns into -1.
            // Non-hex text throws NumberFormatException to the caller.
            ret = (int) Long.parseLong(s, 16);

        } catch (IOException ioe)
        {
            ioe.printStackTrace();
        }
        return ret;
    }

    public void resetKeyStream()
    {
        streamDecoder.resetKeyStream();
    }

    public void setDecoderKey(int decodeKey)
    {
        streamDecoder.setKey(decodeKey);
    }

    public boolean readBlock(InputStream inStream, byte[] buf, int blockSize, boolean decrypt)
            throws IOException
    {
        return streamDecoder.readBlock(inStream, buf, blockSize, decrypt);
    }

    /**
     * Opens a buffered input stream for the given URL.
     * @param spec the URL to open.
     * @return the buffered input stream of the connection.
     * @throws IOException if the connection cannot be opened.
     */
    protected InputStream openUrl(String spec) throws IOException
    {
        URLConnection urlConnection = new URL(spec).openConnection();
        return new BufferedInputStream(urlConnection.getInputStream());
    }

    public String fetchSessionKey()
    {
        byte[] buf = new byte[100];
        String sKey = null;
        InputStream stream = null;
        try
        {
            stream = openKeyframeStream();
        } catch (IOException ioe)
        {
            // Retry opening the keyframe stream once
            try
            {
                ioe.printStackTrace();
                // One retry only; a second failure returns null.
                stream = openKeyframeStream();
            } catch (IOException retryException)
            {
                retryException.printStackTrace();
                return null;
            }
        }
        try
        {
            streamDecoder.readBlock(stream, buf, 2, false);
            Domino domino = streamDecoder.createHeader(buf[0], buf[1]);
            // Only a session-key command as the very first record yields a key, otherwise null is
            // returned. The length is 4 bits, so the key has at most 14 characters.
            if ( (domino.getRow() == 0) && (domino.getType() == 1)
                    && (domino.getLength() > 0))
            {
                streamDecoder.readBlock(stream, buf, domino.getLength(), false);
                sKey = new String(buf, 1, domino.getLength() - 1, "ISO-8859-1");
            }
        } catch (IOException e)
        {
            e.printStackTrace();
        } finally
        {
            if (stream != null)
            {
                try
                {
                    stream.close();
                } catch (IOException ioe)
                {
                    ioe.printStackTrace();
                }
                stream = null;
            }
        }
        return sKey;
    }

    /**
     * Opens the keyframe stream of the live timing server.
     * @return the keyframe input stream.
     * @throws IOException if an IO occurs trying to access the live timing
     * server to access the keyframe stream.
     */
    public InputStream openKeyframeStream() throws IOException
    {
        return openUrl("http://live-timing.formula1.com/keyframe.bin");
    }
}
