package net.mirorel.matrix.calculator;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

/**
 * Rational number with BigInteger numerator and denominator. Operations return new reduced
 * instances and leave operands unchanged. Printing follows CalculatorActivity.DECIMAL_SEPARATOR:
 * fractions with the fraction slash, decimals with '.' or ','.
 */
public class Fraction implements Parcelable
{
	/**
	 * Decimal places of a cell on the Display.
	 */
	private static final int PRINT_SCALE = 3;
	/**
	 * Decimal places that editing resumes from when the decimal does not end.
	 */
	private static final int COMPLETE_PRINT_SCALE = 10;

	public BigInteger numerator;
	public BigInteger denominator;

	public Fraction()
	{
		this.numerator = BigInteger.ZERO;
		this.denominator = BigInteger.ONE;
	}

	public Fraction(Parcel in)
	{
		this.numerator = new BigInteger(in.readString());
		this.denominator = new BigInteger(in.readString());
	}

	public static Fraction fractionWithNumerator(BigInteger numerator, BigInteger denominator)
	{
		Fraction t = new Fraction();
		t.numerator = numerator;
		// A zero denominator is replaced by 1, so n/0 becomes n.
		t.denominator = denominator.signum() == 0 ? BigInteger.ONE : denominator;
		return t;
	}

	/**
	 * Reads what the user has typed so far: an optional leading '-', digits, and one fraction
	 * slash or one decimal separator ('.' or ','). Unfinished text reads as far as it goes, so "-"
	 * is 0, "3⁄" is 3 and "1." is 1.
	 */
	public static Fraction fractionFromString(String text)
	{
		boolean negative = text.startsWith("-");
		String[] parts = text.replace("-", "").split("[\u2044.,]", -1);
		BigInteger whole = digits(parts[0]);
		Fraction t;
		if (parts.length < 2)
		{
			t = fractionWithNumerator(whole, BigInteger.ONE);
		} else if (text.indexOf(Engine2.FRACTION_SLASH) >= 0)
		{
			t = fractionWithNumerator(whole, digits(parts[1]));
		} else
		{
			// "1.25" is 125/100; the digits after the separator give the power of ten.
			BigInteger scale = BigInteger.TEN.pow(parts[1].length());
			t = fractionWithNumerator(whole.multiply(scale).add(digits(parts[1])), scale);
		}
		t = t.reduce();
		return negative ? t.negate() : t;
	}

	private static BigInteger digits(String text)
	{
		return text.isEmpty() ? BigInteger.ZERO : new BigInteger(text);
	}

	public Fraction add(Fraction s)
	{
		return fractionWithNumerator(numerator.multiply(s.denominator).add(s.numerator.multiply(denominator)),
				denominator.multiply(s.denominator)).reduce();
	}

	public Fraction subtract(Fraction s)
	{
		return add(s.negate());
	}

	public Fraction multiply(Fraction m)
	{
		Fraction t = new Fraction();
		t.numerator = numerator.multiply(m.numerator);
		t.denominator = denominator.multiply(m.denominator);
		return t.reduce();
	}

	/**
	 * Division by zero gives a zero denominator, which reduce turns into 1/0 or 0/1 as the dark
	 * calculator's Fraction does, rather than throwing.
	 */
	public Fraction divide(Fraction d)
	{
		Fraction t = new Fraction();
		t.numerator = numerator.multiply(d.denominator);
		t.denominator = denominator.multiply(d.numerator);
		return t.reduce();
	}

	public Fraction negate()
	{
		Fraction t = new Fraction();
		t.numerator = numerator.negate();
		t.denominator = denominator;
		return t;
	}

	/**
	 * Lowest terms with a positive denominator; 0/0 becomes 0/1.
	 */
	private Fraction reduce()
	{
		Fraction t = new Fraction();
		BigInteger u = numerator.gcd(denominator);
		if (u.signum() != 0)
		{
			t.numerator = numerator.divide(u);
			t.denominator = denominator.divide(u);
			if (t.denominator.signum() < 0)
			{
				t.numerator = t.numerator.negate();
				t.denominator = t.denominator.negate();
			}
		}
		return t;
	}

	/**
	 * Compares reduced forms, so 2/4 equals 1/2. This overload does not override Object.equals.
	 */
	public boolean equals(Fraction other)
	{
		Fraction curr = reduce();
		Fraction f = other.reduce();
		return curr.numerator.equals(f.numerator) && curr.denominator.equals(f.denominator);
	}

	/**
	 * A cell's text on the Display: a decimal rounded to a few places in decimal mode.
	 */
	public String print()
	{
		return print(PRINT_SCALE);
	}

	/**
	 * The text that editing resumes from: an exact decimal where it ends, otherwise rounded to
	 * more places than print().
	 */
	public String completePrint()
	{
		return print(isDecimalFinite() ? -1 : COMPLETE_PRINT_SCALE);
	}

	/**
	 * @param scale decimal places, or -1 for the exact decimal of a value whose decimal ends
	 */
	private String print(int scale)
	{
		char separator = CalculatorActivity.DECIMAL_SEPARATOR;
		// A zero denominator (a division by zero) has no decimal, so it keeps the fraction form.
		if ((separator != '.' && separator != ',') || denominator.signum() == 0)
		{
			if (denominator.equals(BigInteger.ONE)) return numerator.toString();
			return numerator + "" + Engine2.FRACTION_SLASH + denominator;
		}
		BigDecimal value = scale < 0
				? new BigDecimal(numerator).divide(new BigDecimal(denominator))
				: new BigDecimal(numerator).divide(new BigDecimal(denominator), scale, RoundingMode.HALF_UP);
		value = value.stripTrailingZeros();
		if (value.scale() < 0) value = value.setScale(0);
		return value.toPlainString().replace('.', separator);
	}

	/**
	 * The decimal ends when the denominator has no prime factors but 2 and 5.
	 */
	private boolean isDecimalFinite()
	{
		BigInteger d = denominator;
		if (d.signum() == 0) return false;
		for (BigInteger p : new BigInteger[]{BigInteger.valueOf(2), BigInteger.valueOf(5)})
		{
			while (d.mod(p).signum() == 0) d = d.divide(p);
		}
		return d.equals(BigInteger.ONE);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags)
	{
		parcel.writeString(numerator.toString());
		parcel.writeString(denominator.toString());
	}

	public static final Parcelable.Creator<Fraction> CREATOR = new Parcelable.Creator<Fraction>()
	{
		public Fraction createFromParcel(Parcel in)
		{
			return new Fraction(in);
		}

		public Fraction[] newArray(int size)
		{
			return new Fraction[size];
		}
	};
}
