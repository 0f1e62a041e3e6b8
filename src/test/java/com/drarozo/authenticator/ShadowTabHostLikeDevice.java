package com.drarozo.authenticator;

import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTabHost;

/**
 * Host fidelity: Robolectric's TabHost shadow tells the listener on every setCurrentTab, while a
 * device's TabHost does so only when the tab changes.
 */
@Implements(TabHost.class)
public class ShadowTabHostLikeDevice extends ShadowTabHost {

    @Implementation
    @Override
    protected void setCurrentTab(int index) {
        // Setting the tab that is already shown does nothing. Listeners then hear only of real
        // changes, as on a device.
        if (index != getCurrentTab()) {
            super.setCurrentTab(index);
        }
    }
}
