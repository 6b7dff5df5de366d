package com.zenmerel.newton.embedded.sysctl.message.event;

import com.zenmerel.newton.embedded.sysctl.utility.enums.Enums;

import java.util.Map;

/**
 * The format-specific identification code for a SYSEX Message Format.
 * Identification Codes ranging from 0x00 to 0x7d are available to the public.<br><br>
 * All codes outside of the valid Identification Code range are reserved.<br><br>
 * Identification Codes 0x7e and 0x7f are reserved for the global SYSEX System Message Formats.<br><br>
 * <table>
 *   <tr style="border-bottom:1px solid">
 *     <td>Code</td>
 *     <td>Description</td>
 *   </tr>
 *   <tr>
 *     <td>0x00</td>
 *     <td>Normal Trigger</td>
 *   </tr>
 *   <tr>
 *     <td>0x01</td>
 *     <td>System Output</td>
 *   </tr>
 *   <tr>
 *     <td>0x02</td>
 *     <td>Velocity Trigger</td>
 *   </tr>
 *   <tr>
 *     <td>0x03</td>
 *     <td>System Reset Request y</td>
 *   </tr>
 *   <tr>
 *     <td>0x04-0x7d</td>
 *     <td>Reserved For Public</td>
 *   </tr>
 * </table>
 *
 * \note not implemented x01-x7d
 */
public enum ScVersionID
{
  /**
   * Constant names must be 'x' plus two hex digits, because the id is parsed from name characters
   * 1..2; x00 gives id 0, and a name shorter than three characters fails while the enum
   * initialises.
   */
  x00 ,
  ;
  
  // <editor-fold defaultstate="collapsed" desc="immutables">
  public static final int LIMIT_MAX=0x03;
  public static final int LIMIT_MIN=0x00;
  
  private static final Map<Integer,ScVersionID> CACHE;
  static
  {
    Enums.IntRangeTester<ScVersionID> tester;
    
    // The tester is built from LIMIT_MIN and LIMIT_MAX, which span 0x00..0x03.
    tester = new Enums.IntRangeTester<ScVersionID>(LIMIT_MIN,LIMIT_MAX);
    
    CACHE = Enums.collate(ScVersionID.class,ScVersionID::id,tester);
  }
  
  /**
   * Answers from CACHE, which the static block builds once.
   */
  public static ScVersionID lookup(int id) { return Enums.lookup(CACHE,id); }
  // </editor-fold>
  
  private final int id = Integer.parseInt(name().substring(1,3), 16);
  public int id() { return this.id; }
}
