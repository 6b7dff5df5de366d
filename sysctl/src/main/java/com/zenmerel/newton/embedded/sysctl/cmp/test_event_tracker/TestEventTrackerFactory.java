/*
 * An OSGi singleton that starts at once and is registered as a component factory for the event
 * tracker. It reports the component class and its type class, and create builds a
 * TestEventTrackerType for a given board and count.
 */
package com.zenmerel.newton.embedded.sysctl.cmp.test_event_tracker;

import com.zenmerel.newton.embedded.sysctl.system.board.ScBoard;
import com.zenmerel.newton.embedded.sysctl.system.component.ScComponentFactory;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ServiceScope;

@Component(service = ScComponentFactory.class, scope = ServiceScope.SINGLETON, immediate = true)
public class TestEventTrackerFactory extends ScComponentFactory<TestEventTrackerType, EventTracker>
{
	@Override
    public Class<EventTracker> component()
    {
	    return(EventTracker.class);
    }

	@Override
    public Class<TestEventTrackerType> componentType()
    {
	    return(TestEventTrackerType.class);
    }

	@Override
    public TestEventTrackerType create(ScBoard board, int count)
    {
	    return(new TestEventTrackerType(board, count));
    }
}
