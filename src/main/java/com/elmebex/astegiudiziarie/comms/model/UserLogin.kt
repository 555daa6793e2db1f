/*
 * Holds the username, password and remember-me flag of a login; the flag defaults to true both in
 * the constructor and in the newInstance factory, which just forwards its arguments.
 */
package com.elmebex.astegiudiziarie.comms.model

data class UserLogin(
    val username: String,
    val password: String,
    val rememberMe: Boolean = true)
{
    companion object {
        fun newInstance(
            username: String,
            password: String,
            rememberMe: Boolean = true): UserLogin
        {
            return UserLogin(
                username  = username,
                password  = password,
                rememberMe = rememberMe
            )
        }
    }
}
