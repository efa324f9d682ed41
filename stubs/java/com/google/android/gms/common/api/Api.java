// Stand-in for Play services' com.google.android.gms.common.api.Api: names one API a GoogleApiClient is
// built with; O is the type of its options.
package com.google.android.gms.common.api;

public final class Api<O> {
    private final String name;

    public Api(String name) { this.name = name; }

    public String getName() { return name; }

    @Override public String toString() { return name; }
}
