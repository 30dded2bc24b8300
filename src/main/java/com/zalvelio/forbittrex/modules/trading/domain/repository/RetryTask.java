/*
 * TimerTask that resubmits a rate-limited order: it calls the repository's backoff-level getter,
 * then reruns submitOrder with the original downstream subscriber.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import java.util.TimerTask;

class RetryTask extends TimerTask {

    final OrderResponseSubscriber responseHandler;

    RetryTask(OrderResponseSubscriber orderResponseSubscriber) {
        responseHandler = orderResponseSubscriber;
    }

    @Override
    public void run() {
        OrdersRepository.callGetBackoffLevel(responseHandler.submitter.repository);
        responseHandler.submitter.submitOrder(responseHandler.subscriber);
    }
}
