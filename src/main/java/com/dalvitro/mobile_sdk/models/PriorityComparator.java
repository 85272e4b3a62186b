/*
 * Orders PrefixedValue objects by the priority of their resolved ValueType and ignores the value
 * itself. Two items of the same type therefore compare equal, and a stable sort keeps their
 * existing order.
 */
package com.dalvitro.mobile_sdk.models;

import java.util.Comparator;

import kotlin.NoWhenBranchMatchedException;
import kotlin.comparisons.ComparisonsKt;

public final class PriorityComparator implements Comparator<PrefixedValue> {
    public PriorityComparator(LockedItems lockedItems) {
    }

    @Override
    public final int compare(PrefixedValue first, PrefixedValue second) {
        // Unknown types get priority 0, known ones 1..3 by declaration order
        Integer firstPriority;
        ValueType firstType = ValueTypeResolver.resolve(first.typeName);
        if (firstType != null) {
            switch (firstType.ordinal()) {
                case 0:
                    firstPriority = 1;
                    break;
                case 1:
                    firstPriority = 2;
                    break;
                case 2:
                    firstPriority = 3;
                    break;
                default:
                    // A fourth ValueType constant would throw NoWhenBranchMatchedException instead
                    // of being ordered.
                    throw new NoWhenBranchMatchedException();
            }
        } else {
            firstPriority = 0;
        }

        // The second item's priority starts at 0 and stays there when its type name does not
        // resolve, which matches the first item's default.
        Integer secondPriority = 0;
        ValueType secondType = ValueTypeResolver.resolve(second.typeName);
        if (secondType != null) {
            switch (secondType.ordinal()) {
                case 0:
                    secondPriority = 1;
                    break;
                case 1:
                    secondPriority = 2;
                    break;
                case 2:
                    secondPriority = 3;
                    break;
                default:
                    throw new NoWhenBranchMatchedException();
            }
        }

        // The result is negative when the first priority is lower, so an ascending sort puts
        // unresolved names first and the third constant last. Example: priorities 1 and 3 give a
        // negative result.
        return ComparisonsKt.compareValues(firstPriority, secondPriority);
    }
}
