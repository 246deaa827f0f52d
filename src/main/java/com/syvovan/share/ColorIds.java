/*
 * Holds one mutable static resource ID for the primary color.
 */
package com.syvovan.share;

public abstract class ColorIds {
    public static int primaryColorId = 0x7f050030;
}
