/*
 * Three toast kinds; as a Java enum, reordering them changes each ordinal.
 */
package com.bellator.identity.common.data.stats;

public enum DexToastType {
    BUTTON, LIST, FREEFORM;
}
