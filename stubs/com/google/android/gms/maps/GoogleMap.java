package com.google.android.gms.maps;

/**
 * Stand-in for the Google Maps renderer, which is not rebuilt here. LocationPicker only keeps a
 * reference to it; no member is called.
 */
public final class GoogleMap {
}
