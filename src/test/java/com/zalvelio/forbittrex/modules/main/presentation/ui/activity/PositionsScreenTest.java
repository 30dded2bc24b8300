/*
 * End-to-end tests of the positions screen. Each starts KucoinStandIn, sometimes with changed
 * data, network state, settings or keys, launches the app through launchWithKeys, and compares the
 * list rows or the visible message with expected text. message gives null while its view is
 * hidden, so it works as a wait condition beside the adapter's item count.
 */
package com.zalvelio.forbittrex.modules.main.presentation.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalvelio.forbittrex.AppRunner;
import com.zalvelio.forbittrex.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import standin.KucoinStandIn;

@RunWith(RobolectricTestRunner.class)
public class PositionsScreenTest {

    private KucoinStandIn standIn;

    @After
    public void tearDown() {
        AppRunner.stop(standIn);
    }

    /**
     * Starts the app with the stand-in's keys, the secret replaced when given, and waits for the
     * positions call to end.
     */
    static MainRDActivity launchWithKeys(KucoinStandIn standIn, String secret) throws Exception {
        // A non-null secret replaces only the secret; the key and passphrase stay the server's.
        AppRunner.storeKeys(standIn.getApiKey(), secret != null ? secret : standIn.getApiSecret(), standIn.getPassphrase());
        MainRDActivity activity = AppRunner.launch();
        // The wait ends at whichever comes first, a shown message or any adapter item, and after
        // ten seconds it returns anyway.
        AppRunner.await(() -> message(activity) != null || list(activity).getAdapter().getItemCount() > 0);
        return activity;
    }

    static RecyclerView list(MainRDActivity activity) {
        return activity.findViewById(R.id.positionsList);
    }

    static String message(MainRDActivity activity) {
        TextView view = activity.findViewById(R.id.positionsMessage);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void listsTheOpenPositionsLeavingOutClosedAndUnknownContracts() throws Exception {
        standIn = AppRunner.startStandIn();
        MainRDActivity activity = launchWithKeys(standIn, null);

        // The data file's positions must give exactly these two rows in this order.
        assertEquals(List.of("LONG +2 2.00 USDT", "SHORT -10 10.00 USDT"), AppRunner.rows(activity));
        assertEquals(View.VISIBLE, list(activity).getChildAt(0).findViewById(R.id.marketIcon).getVisibility());
    }

    @Test
    public void noOpenPositionsShowsSo() throws Exception {
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(AppRunner.DATA.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        // Replaces the data's positions array with an empty one and keeps the rest of the file.
        data.add("positions", new JsonArray());
        File empty = File.createTempFile("kucoin", ".json");
        empty.deleteOnExit();
        Files.write(empty.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        standIn = AppRunner.startStandIn(empty);

        MainRDActivity activity = launchWithKeys(standIn, null);

        assertEquals(activity.getString(R.string.no_open_positions), message(activity));
    }

    @Test
    public void aWrongSecretShowsTheInvalidKeysMessage() throws Exception {
        standIn = AppRunner.startStandIn();
        // Requests are signed with a secret the server does not hold, and the list must stay empty
        // beside the message.
        MainRDActivity activity = launchWithKeys(standIn, "not-the-secret");

        assertEquals(activity.getString(R.string.settings_invalid_api_keys_error), message(activity));
        assertEquals(0, list(activity).getAdapter().getItemCount());
    }

    @Test
    public void offlineShowsTheConnectionMessage() throws Exception {
        standIn = AppRunner.startStandIn();
        // The server is stopped right after it starts, so the API property still names its address
        // but nothing answers there.
        standIn.stop();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Also removes the active network, so the app sees no connection at all.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        MainRDActivity activity = launchWithKeys(standIn, null);

        assertEquals(activity.getString(R.string.connection_error), message(activity));
    }

    @Test
    public void fiatAmountsUseTheMarginAssetsRateInTheUsersCurrency() throws Exception {
        standIn = AppRunner.startStandIn();
        RuntimeEnvironment.getApplication().getSharedPreferences("api_keys", Context.MODE_PRIVATE)
                .edit().putString("fiat_symbol", "USDT").commit();
        MainRDActivity activity = launchWithKeys(standIn, null);

        assertEquals("LONG +2 2.00 USDT", AppRunner.rows(activity).get(0));
        TextView upnlFiat = list(activity).getChildAt(0).findViewById(R.id.roeFiat);
        // The same 2.00 as the row's uPnL, with USDT as both the margin asset and the chosen fiat
        // symbol.
        assertEquals("2.00 USDT", upnlFiat.getText().toString());
    }
}
