/*
 * Drives CalculatorActivity under Robolectric by clicking its buttons and sending swipe gestures,
 * then reads the activity's private _engine field by reflection to check the matrices, cursor,
 * state and operation the Engine holds. Each test gets a fresh activity from start(), and
 * matrices() prints every matrix as "RxC:" followed by its cells in list order, joined by ", "
 * through List.toString, so two 2x2 matrices read "[2x2: 1 2 3 4, 2x2: ...]".
 */
package net.mirorel.dark.matrix.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CalculatorActivityTest {
    private ActivityController<CalculatorActivity> controller;

    @Before
    public void start() throws Exception {
        // _lastTime is set with a null receiver, so it is static and outlives each activity;
        // zeroing it before setup keeps the value set by the interstitial test from leaking into
        // other tests.
        Field lastTime = CalculatorActivity.class.getDeclaredField("_lastTime");
        lastTime.setAccessible(true);
        lastTime.setLong(null, 0);
        controller = Robolectric.buildActivity(CalculatorActivity.class).setup();
    }

    /**
     * Clicks go through the activity's own listeners in the given order, so a whole key sequence
     * can be typed in one call.
     */
    private void press(int... ids) {
        for (int id : ids) {
            controller.get().findViewById(id).performClick();
        }
    }

    /**
     * Returns the live Engine rather than a copy, so reads after later presses see their changes.
     */
    private Engine engine() throws Exception {
        Field field = CalculatorActivity.class.getDeclaredField("_engine");
        field.setAccessible(true);
        return (Engine) field.get(controller.get());
    }

    /** The cells of each matrix, printed and joined by spaces. */
    private List<String> matrices() throws Exception {
        List<String> printed = new ArrayList<>();
        for (Matrix matrix : engine().matrices) {
            StringBuilder cells = new StringBuilder(matrix.rows + "x" + matrix.cols + ":");
            for (Fraction cell : matrix.matrix) cells.append(' ').append(cell.print());
            printed.add(cells.toString());
        }
        return printed;
    }

    /**
     * Sends down, move and up events 40 ms apart from a fixed point, with the move halfway along,
     * so a dx or dy of 150 makes a plain horizontal or vertical gesture.
     */
    private void swipe(float dx, float dy) {
        long down = SystemClock.uptimeMillis();
        float x = 160, y = 100;
        controller.get().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        controller.get().dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2, 0));
        controller.get().dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    /**
     * Traced through Engine: 1 starts a 1x1 matrix, add_column grows it to 1x2 at cell 1, add_row
     * on the last row appends a zero row and moves to cell 1 + (2 - 1 % 2) = 2, and add_column
     * then steps to cell 3, giving 1 2 3 4.
     */
    private void typeTwoByTwo() {
        press(R.id.num_1, R.id.add_column, R.id.num_2, R.id.add_row, R.id.num_3, R.id.add_column, R.id.num_4);
    }

    private boolean enabled(int id) {
        return controller.get().findViewById(id).isEnabled();
    }

    @Test
    public void startShowsTheDisplayAndEnablesEditingOnceANumberIsTyped() {
        assertNotNull(controller.get().findViewById(R.id.display));
        for (int id : new int[]{R.id.clear, R.id.add_row, R.id.add_column, R.id.multiply, R.id.equals}) {
            assertFalse(enabled(id));
        }
        assertTrue(enabled(R.id.det));

        press(R.id.num_7);
        for (int id : new int[]{R.id.clear, R.id.add_row, R.id.add_column, R.id.multiply, R.id.equals}) {
            assertTrue(enabled(id));
        }
    }

    @Test
    public void typingACellTogglesTheSignMakesFractionsAndReplacesAZero() throws Exception {
        // The leading 0 is replaced by 3 rather than kept, "/" and 4 make "3/4", and sign prepends
        // "-" because none is present; pressing sign again strips it.
        press(R.id.num_0, R.id.num_3, R.id.div, R.id.num_4, R.id.sign);
        assertEquals("-3/4", engine().currentNumber);
        assertEquals("[1x1: -3/4]", matrices().toString());

        press(R.id.sign);
        assertEquals("[1x1: 3/4]", matrices().toString());
    }

    @Test
    public void signToggledOffOnABackspacedCellKeepsItsValueAndTheEmptyLabelIsDrawn() throws Exception {
        // Clear turns "-5" into "-", which insertParsedFraction skips, and sign then leaves "",
        // also skipped, so the cell keeps -5 while the typed string is empty.
        press(R.id.num_5, R.id.sign, R.id.clear, R.id.sign);
        assertEquals("", engine().currentNumber);
        assertEquals("[1x1: -5]", matrices().toString());

        View display = controller.get().findViewById(R.id.display);
        assertTrue(display.getWidth() > 0);
        Canvas canvas = new Canvas(Bitmap.createBitmap(display.getWidth(), display.getHeight(), Bitmap.Config.ARGB_8888));
        // Drawing runs on a daemon thread with a 20 second join, so a display that loops on the
        // empty label fails this test instead of hanging the run.
        Thread drawing = new Thread(() -> display.draw(canvas));
        drawing.setDaemon(true);
        drawing.start();
        drawing.join(20000);
        assertFalse("drawing the display hangs", drawing.isAlive());
        // An empty string is neither "0" nor "-0", so the digit is appended to it and the cell
        // becomes 3.
        press(R.id.num_3);
        assertEquals("[1x1: 3]", matrices().toString());
    }

    @Test
    public void buttonsAndSwipesGrowTheMatrixAndMoveTheCursor() throws Exception {
        press(R.id.num_1, R.id.add_column, R.id.num_2);
        // A downward swipe acts like add_row here, appending a row and moving to cell 2; the
        // rightward swipe then steps to cell 3.
        swipe(0, 150);
        press(R.id.num_3);
        swipe(150, 0);
        press(R.id.num_4);
        assertEquals("[2x2: 1 2 3 4]", matrices().toString());
        assertEquals(3, engine().getCurrentCell());

        // Up subtracts the column count (3 - 2 = 1); left steps back one cell; add_row from cell 0
        // is not on the last row, so it moves down by two columns to cell 2.
        swipe(0, -150);
        assertEquals(1, engine().getCurrentCell());
        swipe(-150, 0);
        assertEquals(0, engine().getCurrentCell());
        press(R.id.add_row);
        assertEquals(2, engine().getCurrentCell());
    }

    @Test
    public void multiplyingByAOneByOneMatrixScalesTheOther() throws Exception {
        typeTwoByTwo();
        press(R.id.multiply);
        assertFalse(enabled(R.id.det));
        // The 1x1 second matrix passes isMultiplyPossible by size alone, so equals scales every
        // cell by 2; multiplying by the 2x2 identity afterwards leaves the cells unchanged.
        press(R.id.num_2, R.id.equals);
        assertEquals("[2x2: 2 4 6 8]", matrices().toString());

        press(R.id.multiply, R.id.num_1, R.id.add_column, R.id.num_0, R.id.add_row, R.id.num_0, R.id.add_column, R.id.num_1, R.id.equals);
        assertEquals("[2x2: 2 4 6 8]", matrices().toString());
    }

    @Test
    public void addingAndSubtractingTakeTheSecondMatrixCellByCell() throws Exception {
        // [1 2] + [3 5] gives [4 7]; subtraction multiplies the second matrix by -1 and sums, so
        // [4 7] - [5 5] gives [-1 2].
        press(R.id.num_1, R.id.add_column, R.id.num_2, R.id.add, R.id.num_3, R.id.add_column, R.id.num_5, R.id.equals);
        assertEquals("[1x2: 4 7]", matrices().toString());

        press(R.id.sub, R.id.num_5, R.id.add_column, R.id.num_5, R.id.equals);
        assertEquals("[1x2: -1 2]", matrices().toString());
    }

    @Test
    public void sumOfMatricesWithOtherRowCountsIsRefused() throws Exception {
        press(R.id.num_1, R.id.add_column, R.id.num_2, R.id.add);
        typeTwoByTwo();
        // isSumPossible fails on 1 row against 2, so equals leaves both matrices in place.
        press(R.id.equals);
        assertEquals("[1x2: 1 2, 2x2: 1 2 3 4]", matrices().toString());
    }

    @Test
    public void determinantIsShownAfterEqualsUntilCleared() throws Exception {
        typeTwoByTwo();
        // The determinant 1*4 - 2*3 = -2 is appended as a second 1x1 matrix; clear in the
        // DETERMINANT state removes only that one.
        press(R.id.det);
        assertEquals("[2x2: 1 2 3 4, 1x1: -2]", matrices().toString());
        assertEquals(State.DETERMINANT, engine().state);
        assertFalse(enabled(R.id.det));
        assertFalse(enabled(R.id.equals));

        press(R.id.clear);
        assertEquals("[2x2: 1 2 3 4]", matrices().toString());
        assertTrue(enabled(R.id.det));
    }

    @Test
    public void inverseReplacesTheMatrixUnlessItIsSingular() throws Exception {
        typeTwoByTwo();
        // The transposed cofactor matrix [4 -2; -3 1] divided by the determinant -2 gives [-2 1;
        // 3/2 -1/2].
        press(R.id.inv);
        assertEquals("[2x2: -2 1 3/2 -1/2]", matrices().toString());

        start();
        // Here the determinant is 1*4 - 2*2 = 0, so inverse leaves the matrix as typed.
        press(R.id.num_1, R.id.add_column, R.id.num_2, R.id.add_row, R.id.num_2, R.id.add_column, R.id.num_4, R.id.inv);
        assertEquals("[2x2: 1 2 2 4]", matrices().toString());
    }

    @Test
    public void transpositionAndLuDecomposition() throws Exception {
        typeTwoByTwo();
        press(R.id.trans);
        assertEquals("[2x2: 1 3 2 4]", matrices().toString());

        press(R.id.lu);
        // For [1 3; 2 4], L holds the multiplier 2 and U's last cell is 4 - 2*3 = -2; lu leaves a
        // pending multiply with the cursor on U.
        assertEquals("[2x2: 1 0 2 1, 2x2: 1 3 0 -2]", matrices().toString());
        assertEquals("MUL", engine().operation);
        assertEquals(1, engine().getCurrentMatrix());
    }

    @Test
    public void luOfAMatrixThatIsNotSquareChangesNothing() throws Exception {
        press(R.id.num_1, R.id.add_column, R.id.num_2, R.id.lu);
        assertEquals("[1x2: 1 2]", matrices().toString());
    }

    /**
     * Clearing from cell 3 of the 2x2 drops the typed 5, then cell 3 with no size change, then
     * cell 2, which starts a row, so rows drop to 1; the last two clears shrink the single row and
     * then remove the matrix, returning to WAITING.
     */
    @Test
    public void clearRemovesADigitThenACellThenARowThenTheMatrix() throws Exception {
        typeTwoByTwo();
        press(R.id.num_5);
        press(R.id.clear);
        assertEquals("[2x2: 1 2 3 4]", matrices().toString());
        press(R.id.clear);
        assertEquals("[2x2: 1 2 3]", matrices().toString());
        press(R.id.clear);
        assertEquals("[1x2: 1 2]", matrices().toString());
        press(R.id.clear);
        assertEquals("[1x1: 1]", matrices().toString());
        press(R.id.clear);
        assertTrue(engine().matrices.isEmpty());
        assertFalse(enabled(R.id.clear));
    }

    @Test
    public void rotationKeepsTheMatricesTheCursorAndThePendingOperation() throws Exception {
        typeTwoByTwo();
        press(R.id.add, R.id.num_1);
        // The matrices, cursor and ADD_MATRIX state survive recreation, so the 1x1 second matrix
        // can still be grown into [1 1; 1 1] and added, giving [2 3; 4 5].
        controller.recreate();

        assertEquals("[2x2: 1 2 3 4, 1x1: 1]", matrices().toString());
        assertEquals(1, engine().getCurrentMatrix());
        assertEquals(State.ADD_MATRIX, engine().state);
        press(R.id.add_column, R.id.num_1, R.id.add_row, R.id.num_1, R.id.add_column, R.id.num_1, R.id.equals);
        assertEquals("[2x2: 2 3 4 5]", matrices().toString());
    }

    @Test
    public void anInterstitialIsAskedForAtMostEveryFiveMinutes() throws Exception {
        Field ad = CalculatorActivity.class.getDeclaredField("_mInterstitialAd");
        ad.setAccessible(true);
        press(R.id.num_1);
        assertNull(ad.get(controller.get()));

        press(R.id.clear);
        Object first = ad.get(controller.get());
        assertNotNull(first);
        press(R.id.num_1, R.id.multiply, R.id.lu);
        swipe(0, 150);
        assertSame(first, ad.get(controller.get()));

        Field lastTime = CalculatorActivity.class.getDeclaredField("_lastTime");
        lastTime.setAccessible(true);
        lastTime.setLong(null, System.currentTimeMillis() - 5 * 60 * 1000 - 1);
        press(R.id.add);
        assertNotSame(first, ad.get(controller.get()));
    }
}
