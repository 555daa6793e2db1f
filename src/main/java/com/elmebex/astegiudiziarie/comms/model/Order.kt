package com.elmebex.astegiudiziarie.comms.model

/** The orders of search results and of favourites; id is what SearchParameters.orderBy holds. */
enum class Order(val id: Int, val message: String) {
    PREZZO_CRESCENTE(1, "Prezzo crescente"),
    PREZZO_DECRESCENTE(2, "Prezzo decrescente"),
    DATA_VENDITA_CRESCENTE(3, "Data di vendita più vicina"),
    DATA_VENDITA_DECRESCENTE(4, "Data di vendita più lontana"),
    PUBBLICAZIONE_MENO_RECENTE(5, "Pubblicazione meno recente"),
    PUBBLICAZIONE_PIU_RECENTE(6, "Pubblicazione più recente"),
    COMUNE_A_Z(7, "Comune dalla A alla Z"),
    COMUNE_Z_A(8, "Comune dalla Z alla A");

    var selected: Boolean = false

    companion object {
        val orderingValues = arrayOf(PREZZO_CRESCENTE, PREZZO_DECRESCENTE, DATA_VENDITA_CRESCENTE,
            DATA_VENDITA_DECRESCENTE, PUBBLICAZIONE_MENO_RECENTE, PUBBLICAZIONE_PIU_RECENTE)
        val orderingValuesForFavoriteAuctions = arrayOf(DATA_VENDITA_CRESCENTE, DATA_VENDITA_DECRESCENTE,
            COMUNE_A_Z, COMUNE_Z_A)

        /** An unknown id gives the default order of a new search. */
        fun getById(id: Int?): Order = values().firstOrNull { it.id == id } ?: PUBBLICAZIONE_PIU_RECENTE
    }
}
