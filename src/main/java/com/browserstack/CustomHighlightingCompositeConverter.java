/*
 * Picks the ANSI foreground code for a logback log line by its level: bold red for ERROR, bold
 * yellow for WARN, bold blue for INFO, and bold default color for every other level, such as DEBUG
 * and TRACE.
 */
package com.browserstack;

import browserstack.shaded.ch.qos.logback.classic.Level;
import browserstack.shaded.ch.qos.logback.classic.spi.ILoggingEvent;
import browserstack.shaded.ch.qos.logback.core.pattern.color.ForegroundCompositeConverterBase;

public class CustomHighlightingCompositeConverter extends ForegroundCompositeConverterBase<ILoggingEvent> {
    @Override
    protected String getForegroundColorCode(ILoggingEvent event) {
        Level level = event.getLevel();
        switch (level.toInt()) {
            case Level.ERROR_INT:
                return "1;31";
            case Level.WARN_INT:
                return "1;33";
            case Level.INFO_INT:
                return "1;34";
            default:
                return "1;39";
        }
    }
}
