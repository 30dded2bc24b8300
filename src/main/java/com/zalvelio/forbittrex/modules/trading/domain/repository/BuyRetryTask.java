/*
 * Timer task that resubmits a rate-limited buy order through the same order submitter. It reuses
 * the caller's subscriber, so the retried attempt reports its outcome there.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import java.util.TimerTask;

class BuyRetryTask extends TimerTask {
    final BuyOrderSubscriber buyOrderSubscriber;
    BuyRetryTask(BuyOrderSubscriber buyOrderSubscriber) {
        this.buyOrderSubscriber = buyOrderSubscriber;
    }

    @Override
    public void run() {
        OrdersRepository.getFailureLevel(buyOrderSubscriber.orderSubmitter.repository);
        buyOrderSubscriber.orderSubmitter.submitOrder(buyOrderSubscriber.subscriber);
    }
}
