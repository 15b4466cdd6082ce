package com.tornado.core.map;

import com.tornado.core.model.MarkerKind;

import org.mapsforge.core.model.LatLong;

/**
 * An expiresAtMs of 0 means the marker never expires.
 */
public record MapMarker(String id, String label, LatLong position, MarkerKind kind, String notes,
                        long expiresAtMs) {
}
