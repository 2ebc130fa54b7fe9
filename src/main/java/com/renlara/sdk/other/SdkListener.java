package com.renlara.sdk.other;

/**
 * Listener an application may set on the SDK.
 */
public class SdkListener {
}
