package com.daltavan.f1;

/***
 * The class implements the linear feedback shift register that is used to
 * generate pseudo-random numbers. The stream implementation uses the
 * XOR function as the feedback method.
 */
public class KeyStream
{
    /** The feedback mask taken from the decryption key */
    private int feedbackMask;

    /** The current state of the shift register */
    private int state = 0x55555555;

    /**
     * Decrypts a byte with the next value of the key stream. Each time this
     * method is called with a mask set, the state of the key stream is advanced.
     * @return the decrypted byte.
     */
    public byte decrypt(byte b)
    {
        // A mask of 0, which KeyFetcher.fetchKey returns on failure, passes bytes through
        // unchanged without advancing the state.
        if (feedbackMask != 0)
        {
            int shifted = (state >> 1) & 0x7fffffff;
            // Shift right one bit and XOR in the mask when the bit shifted out was 1. Only the low
            // byte of the new state is used.
            state = ((state & 1) == 1 ? feedbackMask : 0) ^ shifted;
            b = (byte) (b ^ (state & 0xff));
        }
        return b;
    }

    public void reset()
    {
        this.state = 0x55555555;
    }

    public void setMask(int mask)
    {
        this.feedbackMask = mask;
        this.state = 0x55555555;
    }
}
