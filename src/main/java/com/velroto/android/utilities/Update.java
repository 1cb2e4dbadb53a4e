/*
 * Declares an empty public class with no fields or methods.
 */
package com.velroto.android.utilities;

public class Update {
}
