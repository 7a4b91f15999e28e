/*
 * Calls Engine2 directly with no activity: digits go in through input, and matrices grow through
 * sizeChange. The test then reads the public matrices, expression, currentValue and cursor
 * indexes. Each test gets a new engine with fractions turned on, so cells print as fractions.
 */
package net.mirorel.matrix.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Engine2Test {
    private Engine2 engine;

    @Before
    public void fractionMode() {
        // The separator is static, so it is set on every run rather than trusting what an earlier
        // test left.
        CalculatorActivity.DECIMAL_SEPARATOR = Engine2.FRACTION_SLASH;
        engine = new Engine2();
    }

    /** Types a 2x2 matrix cell by cell, as the add_column and add_row buttons do. */
    private void type(char a, char b, char c, char d) {
        engine.input(a);
        engine.sizeChange(Resize.COLUMN, true);
        engine.input(b);
        engine.sizeChange(Resize.ROW, true);
        engine.input(c);
        engine.sizeChange(Resize.COLUMN, true);
        engine.input(d);
    }

    private List<String> matrices() {
        List<String> printed = new ArrayList<>();
        for (Matrix m : engine.matrices) printed.add(MatrixTest.cells(m));
        return printed;
    }

    @Test
    public void multiplicationGoesBeforeAddition() {
        // [0 1; 1 0] × [1 2; 3 4] = [3 4; 1 2] is taken first; adding [1 2; 3 4] gives [4 6; 4 6].
        type('1', '2', '3', '4');
        engine.sum();
        type('0', '1', '1', '0');
        engine.multiply();
        type('1', '2', '3', '4');
        engine.equals(false);
        assertEquals("[0, +, 1, \u00d7, 2, =, 3]", engine.expression.toString());
        assertEquals("2x2: 4 6 4 6", matrices().get(3));
    }

    @Test
    public void divisionMultipliesByTheDivisorsInverse() {
        // The inverse of [2 0; 0 4] is [1/2 0; 0 1/4], so the product is [1/2 2/4; 3/2 1], which
        // reduces to [1/2 1/2; 3/2 1].
        type('1', '2', '3', '4');
        engine.divide();
        type('2', '0', '0', '4');
        engine.equals(false);
        assertEquals("2x2: 1\u20442 1\u20442 3\u20442 1", matrices().get(2));
    }

    @Test
    public void impossibleStepsLeaveTheExpressionAsItWas() {
        type('1', '2', '3', '4');
        engine.sum();
        // A 2x2 plus a 1x1 has no sum, so equals is expected to change nothing.
        engine.input('5');
        engine.equals(false);
        assertEquals("[0, +, 1]", engine.expression.toString());

        // The two clears are expected to undo the 5 and the +; [1 2; 2 4] has determinant 1·4 −
        // 2·2 = 0, so the division cannot proceed.
        engine.clear(0);
        engine.clear(0);
        engine.divide();
        type('1', '2', '2', '4');
        engine.equals(false);
        assertEquals("[0, \u00f7, 1]", engine.expression.toString());
        assertEquals(2, engine.matrices.size());
    }

    @Test
    public void determinantOfATwoByTwoLeavesTheCursorOnTheResult() {
        type('1', '2', '3', '4');
        engine.determinant();
        assertEquals("-2", engine.currentValue);
        assertEquals("[0, =, 1]", engine.expression.toString());

        // Typing after the result extends it (−2 becomes −25), and only that matrix is left.
        engine.input('5');
        assertEquals("[1x1: -25]", matrices().toString());
    }

    @Test
    public void inverseReplacesTheActiveMatrixWhereItStands() {
        type('1', '2', '3', '4');
        engine.sum();
        type('5', '6', '7', '8');
        // Four left moves step back from cell 3 of matrix 1 to matrix 0.
        for (int cell = 3; cell >= 0; cell--) engine.move(Direction.LEFT);
        assertEquals(0, engine.activeMatrixIdx);
        // Adjugate [4 −2; −3 1] over −2 gives [−2 1; 3/2 −1/2]; matrix 1 stays untouched.
        engine.inverse();
        assertEquals("[2x2: -2 1 3\u20442 -1\u20442, 2x2: 5 6 7 8]", matrices().toString());

        engine.transposition();
        assertEquals("[2x2: -2 3\u20442 1 -1\u20442, 2x2: 5 6 7 8]", matrices().toString());
    }

    @Test
    public void anArrowOnAnEngineWithNoMatrixDoesNothing() throws Exception {
        // move runs on a daemon thread with a 20 s join, so a loop that never ends fails the test
        // instead of stalling the run.
        Thread moving = new Thread(() -> engine.move(Direction.LEFT));
        moving.setDaemon(true);
        moving.start();
        moving.join(20000);
        assertFalse("the move hangs", moving.isAlive());
        assertEquals(0, engine.matrices.size());
    }

    @Test
    public void singularMatrixHasNoInverse() {
        type('1', '2', '2', '4');
        // The determinant 1·4 − 2·2 is 0, so the matrix is expected to stay as typed.
        engine.inverse();
        assertEquals("[2x2: 1 2 2 4]", matrices().toString());
    }
}
