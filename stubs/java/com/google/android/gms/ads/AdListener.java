// Stand-in for Google Mobile Ads' ad event listener (plain: no events are reported).
package com.google.android.gms.ads;

public abstract class AdListener {
}
