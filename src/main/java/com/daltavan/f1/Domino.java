package com.daltavan.f1;

/**
 * Unpacks the two-byte record header using the same bit layout that TimingFeed.readStream decodes
 * inline.
 */
public class Domino
{
    protected byte row, type, length, argument, value;

    /**
     * Constructor to create a Domino from two bytes.
     * @param next1
     * @param next2
     */
    public Domino(byte next1, byte next2)
    {
        this.row = (byte)(next1 & 0x1f);
        this.type = (byte)((((next1 & 0xe0) >> 5) & 7) | ((next2 & 1) << 3)); 
        this.value = (byte)((next2 & 0xe) >> 1);
        this.length = (byte)((next2 & 0xf0) >> 4);
        // argument is the top seven bits of the second byte, and value is its bits 1 to 3.
        this.argument = (byte)((next2 & 0xfe) >> 1);
    }

    /**
     * Gets the row value for this domino.
     * @return the row value.
     */
    public byte getRow()
    {
        return row;
    }

    /**
     * Gets the type code for this domino.
     * @return the type code.
     */
    public byte getType()
    {
        return type;
    }

    /**
     * Gets the length code for this domino.
     * @return the length code.
     */
    public byte getLength()
    {
        return length;
    }
}
