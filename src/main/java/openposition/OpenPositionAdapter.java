/*
 * A RecyclerView adapter that shows open leveraged trading positions, one row per position. Each
 * row shows the side and size, cross or isolated leverage, the market title and icon, and PnL,
 * ROE, value and margin in the margin asset plus a fiat conversion. It also draws a three-point
 * price bar (liquidation, entry, last), an open-orders caption and a small price chart.
 * onBindViewHolder fills a row and calls bindOrdersSection and bindChart; both end in
 * bindLimitLines, which redraws the order and price lines on the chart. bindPositionDetails
 * recomputes only the figures and the price bar on a given holder. Every user action is forwarded
 * to the OpenPositionListener passed to setListener and is dropped while that listener is null.
 */
package openposition;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.andrognito.patternlockview.utils.ResourceUtils;
import com.bumptech.glide.Glide;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.Utils;
import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.currencies.domain.repository.CurrenciesRepository;
import com.zalvelio.forbittrex.modules.main.presentation.ui.activity.MainRDActivity;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ChartHistoryTickerItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OpenOrderResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OpenPositionResponse;

import app.cache.ApiKeyProvider;
import app.cache.UserSession;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import util.LongFormat;
import util.RequestContext;

public class OpenPositionAdapter extends BaseOpenPositionAdapter {
    private Context context;
    /**
     * Raw list that holds OpenPositionResponse objects. onBindViewHolder casts each element, so
     * any other element type fails at bind time. The constructor assigns it and nothing here
     * replaces it, so it is never null.
     */
    private ArrayList items;
    private OpenPositionListener listener;
    /**
     * Chooses the compact row layout. It also hides the market tag, the mark price and the orders
     * section, and leaves the mark price text unset.
     */
    private boolean reduced;
    /**
     * When false, the close-options buttons are hidden instead of wired. The close-now button is
     * wired either way.
     */
    private boolean actionsEnabled;

    /**
     * Millisecond timestamp pattern with no zone part. It uses the default locale and time zone.
     * SimpleDateFormat instances are not thread-safe, so these fields belong to the UI thread.
     */
    private SimpleDateFormat utcDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
    private SimpleDateFormat shortDateFormat = new SimpleDateFormat("dd-MM-yy HH:mm:ss");

    /**
     * All three formats take their separators from RequestContext.instance.locale as it stands
     * when the adapter is built. Their rounding and patterns are set in the constructor.
     */
    DecimalFormat priceFormat = (DecimalFormat) NumberFormat.getNumberInstance(RequestContext.instance.locale);
    DecimalFormat ratioFormat = (DecimalFormat) NumberFormat.getNumberInstance(RequestContext.instance.locale);
    DecimalFormat leverageFormat = (DecimalFormat) NumberFormat.getNumberInstance(RequestContext.instance.locale);

    /**
     * Copies the caller's list, so later changes to that list do not reach the adapter until
     * setItems is called. A null list gives an empty adapter.
     */
    public OpenPositionAdapter(Context context, ArrayList<OpenPositionResponse> items, boolean reducedLayout, boolean editable) {
        this.context = context;
        this.items = new ArrayList<OpenPositionResponse>();
        if (items != null) this.items.addAll(items);
        this.reduced = reducedLayout;
        this.actionsEnabled = editable;
        // Up to ten fraction digits, trailing zeros dropped, ties rounded toward zero.
        priceFormat.setRoundingMode(RoundingMode.HALF_DOWN);
        priceFormat.applyPattern("########.##########");
        // Exactly two decimals, truncated, so 1.239 becomes "1.23" and -1.239 becomes "-1.23".
        ratioFormat.setRoundingMode(RoundingMode.DOWN);
        ratioFormat.applyPattern("0.00");
        // Up to two decimals, truncated, with trailing zeros dropped: 10.00 gives "10" and 2.50
        // gives "2.5".
        leverageFormat.setRoundingMode(RoundingMode.DOWN);
        leverageFormat.applyPattern("0.##");
    }

    @Override
    public void clearItems() {
        // Empties the list without notifying the RecyclerView, so rows already on screen stay
        // until something else triggers a refresh.
        this.items.clear();
    }

    @Override
    public void setItems(ArrayList itemList) {
        // items is set in the constructor and never reassigned, so this guard passes. A null
        // itemList leaves the adapter empty and still notifies, so the rows disappear.
        if (this.items != null) {
            this.items.clear();
            if (itemList != null) this.items.addAll(itemList);
            notifyDataSetChanged();
        }
    }

    @Override
    public void setListener(OpenPositionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // The null check cannot trigger for the reasons above. The count is the size of the
        // adapter's own copy.
        return items != null ? items.size() : 0;
    }

    @Override
    public PositionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Both layouts are inflated without attaching to the parent, because the RecyclerView
        // attaches row views itself. Any view used unconditionally in onBindViewHolder must exist
        // in both layouts.
        View itemView = reduced ? LayoutInflater.from(parent.getContext()).inflate(R.layout.open_position_reduced_rd_v8_row, parent, false) :
                LayoutInflater.from(parent.getContext()).inflate(R.layout.open_position_rd_v8_row, parent, false);

        return new PositionViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The cast holds because onCreateViewHolder only ever creates PositionViewHolder.
        PositionViewHolder viewHolder = (PositionViewHolder)holder;

        final OpenPositionResponse response = (OpenPositionResponse) items.get(position);

        ExchangeInfoItem exchangeInfo = response.getInfoItem();
        // The fiat symbol is read on every bind, so a changed fiat setting shows on the next bind
        // without rebuilding the adapter.
        String fiatSymbol = ApiKeyProvider.getInstance(context).getFiatSymbol();

        double lastPrice = response.getLastPrice();

        double quantity = response.getQuantity();
        // The size is shown unsigned and the sign is added from the side below. A short quantity
        // of -3 therefore shows as "-3", and a long of 3 shows as "+3".
        quantity = Math.abs(quantity);

        // Up to ten fraction digits with trailing zeros dropped, so 1.5000 shows as "1.5".
        DecimalFormat df = new DecimalFormat("#.##########");
        String quantityString = df.format(quantity);

        boolean isBuy = response.isBuy();

        // Long and short rows differ in label text, pill background, size sign and size colour.
        // Each branch sets all four, so a recycled row never keeps the other side's look.
        if (isBuy) {
            viewHolder.typeLabel.setText(context.getString(R.string.long_title).toUpperCase());
            viewHolder.typeLabel.setBackground(ContextCompat.getDrawable(context, R.drawable.rounded_positive_button));
            viewHolder.sizeValue.setText("+" + quantityString);
            viewHolder.sizeValue.setTextColor(LongFormat.getThemeColor(context, R.attr.positiveGreen));
        } else {
            viewHolder.typeLabel.setText(context.getString(R.string.short_title).toUpperCase());
            viewHolder.typeLabel.setBackground(ContextCompat.getDrawable(context, R.drawable.rounded_negative_button));
            viewHolder.sizeValue.setText("-" + quantityString);
            viewHolder.sizeValue.setTextColor(LongFormat.getThemeColor(context, R.attr.negativeRed));
        }

        // Cross margin shows a fixed caption. Isolated margin shows the numeric leverage followed
        // by "x".
        boolean isCrossed = !response.isIsolated();
        String leverageCaption = "";
        if (isCrossed) {
            leverageCaption = context.getString(R.string.cross);
        } else {
            // The double is converted exactly, rounded to two places, then formatted truncating
            // and without trailing zeros. A leverage of 10 shows as "10x" and 2.5 as "2.5x".
            BigDecimal leverage = new BigDecimal(response.getLeverage());
            leverage = leverage.setScale(2, RoundingMode.HALF_DOWN);
            leverageCaption = leverageFormat.format(leverage) + "x";
        }

        viewHolder.leverageButton.setText(leverageCaption);
        // The leverage caption is shown as plain text, with the button background removed on every
        // bind.
        viewHolder.leverageButton.setBackground(null);

        // The recycled view still holds the previous row's listener: it is cleared before this
        // row's state is set, so setting the state fires no listener.
        viewHolder.autoMarginValue.setOnCheckedChangeListener(null);
        viewHolder.autoMarginValue.setChecked(response.isAutoDepositMargin());

        viewHolder.autoMarginValue.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (listener != null) {
                    response.setAutoDepositMargin(isChecked);
                    listener.onAutoMarginChanged(response);
                }
            }
        });

        if (context instanceof MainRDActivity) {
            viewHolder.leverageView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.leverageView.setVisibility(View.VISIBLE);
        }

        // With no exchange info or no coin icon the key is empty, and the icon URL helper gets an
        // empty key.
        String BaseAssetIcon = exchangeInfo != null && exchangeInfo.getCoinIcon() != null ? exchangeInfo.getCoinIcon() : "";
        // On themes that want white icons, the EUR and USD keys are swapped for their white
        // variants before the URL is built. The match ignores case.
        if (BaseAssetIcon.equalsIgnoreCase("EUR") && UserSession.getInstance(context).useWhiteIcons()) BaseAssetIcon = "eur_w";
        else if (BaseAssetIcon.equalsIgnoreCase("USD") && UserSession.getInstance(context).useWhiteIcons()) BaseAssetIcon = "usd_w";

        String iconUrl = LongFormat.getAssetIconUrl(BaseAssetIcon, context);
        // A null or empty URL hides the icon view entirely, so the title moves over. Otherwise
        // Glide loads the image asynchronously into the recycled ImageView.
        if (iconUrl != null && !iconUrl.isEmpty()) {
            Glide.with(context).load(iconUrl).into(viewHolder.marketIcon);
            viewHolder.marketIcon.setVisibility(View.VISIBLE);
        } else {
            viewHolder.marketIcon.setVisibility(View.GONE);
        }

        String baseAssetTitle = "";
        String tradingMarket = "";
        String marketTag = "";

        // Without exchange info, titles come from the response itself. getSymbol() must then be
        // non-null, and no market tag is shown.
        if (exchangeInfo != null) {
            tradingMarket = exchangeInfo.getTradingMarket();
            baseAssetTitle = exchangeInfo.getDisplayMarket();
            marketTag = exchangeInfo.getMarketTag();
        } else {
            tradingMarket = response.getTradingMarket();
            baseAssetTitle = response.getSymbol().toUpperCase();
            marketTag = "";
        }

        // A non-empty trading market is shown after the title with a slash, so "ABC" becomes
        // "/ABC". Empty or null stays as it is.
        if (tradingMarket != null && !tradingMarket.isEmpty()) {
            tradingMarket = "/" + tradingMarket;
        }

        viewHolder.marketTitle.setText(baseAssetTitle);
        viewHolder.tradingMarketTitle.setText(tradingMarket);

        // The compact layout never shows the tag. The full layout shows it only when the tag is
        // non-empty.
        if (reduced) {
            viewHolder.marketTag.setVisibility(View.GONE);
        } else {
            if (marketTag != null && !marketTag.isEmpty()) {
                viewHolder.marketTag.setText(marketTag);
                viewHolder.marketTag.setVisibility(View.VISIBLE);
            } else {
                viewHolder.marketTag.setVisibility(View.GONE);
            }
        }

        // The market's display symbol is appended to every price on the row with a leading space.
        // Without exchange info prices carry no suffix.
        String tradingMarketSymbol = (exchangeInfo != null && exchangeInfo.getTradingMarketPrettySymbol() != null) ? exchangeInfo.getTradingMarketPrettySymbol() : "";
        if (tradingMarketSymbol != null && !tradingMarketSymbol.isEmpty()) {
            tradingMarketSymbol = " " + tradingMarketSymbol;
        }

        CurrenciesRepository repo = CurrenciesRepository.getInstance(context);
        // A single rate, of the margin asset in the user's fiat currency, is read per bind and
        // applied to all four fiat amounts, as value * FX. A rate of 0 or less blanks every fiat
        // line instead of showing 0.
        double FX = repo.getExchangeRate(response.getMarginMarket(), fiatSymbol);

        // A fresh format per bind. Its fraction digits depend on the margin asset and it
        // truncates. With BTC, 0.12345678 shows as "0.123456"; with any unlisted asset, 1.239
        // shows as "1.23".
        DecimalFormat numberFormat = (DecimalFormat) NumberFormat.getNumberInstance(RequestContext.instance.locale);
        numberFormat.setRoundingMode(RoundingMode.DOWN);
        String asset = response.getMarginMarket();
        String assetTitle = LongFormat.getAssetDisplayName(asset);

        // getMarginMarket() must be non-null here, since it is compared directly. The same asset
        // is used for the FX lookup and the display name.
        if (asset.equalsIgnoreCase("BTC")) {
            numberFormat.applyPattern("0.00####");
        } else if (asset.equalsIgnoreCase("ETH")) {
            numberFormat.applyPattern("0.00##");
        } else if (asset.equalsIgnoreCase("BCH")) {
            numberFormat.applyPattern("0.00##");
        } else {
            numberFormat.applyPattern("0.00");
        }

        // Price decimals come from the market. Without exchange info eight are used, and the same
        // number is passed as both minimum and maximum, so prices show exactly that many decimals.
        int decimalPlaces = exchangeInfo != null ? exchangeInfo.getAllowedPriceDecimals() : 8;

        double unrealizedPnL = response.getUnrealisedPnl();
        String unrealizedPnLString = numberFormat.format(unrealizedPnL) + " " + assetTitle;

        // The text colour follows the sign: green above zero, red below, the theme's primary text
        // colour at exactly zero. The same rule is used for ROE and realised PnL.
        if (unrealizedPnL > 0) viewHolder.upnlValue.setTextColor(LongFormat.getThemeColor(context, R.attr.positiveGreen));
        else if (unrealizedPnL < 0) viewHolder.upnlValue.setTextColor(LongFormat.getThemeColor(context, R.attr.negativeRed));
        else viewHolder.upnlValue.setTextColor(LongFormat.getThemeColor(context, R.attr.textPrimaryColor));

        viewHolder.upnlValue.setText(unrealizedPnLString);

        // The fiat line under ROE carries the unrealised PnL converted with FX. For example, 0.01
        // of the margin asset at a rate of 30000 gives 300 in fiat, formatted with two decimals.
        if (FX > 0.0) {
            String unrealizedPnLFiatString = LongFormat.formatFiat(unrealizedPnL * FX, true, false, 2) + " " + fiatSymbol;
            viewHolder.roeFiat.setText(unrealizedPnLFiatString);
        } else {
            viewHolder.roeFiat.setText("");
        }

        double roe = response.getUnrealisedRoePcnt();
        // ROE is already a percentage and is shown with two decimals in the request locale, so 5.5
        // becomes "5.50%".
        String roeString = String.format(RequestContext.instance.locale, "%.2f", roe) + "%";
        if (roe > 0) viewHolder.roeValue.setTextColor(LongFormat.getThemeColor(context, R.attr.positiveGreen));
        else if (roe < 0) viewHolder.roeValue.setTextColor(LongFormat.getThemeColor(context, R.attr.negativeRed));
        else viewHolder.roeValue.setTextColor(LongFormat.getThemeColor(context, R.attr.textPrimaryColor));
        viewHolder.roeValue.setText(roeString);

        // Position value, then margin, then realised PnL follow the same pattern: margin-asset
        // amount with the asset's display name, plus a fiat line blanked when FX is not positive.
        double positionsValue = response.getValue();
        String positionsValueString = numberFormat.format(positionsValue) + " " + assetTitle;
        viewHolder.positionValueValue.setText(positionsValueString);

        if (FX > 0.0) {
            String positionsValueFiatString = LongFormat.formatFiat(positionsValue * FX, true, false, 2) + " " + fiatSymbol;
            viewHolder.positionValueFiat.setText(positionsValueFiatString);
        } else {
            viewHolder.positionValueFiat.setText("");
        }

        double positionMargin = response.getPosMargin();
        String positionMarginString = numberFormat.format(positionMargin) + " " + assetTitle;
        viewHolder.positionMarginValue.setText(positionMarginString);

        if (FX > 0.0) {
            String positionMarginFiatString = LongFormat.formatFiat(positionMargin * FX, true, false, 2) + " " + fiatSymbol;
            viewHolder.positionMarginFiat.setText(positionMarginFiatString);
        } else {
            viewHolder.positionMarginFiat.setText("");
        }

        double pnl = response.getRealisedPnl();
        String pnlString = numberFormat.format(pnl) + " " + assetTitle;
        if (pnl > 0) {
            viewHolder.pnlValue.setTextColor(LongFormat.getThemeColor(context, R.attr.positiveGreen));
        } else if (pnl < 0) {
            viewHolder.pnlValue.setTextColor(LongFormat.getThemeColor(context, R.attr.negativeRed));
        } else {
            viewHolder.pnlValue.setTextColor(LongFormat.getThemeColor(context, R.attr.textPrimaryColor));
        }
        viewHolder.pnlValue.setText(pnlString);

        if (FX > 0.0) {
            String pnlFiatString = LongFormat.formatFiat(FX * pnl, true, false, 2) + " " + fiatSymbol;
            viewHolder.pnlFiat.setText(pnlFiatString);
        } else {
            viewHolder.pnlFiat.setText("");
        }

        // Each hyphen in the localized label becomes a line break, so the label wraps at that
        // point in the row.
        String autoMarginLabel = context.getString(R.string.auto_deposit_margin).replace("-", "\n");
        viewHolder.autoMarginLabel.setText(autoMarginLabel);

        // The add-margin button is shown on every row regardless of actionsEnabled, and its click
        // hands over the row's response.
        viewHolder.showAddMarginButton.setVisibility(View.VISIBLE);
        viewHolder.showAddMarginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // add margin
                if (listener != null) listener.onAddMarginClick(response);
            }
        });

        // The mark price view is set only in the full layout. The compact row leaves whatever text
        // it has.
        if (!reduced) {
            String markPriceValueString = LongFormat.formatPrice(response.getMarkPrice(), true, false, decimalPlaces, decimalPlaces) + tradingMarketSymbol;
            viewHolder.positionMarkValue.setText(markPriceValueString);
        }

        double LiquidationPrice = response.getLiquidationPrice();
        // The entry price is read from getLimit(). This same value is drawn as the entry line in
        // bindLimitLines.
        double EntryPrice = response.getLimit();

        // Placeholder markers, titles, colours and range values. Both the long and short branches
        // below overwrite the markers, titles, values and ranges they use.
        int startDrawable = R.drawable.position_progress_mark;
        int floatDrawable = R.drawable.position_progress_entry;
        int endDrawable = R.drawable.position_progress_liquidation;

        String startTitle = "";
        String floatTitle = "";
        String endTitle = "";

        String startValue = "";
        String floatValue = "";
        String endValue = "";

        int startFontColor = R.attr.textPrimaryColor;
        int floatFontColor = R.attr.textPrimaryColor;
        int endFontColor = R.attr.textPrimaryColor;

        int filledColor = R.attr.customBackground3;
        int bgColor = R.attr.customBackground3;

        double rangeSup = 0.0f;
        double rangeInf = 0.0f;
        double rangeVal = 0.0f;

        // long: the liquidation price is shown at the start of the bar
        if (isBuy) {
            // For a long, the bar runs from liquidation (rangeInf) to the higher of last and entry
            // (rangeSup), and the floating marker sits at the lower of the two. With liquidation
            // 80, entry 100 and last 120, the range is 80 to 120 with the marker at 100.
            rangeSup = Math.max(lastPrice, EntryPrice);
            rangeVal = lastPrice > EntryPrice ? EntryPrice : lastPrice;
            rangeInf = LiquidationPrice;

            startTitle = context.getString(R.string.liq_minified_colon);
            startValue = LongFormat.formatPrice(LiquidationPrice, true, false, decimalPlaces, decimalPlaces) + tradingMarketSymbol;

            // The higher price goes to the end marker and the lower one floats. When last equals
            // entry, the else branch applies: last floats and entry sits at the end in red.
            if (lastPrice > EntryPrice) {
                floatTitle = context.getString(R.string.entry_minified_colon);
                floatValue = LongFormat.formatPrice(EntryPrice, true, false, decimalPlaces, decimalPlaces) + tradingMarketSymbol;
                endTitle = context.getString(R.string.last);
                endValue = LongFormat.formatPrice(lastPrice, true, false, decimalPlaces, decimalPlaces) + tradingMarketSymbol;

                startDrawable = R.drawable.position_progress_liquidation;
                floatDrawable = R.drawable.position_progress_entry;
                endDrawable = R.drawable.position_progress_mark;
                floatFontColor = R.attr.positiveGreen;
            } else {
                floatTitle = context.getString(R.string.last);
                floatValue = LongFormat.formatPrice(lastPrice, true, false, decimalPlaces, decimalPlaces) + tradingMarketSymbol;
                endTitle = context.getString(R.string.entry_minified_colon);
                endValue = LongFormat.formatPrice(EntryPrice, true, false, decimalPlaces, decimalPlaces) + tradingMarketSymbol;

                startDrawable = R.drawable.position_progress_liquidation;
                floatDrawable = R.drawable.position_progress_mark;
                endDrawable = R.drawable.position_progress_entry;
                endFontColor = R.attr.negativeRed;
            }

            filledColor = R.attr.customBackground3;
            // For a long, the part right of the floating marker is green when last is above entry
            // and red otherwise. The left part keeps the neutral background.
            bgColor = lastPrice > EntryPrice ? R.attr.positiveGreen : R.attr.negativeRed;
        }

        // short: the liquidation price is shown at the end of the bar
        else {
            // The short bar starts at the lower of last and entry and ends at the liquidation
            // price (rangeSup). The floating marker sits at the higher of the two.
            rangeInf = Math.min(lastPrice, EntryPrice);
            // With entry 100, last 90 and liquidation 120, the range is 90 to 120 and the marker
            // sits at 100.
            rangeVal = lastPrice > EntryPrice ? lastPrice : EntryPrice;

            // A short that is losing (last above entry) shows entry at the start in red and last
            // floating. Otherwise last starts the bar and entry floats in green.
            if (lastPrice > EntryPrice) {
                startTitle = context.getString(R.string.entry_minified_colon);
                startValue = LongFormat.formatPrice(EntryPrice, true, false, decimalPlaces, decimalPlaces) + tradingMarketSymbol;
                floatTitle = context.getString(R.string.last);
                floatValue = LongFormat.formatPrice(lastPrice, true, false, decimalPlaces, decimalPlaces) + tradingMarketSymbol;

                startDrawable = R.drawable.position_progress_entry;
                floatDrawable = R.drawable.position_progress_mark;
                startFontColor = R.attr.negativeRed;
            } else {
                startTitle = context.getString(R.string.last);
                startValue = LongFormat.formatPrice(lastPrice, true, false, decimalPlaces, decimalPlaces) + tradingMarketSymbol;
                floatTitle = context.getString(R.string.entry_minified_colon);
                floatValue = LongFormat.formatPrice(EntryPrice, true, false, decimalPlaces, decimalPlaces) + tradingMarketSymbol;

                startDrawable = R.drawable.position_progress_mark;
                floatDrawable = R.drawable.position_progress_entry;
                floatFontColor = R.attr.positiveGreen;
            }

            endTitle = context.getString(R.string.liq_minified_colon);
            endValue = LongFormat.formatPrice(LiquidationPrice, true, false, decimalPlaces, decimalPlaces) + tradingMarketSymbol;
            endDrawable = R.drawable.position_progress_liquidation;
            rangeSup = LiquidationPrice;

            // For a short the colouring is reversed compared with a long: the left part is green
            // when last is above entry, red otherwise, and the right part is neutral.
            filledColor = lastPrice > EntryPrice ? R.attr.positiveGreen : R.attr.negativeRed;
            bgColor = R.attr.customBackground3;
        }

        // Each of the three positions gets a title, a formatted value with its colour, and the
        // same drawable on both its swatch and its point, so both always match.
        viewHolder.progressStartTitle.setText(startTitle);
        viewHolder.progressStartValue.setText(startValue);
        viewHolder.progressStartValue.setTextColor(LongFormat.getThemeColor(context, startFontColor));
        viewHolder.progressStartColor.setImageDrawable(ContextCompat.getDrawable(context, startDrawable));
        viewHolder.progressStartPoint.setImageDrawable(ContextCompat.getDrawable(context, startDrawable));

        viewHolder.progressFloatTitle.setText(floatTitle);
        viewHolder.progressFloatValue.setText(floatValue);
        viewHolder.progressFloatValue.setTextColor(LongFormat.getThemeColor(context, floatFontColor));
        viewHolder.progressFloatColor.setImageDrawable(ContextCompat.getDrawable(context, floatDrawable));
        viewHolder.progressFloatPoint.setImageDrawable(ContextCompat.getDrawable(context, floatDrawable));

        viewHolder.progressEndTitle.setText(endTitle);
        viewHolder.progressEndValue.setText(endValue);
        viewHolder.progressEndValue.setTextColor(LongFormat.getThemeColor(context, endFontColor));
        viewHolder.progressEndColor.setImageDrawable(ContextCompat.getDrawable(context, endDrawable));
        viewHolder.progressEndPoint.setImageDrawable(ContextCompat.getDrawable(context, endDrawable));

        // Both left backgrounds take the filled colour and the right one takes bgColor. This is
        // how long and short rows colour opposite sides of the marker.
        viewHolder.floatingBackgroundLeft.setBackgroundColor(LongFormat.getThemeColor(context, filledColor));
        viewHolder.floatingBackgroundAuxLeft.setBackgroundColor(LongFormat.getThemeColor(context, filledColor));
        viewHolder.floatingBackgroundAuxRight.setBackgroundColor(LongFormat.getThemeColor(context, bgColor));

        // The marker's position as a percentage of the range. Long example: (100 - 80) / (120 -
        // 80) * 100 = 50. Short example: (100 - 90) / (120 - 90) * 100 ≈ 33.3.
        double myPercentageDouble = (rangeVal - rangeInf) / (rangeSup - rangeInf) * 100;
        // Scaling by 1.1 maps 0–100 onto the 110 total weight shared with the aux view, so
        // weight/110 equals the original fraction: 50 becomes 55, and 33.3 becomes 36 after the
        // int cast.
        myPercentageDouble = myPercentageDouble * 1.1f;
        int myPercentage = (int) myPercentageDouble;

        // Only 0 and values over 104 are changed. A zero weight becomes 1, and the cap leaves the
        // aux view a weight of at least 6. A zero-width range gives NaN, which casts to 0 and
        // becomes 1; a positive value over zero gives infinity, which casts to the int maximum and
        // becomes 104.
        if (myPercentage == 0) myPercentage = 1;
        else if (myPercentage > 104) myPercentage = 104;

        // The cast requires floatingPointView to sit directly inside a LinearLayout in both row
        // layouts.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) viewHolder.floatingPointView.getLayoutParams();
        layoutParams.weight = myPercentage;
        viewHolder.floatingPointView.setLayoutParams(layoutParams);

        layoutParams = (LinearLayout.LayoutParams) viewHolder.floatingPointAuxView.getLayoutParams();
        // The two weights always add to 110, so with a weight of 55 the marker sits halfway
        // across.
        layoutParams.weight = 110 - myPercentage;
        viewHolder.floatingPointAuxView.setLayoutParams(layoutParams);

        if (!reduced) {
            ArrayList openOrders = response.getOpenOrders();

            if (openOrders != null) {
                if (!openOrders.isEmpty()) {
                    // This sets the same caption and visibilities as the lines that follow, and
                    // also draws the chart's limit lines, which bindChart redraws afterwards.
                    bindOrdersSection(response, viewHolder);
                    viewHolder.noOrdersText.setVisibility(View.GONE);
                    viewHolder.showOrdersButton.setVisibility(View.VISIBLE);

                    // For three open orders the caption reads the localized "see orders" text
                    // followed by " (3)".
                    String ordersCaption = "(" + openOrders.size() + ")";
                    ordersCaption = context.getString(R.string.see_orders) + " " + ordersCaption;
                    viewHolder.showOrdersButton.setText(ordersCaption);
                } else {
                    viewHolder.noOrdersText.setVisibility(View.VISIBLE);
                    viewHolder.showOrdersButton.setVisibility(View.GONE);
                }
            } else {
                viewHolder.showOrdersButton.setVisibility(View.GONE);
                viewHolder.noOrdersText.setVisibility(View.GONE);
            }

            // The click listener is set even when the button is hidden. It passes the adapter
            // position captured when this row was bound.
            viewHolder.showOrdersButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // show orders
                    if (listener != null) listener.onShowOrdersClick(response, position);
                }
            });
        } else {
            viewHolder.showOrdersButton.setVisibility(View.GONE);
            viewHolder.noOrdersText.setVisibility(View.GONE);
        }

        // chart
        bindChart(response, viewHolder);

        // Clicks on the chart area and on the whole row both report the same position to the
        // listener.
        viewHolder.priceChartContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onClickItem
                if (listener != null) listener.onPositionClick(response);
            }
        });

        viewHolder.containerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onClickItem
                if (listener != null) listener.onPositionClick(response);
            }
        });

        // The close buttons are null-checked because a row layout may not contain them.
        if (viewHolder.closeNowButton != null) {
            viewHolder.closeNowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position passed is the one this row had when it was bound, not one
                    // looked up at click time.
                    if (listener != null) listener.onCloseNowClick(response, position);
                }
            });
        }

        if (viewHolder.closeOptionsButton != null) {
            // With actions disabled, the close-options buttons are hidden and keep any click
            // listener from an earlier bind.
            if (actionsEnabled) {
                viewHolder.closeOptionsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) listener.onCloseOptionsClick(response, position);
                    }
                });
            } else {
                viewHolder.closeOptionsButton.setVisibility(View.GONE);
            }
        }
        if (viewHolder.closeOptionsDetailButton != null) {
            if (actionsEnabled) {
                viewHolder.closeOptionsDetailButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) listener.onCloseOptionsDetailClick(response, position);
                    }
                });
            } else {
                viewHolder.closeOptionsDetailButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void bindChart(OpenPositionResponse response, RecyclerView.ViewHolder holder) {
        // Either argument being null makes this a no-op. The holder must be a PositionViewHolder.
        if (holder != null && response != null) {
            PositionViewHolder viewHolder = (PositionViewHolder) holder;

            ArrayList<ChartHistoryTickerItem> chartItems = response.getHistoryTicker();
            // A null history hides the chart with INVISIBLE, so the row keeps its height. An empty
            // but non-null history still goes through the full setup and gets no points.
            if (chartItems != null) {
                final LineChart lineChart = viewHolder.priceChart;

                final LineDataSet dataSet;
                ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
                ArrayList<Entry> values = new ArrayList<Entry>();

                // Both default to 0, so with fewer than two points the trend test compares 0 with
                // 0 and counts as rising.
                double oldest = 0.0;
                double current = 0.0;

                int index = 0;
                float minVal = 999999;
                float maxVal = 0;

                // Points are plotted at x = 0, 1, 2… in list order, so the list must be ordered
                // oldest first for the trend colour to mean rising.
                for (ChartHistoryTickerItem item: chartItems) {
                    final float tickerValue = (float)item.getValue();

                    values.add(new Entry(index, tickerValue));

                    index++;

                    if (tickerValue < minVal) minVal = tickerValue;
                    if (tickerValue > maxVal) maxVal = tickerValue;
                }

                viewHolder.chartLoadingText.setVisibility(View.GONE);
                lineChart.setNoDataText("");

                // A recycled row's chart already has a data set. Its values are replaced in place
                // and both the data and the chart are told about the change, which keeps the
                // styling set on first use.
                if (lineChart.getData() != null && lineChart.getData().getDataSetCount() > 0) {
                    dataSet = (LineDataSet) lineChart.getData().getDataSetByIndex(0);
                    dataSet.setValues(values);
                    lineChart.getData().notifyDataChanged();
                    lineChart.notifyDataSetChanged();
                } else {
                    // First use of this chart view: a single filled line with no circles, labels,
                    // legend, grid or description.
                    dataSet = new LineDataSet(values, "");

                    dataSet.setDrawIcons(false);
                    dataSet.setLineWidth(1.0f);
                    dataSet.setDrawCircleHole(false);
                    dataSet.setDrawCircles(false);
                    dataSet.setDrawValues(false);
                    dataSet.setDrawFilled(true);

                    // Zero viewport offsets let the line fill the whole chart view, since no axis
                    // labels need room.
                    lineChart.setViewPortOffsets(0f, 0, 0f, 0f);
                    lineChart.setDescription(null);
                    lineChart.getAxisLeft().setDrawLabels(false);
                    lineChart.getAxisRight().setDrawLabels(false);
                    lineChart.getXAxis().setDrawLabels(false);
                    lineChart.getLegend().setEnabled(false);
                    lineChart.setDrawGridBackground(false);
                    // Touch, drag, scaling and zoom are all off, so taps do not go to the chart.
                    // The click listener set on the chart container handles them.
                    lineChart.setTouchEnabled(false);

                    lineChart.getAxisLeft().setEnabled(true);

                    lineChart.getAxisLeft().setAxisLineColor(Color.TRANSPARENT);

                    lineChart.getXAxis().setDrawAxisLine(false);

                    lineChart.getAxisLeft().setDrawGridLines(false);
                    lineChart.getXAxis().setDrawGridLines(false);
                    lineChart.getAxisRight().setDrawGridLines(false);

                    // 30 percent padding above and below the data keeps the line and limit lines
                    // away from the chart's edges.
                    lineChart.getAxisLeft().setSpaceTop(30);
                    lineChart.getAxisLeft().setSpaceBottom(30);
                    lineChart.getAxisRight().setSpaceTop(30);
                    lineChart.getAxisRight().setSpaceBottom(30);

                    lineChart.setDragEnabled(false);
                    lineChart.setScaleEnabled(false);
                    lineChart.setPinchZoom(false);
                    lineChart.setDoubleTapToZoomEnabled(false);

                    dataSets.add(dataSet);
                    LineData data =  new LineData(dataSets);
                    lineChart.setData(data);
                }

                // The trend compares the first and last values only. A list of [5, 9, 4] counts as
                // falling because 4 is below 5.
                if (chartItems.size() > 1) {
                    oldest = chartItems.get(0).getValue();
                    current = chartItems.get(chartItems.size() - 1).getValue();
                }

                // Rising or flat history uses the bid colours and falling uses the ask colours.
                boolean priceRising = current >= oldest;
                if (priceRising) {
                    dataSet.setColor(ContextCompat.getColor(context, R.color.orderbook_bid_line));
                    // On API 18 and up the fill is a gradient drawable. Below that a flat fill
                    // colour of the same hue is used.
                    if (Utils.getSDKInt() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        dataSet.setFillDrawable(ContextCompat.getDrawable(context, R.drawable.fade_orderbook_bids));
                    } else {
                        dataSet.setFillColor(ContextCompat.getColor(context, R.color.orderbook_bid_line));
                    }
                } else {
                    dataSet.setColor(ContextCompat.getColor(context, R.color.orderbook_ask_line));
                    if (Utils.getSDKInt() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        dataSet.setFillDrawable(ContextCompat.getDrawable(context, R.drawable.fade_orderbook_asks));
                    } else {
                        dataSet.setFillColor(ContextCompat.getColor(context, R.color.orderbook_ask_line));
                    }
                }
                
                // Limit lines are redrawn after the data is set, so they match the current orders
                // and prices.
                bindLimitLines(response, viewHolder);

                // A history that arrives later makes a chart hidden on an earlier bind visible
                // again.
                viewHolder.priceChart.setVisibility(View.VISIBLE);
            } else {
                viewHolder.priceChart.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void bindOrdersSection(OpenPositionResponse response, RecyclerView.ViewHolder holder) {
        // Updates only the orders caption, its visibilities and the chart lines, without rebinding
        // the rest of the row.
        if (response != null && holder != null) {
            PositionViewHolder viewHolder = (PositionViewHolder) holder;

            ArrayList openOrders = response.getOpenOrders();
            // A null orders list hides both the button and the "no orders" text. An empty list
            // shows the "no orders" text instead of the button.
            if (openOrders != null) {
                if (!openOrders.isEmpty()) {
                    viewHolder.noOrdersText.setVisibility(View.GONE);
                    viewHolder.showOrdersButton.setVisibility(View.VISIBLE);

                    String ordersCaption = "(" + openOrders.size() + ")";
                    ordersCaption = context.getString(R.string.see_orders) + " " + ordersCaption;
                    viewHolder.showOrdersButton.setText(ordersCaption);
                } else {
                    viewHolder.noOrdersText.setVisibility(View.VISIBLE);
                    viewHolder.showOrdersButton.setVisibility(View.GONE);
                }
            } else {
                viewHolder.showOrdersButton.setVisibility(View.GONE);
                viewHolder.noOrdersText.setVisibility(View.GONE);
            }

            // Order lines depend on the orders list, so they are rebuilt whenever this section is.
            bindLimitLines(response, viewHolder);
        }
    }

    @Override
    public void bindPositionDetails(OpenPositionResponse response, RecyclerView.ViewHolder holder) {
        // Recomputes the amounts, colours, mark price and price bar with the same rules as
        // onBindViewHolder. It leaves listeners, titles, icon, size and chart alone.
        if (holder != null && response != null) {
            PositionViewHolder viewHolder = (PositionViewHolder) holder;

            ExchangeInfoItem exchangeInfo = response.getInfoItem();
            String fiatSymbol = ApiKeyProvider.getInstance(context).getFiatSymbol();

            // The price bar here uses getCurrentPrice(), while onBindViewHolder uses
            // getLastPrice(). bindLimitLines also draws getCurrentPrice().
            double lastPrice = response.getCurrentPrice();
            boolean isBuy = response.isBuy();

            String tradingMarketSymbol = (exchangeInfo != null && exchangeInfo.getTradingMarketPrettySymbol() != null) ? exchangeInfo.getTradingMarketPrettySymbol() : "";

            if (tradingMarketSymbol != null && !tradingMarketSymbol.isEmpty()) {
                tradingMarketSymbol = " " + tradingMarketSymbol;
            }

            CurrenciesRepository repo = CurrenciesRepository.getInstance(context);
            // The FX rate is fetched again here, so a refreshed rate shows without a full rebind.
            // A non-positive rate blanks all four fiat lines.
            double FX = repo.getExchangeRate(response.getMarginMarket(), fiatSymbol);

            DecimalFormat numberFormat = (DecimalFormat) NumberFormat.getNumberInstance(RequestContext.instance.locale);
            numberFormat.setRoundingMode(RoundingMode.DOWN);
            String asset = response.getMarginMarket();
            String assetTitle = LongFormat.getAssetDisplayName(asset);

            if (asset.equalsIgnoreCase("BTC")) {
                numberFormat.applyPattern("0.00####");
            } else if (asset.equalsIgnoreCase("ETH")) {
                numberFormat.applyPattern("0.00##");
            } else if (asset.equalsIgnoreCase("BCH")) {
                numberFormat.applyPattern("0.00##");
            } else {
                numberFormat.applyPattern("0.00");
            }

            int decimalPlaces = exchangeInfo != null ? exchangeInfo.getAllowedPriceDecimals() : 8;

            double unrealizedPnL = response.getUnrealisedPnl();
            String unrealizedPnLString = numberFormat.format(unrealizedPnL) + " " + assetTitle;

            if (unrealizedPnL > 0) viewHolder.upnlValue.setTextColor(LongFormat.getThemeColor(context, R.attr.positiveGreen));
            else if (unrealizedPnL < 0) viewHolder.upnlValue.setTextColor(LongFormat.getThemeColor(context, R.attr.negativeRed));
            else viewHolder.upnlValue.setTextColor(LongFormat.getThemeColor(context, R.attr.textPrimaryColor));

            viewHolder.upnlValue.setText(unrealizedPnLString);

            // As in onBindViewHolder, the fiat line under ROE carries the unrealised PnL in fiat.
            if (FX > 0.0) {
                String unrealizedPnLFiatString = LongFormat.formatFiat(unrealizedPnL * FX, true, false, 2) + " " + fiatSymbol;
                viewHolder.roeFiat.setText(unrealizedPnLFiatString);
            } else {
                viewHolder.roeFiat.setText("");
            }

            double roe = response.getUnrealisedRoePcnt();
            String roeString = String.format(RequestContext.instance.locale, "%.2f", roe) + "%";
            if (roe > 0) viewHolder.roeValue.setTextColor(LongFormat.getThemeColor(context, R.attr.positiveGreen));
            else if (roe < 0) viewHolder.roeValue.setTextColor(LongFormat.getThemeColor(context, R.attr.negativeRed));
            else viewHolder.roeValue.setTextColor(LongFormat.getThemeColor(context, R.attr.textPrimaryColor));
            viewHolder.roeValue.setText(roeString);

            double positionsValue = response.getValue();
            String positionsValueString = numberFormat.format(positionsValue) + " " + assetTitle;
            viewHolder.positionValueValue.setText(positionsValueString);

            if (FX > 0.0) {
                String positionsValueFiatString = LongFormat.formatFiat(FX * positionsValue, true, false, 2) + " " + fiatSymbol;
                viewHolder.positionValueFiat.setText(positionsValueFiatString);
            } else {
                viewHolder.positionValueFiat.setText("");
            }

            double positionMargin = response.getPosMargin();
            String positionMarginString = numberFormat.format(positionMargin) + " " + assetTitle;
            viewHolder.positionMarginValue.setText(positionMarginString);

            if (FX > 0.0) {
                String positionMarginFiatString = LongFormat.formatFiat(FX * positionMargin, true, false, 2) + " " + fiatSymbol;
                viewHolder.positionMarginFiat.setText(positionMarginFiatString);
            } else {
                viewHolder.positionMarginFiat.setText("");
            }

            double pnl = response.getRealisedPnl();
            String pnlString = numberFormat.format(pnl) + " " + assetTitle;
            if (pnl > 0) {
                viewHolder.pnlValue.setTextColor(LongFormat.getThemeColor(context, R.attr.positiveGreen));
            } else if (pnl < 0) {
                viewHolder.pnlValue.setTextColor(LongFormat.getThemeColor(context, R.attr.negativeRed));
            } else {
                viewHolder.pnlValue.setTextColor(LongFormat.getThemeColor(context, R.attr.textPrimaryColor));
            }
            viewHolder.pnlValue.setText(pnlString);

            if (FX > 0.0) {
                String pnlFiatString = LongFormat.formatFiat(FX * pnl, true, false, 2) + " " + fiatSymbol;
                viewHolder.pnlFiat.setText(pnlFiatString);
            } else {
                viewHolder.pnlFiat.setText("");
            }

            if (!reduced) {
                String markPriceValueString = LongFormat.formatPrice(response.getMarkPrice(), true, false, decimalPlaces, decimalPlaces) + tradingMarketSymbol;
                viewHolder.positionMarkValue.setText(markPriceValueString);
            }

            double LiquidationPrice = response.getLiquidationPrice();
            double EntryPrice = response.getLimit();

            int startDrawable = R.drawable.position_progress_mark;
            int floatDrawable = R.drawable.position_progress_entry;
            int endDrawable = R.drawable.position_progress_liquidation;

            String startTitle = "";
            String floatTitle = "";
            String endTitle = "";

            String startValue = "";
            String floatValue = "";
            String endValue = "";

            int startFontColor = R.attr.textPrimaryColor;
            int floatFontColor = R.attr.textPrimaryColor;
            int endFontColor = R.attr.textPrimaryColor;

            int filledColor = R.attr.customBackground3;
            int bgColor = R.attr.customBackground3;

            double rangeSup = 0.0f;
            double rangeInf = 0.0f;
            double rangeVal = 0.0f;

            // long: the liquidation price is shown at the start of the bar
            if (isBuy) {
                // Same long layout as in onBindViewHolder: liquidation at the start, the higher of
                // last and entry at the end, the lower one floating.
                rangeSup = Math.max(lastPrice, EntryPrice);
                rangeVal = lastPrice > EntryPrice ? EntryPrice : lastPrice;
                rangeInf = LiquidationPrice;

                startTitle = context.getString(R.string.liq_minified_colon);
                startValue = LongFormat.formatPrice(LiquidationPrice, true, false, decimalPlaces, decimalPlaces) + tradingMarketSymbol;

                if (lastPrice > EntryPrice) {
                    floatTitle = context.getString(R.string.entry_minified_colon);
                    floatValue = LongFormat.formatPrice(EntryPrice, true, false, decimalPlaces, decimalPlaces) + tradingMarketSymbol;
                    endTitle = context.getString(R.string.last);
                    endValue = LongFormat.formatPrice(lastPrice, true, false, decimalPlaces, decimalPlaces) + tradingMarketSymbol;

                    startDrawable = R.drawable.position_progress_liquidation;
                    floatDrawable = R.drawable.position_progress_entry;
                    endDrawable = R.drawable.position_progress_mark;
                    floatFontColor = R.attr.positiveGreen;
                } else {
                    floatTitle = context.getString(R.string.last);
                    floatValue = LongFormat.formatPrice(lastPrice, true, false, decimalPlaces, decimalPlaces) + tradingMarketSymbol;
                    endTitle = context.getString(R.string.entry_minified_colon);
                    endValue = LongFormat.formatPrice(EntryPrice, true, false, decimalPlaces, decimalPlaces) + tradingMarketSymbol;

                    startDrawable = R.drawable.position_progress_liquidation;
                    floatDrawable = R.drawable.position_progress_mark;
                    endDrawable = R.drawable.position_progress_entry;
                    endFontColor = R.attr.negativeRed;
                }

                filledColor = R.attr.customBackground3;
                bgColor = lastPrice > EntryPrice ? R.attr.positiveGreen : R.attr.negativeRed;
            }

            // short: the liquidation price is shown at the end of the bar
            else {
                // Same short layout: the lower of last and entry starts the bar, the higher
                // floats, and liquidation ends it.
                rangeInf = Math.min(lastPrice, EntryPrice);
                rangeVal = lastPrice > EntryPrice ? lastPrice : EntryPrice;

                if (lastPrice > EntryPrice) {
                    startTitle = context.getString(R.string.entry_minified_colon);
                    startValue = LongFormat.formatPrice(EntryPrice, true, false, decimalPlaces, decimalPlaces) + tradingMarketSymbol;
                    floatTitle = context.getString(R.string.last);
                    floatValue = LongFormat.formatPrice(lastPrice, true, false, decimalPlaces, decimalPlaces) + tradingMarketSymbol;

                    startDrawable = R.drawable.position_progress_entry;
                    floatDrawable = R.drawable.position_progress_mark;
                    startFontColor = R.attr.negativeRed;
                } else {
                    startTitle = context.getString(R.string.last);
                    startValue = LongFormat.formatPrice(lastPrice, true, false, decimalPlaces, decimalPlaces) + tradingMarketSymbol;
                    floatTitle = context.getString(R.string.entry_minified_colon);
                    floatValue = LongFormat.formatPrice(EntryPrice, true, false, decimalPlaces, decimalPlaces) + tradingMarketSymbol;

                    startDrawable = R.drawable.position_progress_mark;
                    floatDrawable = R.drawable.position_progress_entry;
                    floatFontColor = R.attr.positiveGreen;
                }

                endTitle = context.getString(R.string.liq_minified_colon);
                endValue = LongFormat.formatPrice(LiquidationPrice, true, false, decimalPlaces, decimalPlaces) + tradingMarketSymbol;
                endDrawable = R.drawable.position_progress_liquidation;
                rangeSup = LiquidationPrice;

                filledColor = lastPrice > EntryPrice ? R.attr.positiveGreen : R.attr.negativeRed;
                bgColor = R.attr.customBackground3;
            }

            viewHolder.progressStartTitle.setText(startTitle);
            viewHolder.progressStartValue.setText(startValue);
            viewHolder.progressStartValue.setTextColor(LongFormat.getThemeColor(context, startFontColor));
            viewHolder.progressStartColor.setImageDrawable(ContextCompat.getDrawable(context, startDrawable));
            viewHolder.progressStartPoint.setImageDrawable(ContextCompat.getDrawable(context, startDrawable));

            viewHolder.progressFloatTitle.setText(floatTitle);
            viewHolder.progressFloatValue.setText(floatValue);
            viewHolder.progressFloatValue.setTextColor(LongFormat.getThemeColor(context, floatFontColor));
            viewHolder.progressFloatColor.setImageDrawable(ContextCompat.getDrawable(context, floatDrawable));
            viewHolder.progressFloatPoint.setImageDrawable(ContextCompat.getDrawable(context, floatDrawable));

            viewHolder.progressEndTitle.setText(endTitle);
            viewHolder.progressEndValue.setText(endValue);
            viewHolder.progressEndValue.setTextColor(LongFormat.getThemeColor(context, endFontColor));
            viewHolder.progressEndColor.setImageDrawable(ContextCompat.getDrawable(context, endDrawable));
            viewHolder.progressEndPoint.setImageDrawable(ContextCompat.getDrawable(context, endDrawable));

            viewHolder.floatingBackgroundLeft.setBackgroundColor(LongFormat.getThemeColor(context, filledColor));
            viewHolder.floatingBackgroundAuxLeft.setBackgroundColor(LongFormat.getThemeColor(context, filledColor));
            viewHolder.floatingBackgroundAuxRight.setBackgroundColor(LongFormat.getThemeColor(context, bgColor));

            // Same marker weight rule as in onBindViewHolder: scaled to a total of 110, with 0
            // raised to 1 and values over 104 capped at 104.
            double myPercentageDouble = (rangeVal - rangeInf) / (rangeSup - rangeInf) * 100;
            myPercentageDouble = myPercentageDouble * 1.1f;
            int myPercentage = (int) myPercentageDouble;

            if (myPercentage == 0) myPercentage = 1;
            else if (myPercentage > 104) myPercentage = 104;

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) viewHolder.floatingPointView.getLayoutParams();
            layoutParams.weight = myPercentage;
            viewHolder.floatingPointView.setLayoutParams(layoutParams);

            layoutParams = (LinearLayout.LayoutParams) viewHolder.floatingPointAuxView.getLayoutParams();
            layoutParams.weight = 110 - myPercentage;
            viewHolder.floatingPointAuxView.setLayoutParams(layoutParams);
        }
    }

    // open orders and entry, current and liquidation prices as limit lines on the chart
    private void bindLimitLines(OpenPositionResponse position, RecyclerView.ViewHolder holder) {
        // Draws the orders and the entry, last and liquidation prices as horizontal lines on the
        // right axis. That axis has labels off, so only the lines show.
        if (position != null && holder != null) {
            PositionViewHolder viewHolder = (PositionViewHolder) holder;

            LineChart chart = viewHolder.priceChart;

            if (chart != null) {
                AxisBase axis = chart.getAxisRight();
                // Existing lines are removed first, because this runs on every bind and recycled
                // charts would otherwise pile up lines from earlier rows.
                axis.removeAllLimitLines();

                ArrayList<OpenOrderResponse> openOrders = position.getOpenOrders();

                if (openOrders != null) {
                    for (OpenOrderResponse order : openOrders) {
                        // A failure on one order skips only that order's line. The entry, last and
                        // liquidation lines are still drawn.
                        try {
                            float lineValue = (float) order.getPrice();
                            // Orders with a positive stop price are drawn at the stop price. An
                            // order with price 100 and stop 95 gets a line at 95.
                            if (order.getStopPrice() > 0.00f) {
                                lineValue = (float) order.getStopPrice();
                            }

                            LimitLine limitLine = new LimitLine(lineValue);

                            boolean isBuy = order.isBuy();
                            // Buy orders draw green and sell orders red, dashed as 6 on and 12
                            // off, so they differ from the solid entry and liquidation lines.
                            if (isBuy) {
                                limitLine.setLineColor(ResourceUtils.getColor(context, R.color.positive_green));
                            } else {
                                limitLine.setLineColor(ResourceUtils.getColor(context, R.color.negative_red));
                            }

                            limitLine.enableDashedLine(6f, 12f, 0f);
                            limitLine.setLineWidth(1.0f);
                            axis.addLimitLine(limitLine);
                        } catch (Exception ex) {
                        }
                    }
                }

                // Entry and liquidation are solid lines in the theme's progress colours. The last
                // price between them is dashed.
                LimitLine entryPriceLine = new LimitLine((float)position.getLimit());
                entryPriceLine.setLineColor( LongFormat.getThemeColor(context, R.attr.progressEntryColor));
                entryPriceLine.setLineWidth(1.0f);
                axis.addLimitLine(entryPriceLine);

                double lastPrice = position.getCurrentPrice();

                LimitLine lastPriceLine = new LimitLine((float)lastPrice);
                lastPriceLine.setLineColor( LongFormat.getThemeColor(context, R.attr.progressMarkColor));
                lastPriceLine.setLineWidth(1.0f);
                lastPriceLine.enableDashedLine(6f, 12f, 0f);
                axis.addLimitLine(lastPriceLine);

                LimitLine liquidationPriceLine = new LimitLine((float)position.getLiquidationPrice());
                liquidationPriceLine.setLineColor( LongFormat.getThemeColor(context, R.attr.progressLiqColor));
                liquidationPriceLine.setLineWidth(1.0f);
                axis.addLimitLine(liquidationPriceLine);

                // Limit line changes do not redraw the chart on their own, so the chart is
                // invalidated here.
                chart.invalidate();
            }
        }
    }

    /**
     * Caches every row view once per inflated row. Views missing from a layout stay null, and only
     * the close buttons are null-checked before use.
     */
    public static class PositionViewHolder extends RecyclerView.ViewHolder {
        public TextView typeLabel;
        public TextView marketTitle;
        public TextView tradingMarketTitle;
        public TextView marketTag;
        public ImageView marketIcon;
        public View priceChartContainer;
        public TextView chartLoadingText;
        /**
         * Package-private, unlike the other fields. The bind methods use it through the cast
         * holder.
         */
        LineChart priceChart;

        public TextView sizeValue;
        public ViewGroup leverageView;
        public TextView leverageButton;
        public TextView roeValue;
        public TextView roeFiat;
        public TextView upnlValue;

        TextView autoMarginLabel;
        public AppCompatCheckBox autoMarginValue;
        public TextView positionMarginValue;
        public TextView positionMarginFiat;

        public TextView positionValueValue;
        public TextView positionValueFiat;

        public TextView pnlValue;
        public TextView pnlFiat;

        public TextView positionMarkValue;

        public TextView showAddMarginButton;

        public TextView progressStartTitle;
        public TextView progressStartValue;
        public ImageView progressStartColor;
        public ImageView progressStartPoint;

        public TextView progressFloatTitle;
        public TextView progressFloatValue;
        public ImageView progressFloatColor;
        public ImageView progressFloatPoint;

        public TextView progressEndTitle;
        public TextView progressEndValue;
        public ImageView progressEndColor;
        public ImageView progressEndPoint;

        public View floatingBackgroundLeft;
        public View floatingBackgroundAuxLeft;
        public View floatingBackgroundAuxRight;

        public RelativeLayout floatingPointView;
        public RelativeLayout floatingPointAuxView;

        public TextView showOrdersButton;
        public TextView noOrdersText;

        public TextView closeNowButton;
        public TextView closeOptionsButton;
        public TextView hideCloseOptionsButton;
        public TextView closeButton;

        public View containerView;
        public TextView closeOptionsDetailButton;

        public PositionViewHolder(View itemView) {
            super(itemView);

            // The whole-row container carries the row click that reports the position to the
            // listener.
            containerView = itemView.findViewById(R.id.containerView);

            typeLabel = (TextView) itemView.findViewById(R.id.typeLabel);
            marketTitle = (TextView) itemView.findViewById(R.id.marketTitle);
            tradingMarketTitle = (TextView) itemView.findViewById(R.id.tradingMarketTitle);
            marketIcon = (ImageView) itemView.findViewById(R.id.marketIcon);
            marketTag = (TextView) itemView.findViewById(R.id.marketTag);
            priceChartContainer = itemView.findViewById(R.id.priceChartContainer);
            priceChart = (LineChart) itemView.findViewById(R.id.priceChart);
            chartLoadingText = itemView.findViewById(R.id.chartLoadingText);
            sizeValue = (TextView) itemView.findViewById(R.id.sizeValue);
            leverageView = (ViewGroup) itemView.findViewById(R.id.leverageView);
            leverageButton = itemView.findViewById(R.id.leverageButton);
            roeValue = (TextView) itemView.findViewById(R.id.roeValue);
            roeFiat = (TextView) itemView.findViewById(R.id.roeFiat);
            upnlValue = (TextView) itemView.findViewById(R.id.upnlValue);

            autoMarginLabel = (TextView) itemView.findViewById(R.id.autoMarginLabel);
            autoMarginValue = (AppCompatCheckBox) itemView.findViewById(R.id.autoMarginValue);
            positionMarginValue = (TextView) itemView.findViewById(R.id.positionMarginValue);
            positionMarginFiat = (TextView) itemView.findViewById(R.id.positionMarginFiat);

            positionValueValue = (TextView) itemView.findViewById(R.id.positionValueValue);
            positionValueFiat = (TextView) itemView.findViewById(R.id.positionValueFiat);

            pnlValue = (TextView) itemView.findViewById(R.id.pnlValue);
            pnlFiat = (TextView) itemView.findViewById(R.id.pnlFiat);

            positionMarkValue = (TextView) itemView.findViewById(R.id.positionMarkValue);

            showAddMarginButton = (TextView) itemView.findViewById(R.id.showAddMarginButton);

            progressStartTitle = (TextView) itemView.findViewById(R.id.progressStartTitle);
            progressStartValue = (TextView) itemView.findViewById(R.id.progressStartValue);
            progressStartColor = (ImageView) itemView.findViewById(R.id.progressStartColor);
            progressStartPoint = (ImageView) itemView.findViewById(R.id.progressStartPoint);

            progressFloatTitle = (TextView) itemView.findViewById(R.id.progressFloatTitle);
            progressFloatValue = (TextView) itemView.findViewById(R.id.progressFloatValue);
            progressFloatColor = (ImageView) itemView.findViewById(R.id.progressFloatColor);
            progressFloatPoint = (ImageView) itemView.findViewById(R.id.progressFloatPoint);

            progressEndTitle = (TextView) itemView.findViewById(R.id.progressEndTitle);
            progressEndValue = (TextView) itemView.findViewById(R.id.progressEndValue);
            progressEndColor = (ImageView) itemView.findViewById(R.id.progressEndColor);
            progressEndPoint = (ImageView) itemView.findViewById(R.id.progressEndPoint);

            floatingBackgroundLeft = itemView.findViewById(R.id.floatingBackgroundLeft);
            floatingBackgroundAuxLeft = itemView.findViewById(R.id.floatingBackgroundAuxLeft);
            floatingBackgroundAuxRight = itemView.findViewById(R.id.floatingBackgroundAuxRight);

            floatingPointView = (RelativeLayout) itemView.findViewById(R.id.floatingPointView);
            floatingPointAuxView = (RelativeLayout) itemView.findViewById(R.id.floatingPointAuxView);

            showOrdersButton = (TextView) itemView.findViewById(R.id.showOrdersButton);
            noOrdersText = (TextView) itemView.findViewById(R.id.noOrdersText);

            // These lookups may return null in a layout without close controls. The bind code
            // checks closeNowButton, closeOptionsButton and closeOptionsDetailButton before use.
            closeNowButton = (TextView) itemView.findViewById(R.id.closeNowButton);
            closeOptionsButton = (TextView) itemView.findViewById(R.id.closeOptionsButton);
            hideCloseOptionsButton = itemView.findViewById(R.id.hideCloseOptionsButton);
            closeButton = (TextView) itemView.findViewById(R.id.closeButton);

            closeOptionsDetailButton = (TextView) itemView.findViewById(R.id.closeOptionsDetailButton);
        }
    }
}
