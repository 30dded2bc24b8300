/*
 * Timer task that resubmits a sell order through the placement's order submitter. It reuses the
 * caller's subscriber, so the retried attempt reports its outcome there.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import java.util.TimerTask;

class SellRetryTask extends TimerTask {
    final SellOrderPlacement sellOrderPlacement;
    SellRetryTask(SellOrderPlacement sellOrderPlacement) {
        this.sellOrderPlacement = sellOrderPlacement;
    }

    @Override
    public void run() {
        OrdersRepository.getFailureLevel(sellOrderPlacement.orderSubmitter.repository);
        sellOrderPlacement.orderSubmitter.submitOrder(sellOrderPlacement.subscriber);
    }
}
