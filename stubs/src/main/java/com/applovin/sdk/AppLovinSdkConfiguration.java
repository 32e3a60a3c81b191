/*
 * Stands in for the configuration that the AppLovin MAX SDK hands to its initialization listener;
 * SayKit reads nothing from it.
 */
package com.applovin.sdk;

public final class AppLovinSdkConfiguration {
}
