/*
 * Holds the shared screen and dialog sizes, plus helpers for random numbers and for splitting a
 * number into decimal digits.
 */
import java.util.Random;

public final class NumberUtil {
	public static int screenWidth;
	public static int screenHeight;
	public static int dialogY = 0;
	public static int dialogHeight = 0;

	private static Random random = new Random();

	
	
	public static int randomInt(int bound) {
		// The unsigned shift clears the sign bit, so the result lies in 0 to bound-1; bound must
		// be positive.
		return(random.nextInt() >>> 1) % bound;
	}
	
    /**
     * Right-aligns the leading digits in outArr and zero-fills the rest: 42 with expectedLen 4
     * gives 0,0,4,2 and returns 2. value must be non-negative, because a minus sign fails
     * parseInt, and outArr needs at least expectedLen entries.
     */
    public static int splitDigits(int value, int[] outArr, int expectedLen) {
        String str = String.valueOf(value);
        int len = str.length();
        
        if (len > expectedLen) {
            len = expectedLen;
        }
        int idx = expectedLen - 1;

        for (int i = 0; i < outArr.length; i++) {
            outArr[i] = 0;
        }

        for (int i = len - 1; i >= 0; i--) {
            outArr[idx] = Integer.parseInt(str.substring(i, i + 1));
            idx--;
        }
        return len;
    }

    /**
     * Writes digits from index 0 without clearing later entries, so 42 sets outArr[0]=4 and
     * outArr[1]=2; longer values keep only their first expectedLen digits.
     */
    public static int splitDigitsCapped(int value, int[] outArr, int expectedLen) {
        String str = String.valueOf(value);
        int len = str.length();

        if (len > expectedLen) {
        	len = expectedLen;
        }

        for (int i = 0; i < len; i++) {
            outArr[i] = Integer.parseInt(str.substring(i, i + 1));
        }

        return len;
    }
}
