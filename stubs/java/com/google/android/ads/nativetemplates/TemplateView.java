// Stand-in for the native ad templates' TemplateView: a FrameLayout that shows the ad's headline.
package com.google.android.ads.nativetemplates;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.nativead.NativeAd;

public class TemplateView extends FrameLayout {

    private TextView headline;

    public TemplateView(Context context) {
        super(context);
    }

    public TemplateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // The style carries no settings here.
    public void setStyles(NativeTemplateStyle style) {}

    /**
     * Only the headline; the real template also fills body, icon, button.
     */
    public void setNativeAd(NativeAd ad) {
        if (headline == null) {
            headline = new TextView(getContext());
            addView(headline);
        }
        headline.setText(ad.getHeadline());
    }
}
