/*
 * Stand-in for the AdColony SDK, which is not served: the ad zone an unfilled request names.
 */
package com.adcolony.sdk;

public class AdColonyZone {
}
