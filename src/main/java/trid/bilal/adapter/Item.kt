/*
 * Describes a single drawer child row and implements Parcelable.
 */
package trid.bilal.adapter

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.StringRes

class Item(
        val name: String,
        @StringRes val label: Int,
        val type: ItemType,
        var selected: Boolean,
        var extra: String
)
    : Parcelable {


    /**
     * Fields are read in the same order writeToParcel writes them. A null string comes back as the
     * text "null", and a byte other than zero counts as selected.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString().toString(),
            parcel.readInt(),
            ItemType.from(parcel.readInt()),
            parcel.readByte() != 0.toByte(),
            parcel.readString().toString()
    )


    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeInt(label)
        // The type is stored by its id and restored through ItemType.from.
        parcel.writeInt(type.id)
        parcel.writeByte(if (selected) 1.toByte() else 0.toByte())
        parcel.writeString(extra)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Item> {
        override fun createFromParcel(parcel: Parcel): Item {
            return Item(parcel)
        }

        override fun newArray(size: Int): Array<Item?> {
            return arrayOfNulls(size)
        }
    }
}
