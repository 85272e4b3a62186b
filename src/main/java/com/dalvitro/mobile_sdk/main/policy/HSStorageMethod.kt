/*
 * Storage backends a policy picks; start maps each to a StorageType.
 */
package com.dalvitro.mobile_sdk.main.policy

enum class HSStorageMethod {
    SHARED_PREFERENCES,
    DATA_STORE
}
