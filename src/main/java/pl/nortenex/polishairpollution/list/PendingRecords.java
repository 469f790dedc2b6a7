/*
 * Keeps a shared list of mixed objects in step with station summaries. Each sync first removes
 * every StationSummary from the list and collects its station id. It then puts at the front each
 * given summary whose station StationRegistry does not report as selected, and returns the ids
 * that were removed but not offered again. The static insertIndex is shared by all instances and
 * read through getInsertIndex.
 */
package pl.nortenex.polishairpollution.list;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import pl.nortenex.polishairpollution.database.fire.StationId;
import pl.nortenex.polishairpollution.pollution.StationSummary;
import pl.nortenex.polishairpollution.util.StationRegistry;

public class PendingRecords {

  private List<Object> pending;
  /**
   * Static, so every instance writes the same value; after syncList it is the number of summaries
   * inserted minus one.
   */
  private static int insertIndex = -1;

  PendingRecords(List<Object> pending) {
    this.pending = pending;
  }

  static int getInsertIndex() {
    return insertIndex;
  }

  private boolean addIfAbsent(StationSummary summary) {
    boolean result = !StationRegistry.isSelected(summary.station);
    if (result) {
      pending.add(0, summary);
    }
    return result;
  }

  public Set<StationId> drainPending() {
    Set<StationId> stationIds = new HashSet<>();
    if (pending != null && pending.size() > 0) {
      Iterator<Object> iterator = pending.iterator();
      while (iterator.hasNext()) {
        Object next = iterator.next();
        if (next instanceof StationSummary) {
          stationIds.add(((StationSummary) next).station);
          iterator.remove();
        }
      }
    }
    return stationIds;
  }

  public Set<StationId> syncList(List<StationSummary> summaries) {
    Set<StationId> stationIds = drainPending();
    insertIndex = -1;
    // Walking backwards while inserting at index 0 leaves the inserted summaries at the front in
    // their original order: inserting [A,B,C] gives A,B,C at 0–2 and insertIndex 2.
    for (int i = summaries.size() - 1; i >= 0; --i) {
      StationSummary summary = summaries.get(i);
      if (addIfAbsent(summary)) {
        ++insertIndex;
      }
      // Ids are dropped even for skipped summaries, so the result holds only stations that were
      // pending and are absent from the new input.
      stationIds.remove(summary.station);
    }
    return stationIds;
  }

  public Set<StationId> syncOne(StationSummary summary) {
    Set<StationId> stationIds = drainPending();
    if (addIfAbsent(summary)) {
      // When nothing is inserted, insertIndex keeps whatever the previous sync left.
      insertIndex = 0;
    }
    stationIds.remove(summary.station);
    return stationIds;
  }
}
