/*
 * A component type bound to the event-tracker component ID. The inherited type logic calls
 * newComponent with an index to obtain each component, and each one gets a new EventTracker that
 * refers back to this type.
 */
package com.zenmerel.newton.embedded.sysctl.cmp.test_event_tracker;

import com.zenmerel.newton.embedded.sysctl.message.event.ScComponentID;
import com.zenmerel.newton.embedded.sysctl.system.board.ScBoard;
import com.zenmerel.newton.embedded.sysctl.system.component.ScComponentType;

@ScComponentType.ScComponentIdentity(ScComponentID.x1e_EVENT_TRACKER)
public class TestEventTrackerType extends ScComponentType<EventTracker>
{
	TestEventTrackerType(ScBoard board, int count)
	{
		super(null, board, count);
	}

	@Override
	protected EventTracker newComponent(int index)
	{
		return(new EventTracker(this, index));
	}
}
