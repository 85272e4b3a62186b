/*
 * Declares an empty final class with no fields or methods.
 */
package com.dalvitro.mobile_sdk.block;

public final class BlockSettings {
}
