/*
 * Kinds of drawer rows; from throws NoSuchElementException for unknown ids.
 */
package trid.bilal.adapter

enum class ItemType(val id: Int) {
    CITY(1),
    SETTING(2),
    PLUGIN(3),
    SYSTEM(4);

    companion object {
        fun from(id: Int): ItemType = ItemType.values().first { it.id == id }
    }
}
