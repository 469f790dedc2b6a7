/*
 * Keeps app-wide static state: the known StationInfo list, the last Location and a list of
 * FavouriteItem selections, each tagged with an int type. In the shown code, type 0 entries come
 * from StationInfo lists, StationData or addSelection, type 1 from GIOS station numbers, and type
 * 2 from StationSummary objects. setStations and selectStationIds merge new items into the
 * selections of one type through replaceSelections. That method drops stale entries of that type
 * and appends only new ones, leaving entries of other types untouched. Readers such as
 * getSelectedStationIds and isSelected filter by type.
 */
package pl.nortenex.polishairpollution.util;

import android.location.Location;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import pl.nortenex.polishairpollution.database.fire.DataSource;
import pl.nortenex.polishairpollution.database.fire.StationId;
import pl.nortenex.polishairpollution.database.fire.StationInfo;
import pl.nortenex.polishairpollution.pollution.StationData;
import pl.nortenex.polishairpollution.pollution.StationSummary;
import pl.nortenex.polishairpollution.util.model.FavouriteItem;

/**
 * holds user selections in one place
 */
public class StationRegistry {
	
	/**
	 * A null or empty list removes every type-1 selection instead of merging.
	 */
	public static void selectStationIds (List<Integer> stationIds) {
		if (stationIds == null || stationIds.size() < 1) {
			clearSelectionsOfType(1);
		}
		else {
			// replaceSelections casts back by itemType, so the type and element class must match or
			// iteration throws ClassCastException.
			replaceSelections(stationIds, 1);
		}
	}
	
	public static void setLocation (Location location) {
		StationRegistry.location = location;
	}
	
	/**
	 * Appends a type-0 entry without a duplicate check, creating the list on first use.
	 */
	public static void addSelection (StationId selectedStationId) {
		if (selections == null) {
			selections = new ArrayList<>();
		}
		selections.add(new FavouriteItem(selectedStationId, 0));
	}
	
	private static void selectStations (List<StationInfo> stations) {
		if (stations == null || stations.size() < 1) {
			clearSelectionsOfType(0);
		}
		else {
			replaceSelections(stations, 0);
		}
	}
	
	public static List<FavouriteItem> getSelections () {
		return selections;
	}
	
	/**
	 * Builds a new list from mixed objects: a StationSummary becomes type 2, StationData becomes
	 * type 0, a FavouriteItem is kept as it is, and any other object is skipped.
	 */
	private static List<FavouriteItem> toSelections (List<Object> favourites) {
		List<FavouriteItem> extra = new ArrayList<>();
		if (favourites.size() > 0) {
			for (Object station : favourites) {
				FavouriteItem addedFav = null;
				if (station instanceof StationSummary) {
					addedFav = new FavouriteItem(((StationSummary) station).station, 2);
				}
				else if (station instanceof StationData) {
					addedFav = new FavouriteItem(((StationData) station).station, 0);
				}
				else if (station instanceof FavouriteItem) {
					extra.add((FavouriteItem) station);
				}
				if (addedFav != null) {
					extra.add(addedFav);
				}
			}
		}
		return extra;
	}
	
	public static Location getLocation () {
		return location;
	}
	
	/**
	 * Removing through the iterator avoids ConcurrentModificationException while looping.
	 */
	private static void clearSelectionsOfType (int type) {
		if (StationRegistry.selections != null && StationRegistry.selections.size() > 0) {
			Iterator<FavouriteItem> iter = StationRegistry.selections.iterator();
			while (iter.hasNext()) {
				FavouriteItem current = iter.next();
				if (current.type == type) {
					iter.remove();
				}
			}
		}
	}
	
	public static void setStations (List<StationInfo> stations) {
		StationRegistry.stations = stations;
		selectStations(stations);
	}
	
	/**
	 * Example: with selections [A0, B0, C1] and new type-0 stations [B, D], A0 is removed because
	 * conversion lacks it and B0 stays. Then removeAll strips B from conversion, so only D0 is
	 * appended, giving [B0, C1, D0]. Both contains and removeAll rely on FavouriteItem.equals.
	 */
	private static <T> void replaceSelections (List<T> newItems, int itemType) {
		List<FavouriteItem> conversion;
		if (itemType == 0) {
			conversion = toSelectionsFromStations((List<StationInfo>) newItems);
		}
		else {
			conversion = toSelectionsFromIds((List<Integer>) newItems);
		}
		if (StationRegistry.selections == null || StationRegistry.selections.size() < 0) {
			setSelections(conversion);
		}
		else {
			Iterator<FavouriteItem> iter = StationRegistry.selections.iterator();
			while (iter.hasNext()) {
				FavouriteItem station = iter.next();
				if (station.type == itemType) {
					if (!conversion.contains(station)) {
						iter.remove();
					}
				}
			}
			// Only items not already present are appended, so existing entries keep their
			// position.
			conversion.removeAll(StationRegistry.selections);
			StationRegistry.selections.addAll(conversion);
		}
	}
	
	public static void setSelections (List<FavouriteItem> selections) {
		StationRegistry.selections = selections;
	}
	
	public static List<StationInfo> getStations () {
		return stations;
	}
	
	private static List<FavouriteItem> toSelectionsFromIds (List<Integer> stationIds) {
		List<FavouriteItem> extra = new ArrayList<>();
		for (Integer stationId : stationIds) {
			// Ids given as plain integers are always taken as GIOS stations.
			extra.add(new FavouriteItem(new StationId(DataSource.GIOS, stationId.intValue()), 1));
		}
		return extra;
	}
	
	public static void setSelectionsFromObjects (List<Object> selectionObjects) {
		List<FavouriteItem> joinedSelections = toSelections(selectionObjects);
		setSelections(joinedSelections);
	}
	
	private static List<FavouriteItem> toSelectionsFromStations (List<StationInfo> stations) {
		List<FavouriteItem> extra = new ArrayList<>();
		for (StationInfo station : stations) {
			extra.add(new FavouriteItem(station.id, 0));
		}
		return extra;
	}
	
	/**
	 * Only type-0 entries count, so a type-2 entry with the same id gives false.
	 */
	public static boolean isSelected (StationId stationId) {
		if (selections == null || StationRegistry.selections.size() <= 0) {
			return false;
		}
		for (FavouriteItem station : StationRegistry.selections) {
			if (station.itemId.equals(stationId) && station.type == 0) {
				return true;
			}
		}
		return false;
	}
	
	public static void removeUnsourced () {
		if (selections != null && selections.size() > 0) {
			Iterator<FavouriteItem> iter = selections.iterator();
			while (iter.hasNext()) {
				FavouriteItem next = iter.next();
				// Keeps only entries whose id key is among the chosen sources. AppSettings.sources
				// must be non-null here.
				if (!AppSettings.sources.contains(next.itemId.getKey())) {
					iter.remove();
				}
			}
		}
	}
	
	/**
	 * Replaces the first entry with an equal id in place, or appends the station if none matches.
	 */
	public static void putStation (StationInfo station) {
		if (stations == null) {
			stations = new ArrayList<>();
		}
		else {
			for (int i = 0, count = stations.size(); i < count; i++) {
				StationInfo search = stations.get(i);
				if (search.id.equals(station.id)) {
					stations.set(i, station);
					return;
				}
			}
		}
		stations.add(station);
	}
	
	public static StationInfo findStation (StationId stationId) {
		if (stations != null) {
			for (StationInfo station : stations) {
				if (station.id.equals(stationId)) {
					return station;
				}
			}
		}
		return null;
	}
	
	/**
	 * Collects the ids of type 0 and type 2 entries. The set removes duplicates and is empty, not
	 * null, when nothing is selected.
	 */
	public static Set<StationId> getSelectedStationIds () {
		Set<StationId> interestingStationIds = new HashSet<>();
		if (selections != null && selections.size() > 0) {
			for (FavouriteItem selection : selections) {
				if (selection.type == 0 || selection.type == 2) {
					interestingStationIds.add(selection.itemId);
				}
			}
		}
		return interestingStationIds;
	}
	
	/**
	 * Returns true as soon as one type-0 entry exists; types 1 and 2 are ignored.
	 */
	public static boolean hasLocationSelection () {
		if (selections != null && selections.size() > 0) {
			for (FavouriteItem selection : selections) {
				if (selection.type == 0) {
					return true;
				}
			}
		}
		return false;
	}
	
	private static List<StationInfo> stations;
	private static Location location;
	private static List<FavouriteItem> selections;
}
