package com.zenmerel.newton.embedded.sysctl.message.midi;

import com.zenmerel.newton.embedded.sysctl.utility.enums.Enums;

import java.util.Map;

/**
 * The available midi-status-bytes.
 * <table>
 *   <tr style="border-bottom:1px solid">
 *     <td>Status</td>
 *     <td style="color:white;background:red">x:</td>
 *     <td>Name</td>
 *     <td style="color:white;background:blue">y:</td>
 *     <td style="color:white;background:blue">z:</td>
 *   </tr>
 *   <tr>
 *     <td>0x00-0x7f</td>
 *     <td style="color:white;background:red">.</td>
 *     <td>Unusable</td>
 *     <td style="color:white;background:blue">0</td>
 *     <td style="color:white;background:blue">0</td>
 *   </tr>
 *   <tr>
 *     <td>0x80-0x8f</td>
 *     <td style="color:white;background:red">8</td>
 *     <td>Note Off</td>
 *     <td style="color:white;background:blue">y</td>
 *     <td style="color:white;background:blue">.</td>
 *   </tr>
 *   <tr>
 *     <td>0x90-0x9f</td>
 *     <td style="color:white;background:red">9</td>
 *     <td>Note On</td>
 *     <td style="color:white;background:blue">y</td>
 *     <td style="color:white;background:blue">.</td>
 *   </tr>
 *   <tr>
 *     <td>0xa0-0xaf</td>
 *     <td style="color:white;background:red">a</td>
 *     <td>Aftertouch</td>
 *     <td style="color:white;background:blue">y</td>
 *     <td style="color:white;background:blue">.</td>
 *   </tr>
 *   <tr>
 *     <td>0xb0-0xbf</td>
 *     <td style="color:white;background:red">b</td>
 *     <td>CC</td>
 *     <td style="color:white;background:blue">y</td>
 *     <td style="color:white;background:blue">y</td>
 *   </tr>
 *   <tr>
 *     <td>0xc0-0xcf</td>
 *     <td style="color:white;background:red">c</td>
 *     <td>Program Change</td>
 *     <td style="color:white;background:blue">y</td>
 *     <td style="color:white;background:blue">0</td>
 *   </tr>
 *   <tr>
 *     <td>0xd0-0xdf</td>
 *     <td style="color:white;background:red">d</td>
 *     <td>Chan. Pressure</td>
 *     <td style="color:white;background:blue">y</td>
 *     <td style="color:white;background:blue">0</td>
 *   </tr>
 *   <tr>
 *     <td>0xe0-0xef</td>
 *     <td style="color:white;background:red">e</td>
 *     <td>Pitch Wheel</td>
 *     <td style="color:white;background:blue">y</td>
 *     <td style="color:white;background:blue">y</td>
 *   </tr>
 *   <tr>
 *     <td>0xf0</td>
 *     <td style="color:white;background:red">f</td>
 *     <td>SysEx no Status</td>
 *     <td style="color:white;background:blue">0</td>
 *     <td style="color:white;background:blue">0</td>
 *   </tr>
 *   <tr>
 *     <td>0xf1</td>
 *     <td style="color:white;background:red">f</td>
 *     <td>MIDI Time Code</td>
 *     <td style="color:white;background:blue">y</td>
 *     <td style="color:white;background:blue">0</td>
 *   </tr>
 *   <tr>
 *     <td>0xf2</td>
 *     <td style="color:white;background:red">f</td>
 *     <td>Song Position</td>
 *     <td style="color:white;background:blue">y</td>
 *     <td style="color:white;background:blue">y</td>
 *   </tr>
 *   <tr>
 *     <td>0xf3</td>
 *     <td style="color:white;background:red">f</td>
 *     <td>Song Select</td>
 *     <td style="color:white;background:blue">y</td>
 *     <td style="color:white;background:blue">0</td>
 *   </tr>
 *   <tr>
 *     <td>0xf6</td>
 *     <td style="color:white;background:red">f</td>
 *     <td>Tune Request</td>
 *     <td style="color:white;background:blue">0</td>
 *     <td style="color:white;background:blue">0</td>
 *   </tr>
 *   <tr>
 *     <td>0xf7</td>
 *     <td style="color:white;background:red">f</td>
 *     <td>End of SysEx</td>
 *     <td style="color:white;background:blue">0</td>
 *     <td style="color:white;background:blue">0</td>
 *   </tr>
 *   <tr>
 *     <td>0xf8</td>
 *     <td style="color:white;background:red">f</td>
 *     <td>Timing Clock</td>
 *     <td style="color:white;background:blue">0</td>
 *     <td style="color:white;background:blue">0</td>
 *   </tr>
 *   <tr>
 *     <td>0xfa</td>
 *     <td style="color:white;background:red">f</td>
 *     <td>Start</td>
 *     <td style="color:white;background:blue">0</td>
 *     <td style="color:white;background:blue">0</td>
 *   </tr>
 *   <tr>
 *     <td>0xfb</td>
 *     <td style="color:white;background:red">f</td>
 *     <td>Continue</td>
 *     <td style="color:white;background:blue">0</td>
 *     <td style="color:white;background:blue">0</td>
 *   </tr>
 *   <tr>
 *     <td>0xfc</td>
 *     <td style="color:white;background:red">f</td>
 *     <td>Stop</td>
 *     <td style="color:white;background:blue">0</td>
 *     <td style="color:white;background:blue">0</td>
 *   </tr>
 *   <tr>
 *     <td>0xfe</td>
 *     <td style="color:white;background:red">f</td>
 *     <td>Active Sensing</td>
 *     <td style="color:white;background:blue">0</td>
 *     <td style="color:white;background:blue">0</td>
 *   </tr>
 *   <tr>
 *     <td>0xff</td>
 *     <td style="color:white;background:red">f</td>
 *     <td>Reset Device</td>
 *     <td style="color:white;background:blue">0</td>
 *     <td style="color:white;background:blue">0</td>
 *   </tr>
 * </table>
 *
 * \note not implemented x00, xf4, xf5, xf9, xfd.
 */
public enum ScMidiStatus
{
  /**
   * The second argument is the total message length in bytes, status byte included. A value of -1
   * marks an unusable status and 0 a variable-length one; ScMidi.testSize rejects both. The ids
   * are decimal status bytes: 128 is 0x80.
   */
  x00_UNKNOWN           (0  , -1 ) ,
  /**
   * Channel statuses keep a zero low nibble, because ScMidi puts the channel there and looks these
   * up by the high nibble alone.
   */
  x80_NOTE_OFF          (128, 3  ) ,
  x90_NOTE_ON           (144, 3  ) ,
  xa0_AFTERTOUCH        (160, 3  ) ,
  xb0_CONTROL_CHANGE    (176, 3  ) ,
  xc0_PROGRAM_CHANGE    (192, 2  ) ,
  xd0_CHANNEL_PRESSURE  (208, 2  ) ,
  xe0_PITCH_WHEEL       (224, 3  ) ,
  /**
   * SysEx begin and end have size 0, so no ScMidi can be set up with them.
   */
  xf0_SYSEX_BEG         (240, 0  ) ,
  xf1_TIMECODE          (241, 2  ) ,
  xf2_SONG_POSITION     (242, 3  ) ,
  xf3_SONG_SELECT       (243, 2  ) ,
  xf4_RESERVED_xF4      (244, -1 ) ,
  xf5_RESERVED_xF5      (245, -1 ) ,
  xf6_TUNE_REQUEST      (246, 1  ) ,
  xf7_SYSEX_END         (247, 0  ) ,
  /**
   * ScMidiCache.get() uses this as the default: one byte, and no channel.
   */
  xf8_TIMING_CLOCK      (248, 1  ) ,
  xf9_RESERVED_xF9      (249, -1 ) ,
  xfa_SEQUENCE_START    (250, 1  ) ,
  xfb_SEQUENCE_CONTINUE (251, 1  ) ,
  xfc_SEQUENCE_STOP     (252, 1  ) ,
  xfd_RESERVED_xFD      (253, -1 ) ,
  xfe_ACTIVE_SENSING    (254, 1  ) ,
  xff_RESET             (255, 1  ) ,
  ;
  
  // <editor-fold defaultstate="collapsed" desc="immutables">
  private static final Map<Integer,ScMidiStatus> CACHE;
  static
  {
    CACHE = Enums.collate(ScMidiStatus.class,ScMidiStatus::id,null);
  }
  
  /**
   * Channel statuses are keyed by their high-nibble form (0x90) and system statuses by the whole
   * byte (0xf8).
   */
  public static ScMidiStatus lookup(int id) { return Enums.lookup(CACHE,id); }
  // </editor-fold>
  
  private final int id;
  private final int size;
  
  ScMidiStatus(int id,int size)
  {
    this.id   = id;
    this.size = size;
  }
  
  public int id()
  { return this.id; }
  
  public int size()
  { return this.size; }
  
  /**
   * True for 0xf0..0xff. These statuses carry no channel, and ScMidi.testStat rejects a channel
   * for them and requires one otherwise. x00_UNKNOWN is not special.
   */
  public boolean special()
  {
    if ( ( id&0xf0 )==0xf0 )
    { return true; }
    
    return false;
  }
}
