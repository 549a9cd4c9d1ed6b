// Stand-in for an ad service's view, which no registry serves: it shows no ad and does nothing.
package android.support.v4.internal.view;

import android.app.Activity;

public class ShowAdView {
    public ShowAdView(Activity activity) {
    }
}
