/*
 * Moves legacy preference entries, which named a station by province and a per-province index,
 * over to station ids. A static table built when the class loads maps each province's legacy
 * indices to ids. loadInfoItems uses it to rebuild the saved favourite list, and
 * migrateSelectedStations uses it to rewrite each widget's chosen station. Both methods remove the
 * legacy keys they read, so a second run finds nothing to convert.
 */
package pl.nortenex.polishairpollution.prefs;

import android.content.SharedPreferences;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.List;

import pl.nortenex.polishairpollution.AppPrefs;
import pl.nortenex.polishairpollution.database.fire.DataSource;
import pl.nortenex.polishairpollution.database.fire.StationId;
import pl.nortenex.polishairpollution.util.StationRegistry;
import pl.nortenex.polishairpollution.util.model.FavouriteItem;

/**
 * The methods keep no instance state and read only the static table, so every instance gives the
 * same results.
 */
public class StationPreferenceStore {

    // Per province: legacy station index -> station id
    private static List<SparseIntArray> stationMaps;

    static {
        // The list index is the province, 0 to 15. The order of the puts does not matter, because
        // SparseIntArray keeps its keys sorted. Gaps in a province's keys, such as 5 in province 0
        // or 0 in province 9, make lookups return the sentinel, and that entry is dropped.
        stationMaps = new ArrayList<SparseIntArray>();

        // Sixteen maps are created first so that get(province) finds a map for every province from
        // 0 to 15.
        for (int i = 0; i <= 15; i++) {
            stationMaps.add(new SparseIntArray());
        }

        SparseIntArray arr = stationMaps.get(0);
        arr.put(17, 10119);
        arr.put(0, 400);
        arr.put(1, 401);
        arr.put(2, 402);
        arr.put(13, 10121);
        arr.put(16, 10139);
        arr.put(19, 10447);
        arr.put(14, 10123);
        arr.put(3, 99001);
        arr.put(4, 426);
        arr.put(7, 10254);
        arr.put(6, 437);
        arr.put(8, 9179);
        arr.put(9, 443);
        arr.put(10, 444);
        arr.put(15, 10120);
        // Keys 0 and 11 both map to 400, so two legacy indices of province 0 become the same
        // station.
        arr.put(11, 400);
        arr.put(12, 459);

        arr = stationMaps.get(1);
        arr.put(0, 11);
        arr.put(1, 14);
        arr.put(2, 16);
        arr.put(14, 9153);
        arr.put(3, 38);
        arr.put(4, 52);
        arr.put(5, 67);
        arr.put(6, 70);
        arr.put(7, 74);
        arr.put(15, 84);
        arr.put(8, 109);
        arr.put(9, 114);
        arr.put(10, 117);
        arr.put(11, 129);
        arr.put(12, 132);
        arr.put(13, 134);

        arr = stationMaps.get(4);
        arr.put(0, 361);
        arr.put(1, 374);
        arr.put(2, 376);
        arr.put(3, 379);
        arr.put(4, 387);
        arr.put(5, 382);

        arr = stationMaps.get(7);
        arr.put(0, 568);
        arr.put(1, 584);
        arr.put(4, 590);
        arr.put(2, 10374);
        arr.put(3, 600);

        arr = stationMaps.get(8);
        arr.put(0, 638);
        arr.put(1, 9175);
        arr.put(2, 10438);
        arr.put(3, 659);
        arr.put(4, 665);
        arr.put(6, 10414);
        arr.put(5, 671);

        arr = stationMaps.get(11);
        arr.put(0, 789);
        arr.put(1, 795);
        arr.put(4, 9000);
        arr.put(2, 798);
        arr.put(3, 800);
        arr.put(5, 805);
        arr.put(6, 809);
        arr.put(7, 813);
        arr.put(8, 814);
        arr.put(9, 834);
        arr.put(10, 837);
        arr.put(11, 841);
        arr.put(12, 842);
        arr.put(13, 845);
        arr.put(14, 848);
        arr.put(15, 853);
        arr.put(16, 10554);
        arr.put(17, 856);

        arr = stationMaps.get(13);
        arr.put(0, 861);
        arr.put(2, 10005);
        arr.put(1, 870);
        arr.put(3, 877);
        arr.put(4, 10030);
        arr.put(5, 882);

        arr = stationMaps.get(14);
        arr.put(0, 950);
        arr.put(1, 952);
        arr.put(2, 902);
        arr.put(3, 946);
        arr.put(4, 920);
        arr.put(5, 944);
        arr.put(6, 943);

        arr = stationMaps.get(15);
        arr.put(0, 966);
        arr.put(1, 986);
        arr.put(5, 989);
        arr.put(2, 987);
        arr.put(3, 983);
        arr.put(4, 961);

        arr = stationMaps.get(2);
        arr.put(0, 232);
        arr.put(1, 156);
        arr.put(2, 158);
        arr.put(3, 164);
        arr.put(9, 142);
        arr.put(10, 143);
        arr.put(4, 190);
        arr.put(5, 206);
        arr.put(6, 208);
        arr.put(11, 145);
        arr.put(7, 225);

        arr = stationMaps.get(3);
        arr.put(0, 236);
        arr.put(6, 248);
        arr.put(1, 266);
        arr.put(2, 9593);
        arr.put(3, 282);
        arr.put(4, 285);
        arr.put(5, 10874);

        arr = stationMaps.get(5);
        arr.put(0, 291);
        arr.put(1, 295);
        arr.put(2, 296);
        arr.put(3, 10058);
        arr.put(9, 9233);
        arr.put(4, 314);
        arr.put(5, 319);
        arr.put(6, 322);
        arr.put(7, 331);
        arr.put(8, 355);

        arr = stationMaps.get(6);
        arr.put(0, 460);
        arr.put(1, 466);
        arr.put(12, 9913);
        arr.put(16, 10434);
        arr.put(2, 471);
        arr.put(11, 485);
        arr.put(3, 488);
        arr.put(4, 497);
        arr.put(5, 501);
        arr.put(6, 515);
        arr.put(7, 517);
        arr.put(9, 530);
        arr.put(10, 531);
        arr.put(13, 552);
        arr.put(14, 550);
        arr.put(15, 562);

        arr = stationMaps.get(9);
        arr.put(1, 609);
        arr.put(2, 605);
        arr.put(3, 612);
        arr.put(4, 618);

        arr = stationMaps.get(10);
        // In province 10 each key equals its value, so a stored number there passes through
        // unchanged when it is present.
        arr.put(730, 730);
        arr.put(736, 736);
        arr.put(733, 733);
        arr.put(729, 729);
        arr.put(731, 731);
        arr.put(732, 732);
        arr.put(738, 738);
        arr.put(739, 739);
        arr.put(740, 740);
        arr.put(742, 742);
        arr.put(743, 743);
        arr.put(750, 750);
        arr.put(741, 741);
        arr.put(725, 725);
        arr.put(734, 734);

        arr = stationMaps.get(12);
        arr.put(0, 11195);
        arr.put(1, 10794);
        arr.put(2, 769);
        arr.put(3, 778);
    }

    /**
     * Reads the entry count stored under "infoItemList_size" and the id, province and type keys
     * for each index, then turns each usable entry into a FavouriteItem. Nothing happens when the
     * count is missing or 0.
     */
    public void loadInfoItems(SharedPreferences sp) {
        SharedPreferences.Editor editor = sp.edit();
        int size = sp.getInt("infoItemList_size", 0);

        if (size > 0) {
            List<FavouriteItem> items = new ArrayList<FavouriteItem>();

            for (int i = 0; i < size; i++) {
                int id = sp.getInt("infoItemList_id_" + i, -1);

                int province = sp.getInt("infoItemList_province_" + i, -1);
                int type = sp.getInt("infoItemList_type_" + i, -1);
                FavouriteItem item = null;

                // Type 0 entries are looked up in the table and become GIOS station ids. Province
                // must then be 0 to 15, since stationMaps.get throws IndexOutOfBoundsException for
                // -1 or any larger index. An index with no mapping returns the sentinel -8684677,
                // and the item is skipped.
                if (type == 0) {
                    SparseIntArray arr = stationMaps.get(province);
                    int stationId = arr.get(id, -8684677);

                    if (stationId != -8684677) {
                        item = new FavouriteItem(new StationId(DataSource.GIOS, stationId), type);
                        items.add(item);
                    }
                } else if (id != -1) {
                    item = new FavouriteItem(new StationId(id), type);
                    items.add(item);
                }

                // The legacy keys are removed whether or not the entry was converted, so
                // unresolved items are dropped rather than retried.
                editor.remove("infoItemList_id_" + i);
                editor.remove("infoItemList_province_" + i);
                editor.remove("infoItemList_type_" + i);
            }
            editor.remove("infoItemList_size");

            // apply updates the in-memory preferences at once, so reads of sp after this no longer
            // see the legacy keys. The new list is stored even when it ends up empty.
            editor.apply();

            StationRegistry.setSelections(items);

            AppPrefs.writeFavourites(items, sp);
        }
    }

    /**
     * For each nonzero widget id, the pair "selectedStation"/"selectedProvince" is replaced by
     * "stationId"+widgetId. The old pair is removed even when unmapped or incomplete. Widget id 0
     * is skipped and its keys are left. An empty array writes nothing.
     */
    public void migrateSelectedStations(int[] appWidgetIds, SharedPreferences sp) {
        if (appWidgetIds.length > 0) {
            SharedPreferences.Editor ed = sp.edit();
            for (int widgetId : appWidgetIds) {
                if (widgetId != 0) {
                    int id = sp.getInt("selectedStation" + widgetId, -1);
                    int province = sp.getInt("selectedProvince" + widgetId, -1);
                    // With both values present, province must be 0 to 15, or stationMaps.get
                    // throws.
                    if ((id != -1) && (province != -1)) {
                        SparseIntArray arr = stationMaps.get(province);
                        int stationId = arr.get(id, -8684677);
                        if (stationId != -8684677) {
                            // For example, widget 42 holding index 1 in province 11 maps to 795,
                            // which is stored under "stationId42".
                            ed.putInt("stationId" + String.valueOf(widgetId), stationId);
                        }
                    }
                    ed.remove("selectedStation" + widgetId);
                    ed.remove("selectedProvince" + widgetId);
                }
            }
            // One apply covers every widget, so all new keys and removals land together.
            ed.apply();
        }
    }
}
