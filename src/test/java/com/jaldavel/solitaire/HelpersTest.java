/*
 * Checks two text helpers on their own, with no activity: Utils.Tokenizer's splitting and number
 * parsing with the default and a given separator, and HelpActivity.readTextStream reading a long
 * stream in small pieces.
 */
package com.jaldavel.solitaire;

import static org.junit.Assert.*;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Utils.Tokenizer and HelpActivity.readTextStream.
 */
public class HelpersTest {

	@Test
	public void theTokenizerSplitsOnItsSeparatorAndParsesNumbers() {
		// Tabs and runs of spaces both separate tokens, and the leading and trailing spaces give
		// no empty tokens.
		Utils.Tokenizer t = new Utils.Tokenizer(" 12\t-3  2.5 end ");
		assertEquals(12, t.nextInt());
		assertEquals(-3, t.nextInt());
		assertEquals(2.5f, t.nextFloat(), 0);
		assertEquals("end", t.next());
		assertNull(t.next());
		// Past the last token next() gives null and nextInt() gives 0.
		assertEquals(0, t.nextInt());
		Utils.Tokenizer csv = new Utils.Tokenizer("a, b,c", ",");
		assertEquals("a", csv.next());
		// With "," as the separator the space after the comma is not part of the token.
		assertEquals("b", csv.next());
		assertEquals("c", csv.next());
	}

	@Test
	public void readTextStreamReadsPastItsBufferThroughShortReads() throws IOException {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 1500; i++)
			text.append("line ").append(i).append('\n');
		InputStream shortReads = new FilterInputStream(new ByteArrayInputStream(text.toString().getBytes())) {
			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				// Each read returns at most 1000 bytes, so readTextStream must keep reading until
				// the stream ends to return the whole text.
				return super.read(b, off, Math.min(len, 1000));
			}
		};
		assertEquals(text.toString(), HelpActivity.readTextStream(shortReads));
	}
}
