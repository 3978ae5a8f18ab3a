package com.cyvevex.digipass.sdk.utils.clientscore;

/**
 * Computes the client score that a response can carry: one bit per category whose factors that
 * hold reach its threshold (bit 0 platform, bit 1 user, bit 2 context).
 */
public final class ClientScore {

    /** A category or one of its factors is missing. */
    private static final int ERROR_CATEGORY_MISSING = -4401;

    /** A weight or a threshold is negative or not a number. */
    private static final int ERROR_WEIGHT_INVALID = -4402;

    private ClientScore() {
    }

    /**
     * Computes the score of the three categories.
     *
     * @param platform the platform category (device state, system version)
     * @param user the user category (password, biometry)
     * @param context the context category (location)
     * @return the score, from 0 (no category reached) to 7 (all reached)
     * @throws ClientScoreSDKException -4401 when a category or factor is missing, -4402 when a
     *         weight or threshold is negative or not a number
     */
    public static byte computeScore(ScoreCategory platform, ScoreCategory user, ScoreCategory context)
            throws ClientScoreSDKException {
        // The array order sets the bits: platform and context reached gives 1 | 4 = 5.
        ScoreCategory[] categories = {platform, user, context};
        byte score = 0;
        // Every category is checked. One missing or invalid category throws, and no partial score
        // is returned.
        for (int i = 0; i < categories.length; i++) {
            if (isReached(categories[i])) {
                score |= (byte) (1 << i);
            }
        }
        return score;
    }

    private static boolean isReached(ScoreCategory category) throws ClientScoreSDKException {
        // An empty factor list sums to 0, so it reaches only a threshold of 0.
        if (category == null || category.factors == null) {
            throw new ClientScoreSDKException(ERROR_CATEGORY_MISSING);
        }
        // The threshold is checked before any factor, so a bad threshold reports -4402 even when a
        // factor is null.
        checkWeight(category.threshold);
        float sum = 0;
        for (ScoreFactor factor : category.factors) {
            if (factor == null) {
                throw new ClientScoreSDKException(ERROR_CATEGORY_MISSING);
            }
            // Weights are checked even for factors that do not hold.
            checkWeight(factor.weight);
            if (factor.met) {
                sum += factor.weight;
            }
        }
        // Weights 2 and 3 that hold reach a threshold of 5; weight 2 alone does not.
        return sum >= category.threshold;
    }

    private static void checkWeight(float weight) throws ClientScoreSDKException {
        // The negated form also rejects NaN, because any comparison with NaN is false.
        if (!(weight >= 0)) {
            throw new ClientScoreSDKException(ERROR_WEIGHT_INVALID);
        }
    }
}
