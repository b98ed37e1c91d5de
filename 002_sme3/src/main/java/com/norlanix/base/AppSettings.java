package com.norlanix.base;

import org.joda.time.DateTimeZone;

public class AppSettings {
    /**
     * The application's time zone: the JVM default.
     */
    public static final DateTimeZone TIME_ZONE = DateTimeZone.getDefault();
}
