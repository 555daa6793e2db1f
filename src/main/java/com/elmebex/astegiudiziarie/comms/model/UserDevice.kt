package com.elmebex.astegiudiziarie.comms.model

import app.network.DeviceInfo

/** A device registered for push notifications; this installation's identifier tells it apart. */
data class UserDevice(
    val idUserDevice: Long? = null,
    val idUSer: Long? = null,
    var androidPushToken: String? = null,
    var huaweiPushToken: String? = null,
    var notifichePush: Boolean = true,
    val dataUltimoAccesso: String? = null,
    val identifierForVendor: String? = DeviceInfo.identifier()
)
