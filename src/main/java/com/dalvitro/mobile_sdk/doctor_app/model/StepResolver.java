/*
 * Maps a step number to a Step, consulting the DefenderMode of the shared DoctorAppController for
 * every number except 0 and 1. Numbers 0 and 1 always give the two configuration steps. For other
 * numbers the mode picks which table applies, and a number without an entry gives null, which
 * StepChecker treats as having no step there.
 */
package com.dalvitro.mobile_sdk.doctor_app.model;

import com.dalvitro.mobile_sdk.doctor_app.DefenderMode;
import com.dalvitro.mobile_sdk.doctor_app.DoctorAppController;

import kotlin.NoWhenBranchMatchedException;

public final class StepResolver {
    public static Step stepFor(int ordinal) {
        Step step = null;
        // Resolved first without touching the controller, so the configuration steps resolve in
        // any mode.
        switch (ordinal) {
            case 0:
                step = Step.CONFIGURATION_START_INITIATED;
                break;
            case 1:
                step = Step.CONFIGURATION_CONFIGURATION;
                break;
        }
        if (step == null) {
            DoctorAppController controller = DoctorAppController.instance;
            DefenderMode mode = controller.mode;
            // Mode ordinal 0 maps numbers 2 to 10 to native and web-view steps; mode ordinal 1
            // uses a shorter table.
            switch (mode.ordinal()) {
                case 0:
                    switch (ordinal) {
                        case 2:
                            step = Step.NATIVE_HEADERS;
                            break;
                        case 3:
                            step = Step.NATIVE_RESPONSE_HANDLER;
                            break;
                        case 4:
                            step = Step.NATIVE_MOBILE;
                            break;
                        case 5:
                            step = Step.NATIVE_CHALLENGE_SHOWN;
                            break;
                        case 6:
                            step = Step.NATIVE_CHALLENGE_DISMISSED;
                            break;
                        case 7:
                            step = Step.NATIVE_CALLBACK_CALLED;
                            break;
                        case 8:
                            step = Step.WEB_VIEW_SYNC;
                            break;
                        case 9:
                            step = Step.WEB_VIEW_CHALLENGE_SHOWN;
                            break;
                        case 10:
                            step = Step.WEB_VIEW_CHALLENGE_DISMISSED;
                            break;
                        default:
                            step = null;
                            break;

                    }
                    break;
                case 1:
                    // Numbers 6 and 7 have no step here, so stepFor(7) is null while stepFor(8) is
                    // WEB_VIEW_MOBILE_DATA; a predecessor lookup from number 8 therefore finds
                    // nothing and reports not failed.
                    switch (ordinal) {
                        case 2:
                            step = Step.NATIVE_USER_ID_WAS_SET;
                            break;
                        case 3:
                            step = Step.NATIVE_DEVICE_FP;
                            break;
                        case 4:
                            step = Step.NATIVE_OUTGOING_URLS;
                            break;
                        case 5:
                            step = Step.NATIVE_ADDITIONAL_DATA;
                            break;
                        default:
                            step = (ordinal == 8)
                                    ? Step.WEB_VIEW_MOBILE_DATA : null;
                            break;
                    }
                    break;
                default:
                    // Any mode whose ordinal is above 1 throws here instead of returning null.
                    throw new NoWhenBranchMatchedException();
            }
        }
        return step;
    }
}
