/*
 * Static lookup tables keyed by small integer codes: a constant array of eight colours, plus
 * methods that turn a province index into a string resource id or a reordered position, and turn a
 * type code into a four-slot flag array or a numeric limit. The colour array is the only state, so
 * any method can be called at any time. The limits from getLimit are the same divisors that
 * PollutionWithoutStation and StationPollution use to turn a value into a percentage, so a change
 * to one table has to be made in all three places.
 */
package pl.nortenex.polishairpollution.pollution;

import pl.nortenex.polishairpollution.R;

public class PollutionLevels {
    /**
     * Eight ARGB colour ints, each with alpha 0xFF; valid indices are 0 to 7, and any other index
     * throws ArrayIndexOutOfBoundsException.
     */
    public static final int[] levelColors = {0xFF63CC06, 0xFFBCCC36, 0xFFEEC20B, 0xFFC40000, 0xFF7E0041,
            0xFF54002B, 0xFF39001D, 0xFF000000};

    /**
     * Builds the sixteen-entry resource table on each call and indexes it directly, so province
     * must be 0 to 15; anything else throws ArrayIndexOutOfBoundsException rather than returning a
     * default.
     */
    public static int getProvinceName(int province) {
        int[] provinceNames = {R.string.malopolskie, R.string.dolnoslaskie, R.string.kujawskopomorskie,
                R.string.lubelskie, R.string.lubuskie, R.string.lodzkie,
                R.string.mazowieckie, R.string.opolskie, R.string.podkarpackie,
                R.string.podlaskie, R.string.pomorskie, R.string.slaskie,
                R.string.swietokrzyskie, R.string.warminskomazurskie, R.string.wielkopolskie,
                R.string.zachodniopomorskie};

        return provinceNames[province];
    }

    /**
     * Rotates the first six provinces by one place and leaves the rest alone: inputs 0 to 4 become
     * 1 to 5, input 5 becomes 0, and 6 to 15 map to themselves. Any value outside 0 to 15 falls
     * through the switch and returns -1, so callers must check for it before using the result as
     * an index.
     */
    public static int getProvinceOrder(int province) {
        int i = -1;
        switch (province)
        {
            case 0:
                i = 1;
                break;
            case 1:
                i = 2;
                break;
            case 2:
                i = 3;
                break;
            case 3:
                i = 4;
                break;
            case 4:
                i = 5;
                break;
            case 5:
                i = 0;
                break;
            case 6:
                i = 6;
                break;
            case 7:
                i = 7;
                break;
            case 8:
                i = 8;
                break;
            case 9:
                i = 9;
                break;
            case 10:
                i = 10;
                break;
            case 11:
                i = 11;
                break;
            case 12:
                i = 12;
                break;
            case 13:
                i = 13;
                break;
            case 14:
                i = 14;
                break;
            case 15:
                i = 15;
                break;
        }
        return i;
    }

    /**
     * Returns a fresh four-slot array that stays all zeros for any type outside 0 to 26; type 9
     * also gives all zeros. For types 0 to 8, slot 3 is 1, slot 2 is 8 for types 0 to 2 and 9
     * otherwise, slot 1 is type % 3 and slot 0 is type / 3. For example, type 7 gives {2, 1, 9,
     * 1}.
     */
    public static int[] getTypeFlags(int type) {
        int[] result = new int[4];

        switch (type) {
            case 0:
                result[2] = 8;
                result[1] = 0;
                result[0] = 0;
                result[3] = 1;
                break;
            case 1:
                result[2] = 8;
                result[1] = 1;
                result[0] = 0;
                result[3] = 1;
                break;
            case 2:
                result[2] = 8;
                result[1] = 2;
                result[0] = 0;
                result[3] = 1;
                break;
            case 3:
                result[2] = 9;
                result[1] = 0;
                result[0] = 1;
                result[3] = 1;
                break;
            case 4:
                result[2] = 9;
                result[1] = 1;
                result[0] = 1;
                result[3] = 1;
                break;
            case 5:
                result[2] = 9;
                result[1] = 2;
                result[0] = 1;
                result[3] = 1;
                break;
            case 6:
                result[2] = 9;
                result[1] = 0;
                result[0] = 2;
                result[3] = 1;
                break;
            case 7:
                result[2] = 9;
                result[1] = 1;
                result[0] = 2;
                result[3] = 1;
                break;
            case 8:
                result[2] = 9;
                result[1] = 2;
                result[0] = 2;
                result[3] = 1;
                break;
            // For types 9 to 26, let n = type - 9. Slot 2 is 0, slot 3 is n % 2, slot 1 is (n / 2)
            // % 3 and slot 0 is n / 6. For example, type 20 gives n = 11 and so {1, 2, 0, 1}.
            case 9:
                result[2] = 0;
                result[1] = 0;
                result[0] = 0;
                result[3] = 0;
                break;
            case 10:
                result[2] = 0;
                result[1] = 0;
                result[0] = 0;
                result[3] = 1;
                break;
            case 11:
                result[2] = 0;
                result[1] = 1;
                result[0] = 0;
                result[3] = 0;
                break;
            case 12:
                result[2] = 0;
                result[1] = 1;
                result[0] = 0;
                result[3] = 1;
                break;
            case 13:
                result[2] = 0;
                result[1] = 2;
                result[0] = 0;
                result[3] = 0;
                break;
            case 14:
                result[2] = 0;
                result[1] = 2;
                result[0] = 0;
                result[3] = 1;
                break;
            case 15:
                result[2] = 0;
                result[1] = 0;
                result[0] = 1;
                result[3] = 0;
                break;
            case 16:
                result[2] = 0;
                result[1] = 0;
                result[0] = 1;
                result[3] = 1;
                break;
            case 17:
                result[2] = 0;
                result[1] = 1;
                result[0] = 1;
                result[3] = 0;
                break;
            case 18:
                result[2] = 0;
                result[1] = 1;
                result[0] = 1;
                result[3] = 1;
                break;
            case 19:
                result[2] = 0;
                result[1] = 2;
                result[0] = 1;
                result[3] = 0;
                break;
            case 20:
                result[2] = 0;
                result[1] = 2;
                result[0] = 1;
                result[3] = 1;
                break;
            case 21:
                result[2] = 0;
                result[1] = 0;
                result[0] = 2;
                result[3] = 0;
                break;
            case 22:
                result[2] = 0;
                result[1] = 0;
                result[0] = 2;
                result[3] = 1;
                break;
            case 23:
                result[2] = 0;
                result[1] = 1;
                result[0] = 2;
                result[3] = 0;
                break;
            case 24:
                result[2] = 0;
                result[1] = 1;
                result[0] = 2;
                result[3] = 1;
                break;
            case 25:
                result[2] = 0;
                result[1] = 2;
                result[0] = 2;
                result[3] = 0;
                break;
            case 26:
                result[2] = 0;
                result[1] = 2;
                result[0] = 2;
                result[3] = 1;
                break;
        }

        return result;
    }

    /**
     * Gives the limit for type codes 0 to 7 and -1 for every other code, negative ones included,
     * so a caller that divides by the result must rule out -1 first.
     */
    public static int getLimit(int type) {
        int limit;
        if (type == 0) {
            limit = 50;
        } else if (type == 1) {
            limit = 25;
        } else if (type == 2) {
            limit = 200;
        } else if (type == 3) {
            limit = 125;
        } else if (type == 4) {
            limit = 120;
        } else if (type == 5) {
            limit = 10000;
        } else if (type == 6) {
            limit = 5;
        } else if (type == 7) {
            limit = 30;
        } else {
            limit = -1;
        }
        return limit;
    }
}
