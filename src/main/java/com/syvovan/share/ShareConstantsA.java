/*
 * Declares an empty abstract class with no members.
 */
package com.syvovan.share;

public abstract class ShareConstantsA {
}
