/*
 * Subscribes a callback to local broadcasts: each action name is joined to one shared prefix, all
 * of them go into a single filter, and one receiver registered with the context's
 * LocalBroadcastManager passes every matching intent straight to the consumer.
 */
package com.mivorio.dev794332.app980324;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.function.Consumer;

/** Hands the tests each local broadcast of the named actions, as the app's own receivers get them. */
final class LocalBroadcasts {
    private LocalBroadcasts() { }

    static void listen(Context context, Consumer<Intent> receiver, String prefix, String... names) {
        IntentFilter filter = new IntentFilter();
        for (String name : names) {
            filter.addAction(prefix + name);
        }
        // Lets broadcasts that carry CATEGORY_DEFAULT match as well; intents with no category
        // match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                receiver.accept(intent);
            }
        }, filter);
    }
}
