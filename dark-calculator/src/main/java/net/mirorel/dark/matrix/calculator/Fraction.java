/*
 * Rational number held as an int numerator and denominator, which Android can pass in a Parcel.
 * Each arithmetic method builds a new Fraction and leaves its operands unchanged. Add and subtract
 * scale both operands to the lcm of the denominators. Multiply and divide first cancel common
 * factors across the operands using gcd. All four finish with reduce, which divides by the gcd and
 * moves a negative sign onto the numerator.
 */
package net.mirorel.dark.matrix.calculator;

import android.os.Parcel;
import android.os.Parcelable;

public class Fraction implements Parcelable
{
	public int numerator;
	public int denominator;
	
	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags)
	{
		// The write order must match the read order in the Parcel constructor.
		parcel.writeInt(this.numerator);
		parcel.writeInt(this.denominator);
	}
	
	public Fraction(Parcel in)
	{
		this.numerator = in.readInt();
		this.denominator = in.readInt();
	}
	
	public Fraction()
	{
		this.numerator = 0;
		this.denominator = 1;
	}
	
	public Fraction add(Fraction s)
	{
		Fraction t = new Fraction();
		int thisFactor, sFactor;
		// Example: 1/4 + 1/6 gives lcm 12 and factors 3 and 2, so the numerator is 3+2=5 and the
		// result is 5/12.
		int lcm = lcm(this.denominator, s.denominator);
		// A zero denominator makes lcm 0, so the factor stays 1 instead of dividing by zero.
		thisFactor = (lcm == 0 && this.denominator == 0) ? 1 : lcm/this.denominator;
		sFactor = (lcm == 0 && s.denominator == 0) ? 1 : lcm/s.denominator;
		t.numerator = this.numerator*thisFactor + s.numerator*sFactor;
		t.denominator = lcm;
		return t.reduce();
	}
	
	public Fraction subtract(Fraction s)
	{
		Fraction t = new Fraction();
		int thisFactor, sFactor;
		int lcm = lcm(this.denominator, s.denominator);
		thisFactor = (lcm == 0 && this.denominator == 0) ? 1 : lcm/this.denominator;
		sFactor = (lcm == 0 && s.denominator == 0) ? 1 : lcm/s.denominator;
		t.numerator = this.numerator*thisFactor - s.numerator*sFactor;
		t.denominator = lcm;
		return t.reduce();
	}
	
	public Fraction multiply(Fraction m)
	{
		Fraction t = new Fraction();
		int op1Factor, op2Factor;
		// Cancelling across the operands first keeps the products smaller: 2/3 * 9/4 uses gcds 2
		// and 3, giving (1*3)/(1*2) = 3/2.
		op1Factor = gcd(this.numerator, m.denominator);
		op2Factor = gcd(this.denominator, m.numerator);
		t.numerator = (this.numerator / op1Factor)*(m.numerator / op2Factor);
		t.denominator = (this.denominator / op2Factor)*(m.denominator / op1Factor);
		return t.reduce();
	}
	
	public Fraction divide(Fraction d)
	{
		Fraction t = new Fraction();
		int op1Factor, op2Factor;
		// Dividing multiplies by the flipped divisor: 2/3 ÷ 4/9 uses gcds 2 and 3, giving
		// (1*3)/(1*2) = 3/2.
		op1Factor = gcd(this.numerator, d.numerator);
		op2Factor = gcd(this.denominator, d.denominator);
		t.numerator = (this.numerator / op1Factor)*(d.denominator / op2Factor);
		t.denominator = (this.denominator / op2Factor)*(d.numerator / op1Factor);
		return t.reduce();
	}
	
	private Fraction reduce()
	{
		Fraction t = new Fraction();
		// The gcd is 0 only when both parts are 0, and that case becomes 0/1. Example: 6/-4 gives
		// gcd 2 and 3/-2, which is flipped to -3/2.
		int u = gcd(this.numerator, this.denominator);
		if(u != 0) {
			t.numerator = this.numerator / u;
			t.denominator = this.denominator / u;
			if(t.denominator < 0) {
				t.numerator *= -1;
				t.denominator *= -1;
			}
		}
		else {
			t.numerator = 0;
			t.denominator = 1;
		}
		return t;
	}
	
	/**
	 * Euclid's remainder loop. gcd(a,0) returns a, and negative inputs can give a negative result.
	 */
	public int gcd(int a, int b)
	{
		int c;
		while(b != 0)
		{
			c = a % b;
			a = b;
			b = c;
		}
		return a;
	}
	

	int lcm(int a, int b)
	{
		int temp = gcd(a, b);
		// Returns 0 when the gcd is not positive, which includes any zero argument.
		return temp > 0 ? (a / temp) * b : 0;
	}
	
	public boolean isZero()
	{
		return numerator == 0;
	}
	
	/**
	 * The reduced forms are compared, so 2/4 equals 1/2. The parameter type is Fraction, so this
	 * overloads Object.equals rather than overriding it.
	 */
	public boolean equals(Fraction other)
	{
		Fraction curr;
		Fraction f;
		curr = reduce();
		f = other.reduce();
		return((curr.numerator == f.numerator) && (curr.denominator == f.denominator));
	}
	
	public String print()
	{
		// 3/1 prints "3" and -3/2 prints "-3/2".
		if(denominator == 1) return Integer.toString(numerator);
		else return Integer.toString(numerator)+"/"+Integer.toString(denominator);
	}
	
	public static Fraction fractionWithNumerator(int numerator, int denominator)
	{
		Fraction t = new Fraction();
		t.numerator = numerator;
		// A zero denominator is replaced by 1.
		t.denominator = (denominator == 0) ? 1 : denominator;
		return t;
	}
	
	public static Fraction fractionByAdding(Fraction op1, Fraction op2)
	{
		return op1.add(op2);
	}
	
	public static Fraction fractionBySubtracting(Fraction op1, Fraction op2)
	{
		return op1.subtract(op2);
	}
	
	public static Fraction fractionByMultiplying(Fraction op1, Fraction op2)
	{
		return op1.multiply(op2);
	}
	
	public static Fraction fractionByDividing(Fraction op1, Fraction op2)
	{
		return op1.divide(op2);
	}
	
	/**
	 * Parcelable uses this to rebuild a Fraction from a Parcel.
	 */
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
