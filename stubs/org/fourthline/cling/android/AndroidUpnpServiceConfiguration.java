// Stand-in for cling's org.fourthline.cling.android.AndroidUpnpServiceConfiguration (not served by
// any registry).
package org.fourthline.cling.android;

import org.fourthline.cling.DefaultUpnpServiceConfiguration;

public class AndroidUpnpServiceConfiguration extends DefaultUpnpServiceConfiguration {
    public AndroidUpnpServiceConfiguration() {
    }
}
