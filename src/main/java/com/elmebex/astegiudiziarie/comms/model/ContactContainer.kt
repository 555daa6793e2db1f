/*
 * Label and number pair whose toString renders, for example, "Home (123)".
 */
package com.elmebex.astegiudiziarie.comms.model

data class ContactContainer (
    val label: String,
    val number: String
) {
    override fun toString(): String {
        return String.format("%s (%s)", label, number)
    }
}
