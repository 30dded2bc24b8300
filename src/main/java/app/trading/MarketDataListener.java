/*
 * Declares a very large contract whose methods deliver prices, depth, order book and order detail
 * objects, chart ticker items, exchange info, trade results and raw ArrayList or HashMap batches.
 * Every method is implicitly public and abstract. All of them return void except isBusy, which
 * returns a boolean, and getKeyCount, which returns an int. Many signatures are identical to
 * methods in the other listener interfaces, so a class implementing several of them supplies one
 * body that serves each matching method.
 */
package app.trading;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerTradeResult;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ChartHistoryTickerItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OrderBookResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OrderDetailResponse;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The interface declares no default methods, so adding a method here is a compile error in every
 * implementing class until that class gives it a body.
 */
public interface MarketDataListener {
    void onMarketStart();
    void onMarketReset();
    void onBidChanged(double price);
    void onDepthChanged(double qty, int history);
    void onMarketPause();
    void onMarketResume();
    /**
     * onTradeTick, onEntryTick and onFillTick take the same (double, int, boolean, String)
     * parameter list, so a call can be moved from one to another without a compile error; only the
     * method name decides which body runs.
     */
    void onTradeTick(double price, int qty, boolean window, String lastSymbol);
    void onMarketSymbol(String sym);
    void onBalance(String chartSymbol);
    void onBookUpdate();
    /**
     * A raw HashMap, so the key and value types are not checked at compile time.
     */
    void onMarketMap(HashMap counts);
    void onMarketPage(ArrayList items, int length);
    void onMarketRatio(float ratio);
    void onCancel();
    void onClear();
    void onMarketLabel(String label);
    void onMarketClose();
    void onMarketState(String value);
    void onMarketTriple(String symbol, String interval, String message);
    void onDepthReset();
    void onDepthPage(ArrayList items, int length);
    void onEnd();
    void onEndAll();
    void onVolumeChanged(double volume, String s);
    void onEnable();
    void onFirst();
    void onFetch();
    void onFreeze();
    void onGroup(String title);
    void onGapDetected();
    void onGapChanged(boolean open);
    void onGrow();
    /**
     * Has the same parameter list as onSnapshotBatch. The three trailing strings are positional,
     * so passing message and message1 in the wrong order still compiles.
     */
    void onHistoryBatch(ArrayList values, int length, String message, String message1, String title);
    void onHistoryStart();
    void onHalt();
    void onIdle();
    void onIndex();
    void onInvalidate();
    void onInitChanged(boolean open);
    void onInterval(String interval);
    void onInterrupt();
    void onJoin();
    /**
     * Two lists followed by a boolean; which list is which is fixed only by position.
     */
    void onJoinedLists(ArrayList second, ArrayList items, boolean second1);
    void onJobName(String value);
    void onJobState(String message);
    void onKeyChanged();
    /**
     * Two lists, two strings and two ints. Passing length and width in the wrong order compiles
     * without complaint.
     */
    void onKlineBatch(ArrayList second, ArrayList items, String message, String symbol, int length, int width);
    void onKlineStep(double rowHeight, int width);
    /**
     * Unlike the ArrayList parameters, this String array has an element type that the compiler
     * checks.
     */
    void onLevels(int width, String[] symbol);
    void onLastPrice(double price);
    void onMarketName(String title);
    void onMarketFlag(boolean open);
    void onMarketOpen();
    void onMarketIdle();
    void onMarketTick();
    void onNext();
    void onNoData();
    void onOrderBook(OrderBookResponse book);
    void onNewSession();
    void onNotify();
    void onNodeChanged();
    void onNamedFlags(String title, boolean open, boolean max);
    void onListUpdated(ArrayList items, String highlight);
    void onOpen();
    void onOutOfRange();
    void onOverflow();
    void onOrderFilled();
    void onOutput(String trimmed);
    void onOpenPrice(double open);
    void onPageChanged(int page);
    void onPause();
    void onPriceTick();
    void onPromote();
    void onPartial();
    void onQueueEmpty();
    void onQuoteUpdate();
    void onOrderDetail(OrderDetailResponse order, boolean message);
    void onQueueChanged();
    void onRename(String title);
    void onRangeReset();
    void onRecover();
    void onRelease();
    void onRefreshAll();
    void onRegion(String title);
    void onSnapshotBatch(ArrayList values, int length, String message, String message1, String title);
    void onSnapshotFlag(boolean open);
    void onTick();
    void onTickerText(String value);
    void onTotalPrice(double entry);
    void onUnlockAll();
    void onUpdateText(String value);
    void onUserChanged();
    void onUnitPrice(double entry, String s);
    void onUpgrade();
    void onUnavailable();
    void onValidate();
    void onVersion(int id);
    void onWeightChanged(double weight);
    void onWindowChanged(double window);
    /**
     * Takes nine positional arguments: two doubles, five strings and two booleans. Any reordering
     * among values of the same type compiles silently, so call sites must match this exact order.
     */
    void onBookSnapshot(double entry, double index, String sym, String base, String message, String message1, String lastSymbol, boolean open, boolean value);
    void onWatch(String sym);
    void onWatchPair(String sym, String key);
    void onXStart();
    void onXEnd();
    void onYield();
    void onYFlag(boolean open);
    void onYToggle(boolean open);
    void onZoomIn();
    void onZoomOut();
    void onAnchor();
    void onAlert();
    void onAlertClear();
    void onBidList(ArrayList values);
    void onBuffer();
    void onBuildDone();
    void onBlock();
    void onBurst();
    void onDataPage(ArrayList items, int length);
    void onDataAvailable();
    /**
     * Matches onError(String) in the other listener interfaces, so one implementation covers all
     * of them in a class that implements several.
     */
    void onError(String msg);
    void onEmit();
    void onExpire();
    /**
     * Four raw lists; only their position tells them apart.
     */
    void onFourLists(ArrayList values, ArrayList second, ArrayList items, ArrayList third);
    void onEnableAll();
    void onEntryTick(double price, int qty, boolean window, String lastSymbol);
    void onFillTick(double profit, int width, boolean window, String lastSymbol);
    void onFlagged();
    void onFeed(String message);
    void onFeedState(String message);
    /**
     * The two ChartHistoryTickerItem arguments share a type, so their order (last before current)
     * is enforced only by position.
     */
    void onChartPair(int index, ChartHistoryTickerItem last, ChartHistoryTickerItem current);
    void onGraphReady();
    void onGraphLabels(String title, String message, String message1);
    void onGlobalChange();
    void onGoLive();
    /**
     * One of only two methods here that return a value; its signature matches isBusy in several
     * other listener interfaces.
     */
    boolean isBusy();
    void onHighPrice(double high);
    void onHold();
    void onHeartbeat();
    void onHandshake();
    void onAskList(ArrayList values);
    void onIdleTick();
    void onLowPrice(double low);
    void onInitDone();
    void onIgnore();
    void onJournal(String message, ArrayList items);
    void onJournalEntry(String message, String title, int type, boolean open, boolean max);
    void onJoined();
    void onJumpTo(double low, String title);
    void onJitter(double rowHeight);
    void onKey(String symbol);
    /**
     * The only method in this interface that returns an int.
     */
    int getKeyCount();
    void onKickOff();
    void onKeepAlive();
    void onKillSwitch();
    void onKeyState(String message);
    void onLoadDone();
    void onLedgerPage(ArrayList items, int length);
    void onLock();
    void onLayoutFlag(boolean open);
    void onLayout();
    void onMerged();
    void onMessageText(String value);
    void onMute();
    void onMinuteTick();
    void onModeChanged(boolean open);
    /**
     * Has the same signature as ExchangeInfoListener.onExchangeInfo, so a class implementing both
     * interfaces provides a single body for both.
     */
    void onExchangeInfo(String baseAsset, String quoteAsset, ExchangeInfoItem item);
    void onNewOrder();
    void onNoOp();
    void onOneShot();
    void onOffline();
    void onOrderStart();
    void onOrderEnd();
    void onOnline();
    void onOrderBlock();
    void onPing();
    void onPurge();
    void onPoll();
    void onPlaced();
    void onPriceLabel(double percentage, String s);
    void onPaused();
    void onQuit();
    void onQuoteReady();
    void onReset();
    void onRecordBatch(ArrayList values, String title, boolean open);
    void onRecordList(ArrayList values, String message);
    /**
     * A separate method from onRecover; a class needs a body for each, and calling one never runs
     * the other.
     */
    void onRecover2();
    void onRoute(String value);
    void onRetryAll();
    void onRestart();
    void onRunning();
    void onProgress(int progress);
    void onStatus(String message);
    void onStreamStart();
    void onStreamEnd();
    void onSymbol(String sym);
    /**
     * Distinct from onTick, and each needs its own body.
     */
    void onTick2();
    void onTimeout();
    void onTrigger();
    void onTrimmed();
    void onExchangeDetail(ExchangeInfoItem info, String channel, String side);
    void onTradingFlag(boolean open);
    /**
     * Shares its signature with onTradeResult in the order and position listener interfaces.
     */
    void onTradeResult(BrokerTradeResult result);
    void onUpdateAll();
    void onUnhalt();
    /**
     * Distinct from onUnavailable, and each needs its own body.
     */
    void onUnavailable2();
    void onUpdated();
    void onFinished();
    void onValueBatch(ArrayList items, String highlight, boolean open);
    void onVerified();
    void onVisibleChanged();
    void onVoid();
    void onVersionChanged();
    void onValues(ArrayList items);
    void onWindowPage(ArrayList items, int length);
    void onWindowFlag(ArrayList items, boolean open);
    void onWait();
    void onWindowLabel(String message);
    void onWindowSize(double rowHeight);
    void onWakeUp();
    /**
     * Takes the same OrderDetailResponse as onOrderDetail but with a String instead of a boolean,
     * so the two are separate methods rather than overloads of one name.
     */
    void onOrderNote(OrderDetailResponse order, String message);
    void onXChanged();
    void onXReset();
    void onXSync();
    void onYStart();
    void onYEnd();
    void onYSync();
    void onYChanged(boolean open);
    void onZonePair(String value, String value1);
    void onZoneReset();
    void onZoneIndex(int index);
    void onZoneEnd();
    void onZoneStart();
}
