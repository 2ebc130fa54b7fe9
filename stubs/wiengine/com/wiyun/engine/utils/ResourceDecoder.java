// Plain stand-in for the WiEngine engine; it renders nothing.
package com.wiyun.engine.utils;

/**
 * Turns the raw bytes of a resource into the bytes the engine reads.
 */
public interface ResourceDecoder {
	byte[] decode(byte[] data);
}
