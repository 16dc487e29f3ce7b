package com.daltavan.f1;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class processes the decoded live timing stream in order to extract
 * dominos and data blocks from the stream.
 */
public class StreamDecoder
{
    /**
     * One key stream per decoder, whose state carries across readBlock calls.
     */
    private KeyStream keyStream = new KeyStream();

    /**
     * Creates a domino object from the two given header bytes.
     * @return the domino for the two bytes.
     */
    public Domino createHeader(byte nextByte1, byte nextByte2)
    {
        return new Domino(nextByte1, nextByte2);
    }

    public void resetKeyStream()
    {
        keyStream.reset();
    }

    public void setKey(int key)
    {
        keyStream.setMask(key);
    }

    /**
     * Gets the next valid block of data from the stream with the specified
     * length.
     * @param buf the byte array to place the data in.
     * @param length the number of bytes to get from the stream.
     * @param decrypt <code>true</code> if the block read from the stream
     * needs to be decrypted, <code>false</code> otherwise.
     * @return <code>true</code> only if <code>length</code> number of bytes
     * could be read from the stream, <code>false</code> otherwise.
     * @throws IOException if an IO occurs trying to read the stream.
     */
    public boolean readBlock(InputStream input, byte[] buf, int length,
            boolean decrypt) throws IOException
    {
        int got = 0;
        do
        {
            // read may return fewer bytes than asked for, so the loop runs until the block is
            // full.
            int res = input.read(buf, got, length - got);
            if (res < 0)
            {
                // At end of stream, bytes already read stay in buf undecrypted.
                return false;
            }
            got += res;
        } while (got < length);
        if (decrypt)
        {
            // Bytes are decrypted in stream order, and each one advances the key stream once.
            for (int u = 0; u < length; ++u)
            {
                buf[u] = keyStream.decrypt(buf[u]);
            }
        }
        return true;
    }
}
