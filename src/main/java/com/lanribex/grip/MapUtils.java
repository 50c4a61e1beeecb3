/*
 * Builds osmdroid bounding boxes for fitting markers on a map. With two or more markers it takes
 * the extreme latitudes and longitudes, skipping zero values. With one marker it builds a box
 * reaching 2000 m from the marker in each direction, using spherical destination-point formulas.
 * With none it returns null.
 */
package com.lanribex.grip;

import java.util.ArrayList;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Marker;

public class MapUtils {

    /**
     * markers must not be null; an empty list returns null, which callers must handle.
     */
    public static BoundingBox createBoundingBoxForMarkers(ArrayList<Marker> markers) {
        if (markers.size() > 1) {
            // Start values outside every real coordinate range, so the first usable marker
            // replaces each one.
            double north = Integer.MIN_VALUE;
            double east = Integer.MIN_VALUE;
            double south = Integer.MAX_VALUE;
            double west = Integer.MAX_VALUE;

            for (Marker marker : markers) {
                GeoPoint geoPoint = marker.getPosition();
                // A coordinate of exactly 0 is skipped, so a marker at latitude 0 still adds its
                // longitude, and the reverse.
                if (geoPoint.getLatitude() < south && geoPoint.getLatitude() != 0) {
                    south = geoPoint.getLatitude();
                }
                if (geoPoint.getLatitude() > north && geoPoint.getLatitude() != 0) {
                    north = geoPoint.getLatitude();
                }
                if (geoPoint.getLongitude() < west && geoPoint.getLongitude() != 0) {
                    west = geoPoint.getLongitude();
                }
                if (geoPoint.getLongitude() > east && geoPoint.getLongitude() != 0) {
                    east = geoPoint.getLongitude();
                }
            }
            // osmdroid expects the order north, east, south, west.
            return new BoundingBox(north, east, south, west);
        } else if (markers.size() == 1) {
            // A single point has no extent, so a box reaching 2000 m from it in each direction,
            // about 4 km across, is used instead.
            return createBoundingBoxWithCenter(markers.get(0).getPosition(), 2000);
        } else {
            return null;
        }
    }

    public static BoundingBox createBoundingBoxWithCenter(GeoPoint center, double distanceInMeters) {
        // For a point at latitude φ, the destination after angular distance δ on bearing θ has
        // latitude asin(sinφ·cosδ + cosφ·sinδ·cosθ).
        double centerLatRadians = Math.toRadians(center.getLatitude());
        double centerLonRadians = Math.toRadians(center.getLongitude());
        // Angular distance on a sphere with the earth's mean radius
        double distRadians = distanceInMeters / 6371009.0;
        // cosφ·sinδ is shared by all four destination formulas, so it is computed once.
        double sinDistCosLat = Math.sin(distRadians) * Math.cos(centerLatRadians);
        // With cos 0 = 1 and cos 180° = −1, north and south reduce to φ + δ and φ − δ. For 2000 m,
        // δ = 2000 / 6371009 ≈ 0.000314 rad ≈ 0.018°.
        double bearingNorth = Math.toRadians(0d);
        double bearingSouth = Math.toRadians(180d);
        double bearingEast = Math.toRadians(90d);
        double bearingWest = Math.toRadians(270d);

        // Destination points at the given distance towards north, south, east and west
        double north = Math.toDegrees(Math.asin(Math.sin(centerLatRadians) * Math.cos(distRadians)
                + Math.cos(bearingNorth) * sinDistCosLat));
        double south = Math.toDegrees(Math.asin(Math.sin(centerLatRadians) * Math.cos(distRadians)
                + Math.cos(bearingSouth) * sinDistCosLat));
        // The longitude shift is atan2(sinθ·sinδ·cosφ, cosδ − sinφ·sinφ2), where φ2 is the
        // destination latitude recomputed inline. At latitude 52° this is about 0.018° / cos 52° ≈
        // 0.029° east.
        double east = Math.toDegrees(Math.atan2(Math.sin(bearingEast) * sinDistCosLat,
                Math.cos(distRadians)
                        - Math.sin(centerLatRadians)
                        * Math.sin(Math.asin(Math.sin(centerLatRadians) * Math.cos(distRadians)
                        + Math.cos(bearingEast) * sinDistCosLat))) + centerLonRadians);
        // Same formula with bearing 270°, where sinθ = −1, so the shift has the same size but goes
        // west.
        double west = Math.toDegrees(centerLonRadians
                + Math.atan2(Math.sin(bearingWest) * sinDistCosLat,
                Math.cos(distRadians)
                        - Math.sin(centerLatRadians)
                        * Math.sin(Math.asin(Math.sin(centerLatRadians) * Math.cos(distRadians)
                        + sinDistCosLat * Math.cos(bearingWest)))));

        return new BoundingBox(north, east, south, west);
    }
}
