/*
 * Holds one MIDI channel or system message of one to three bytes, packed into a single int. Each
 * setup overload except the copy writes the status byte and any data bytes through the private
 * test helpers, which throw SysCtlException on invalid bytes. Most overloads finish with testSize,
 * which checks the byte count against the status's expected size and stores it in len. value0,
 * value1 and value2 then read the packed bytes back.
 */
package com.zenmerel.newton.embedded.sysctl.message.midi;

import com.renrofen.tan.explain.ExceptionDescription;
import com.renrofen.tan.explain.Explain;
import com.zenmerel.newton.embedded.sysctl.SysCtlException;
import com.zenmerel.newton.embedded.sysctl.message.ScMessage;

import java.util.Formatter;
import java.util.Objects;

public class ScMidi extends ScMessage<ScMidi>
{
  /**
   * A null channel marks a system status (high nibble 0xf); otherwise the channel holds the low
   * nibble of the status byte.
   */
  public ScMidiStatus  status;
  public ScMidiChannel channel;
  /**
   * The status byte sits in bits 16..23, the first data byte in bits 8..15 and the second in bits
   * 0..7; for example, note-on on channel 0 with 0x3c and 0x7f packs to 0x903c7f.
   */
  public int           data;
  /**
   * The byte count accepted by testSize, which equals status.size() after a successful setup.
   */
  public int           len;
  
  // <editor-fold defaultstate="collapsed" desc="constructors">
  ScMidi()
  {
    
  }
  // </editor-fold>
  
  // <editor-fold defaultstate="collapsed" desc="setup">
  public void setup(byte[] buff)
  {
    // The status byte is masked to 0..255 because Java bytes are signed, so 0x90 arrives as -112.
    testHead(buff[0]&0xff);
    
    // Data bytes are read only when present; a length that does not match the status is rejected
    // afterwards by testSize.
    if ( buff.length>1 )
    { testBody(buff[1],1); }
    
    if ( buff.length>2 )
    { testBody(buff[2],2); }
    
    testSize(buff.length);
  }
  
  public void setup(int statchan)
  {
    testHead(statchan);
    testSize(1);
  }
  
  public void setup(int statchan,int val1 )
  {
    testHead(statchan);
    testBody(val1,1);
    
    testSize(2);
  }
  
  public void setup(int statchan,int val1,int val2)
  {
    testHead(statchan);
    testBody(val1,1);
    testBody(val2,2);
    
    testSize(3);
  }
  
  /**
   * Copies the four fields without running any test, so the result is only as valid as other.
   */
  public void setup(ScMidi other)
  {
    Objects.requireNonNull(other);
    
    status  = other.status;
    channel = other.channel;
    data    = other.data;
    len     = other.len;
  }
  
  public void setup(ScMidiStatus stat,ScMidiChannel chan)
  {
    testStat(stat,chan);
    
    testSize(1);
  }
  
  public void setup(ScMidiStatus stat,ScMidiChannel chan,int val1)
  {
    testStat(stat,chan);
    testBody(val1,1);
    
    testSize(2);
  }
  
  public void setup(ScMidiStatus stat,ScMidiChannel chan,int val1,int val2)
  {
    testStat(stat,chan);
    testBody(val1,1);
    testBody(val2,2);
    
    testSize(3);
  }
  // </editor-fold>
  
  @Override
  public String toString()
  {
    try ( Formatter fmt = new Formatter() )
    {
      fmt.format("ScMidi(");
      
      fmt.format("status=%s, ",status);
      fmt.format("channel=%s, ",channel);
      fmt.format("data=%02x %02x %02x)",value0(),value1(),value2());
      
      return fmt.toString();
    }
  }
  
  /**
   * Returns the status byte; for data 0x903c7f this gives 0x90, and value1 and value2 give 0x3c
   * and 0x7f.
   */
  public int value0()
  { return (data>>16)&0xff; }
  
  public int value1()
  { return (data>> 8)&0xff; }
  
  public int value2()
  { return (data>> 0)&0xff; }
  
  // <editor-fold defaultstate="collapsed" desc="tests">
  private void testBody(int val,int idx)
  {
    // Masking first turns a negative byte such as (byte)0xc0 into 0xc0, so the msb test catches
    // it.
    val &= 0x0ff;
    
    if ( ( val&0x80 ) == 0x80 )
    {
      ExceptionDescription ed;
      ed = Explain.msg("invalid midi-data!\n");
      ed.msg("\t'%2x' has msb set\n", val&0xff);
      throw ed.create(SysCtlException::new);
    }
    
    // Byte position 1 maps to bits 8..15 and any other index to bits 0..7; only that byte is
    // cleared and rewritten, and the others are left as they were.
    idx = ( idx==1 ? 8 : 0 );
    data &= ~( 0xff << idx );
    data |= ( val   << idx );
  }
  
  private void testHead(int statchan)
  {
    // A status byte must have bit 7 set; 0x3c, for example, is a data byte and is refused.
    if ( ( (statchan&0x80)==0 ) )
    {
      ExceptionDescription ed;
      ed = Explain.msg("invalid midi-status!\n");
      ed.msg("\t'%2x' does not have msb set\n", statchan&0xff);
      throw ed.create(SysCtlException::new);
    }
    
    // A channel message splits the byte, so 0x93 gives status 0x90 and channel 3; a system byte
    // from 0xf0 to 0xff is looked up whole and carries no channel.
    if ( ( (statchan&0xf0)!=0xf0 ) )
    {
      this.status  = ScMidiStatus .lookup( ( statchan&0xf0 ) );
      this.channel = ScMidiChannel.lookup( ( statchan&0x0f ) );
    }
    else
    {
      this.status  = ScMidiStatus .lookup( statchan );
      this.channel = null;
    }
    
    // the status/channel byte lives in bits 16..23 of data
    this.data &= ~0xff0000;
    this.data |= ( statchan&0xff ) << 16;
  }
  
  private void testSize(int cnt)
  {
    Objects.requireNonNull(status);
    
    // Sizes below one mark statuses that cannot be built here: reserved codes such as 0xf4 (size
    // -1) and 0xf0 and 0xf7 (size 0).
    if ( status.size()<1 )
    {
      ExceptionDescription ed;
      ed = Explain.msg("reserved/unusable midi-status!\n");
      ed.msg("\t'%s' ought not be used here\n", status);
      throw ed.create(SysCtlException::new);
    }
    
    // cnt is the number of bytes supplied, so two bytes for note-on 0x90 fail because note-on
    // needs three.
    if ( cnt!=status.size() )
    {
      ExceptionDescription ed;
      ed = Explain.msg("mismatched midi-status/length!\n");
      ed.msg("\tfor '%s' need '%sB', got '%sB'\n", status, status.size(), cnt);
      throw ed.create(SysCtlException::new);
    }
    
    this.len = cnt;
  }
  
  private void testStat(ScMidiStatus stat,ScMidiChannel chan)
  {
    Objects.requireNonNull(stat);
    
    // System statuses (special) must come without a channel and all others must have one, which
    // matches how testHead decodes a raw byte.
    if ( ( stat.special() && chan!=null ) )
    {
      ExceptionDescription ed;
      ed = Explain.msg("unexpected midi-channel!\n");
      ed.msg("\tstatus '%s' cannot have a channel '%s'\n", stat, chan);
      throw ed.create(SysCtlException::new);
    }
    if ( ( !stat.special() && chan==null ) )
    {
      ExceptionDescription ed;
      ed = Explain.msg("missing midi-channel!\n");
      ed.msg("\tstatus '%s' must have a channel\n", stat);
      throw ed.create(SysCtlException::new);
    }
    
    this.status  = stat;
    this.channel = chan;
    
    this.data &= ~0xff0000;
    // Rebuilds the raw status byte by OR-ing the channel nibble into the status id, so NOTE_ON
    // with CHANNEL_5 gives 0x95.
    this.data |= (stat.id()|(chan!=null ? chan.id() : 0 )) << 16;
  }
  // </editor-fold>
}
