/*
 * Declares an empty class with no fields or methods.
 */
package com.elratia.android.taxi.passenger.util;

public class MySearchListener {
}
