/*
 * Appends active spot or margin stop orders to the list started by SpotOpenOrdersSubscriber, sorts
 * it, and sends it to that parent's downstream subscriber. Each item gets a STOP-prefixed id,
 * currencies taken from its dashed symbol, and an amount read from its size or, failing that,
 * derived from its funds. A failed request still delivers the regular orders without an error.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OpenOrderResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCOpenOrdersResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCOrderDetailResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import rx.Subscriber;

class SpotStopOrdersSubscriber extends Subscriber {

    /**
     * Supplies the repository, trade type and downstream subscriber.
     */
    final SpotOpenOrdersSubscriber parent;
    /**
     * The parent's list of regular orders; stop orders are added to this same instance.
     */
    final ArrayList orders;

    SpotStopOrdersSubscriber(SpotOpenOrdersSubscriber parent, ArrayList orders) {
        this.parent = parent;
        this.orders = orders;
    }

    @Override
    public void onCompleted() {


    }

    @Override
    public void onError(Throwable e) {

        // The failure is not reported; the already-collected orders go out as a successful result.
        if (orders != null && !orders.isEmpty())
            Collections.sort(orders, parent.fetcher.repository.new OpenOrderComparator());
        parent.subscriber.onNext(new Pair<>(orders, null));
        parent.subscriber.onCompleted();
    }

    @Override
    public void onNext(Object o) {

        handleStopOrdersResponse((KUCOpenOrdersResponse) o);
    }

    public void handleStopOrdersResponse(KUCOpenOrdersResponse response) {

        // Without items, the parent's list is still sorted and emitted below.
        if (response != null && response.getData() != null && response.getData().getItems() != null) {
            for (KUCOrderDetailResponse.OrderDetailResponseObject currentItem : (ArrayList<KUCOrderDetailResponse.OrderDetailResponseObject>) response.getData().getItems()) {
                OpenOrderResponse order = new OpenOrderResponse();
                // The prefix keeps stop ids apart from regular ids in the merged list.
                order.setOrderId("STOP" + currentItem.getId());
                order.setClientOrderId("STOP" + currentItem.getClientOid());

                String baseCurrency = "";
                String quoteCurrency = "";
                // A symbol without exactly one dash leaves both currencies empty.
                if (currentItem.getSymbol() != null) {
                    String[] currencies = currentItem.getSymbol().split("-");
                    if (currencies.length == 2) {
                        baseCurrency = currencies[0];
                        quoteCurrency = currencies[1];
                    }
                }
                order.setExchangeInfo(parent.fetcher.repository.getExchangeItem(currentItem.getSymbol(), parent.tradeType));
                order.setBaseCurrency(baseCurrency.toUpperCase());
                order.setQuoteCurrency(quoteCurrency.toUpperCase());
                order.setSymbol(currentItem.getSymbol());
                order.setSide(currentItem.getSide());
                order.setCancelExist(currentItem.isCancelExist());

                double stopPrice = 0.0;
                if (currentItem.getStopPrice() != null && !currentItem.getStopPrice().isEmpty())
                    stopPrice = Double.valueOf(currentItem.getStopPrice());

                // An absent or empty price stays 0 on the stored order.
                double price = 0.0;
                if (currentItem.getPrice() != null && !currentItem.getPrice().isEmpty())
                    price = Double.valueOf(currentItem.getPrice());
                order.setPrice(price);

                double amount = 0.0;
                double funds = 0.0;
                // An order with a size uses it directly; otherwise the amount comes from funds
                // divided by the price.
                if (currentItem.getSize() != null && !currentItem.getSize().isEmpty()) {
                    amount = Double.valueOf(currentItem.getSize());
                } else {
                    // Funds-based order: derive the amount from the funds and the (stop) price
                    if (currentItem.getFunds() != null && !currentItem.getFunds().isEmpty())
                        funds = Double.valueOf(currentItem.getFunds());
                    // The fallback to the stop price happens after setPrice, so it affects only
                    // the amount; for example, funds 100, no price and stop price 25 give amount 4
                    // and a stored price of 0.
                    if (!(price > 0.0))
                        price = stopPrice;
                    // Margin flag, settle currency and total funds are set only for funds-based
                    // orders with a positive price and positive funds; otherwise the amount stays
                    // 0.
                    if (price > 0.0 && funds > 0.0) {
                        amount = funds / price;
                        order.setMarginOrder(true);
                        order.setSettleCurrency(quoteCurrency);
                        order.setTotalFunds(funds);
                    }
                }
                order.setAmount(amount);
                order.setRemaining(amount);

                String stopDirection = "";
                String orderType = "";
                // Direction and order type are filled only for a positive stop price.
                if (stopPrice > 0.0) {
                    // The trend defaults to loss; loss maps to <=, entry maps to >=, and anything
                    // else leaves the direction empty.
                    String trend = "loss";
                    if (currentItem.getStop() != null)
                        trend = currentItem.getStop();
                    boolean isMarket = (currentItem.getType() != null && currentItem.getType().equalsIgnoreCase("market")) ? true : false;
                    if (trend.equalsIgnoreCase("loss")) {
                        //Stop price fell
                        stopDirection = "<=";
                    } else if (trend.equalsIgnoreCase("entry")) {
                        //Stop price rose
                        stopDirection = ">=";
                    }
                    // Spot stop orders are labelled as stop-loss whatever their direction: market
                    // gives STOP_LOSS and any other type gives STOP_LOSS_LIMIT.
                    orderType = isMarket ? "STOP_LOSS" : "STOP_LOSS_LIMIT";
                    order.setOrderType(orderType);
                }
                order.setStopPrice(stopPrice);
                order.setStopDirection(stopDirection);
                // A createdAt parse failure leaves the time fields unset but keeps the order.
                try {
                    Double timestamp = Double.valueOf(currentItem.getCreatedAt());
                    Date date = new Date((long) timestamp.doubleValue());
                    order.setCreatedAtText(OrdersRepository.getTimestampFormat(parent.fetcher.repository).format(date));
                    order.setCreatedAtMillis((long) timestamp.doubleValue());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                order.setAccountType(parent.tradeType);
                orders.add(order);
            }
        }

        // Sorted with the repository's comparator before the single success emission.
        if (orders != null && !orders.isEmpty())
            Collections.sort(orders, parent.fetcher.repository.new OpenOrderComparator());
        parent.subscriber.onNext(new Pair<>(orders, null));
        parent.subscriber.onCompleted();
    }
}
