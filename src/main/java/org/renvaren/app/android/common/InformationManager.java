/*
 * Abstract base holding an Android Context that subclasses read through the protected getContext
 * accessor.
 */
package org.renvaren.app.android.common;

import android.content.Context;

public abstract class InformationManager {

    private final Context context;

    public InformationManager(Context context) {
        this.context = context;
    }

    protected Context getContext() {
        return context;
    }
}
