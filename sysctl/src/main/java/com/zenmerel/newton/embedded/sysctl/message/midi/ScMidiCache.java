/*
 * A Declarative Services singleton component, activated immediately, that hands out ScMidi
 * instances through ScMessageCache using the ScMidi::new factory.
 */
package com.zenmerel.newton.embedded.sysctl.message.midi;

import com.zenmerel.newton.embedded.sysctl.message.ScMessageCache;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ServiceScope;

@Component
(
  service   = { ScMidiCache.class } ,
  scope     = ServiceScope.SINGLETON ,
  immediate = true
)
public class ScMidiCache extends ScMessageCache<ScMidi>
{
  public ScMidiCache()
  {
    super(ScMidi::new);
  }
  
  @Override
  public ScMidi get()
  {
    ScMidi midi;
    
    midi = super.get();
    // Resets the message to a one-byte timing clock (0xf8) with no channel, a state that passes
    // testSize.
    midi.setup(ScMidiStatus.xf8_TIMING_CLOCK,null);
    
    return midi;
  }
  
  @Override
  public ScMidi clone(ScMidi src)
  {
    ScMidi dst;
    
    // Calls super.get rather than this.get because setup(src) overwrites all four fields anyway.
    dst = super.get();
    dst.setup(src);
    
    return dst;
  }
}
