/*
 * Holds one eagerly created AppState, reached through getInstance, that keeps the account id a
 * caller last set.
 */
package state;

/**
 * State shared by the app's screens while it runs.
 */
public class AppState {

    private static final AppState instance = new AppState();
    private String accountId;

    public static AppState getInstance() {
        return instance;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }
}
