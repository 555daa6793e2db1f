/*
 * Wraps a single User in a data class, built directly or through newInstance.
 */
package com.elmebex.astegiudiziarie.comms.model

data class UserWrapper(val user: User)
{
    companion object {
        fun newInstance(user: User): UserWrapper
        {
            return UserWrapper(user)
        }
    }
}
