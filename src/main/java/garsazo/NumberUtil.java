package garsazo;

public class NumberUtil {
    /**
     * Returns true only for 1 or an even bit not above max, and max must be 1 or even. For
     * example, isBit(6, 8) is true and isBit(3, 8) is false.
     */
    public static Boolean isBit(final Integer bit, final Integer max) {
        if (max != 1 && (max % 2 != 0)) {
            return false;
        }

        if (bit > max) {
            return false;
        } else {
            if (bit == 1) {
                return true;
            } else {
                if (bit % 2 == 0) {
                    return true;
                } else {
                    return false;
                }
            }
        }
    }
}
