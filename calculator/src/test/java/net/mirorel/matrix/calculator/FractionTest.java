/*
 * Checks how fractionFromString reads unfinished and finished text, and how print and
 * completePrint render in fraction and decimal modes. Results are compared with equals(Fraction),
 * which reduces both sides first, so of(2, 4) would match of(1, 2). The @After puts the static
 * separator back in fraction mode, because the decimal tests change it.
 */
package net.mirorel.matrix.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FractionTest {
    private static Fraction read(String text) {
        return Fraction.fractionFromString(text);
    }

    private static Fraction of(long numerator, long denominator) {
        return Fraction.fractionWithNumerator(BigInteger.valueOf(numerator), BigInteger.valueOf(denominator));
    }

    @After
    public void fractionMode() {
        CalculatorActivity.DECIMAL_SEPARATOR = Engine2.FRACTION_SLASH;
    }

    @Test
    public void unfinishedInputReadsAsFarAsItGoes() {
        assertTrue(read("-").equals(of(0, 1)));
        assertTrue(read(".").equals(of(0, 1)));
        // The slash alone splits into two empty parts: numerator 0 and denominator 0, which
        // fractionWithNumerator turns into 1. Likewise "3" over "0" reads as 3/1.
        assertTrue(read("\u2044").equals(of(0, 1)));
        assertTrue(read("3\u2044").equals(of(3, 1)));
        assertTrue(read("1.").equals(of(1, 1)));
        assertTrue(read("3\u20440").equals(of(3, 1)));
    }

    @Test
    public void finishedInputReadsAsFractionOrDecimal() {
        assertTrue(read("-1\u20442").equals(of(-1, 2)));
        assertTrue(read("2\u20444").equals(of(1, 2)));
        // 1.25 becomes 125/100, reduced to 5/4; in −0,5 the minus is stripped, 5/10 reduces to
        // 1/2, and the result is then negated.
        assertTrue(read("1.25").equals(of(5, 4)));
        assertTrue(read("-0,5").equals(of(-1, 2)));
    }

    @Test
    public void fractionModePrintsWholeNumbersAndFractions() {
        CalculatorActivity.DECIMAL_SEPARATOR = Engine2.FRACTION_SLASH;
        // 6/−2 is stored as given; add computes 6·1 + 0·(−2) over −2, divides by gcd 2 and moves
        // the sign to the numerator, giving −3/1, printed "-3".
        assertEquals("-3", of(6, -2).add(of(0, 1)).print());
        assertEquals("5\u20444", of(5, 4).print());
        assertEquals("5\u20444", of(5, 4).completePrint());
    }

    @Test
    public void decimalModePrintsRoundedAndCompleteDecimals() {
        CalculatorActivity.DECIMAL_SEPARATOR = '.';
        // 1/3 rounds HALF_UP to three places in print and to ten in completePrint, since 3 is not
        // a product of 2s and 5s; 1/2048 = 2^−11 ends after 11 places and prints exactly.
        assertEquals("0.333", of(1, 3).print());
        assertEquals("0.3333333333", of(1, 3).completePrint());
        assertEquals("0.00048828125", of(1, 2048).completePrint());
        assertEquals("3", of(3, 1).completePrint());

        CalculatorActivity.DECIMAL_SEPARATOR = ',';
        assertEquals("-1,25", of(-5, 4).print());
        // With ',' as separator completePrint gives −1,25, and reading that text back gives −5/4
        // again.
        assertTrue(read(of(-5, 4).completePrint()).equals(of(-5, 4)));
    }
}
