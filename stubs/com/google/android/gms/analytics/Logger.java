// Stand-in for Google Play services' analytics Logger (these machines have no Play services app).
package com.google.android.gms.analytics;

public class Logger {
    int mLogLevel = LogLevel.WARNING;

    public void setLogLevel(int level) {
        mLogLevel = level;
    }

    public static class LogLevel {
        public static final int VERBOSE = 0;
        public static final int INFO = 1;
        public static final int WARNING = 2;
        public static final int ERROR = 3;
    }
}
