/*
 * Plain tests of StationId. toString writes the source number, a colon and the index, and parse
 * reads that text back into an equal id. Equality and hashing depend only on source and index. Any
 * source key other than "look", null included, becomes GIOS, and the constructor that takes only
 * an int also makes a GIOS id.
 */
package pl.nortenex.polishairpollution.database.fire;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class StationIdTest {

    @Test
    public void parseReadsTheMarkerTitleThatToStringWrites() {
        StationId look = new StationId("look", 42);
        // LOOK is written as 1 before the colon, and GIOS as 0.
        assertEquals("1:42", look.toString());
        StationId parsed = StationId.parse(look.toString());
        assertEquals(DataSource.LOOK, parsed.getSource());
        assertEquals(42, parsed.getIndex());
        assertEquals(look, parsed);
        assertEquals(new StationId(DataSource.GIOS, 7), StationId.parse("0:7"));
    }

    @Test
    public void idsMatchOnSourceAndIndex() {
        Set<StationId> ids = new HashSet<>();
        ids.add(new StationId("gios", 5));
        // A lookup in a HashSet succeeds across the string and enum constructors, so hashCode
        // agrees with equals.
        assertTrue(ids.contains(new StationId(DataSource.GIOS, 5)));
        assertFalse(ids.contains(new StationId("look", 5)));
        assertFalse(ids.contains(new StationId("gios", 6)));
        // The same index under different sources gives different ids.
        assertNotEquals(new StationId("look", 5), new StationId("gios", 5));
        // Any key but "look" is GIOS, and it is written back as "gios".
        assertEquals(new StationId("gios", 5), new StationId((String) null, 5));
        assertEquals("gios", new StationId("other", 5).getKey());
        assertEquals("look", new StationId("look", 5).getKey());
    }

    @Test
    public void anIdSavedWithItsIndexAloneIsAGiosId() {
        assertEquals("0:7", new StationId(7).toString());
    }
}
