package com.zalvelio.forbittrex.modules.trading.domain.repository

import com.zalvelio.forbittrex.modules.common.domain.model.Resource
import com.zalvelio.forbittrex.modules.network.domain.ITradingService
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTOrderDetailItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOpenOrdersRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderDetailRequest
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Trading and order management: open orders and order details.
 * Delegates to [ITradingService].
 */
class TradingRepository(
    private val tradingService: ITradingService,
    private val appPreferences: AppPreferences
) {
    fun isDemoMode(): Boolean = appPreferences.getDemoTradingMode()

    /**
     * Loads both open-order sources in parallel and merges them into one list.
     * Returns the last failure if a request failed, else the merged list.
     */
    suspend fun fetchAllOpenOrdersMerged(request: KTOpenOrdersRequest): Resource<*> {
        val result = ArrayList<KTOrderDetailItem>()
        var failure: Resource<*>? = null
        // coroutineScope returns only after both requests finish. A thrown exception cancels the
        // other request and propagates.
        coroutineScope {
            val deferreds = ArrayList<Deferred<Resource<ArrayList<KTOrderDetailItem>>>>()
            deferreds.add(async { tradingService.fetchOpenOrders(request, isDemoMode()) })
            deferreds.add(async { tradingService.fetchOpenOrders2(request, isDemoMode()) })
            for (deferred in deferreds) {
                // Awaiting one by one keeps every change to result on this coroutine, so the
                // parallel requests never touch the list.
                val resource = deferred.await()
                if (resource is Resource.Success) {
                    result.addAll(resource.data)
                } else if (resource is Resource.Failure) {
                    // A later failure replaces an earlier one, so a failure from the second source
                    // wins.
                    failure = resource
                }
            }
            sortOrdersByDate(result)
        }
        // Any failure discards the orders gathered from the other source.
        return failure ?: Resource.Success(result)
    }

    /**
     * Loads the details of at most the first 10 [orders] in parallel and adds them to [result].
     * Returns the last failure or null.
     */
    suspend fun loadOrderDetailsForOrders(
        orders: ArrayList<KTOrderDetailItem>,
        result: ArrayList<KTOrderDetailItem>,
        openOrdersRequest: KTOpenOrdersRequest
    ): Resource<*>? {
        var failure: Resource<*>? = null
        coroutineScope {
            val deferreds = ArrayList<Deferred<Resource<ArrayList<KTOrderDetailItem>>>>()
            var count = 0
            for (orderDetail in orders) {
                val detailRequest = KTOrderDetailRequest(orderDetail)
                detailRequest.apiKeys = openOrdersRequest.apiKeys
                deferreds.add(async { tradingService.fetchOrderDetail(detailRequest, isDemoMode()) })
                // The counter rises after each launch, so at most 10 detail requests start and the
                // remaining orders get no details. An empty list starts none and returns null.
                if (++count >= 10) {
                    break
                }
            }
            for (deferred in deferreds) {
                val resource = deferred.await()
                if (resource is Resource.Success) {
                    result.addAll(resource.data)
                } else if (resource is Resource.Failure) {
                    // Results are awaited in launch order, so a later failure replaces an earlier
                    // one. Successful results are still added to result even when null is not
                    // returned.
                    failure = resource
                }
            }
        }
        return failure
    }

    /**
     * Launches the orders query, the futures open-orders query and the merged open-orders load
     * in parallel; returns their resources in that order.
     */
    suspend fun fetchOrdersAndOpenOrdersInParallel(
        request: KTOpenOrdersRequest
    ): List<Resource<*>> = coroutineScope {
        // awaitAll keeps the launch order, which callers rely on to index the results.
        listOf(
            async { tradingService.fetchOrders(request, isDemoMode()) },
            async { tradingService.fetchFuturesOpenOrders(request, isDemoMode()) },
            async { fetchAllOpenOrdersMerged(request) }
        ).awaitAll()
    }

    /** Orders the merged open orders, newest first. */
    private fun sortOrdersByDate(orders: ArrayList<KTOrderDetailItem>) {
        orders.sortByDescending { it.createdAt }
    }
}
