// Stand-in for the maker's framework library: written from its callers, not the original.
package com.renrofen.tan.logger;

public enum FormattingLevel {
    TRACE, DEBUG, INFO, WARN, ERROR
}
