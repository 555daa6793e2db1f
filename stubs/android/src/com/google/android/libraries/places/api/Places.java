// Stand-in for the Google Places SDK entry point, which the registries here don't serve (only a
// release whose dependencies Debian's aapt can't compile). initialize() keeps nothing (not the
// key); createClient() hands out a PlacesClient that makes no requests.
package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.libraries.places.api.net.PlacesClient;

public final class Places {

    private Places() {
    }

    public static void initialize(Context context, String apiKey) {
    }

    public static PlacesClient createClient(Context context) {
        return new PlacesClient() { };
    }
}
