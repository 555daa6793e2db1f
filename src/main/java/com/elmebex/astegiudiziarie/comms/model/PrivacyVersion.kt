package com.elmebex.astegiudiziarie.comms.model

/** The current version of the privacy document. */
data class PrivacyVersion(
    val idVersione: Long? = null,
    val urlInformativa: String? = null
)
