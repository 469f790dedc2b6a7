/*
 * Identifies a station by data source and numeric index, the pair the database uses as path
 * segments (source key, then index). toString writes "ordinal:index" and parse reads that form
 * back. equals and hashCode both use the pair, so ids work as map and set keys.
 */
package pl.nortenex.polishairpollution.database.fire;

public class StationId {

    private int index;
    private DataSource source;

    /**
     * An id saved with its index alone is a GIOS one.
     */
    public StationId(int index) {
        this.index = index;
        this.source = DataSource.GIOS;
    }

    /**
     * The key goes through DataSource.fromKey, so any key other than "look" gives GIOS.
     */
    public StationId(String key, int index) {
        this.index = index;
        this.source = DataSource.fromKey(key);
    }

    public StationId(DataSource source, int index) {
        this.index = index;
        this.source = source;
    }

    public static StationId parse(String s) {
        String[] parts = s.split(":");
        // E.g. "1:42" gives LOOK and 42. A missing colon, a non-number or an ordinal outside the
        // enum throws instead of returning.
        DataSource src = DataSource.values()[Integer.valueOf(parts[0])];
        return new StationId(src, Integer.valueOf(parts[1]));
    }

    public int getIndex() {
        return index;
    }

    public DataSource getSource() {
        return source;
    }

    public String getKey() {
        return DataSource.toKey(source);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        StationId stationId = (StationId) o;

        // With a null source only the indexes are compared; otherwise both index and source must
        // match.
        if (source != null ? (index != stationId.index || !source.equals(stationId.source)) : (index != stationId.index))
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = index;
        result = 31 * result + (source != null ? source.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return source.ordinal() + ":" + index;
    }
}
