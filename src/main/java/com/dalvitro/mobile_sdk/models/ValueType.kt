/*
 * Levels that ValueTypeResolver matches against type names, ignoring case.
 */
package com.dalvitro.mobile_sdk.models

/** Token types, from the lowest priority (1) to the highest (3). */
enum class ValueType {
    LOW,
    MEDIUM,
    HIGH
}
