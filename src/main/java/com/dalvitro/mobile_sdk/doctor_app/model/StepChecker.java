/*
 * Turns the flags of a DoctorAppModel into a SUCCESS, FAILURE or SKIPPED result for one Step,
 * choosing the check by the step's enum ordinal. evaluate is the entry point. Most of its cases
 * first ask passesFlagCheck or passesConditionCheck, and both defer to isPreviousStepFailed. That
 * method builds a checker for the preceding step and calls its evaluate, so one call can walk back
 * through several earlier steps. Every checker in that chain shares the same model, and none of
 * them writes to it.
 */
package com.dalvitro.mobile_sdk.doctor_app.model;

/**
 * Determines the success or failure of the particular Step.
 * A step is skipped when the step before it failed or was skipped.
 */
public final class StepChecker {
    /**
     * Judged by its ordinal in evaluate and isPreviousStepFailed, while the predecessor lookup in
     * the gates uses its number.
     */
    public final Step step;
    public final DoctorAppModel config;

    public StepChecker(Step step, DoctorAppModel config) {
        this.step = step;
        this.config = config;
    }

    // Steps with these ordinals carry no result of their own.
    public boolean isTerminalStep() {
        int ordinal = step.ordinal();
        return (ordinal == 1) ||
                (ordinal == 4) ||
                (ordinal == 15);
    }

    /**
     * True means the caller returns SKIPPED: either monitorModel is null or the preceding step
     * failed or was skipped. So a false result guarantees monitorModel is non-null, which lets
     * cases 16 to 19 of evaluate dereference it. The parameter shadows the field step.
     */
    public boolean passesFlagCheck(Step step) {
        if (config.monitorModel != null) {
            return isPreviousStepFailed(step.getNumber());
        }
        return true;
    }

    /**
     * Same gate keyed on nativeModel, so cases 6 to 14 read nativeModel fields only after it is
     * known to be non-null.
     */
    public boolean passesConditionCheck(Step step) {
        if (config.nativeModel != null) {
            return isPreviousStepFailed(step.getNumber());
        }
        return true;
    }

    /**
     * Besides the three results, returns null for ordinals 1, 4 and 15 and for any ordinal without
     * a case, such as 0. isPreviousStepFailed counts null as not failed.
     */
    public StepResult evaluate() {
        if (isTerminalStep()) return null;
        switch (step.ordinal()) {
            case 2:
                return (config.startInitiated)
                        ? StepResult.SUCCESS
                        : StepResult.FAILURE;
            case 3:
                return (config.configured)
                        ? StepResult.SUCCESS
                        : StepResult.FAILURE;
            case 5: {
                // This local config shadows the field. A missing native model gives SKIPPED rather
                // than FAILURE, and this step never looks at its predecessor.
                NativeModel config = this.config.nativeModel;
                return (config != null)
                        ? (config.headers)
                            ? StepResult.SUCCESS
                            : StepResult.FAILURE
                        : StepResult.SKIPPED;
            }
            case 6: {
                if (passesConditionCheck(step)) {
                    return StepResult.SKIPPED;
                } else {
                    return (config.nativeModel.responseHandler)
                            ? StepResult.SUCCESS
                            : StepResult.FAILURE;
                }
            }
            case 7:{
                if (passesConditionCheck(step)) {
                    return StepResult.SKIPPED;
                } else {
                    return (config.nativeModel.mobile)
                            ? StepResult.SUCCESS
                            : StepResult.FAILURE;
                }
            }
            case 8: {
                if (passesConditionCheck(step)) {
                    return StepResult.SKIPPED;
                } else {
                    return (config.nativeModel.challengeShown)
                            ? StepResult.SUCCESS
                            : StepResult.FAILURE;
                }
            }
            case 9: {
                if (passesConditionCheck(step)) {
                    return StepResult.SKIPPED;
                } else {
                    return (config.nativeModel.challengeDismissed)
                            ? StepResult.SUCCESS
                            : StepResult.FAILURE;
                }
            }
            case 10: {
                if (passesConditionCheck(step)) {
                    return StepResult.SKIPPED;
                } else {
                    return (config.nativeModel.callbackCalled)
                            ? StepResult.SUCCESS
                            : StepResult.FAILURE;
                }
            }
            case 11: {
                if (passesConditionCheck(step)) {
                    return StepResult.SKIPPED;
                } else {
                    return (config.nativeModel.userIdWasSet)
                            ? StepResult.SUCCESS
                            : StepResult.FAILURE;
                }
            }
            case 12: {
                if (passesConditionCheck(step)) {
                    return StepResult.SKIPPED;
                } else {
                    return (config.nativeModel.deviceFp)
                            ? StepResult.SUCCESS
                            : StepResult.FAILURE;
                }
            }
            case 13: {
                if (passesConditionCheck(step)) {
                    return StepResult.SKIPPED;
                } else {
                    return (config.nativeModel.outgoingUrls)
                            ? StepResult.SUCCESS
                            : StepResult.FAILURE;
                }
            }
            case 14: {
                NativeModel config = this.config.nativeModel;
                if (passesConditionCheck(step)) {
                    return StepResult.SKIPPED;
                } else if (config != null && config.additionalDataChecked) {
                    return (config.additionalDataValid)
                            ? StepResult.SUCCESS
                            : StepResult.FAILURE;
                } else return StepResult.SKIPPED;
            }
            case 16: {
                if (passesFlagCheck(step)) {
                    return StepResult.SKIPPED;
                } else {
                    return (config.monitorModel.sync)
                            ? StepResult.SUCCESS
                            : StepResult.FAILURE;
                }
            }
            case 17: {
                if (passesFlagCheck(step)) {
                    return StepResult.SKIPPED;
                } else {
                    return (config.monitorModel.challengeShown)
                            ? StepResult.SUCCESS
                            : StepResult.FAILURE;
                }
            }
            case 18: {
                if (passesFlagCheck(step)) {
                    return StepResult.SKIPPED;
                } else {
                    return (config.monitorModel.challengeDismissed)
                            ? StepResult.SUCCESS
                            : StepResult.FAILURE;
                }
            }
            case 19: {
                if (passesFlagCheck(step)) {
                    return StepResult.SKIPPED;
                } else {
                    return (config.monitorModel.sync)
                            ? StepResult.SUCCESS
                            : StepResult.FAILURE;
                }
            }
            default:
                return null;
        }
    }

    /**
     * Receives step.getNumber() from the gates. Example: for ordinal 7, if the step at number
     * minus one evaluates to FAILURE or SKIPPED, this returns true and step 7 becomes SKIPPED. A
     * checker whose predecessor is step 7 then sees SKIPPED and skips too, so one failure can
     * cascade forward.
     */
    public boolean isPreviousStepFailed(int ordinal) {
        // Ordinals 2, 5, 11, 16 and 19 skip the predecessor check, but only when the number
        // resolves to a step in the current mode; otherwise they fall through to it.
        if (StepResolver.stepFor(ordinal) != null) {
            switch (step.ordinal()) {
                case 2:
                case 5:
                case 11:
                case 16:
                case 19:
                    return false;
            }
        }
        // For numbers other than 0 and 1, stepFor reads DoctorAppController.instance, so the
        // controller must exist before gated steps are evaluated.
        Step previousStep = StepResolver.stepFor(ordinal - 1);
        if (previousStep != null) {
            StepChecker stepChecker = new StepChecker(previousStep, config);
            StepResult evaluated = stepChecker.evaluate();
            return (evaluated == StepResult.FAILURE) || (evaluated == StepResult.SKIPPED);
        } else return false;
    }
}
