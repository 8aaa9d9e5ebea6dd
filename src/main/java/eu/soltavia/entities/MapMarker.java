/*
 * Holds a map marker's kind, position, priority and style, ready for placing on a Google Map.
 */
package eu.soltavia.entities;

import com.google.android.gms.maps.model.LatLng;

import markers.MarkerKind;
import markerstyles.MarkerStyle;

public class MapMarker {
    public LatLng position;
    public MarkerKind kind;
    public int priority;
    public MarkerStyle style;

    public MapMarker(MarkerKind kind, LatLng position, int priority, MarkerStyle markerStyle) {
        this.position = position;
        this.kind = kind;
        this.priority = priority;
        this.style = markerStyle;
    }

    /**
     * Equality looks only at kind, compared by reference, so two markers of the same kind at
     * different positions are equal and a HashSet keeps one marker per kind.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof MapMarker && kind == ((MapMarker)obj).kind;
    }

    @Override
    public int hashCode() {
        return kind == null ? 0 : kind.hashCode();
    }
}
