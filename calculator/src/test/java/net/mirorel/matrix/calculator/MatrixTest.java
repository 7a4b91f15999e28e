/*
 * Tests Matrix arithmetic on small integer matrices, built row-major from strings by the
 * package-visible helper matrix. The helper cells renders a matrix as its shape followed by each
 * cell's print(); the activity and engine tests reuse it too.
 */
package net.mirorel.matrix.calculator;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MatrixTest {
    static Matrix matrix(int rows, int cols, String... cells) {
        Matrix m = new Matrix(rows, cols);
        for (String cell : cells) m.addObject(Fraction.fractionFromString(cell));
        return m;
    }

    static String cells(Matrix m) {
        StringBuilder printed = new StringBuilder(m.rows + "x" + m.cols + ":");
        for (Fraction cell : m.matrix) printed.append(' ').append(cell.print());
        return printed.toString();
    }

    @Test
    public void determinantOfAFourByFourExpandsAlongTheFirstRow() {
        Matrix m = matrix(4, 4, "1", "2", "3", "4", "5", "6", "7", "8", "2", "6", "4", "8", "3", "1", "1", "2");
        assertEquals("72", m.getDeterminant().print());
        // A 1x2 is not square, so the determinant falls back to 0.
        assertEquals("0", matrix(1, 2, "1", "2").getDeterminant().print());
    }

    @Test
    public void inverseIsTheAdjugateOverTheDeterminant() {
        // det = 2(3·2 − 2·1) − 0 + 1(1·1 − 3·1) = 8 − 2 = 6; the transposed cofactor matrix
        // divided by 6 is the inverse, and m times it gives the identity.
        Matrix m = matrix(3, 3, "2", "0", "1", "1", "3", "2", "1", "1", "2");
        Matrix inverse = m.getCofactor().transpose().divideByANumber(m.getDeterminant());
        assertEquals("3x3: 2\u20443 1\u20446 -1\u20442 0 1\u20442 -1\u20442 -1\u20443 -1\u20443 1", cells(inverse));
        assertEquals("3x3: 1 0 0 0 1 0 0 0 1", cells(m.multiply(inverse)));
    }

    @Test
    public void rankCountsIndependentRows() {
        // The second row is twice the first, so the rank is 2. In the 2x3 case, row 0 starts with
        // 0, so the pivot search swaps the rows. An all-zero matrix finds no pivot.
        assertEquals(2, matrix(3, 3, "1", "2", "3", "2", "4", "6", "1", "0", "1").rank());
        assertEquals(2, matrix(2, 3, "0", "0", "1", "1", "2", "3").rank());
        assertEquals(0, matrix(2, 2, "0", "0", "0", "0").rank());
    }

    @Test
    public void luLeavesTheMatrixAsItWasAndMultipliesBackToIt() {
        Matrix m = matrix(3, 3, "2", "1", "1", "4", "3", "3", "8", "7", "9");
        // The factors are 4/2 = 2 and 8/2 = 4; after row 2 becomes [0 3 5], the next factor is 3/1
        // = 3. m itself is unchanged.
        Matrix[] lu = m.lu();
        assertEquals("3x3: 2 1 1 4 3 3 8 7 9", cells(m));
        assertEquals("3x3: 1 0 0 2 1 0 4 3 1", cells(lu[0]));
        assertEquals("3x3: 2 1 1 0 1 1 0 0 2", cells(lu[1]));
        assertEquals(cells(m), cells(lu[0].multiply(lu[1])));
    }

    @Test
    public void aOneByOneFactorMultipliesAsANumber() {
        // The shapes do not chain (1 ≠ 2, then 2 ≠ 1), so the 1x1 operand scales the other. Two
        // 1x2 matrices fit neither case and give null.
        assertEquals("2x2: 3 6 9 12", cells(matrix(1, 1, "3").multiply(matrix(2, 2, "1", "2", "3", "4"))));
        assertEquals("1x2: 2 4", cells(matrix(1, 2, "1", "2").multiply(matrix(1, 1, "2"))));
        assertEquals(null, matrix(1, 2, "1", "2").multiply(matrix(1, 2, "1", "2")));
    }
}
