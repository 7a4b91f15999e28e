/*
 * Drives CalculatorActivity under Robolectric the way a user would: buttons through performClick,
 * swipes and holds as MotionEvents dispatched to the activity. It then reads back the labels and,
 * through reflection, the private _engine field's matrices, expression and cursor. The @Before
 * builds a fresh activity for each test, but the static CalculatorActivity.DECIMAL_SEPARATOR and
 * the Robolectric qualifiers a test sets are not reset here. Matrices are compared as the strings
 * MatrixTest.cells prints, so the expected text depends on the separator in force when matrices()
 * is called.
 */
package net.mirorel.matrix.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CalculatorActivityTest {
    private ActivityController<CalculatorActivity> controller;

    @Before
    public void start() {
        // setup() takes the activity through create, start and resume to visible, so views exist
        // and clicks reach their listeners.
        controller = Robolectric.buildActivity(CalculatorActivity.class).setup();
    }

    private void press(int... ids) {
        // Clicks run in argument order, and performClick calls the listener synchronously, so each
        // press sees the effect of the one before.
        for (int id : ids) {
            controller.get().findViewById(id).performClick();
        }
    }

    private Engine2 engine() throws Exception {
        // Reflection on a private field: renaming _engine or changing its type breaks every test
        // that reads the engine.
        Field field = CalculatorActivity.class.getDeclaredField("_engine");
        field.setAccessible(true);
        return (Engine2) field.get(controller.get());
    }

    private String text(int id) {
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }

    private List<String> matrices() throws Exception {
        List<String> printed = new ArrayList<>();
        for (Matrix m : engine().matrices) printed.add(MatrixTest.cells(m));
        return printed;
    }

    /**
     * Row-major entry of a 2x2 through the size buttons; the tests below expect it to leave the
     * cells as a b c d.
     */
    private void typeTwoByTwo(int a, int b, int c, int d) {
        press(a, R.id.add_column, b, R.id.add_row, c, R.id.add_column, d);
    }

    private void touch(int action, long down, long time, float x, float y) {
        // The last argument is metaState 0; down is the gesture's shared downTime, while time
        // advances per event.
        controller.get().dispatchTouchEvent(MotionEvent.obtain(down, time, action, x, y, 0));
    }

    private void swipe(float dx, float dy) {
        // Starts at (160, 90) and sends DOWN, a MOVE at the halfway point and UP, 20 ms apart; a
        // positive dx goes right and a positive dy goes down. The tests use 150 pixels over 40 ms.
        long down = SystemClock.uptimeMillis();
        float x = 160, y = 90;
        touch(MotionEvent.ACTION_DOWN, down, down, x, y);
        touch(MotionEvent.ACTION_MOVE, down, down + 20, x + dx / 2, y + dy / 2);
        touch(MotionEvent.ACTION_UP, down, down + 40, x + dx, y + dy);
    }

    /** Holds a finger on a control for the given time, then lifts it. */
    private void hold(int id, Duration duration) {
        View view = controller.get().findViewById(id);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Aims at the view's centre in window coordinates, the same frame the activity dispatches
        // in.
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, down, down, x, y);
        // idleFor advances the main looper's clock by the whole duration, so callbacks posted with
        // a delay during the hold run before the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        touch(MotionEvent.ACTION_UP, down, SystemClock.uptimeMillis(), x, y);
        // Runs whatever the release posted before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startOpensTheDayLayoutAndNightModeTheDarkOne() {
        assertNotNull(controller.get().findViewById(R.id.display));
        assertEquals("", text(R.id.rank));
        assertEquals("", text(R.id.current));
        // Expected label of the div button while fractions are in use.
        assertEquals("\u215F", text(R.id.div));
        assertEquals(Color.parseColor("#2c3e50"), ((TextView) controller.get().findViewById(R.id.rank)).getCurrentTextColor());

        // New qualifiers reach only activities built afterwards, so the activity is rebuilt to
        // load the night resources.
        RuntimeEnvironment.setQualifiers("+night");
        controller = Robolectric.buildActivity(CalculatorActivity.class).setup();
        assertEquals(Color.parseColor("#b0b6ba"), ((TextView) controller.get().findViewById(R.id.rank)).getCurrentTextColor());
    }

    @Test
    public void typingACellShowsInTheCurrentLabel() throws Exception {
        // Expects the leading 0 to vanish and sign to negate the whole cell: 03, slash, 4 shows as
        // minus three quarters.
        press(R.id.num_0, R.id.num_3, R.id.div, R.id.num_4, R.id.sign);
        assertEquals("-3\u20444", text(R.id.current));
        assertEquals("[1x1: -3\u20444]", matrices().toString());
    }

    @Test
    public void buttonsAndSwipesGrowTheMatrixAndMoveBackToThePreviousMatrix() throws Exception {
        press(R.id.num_1, R.id.add_column, R.id.num_2);
        // Expected to add a row below, with a later right swipe filling the second column, giving
        // [1 2; 3 4].
        swipe(0, 150);
        press(R.id.num_3);
        swipe(150, 0);
        press(R.id.num_4);
        assertEquals("[2x2: 1 2 3 4]", matrices().toString());

        // An upward swipe from cell 3 is expected to reach cell 1, the cell above it; add_row then
        // returns to cell 3.
        swipe(0, -150);
        assertEquals(1, engine().activeCellIdx);
        press(R.id.add_row);
        assertEquals(3, engine().activeCellIdx);

        press(R.id.add, R.id.num_5);
        // A left swipe from the new operand goes back to matrix 0, whose last cell, 4, is shown.
        swipe(-150, 0);
        assertEquals(0, engine().activeMatrixIdx);
        assertEquals("4", text(R.id.current));
    }

    @Test
    public void equalsEvaluatesTheWholeExpressionMultiplyingAndDividingFirst() throws Exception {
        // Multiply and divide before add and subtract: 3 × 8 = 24, 24 ÷ 2 = 12, then 2 + 12 − 1 =
        // 13.
        press(R.id.num_2, R.id.add, R.id.num_3, R.id.multiply, R.id.num_8, R.id.divide, R.id.num_2, R.id.sub, R.id.num_1, R.id.equals);
        assertEquals("13", text(R.id.current));

        // A digit after equals extends the result (13 becomes 130), and the expression shrinks to
        // that single operand.
        press(R.id.num_0);
        assertEquals("[1x1: 130]", matrices().toString());
        assertEquals("[0]", engine().expression.toString());
    }

    @Test
    public void determinantInverseTranspositionAndLu() throws Exception {
        typeTwoByTwo(R.id.num_1, R.id.num_2, R.id.num_3, R.id.num_4);
        // Transposing [1 2; 3 4] swaps 2 and 3.
        press(R.id.trans);
        assertEquals("[2x2: 1 3 2 4]", matrices().toString());
        // det of [1 3; 2 4] is 1·4 − 3·2 = −2; the adjugate [4 −3; −2 1] over −2 gives [−2 3/2; 1
        // −1/2].
        press(R.id.inv);
        assertEquals("[2x2: -2 3\u20442 1 -1\u20442]", matrices().toString());
        // A second inverse restores [1 3; 2 4], whose determinant is −2.
        press(R.id.inv, R.id.det);
        assertEquals("-2", text(R.id.current));

        press(R.id.clear);
        // Doolittle on [1 3; 2 4]: factor 2/1 = 2, so L = [1 0; 2 1] and U's second row is 2 − 2·1
        // = 0, 4 − 2·3 = −2; the expression shows L × U = the matrix.
        press(R.id.lu);
        assertEquals("[2x2: 1 0 2 1, 2x2: 1 3 0 -2, 2x2: 1 3 2 4]", matrices().toString());
        assertEquals("[0, \u00d7, 1, =, 2]", engine().expression.toString());
    }

    @Test
    public void rankLabelShowsTheRankOfACompleteMatrix() {
        press(R.id.num_1, R.id.add_column, R.id.num_2, R.id.add_row);
        // [1 2] gives rank 1; once [1 2; 3 4] is complete its determinant −2 is nonzero, so the
        // rank is 2.
        assertEquals("rank: 1", text(R.id.rank));
        press(R.id.num_3, R.id.add_column, R.id.num_4);
        assertEquals("rank: 2", text(R.id.rank));
    }

    @Test
    public void clearTapsRemoveADigitACellAnOperatorAndAResult() throws Exception {
        press(R.id.num_1, R.id.add_column, R.id.num_2, R.id.num_5);
        // The first clear removes the last digit (25 becomes 2), the second empties the cell to 0,
        // the third removes the cell.
        press(R.id.clear);
        assertEquals("[1x2: 1 2]", matrices().toString());
        press(R.id.clear);
        assertEquals("[1x2: 1 0]", matrices().toString());
        press(R.id.clear);
        assertEquals("[1x1: 1]", matrices().toString());

        // Clearing right after an operator removes it, leaving the single operand 0.
        press(R.id.add, R.id.clear);
        assertEquals("[0]", engine().expression.toString());
        press(R.id.add, R.id.num_2, R.id.equals);
        // Clearing a result removes it and the equals sign, leaving 0 + 1 and both operands.
        press(R.id.clear);
        assertEquals("[0, +, 1]", engine().expression.toString());
        assertEquals(2, engine().matrices.size());
    }

    @Test
    public void clearingAMiddleOperandAwayRenumbersTheOperandsAfterIt() throws Exception {
        press(R.id.num_1, R.id.add, R.id.num_2, R.id.add, R.id.num_3, R.id.add, R.id.num_4);
        // Two left swipes from operand 3 land on operand 1, the 2; two clears empty it and remove
        // it, so 1 + 3 + 4 = 8 and the operands after it are renumbered.
        swipe(-150, 0);
        swipe(-150, 0);
        press(R.id.clear, R.id.clear);
        assertEquals("[0, +, 1, +, 2]", engine().expression.toString());
        press(R.id.equals);
        assertEquals("8", text(R.id.current));
    }

    @Test
    public void holdingClearClearsUntilTheFingerLiftsOrNothingIsLeft() throws Exception {
        typeTwoByTwo(R.id.num_1, R.id.num_2, R.id.num_3, R.id.num_4);
        // A 900 ms hold is expected to remove only the last cell, and a 3 s hold to empty every
        // matrix.
        hold(R.id.clear, Duration.ofMillis(900));
        assertEquals("[2x2: 1 2 3]", matrices().toString());

        hold(R.id.clear, Duration.ofSeconds(3));
        assertTrue(engine().matrices.isEmpty());
    }

    @Test
    public void settingsAndALongPressOnDivToggleFractionsAndDecimals() throws Exception {
        // settings switches to decimals with '.', so 1/2 shows as 0.5 and the settings and div
        // labels change; div then types the separator, so 1, 2, 5 reads as 1.25.
        press(R.id.num_1, R.id.div, R.id.num_2, R.id.settings);
        assertEquals('.', CalculatorActivity.DECIMAL_SEPARATOR);
        assertEquals("0.5", text(R.id.current));
        assertEquals("\u2153", text(R.id.settings));
        assertEquals("\uFF0C", text(R.id.div));
        press(R.id.add_column, R.id.num_1, R.id.div, R.id.num_2, R.id.num_5);
        assertEquals("[1x2: 0.5 1.25]", matrices().toString());

        // A long press on div returns to fractions, and 1.25 shows as 5/4.
        controller.get().findViewById(R.id.div).performLongClick();
        assertEquals(Engine2.FRACTION_SLASH.charValue(), CalculatorActivity.DECIMAL_SEPARATOR);
        assertEquals("5\u20444", text(R.id.current));
        assertEquals("0.3", text(R.id.settings));
    }

    @Test
    public void rotationAndNightModeKeepTheMatricesTheExpressionAndTheCursor() throws Exception {
        typeTwoByTwo(R.id.num_1, R.id.num_2, R.id.num_3, R.id.num_4);
        press(R.id.multiply, R.id.num_2);
        swipe(-150, 0);
        // recreate destroys the activity and builds a new one; the matrices, the expression and
        // the cursor at matrix 0, cell 3 are expected to survive.
        controller.recreate();
        assertEquals("[2x2: 1 2 3 4, 1x1: 2]", matrices().toString());
        assertEquals("[0, \u00d7, 1]", engine().expression.toString());
        assertEquals(0, engine().activeMatrixIdx);
        assertEquals(3, engine().activeCellIdx);

        RuntimeEnvironment.setQualifiers("+night");
        controller.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
        assertEquals(Color.parseColor("#b0b6ba"), ((TextView) controller.get().findViewById(R.id.rank)).getCurrentTextColor());
        RuntimeEnvironment.setQualifiers("+notnight");
        controller.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
        // Equals after the two configuration changes still computes [1 2; 3 4] × 2 = [2 4; 6 8],
        // stored as matrix 2.
        press(R.id.equals);
        assertEquals("2x2: 2 4 6 8", matrices().get(2));
        Field listeners = Engine2.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        // Exactly one listener remains on the engine after one recreate and two configuration
        // changes.
        assertEquals(1, ((List<?>) listeners.get(engine())).size());
    }

    @Test
    public void adsAreAskedForButNoneShows() throws Exception {
        // The adView stays GONE before and after a settings tap, while the interstitial field has
        // been filled in.
        assertEquals(View.GONE, controller.get().findViewById(R.id.adView).getVisibility());
        Field ad = CalculatorActivity.class.getDeclaredField("_mInterstitialAd");
        ad.setAccessible(true);
        assertNotNull(ad.get(controller.get()));
        press(R.id.settings);
        assertEquals(View.GONE, controller.get().findViewById(R.id.adView).getVisibility());
    }
}
