/*
 * Five kinds, matching the storage getters for strings, ints, longs, booleans and string sets.
 */
package com.dalvitro.mobile_sdk.local_data

/** The type a stored value has. */
enum class ValueType {
    STRING,
    INT,
    LONG,
    BOOLEAN,
    SET_STRING
}
