/*
 * A two-state toggle view that draws itself from five helper objects held in the background,
 * shadow, thumb, offIcon and onIcon fields. These share one state observable and one shared state
 * object. The constructor reads colors and two bitmaps from styled attributes, loads the margin,
 * creates the observables and then the helpers, and finally pushes INIT to them. This order
 * matters because each helper receives the margin and the observables in its constructor. A touch
 * down or performToggle flips between PRESS and RELEASE and pushes the new state to every helper.
 * StateObserver watches the state observable, blocks toggles during MOVE and reports checked
 * changes to the listener.
 */
package com.zalvelio.forbittrex.modules.utils.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;

import com.profittrading.forkucoin.R;

import java.util.Observable;
import java.util.Observer;

/**
 * This switch provides a two states switch widget to translate between two
 * states with smooth transitions.
 * Contains two images, one for each state, ou can set a default image, or set each state
 * image using the drawable attributes. It's possible to set colors for each state and for the
 * button.
 */
public class CustomMaterialAnimatedSwitch extends View {

    /**
     * Decoded in loadStyleAttributes. The blue bitmap goes to offIcon and the white bitmap goes to
     * onIcon.
     */
    private Bitmap blueBitmap;
    private Bitmap whiteBitmap;

    private c.g.a.a.g.c_2 background;
    private c.g.a.a.g.a_2 thumb;
    private c.g.a.a.g.b_2 shadow;

    private c.g.a.a.g.e_2 offIcon;
    private c.g.a.a.g.f_2 onIcon;

    /**
     * Background colors
     */
    private int trackColor = Color.parseColor("#3061BE");
    /**
     * These defaults apply only when the layout does not supply attribute indices 3 through 0.
     */
    private int trackOffColor = Color.parseColor("#D7E7FF");

    /**
     * Thumb colors
     */
    private int thumbColor = Color.parseColor("#5992FB");
    private int thumbOffColor = Color.parseColor("#FFFFFF");

    /**
     * Shadow color
     */
    private int shadowColor = Color.parseColor("#99000000");

    /**
     * Null until setupViews assigns INIT. toggle and isChecked read it after that point.
     */
    private c.g.a.a.a_2 currentState;

    /**
     * Observable of the thumb state transitions
     */
    private c.g.a.a.f.a_2 stateObservable;

    /**
     * Shared state observable
     */
    private c.g.a.a.f.b_2 sharedState;

    /**
     * Set false by StateObserver while the state is MOVE, so touches and performToggle do nothing
     * mid-transition.
     */
    private boolean clickable = true;

    /**
     * Loaded in setupViews before createDrawables, which passes it to every helper constructor.
     */
    private int margin;

    private OnCheckedChangeListener checkedChangeListener;

    public CustomMaterialAnimatedSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(attrs);
    }

    /**
     * INIT and RELEASE both count as off, so the first toggle always goes to PRESS.
     */
    private void toggle() {
        // For example, INIT goes to PRESS, then PRESS goes to RELEASE, then RELEASE goes back to
        // PRESS.
        if(currentState.equals(c.g.a.a.a_2.RELEASE) || currentState.equals(c.g.a.a.a_2.INIT)
                || currentState == null) {
            setState(currentState = c.g.a.a.a_2.PRESS);
        } else {
            currentState = c.g.a.a.a_2.RELEASE;
            setState(currentState);
        }

        playSoundEffect(SoundEffectConstants.CLICK);
    }

    /**
     * Instance some objects before animator setup, create default observer.
     */
    private void setupViews() {
        margin = (int) getContext().getResources()
                .getDimension(R.dimen.margin);
        // The observables must exist before createDrawables passes them on, and the helpers must
        // exist before setState calls into them.
        createObservers();
        createDrawables();
        setState(currentState = c.g.a.a.a_2.INIT);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    private void init(AttributeSet attrs) {
        // Indices 0 to 5 below are positions in this styleable array. Reordering that array
        // changes which color or drawable each index reads.
        TypedArray styleArray = getContext().obtainStyledAttributes(attrs, c.g.a.a.d_2.y);
        loadStyleAttributes(styleArray);
        styleArray.recycle();
        setupViews();
    }

    /**
     * Configure background, thumb and images
     */
    private void loadStyleAttributes(TypedArray styleArray) {
        // Index 3 is the track-on color, 2 the track-off color, 1 the thumb-on color and 0 the
        // thumb-off color.
        trackColor = styleArray.getColor(3, trackColor);
        trackOffColor = styleArray.getColor(2, trackOffColor);
        thumbColor = styleArray.getColor(1, thumbColor);
        thumbOffColor = styleArray.getColor(0, thumbOffColor);

        // Default track settings
        blueBitmap = BitmapFactory.decodeResource(getResources(),
                styleArray.getResourceId(4, R.drawable.tack_save_button_32_blue));
        whiteBitmap = BitmapFactory.decodeResource(getResources(),
                styleArray.getResourceId(5, R.drawable.tack_save_button_32_white));
    }

    private void createObservers() {
        stateObservable = new c.g.a.a.f.a_2();
        sharedState = new c.g.a.a.f.b_2();

        // Only stateObservable gets an observer here. sharedState is handed to the helpers without
        // one.
        stateObservable.addObserver(new StateObserver());
    }

    private void createDrawables() {
        // Design Background
        background = new c.g.a.a.g.c_2(trackColor, trackOffColor, margin, sharedState);

        // Design Thumb
        thumb = new c.g.a.a.g.a_2(thumbColor, thumbOffColor, margin, stateObservable, sharedState, getContext());

        // Design Shadow
        shadow = new c.g.a.a.g.b_2(shadowColor, shadowColor, margin, shadowColor, stateObservable, sharedState, getContext());

        offIcon = new c.g.a.a.g.e_2(getContext(), blueBitmap, stateObservable, sharedState, margin);
        onIcon = new c.g.a.a.g.f_2(getContext(), whiteBitmap, stateObservable, margin);
    }

    /**
     * Config current view designs based on state
     */
    private void setState(c.g.a.a.a_2 state) {
        // Every helper receives the same state. This is the only place the view pushes state to
        // them.
        background.f(state);
        thumb.j(state);
        shadow.j(state);
        offIcon.j(state);
        onIcon.n(state);
    }

    public boolean isChecked() {
        // Only PRESS counts as checked, so INIT and RELEASE both read as unchecked.
        return currentState.equals(c.g.a.a.a_2.PRESS);
    }

    /**
     * Function compatible with toggle button control
     */
    public void performToggle() {
        // Respects clickable, so programmatic toggles are also ignored while a transition is
        // moving.
        if(clickable) {
            toggle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        background.b(canvas);
        shadow.e(canvas);
        thumb.e(canvas);
        offIcon.a(canvas);
        onIcon.a(canvas);

        // Calling invalidate from onDraw schedules another frame after every draw. The view
        // therefore redraws continuously, which lets the helpers' state changes show up frame by
        // frame.
        invalidate();
    }

    boolean measured = false;

    int offsetX = 0;
    int offsetY = 0;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // The measure specs are ignored, so the view always measures to the size computed from 45
        // and 28.
        int width = (int) c.g.a.a.e_2.a(45, getResources());
        int height = (int) c.g.a.a.e_2.a(28, getResources());

        setMeasuredDimension(width, height);

        // The helpers get their size only on the first measure. Later measure passes do not resize
        // them.
        if(!measured) {
            measured = true;
            background.e(height, width);
            shadow.i(height, width);
            thumb.i(height, width);
            offIcon.d(height, width);
            onIcon.d(height, width);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        // The toggle fires on press, not on release. Only ACTION_DOWN is consumed, and every other
        // action returns false.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if(clickable) {
                    toggle();
                }
                return true;
        }
        return false;
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener checkedChangeListener) {
        this.checkedChangeListener = checkedChangeListener;
    }

    /**
     * Listener for state transition
     */
    public interface OnCheckedChangeListener {
        /**
         * Called when state is changed
         */
        void onCheckedChanged(boolean isChecked);
    }

    private class StateObserver implements Observer {

        @Override
        public void update(Observable observable, Object data) {
            c.g.a.a.f.a_2 state = ((c.g.a.a.f.a_2) observable);

            // Clickability is recomputed on every notification, so it turns back on as soon as any
            // state other than MOVE arrives.
            clickable = !state.a().equals(c.g.a.a.f.a_2.a_3.MOVE);

            // PRESS reports true and RELEASE reports false. Other states, such as MOVE, do not
            // call the listener.
            if(state.a().equals(c.g.a.a.f.a_2.a_3.PRESS)) {
                if(checkedChangeListener != null) {
                    checkedChangeListener.onCheckedChanged(true);
                }
            } else if(state.a().equals(c.g.a.a.f.a_2.a_3.RELEASE)) {
                if(checkedChangeListener != null) {
                    checkedChangeListener.onCheckedChanged(false);
                }
            }
        }
    }
}
