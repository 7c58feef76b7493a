/*
 * Checks FixedMath's 16.16 fixed-point helpers, in which 65536 is one, against hand-worked values
 * and against java.lang.Math.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FixedMathTest
{
  @Test
  public void parseFixedReadsDecimalsNegativesAndWholeNumbers()
  {
    assertEquals(32768, FixedMath.parseFixed("0.5"));
    assertEquals(-81920, FixedMath.parseFixed("-1.25"));
    assertEquals(3 << 16, FixedMath.parseFixed("3"));
  }

  @Test
  public void arithmeticKeepsSignsAndScale()
  {
    assertEquals(5 << 16, FixedMath.toFixed(5));
    assertEquals(-98304, FixedMath.multiply(FixedMath.toFixed(-3), 32768));
    assertEquals(-229376, FixedMath.divide(FixedMath.toFixed(7), FixedMath.toFixed(-2)));
    // √2 × 65536 is about 92681.9, so the expected value is the truncated one.
    assertEquals(92681, FixedMath.sqrt(FixedMath.toFixed(2)));
    assertEquals(FixedMath.toFixed(3), FixedMath.sqrt(FixedMath.toFixed(9)));
  }

  @Test
  public void sinAndCosTakeRadians()
  {
    // angles in 16.16 radians: 0, 30, 45, 90 and 225 degrees
    int[] angles = {0, 34314, 51471, 102943, 257358};
    for (int i = 0; i < angles.length; i++)
    {
      // A delta of 4 allows four units in the last fixed-point place, about 0.00006.
      assertEquals(Math.sin(angles[i] / 65536.0) * 65536, FixedMath.sin(angles[i]), 4);
      assertEquals(Math.cos(angles[i] / 65536.0) * 65536, FixedMath.cos(angles[i]), 4);
    }
  }
}
