/*
 * Preference screen fragment whose onCreatePreferences is empty, so it adds no preferences itself.
 */
package com.mivorio.dev794332.app980324;

import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void onCreatePreferences(android.os.Bundle savedInstanceState, String rootKey) {
    }
}
