/*
 * Singleton buffer cache registered under its own class; it is built with the flag false, while
 * the direct variant passes true.
 */
package com.zenmerel.newton.embedded.sysctl.message;

import com.zenmerel.newton.embedded.sysctl.utility.cache.CacheBuffers;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ServiceScope;

@Component(service = ScHeapCacheBuffers.class, scope = ServiceScope.SINGLETON, immediate = true)
public class ScHeapCacheBuffers extends CacheBuffers {
    public ScHeapCacheBuffers() {
        super(false);
    }
}
