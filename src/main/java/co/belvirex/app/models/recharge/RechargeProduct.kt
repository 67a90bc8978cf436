/*
 * Parcels the Recharge choice by hand. writeToParcel and CREATOR must handle the four fields in
 * the same order and with matching types.
 */
package co.belvirex.app.models.recharge

import android.os.Parcel
import android.os.Parcelable
import co.belvirex.app.utils.enums.PurchaseType

/**
 * The Recharge choice for a cart item. discountAmount is the subscription discount in percent.
 */
data class RechargeProduct(
    val selectedPurchaseType: PurchaseType? = null,
    val discountAmount: Double? = null,
    val chargeIntervalFrequency: Int? = null,
    val orderIntervalUnit: String? = null,
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Written as the enum name and rebuilt with valueOf, so both sides must agree on the
        // constant names.
        parcel.writeString(selectedPurchaseType?.name)
        // writeValue keeps nulls, and readValue returns them as null.
        parcel.writeValue(discountAmount)
        parcel.writeValue(chargeIntervalFrequency)
        parcel.writeString(orderIntervalUnit)
    }

    /**
     * The parcel holds no file descriptors.
     */
    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<RechargeProduct> = object : Parcelable.Creator<RechargeProduct> {
            // Reads in write order: purchase type, discount, frequency, then unit.
            override fun createFromParcel(parcel: Parcel) = RechargeProduct(
                parcel.readString()?.let { PurchaseType.valueOf(it) },
                parcel.readValue(Double::class.java.classLoader) as Double?,
                parcel.readValue(Int::class.java.classLoader) as Int?,
                parcel.readString(),
            )

            override fun newArray(size: Int): Array<RechargeProduct?> = arrayOfNulls(size)
        }
    }
}
