/*
 * Common base type for explorer components; it adds no members to ContextFmtLog.
 */
package com.zenmerel.newton.embedded.sysctl.explorer;

import com.zenmerel.newton.embedded.sysctl.utility.context.ContextFmtLog;

public class ScExplorer extends ContextFmtLog {
}
