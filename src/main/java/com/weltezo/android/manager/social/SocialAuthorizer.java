/*
 * Base for platform authorizers; each hook is a no-op, so a subclass overrides only the steps it
 * needs.
 */
package com.weltezo.android.manager.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public abstract class SocialAuthorizer {

    public void initialize(Context context) {

    }

    public void authorize(Activity activity, AuthListener listener) {

    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }
}
