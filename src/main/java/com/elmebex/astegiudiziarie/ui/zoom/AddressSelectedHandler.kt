/*
 * A function object given to the address list. Invoking it with an address finishes the search
 * activity with RESULT_OK and puts that address in the result under the address extra key.
 */
package com.elmebex.astegiudiziarie.ui.zoom

import android.app.Activity
import android.content.Intent
import android.location.Address
import constants.ExtraKeys

internal class AddressSelectedHandler(
        private val activity: AddressSearchActivity
    ) : (Address) -> Unit {

        override fun invoke(address: Address) {
            onAddressSelected(address)
        }

        fun onAddressSelected(address: Address) {
            activity.setResult(
                Activity.RESULT_OK,
                Intent().putExtra(ExtraKeys.addressKey(), address)
            )
            activity.finish()
        }

    }
