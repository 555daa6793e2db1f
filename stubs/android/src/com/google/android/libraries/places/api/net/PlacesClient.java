// Stand-in for the Google Places SDK client, which the registries here don't serve. The app only
// creates and holds one, so it has no requests; none would reach a server.
package com.google.android.libraries.places.api.net;

public interface PlacesClient {
}
