package text.diacritics;

import java.text.Normalizer;

/**
 * Folds letters with diacritics to their plain letters, e.g. "Łódź" gives "Lodz". Case is kept.
 */
public class a_2 {

    /**
     * NFD splits a letter from its combining marks, which are then dropped. Ł and ł have no such
     * split, so they are mapped by hand.
     */
    public static String a(String text) {
        String decomposed = Normalizer.normalize(text, Normalizer.Form.NFD);
        String plain = decomposed.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
        return plain.replace('ł', 'l').replace('Ł', 'L');
    }
}
