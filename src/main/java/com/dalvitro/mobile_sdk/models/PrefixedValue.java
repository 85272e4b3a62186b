/*
 * Pairs a type name with a value and builds a "priority:value" key. The priority comes from the
 * resolved ValueType's position: 1, 2 or 3 for the first three constants, and -1 when the name
 * does not resolve.
 */
package com.dalvitro.mobile_sdk.models;

import kotlin.NoWhenBranchMatchedException;

public final class PrefixedValue {
    public final String typeName;
    public final String value;

    public PrefixedValue(String typeName, String value) {
        this.typeName = typeName;
        this.value = value;
    }

    public final String toKey() {
        int priority;

        ValueType type = ValueTypeResolver.resolve(this.typeName);
        if (type == null) {
            priority = -1;
        } else {
            switch (type.ordinal()) {
                case 0:
                    priority = 1;
                    break;
                case 1:

                    priority = 2;
                    break;

                case 2:
                    priority = 3;
                    break;
                default:
                    // A ValueType with a fourth constant would throw here instead of getting a
                    // priority.
                    throw new NoWhenBranchMatchedException();
            }
        }
        // Example: a name that resolves to the second constant, with value "abc", gives "2:abc".
        return priority + ":" + this.value;
    }
}
