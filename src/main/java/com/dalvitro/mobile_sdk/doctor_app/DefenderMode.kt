/*
 * Declares the two products, BOT_DEFENDER at ordinal 0 and ACCOUNT_DEFENDER at ordinal 1, and a
 * one-command action type.
 */
package com.dalvitro.mobile_sdk.doctor_app

/** The product the doctor app checks. The order is fixed: StepResolver uses the ordinals. */
enum class DefenderMode {
    BOT_DEFENDER,
    ACCOUNT_DEFENDER
}

/** Commands a doctor screen can ask the controller for. */
enum class ActionType {
    SAVE_CURRENT_SUMMARY
}
