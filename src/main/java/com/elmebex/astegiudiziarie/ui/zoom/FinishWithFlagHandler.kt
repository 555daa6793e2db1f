/*
 * A function object given to the address list. Invoking it finishes the search activity with
 * RESULT_OK and a true boolean under the flag key, with no address in the result.
 */
package com.elmebex.astegiudiziarie.ui.zoom

import android.app.Activity
import android.content.Intent
import constants.ExtraKeys

internal class FinishWithFlagHandler(
        private val activity: AddressSearchActivity
    ) : () -> Unit {

        override fun invoke() {
            finishWithFlag()
        }

        fun finishWithFlag() {
            val intent = Intent().putExtra(ExtraKeys.flagKey(), true)
            activity.setResult(
                Activity.RESULT_OK,
                intent
            )
            activity.finish()
        }

    }
