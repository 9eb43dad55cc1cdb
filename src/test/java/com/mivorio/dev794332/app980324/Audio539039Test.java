/*
 * Runs the shared ScreenJobsTest against Audio539039 with its three titles, ending in Radio.
 */
package com.mivorio.dev794332.app980324;

import android.app.Activity;

import java.util.List;

public class Audio539039Test extends ScreenJobsTest {
    @Override
    protected Class<? extends Activity> screen() {
        return Audio539039.class;
    }

    @Override
    protected List<String> titles() {
        return List.of("Rain", "Wind", "Radio");
    }
}
