package com.zenmerel.newton.embedded.sysctl.message.midi;

import com.google.common.collect.ImmutableList;
import com.zenmerel.newton.embedded.sysctl.utility.enums.Enums;

import java.util.List;
import java.util.Map;

/**
 * The available nrpn-types.
 * <table>
 *   <tr style="border-bottom:1px solid">
 *     <td>Number</td>
 *     <td>Name</td>
 *   </tr>
 *   <tr>
 *     <td>0x63</td>
 *     <td>NRPN MSB</td>
 *   </tr>
 *   <tr>
 *     <td>0x62</td>
 *     <td>NRPN LSB</td>
 *   </tr>
 *   <tr>
 *     <td>0x06</td>
 *     <td>DATA ENTRY MSB</td>
 *   </tr>
 *   <tr>
 *     <td>0x26</td>
 *     <td>DATA ENTRY LSB</td>
 *   </tr>
 * </table>
 */
public enum ScMidiNRPN
{
  /**
   * Numbers are in decimal: 99, 98, 6 and 38 are 0x63, 0x62, 0x06 and 0x26 in the table. The index
   * follows declaration order, so LIST.get(n.index()) is n.
   */
  NRPN_0 (99,0) ,
  NRPN_1 (98,1) ,
  NRPN_2 ( 6,2) ,
  NRPN_3 (38,3) ,
  ;
  
  // <editor-fold defaultstate="collapsed" desc="immutables">
  private static final Map<Integer,ScMidiNRPN> CACHE;
  static
  {
    CACHE = Enums.collate(ScMidiNRPN.class,ScMidiNRPN::number,null);
  }
  
  /**
   * Keyed by controller number, not by index.
   */
  public static ScMidiNRPN lookup(int id) { return Enums.lookup(CACHE,id); }
  
  public static final List<ScMidiNRPN> LIST;
  static { LIST=ImmutableList.copyOf(ScMidiNRPN.values()); }
  // </editor-fold>
  
  private int number;
  private int index;
  
  ScMidiNRPN(int number,int index)
  {
    this.number = number;
    this.index  = index;
  }
  
  public int index()  { return this.index;  }
  public int number() { return this.number; }
}
