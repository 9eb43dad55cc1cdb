/*
 * Runs the shared ScreenJobsTest against Audioplayer_1583334132_5ba7ea39a1 with its three titles,
 * ending in Radio.
 */
package com.mivorio.dev794332.app980324;

import android.app.Activity;

import java.util.List;

public class Audioplayer_1583334132_5ba7ea39a1Test extends ScreenJobsTest {
    @Override
    protected Class<? extends Activity> screen() {
        return Audioplayer_1583334132_5ba7ea39a1.class;
    }

    @Override
    protected List<String> titles() {
        return List.of("Chime", "Bell", "Radio");
    }
}
