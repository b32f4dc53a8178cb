// Stand-in for the ad network's content ads: no ad network, the ad area stays empty and hidden.
package com.mivorio.dev879000.app1042425;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void onActivityRestart() {
    }
}
