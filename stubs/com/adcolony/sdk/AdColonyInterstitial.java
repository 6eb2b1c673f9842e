/*
 * Stand-in for the AdColony SDK, which is not served: a filled interstitial. The stand-in never
 * fills a request, so none is ever made.
 */
package com.adcolony.sdk;

public class AdColonyInterstitial {

    AdColonyInterstitial() {
    }

    public boolean show() {
        return false;
    }
}
