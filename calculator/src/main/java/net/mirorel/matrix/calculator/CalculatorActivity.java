/*
 * Runs a matrix calculator screen: button clicks go through onClick to an Engine2, whose listener
 * redraws the Display and refreshes the rank and current-value labels. onCreate picks the day or
 * night layout and restores the engine and separator from saved state. init runs on every onStart
 * and night-mode change, and binds views, listeners, the gesture detector and ads to whichever
 * layout is set at that moment. Flings move the active cell, a long press on clear starts a
 * repeating clear, and the number-representation toggle swaps DECIMAL_SEPARATOR between the
 * fraction slash and the locale's decimal separator.
 */
package net.mirorel.matrix.calculator;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;

import java.text.DecimalFormatSymbols;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

public class CalculatorActivity extends Activity {
    /**
     * Static, so the chosen separator is shared by every instance and outlives recreation until
     * onCreate sets it again.
     */
    public static char DECIMAL_SEPARATOR;
    /**
     * Holds the matrices, expression, active indexes and pending input that Display draws; it is
     * parcelled in onSaveInstanceState and read back in onCreate.
     */
    private Engine2 _engine;
    /**
     * Kept so the previous listener can be removed before init registers a new one, and again in
     * onStop.
     */
    private EngineListener _engineListener;

    private GestureDetector _detector;
    private boolean _isDarkTheme;

    private Handler handler;
    private Runnable clearRunnable;

    private InterstitialAd _mInterstitialAd;
    /**
     * Minutes between interstitials; showInterstitial multiplies by 60 * 1000, so 3 gives 180000
     * ms.
     */
    private int SHOW_AD_AFTER_MINUTES = 3;
    /**
     * Static, so it survives recreation; it stays 0 until an interstitial closes, which makes the
     * first time check pass at once.
     */
    private static long _lastTime;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // A new content view replaces every view, so the listeners from the previous init point at
        // discarded views until init runs again below.
        switch (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) {
            case Configuration.UI_MODE_NIGHT_NO:
                setContentView(R.layout.main);
                _isDarkTheme = false;
                break;
            case Configuration.UI_MODE_NIGHT_YES:
                setContentView(R.layout.dark);
                _isDarkTheme = true;
                break;
        }

        // Recomputed apart from the switch, so a night mode that matches neither case sets the
        // flag to false and leaves the old layout in place.
        _isDarkTheme = (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        init();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // onCreate reads the engine and the separator back under these same keys.
        outState.putParcelable("engine", _engine);
        outState.putChar("separator", DECIMAL_SEPARATOR);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the screen on while this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        MobileAds.initialize(this, initializationStatus -> {
        });


        // The layout must be set here, because onStart's init looks up views in it.
        switch (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {
            case Configuration.UI_MODE_NIGHT_NO:
                setContentView(R.layout.main);
                _isDarkTheme = false;
                break;
            case Configuration.UI_MODE_NIGHT_YES:
                setContentView(R.layout.dark);
                _isDarkTheme = true;
                break;
        }

        // Any failure while restoring falls back to a fresh engine in fraction mode rather than
        // crashing.
        try {
            if (savedInstanceState != null) {
                _engine = savedInstanceState.getParcelable("engine");
                DECIMAL_SEPARATOR = savedInstanceState.getChar("separator");
            } else {
                _engine = new Engine2();
                // A fresh engine starts in fraction input mode.
                DECIMAL_SEPARATOR = Engine2.FRACTION_SLASH;
            }
        } catch (Exception ex) {
            _engine = new Engine2();
            DECIMAL_SEPARATOR = Engine2.FRACTION_SLASH;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Each start rebinds the views and adds a new engine listener, matching the removal in
        // onStop.
        init();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The engine may outlive this activity, as a recreated one takes it over; the next onStart
        // adds a listener again.
        _engine.removeListener(_engineListener);
    }

    private void init() {
        final Button div = findViewById(R.id.div);
        // Comma and period get the first label; any other separator, including the fraction slash,
        // gets the second.
        div.setText((Stream.of(',', '.').anyMatch(it -> it == DECIMAL_SEPARATOR)
                ? "\uFF0C" : "\u215F"));

        final Button clearButton = findViewById(R.id.clear);
        final Display display = findViewById(R.id.display);

        final AdView banner = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        banner.loadAd(adRequest);
        // The banner is shown only after an ad loads and hidden when loading fails; on close it is
        // removed from its parent, which is cast to LinearLayout.
        banner.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                banner.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                banner.setVisibility(View.GONE);
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                ((LinearLayout) banner.getParent()).removeView(banner);
            }

        });

        // Builds a new interstitial on every init, replacing the previous one.
        loadAds();

        final Button settings = findViewById(R.id.settings);

        // The label names the mode a tap would switch to: in decimal mode the fraction label, in
        // fraction mode "0" plus the locale separator plus "3", e.g. "0,3".
        settings.setText(DECIMAL_SEPARATOR != Engine2.FRACTION_SLASH
                ? "\u2153" : "0" + new DecimalFormatSymbols().getDecimalSeparator() + "3");
        settings.setOnClickListener(view -> changeNumberRepresentation(display, settings, div));

        // init runs on every onStart and configuration change, so the listener of the previous
        // init, which holds the views it found, is replaced.
        _engine.removeListener(_engineListener);
        _engine.addListener(_engineListener = new EngineListener() {
            @Override
            public void cellUpdated(Engine2 engine2) {
                // The clear button's text size is the base size for cell text.
                display.prepare(engine2, _isDarkTheme, clearButton.getTextSize());
                updateRank();
                updateCurrent();
            }

            @Override
            public void stateChanged(Resize resize) {
            }
        });

        _detector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // With no matrices, a fling changes nothing but is still consumed.
                if (_engine.matrices.size() > 0) {
                    final float threshold = 50;
                    // magnitude is the larger of the two travelled distances, but at least 50 px,
                    // so only the dominant axis can match. Example: 120 px up and 30 px sideways
                    // gives magnitude 120 and moves TOP; 40 px sideways and 10 px up gives 50, and
                    // no branch matches. Vertical is tested first, so equal distances move
                    // vertically.
                    float magnitude = Math.max(threshold,
                            Math.max(Math.abs(e1.getY() - e2.getY()), Math.abs(e1.getX() - e2.getX())));

                    if (e1.getY() - e2.getY() >= magnitude) {
                        _engine.move(Direction.TOP);

                    } else if (e2.getY() - e1.getY() >= magnitude) {
                        _engine.move(Direction.BOTTOM);

                    } else if (e1.getX() - e2.getX() >= magnitude) {
                        _engine.move(Direction.LEFT);

                    } else if (e2.getX() - e1.getX() >= magnitude) {
                        _engine.move(Direction.RIGHT);

                    }
                    // Runs after every fling that reaches here, even when no branch moved.
                    updateCurrent();
                }
                return true;
            }
        });

        handler = new Handler();
        // Each run clears at an increasing index and reposts itself every 200 ms while matrices
        // remain; the counter lives in this runnable, so it starts at 0 again only when init
        // creates a new one.
        clearRunnable = new Runnable() {
            AtomicInteger index = new AtomicInteger(0);

            @Override
            public void run() {
                _engine.clear(index.getAndIncrement());
                if (_engine.matrices.size() > 0) {
                    handler.postDelayed(this, 200);
                } else {
                    handler.removeCallbacks(clearRunnable);
                }
            }
        };

        // The first clear step comes 250 ms after the long press. Returning false lets the normal
        // click follow on release, and onClick's clear case then cancels the pending steps.
        clearButton.setOnLongClickListener(v -> {
            handler.postDelayed(clearRunnable, 250);
            return false;
        });

        // Returns true so the long press toggles the representation without also typing a
        // separator.
        div.setOnLongClickListener(view -> {
            changeNumberRepresentation(display, settings, div);
            return true;
        });

        display.prepare(_engine, _isDarkTheme, clearButton.getTextSize());
    }

    /**
     * Maps each button id to a single engine call; the engine's listener then redraws, so no view
     * is updated here.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.num_0:
                _engine.input('0');
                break;
            case R.id.num_1:
                _engine.input('1');
                break;
            case R.id.num_2:
                _engine.input('2');
                break;
            case R.id.num_3:
                _engine.input('3');
                break;
            case R.id.num_4:
                _engine.input('4');
                break;
            case R.id.num_5:
                _engine.input('5');
                break;
            case R.id.num_6:
                _engine.input('6');
                break;
            case R.id.num_7:
                _engine.input('7');
                break;
            case R.id.num_8:
                _engine.input('8');
                break;
            case R.id.num_9:
                _engine.input('9');
                break;
            case R.id.sign:
                _engine.input('-');
                break;
            case R.id.div:
                // Types whichever separator is current, so in fraction mode this enters the
                // fraction slash.
                _engine.input(DECIMAL_SEPARATOR);
                break;
            case R.id.clear:
                // Stops a running repeated clear before the single clear(0).
                handler.removeCallbacks(clearRunnable);
                _engine.clear(0);
                break;
            case R.id.equals:
                _engine.equals(false);
                break;

            case R.id.add:
                _engine.sum();
                break;
            case R.id.sub:
                _engine.sub();
                break;
            case R.id.multiply:
                _engine.multiply();
                break;
            case R.id.divide:
                _engine.divide();
                break;

            case R.id.trans:
                _engine.transposition();
                break;
            case R.id.det:
                _engine.determinant();
                break;
            case R.id.inv:
                _engine.inverse();
                break;
            case R.id.lu:
                _engine.lu();
                break;

            case R.id.add_row:
                _engine.sizeChange(Resize.ROW, true);
                break;
            case R.id.add_column:
                _engine.sizeChange(Resize.COLUMN, true);
                break;
        }
    }

    /**
     * Shows "rank: n" only when an active matrix exists and is complete; otherwise the label is
     * emptied.
     */
    private void updateRank() {
        TextView textView = findViewById(R.id.rank);
        String text = "";
        if (_engine.getMatrix(_engine.activeMatrixIdx) != null && _engine.getMatrix(_engine.activeMatrixIdx).isComplete()) {
            text = "rank: " + (_engine.getMatrix(_engine.activeMatrixIdx) != null ? _engine.getMatrix(_engine.activeMatrixIdx).rank() : 1);
        }

        textView.setText(text);
    }

    private void updateCurrent() {
        ((TextView) findViewById(R.id.current)).setText(_engine.currentValue);
    }

    /**
     * Toggles between fraction and decimal input, updates both button labels, then rewrites the
     * pending input so it matches the new mode.
     */
    private void changeNumberRepresentation(Display display, Button settings, Button div) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        if (DECIMAL_SEPARATOR != Engine2.FRACTION_SLASH) {
            DECIMAL_SEPARATOR = Engine2.FRACTION_SLASH;
            settings.setText("0" + symbols.getDecimalSeparator() + "3");
        } else {
            DECIMAL_SEPARATOR = symbols.getDecimalSeparator();
            settings.setText("\u2153");

        }

        div.setText((Stream.of(',', '.').anyMatch(it -> it == DECIMAL_SEPARATOR)
                ? "\uFF0C" : "\u215F"));

        // A pending value that ends with a separator keeps only its part before the first
        // separator. Example: "12," switching to fraction mode becomes "12" plus FRACTION_SLASH; a
        // lone "," splits to an empty array and becomes just the new separator.
        if (Stream.of(Engine2.FRACTION_SLASH, ',', '.').anyMatch(it -> _engine.currentValue.endsWith("" + it))) {
            String[] parts = _engine.currentValue.split(Engine2.FRACTION_SLASH + "|,|\\.");
            _engine.currentValue = (parts.length > 0 ? parts[0] + DECIMAL_SEPARATOR : "" + DECIMAL_SEPARATOR);
        } else {
            // Otherwise the pending input is replaced by the active cell's full print, or emptied
            // when there is no active matrix.
            _engine.currentValue = (_engine.getMatrix(_engine.activeMatrixIdx) != null
                    ? _engine.getMatrix(_engine.activeMatrixIdx).get(_engine.activeCellIdx).completePrint() : "");
        }
        updateCurrent();
        // Each toggle is a chance to show an interstitial, subject to the time check.
        showInterstitial();
        display.prepare(_engine, _isDarkTheme, div.getTextSize());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch passes through the gesture detector before normal dispatch, so flings that
        // start on a button are still seen.
        _detector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Failure and close both start a new load, so an ad is ready for the next show; close also
     * records _lastTime, which starts the waiting interval.
     */
    private void loadAds() {
        _mInterstitialAd = new InterstitialAd(this);
        _mInterstitialAd.setAdUnitId(getString(R.string.ad_unit_id));
        _mInterstitialAd.loadAd(new AdRequest.Builder().build());
        _mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                _mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }

            @Override
            public void onAdClosed() {
                _mInterstitialAd.loadAd(new AdRequest.Builder().build());
                _lastTime = System.currentTimeMillis();
            }
        });
    }

    private void showInterstitial() {
        // Example: an interstitial closed at time T can show again only after T + 180000 ms, and
        // only if one has loaded.
        if (System.currentTimeMillis() > (_lastTime + SHOW_AD_AFTER_MINUTES * 60 * 1000))
            if (_mInterstitialAd.isLoaded() && _mInterstitialAd != null) {
                _mInterstitialAd.show();
            }
    }
}
