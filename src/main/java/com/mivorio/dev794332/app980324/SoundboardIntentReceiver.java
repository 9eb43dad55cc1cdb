/*
 * Receives broadcasts and does nothing with them, since onReceive has an empty body.
 */
package com.mivorio.dev794332.app980324;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
}
