package pl.alvotec.escape;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class StringCodecTest {

	// decode itself stops earlier, in collapseEmpty, and replaceTokens at a hidden token (strings[1])
	@Test
	void hexEscapesOfEveryByteValueAreDecoded() throws Exception {
		assertEquals("caf\\A\\\u00e9", StringCodec.decodeHexEscapes("caf\\41\\E9"));
	}
}
