// Stand-in for the outside DLNA SDK's MediaControlSettings: log settings handed to MediaControl.start.
package com.pv.twonky.mediacontrol;

import java.util.EnumSet;

/**
 * Settings of the control point: the log level and the log sources.
 */
public class MediaControlSettings {

    /** Log level of the SDK. */
    public enum LogLevel {
        CRITICAL
    }

    /** Parts of the SDK that may log. */
    public enum LogSource {
    }

    private final LogLevel mLogLevel;
    private final EnumSet<LogSource> mLogSources;

    public MediaControlSettings(LogLevel logLevel, EnumSet<LogSource> logSources) {
        mLogLevel = logLevel;
        mLogSources = logSources;
    }

    @Override
    public String toString() {
        return "MediaControlSettings[" + mLogLevel + ", " + mLogSources + "]";
    }
}
