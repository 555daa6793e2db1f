/*
 * Pairs an ElementType with nullable data and gives it value equality: two elements are equal when
 * type and data both match, and hashCode combines both consistently.
 */
package app.auction.detail

class Element (val type: ElementType, val data: Any?) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Element) return false
        if (type != other.type) return false
        if (data != other.data) return false
        return true
    }

    override fun hashCode(): Int {
        var result = type.hashCode()
        result = 31 * result + (data?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "Element(type=$type, data=$data)"
    }
}
