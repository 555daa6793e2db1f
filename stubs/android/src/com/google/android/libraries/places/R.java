// Stand-in for the Google Places SDK's resource class, which comes with its AAR that the
// registries here don't serve. R.drawable.quantum_ic_clear_grey600_24 points at the app's own
// drawable of that name (com.elmebex.astegiudiziarie.R.drawable.quantum_ic_clear_grey600_24),
// looked up when this class loads so that these files compile before the app's resources
// exist; it is 0 (no image) while the app defines no such drawable.
package com.google.android.libraries.places;

public final class R {

    private R() {
    }

    public static final class drawable {

        public static int quantum_ic_clear_grey600_24 = appDrawable("quantum_ic_clear_grey600_24");

        private drawable() {
        }

        private static int appDrawable(String name) {
            try {
                return Class.forName("com.elmebex.astegiudiziarie.R$drawable").getField(name).getInt(null);
            } catch (ReflectiveOperationException e) {
                return 0;
            }
        }
    }
}
