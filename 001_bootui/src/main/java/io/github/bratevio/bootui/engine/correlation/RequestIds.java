/*
 * Produces correlation ids of 16 lowercase hex digits from a random long drawn from
 * ThreadLocalRandom, and names the response header that carries them.
 */
package io.github.bratevio.bootui.engine.correlation;

import java.util.HexFormat;
import java.util.concurrent.ThreadLocalRandom;

/** Generates correlation identifiers BootUI itself controls. */
public final class RequestIds {

	public static final String RESPONSE_HEADER = "X-BootUI-Request-Id";
	private static final HexFormat HEX = HexFormat.of();

	private RequestIds() {}

	public static String next() {
		return HEX.toHexDigits(ThreadLocalRandom.current().nextLong());
	}
}
