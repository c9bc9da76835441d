package garsazo;

public class NumberUtil {
    /**
     * Returns true only for a single bit (1, 2, 4, 8, ...) not above max, and max must be one
     * too. For example, isBit(4, 8) is true and isBit(6, 8) is false.
     */
    public static Boolean isBit(final Integer bit, final Integer max) {
        if (max <= 0 || (max & (max - 1)) != 0) {
            return false;
        }

        if (bit > max) {
            return false;
        } else {
            if (bit == 1) {
                return true;
            } else {
                if (bit > 0 && (bit & (bit - 1)) == 0) {
                    return true;
                } else {
                    return false;
                }
            }
        }
    }
}
