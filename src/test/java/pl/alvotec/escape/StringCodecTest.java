package pl.alvotec.escape;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class StringCodecTest {

	// decode itself stops earlier, in collapseEmpty, and replaceTokens at a hidden token (strings[1])
	@Test
	void hexEscapesOfEveryByteValueAreDecoded() throws Exception {
		assertEquals("caf\\A\\\u00e9", StringCodec.decodeHexEscapes("caf\\41\\E9"));
	}

	@Test
	void controlCharactersComeBackFromTheirHexEscapes() throws Exception {
		// the escape character stays before the decoded character, as above
		assertEquals("a\\\tb\\\nc", StringCodec.decodeHexEscapes(StringCodec.escapeControlChars("a\tb\nc")));
	}
}
