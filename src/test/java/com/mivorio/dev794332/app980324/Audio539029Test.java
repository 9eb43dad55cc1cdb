/*
 * Runs the shared ScreenJobsTest against Audio539029 with that screen's three titles, ending in
 * Radio.
 */
package com.mivorio.dev794332.app980324;

import android.app.Activity;

import java.util.List;

public class Audio539029Test extends ScreenJobsTest {
    @Override
    protected Class<? extends Activity> screen() {
        return Audio539029.class;
    }

    @Override
    protected List<String> titles() {
        return List.of("Morning", "Evening", "Radio");
    }
}
