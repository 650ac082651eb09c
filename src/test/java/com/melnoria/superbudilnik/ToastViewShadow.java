package com.melnoria.superbudilnik;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * On a device an app of targetSdkVersion 25 gets the text view that it centres from
 * Toast.getView(); Robolectric gives null. This gives the toast the framework's own view.
 */
@Implements(Toast.class)
public class ToastViewShadow extends ShadowToast {
    private View view;

    @Implementation
    @Override
    protected View getView() {
        if (view == null) {
            int layout = Resources.getSystem().getIdentifier("transient_notification", "layout", "android");
            view = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(layout, null);
        }
        return view;
    }
}
