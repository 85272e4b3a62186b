/*
 * A null name also yields null, since equals against null is false for every constant.
 */
package com.dalvitro.mobile_sdk.models

object ValueTypeResolver {
    /** The type named [typeName], case-insensitively; null for an unknown name. */
    @JvmStatic
    fun resolve(typeName: String?): ValueType? =
        ValueType.entries.firstOrNull { it.name.equals(typeName, ignoreCase = true) }
}
