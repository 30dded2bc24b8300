/*
 * End-to-end tests of the controls on a position row: closing a position, retrying after a failed
 * order, showing the exchange's refusal text, and the auto-deposit checkbox. Each test launches
 * the app against KucoinStandIn through PositionsScreenTest's helpers and checks both the screen
 * and the server's record from standIn.position. Some tests first close the position directly
 * through OrdersRepository, so the row still on screen acts on a position the server no longer
 * has.
 */
package com.zalvelio.forbittrex.modules.main.presentation.ui.activity;

import static com.zalvelio.forbittrex.modules.main.presentation.ui.activity.PositionsScreenTest.launchWithKeys;
import static com.zalvelio.forbittrex.modules.main.presentation.ui.activity.PositionsScreenTest.list;
import static com.zalvelio.forbittrex.modules.main.presentation.ui.activity.PositionsScreenTest.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvelio.forbittrex.AppRunner;
import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OpenPositionResponse;
import com.zalvelio.forbittrex.modules.trading.domain.repository.OrdersRepository;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import standin.KucoinStandIn;

@RunWith(RobolectricTestRunner.class)
public class RowActionsTest {

    private KucoinStandIn standIn;

    @After
    public void tearDown() {
        AppRunner.stop(standIn);
    }

    /** The first row (the XBTUSDTM long) of the laid-out list. */
    private static View firstRow(MainRDActivity activity) {
        // Called for its layout side effect: rows lays out the list, so child 0 exists before it
        // is read.
        AppRunner.rows(activity);
        return list(activity).getChildAt(0);
    }

    private void closeFirstRowAndAwaitTheList(MainRDActivity activity) throws Exception {
        firstRow(activity).findViewById(R.id.closeNowButton).performClick();
        // Either outcome ends the wait: a message for a refused close, or a single row left after
        // a successful one.
        AppRunner.await(() -> message(activity) != null || AppRunner.rows(activity).size() == 1);
    }

    /** The first position is closed elsewhere before the row's controls are used. */
    private static void closeTheFirstPositionElsewhere() {
        // Uses the repository instance the app itself created and blocks on its first emission.
        // The unchecked cast takes that emission as positions paired with an error.
        Pair<List<OpenPositionResponse>, GenericError> elsewhere = (Pair<List<OpenPositionResponse>, GenericError>)
                OrdersRepository.getInstance().fetchPositionsFor(true, null).toBlocking().first();
        // Closing the first fetched position here leaves the screen's row unchanged, so the row's
        // next action meets a closed position.
        OrdersRepository.getInstance().closePosition(elsewhere.first.get(0).getClosePositionRequest()).toBlocking().first();
    }

    @Test
    public void closeNowClosesThePositionInTheExchangeAndTheListShowsItGone() throws Exception {
        standIn = AppRunner.startStandIn();
        MainRDActivity activity = launchWithKeys(standIn, null);

        closeFirstRowAndAwaitTheList(activity);

        // currentQty 0 at the server shows that the close reached it, not just that the list
        // changed.
        assertEquals(0, standIn.position("XBTUSDTM").get("currentQty").getAsDouble(), 0);
        assertEquals(List.of("SHORT -10 10.00 USDT"), AppRunner.rows(activity));
    }

    @Test
    public void aRateLimitedCloseIsRetried() throws Exception {
        standIn = AppRunner.startStandIn();
        MainRDActivity activity = launchWithKeys(standIn, null);
        // The server fails the next single order, so a close that still ends at currentQty 0 must
        // have been sent again.
        standIn.failNextOrders(1);

        closeFirstRowAndAwaitTheList(activity);

        assertEquals(0, standIn.position("XBTUSDTM").get("currentQty").getAsDouble(), 0);
        assertEquals(1, AppRunner.rows(activity).size());
    }

    @Test
    public void aCloseTheExchangeRefusesShowsItsMessage() throws Exception {
        standIn = AppRunner.startStandIn();
        MainRDActivity activity = launchWithKeys(standIn, null);
        closeTheFirstPositionElsewhere();

        closeFirstRowAndAwaitTheList(activity);

        assertEquals("No open position to reduce", message(activity));
    }

    @Test
    public void aRefusedCloseWhoseMessageGetsNoTranslationShowsItAsItIs() throws Exception {
        standIn = AppRunner.startStandIn();
        MainRDActivity activity = launchWithKeys(standIn, null);
        // An empty language setting is stored before the close, so the server's text is shown as
        // received.
        RuntimeEnvironment.getApplication().getSharedPreferences("user_session", Context.MODE_PRIVATE).edit()
                .putString("language", "").commit();
        closeTheFirstPositionElsewhere();

        closeFirstRowAndAwaitTheList(activity);

        assertEquals("No open position to reduce", message(activity));
    }

    @Test
    public void aRefusedAutoDepositWhoseMessageGetsNoTranslationShowsItAsItIs() throws Exception {
        standIn = AppRunner.startStandIn();
        MainRDActivity activity = launchWithKeys(standIn, null);
        RuntimeEnvironment.getApplication().getSharedPreferences("user_session", Context.MODE_PRIVATE).edit()
                .putString("language", "").commit();
        closeTheFirstPositionElsewhere();

        firstRow(activity).findViewById(R.id.autoMarginValue).performClick();
        AppRunner.await(() -> message(activity) != null);

        assertEquals("No open position for XBTUSDTM", message(activity));
    }

    @Test
    public void autoDepositToggledOnARowIsReportedByTheNextLoad() throws Exception {
        standIn = AppRunner.startStandIn();
        MainRDActivity activity = launchWithKeys(standIn, null);
        CheckBox box = firstRow(activity).findViewById(R.id.autoMarginValue);
        assertFalse(box.isChecked());

        box.performClick();
        // Waits on the server's record, not the screen, so the relaunch below reads a state the
        // server already holds.
        AppRunner.await(() -> standIn.position("XBTUSDTM").get("autoDeposit").getAsBoolean());

        // A second launch loads positions from the server again, so the ticked box comes from
        // fetched state and not from the earlier view.
        MainRDActivity reopened = launchWithKeys(standIn, null);
        assertTrue(((CheckBox) firstRow(reopened).findViewById(R.id.autoMarginValue)).isChecked());

        // The row recycled for the next position must not send the previous one's state.
        RecyclerView rows = list(reopened);
        // Binds adapter position 1, the ETHUSDTM row, into the holder made for position 0, whose
        // checkbox is still ticked, as recycling would.
        rows.getAdapter().onBindViewHolder(rows.findViewHolderForAdapterPosition(0), 1);
        // A condition that never holds just pumps the looper for 50 steps of 20 ms, about a
        // second, so any request the rebind sent has time to reach the server.
        AppRunner.await(() -> false, 50);
        // Both records must be unchanged, which shows the rebind sent nothing for either contract.
        assertTrue(standIn.position("XBTUSDTM").get("autoDeposit").getAsBoolean());
        assertFalse(standIn.position("ETHUSDTM").get("autoDeposit").getAsBoolean());
    }
}
