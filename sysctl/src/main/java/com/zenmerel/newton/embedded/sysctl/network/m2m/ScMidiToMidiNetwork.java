/*
 * Bridges an external MIDI link and an internal side. Messages other than aftertouch pass between
 * the two sides as clones, and so do external control changes whose number is not a known NRPN.
 * Internal aftertouch values and internal blocks, split into chunks of up to three bytes, are each
 * packed into a 32-bit word and sent externally as four control changes, one per NRPN number in
 * ScMidiNRPN.LIST, most significant byte first. Incoming NRPN control changes are gathered per
 * channel in a Group until four have arrived, and the word is then decoded back into an aftertouch
 * message or a block.
 */
package com.zenmerel.newton.embedded.sysctl.network.m2m;

import com.zenmerel.newton.embedded.sysctl.message.block.ScBlock;
import com.zenmerel.newton.embedded.sysctl.message.block.ScBlockCache;
import com.zenmerel.newton.embedded.sysctl.message.midi.ScMidi;
import com.zenmerel.newton.embedded.sysctl.message.midi.ScMidiCache;
import com.zenmerel.newton.embedded.sysctl.message.midi.ScMidiChannel;
import com.zenmerel.newton.embedded.sysctl.message.midi.ScMidiNRPN;
import com.zenmerel.newton.embedded.sysctl.message.midi.ScMidiStatus;
import com.zenmerel.newton.embedded.sysctl.network.ScInputStream;
import com.zenmerel.newton.embedded.sysctl.network.ScNetwork;
import com.zenmerel.newton.embedded.sysctl.network.ScOutputStream;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ServiceScope;

@Component(
	service = ScMidiToMidiNetwork.class,
	scope = ServiceScope.PROTOTYPE
)
public class ScMidiToMidiNetwork extends ScNetwork {

	public final ScInputStream<ScBlock> blockRx = newRx(
		"block-rx", ScBlock.class, this::iblock2mext
	);

	public final ScOutputStream<ScBlock> blockTx = newTx(
		"block-tx", ScBlock.class
	);

	public final ScInputStream<ScMidi> midiExtRx = newRx(
		"midi-ext-rx", ScMidi.class, this::mext2mint
	);

	public final ScOutputStream<ScMidi> midiExtTx = newTx(
		"midi-ext-tx", ScMidi.class
	);

	public final ScInputStream<ScMidi> midiIntRx = newRx(
		"midi-int-rx", ScMidi.class, this::mint2mext
	);

	public final ScOutputStream<ScMidi> midiIntTx = newTx(
		"midi-int-tx", ScMidi.class
	);

	@Reference(cardinality = ReferenceCardinality.MANDATORY)
	private ScBlockCache cacheBlock;

	@Reference(cardinality = ReferenceCardinality.MANDATORY)
	private ScMidiCache cacheMidi;

	/**
	 * There is one accumulator per channel id, picked by midi.channel.id() in mext2mint, so
	 * sequences arriving on different channels don't mix.
	 */
	private Group[] rxGroups = new Group[16];
	private Group rxGroup;
	public ScMidiToMidiNetwork() {
		for (var i = 0; i < rxGroups.length; i++) {
			rxGroups[i] = new Group();
		}
	}

	/**
	 * Reverses i2eBlock by dropping the head's marker and size bits and bit 7 of each lower byte,
	 * then joining the 3+7+7+7 payload bits into a 24-bit value; for example 0x70002434 gives
	 * 0x1234.
	 */
	private int e2i(int e) {
		int i;

		i = 0;

		i |= (e & 0x0700_0000) >> 3;
		i |= (e & 0x007f_0000) >> 2;
		i |= (e & 0x0000_7f00) >> 1;
		i |= (e & 0x0000_007f) >> 0;

		return i;
	}

	/**
	 * Returns null when the marker bits don't match or the size is 0. Only len bytes are written,
	 * most significant first, so 0x1234 with len 2 yields 0x12 then 0x34; flip then makes them
	 * readable from the start.
	 */
	private ScBlock e2iBlock(int e) {
		ScBlock block;
		int len;
		int i;

		if (!e2iHead(e)) {
			return null;
		}
		len = e2iSize(e);
		if (len == 0) {
			return null;
		}
		i = e2i(e);

		block = cacheBlock.get(len);

		if (len > 2) {
			block.data.put((byte)(i >> 16));
		}
		if (len > 1) {
			block.data.put((byte)(i >> 8));
		}
		block.data.put((byte)(i >> 0));
		block.data.flip();

		return block;
	}

	private boolean e2iHead(int e) {
		int h;

		h = e >> 24;
		if ((h & HEAD_MSK) == HEAD_VAL) {
			return true;
		}

		return false;
	}

	private ScMidi e2iMidi(int e, ScMidi src) {
		ScMidi dst;
		int val1;
		int val2;

		// An aftertouch word only has bits in the two bytes that i2eMidi fills, while any block
		// word has the marker set in its head byte and so fails this test.
		if ((e & ~0x00ff_00ff) != 0) {
			return null;
		}

		val1 = (e >> 16) & 0xff;
		val2 = (e >> 0) & 0xff;

		dst = cacheMidi.get();
		dst.setup(ScMidiStatus.xa0_AFTERTOUCH, src.channel, val1, val2);

		return dst;
	}

	private int e2iSize(int e) {
		int h;
		int s;

		h = e >> 24;
		s = (h & SIZE_MSK) >> SIZE_OFF;

		return s;
	}

	/**
	 * Example: the bytes 0x12 0x34 give i = 0x1234 and len 2, so the head is 0x70 and e =
	 * 0x70002434. With len at most 3, every byte of e stays within 0..0x7f.
	 */
	private int i2eBlock(int i, int len) {
		int h;
		int e;

		h = HEAD_VAL;
		h |= len << SIZE_OFF;
		e = h << 24;

		e |= (i & 0x00e0_0000) << 3;
		e |= (i & 0x001f_c000) << 2;
		e |= (i & 0x0000_3f80) << 1;
		e |= (i & 0x0000_007f) << 0;

		return e;
	}

	private int i2eMidi(ScMidi midi) {
		int e;

		e = 0;

		e |= ((midi.value1() & 0xff) << 16);
		e |= ((midi.value2() & 0xff) << 0);

		return e;
	}

	private void iblock2mext(ScBlock block) {
		int len;
		int i;
		int data;

		// Consumes the remaining bytes in chunks of up to three, so a 5-byte block sends a 3-byte
		// word and then a 2-byte word, and an empty block sends nothing.
		for (;;) {
			len = block.data.remaining();
			if (len == 0) {
				break;
			}
			if (len > 3) {
				len = 3;
			}
			data = 0;
			for (i = 0; i < len; i++) {
				data <<= 8;
				data |= (block.data.get() & 0xff);
			}
			data = i2eBlock(data, len);
			send(data);
		}
	}

	private void mext2mint(ScMidi midi) {
		ScBlock block;
		int b;
		int data;
		ScMidiNRPN nrpn;
		ScMidiNRPN nrpnExpected;

		switch (midi.status) {
		default:
			midiIntTx.push(midi.clone());
			break;

		// Aftertouch from the external side is dropped.
		case xa0_AFTERTOUCH:
			break;

		case xb0_CONTROL_CHANGE:
			nrpn = ScMidiNRPN.lookup(midi.value1());
			if (nrpn == null) {
				midiIntTx.push(midi.clone());
				break;
			}
			// stat is both the number of bytes received so far and the index in LIST of the NRPN
			// expected next. A mismatch resets it and drops the message, and after four shifts any
			// stale bits have left data.
			rxGroup = rxGroups[midi.channel.id()];
			nrpnExpected = ScMidiNRPN.LIST.get(rxGroup.stat);
			if (nrpn != nrpnExpected) {
				rxGroup.stat = 0;
			} else {
				b = midi.value2();
				rxGroup.data <<= 8;
				rxGroup.data |= b;
				rxGroup.stat++;
				if (rxGroup.stat >= 4) {
					data = rxGroup.data;
					rxGroup.stat = 0;
					rxGroup.data = 0;
					// The aftertouch form is tried first and the block form second; a word that
					// matches neither is discarded.
					midi = e2iMidi(data, midi);
					if (midi != null) {
						midiIntTx.push(midi);
						break;
					}
					block = e2iBlock(data);
					if (block != null) {
						blockTx.push(block);
						break;
					}
				}
			}
			break;
		}
	}

	private void mint2mext(ScMidi midi) {
		int data;

		if (midi.status != ScMidiStatus.xa0_AFTERTOUCH) {
			midiExtTx.push(midi.clone());
			return;
		}

		data = i2eMidi(midi);
		send(data);
	}

	private void send(int data) {
		int i;
		int idx;
		int val;
		ScMidi midi;

		// Always sends on channel 1. The top byte goes out first, paired with LIST's first NRPN
		// number, which matches the order in which mext2mint shifts bytes in.
		for (i = 0; i < 4; i++) {
			idx = ScMidiNRPN.LIST.get(i).number();
			val = (data >> 24) & 0xff;
			midi = cacheMidi.get();
			midi.setup(
				ScMidiStatus.xb0_CONTROL_CHANGE,
				ScMidiChannel.CHANNEL_1,
				idx,
				val);
			midiExtTx.push(midi);
			data <<= 8;
		}
	}

	private static class Group {
		int data;
		int stat;
	}

	// Encoded word, big endian, sent as four NRPN values:
	// the head byte carries the block marker (bits 6..5) and the payload
	// size in bytes (bits 4..3); the payload of up to three bytes is spread
	// over the low 7 bits of the three lower bytes (3 + 7 + 7 + 7 bits).

	private static final int HEAD_MSK = 0b01100000;
	/**
	 * HEAD_VAL equals the mask, so both marker bits must be set for e2iHead to accept a word.
	 */
	private static final int HEAD_VAL = 0b01100000;

	private static final int SIZE_MSK = 0b00011000;
	/**
	 * Puts a length of 1 to 3 into bits 4..3 of the head; a size of 0 is rejected by e2iBlock.
	 */
	private static final int SIZE_OFF = 3;
}
