/*
 * User record; permissionsJson defaults to an empty JSON object string.
 */
package com.belrozo.ganhuo.api

data class UserInfo(
    val id: Int,
    val username: String,
    val displayName: String,
    val roles: List<String>,
    val permissionsJson: String = "{}",
)
