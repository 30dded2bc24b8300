/*
 * Robolectric tests of OrdersRepository.fetchPositionsFor against a KucoinStandIn. Before each
 * fetch, the server's credentials are stored with AppRunner.storeKeys. A result is a Pair of a
 * position list and a GenericError, where the error is null on success. The tests cover a rejected
 * clock followed by recovery, a spot account type, and a server message passed through
 * untranslated.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.AppRunner;
import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.KucoinStandIn;

@RunWith(RobolectricTestRunner.class)
public class PositionsTest {

    private KucoinStandIn standIn;

    @After
    public void tearDown() {
        AppRunner.stop(standIn);
    }

    private static Pair<List, GenericError> fetch(OrdersRepository repository) {
        // Blocks for the first emission. The cast is unchecked because the repository's result
        // type is not given here.
        return (Pair<List, GenericError>) repository.fetchPositionsFor(true, null).toBlocking().first();
    }

    @Test
    public void aClockTheExchangeRejectsIsReportedAsNonceThenResyncedFromServerTime() throws Exception {
        standIn = AppRunner.startStandIn();
        AppRunner.storeKeys(standIn.getApiKey(), standIn.getApiSecret(), standIn.getPassphrase());
        OrdersRepository repository = OrdersRepository.getInstanceWithContext(RuntimeEnvironment.getApplication());
        repository.loadExchangeInfo(false).toBlocking().first();
        // Exchange info is loaded first, then the server time offset is shifted, so the next
        // signed request carries a time the server rejects.
        OrdersRepository.setServerTimeOffset(repository, -60_000);

        Pair<List, GenericError> rejected = fetch(repository);
        // The rejection appears as the generic data error string with " (nonce)" appended, not as
        // the server's own text.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.generic_data_error) + " (nonce)",
                rejected.second.getMessage());

        // A one-element array lets the lambda store the latest result, since a lambda cannot
        // assign a local variable.
        Pair[] next = new Pair[1];
        // Fetches again until a result has no error, giving the repository time to resync its
        // clock from server time.
        AppRunner.await(() -> (next[0] = fetch(repository)).second == null);
        assertNull(next[0].second);
        assertEquals(2, ((List) next[0].first).size());
    }

    @Test
    public void aSpotAccountGetsAnEmptyListOfFuturesPositions() throws Exception {
        standIn = AppRunner.startStandIn();
        AppRunner.storeKeys(standIn.getApiKey(), standIn.getApiSecret(), standIn.getPassphrase());
        RuntimeEnvironment.getApplication().getSharedPreferences("api_keys", Context.MODE_PRIVATE).edit()
                .putString("account_type", "EXCHANGE").commit();

        Pair<List, GenericError> result = (Pair<List, GenericError>) OrdersRepository.getInstanceWithContext(RuntimeEnvironment.getApplication())
                .fetchPositionsFor(true, null).timeout(5, TimeUnit.SECONDS).toBlocking().first();

        assertEquals(0, result.first.size());
        assertNull(result.second);
    }

    @Test
    public void aServerMessageThatGetsNoTranslationIsShownAsItIs() throws Exception {
        standIn = AppRunner.startStandIn();
        AppRunner.storeKeys(standIn.getApiKey(), standIn.getApiSecret(), standIn.getPassphrase());
        RuntimeEnvironment.getApplication().getSharedPreferences("user_session", Context.MODE_PRIVATE).edit()
                .putString("language", "").commit();
        // Makes exactly one later positions call fail, which is the call made below.
        standIn.failNextPositions(1);

        Pair<List, GenericError> result = (Pair<List, GenericError>) OrdersRepository.getInstanceWithContext(RuntimeEnvironment.getApplication())
                .fetchPositionsFor(true, null).timeout(5, TimeUnit.SECONDS).toBlocking().first();

        assertEquals("Too Many Requests", result.second.getMessage());
    }
}
