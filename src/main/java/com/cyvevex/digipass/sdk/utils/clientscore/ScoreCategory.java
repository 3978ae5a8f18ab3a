package com.cyvevex.digipass.sdk.utils.clientscore;

import java.util.Vector;

/**
 * A category of the client score (platform, user or context): its factors, and the threshold that
 * the weights of the factors that hold must reach for the category to count.
 */
public class ScoreCategory {

    /**
     * This is the caller's Vector, not a copy, so later changes show in the score. Null is
     * accepted here and rejected with -4401 when the score is computed.
     */
    final Vector<ScoreFactor> factors;

    /**
     * The threshold is not checked here; a negative or NaN value fails only when the score is
     * computed.
     */
    final float threshold;

    /**
     * @param factors the category's factors
     * @param threshold the sum of weights the category needs
     */
    public ScoreCategory(Vector<ScoreFactor> factors, float threshold) {
        this.factors = factors;
        this.threshold = threshold;
    }
}
