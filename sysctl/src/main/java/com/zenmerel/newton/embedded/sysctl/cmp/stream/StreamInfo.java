/*
 * Parses an INFO reply in a fixed order: token (skipped), direction byte, 16-bit status flags,
 * mode byte, pass-stream index byte, 32-bit message mask, and the remaining bytes as a UTF-8 name.
 * Both flag fields become immutable enum sets.
 */
package com.zenmerel.newton.embedded.sysctl.cmp.stream;

import com.google.common.collect.ImmutableSet;
import com.zenmerel.newton.embedded.sysctl.message.ScMessageID;
import com.zenmerel.newton.embedded.sysctl.message.event.ScEvent;

import java.nio.charset.Charset;
import java.util.EnumSet;
import java.util.Set;
import java.util.function.ToIntFunction;

public class StreamInfo
{
    public final Stream.Direction direction;
    public final Set<Stream.Status> statuses;
    public final Stream.Mode mode;
    public final Set<ScMessageID> messageMask;
    public final Stream passStream;
    public final String name;

    StreamInfo(ScEvent event, Stream stream)
    {
        event.data.getShort(); // skip the token
        direction = Stream.Direction.lookup(event.data.get());
        statuses = build(Stream.Status.class, x -> x.id, event.data.getShort());
        mode = Stream.Mode.lookup(event.data.get() & 0xff);

        int idx = event.data.get() & 0xff;
        StreamType st = stream.board().componentType(StreamType.class);
        // Index 0xff means no pass stream; any other index must exist in the board's StreamType,
        // or find throws.
        if ( idx != 0xff )
            passStream = st.find(idx);
        else
            passStream = null;
        // Each message ID is tested against bit 1 << id, so id 3 checks 0x8.
        messageMask = build(ScMessageID.class, x -> 1 << x.id(), event.data.getInt());

        Charset charset = Charset.forName("utf-8");
        // decode consumes every remaining byte, so the name runs to the end of the payload.
        name = charset.decode(event.data).toString();
    }

    private <E extends Enum<E>> Set<E> build(Class<E> type, ToIntFunction<E> value, int flags)
    {
        Set<E> result = EnumSet.noneOf(type);
        for ( E e : type.getEnumConstants() )
        {
            if ( (flags & value.applyAsInt(e)) != 0 )
                result.add(e);
        }
        return ImmutableSet.copyOf(result);
    }
}
