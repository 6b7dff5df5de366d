/*
 * Routes each MsgEvent to one Handler through a fixed four-level tree of TreeMaps, keyed in turn
 * by board_type, board_idx, com and idx. add walks the same path that lookup uses. It creates each
 * missing level from the handler's own keys and stores the handler itself at the last level. get
 * reads the same four keys from the event and descends until it finds a handler or a gap. The
 * handlers list keeps every added handler in call order beside the tree, and close empties both.
 */
package com.renrofen.tan.jshack.bridge;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

class Splitter {
    /**
     * Generic tree node: K is this level's key, and V is either the next Level or, at the bottom,
     * the Handler; subclasses only say which field is the key and what to create for a new key.
     */
    private static abstract class Level<K, V> {
        private Map<K, V> children = new TreeMap<>();

        void add(Handler<?> handler) {
            K key = toKey(handler);

            // An existing entry is kept, so a second handler with the same four keys is never
            // stored in the tree and lookups keep returning the first one, although Splitter.add
            // still lists both.
            V val = get(key);
            if (val == null) {
                val = toVal(handler);
                children.put(key, val);
            }
            if (val instanceof Level) {
                ((Level<?, ?>) val).add(handler);
            }
        }

        /**
         * Clears bottom-up: child levels are emptied before this level's own map is.
         */
        void close() {
            for (V val : children.values()) {
                if (!(val instanceof Level)) continue;
                ((Level<?, ?>) val).close();
            }
            children.clear();
        }

        V get(K key) {
            return children.get(key);
        }

        Handler<?> get(MsgEvent event) {
            @SuppressWarnings("unchecked") Level<K, V> base = this;
            for (; ; ) {
                // The maps are TreeMaps with natural ordering, so a null key at any level makes
                // the lookup throw NullPointerException rather than return null.
                K key = base.toKey(event);
                V val = base.children.get(key);
                if (val == null) {
                    return null;
                }
                if (val instanceof Level) {
                    @SuppressWarnings("unchecked") Level<K, V> ref = (Level) val;
                    base = ref;
                    continue;
                }
                if (val instanceof Handler) {
                    return (Handler<?>) val;
                }
            }
        }

        abstract K toKey(Handler<?> handler);

        abstract K toKey(MsgEvent event);

        abstract V toVal(Handler<?> handler);
    }

    private static class BoardTypeLevel extends Level<String, BoardIdxLevel> {
        String toKey(Handler<?> handler) {
            return handler.board_type;
        }

        String toKey(MsgEvent event) {
            return event.board_type;
        }

        BoardIdxLevel toVal(Handler<?> handler) {
            return new BoardIdxLevel();
        }
    }

    private static class BoardIdxLevel extends Level<Integer, ComLevel> {
        Integer toKey(Handler<?> handler) {
            return handler.board_idx;
        }

        Integer toKey(MsgEvent event) {
            return event.board_idx;
        }

        ComLevel toVal(Handler<?> handler) {
            return new ComLevel();
        }
    }

    private static class ComLevel extends Level<String, IdxLevel> {
        /**
         * Handlers are keyed by their com and events by theirs, so both must hold the same string
         * for a lookup to succeed.
         */
        String toKey(Handler<?> handler) {
            return handler.com;
        }

        String toKey(MsgEvent event) {
            return event.com;
        }

        IdxLevel toVal(Handler<?> handler) {
            return new IdxLevel();
        }
    }

    private static class IdxLevel extends Level<Integer, Handler<?>> {
        Integer toKey(Handler<?> handler) {
            return handler.idx;
        }

        Integer toKey(MsgEvent event) {
            return event.idx;
        }

        Handler<?> toVal(Handler<?> handler) {
            return handler;
        }
    }

    private BoardTypeLevel root = new BoardTypeLevel();
    List<Handler<?>> handlers = new ArrayList<>();

    void add(Handler<?> handler) {
        root.add(handler);
        handlers.add(handler);
    }

    void close() {
        root.close();
        handlers.clear();
    }

    Handler<?> get(MsgEvent event) {
        return root.get(event);
    }
}
