/*
 * Orders stations by city followed by street under Polish collation. A leading "ul.", "al." or
 * "os." and the spaces after it are stripped from the street. If either city is null, the pair
 * compares equal.
 */
package pl.nortenex.polishairpollution.database.fire;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public class StationNameComparator implements Comparator<StationInfo> {
    @Override
    public int compare(StationInfo s1, StationInfo s2) {
        if (s1.city != null && s2.city != null) {
            String name1 = s1.city;
            if (s1.street != null) {
                // City and street are joined with no separator, so city "A" with street "al. B"
                // compares as "AB".
                String street = s1.street.replaceFirst("^(ul|al|os)\\.\\s*", "");
                name1 += street;
            }

            String name2 = s2.city;
            if (s2.street != null) {
                String street = s2.street.replaceFirst("^(ul|al|os)\\.\\s*", "");
                name2 += street;
            }
            Locale locale = new Locale("pl", "PL");
            Collator collator = Collator.getInstance(locale);
            return collator.compare(name1, name2);
        }
        return 0;
    }
}
