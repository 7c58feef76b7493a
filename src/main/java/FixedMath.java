/**
 * Integer helpers for 16.16 fixed-point numbers, where 65536 stands for 1.0. Multiply and divide
 * work on magnitudes in a long and reapply the sign afterwards, and sqrt and sin are built on
 * them.
 */
public abstract class FixedMath
{
	public static int toFixed( int number )
	{
		return number<<16;
	}
	
	/**
	 * Keeps at most four fraction digits, padding short ones with zeros; "-1.5" gives itg 1 and
	 * dec "5000", so 65536 + 32768 = 98304, negated to -98304.
	 */
	public static int parseFixed(String number)
	{
            int lidx = 0;

		if( number.charAt(0)=='-' )
			lidx=1;

		String dec = "0";
		int didx = number.indexOf('.');
		if( didx>=0 )
		{
			dec = number.substring(didx+1,number.length());
			while( dec.length()<4 )
				dec += "0";

			if( dec.length()>4 )
				dec=dec.substring(0,4);
		}
		else
			didx = number.length();

		int itg=0;
		// Skips parsing when there are no integer digits, as in ".25" or "-.25".
		if( lidx != didx )
			itg = Integer.parseInt(number.substring(lidx,didx));

		// with no decimal point dec is "0" and the term is zero
		int result = (itg<<16) + ((Integer.parseInt(dec)<<16)/10000);

		if( lidx==1 )
			result = -result;

		return result;
	}

	public static int multiply(int n1, int n2)
	{
		// Working in a long keeps the product from overflowing before the shift back to fixed
		// scale; 2.0 times 3.0 is 131072 * 196608 >> 16 = 393216.
		boolean minus = ((n1<0)&&(n2>0))||((n1>0)&&(n2<0));

		if( n1<0 )
			n1=-n1;
		if( n2<0 )
			n2=-n2;

		// the negated product is shifted, so negative results round toward negative infinity
		return (int) (minus ? ((-((long)n1*n2))>>16) : (((long)n1*n2)>>16) );
	}

	public static int divide(int n1, int n2)
	{
		boolean minus = ((n1<0)&&(n2>0))||((n1>0)&&(n2<0));

		if( n1<0 )
			n1=-n1;
		if( n2<0 )
			n2=-n2;

		// Shifting the widened dividend up 16 bits keeps the quotient in fixed scale; 1.0 / 2.0 is
		// (65536 << 16) / 131072 = 32768, and a zero divisor throws ArithmeticException.
		return (int) (minus ? -(((long)n1<<16)/n2) : (((long)n1<<16)/n2) );
	}

	public static int sqrt(int number)
	{
		if( number == 0 ) 
			return 0;
	
		int result = 0;

		// Newton's method starting from (number + 1.0) / 2, repeating last = (last + number /
		// last) / 2 until a step changes nothing or 16 steps have run.
		int last   = ( (number+(1<<16)) >>1 );
		for( int k=0; k<16; k++ )
		{
			if( result==last )
				break;
				
			result = last;
			last   = ( (last + divide(number,last)) >>1 );
		}

		return last;
	}

	public static int sin(int radians)
	{
		int degrees = multiply(radians,divide(toFixed(180),205887));	// 205887 = PI, radians to degrees

		degrees = degrees % 23592960;
		if( degrees < 0 )
			degrees = degrees + 23592960;

		// Folds the angle into -90 to 90 degrees, where 5898240 and 17694720 are 90 and 270
		// degrees: 90 to 270 is reflected about 180, and 270 to 360 is shifted down a full turn.
		if( (degrees>=5898240) && (degrees<17694720) )
			degrees = 11796480 - degrees;	// 11796480 = 180 degrees
		else if( (degrees>=17694720) && (degrees<23592960) )
			degrees = -(23592960 - degrees);	// 23592960 = 360 degrees

		// Turns the angle into a fraction of 90 degrees between -1.0 and 1.0, the input to the odd
		// polynomial below.
		degrees = degrees / 90;

		return multiply
			( 	multiply
				(	multiply
					(
						multiply
						(
							-286,
							multiply(degrees,degrees)
						)
						+ 
						5209, 
						multiply(degrees,degrees)
					) 
					-
					42331, 
					multiply(degrees,degrees)
				) 
				+
				102943, 
				degrees
			);
	}

	public static int cos(int radians)
	{
		return sin(102943-radians);	// 102943 = PI/2
	}
}
