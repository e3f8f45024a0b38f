/*
 * Three possible outcomes of a permission check, including NOT_NEEDED.
 */
package com.renratro.hekarn.constants.permission

enum class PermissionStatus {
    ALLOWED,
    DENIED,
    NOT_NEEDED
}
