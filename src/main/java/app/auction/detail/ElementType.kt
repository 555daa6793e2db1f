package app.auction.detail

/**
 * Kinds of cell in the lot detail list, in the order ElementAdapter.createElements lists them.
 */
enum class ElementType {
    LOT_HEADER,
    ONLINE_SERVICES,
    ACTIONS,
    LOT_DETAILS,
    ASSETS,
    SALE,
    PROCEDURE,
    REPORT_ERROR
}
