package com.dalnebex.answeronline.android.utils;

import android.os.AsyncTask;

/**
 * A background task; the platform's AsyncTask under the name the screens use.
 */
public abstract class UserTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
