// Stand-in for the legacy AdMob SDK (AdView): there is no ad network here, so every request is
// answered with onFailedToReceiveAd and NO_FILL.
package com.google.ads;

import android.app.Activity;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout implements Ad {
    public final AdSize adSize;
    public final String adUnitId;
    private AdListener adListener;

    public AdView(Activity activity, AdSize adSize, String adUnitId) {
        super(activity);
        this.adSize = adSize;
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    /**
     * The failure is reported at once, inside loadAd, not later after a network request as with
     * the real AdView.
     */
    public void loadAd(AdRequest request) {
        if (adListener != null) {
            adListener.onFailedToReceiveAd(this, AdRequest.ErrorCode.NO_FILL);
        }
    }
}
