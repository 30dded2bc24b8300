/*
 * Reports a titled result with a success flag, together with start and finish notifications.
 */
package app.market;

public interface ResultCallback {
    void showResult(String title, String message, boolean success);

    void onStarted();

    void onFinished();
}
