/*
 * Provides a generic view ad helper that does nothing. It is disabled, can never show, and every
 * loadInto call returns false.
 */
package com.mivorio.dev794332.app980324;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class DisabledViewAdHelper extends ViewAdHelperBase {
    @Override
    protected final boolean isEnabled() {
        return false;
    }

    @Override
    protected final boolean canShow(Activity activity, View parentView) {
        return false;
    }

    @Override
    public final boolean loadInto(Activity activity, ViewGroup parentView, int retryPosition) {
        return false;
    }

    /**
     * Zero is never a valid Android resource id, so no layout is named.
     */
    @Override
    protected final int getLayoutId() {
        return 0;
    }
}
