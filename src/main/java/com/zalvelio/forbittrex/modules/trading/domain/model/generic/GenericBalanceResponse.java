/*
 * Holds a wallet's per-currency balances together with stored totals and display settings, and
 * values the wallet by pricing each balance through LastTradeRegistry. calculateWalletTotal picks
 * one amount per item according to walletType, multiplies it by the latest price for that currency
 * in tradingMode, and sums the results. getConvertedTotal and getWalletTotalDisplay build on that
 * live sum, whereas getSelectedTotal returns the stored totalValue or totalFiatValue. balances
 * must be set before any total is calculated.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

import com.google.gson.annotations.SerializedName;
import com.zalvelio.forbittrex.modules.currencies.domain.repository.CurrenciesRepository;

import java.util.ArrayList;
import java.util.Iterator;

import util.LastTradeRegistry;
import util.LongFormat;
import util.RequestContext;

public class GenericBalanceResponse
{
    /**
     * Filled by Gson from the "balances" JSON key. It stays null until then, and the calculation
     * methods iterate it without a null check.
     */
    @SerializedName("balances")
    private ArrayList<CurrencyBalanceItem> balances;
    private double totalValue = 0;
    private double totalFiatValue = 0;
    private String walletTotalCurrency = "";
    private String fiatSymbol = "";
    private boolean optionsAvailable = false;
    private String selectedWalletTotalCurrency = "";
    private String tradingMode = "EXCHANGE";
    private String totalInstrumentId;
    /**
     * Defaults to BALANCE_WALLET; it decides which amount of each item calculateWalletTotal sums.
     */
    private RequestContext.WalletType walletType = RequestContext.WalletType.BALANCE_WALLET;

    public ArrayList getBalances() {
        return balances;
    }

    /**
     * Recomputes the wallet total from current prices on every call and scales it by the fiat rate
     * of the CurrenciesRepository singleton.
     */
    public double getConvertedTotal() {
        return LongFormat.multiply(calculateWalletTotal(), CurrenciesRepository.getInstance().getFiatRate());
    }

    public String getFiatSymbol() {
        return fiatSymbol;
    }

    public String getSelectedWalletTotalCurrency() {
        return selectedWalletTotalCurrency;
    }

    /**
     * Chooses between the two stored totals by whether the selected currency is fiat. Neither is
     * recomputed here, so they are whatever setTotalValue and setTotalFiatValue last set.
     */
    public double getSelectedTotal() {
        return LongFormat.isFiatCurrency(this.selectedWalletTotalCurrency) ? this.totalFiatValue : this.totalValue;
    }

    public String getTotalInstrumentId() {
        return totalInstrumentId;
    }

    public double getTotalValue() {
        return this.totalValue;
    }

    /**
     * Each item's chosen amount is priced in its own currency for tradingMode. For example, under
     * BALANCE_WALLET an item with balance 2 priced 100 and trading-market balance 1 priced 50 adds
     * 2 × 100 + 1 × 50 = 250. An empty list gives 0.
     */
    public double calculateWalletTotal() {
        double total = 0;
        switch (walletType) {
            case AVAILABLE_WALLET:
                Iterator<CurrencyBalanceItem> it = balances.iterator();
                while (it.hasNext()) {
                    CurrencyBalanceItem item = it.next();
                    total += LongFormat.multiply(item.getAvailable(), LastTradeRegistry.Companion.getPrice(item.getCurrency(), tradingMode));
                }
                break;
            case BALANCE_WALLET:
                Iterator<CurrencyBalanceItem> it2 = balances.iterator();
                while (it2.hasNext()) {
                    CurrencyBalanceItem item = it2.next();
                    total += LongFormat.multiply(item.getBalance(), LastTradeRegistry.Companion.getPrice(item.getCurrency(), tradingMode));
                    // Only a positive trading-market balance is added, and it is priced with the
                    // trading market's price rather than the currency's.
                    if (item.getTradingMarketBalance() > 0) {
                        total += LongFormat.multiply(item.getTradingMarketBalance(), LastTradeRegistry.Companion.getPrice(item.getTradingMarket(), tradingMode));
                    }
                }
                break;
            case TRADE_WALLET:
                Iterator<CurrencyBalanceItem> it3 = balances.iterator();
                while (it3.hasNext()) {
                    CurrencyBalanceItem item = it3.next();
                    total += LongFormat.multiply(item.getPositionMargin(), LastTradeRegistry.Companion.getPrice(item.getCurrency(), tradingMode));
                }
                break;
            case UPNL_WALLET:
                Iterator<CurrencyBalanceItem> it4 = balances.iterator();
                while (it4.hasNext()) {
                    CurrencyBalanceItem item = it4.next();
                    total += LongFormat.multiply(item.getUnrealizedPNL(), LastTradeRegistry.Companion.getPrice(item.getCurrency(), tradingMode));
                }
                break;
            case WITHDRAWABLE_WALLET:
                Iterator<CurrencyBalanceItem> it5 = balances.iterator();
                while (it5.hasNext()) {
                    CurrencyBalanceItem item = it5.next();
                    total += LongFormat.multiply(item.getAvailableWithdraw(), LastTradeRegistry.Companion.getPrice(item.getCurrency(), tradingMode));
                }
            // WITHDRAWABLE_WALLET has no break and falls through to here, returning the sum it
            // just built. A type with no case of its own returns 0.
            default:
                return total;
        }
        return total;
    }

    public String getWalletTotalCurrency() {
        return walletTotalCurrency;
    }

    /**
     * Only "BTC" (in any case) converts. The live total is divided by the BTC price for
     * tradingMode, so a total of 30000 with a price of 60000 gives 0.5. Any other selected
     * currency returns the total unchanged.
     */
    public double getWalletTotalDisplay() {
        double displayTotal = 0;
        double walletTotal = calculateWalletTotal();
        if (selectedWalletTotalCurrency.equalsIgnoreCase("BTC")) {
            double btcTotal = LongFormat.divide(walletTotal, LastTradeRegistry.Companion.getBtcPrice(tradingMode, true));
            if (btcTotal != 0) {
                displayTotal = btcTotal;
            }
        } else {
            displayTotal = walletTotal;
        }

        return displayTotal;
    }

    public RequestContext.WalletType getWalletType() {
        return walletType;
    }

    public boolean isOptionsAvailable() {
        return optionsAvailable;
    }

    public void setBalances(ArrayList balances) {
        this.balances = balances;
    }

    public void setFiatSymbol(String fiatSymbol) {
        this.fiatSymbol = fiatSymbol;
    }

    public void setOptionsAvailable(boolean optionsAvailable) {
        this.optionsAvailable = optionsAvailable;
    }

    public void setSelectedWalletTotalCurrency(String selectedWalletTotalCurrency) {
        this.selectedWalletTotalCurrency = selectedWalletTotalCurrency;
    }

    public void setTotalFiatValue(double totalFiatValue) {
        this.totalFiatValue = totalFiatValue;
    }

    public void setTotalValue(double totalValue) {
        this.totalValue = totalValue;
    }

    public void setWalletTotalCurrency(String walletTotalCurrency) {
        this.walletTotalCurrency = walletTotalCurrency;
    }

    public void setWalletType(RequestContext.WalletType walletType) {
        this.walletType = walletType;
    }
}
