/*
 * A push-toggle callback for favourite auctions that ignores both arguments and does nothing.
 */
package com.elmebex.astegiudiziarie.ui.followedauctions

import com.elmebex.astegiudiziarie.comms.model.AstaPreferita

val AstaToggleNoOp = { _: AstaPreferita, _: Boolean -> }
