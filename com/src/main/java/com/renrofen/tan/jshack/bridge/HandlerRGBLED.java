/*
 * Applies inbound LED commands: COLOR and FLASH take a 0xRRGGBB value, BRIGHTNESS takes 0..255,
 * and FLASH_STOP ends a flash. Each channel is scaled to 0..1 before it reaches the LED, and this
 * handler sends nothing outward.
 */
package com.renrofen.tan.jshack.bridge;

import com.zenmerel.newton.embedded.sysctl.cmp.rgbled.RGBLED;

class HandlerRGBLED extends Handler<RGBLED> {
    @SuppressWarnings("unused")
    static class MsgFlashInfo {
        int per_bef;
        int per_dst;
        int per_aft;
        int rep_cnt;
        int per_src;
    }

    HandlerRGBLED(Group group, RGBLED component) {
        super(group, component);
    }

    @Override
    boolean recv(MsgEvent event) {
        switch (event.cmd) {
            case "COLOR": {
                if (event.val < 0 || event.val > 0xFF_FF_FF) return false;
                // Example: 0xFF8000 gives r=255, g=128, b=0, which is colour 1.0, about 0.502, and
                // 0.0.
                int r = (event.val >> 16) & 0xFF;
                int g = (event.val >> 8) & 0xFF;
                int b = (event.val >> 0) & 0xFF;
                component.colour(r / 255.0f, g / 255.0f, b / 255.0f);
                return true;
            }
            case "BRIGHTNESS": {
                if (event.val < 0 || event.val > 0xFF) return false;
                component.brightness(event.val / 255.0f);
                return true;
            }
            case "FLASH": {
                // ext is parsed before val is range-checked; if either fails, FLASH returns false.
                var jinfo = group.conv(event, MsgFlashInfo.class);
                if (jinfo == null) return false;
                if (event.val < 0 || event.val > 0xFF_FF_FF) return false;
                int r = (event.val >> 16) & 0xFF;
                int g = (event.val >> 8) & 0xFF;
                int b = (event.val >> 0) & 0xFF;
                var finfo = component.flashInfo();
                finfo.colour(r / 255.0f, g / 255.0f, b / 255.0f);
                // The argument order differs from the field order: per_src goes last.
                finfo.period(jinfo.per_bef, jinfo.per_dst, jinfo.per_aft, jinfo.per_src);
                finfo.ntimes(jinfo.rep_cnt);
                finfo.start();
                return true;
            }
            case "FLASH_STOP": {
                component.flashCease();
                return true;
            }
            default:
                return false;
        }
    }
}
