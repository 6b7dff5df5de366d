/*
 * Singleton buffer cache registered under its own class; it is built with the flag true, while the
 * heap variant passes false.
 */
package com.zenmerel.newton.embedded.sysctl.message;

import com.zenmerel.newton.embedded.sysctl.utility.cache.CacheBuffers;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ServiceScope;

@Component(service = ScDirectCacheBuffers.class, scope = ServiceScope.SINGLETON, immediate = true)
public class ScDirectCacheBuffers extends CacheBuffers {
    public ScDirectCacheBuffers() {
        super(true);
    }
}
