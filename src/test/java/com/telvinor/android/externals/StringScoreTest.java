/*
 * Pins down StringScore.score. An exact match scores 1, and matching letters at word starts beat
 * matches in mid-word. An empty or non-matching abbreviation gives 0 without fuzziness. With a
 * fuzziness argument, a miss only lowers the score.
 */
package com.telvinor.android.externals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The restaurant name search ranks names by StringScore. */
public class StringScoreTest {

	@Test
	public void abbreviationMatchesScoreByCaseAndStartOfWord() {
		assertEquals(1.0, StringScore.score("Hello", "Hello"), 1e-9);
		assertEquals(0.675, StringScore.score("Hello", "he"), 1e-9);
		// "pp" can match both capital P's that begin words, while "aa" matches only letters inside
		// words.
		assertTrue(StringScore.score("PizzaPalace", "pp") > StringScore.score("PizzaPalace", "aa"));
	}

	@Test
	public void unmatchedCharacterFailsWithoutFuzzinessAndCostsWithIt() {
		assertEquals(0.0, StringScore.score("Hello", "hx"), 1e-9);
		assertEquals(0.0, StringScore.score("Hello", ""), 1e-9);
		// With fuzziness 0.5, the unmatched "x" lowers the score instead of zeroing it.
		double fuzzy = StringScore.score("Hello", "hx", 0.5);
		assertTrue(fuzzy > 0 && fuzzy < StringScore.score("Hello", "he", 0.5));
	}
}
