/*
 * Bridges one chain to one connection. Its context steps send a chain-init message, create a
 * Splitter, and wrap each button, encoder, fader, LED and display component on every board in a
 * matching Handler attached as its listener. They also bind recv for inbound JSON, and exit undoes
 * each step. Outbound traffic flows from component listeners through Handler.send to the
 * connection. Inbound JSON flows through recv, which has the splitter pick the event's handler and
 * passes it the parsed MsgEvent.
 */
package com.renrofen.tan.jshack.bridge;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.renrofen.tan.context.impl.Context;
import com.zenmerel.newton.embedded.jshack.utility.ContextFmtLog;
import com.zenmerel.newton.embedded.sysctl.SysCtlException;
import com.zenmerel.newton.embedded.sysctl.cmp.button.Button;
import com.zenmerel.newton.embedded.sysctl.cmp.button.ButtonType;
import com.zenmerel.newton.embedded.sysctl.cmp.encoder.Encoder;
import com.zenmerel.newton.embedded.sysctl.cmp.encoder.EncoderType;
import com.zenmerel.newton.embedded.sysctl.cmp.encodernotick.EncoderNoTick;
import com.zenmerel.newton.embedded.sysctl.cmp.encodernotick.EncoderNoTickType;
import com.zenmerel.newton.embedded.sysctl.cmp.motorfader.Motorfader;
import com.zenmerel.newton.embedded.sysctl.cmp.motorfader.MotorfaderType;
import com.zenmerel.newton.embedded.sysctl.cmp.rgbled.RGBLED;
import com.zenmerel.newton.embedded.sysctl.cmp.rgbled.RGBLEDType;
import com.zenmerel.newton.embedded.sysctl.cmp.st7032.ST7032;
import com.zenmerel.newton.embedded.sysctl.cmp.st7032.ST7032Type;
import com.zenmerel.newton.embedded.sysctl.system.board.ScBoard;
import com.zenmerel.newton.embedded.sysctl.system.chain.ScChain;

class Group extends ContextFmtLog {
    /**
     * Sends chain-init on init and chain-exit on exit. Init fails if the chain has no flat-order
     * info, because the MsgChainInit constructor then throws.
     */
    @Context.Index(1)
    private static class A_Report extends Context.Operation<Group> {
        @Override
        protected void exit(Group c) throws Exception {
            c.connection.send(c.chain, new MsgChainExit(c.chain));
        }

        @Override
        protected void init(Group c) throws Exception {
            c.connection.send(c.chain, new MsgChainInit(c.chain));
        }
    }

    /**
     * Creates the splitter that C_Handle fills and reads, so C_Handle's init relies on this step
     * having run.
     */
    @Context.Index(2)
    private static class B_Splitter extends Context.Operation<Group> {
        @Override
        protected void exit(Group c) throws Exception {
            c.splitter.close();
        }

        @Override
        protected void init(Group c) throws Exception {
            c.splitter = new Splitter();
        }
    }

    @Context.Index(3)
    private static class C_Handle extends Context.Operation<Group> {
        /**
         * Each helper asks the board for one component type. When componentType throws
         * SysCtlException, that type is skipped for this board and the remaining types are still
         * tried. Every component found gets its own handler in the splitter.
         */
        private void button(Group c, ScBoard board) {
            ButtonType type;
            try { type = board.componentType(ButtonType.class); }
            catch (SysCtlException e) { return; }
            for (Button component : type.components())
                c.splitter.add(new HandlerButton(c, component));
        }

        private void encoder(Group c, ScBoard board) {
            EncoderType type;
            try { type = board.componentType(EncoderType.class); }
            catch (SysCtlException e) { return; }
            for (Encoder component : type.components())
                c.splitter.add(new HandlerEncoder(c, component));
        }

        private void encoderNoTick(Group c, ScBoard board) {
            EncoderNoTickType type;
            try { type = board.componentType(EncoderNoTickType.class); }
            catch (SysCtlException e) { return; }
            for (EncoderNoTick component : type.components())
                c.splitter.add(new HandlerEncoderNoTick(c, component));
        }

        private void motorfader(Group c, ScBoard board) {
            MotorfaderType type;
            try { type = board.componentType(MotorfaderType.class); }
            catch (SysCtlException e) { return; }
            for (Motorfader component : type.components())
                c.splitter.add(new HandlerMotorfader(c, component));
        }

        private void rgbled(Group c, ScBoard board) {
            RGBLEDType type;
            try { type = board.componentType(RGBLEDType.class); }
            catch (SysCtlException e) { return; }
            for (RGBLED component : type.components())
                c.splitter.add(new HandlerRGBLED(c, component));
        }

        private void st7032(Group c, ScBoard board) {
            ST7032Type type;
            try { type = board.componentType(ST7032Type.class); }
            catch (SysCtlException e) { return; }
            for (ST7032 component : type.components())
                c.splitter.add(new HandlerST7032(c, component));
        }

        @Override
        protected void exit(Group c) throws Exception {
            // Detaches each handler's listener so its component stops reporting through this
            // group.
            c.splitter.handlers.forEach(Handler::exit);
        }

        @Override
        protected void init(Group c) throws Exception {
            // All boards are scanned and all handlers added before any is initialised, so
            // listeners are attached only once the splitter holds the full set.
            for (var board : c.chain.nidBoards().values()) {
                button(c, board);
                encoder(c, board);
                encoderNoTick(c, board);
                rgbled(c, board);
                motorfader(c, board);
                st7032(c, board);
            }
            c.splitter.handlers.forEach(Handler::init);
        }
    }

    /**
     * Registers recv as this chain's inbound listener on the connection, and removes it on exit.
     */
    @Context.Index(-1)
    private static class Z_Connect extends Context.Operation<Group> {
        @Override
        protected void exit(Group c) throws Exception {
            c.connection.unbind(c.chain);
        }

        @Override
        protected void init(Group c) throws Exception {
            c.connection.bind(c.chain, c::recv);
        }
    }

    private Gson gson;
    private Splitter splitter;
    Connection connection;
    ScChain chain;

    Group(Connection connection, ScChain chain) {
        gson = new Gson();
        this.connection = connection;
        this.chain = chain;
    }

    <T> T conv(MsgEvent event, Class<T> klass) {
        // Parses the event's ext string as JSON into klass, for example a MsgFlashInfo for an LED
        // flash or a String for display text. Returns null when ext is absent or parsing fails; a
        // failure is logged with the raw text and the target type.
        if (event.ext == null) return null;
        try { return gson.fromJson(event.ext, klass); }
        catch (Exception e) { error(e, "json-to-msg parsing failure '%s' - type '%s'", event.ext, klass); }
        return null;
    }

    /**
     * Entry point for inbound JSON from the connection. Anything that is not an object with
     * msg_type "event" is dropped silently, and a parse failure is logged and dropped. The
     * splitter picks the handler for the event, with null meaning none matches. Any exception the
     * handler throws is logged, so one bad message does not break the listener.
     */
    void recv(JsonElement json) {
        trace("<<< %s", json);
        if (!json.isJsonObject()) return;
        JsonObject obj = json.getAsJsonObject();
        var msgType = obj.get("msg_type");
        if (msgType == null) return;
        if (!msgType.getAsString().equals("event")) return;
        MsgEvent event;
        try { event = gson.fromJson(json, MsgEvent.class); }
        catch (Exception e) { error(e, "json-to-msg parsing failure '%s'", json); return; }
        var handler = splitter.get(event);
        if (handler == null) return;
        try { handler.recv(event); }
        catch (Exception e) { error(e, "%s failed to handle '%s'", handler.component, json); }
    }
}
