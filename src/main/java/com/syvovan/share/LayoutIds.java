package com.syvovan.share;

public abstract class LayoutIds {
    /**
     * Non-final static, so callers read the current value rather than a copied constant.
     */
    public static int launcherIconId = 0x7f0d0001;
}
