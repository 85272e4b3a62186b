/*
 * Lists the doctor's checklist rows, with -1 on START and the section headings, and the outcomes a
 * checked step can have.
 */
package com.dalvitro.mobile_sdk.doctor_app.model

/**
 * The checklist rows in display order; the order is fixed, StepChecker uses the ordinals. [number]
 * is the step's number in StepResolver, -1 for the rows without one.
 */
enum class Step(private val number: Int) {
    START(-1),
    CONFIGURATION_SECTION(-1),
    CONFIGURATION_START_INITIATED(0),
    CONFIGURATION_CONFIGURATION(1),
    NATIVE_SECTION(-1),
    NATIVE_HEADERS(2),
    NATIVE_RESPONSE_HANDLER(3),
    NATIVE_MOBILE(4),
    NATIVE_CHALLENGE_SHOWN(5),
    NATIVE_CHALLENGE_DISMISSED(6),
    NATIVE_CALLBACK_CALLED(7),
    /**
     * Numbers repeat: 2 to 5 also belong to NATIVE_HEADERS through NATIVE_CHALLENGE_SHOWN, and 8
     * to both WEB_VIEW_SYNC and WEB_VIEW_MOBILE_DATA, so a number alone does not name one row.
     */
    NATIVE_USER_ID_WAS_SET(2),
    NATIVE_DEVICE_FP(3),
    NATIVE_OUTGOING_URLS(4),
    NATIVE_ADDITIONAL_DATA(5),
    WEB_VIEW_SECTION(-1),
    WEB_VIEW_SYNC(8),
    WEB_VIEW_CHALLENGE_SHOWN(9),
    WEB_VIEW_CHALLENGE_DISMISSED(10),
    WEB_VIEW_MOBILE_DATA(8);

    fun getNumber(): Int = number
}

enum class StepResult {
    SUCCESS,
    FAILURE,
    SKIPPED
}
