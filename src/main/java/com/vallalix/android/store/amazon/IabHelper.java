/*
 * Declares an empty class with no fields or methods.
 */
package com.vallalix.android.store.amazon;

public class IabHelper {
}
