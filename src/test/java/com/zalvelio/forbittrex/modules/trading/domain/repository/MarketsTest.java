/*
 * Robolectric tests of OrdersRepository.loadExchangeInfo against a KucoinStandIn that AppRunner
 * starts. Each test loads once, blocking for the first emission, then looks items up with
 * OrdersRepository.callGetExchangeInfoItem by symbol and trading mode. The lookup is keyed by
 * both: the same contract symbol is found under FUTURES and gives null under EXCHANGE. A
 * connection failure comes out as an error emission, while a reply without symbols arrives as a
 * Pair carrying a GenericError.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.core.util.Pair;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.zalvelio.forbittrex.AppRunner;

import standin.KucoinStandIn;

@RunWith(RobolectricTestRunner.class)
public class MarketsTest {

    private KucoinStandIn standIn;

    @After
    public void tearDown() {
        // Runs after every test, even one that left standIn null.
        AppRunner.stop(standIn);
    }

    private OrdersRepository repository() {
        return OrdersRepository.getInstanceWithContext(RuntimeEnvironment.getApplication());
    }

    @Test
    public void loadFillsSpotSymbolsAndFuturesContractsFoundBySymbol() throws IOException {
        standIn = AppRunner.startStandIn();
        OrdersRepository repository = repository();

        // toBlocking().first() waits for the first emission and rethrows an error emission as a
        // RuntimeException.
        repository.loadExchangeInfo(false).toBlocking().first();

        ExchangeInfoItem spot = OrdersRepository.callGetExchangeInfoItem(repository, "BTC-USDT", "EXCHANGE");
        assertEquals("BTC", spot.getMarket());
        assertEquals("USDT", spot.getTradingMarket());
        // A symbol that has trading disabled gets no item at all, rather than an item marked as
        // disabled.
        assertNull("trading disabled", OrdersRepository.callGetExchangeInfoItem(repository, "LUNA-USDT", "EXCHANGE"));

        ExchangeInfoItem contract = OrdersRepository.callGetExchangeInfoItem(repository, "XBTUSDTM", "FUTURES");
        assertNotNull(contract);
        assertEquals("BTC", contract.getPrettyMarket());
        // A delta of 0 requires the contract size to be exact.
        assertEquals(0.001, contract.getContractSize(), 0);
        assertEquals(3, contract.getAllowedDecimals());
        assertEquals("FUTURES", contract.getTradingMode());
        assertNull(OrdersRepository.callGetExchangeInfoItem(repository, "XBTUSDTM", "EXCHANGE"));
    }

    @Test
    public void stepsWithoutADigitOneGiveTheirNumberOfDecimals() throws IOException {
        standIn = AppRunner.startStandIn();
        OrdersRepository repository = repository();

        repository.loadExchangeInfo(false).toBlocking().first();

        // These steps contain no digit 1, yet they still count their decimal places: 2 for the
        // spot price and for both futures values.
        assertEquals(2, OrdersRepository.callGetExchangeInfoItem(repository, "BCH-USDT", "EXCHANGE").getAllowedPriceDecimals());
        ExchangeInfoItem contract = OrdersRepository.callGetExchangeInfoItem(repository, "BCHUSDTM", "FUTURES");
        assertEquals(2, contract.getAllowedPriceDecimals());
        assertEquals(2, contract.getAllowedDecimals());
    }

    @Test
    public void loadWithTheExchangeDownEmitsTheConnectionError() throws IOException {
        // The server is started and stopped at once, so the load hits a closed connection. The
        // field is left unset for this test.
        AppRunner.startStandIn().stop();
        OrdersRepository repository = repository();

        Throwable error = null;
        try {
            repository.loadExchangeInfo(false).toBlocking().first();
        } catch (RuntimeException e) {
            // RxJava wraps checked exceptions such as IOException in a RuntimeException, so the
            // cause is unwrapped before it is tested.
            error = e.getCause() != null ? e.getCause() : e;
        }
        // On failure, the message shows the actual error, or "null" if the load emitted without
        // failing.
        assertTrue(String.valueOf(error), error instanceof IOException);
    }

    @Test
    public void aDatedContractIsTaggedWithItsExpiryDate() throws IOException {
        standIn = AppRunner.startStandIn();
        OrdersRepository repository = repository();

        repository.loadExchangeInfo(false).toBlocking().first();

        ExchangeInfoItem dated = OrdersRepository.callGetExchangeInfoItem(repository, "XBTMH27", "FUTURES");
        // The expected tag is formatted with the JVM's default locale and time zone. The test
        // therefore passes only if the repository formats the date the same way.
        assertEquals("(" + new SimpleDateFormat("MMM dd").format(new Date(1806048000000L)) + ")", dated.getMarketTag());
    }

    @Test
    public void sandboxModeLoadsSymbolsAndContractsFromTheSandboxPaths() throws IOException {
        standIn = AppRunner.startStandIn();
        // The flag is committed before the repository is fetched and loaded, so the load already
        // runs in sandbox mode.
        RuntimeEnvironment.getApplication().getSharedPreferences("api_keys", Context.MODE_PRIVATE).edit()
                .putBoolean("sandbox_mode", true).commit();
        OrdersRepository repository = repository();

        repository.loadExchangeInfo(false).toBlocking().first();

        assertNotNull(OrdersRepository.callGetExchangeInfoItem(repository, "BTC-USDT", "EXCHANGE"));
        assertNotNull(OrdersRepository.callGetExchangeInfoItem(repository, "XBTUSDTM", "FUTURES"));
    }

    @Test
    public void aSymbolsAnswerWithoutDataIsReportedAsAnError() throws IOException {
        // Builds a copy of AppRunner.DATA without the symbols entry and serves that copy instead.
        // deleteOnExit removes the temporary file when the JVM exits.
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(AppRunner.DATA.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        data.remove("symbols");
        File noSymbols = File.createTempFile("kucoin", ".json");
        noSymbols.deleteOnExit();
        Files.write(noSymbols.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        standIn = AppRunner.startStandIn(noSymbols);

        // The missing data comes back as a value whose second element is an error, not as an error
        // emission like the one in the connection test.
        Pair<?, GenericError> result = (Pair<?, GenericError>) repository().loadExchangeInfo(false).toBlocking().first();

        assertNotNull(result.second);
    }
}
