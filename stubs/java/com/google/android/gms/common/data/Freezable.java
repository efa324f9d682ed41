// Stand-in for Play services' com.google.android.gms.common.data.Freezable: a buffer-backed object that
// can be copied out (freeze) and tells whether its data is still valid.
package com.google.android.gms.common.data;

public interface Freezable<T> {
    T freeze();

    boolean isDataValid();
}
