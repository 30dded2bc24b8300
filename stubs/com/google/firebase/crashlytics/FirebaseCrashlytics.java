/*
 * One shared instance prints each report and log line to standard error, where Firebase
 * Crashlytics keeps them for its crash-report service.
 */
package com.google.firebase.crashlytics;

/**
 * Stand-in for Firebase Crashlytics (not served here): the crash-report service is not rebuilt,
 * so reports are only written to the log.
 */
public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void recordException(Throwable t) {
        System.err.println("Crashlytics stand-in: " + t);
    }

    public void log(String message) {
        System.err.println("Crashlytics stand-in: " + message);
    }
}
