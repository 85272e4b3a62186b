/*
 * Names each locally stored value and the string it is stored under.
 */
package com.dalvitro.mobile_sdk.local_data

/**
 * The stored values. The order is fixed: LocalDataStore.migrateFrom chooses each value's type by
 * ordinal.
 */
enum class LocalDataKey(val key: String) {
    VID_PARENT_DOMAIN("vid_parent_domain"),
    VID("vid"),
    VID_TTL("vid_ttl"),
    HID_PARENT_DOMAIN("hid_parent_domain"),
    HID("hid"),
    RESUME_COUNTER("resume_counter"),
    TOKEN("token"),
    USER_ID("user_id"),
    SERVER_TIME_SYNC("server_time_sync"),
    COLLECTOR_WEB_ROOT_DOMAINS("collector_web_root_domains"),
    EXCEPTION("exception"),
    STORAGE_ENABLED("storage_enabled"),
    SDK_LAST_ACTIVITY_EVENTS("sdk_last_activity_events"),
    DEVICE_FP_UUID("device_fp_uuid"),
    /**
     * New keys go at the end, since inserting one earlier would shift the ordinals migrateFrom
     * relies on.
     */
    PREVIOUS_DOCTOR_SUMMARY("previous_doctor_summary");

    companion object {
        /**
         * all is built once, in declaration order.
         */
        val all: List<LocalDataKey> = entries.toList()
    }
}
