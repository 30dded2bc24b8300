/*
 * Adds the user's futures stop orders to the list started by FuturesOpenOrdersSubscriber and
 * delivers the combined, sorted list to that parent's downstream subscriber. It reads the parent's
 * repository, trade type and subscriber, and appends to the same ArrayList instance the parent
 * built. Each stop item is mapped like a regular futures order, with a STOP id prefix, the full
 * size as remaining, a trigger-type label, and an order type derived from the side and the trigger
 * direction. A failed stop-order request still delivers the regular orders, without an error.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OpenOrderResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCFuturesOpenOrdersResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import rx.Subscriber;

class FuturesStopOrdersSubscriber extends Subscriber {

    /**
     * Source of the repository, the trade type and the downstream subscriber used here.
     */
    final FuturesOpenOrdersSubscriber parent;
    /**
     * Regular orders collected by the parent; stop orders are appended in place before the list is
     * sorted and emitted.
     */
    final ArrayList orders;

    FuturesStopOrdersSubscriber(FuturesOpenOrdersSubscriber parent, ArrayList orders) {
        this.parent = parent;
        this.orders = orders;
    }

    @Override
    public void onCompleted() {


    }

    @Override
    public void onError(Throwable e) {

        // The error itself is dropped: the regular orders already collected are sorted and sent as
        // a successful Pair.
        if (orders != null && !orders.isEmpty())
            Collections.sort(orders, parent.fetcher.repository.new OpenOrderComparator());
        parent.subscriber.onNext(new Pair<>(orders, null));
        parent.subscriber.onCompleted();
    }

    @Override
    public void onNext(Object o) {

        // Assumes the stop-order endpoint decodes into the same response type as regular futures
        // orders; any other type throws ClassCastException.
        handleFuturesStopOrdersResponse((KUCFuturesOpenOrdersResponse) o);
    }

    public void handleFuturesStopOrdersResponse(KUCFuturesOpenOrdersResponse response) {

        // A missing response, data or item list skips the mapping but still emits the parent's
        // list below.
        if (response != null && response.getData() != null && response.getData().getItems() != null) {
            for (KUCFuturesOpenOrdersResponse.OrdersResponseObject currentItem : (ArrayList<KUCFuturesOpenOrdersResponse.OrdersResponseObject>) response.getData().getItems()) {
                OpenOrderResponse order = new OpenOrderResponse();

                // As with regular orders, stop items without FUTURES exchange info are left out.
                ExchangeInfoItem exchangeItem = OrdersRepository.findExchangeInfo(parent.fetcher.repository, currentItem.getSymbol(), "FUTURES");
                if (exchangeItem != null) {

                    long expireDate = exchangeItem.getExpireDate();
                    String valueCode = exchangeItem.getTradingMarket();
                    String priceCode = exchangeItem.getMarket();
                    String baseCurrency = parent.fetcher.repository.formatContractName(valueCode, priceCode, expireDate);
                    if (priceCode != null)
                        priceCode = priceCode.replace("XBT", "BTC");
                    if (valueCode != null)
                        valueCode = valueCode.replace("XBT", "BTC");
                    if (baseCurrency != null)
                        baseCurrency = baseCurrency.replace("XBT", "BTC");
                    order.setBaseCurrency(baseCurrency);
                    order.setQuoteCurrency(valueCode != null ? valueCode.toUpperCase() : null);
                    order.setSymbol(currentItem.getSymbol());
                    order.setExchangeInfo(parent.fetcher.repository.getExchangeItem(currentItem.getSymbol(), parent.tradeType));

                    // The STOP prefix keeps stop ids apart from regular order ids in the merged
                    // list; for example, id 42 becomes STOP42.
                    order.setOrderId("STOP" + currentItem.getId());
                    order.setClientOrderId("STOP" + currentItem.getClientOid());

                    double total = Double.valueOf(currentItem.getSize());
                    // No filled size is read for stop orders, so remaining is set to the full
                    // size.
                    order.setAmount(total);
                    order.setRemaining(total);

                    // An absent price stays 0. That makes inverse funds 0, and 0 is what
                    // convertQuantity receives for linear contracts.
                    double price = 0.0;
                    if (currentItem.getPrice() != null)
                        price = Double.valueOf(currentItem.getPrice());

                    order.setPrice(price);

                    //trigger type
                    String triggerType = currentItem.getStopPriceType();
                    // TP, MP and IP map to the localized last, mark and index price labels; an
                    // empty or other value leaves the trigger type unset.
                    if (triggerType != null && !triggerType.isEmpty()) {
                        if (triggerType.equalsIgnoreCase("TP"))
                            order.setTriggerType(OrdersRepository.getAppContext(parent.fetcher.repository).getString(R.string.trigger_type_last_title));
                        else if (triggerType.equalsIgnoreCase("MP"))
                            order.setTriggerType(OrdersRepository.getAppContext(parent.fetcher.repository).getString(R.string.trigger_type_mark_title));
                        else if (triggerType.equalsIgnoreCase("IP"))
                            order.setTriggerType(OrdersRepository.getAppContext(parent.fetcher.repository).getString(R.string.trigger_type_index_title));
                    }

                    // Funds, settle currency and scale follow the same inverse and linear rules as
                    // regular futures orders.
                    double totalFunds = 0.0;
                    if (exchangeItem.isInverse()) {
                        if (price > 0.0)
                            totalFunds = total / price;
                    } else {
                        //Linear Contracts
                        totalFunds = total * parent.fetcher.repository.convertQuantity(price, valueCode, priceCode, parent.tradeType);
                        priceCode = valueCode;
                    }

                    int settleScale = (priceCode != null && (priceCode.equalsIgnoreCase("USDT") || priceCode.equalsIgnoreCase("USD"))) ? 2 : 6;
                    order.setMarginOrder(true);
                    order.setTotalFunds(totalFunds);
                    order.setSettleCurrency(priceCode);
                    order.setScale(settleScale);

                    order.setSide(currentItem.getSide());
                    order.setCancelExist(currentItem.isCancelExist());

                    // Stop price, direction and order type stay 0, empty and unset unless a
                    // positive stop price is present.
                    double stopPrice = 0.0;
                    String stopDirection = "";
                    String orderType = "";
                    if (currentItem.getStopPrice() != null && !currentItem.getStopPrice().isEmpty()) {
                        stopPrice = Double.valueOf(currentItem.getStopPrice());
                        if (stopPrice > 0.0) {

                            // The side must be non-null here; buy is detected as a substring of
                            // the lower-cased side.
                            boolean isBuy = currentItem.getSide().toLowerCase().contains("buy");
                            // The trend defaults to down when the item has no stop field.
                            String trend = "down";
                            if (currentItem.getStop() != null)
                                trend = currentItem.getStop();
                            boolean isMarket = (currentItem.getType() != null && currentItem.getType().equalsIgnoreCase("market")) ? true : false;
                            // Down means the stop fires when the price falls to it (<=), up when
                            // it rises to it (>=); any other value leaves the direction empty.
                            if (trend.equalsIgnoreCase("down")) {
                                //Stop price fell
                                stopDirection = "<=";
                            } else if (trend.equalsIgnoreCase("up")) {
                                //Stop price rose
                                stopDirection = ">=";
                            }

                            // A type other than market, including null, adds the _LIMIT suffix to
                            // both candidates.
                            String triggerOrderType = "TAKE_PROFIT";
                            String stopOrderType = "STOP_LOSS";
                            if (!isMarket) {
                                stopOrderType += "_LIMIT";
                                triggerOrderType += "_LIMIT";
                            }

                            // A buy triggered downward or a sell triggered upward counts as
                            // take-profit; a buy triggered upward or a sell triggered downward
                            // counts as stop-loss. For example, a sell with stop down and type
                            // limit gives STOP_LOSS_LIMIT with <=.
                            if (isBuy) {
                                if (trend.equalsIgnoreCase("down")) {
                                    //Stop price fell
                                    orderType = triggerOrderType;
                                } else if (trend.equalsIgnoreCase("up")) {
                                    //Stop price rose
                                    orderType = stopOrderType;
                                }
                            } else {
                                if (trend.equalsIgnoreCase("down")) {
                                    //Stop price fell
                                    orderType = stopOrderType;
                                } else if (trend.equalsIgnoreCase("up")) {
                                    //Stop price rose
                                    orderType = triggerOrderType;
                                }
                            }
                            order.setOrderType(orderType);
                        }
                    }

                    // Set outside the check, so an item without a usable stop price gets 0 and an
                    // empty direction.
                    order.setStopPrice(stopPrice);
                    order.setStopDirection(stopDirection);
                    try {
                        // A parse failure leaves the created-at fields unset but still adds the
                        // order.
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
        }

        // The merged list is sorted with the repository's OpenOrderComparator; an empty list is
        // emitted as is, as a success.
        if (orders != null && !orders.isEmpty())
            Collections.sort(orders, parent.fetcher.repository.new OpenOrderComparator());
        parent.subscriber.onNext(new Pair<>(orders, null));
        parent.subscriber.onCompleted();
    }
}
