/*
 * Drives an ST7032 display split into segments. SETUP defines the segments from a JSON array in
 * ext. Every other command first takes its payload from ext: a String for text, a Float for bars,
 * or nothing for CLEAR. It then uses val as the index of the segment to act on.
 */
package com.renrofen.tan.jshack.bridge;

import com.zenmerel.newton.embedded.sysctl.cmp.st7032.ST7032;
import com.zenmerel.newton.embedded.sysctl.cmp.st7032.ST7032Builder;
import com.zenmerel.newton.embedded.sysctl.cmp.st7032.ST7032Segment;

class HandlerST7032 extends Handler<ST7032> {
    @SuppressWarnings("unused")
    static class MsgSegmentInfo {
        int len;
        int row;
        int col;
    }

    HandlerST7032(Group group, ST7032 component) {
        super(group, component);
    }

    @Override
    boolean recv(MsgEvent event) {
        String sval = null;
        Float fval = null;
        switch (event.cmd) {
            case "SETUP": {
                // SETUP does not read val; segments are added in the array's order and take effect
                // when builder.setup() runs.
                var infos = group.conv(event, MsgSegmentInfo[].class);
                if (infos == null) return false;
                ST7032Builder builder = component.setup();
                for (var info : infos)
                    builder.add(info.row, info.col, info.len);
                builder.setup();
                return true;
            }
            case "CLEAR":
                break;
            case "TXT-LEFT":
            case "TXT-RIGHT":
            case "TXT-CENTER-LEFT":
            case "TXT-CENTER-RIGHT":
            case "TXT-SCROLL-LEFT":
            case "TXT-SCROLL-RIGHT":
                sval = group.conv(event, String.class);
                if (sval == null) return false;
                break;
            case "BAR-LEFT":
            case "BAR-RIGHT":
            case "BAR-CENTER":
            case "BAR-SPREAD":
                fval = group.conv(event, Float.class);
                if (fval == null) return false;
                break;
            // Unknown commands are refused before val is checked.
            default:
                return false;
        }
        // val selects the segment: with 3 segments only 0, 1 and 2 pass, so 3 or -1 returns false.
        if (event.val < 0 || event.val >= component.segments().size()) return false;
        ST7032Segment segment = component.segments().get(event.val);
        // Only commands that passed the first switch reach here, and text and bar commands arrive
        // with sval or fval already set.
        switch (event.cmd) {
            case "CLEAR":
                segment.clear();
                return true;
            case "BAR-LEFT":
                segment.barLeft(fval);
                return true;
            case "BAR-RIGHT":
                segment.barRight(fval);
                return true;
            case "BAR-CENTER":
                segment.barCenter(fval);
                return true;
            case "BAR-SPREAD":
                segment.barSpread(fval);
                return true;
            case "TXT-LEFT":
                segment.textLeft(sval);
                return true;
            case "TXT-RIGHT":
                segment.textRight(sval);
                return true;
            case "TXT-CENTER-LEFT":
                segment.textCenterLeft(sval);
                return true;
            case "TXT-CENTER-RIGHT":
                segment.textCenterRight(sval);
                return true;
            case "TXT-SCROLL-LEFT":
                segment.textScrollLeft(sval);
                return true;
            case "TXT-SCROLL-RIGHT":
                segment.textScrollRight(sval);
                return true;
            default:
                return false;
        }
    }
}
