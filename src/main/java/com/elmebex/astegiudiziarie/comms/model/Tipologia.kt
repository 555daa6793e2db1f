/*
 * Attachment kinds with display labels; the gallery plays MV and VT and shows the other kinds as
 * images.
 */
package com.elmebex.astegiudiziarie.comms.model

/** Kinds of attachment. */
enum class Tipologia(val label: String) {
    FO("Foto"),
    PL("Planimetria"),
    MV("Video"),
    VT("Virtual tour"),
    AA("Altro allegato"),
    PE("Perizia"),
    OR("Ordinanza"),
    AV("Avviso di vendita")
}
