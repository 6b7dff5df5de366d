/*
 * Describes one fixed region of an ST7032 display, given by row, start column and length. It
 * forwards bar, clear and text requests to the owning ST7032 together with the matching command
 * ID. Left-aligned text is sent from offset 0, right-aligned text from the tail, and scrolling
 * text is sent whole, up to 32 characters.
 */
package com.zenmerel.newton.embedded.sysctl.cmp.st7032;

import com.zenmerel.newton.embedded.sysctl.message.event.ScCommandID;

public class ST7032Segment
{
    private final ST7032 obj;
    public final int idx;
    public final int row, col, len;
    boolean valid;


    ST7032Segment(ST7032 obj, int idx, int row, int col, int len)
    {
        this.obj     = obj;
        this.idx     = idx;
        this.row     = row;
        this.col     = col;
        this.len     = len;
        this.valid   = false;
    }

    /**
     * barCenter passes -1 and +1 after the value, where the other three bar styles pass 0 and +1.
     */
    public void barCenter(float value) { obj.segBar(this, value, -1, +1, ScCommandID.x59_ST7032__BAR_CENTER); }
    public void barLeft(float value)   { obj.segBar(this, value, 0, +1, ScCommandID.x59_ST7032__BAR_LEFT); }
    public void barRight(float value)  { obj.segBar(this, value, 0, +1, ScCommandID.x59_ST7032__BAR_RIGHT); }
    public void barSpread(float value) { obj.segBar(this, value, 0, +1, ScCommandID.x59_ST7032__BAR_SPREAD); }
    public void clear()                { obj.segClear(this); }

    public void textCenterLeft(String text)  { textLeftAll(text, ScCommandID.x59_ST7032__TXT_CENTER_LEFT); }
    public void textCenterRight(String text) { textRightAll(text, ScCommandID.x59_ST7032__TXT_CENTER_RIGHT); }
    public void textLeft(String text)        { textLeftAll(text, ScCommandID.x59_ST7032__TXT_LEFT); }
    public void textRight(String text)       { textRightAll(text, ScCommandID.x59_ST7032__TXT_RIGHT); }
    public void textScrollLeft(String text)  { textScrollAny(text, ScCommandID.x59_ST7032__TXT_SCROLL_LEFT); }
    public void textScrollRight(String text) { textScrollAny(text, ScCommandID.x59_ST7032__TXT_SCROLL_RIGHT); }

    @Override
    public String toString()
    {
        return String.format("ST7032.Segment(idx=%d row=%d col=%d len=%d)", idx, row, col, len);
    }

    private void textLeftAll(String text, ScCommandID cmd)
    {
        int cnt = text.length();
        // When segTextTest returns true, the count drops to len, so only the first len characters
        // are sent.
        if ( obj.segTextTest(this, text) )
            cnt = len;
        obj.segText(this, 0, cnt, text, cmd);
    }

    private void textRightAll(String text, ScCommandID cmd)
    {
        int off = 0, cnt = text.length();
        if ( obj.segTextTest(this, text) )
        {
            // Example: a 10-character text in a segment of len 6 gives offset 4 and count 6, so
            // the last six characters are sent.
            off = text.length() - len;
            cnt = len;
        }
        obj.segText(this, off, cnt, text, cmd);
    }

    private void textScrollAny(String text, ScCommandID cmd)
    {
        // The return value is not used here; for scrolling, the limit that applies is the
        // 32-character check below.
        obj.segTextTest(this, text);
        if ( text.length() > 32 )
            throw ST7032.err("text is too large", "limit is '%d' - got '%s'", 32, text);
        obj.segText(this, 0, text.length(), text, cmd);
    }
}
