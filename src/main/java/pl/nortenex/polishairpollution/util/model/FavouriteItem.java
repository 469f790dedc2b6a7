/*
 * Holds a favourite entry as a station id plus an integer type. The one-argument constructor
 * leaves the id null.
 */
package pl.nortenex.polishairpollution.util.model;

import pl.nortenex.polishairpollution.database.fire.StationId;

public class FavouriteItem {

    public FavouriteItem(int type) { this.type = type; }

    public FavouriteItem(StationId id, int type) {
        this.type = type;
        itemId = id;
    }

    public StationId itemId;

    public int type;

    @Override
    public boolean equals(Object o) {
        if(this == o) return true;
        // The exact class is required, so a subclass instance never equals a FavouriteItem; the id
        // and the type must both match.
        if(o == null || FavouriteItem.class != o.getClass()) return false;
        FavouriteItem other = (FavouriteItem) o;
        if(!itemId.equals(other.itemId)) return false;
        return type == other.type;
    }

    @Override
    public String toString() { return "FavouriteItem{id=" + itemId + ", type=" + type + '}';}
}
