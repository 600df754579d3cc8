package com.elratia.android.taxi.passenger.entity;

/**
 * A city of the city list read from XML. The present code uses no value of it.
 */
public class City {
}
