package app.adapter

import b0.e_2
import z.a_2

internal class EmptyAxisFormatter : e_2() {
    /**
     * Returns an empty label for every value, whatever the axis.
     */
    override fun a(value: Float, axis: a_2?): String {
        return ""
    }
}
