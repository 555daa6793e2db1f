package com.elmebex.astegiudiziarie.comms.model

/** Body of the request that stores the order of the user's favourites. */
data class OrdinamentoPreferityRequest(val idOrdinamentoPreferiti: Int)
