package com.zenmerel.newton.embedded.sysctl.message.midi;

import com.zenmerel.newton.embedded.sysctl.utility.enums.Enums;

import java.util.Map;

/**
 * The available midi-channels.
 * <table>
 *   <tr style="border-bottom:1px solid">
 *     <td>Channel</td>
 *     <td>Name</td>
 *   </tr>
 *   <tr>
 *     <td>0x0</td>
 *     <td>Channel 0</td>
 *   </tr>
 *   <tr>
 *     <td>0x1</td>
 *     <td>Channel 1</td>
 *   </tr>
 *   <tr>
 *     <td>0x2</td>
 *     <td>Channel 2</td>
 *   </tr>
 *   <tr>
 *     <td>0x3</td>
 *     <td>Channel 3</td>
 *   </tr>
 *   <tr>
 *     <td>0x4</td>
 *     <td>Channel 4</td>
 *   </tr>
 *   <tr>
 *     <td>0x5</td>
 *     <td>Channel 5</td>
 *   </tr>
 *   <tr>
 *     <td>0x6</td>
 *     <td>Channel 6</td>
 *   </tr>
 *   <tr>
 *     <td>0x7</td>
 *     <td>Channel 7</td>
 *   </tr>
 *   <tr>
 *     <td>0x8</td>
 *     <td>Channel 8</td>
 *   </tr>
 *   <tr>
 *     <td>0x9</td>
 *     <td>Channel 9</td>
 *   </tr>
 *   <tr>
 *     <td>0xA</td>
 *     <td>Channel A</td>
 *   </tr>
 *   <tr>
 *     <td>0xB</td>
 *     <td>Channel B</td>
 *   </tr>
 *   <tr>
 *     <td>0xC</td>
 *     <td>Channel C</td>
 *   </tr>
 *   <tr>
 *     <td>0xD</td>
 *     <td>Channel D</td>
 *   </tr>
 *   <tr>
 *     <td>0xE</td>
 *     <td>Channel E</td>
 *   </tr>
 *   <tr>
 *     <td>0xF</td>
 *     <td>Channel F</td>
 *   </tr>
 * </table>
 */
public enum ScMidiChannel
{
  /**
   * Each id is the name's last character read as hex, so CHANNEL_A has id 10. Renaming a constant
   * changes its id, and declaration order plays no part.
   */
  CHANNEL_0 ,
  CHANNEL_1 ,
  CHANNEL_2 ,
  CHANNEL_3 ,
  CHANNEL_4 ,
  CHANNEL_5 ,
  CHANNEL_6 ,
  CHANNEL_7 ,
  CHANNEL_8 ,
  CHANNEL_9 ,
  CHANNEL_A ,
  CHANNEL_B ,
  CHANNEL_C ,
  CHANNEL_D ,
  CHANNEL_E ,
  CHANNEL_F ,
  ;
  
  /**
   * Only an alias: CHA_ALL == CHANNEL_0, so the two cannot be told apart, and lookup(0) yields the
   * same constant.
   */
  public static final ScMidiChannel CHA_ALL = ScMidiChannel.CHANNEL_0;
  
  // <editor-fold defaultstate="collapsed" desc="immutables">
  private static final Map<Integer,ScMidiChannel> CACHE;
  static
  {
    CACHE = Enums.collate(ScMidiChannel.class,ScMidiChannel::id,null);
  }
  
  /**
   * Keys are 0..15, the low nibble that ScMidi takes from a channel status byte.
   */
  public static ScMidiChannel lookup(int id) { return Enums.lookup(CACHE,id); }
  // </editor-fold>
  
  private final int id = Integer.parseInt(name().substring(name().length()-1),16);
  public int id() { return this.id; }
}
