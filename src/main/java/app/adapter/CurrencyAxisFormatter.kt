package app.adapter

import b0.e_2

internal class CurrencyAxisFormatter : e_2() {
    /**
     * Widens to Double and formats with PreviousSalesAdapter's shared curfin formatter.
     */
    override fun d(value: Float): String {
        return PreviousSalesAdapter.curfin.format(value.toDouble())
    }
}
