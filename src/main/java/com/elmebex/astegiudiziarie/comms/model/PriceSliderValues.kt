package com.elmebex.astegiudiziarie.comms.model

/** The price steps of the range pickers, one list per genre. */
data class PriceSliderValues(
    val priceStepsImmobili: IntArray? = null,
    val priceStepsMobili: IntArray? = null,
    val priceStepsImmateriali: IntArray? = null,
    val priceStepsAziende: IntArray? = null
)
