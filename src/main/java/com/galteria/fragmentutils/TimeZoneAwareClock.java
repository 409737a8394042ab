/*
 * Extends the Clock contract with a time zone setter.
 */
package com.galteria.fragmentutils;

import java.util.TimeZone;

public interface TimeZoneAwareClock extends Clock {

    void setTimeZone(TimeZone timezone);
}
