// Stand-in for the Google Places SDK's resource class, which comes with its AAR that the
// registries here don't serve. R.drawable.quantum_ic_clear_grey600_24 is the app's own drawable of
// that name.
package com.google.android.libraries.places;

public final class R {

    private R() {
    }

    public static final class drawable {

        public static final int quantum_ic_clear_grey600_24 =
                com.elmebex.astegiudiziarie.R.drawable.quantum_ic_clear_grey600_24;

        private drawable() {
        }
    }
}
