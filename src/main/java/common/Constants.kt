package common

/** Extras and values of the onboarding screens. */
object Constants {
    const val KEY_ADDRESS = "address"
    const val KEY_ONBOARDING_LOGIN = "onboardingLogin"
    const val KEY_ONBOARDING_SKIPPED = "onboardingSkipped"
    const val MAP_ZOOM_LEVEL = 15f
}
