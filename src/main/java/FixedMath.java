/**
 * Integer-only math helpers built on two byte lookup tables that are filled on first use. sin
 * folds any whole-degree angle into 0..90, reads the quarter-wave table and restores the sign,
 * with 1024 standing for 1. cos reuses sin with a 90-degree shift. sqrt turns the square-root
 * table into a floor estimate for any non-negative int and refines large inputs with Newton steps.
 * length2 and normalize3 drop the low 5 bits of each component before squaring so the sums fit in
 * an int, and the normalize methods divide by that length to give vectors of length about 1024.
 */
public final class FixedMath {
    // Quarter-wave sine table, one entry per degree (values read as unsigned bytes)
    private static byte[] sineTable;
    // Square root estimates for 0..255 (values read as unsigned bytes)
    private static byte[] sqrtTable;

    /**
     * Fills the 256-entry table; sqrt calls this only while the table is still null.
     */
    private static void initSqrtTable()
    {
        sqrtTable = new byte[] {
            0, 16, 22, 27, 32, 35, 39, 42, 
            45, 48, 50, 53, 55, 57, 59, 61, 
            64, 65, 67, 69, 71, 73, 75, 76, 
            78, 80, 81, 83, 84, 86, 87, 89, 
            90, 91, 93, 94, 96, 97, 98, 99, 
            101, 102, 103, 104, 106, 107, 108, 109, 
            110, 112, 113, 114, 115, 116, 117, 118, 
            119, 120, 121, 122, 123, 124, 125, 126, 
            -128, -128, -127, -126, -125, -124, -123, -122, 
            -121, -120, -119, -118, -117, -116, -115, -114, 
            -113, -112, -112, -111, -110, -109, -108, -107, 
            -106, -106, -105, -104, -103, -102, -101, -101, 
            -100, -99, -98, -97, -96, -96, -95, -94, 
            -93, -93, -92, -91, -90, -89, -89, -88, 
            -87, -86, -86, -85, -84, -83, -83, -82, 
            -81, -80, -80, -79, -78, -78, -77, -76, 
            -75, -75, -74, -73, -73, -72, -71, -71, 
            -70, -69, -69, -68, -67, -67, -66, -65, 
            -64, -64, -63, -63, -62, -61, -61, -60, 
            -59, -59, -58, -57, -57, -56, -55, -55, 
            -54, -53, -53, -52, -52, -51, -50, -50, 
            -49, -48, -48, -47, -47, -46, -45, -45, 
            -44, -44, -43, -42, -42, -41, -41, -40, 
            -39, -39, -38, -38, -37, -37, -36, -35, 
            -35, -34, -34, -33, -32, -32, -31, -31, 
            -30, -30, -29, -29, -28, -27, -27, -26, 
            -26, -25, -25, -24, -24, -23, -22, -22, 
            -21, -21, -20, -20, -19, -19, -18, -18, 
            -17, -16, -16, -15, -15, -14, -14, -13, 
            -13, -12, -12, -11, -11, -10, -10, -9, 
            -9, -8, -8, -7, -7, -6, -6, -5, 
            -5, -4, -4, -3, -3, -2, -2, -1
        };
    }

    // Returns the sine of an angle in degrees, scaled by 1024
    public static final int sin(int a)
    {
        // The two sign flags are independent and cancel when both are set: -270 becomes 270, folds
        // to 90 with a flip, and the two negations leave +1024.
        byte requiresSignFlip = 0;
        byte requiresInversion = 0;

        if (a < 0) {
            a = -a;
            requiresInversion = 1;
        }

        // Removes one full turn per pass until the angle is in 0..359.
        while (a >= 360)
            a -= 360;

        // Angles 181..359 map onto 1..179 by sin(360-a) = -sin(a), so 270 becomes 90 with a
        // pending flip.
        if (a > 180) {
            a = 360 - a;
            requiresSignFlip = 1;
        }

        // Reflects 91..180 onto 0..89 by sin(180-a) = sin(a); after this step a lies in 0..90.
        if (a > 90 && a <= 180)
            a = 180 - a;

        int v;
        // Only 0..89 index the 90-entry table; exactly 90 takes the else branch.
        if ((v = a * 90 / 90) < 90) {
            if (sineTable == null) {
                sineTable = new byte[] {
                    0, 4, 8, 13, 17, 22, 26, 31, 
                    35, 40, 44, 48, 53, 57, 61, 66, 
                    70, 74, 79, 83, 87, 91, 95, 100, 
                    104, 108, 112, 116, 120, 124, -128, -125, 
                    -121, -117, -113, -110, -106, -102, -99, -95, 
                    -92, -89, -85, -82, -79, -75, -72, -69, 
                    -66, -63, -60, -58, -55, -52, -49, -47, 
                    -44, -42, -39, -37, -35, -33, -30, -28, 
                    -26, -24, -23, -21, -19, -18, -16, -14, 
                    -13, -12, -10, -9, -8, -7, -6, -5, 
                    -4, -4, -3, -2, -2, -1, -1, -1, 
                    -1, -1, -1
                };
            }

            v = unsignedByte(sineTable[v]);
        } else {
            // 256 is the peak value, which the final shift turns into 1024.
            v = 256;
        }

        if (requiresSignFlip != 0)
            v = -v;

        if (requiresInversion != 0)
            v = -v;

        // Multiplying by 4 rescales the 0..256 range to 0..1024, e.g. sin(450) folds to 90, takes
        // 256 and returns 1024.
        return v << 2;
    }

    /**
     * cos(0) reads sin(90) and returns 1024; cos(180) reads sin(270) and returns -1024.
     */
    public static final int cos(int a)
    {
        return sin(a + 90);
    }

    /**
     * Integer square root rounded down: picks a table entry by input magnitude, rescales it,
     * optionally refines it and corrects one overshoot.
     */
    private static int sqrt(int a)
    {
        int result;
        // Negative input returns 65535 instead of throwing.
        if (a < 0)
            return 65535;
        int noRefine = 0;
        int singleRefine = 0;
        if (sqrtTable == null)
            initSqrtTable();
        // Each branch shifts a right by an even count 2k so the index fits the table, since
        // sqrt(a) is about sqrt(a >> 2k) times 2^k, then rescales the entry by k minus 4 bits to
        // match the >> 4 used for inputs under 256.
        if (a >= 65536) {
            if (a >= 16777216) {
                if (a >= 268435456) {
                    if (a >= 1073741824)
                        result = unsignedByte(sqrtTable[a >> 24]) << 8;
                    else
                        result = unsignedByte(sqrtTable[a >> 22]) << 7;
                } else
                if (a >= 67108864)
                    result = unsignedByte(sqrtTable[a >> 20]) << 6;
                else
                    result = unsignedByte(sqrtTable[a >> 18]) << 5;
            } else {
                if (a >= 1048576) {
                    if (a >= 4194304)
                        result = unsignedByte(sqrtTable[a >> 16]) << 4;
                    else
                        result = unsignedByte(sqrtTable[a >> 14]) << 3;
                } else
                if (a >= 262144)
                    result = unsignedByte(sqrtTable[a >> 12]) << 2;
                else
                    result = unsignedByte(sqrtTable[a >> 10]) << 1;
                // Inputs 65536..16777215 take one Newton step below; larger inputs take two.
                singleRefine = 1;
            }
        } else {
            // Under 256 the shifted entry is the whole answer and the final check is skipped.
            if (a < 256)
                return unsignedByte(sqrtTable[a]) >> 4;
            if (a >= 4096) {
                if (a >= 16384)
                    result = unsignedByte(sqrtTable[a >> 8]) + 1;
                else
                    result = (unsignedByte(sqrtTable[a >> 6]) >> 1) + 1;
            } else
            if (a >= 1024)
                result = (unsignedByte(sqrtTable[a >> 4]) >> 2) + 1;
            else
                result = (unsignedByte(sqrtTable[a >> 2]) >> 3) + 1;
            // Inputs 256..65535 use the table estimate plus 1 with no Newton step.
            noRefine = 1;
        }
        // Newton-Raphson steps to refine the table estimate for large inputs
        if (noRefine == 0) {
            if (singleRefine != 0) {
                // Addition binds tighter than >>, so this is (result + 1 + a / result) / 2, the
                // average of the guess and a divided by it.
                result = result + 1 + a / result >> 1;
            } else {
                result = result + 1 + a / result >> 1;
                result = result + 1 + a / result >> 1;
            }
        }
        // A single decrement corrects an estimate that overshoots by one.
        if (result * result > a)
            result--;
        return result;
    }

    /**
     * Writes vec scaled to length 1024 into dest: a component equal to the length becomes 1024,
     * half of it 512. Components must stay under 2^21 in magnitude for << 10 to fit an int.
     */
    public static final void normalize2(int[] dest, int[] vec)
    {
        int len;
        // Both components in 0..31 give length 0 because length2 drops those bits; a zero length
        // yields (0, 0) instead of dividing by zero.
        if ((len = length2(vec)) != 0) {
            dest[0] = (vec[0] << 10) / len;
            dest[1] = (vec[1] << 10) / len;
        } else {
            dest[0] = 0;
            dest[1] = 0;
        }
    }

    public static final int length2(int[] vec)
    {
        // Arithmetic shifts round toward negative infinity (-1 stays -1); the sum of squares must
        // stay below 2^31, about 32767 per shifted component.
        int x = vec[0] >> 5;
        int y = vec[1] >> 5;
        // The << 5 restores the original units, so the length is a multiple of 32.
        return sqrt(x * x + y * y) << 5;
    }

    /**
     * Maps -128..-1 to 128..255 and keeps 0..127, so table bytes read as 0..255.
     */
    private static int unsignedByte(byte b)
    {
        int i = b;
        if (b < 0)
            i += 256;
        return i;
    }

    /**
     * Reads all components into src before writing dest, so dest may be the same array as vec.
     */
    public static final void normalize3(int[] dest, int[] vec)
    {
        int[] src = new int[3];
        src[0] = vec[0] >> 5;
        src[1] = vec[1] >> 5;
        src[2] = vec[2] >> 5;
        int len = sqrt(src[0] * src[0] + src[1] * src[1] + src[2] * src[2]) << 5;
        // Shifting back leaves each component with its low 5 bits cleared, the same precision the
        // length was computed from.
        src[0] <<= 5;
        src[1] <<= 5;
        src[2] <<= 5;
        if (len != 0) {
            dest[0] = (src[0] << 10) / len;
            dest[1] = (src[1] << 10) / len;
            dest[2] = (src[2] << 10) / len;
        } else {
            dest[0] = 0;
            dest[1] = 0;
            dest[2] = 0;
        }
    }

    /**
     * Doubles 1 exp times: exp 3 gives 8, exp 0 or below gives 1, exp 31 gives Integer.MIN_VALUE
     * and 32 or more shifts the bit out to 0.
     */
    public static int powerOfTwo(int base, int exp)
    {
        int result = 1;
        for (int i = 0; i < exp; i++)
            result <<= 1;

        return result;
    }
}
