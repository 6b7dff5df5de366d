package com.zenmerel.newton.embedded.sysctl.message.midi;

import com.zenmerel.newton.embedded.sysctl.utility.enums.Enums;

import java.util.Map;

/**
 * The available midi-pitch-classes.
 * <table>
 *   <tr style="border-bottom:1px solid">
 *     <td>Id</td>
 *     <td>Name</td>
 *   </tr>
 *   <tr>
 *     <td>0x0</td>
 *     <td>C</td>
 *   </tr>
 *   <tr>
 *     <td>0x1</td>
 *     <td>C-SHARP</td>
 *   </tr>
 *   <tr>
 *     <td>0x2</td>
 *     <td>D</td>
 *   </tr>
 *   <tr>
 *     <td>0x3</td>
 *     <td>D-SHARP</td>
 *   </tr>
 *   <tr>
 *     <td>0x4</td>
 *     <td>E</td>
 *   </tr>
 *   <tr>
 *     <td>0x5</td>
 *     <td>F</td>
 *   </tr>
 *   <tr>
 *     <td>0x6</td>
 *     <td>F-SHARP</td>
 *   </tr>
 *   <tr>
 *     <td>0x7</td>
 *     <td>G</td>
 *   </tr>
 *   <tr>
 *     <td>0x8</td>
 *     <td>G-SHARP</td>
 *   </tr>
 *   <tr>
 *     <td>0x9</td>
 *     <td>A</td>
 *   </tr>
 *   <tr>
 *     <td>0xa</td>
 *     <td>A-SHARP</td>
 *   </tr>
 *   <tr>
 *     <td>0xb</td>
 *     <td>B</td>
 *   </tr>
 * </table>
 */
public enum ScMidiNote
{
  /**
   * Declaration starts at A, but the ids start at C = 0, so ordinal() is not id(): A has ordinal 0
   * and id 9.
   */
  A       ( 0x9) ,
  A_SHARP ( 0xa) ,
  B       ( 0xb) ,
  C       ( 0x0) ,
  C_SHARP ( 0x1) ,
  D       ( 0x2) ,
  D_SHARP ( 0x3) ,
  E       ( 0x4) ,
  F       ( 0x5) ,
  F_SHARP ( 0x6) ,
  G       ( 0x7) ,
  G_SHARP ( 0x8) ,
  ;
  
  // <editor-fold defaultstate="collapsed" desc="immutables">
  private static final Map<Integer,ScMidiNote> CACHE;
  static
  {
    CACHE = Enums.collate(ScMidiNote.class,ScMidiNote::id,null);
  }
  
  /**
   * Keys are only the pitch classes 0..11; an octave-qualified note number must be reduced first.
   */
  public static ScMidiNote lookup(int id) { return  Enums.lookup(CACHE,id); }
  // </editor-fold>
  
  private final int id;
  
  ScMidiNote(int id)
  {
    this.id=id;
  }
  
  public int id()
  { return this.id; }
}
