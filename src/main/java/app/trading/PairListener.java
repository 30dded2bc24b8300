/*
 * Declares one method, onPairChanged, taking a base and a quote string.
 */
package app.trading;

public interface PairListener {
    void onPairChanged(String base, String quote);
}
