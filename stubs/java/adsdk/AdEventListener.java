// Stand-in for an ads SDK's ad event listener (plain: no events are reported).
package adsdk;

public abstract class AdEventListener {
}
