// Stand-in for the Google Places SDK's AutocompletePrediction, which the registries here don't
// serve. The app only checks whether a result is one (nothing here creates one), so it has no
// members.
package com.google.android.libraries.places.api.model;

public abstract class AutocompletePrediction {
}
