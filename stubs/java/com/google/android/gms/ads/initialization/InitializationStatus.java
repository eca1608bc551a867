// Stand-in for Google Mobile Ads' initialization status (plain: initialization always completes).
package com.google.android.gms.ads.initialization;

/**
 * No adapter statuses.
 */
public class InitializationStatus {
}
