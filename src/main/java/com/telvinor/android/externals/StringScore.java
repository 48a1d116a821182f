package com.telvinor.android.externals;

public class StringScore {

    public static double score(final String s, final String abbr) {
        return score(s, abbr, 0);
    }

    /**
     * Scores how well abbr matches s, taking abbr's characters in order. Identical strings give
     * 1.0. "Hello" with "he" gives (0.75 * 2/5 + 0.75) / 2 = 0.525, plus the 0.15 start bonus =
     * 0.675.
     */
    public static double score(final String s, final String abbr, final double fuzziness) {
        assert s != null && abbr != null;
        if (s.equals(abbr)) { // if the Strings are identical
            return 1.0;
        }
        if (abbr.equals("")) { // if the abbreviation is an empty string
            return 0.0;
        }

        final double lowerLengthSum = s.length();
        final double abbreviationLength = abbr.length();

        double totalCharacterScore = 0.0;

        double fuzzies = 1.0;

        boolean startOfWordBonus = false;

        String currentString = s;
        String c;
        int lowerIndex, upperIndex;
        int minIndex;
        int indexInString;

        double characterScore;

        /**
         * process all of the characters in the abbreviation
         */
        for (int i = 0; i < abbr.length(); i++) {
            characterScore = 0.1;
            c = "" + abbr.charAt(i);
            /**
             * check if we have a valid character before proceeding - that way we can accept non-true
             * abbreviation characters as well, making the algorithm more lenient
             */
            lowerIndex = currentString.indexOf(c.toLowerCase());
            upperIndex = currentString.indexOf(c.toUpperCase());

            // The minimum is above -1 only when both cases are found, and then it picks the
            // earlier one. Otherwise the maximum takes whichever one exists.
            minIndex = Math.min(lowerIndex, upperIndex);
            if (minIndex > -1) {
                indexInString = minIndex;
            } else {
                indexInString = Math.max(lowerIndex, upperIndex);
            }
            if (indexInString == -1) {
                // With zero fuzziness, any unmatched character makes the whole score 0. Otherwise
                // each miss raises the divisor by 1 - fuzziness.
                if (fuzziness > 0) {
                    fuzzies += 1 - fuzziness;
                    continue;
                } else {
                    return 0.0;
                }

            } else {
                /**
                 * same case bonus
                 */
                if (("" + currentString.charAt(indexInString)).equals(c)) {
                    characterScore += 0.1;
                }
                /**
                 * consecutive letter bonus
                 */
                if (indexInString == 0) {
                    // Index 0 means directly after the previous match, or the start of s for the
                    // first character.
                    characterScore += 0.6;
                    /**
                     * acronym bonus, weighs the first character in a string
                     */
                    if (i == 0) {
                        startOfWordBonus = true;
                    }
                } else if (("" + currentString.charAt(indexInString - 1)).equals(" ")) {
                    characterScore += 0.8;
                }
            }
            /**
             * continue searching after the matched character
             */
            currentString = (currentString.substring(indexInString + 1));
            totalCharacterScore += characterScore;
        }

        /**
         * Uncompressed score calculation
         */
        final double uncompressedScore = (totalCharacterScore / abbreviationLength);

        /**
         * abbreviation score calculation - includes the length of the word into the calculation to
         * compress the overall score of the word
         */
        double finalScore = (uncompressedScore * (abbreviationLength / lowerLengthSum) + uncompressedScore) / 2 / fuzzies;

        // The 0.85 limit means the bonus never lifts a score above 1.0.
        if (startOfWordBonus && finalScore <= 0.85) {
            finalScore += 0.15;
        }

        return finalScore;
    }
}
