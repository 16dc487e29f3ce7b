/*
 * A plain holder for one line of the timing list: eight text slots, a code byte for each slot and
 * a position byte, all null or 0 until set. Hello's updateDisplay builds one per occupied timing
 * position and fills each slot's text and code from the same cell of TimingFeed's grids, so the
 * two always describe one cell.
 */
package com.daltavan.f1;

/**
 * Bean class for storing details of each row of timing data.
 *
 */
public class TimingRow
{
    /** Timing slot for the first column */
    private String slot1;

    /** Timing slot for the second column */
    private String slot2;

    /** Timing slot for the third column */
    private String slot3;

    /** Timing slot for the fourth column */
    private String slot4;

    /** Timing slot for the fifth column */
    private String slot5;

    /** Timing slot for the sixth column */
    private String slot6;

    /** Timing slot for the seventh column */
    private String slot7;

    /** Timing slot for the eighth column */
    private String slot8;

    /**
     * Code of the row's column 3 cell, matching slot1's text; columns 4 to 7 feed slots 2 to 5 in
     * the same way.
     */
    private byte slot1Flag;

    private byte slot2Flag;

    private byte slot3Flag;

    private byte slot4Flag;

    private byte slot5Flag;

    /**
     * Slots 6 to 8 take columns 9, 11 and 13 when the session type is 1, and columns 8, 9 and 10
     * otherwise.
     */
    private byte slot6Flag;

    private byte slot7Flag;

    private byte slot8Flag;

    /**
     * Taken from the pos code of the row's column 2 cell rather than from TimingFeed's
     * rowPositions, so it ranges from 0 to 7.
     */
    private byte position;

    /**
     * Null when the feed holds no text for the cell, including after a zero-length update.
     */
    public String getSlot1()
    {
        return slot1;
    }

    public void setSlot1Flag(byte slot1Flag)
    {
        this.slot1Flag = slot1Flag;
    }

    public void setSlot1(String slot1)
    {
        this.slot1 = slot1;
    }

    public String getSlot2()
    {
        return slot2;
    }

    public void setSlot2Flag(byte slot2Flag)
    {
        this.slot2Flag = slot2Flag;
    }

    public void setSlot2(String slot2)
    {
        this.slot2 = slot2;
    }

    public String getSlot3()
    {
        return slot3;
    }

    public void setSlot3Flag(byte slot3Flag)
    {
        this.slot3Flag = slot3Flag;
    }

    public void setSlot3(String slot3)
    {
        this.slot3 = slot3;
    }

    public String getSlot4()
    {
        return slot4;
    }

    public void setSlot4Flag(byte slot4Flag)
    {
        this.slot4Flag = slot4Flag;
    }

    public void setSlot4(String slot4)
    {
        this.slot4 = slot4;
    }

    public String getSlot5()
    {
        return slot5;
    }

    public void setSlot5Flag(byte slot5Flag)
    {
        this.slot5Flag = slot5Flag;
    }

    public void setSlot5(String slot5)
    {
        this.slot5 = slot5;
    }

    public String getSlot6()
    {
        return slot6;
    }

    public void setSlot6Flag(byte slot6Flag)
    {
        this.slot6Flag = slot6Flag;
    }

    public void setSlot6(String slot6)
    {
        this.slot6 = slot6;
    }

    public String getSlot7()
    {
        return slot7;
    }

    public void setSlot7Flag(byte slot7Flag)
    {
        this.slot7Flag = slot7Flag;
    }

    public void setSlot7(String slot7)
    {
        this.slot7 = slot7;
    }

    public String getSlot8()
    {
        return slot8;
    }

    public void setSlot8Flag(byte slot8Flag)
    {
        this.slot8Flag = slot8Flag;
    }

    public void setSlot8(String slot8)
    {
        this.slot8 = slot8;
    }

    public byte getSlot1Flag()
    {
        return slot1Flag;
    }

    public void setPosition(byte position)
    {
        this.position = position;
    }

    public byte getSlot2Flag()
    {
        return slot2Flag;
    }

    public byte getSlot3Flag()
    {
        return slot3Flag;
    }

    public byte getSlot4Flag()
    {
        return slot4Flag;
    }

    public byte getSlot5Flag()
    {
        return slot5Flag;
    }

    public byte getSlot6Flag()
    {
        return slot6Flag;
    }

    public byte getSlot7Flag()
    {
        return slot7Flag;
    }

    public byte getSlot8Flag()
    {
        return slot8Flag;
    }

    /**
     * 0 when the row's column 2 cell has never had a header, since the feed's code grid starts
     * zeroed.
     */
    public byte getPosition()
    {
        return position;
    }
}
