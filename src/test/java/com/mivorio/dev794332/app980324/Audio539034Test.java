/*
 * Runs the shared ScreenJobsTest against Audio539034 with that screen's four titles, ending in
 * Radio.
 */
package com.mivorio.dev794332.app980324;

import android.app.Activity;

import java.util.List;

public class Audio539034Test extends ScreenJobsTest {
    @Override
    protected Class<? extends Activity> screen() {
        return Audio539034.class;
    }

    @Override
    protected List<String> titles() {
        return List.of("Intro", "Second tone", "Third tone", "Radio");
    }
}
