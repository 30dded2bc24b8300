/*
 * Shows the account's open futures positions in a RecyclerView and acts on the row callbacks.
 * onCreate builds the list with an OpenPositionAdapter that reports back to this activity, then
 * calls loadPositions. loadPositions fetches from OrdersRepository on an io thread and hands the
 * result to showPositions on the main thread. showPositions fills the adapter and then hides the
 * message view, shows the empty-list text, or shows an error. A successful close reloads the whole
 * list; an auto-deposit change only reports errors.
 */
package com.zalvelio.forbittrex.modules.main.presentation.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OpenPositionResponse;
import com.zalvelio.forbittrex.modules.trading.domain.repository.OrdersRepository;

import java.util.ArrayList;
import java.util.List;

import openposition.OpenPositionAdapter;
import openposition.OpenPositionListener;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * The main screen: the account's open futures positions.
 */
public class MainRDActivity extends InjectableActivity implements OpenPositionListener {

    private OpenPositionAdapter adapter;
    private TextView messageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.app_name);
        setContentView(R.layout.activity_main_rd);
        messageView = findViewById(R.id.positionsMessage);
        RecyclerView list = findViewById(R.id.positionsList);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new OpenPositionAdapter(this, null, false, true);
        adapter.setListener(this);
        list.setAdapter(adapter);
        // The positions are loaded only here and after a successful close.
        loadPositions();
    }

    /**
     * Lists the open positions, or shows why there are none.
     */
    private void loadPositions() {
        // fetchPositionsFor emits a Pair of positions and error. A thrown error is turned into a
        // Pair holding a blank GenericError, so showPositions handles both paths the same way.
        OrdersRepository.getInstanceWithContext(this).fetchPositionsFor(true, null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> showPositions((Pair<List<OpenPositionResponse>, GenericError>) result),
                        error -> showPositions(new Pair<>(null, new GenericError())));
    }

    private void showPositions(Pair<List<OpenPositionResponse>, GenericError> result) {
        List<OpenPositionResponse> positions = result.first;
        // Hands the adapter a new list rather than the emitted one. A null list is passed through
        // as null.
        adapter.setItems(positions != null ? new ArrayList<>(positions) : null);
        // The error is checked first, so when there is both an error and no positions, the error
        // message is what shows.
        if (result.second != null) {
            showError(result.second);
        } else if (positions == null || positions.isEmpty()) {
            showMessage(getString(R.string.no_open_positions));
        } else {
            messageView.setVisibility(View.GONE);
        }
    }

    private void showError(GenericError error) {
        // A GenericError without a message, such as the ones built for thrown errors, falls back
        // to the generic data error text.
        showMessage(error.getMessage() != null ? error.getMessage() : getString(R.string.generic_data_error));
    }

    private void showMessage(String message) {
        messageView.setText(message);
        messageView.setVisibility(View.VISIBLE);
    }

    /**
     * Sends the row's new auto-deposit state; a refusal is shown.
     */
    @Override
    public void onAutoMarginChanged(OpenPositionResponse response) {
        // The emitted value is a GenericError, or null when the change was accepted.
        OrdersRepository.getInstanceWithContext(this).setAutoDepositStatus(response)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(error -> {
                    if (error != null) showError((GenericError) error);
                }, error -> showError(new GenericError()));
    }

    /**
     * Closes the whole position at market price, then lists the positions again.
     */
    @Override
    public void onCloseNowClick(OpenPositionResponse response, int position) {
        // Builds the close order from the row's own data. On success the whole list is fetched
        // again, rather than the row being removed locally.
        OrdersRepository.getInstanceWithContext(this).closePosition(response.getClosePositionRequest())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    // Only the Pair's error half is read; its first element is ignored.
                    GenericError error = ((Pair<?, GenericError>) result).second;
                    if (error != null) showError(error);
                    else loadPositions();
                }, error -> showError(new GenericError()));
    }

    // The screens these lead to are not part of the app yet.

    @Override
    public void onAddMarginClick(OpenPositionResponse response) {
    }

    @Override
    public void onShowOrdersClick(OpenPositionResponse response, int position) {
    }

    @Override
    public void onPositionClick(OpenPositionResponse response) {
    }

    @Override
    public void onCloseOptionsClick(OpenPositionResponse response, int position) {
    }

    @Override
    public void onCloseOptionsDetailClick(OpenPositionResponse response, int position) {
    }
}
