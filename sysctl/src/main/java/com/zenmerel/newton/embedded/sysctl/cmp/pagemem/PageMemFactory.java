/*
 * Factory base whose component() reports PageMem as the component class; subclasses supply the
 * rest.
 */
package com.zenmerel.newton.embedded.sysctl.cmp.pagemem;

import com.zenmerel.newton.embedded.sysctl.system.component.ScComponentFactory;

public abstract class PageMemFactory extends ScComponentFactory<PageMemType, PageMem> {
	@Override
	public Class<? extends PageMem> component() {
		return PageMem.class;
	}
}
