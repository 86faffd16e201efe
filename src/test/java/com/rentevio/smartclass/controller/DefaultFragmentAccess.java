package com.rentevio.smartclass.controller;

import android.app.Activity;

/**
 * Opens the server search the way the settings' connection entry does (DefaultFragment's
 * package-private entry point).
 */
public final class DefaultFragmentAccess {
    /**
     * Holds only a static bridge, so the private constructor keeps it from being instantiated.
     */
    private DefaultFragmentAccess() {
    }

    public static void showServerFinder(Activity activity, int from) {
        DefaultFragment.showServerFinder(activity, from);
    }
}
