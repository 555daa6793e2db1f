package app.adapter

import b0.e_2

internal class CurrencyNoDecimalsFormatter : e_2() {
    /**
     * Widens to Double and formats with PreviousSalesAdapter's shared curfinNoDecimals.
     */
    override fun d(value: Float): String {
        return PreviousSalesAdapter.curfinNoDecimals.format(value.toDouble())
    }
}
