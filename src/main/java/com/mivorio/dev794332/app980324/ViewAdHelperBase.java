/*
 * Abstract base for one ad kind. Subclasses decide whether it is enabled and showable, supply its
 * layout, and load it into a container, reporting success as a boolean.
 */
package com.mivorio.dev794332.app980324;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/** An ad of one kind that is placed into a screen's ad container. */
public abstract class ViewAdHelperBase {

    protected abstract boolean isEnabled();

    protected abstract boolean canShow(Activity activity, View parentView);

    public abstract boolean loadInto(Activity activity, ViewGroup parentView, int retryPosition);

    protected abstract int getLayoutId();
}
