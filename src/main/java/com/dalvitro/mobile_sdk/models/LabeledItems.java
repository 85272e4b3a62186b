/*
 * Pairs a name with a list of strings. The list reference is stored as given, so the caller's
 * later changes show through.
 */
package com.dalvitro.mobile_sdk.models;

import java.util.ArrayList;

public final class LabeledItems {
    public final String name;
    public final ArrayList<String> items;

    public LabeledItems(String name, ArrayList<String> items) {
        this.name = name;
        this.items = items;
    }
}
