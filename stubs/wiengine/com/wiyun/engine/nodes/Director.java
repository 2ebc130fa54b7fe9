// Plain stand-in for the WiEngine engine; it renders nothing.
package com.wiyun.engine.nodes;

import com.wiyun.engine.utils.ResourceDecoder;

/**
 * Holds the decoder that resources pass through before use.
 */
public final class Director {
	private static ResourceDecoder resourceDecoder;

	private Director() {
	}

	public static synchronized void setResourceDecoder(ResourceDecoder decoder) {
		resourceDecoder = decoder;
	}

	public static synchronized ResourceDecoder getResourceDecoder() {
		return resourceDecoder;
	}
}
