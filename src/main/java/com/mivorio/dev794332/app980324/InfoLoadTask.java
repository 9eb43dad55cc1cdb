package com.mivorio.dev794332.app980324;

import android.os.AsyncTask;

/** The base of the track-info lookups: each runs off the main thread and reports on it. */
public abstract class InfoLoadTask<P, R> extends AsyncTask<P, Void, R> {
}
