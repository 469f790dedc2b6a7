/*
 * Names the two station data sources and maps each to its lowercase database key; any key other
 * than "look", null included, maps back to GIOS.
 */
package pl.nortenex.polishairpollution.database.fire;

public enum DataSource {
    GIOS, LOOK;

    public static String toKey(DataSource src) {
        if (LOOK.equals(src)) {
            return "look";
        }
        return "gios";
    }

    public static DataSource fromKey(String key) {
        if ("look".equals(key)) {
            return LOOK;
        }
        return GIOS;
    }

}
