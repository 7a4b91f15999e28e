package net.mirorel.dark.matrix.calculator;

import android.app.Activity;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.List;

/**
 * Reacts to engine state changes by enabling or disabling buttons, and turns vertical and
 * horizontal flings into cursor moves on the engine.
 */
public class CalculatorActivity extends Activity implements GestureDetector.OnGestureListener {
	
	/**
	 * Static, so the five-minute ad throttle is kept across activity recreation, such as rotation,
	 * as long as the process lives.
	 */
	private static long _lastTime = 0;
	
	private Engine _engine;
	private GestureDetector _detector;
	private InterstitialAd _mInterstitialAd;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    setContentView(R.layout.main);
	    
	    final Display display = findViewById(R.id.display);
        final Button clear = findViewById(R.id.clear);
        final Button determinant = findViewById(R.id.det);
        final Button inverse = findViewById(R.id.inv);
        final Button transposition = findViewById(R.id.trans);
        final Button multiply = findViewById(R.id.multiply);
        final Button row = findViewById(R.id.add_row);
        final Button col = findViewById(R.id.add_column);
        final Button equals = findViewById(R.id.equals);
        
	    _engine = new Engine();
	    // A saved bundle replaces the fresh engine, so matrices, cursor and operation survive
	    // recreation; the display is redrawn at once because no listener is attached yet.
	    if (savedInstanceState != null) {
			_engine = savedInstanceState.getParcelable("engine");
			display.draw(_engine.matrices, _engine.currentNumber, _engine.getCurrentCell(), _engine.getCurrentMatrix(), _engine.operation);
		}
	    else
	    	_engine = new Engine();
	    // The listener is attached after any restore, so it always belongs to the engine that is
	    // in use.
	    _engine.addListener(new EngineListener() {
			public void stateChanged(State state) {
				switch (state) {
					case WAITING:
						clear.setEnabled(false);
						row.setEnabled(false);
						col.setEnabled(false);
						multiply.setEnabled(false);
						equals.setEnabled(false);
						// Entering WAITING resets the operation and calls setDefault on the engine
						// from inside its own callback, so setDefault must not fire WAITING again
						// or this recurses.
						_engine.operation = "";
						display.operation = "";
						_engine.setDefault();
						break;
						
					case MULTIPLY_MATRIX:
						clear.setEnabled(true);
						row.setEnabled(true);
						col.setEnabled(true);
						determinant.setEnabled(false);
						inverse.setEnabled(false);
						transposition.setEnabled(false);
						multiply.setEnabled(false);
						equals.setEnabled(true);
						display.operation = "×";
						_engine.operation = "MUL";
						break;
						
					case ADD_MATRIX:
						clear.setEnabled(true);
						row.setEnabled(true);
						col.setEnabled(true);
						determinant.setEnabled(false);
						inverse.setEnabled(false);
						transposition.setEnabled(false);
						multiply.setEnabled(false);
						equals.setEnabled(true);
						display.operation = "+";
						_engine.operation = "SUM";
						break;
						
					case SUBTRACT_MATRIX:
						clear.setEnabled(true);
						row.setEnabled(true);
						col.setEnabled(true);
						determinant.setEnabled(false);
						inverse.setEnabled(false);
						transposition.setEnabled(false);
						multiply.setEnabled(false);
						equals.setEnabled(true);
						display.operation = "-";
						_engine.operation = "SUB";
						break;
						
					// Only the controls listed here are disabled for a determinant result; clear,
					// row and column keep whatever state they had before.
					case DETERMINANT:
						display.operation = "=";
						determinant.setEnabled(false);
						inverse.setEnabled(false);
						transposition.setEnabled(false);
						multiply.setEnabled(false);
						equals.setEnabled(false);
						_engine.operation = "DET";
						break;
						
					// Any other state enables every control, so a new state that needs
					// restrictions must get its own case.
					default:
						clear.setEnabled(true);
						row.setEnabled(true);
						col.setEnabled(true);
						determinant.setEnabled(true);
						inverse.setEnabled(true);
						transposition.setEnabled(true);
						multiply.setEnabled(true);
						equals.setEnabled(true);
						break;
							
				}
			}
	    	public void cellUpdated(List<Matrix> matrices, String currentCellValue, int currentCell, int currentMatrix) {
	    		display.draw(matrices, currentCellValue, currentCell, currentMatrix, _engine.operation);
	    	}
	    });
	    
	    // Replays the current state through the new listener so the buttons match a restored
	    // engine.
	    _engine.stateChange(_engine.state);
	    
	    _detector = new GestureDetector(this, this);
	}
	
	/**
	 * Bound to the buttons by id; ids not listed here are ignored.
	 */
	public void onClick(View v) {
		switch(v.getId()) {
			
			case R.id.det: _engine.determinant(); break;
			case R.id.inv: _engine.inverse(); break;
			case R.id.trans: _engine.transposition(); break;
				
			// Clear, multiply, add row, LU, sum and subtract also try to show an ad; loadAds
			// throttles this itself.
			case R.id.clear: loadAds(); _engine.clear(); break;
			
			case R.id.num_7: _engine.passValue('7'); break;
			case R.id.num_8: _engine.passValue('8'); break;
			case R.id.num_9: _engine.passValue('9'); break;
			
			case R.id.multiply: loadAds(); _engine.multiply(); break;
			
			case R.id.num_4: _engine.passValue('4'); break;
			case R.id.num_5: _engine.passValue('5'); break;
			case R.id.num_6: _engine.passValue('6'); break;
			
			case R.id.add_row: loadAds(); _engine.sizeChange(State.ADD_ROW); break;
			
			case R.id.num_1: _engine.passValue('1'); break;
			case R.id.num_2: _engine.passValue('2'); break;
			case R.id.num_3: _engine.passValue('3'); break;
			
			case R.id.add_column: _engine.sizeChange(State.ADD_COLUMN); break;
			
			case R.id.div: _engine.passValue('/'); break;
			case R.id.num_0: _engine.passValue('0'); break;
			case R.id.sign: _engine.passValue('-'); break;
			
			case R.id.equals: _engine.equals(); break;
			
			case R.id.lu: loadAds(); _engine.lu();  break;
			case R.id.add: loadAds(); _engine.sum();  break;
			case R.id.sub: loadAds(); _engine.sub();  break;
		}
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The gesture detector sees every touch first, but the event still goes on to the views,
		// so button taps keep working.
		_detector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}
	
	/**
	 * Called when a fling event is dispatched.
	 * 
	 * @param e1
	 *            The first down motion event that started the fling.
	 * @param e2
	 *            The move motion event that triggered the current onFling.
	 * @param velocityX
	 *            The velocity of this fling measured in pixels per second along
	 *            the x axis.
	 * @param velocityY
	 *            The velocity of this fling measured in pixels per second along
	 *            the y axis.
	 * @return true if the event is consumed, false if the event should continue
	 *         dispatching.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Minimum travel in pixels; vertical movement is checked first, so a diagonal fling past
		// the threshold counts as up or down.
		float sensitivity = 50;
		if (e1.getY() - e2.getY() > sensitivity) {
			_engine.move(Direction.TOP);
		}
		else if (e2.getY() - e1.getY() > sensitivity) {
			_engine.move(Direction.BOTTOM);
			loadAds();
		}
		else if (e1.getX() - e2.getX() > sensitivity) {
			_engine.move(Direction.LEFT);
		}
		else if (e2.getX() - e1.getX() > sensitivity) {
			_engine.move(Direction.RIGHT);
		}
		// Always consumes the fling, even one below the threshold.
		return true;
	}

	/**
	 * Called when a long press event is dispatched.
	 * 
	 * @param e
	 *            The initial on down motion event that started the longpress.
	 */
	@Override
	public void onLongPress(MotionEvent e) {
	}

	/**
	 * Called when a scroll event is dispatched.
	 * 
	 * @param e1
	 *            The first down motion event that started the scroll.
	 * @param e2
	 *            The move motion event that triggered the current onScroll.
	 * @param distanceX
	 *            The distance along the X axis that has been scrolled since the last
	 *            call to onScroll. This is NOT the distance between {@code e1}
	 *            and {@code e2}.
	 * @param distanceY
	 *            The distance along the Y axis that has been scrolled since the last
	 *            call to onScroll. This is NOT the distance between {@code e1}
	 *            and {@code e2}.
	 * @return true if the event is consumed, false if the event should continue
	 *         dispatching.
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	/**
	 * Called when a down event is dispatched.
	 * 
	 * @param e
	 *            The down motion event.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	/**
	 * Called when a short press event is dispatched.
	 * 
	 * @param e
	 *            The initial on down motion event that started the shortpress.
	 */
	@Override
	public void onShowPress(MotionEvent e) {
	}

	/**
	 * Called when a tap is detected.
	 * 
	 * @param e
	 *            The on up motion event that completed the first tap of the tap.
	 * @return true if the event is consumed, false if the event should continue
	 *         dispatching.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Engine must stay Parcelable under the key "engine", which onCreate reads back.
		outState.putParcelable("engine", _engine);
	}
	
	private void loadAds() {
		// 1000*60*5 is 300000 ms, so at most one ad request starts every five minutes.
		if (System.currentTimeMillis() > _lastTime + 1000*60*5) {
			_mInterstitialAd = new InterstitialAd(this);
			_mInterstitialAd.setAdUnitId(getString(R.string.ad_unit_id));
		      
			AdRequest adRequest = new AdRequest.Builder().build();
			_mInterstitialAd.loadAd(adRequest);
			// The ad is shown as soon as it loads instead of being cached for later.
			_mInterstitialAd.setAdListener(new AdListener() {
			    public void onAdLoaded() {
			        showInterstitial();
			    }
		    });
			// The timestamp is set when the request starts, not when the ad is shown, so a failed
			// load still blocks retries for five minutes.
			_lastTime = System.currentTimeMillis();
		}
		
	}
	
	private void showInterstitial() {
	    if (_mInterstitialAd != null && _mInterstitialAd.isLoaded()) {
	      _mInterstitialAd.show();
	      // Called right after show; the throttle blocks a new request within five minutes, so
	      // this does not loop.
	      loadAds();
	    }
	}
	
}
