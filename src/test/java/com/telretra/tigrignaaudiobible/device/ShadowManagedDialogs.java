package com.telretra.tigrignaaudiobible.device;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Part of the device stand-in (not app code), registered in robolectric.properties. Robolectric's
 * ShadowActivity keeps managed dialogs (showDialog/dismissDialog/removeDialog) to itself: it calls
 * onPrepareDialog only when it creates a dialog, its removeDialog leaves the dialog showing, and the
 * dialogs are not saved with the activity's state. This lets Activity's own managed dialogs run, as on
 * a device: onPrepareDialog before every show, removeDialog dismisses, and showing dialogs are saved
 * and restored across a configuration change.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {

    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected void showDialog(int id) {
        reflector(ManagedDialogs.class, activity).showDialog(id, null);
    }

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        return reflector(ManagedDialogs.class, activity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
        reflector(ManagedDialogs.class, activity).dismissDialog(id);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        reflector(ManagedDialogs.class, activity).removeDialog(id);
    }

    /** Activity's own (unshadowed) managed dialog methods. */
    @ForType(Activity.class)
    interface ManagedDialogs {

        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
