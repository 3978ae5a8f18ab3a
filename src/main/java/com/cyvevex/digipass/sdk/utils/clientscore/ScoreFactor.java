package com.cyvevex.digipass.sdk.utils.clientscore;

/**
 * One factor of a client score category: whether it holds on this device, and the weight it adds
 * to its category when it does.
 */
public class ScoreFactor {

    final boolean met;

    /**
     * The weight is not checked here. When the score is computed, it is checked even if met is
     * false.
     */
    final float weight;

    /**
     * @param met true when the factor holds
     * @param weight the weight added to the category when the factor holds
     */
    public ScoreFactor(boolean met, float weight) {
        this.met = met;
        this.weight = weight;
    }
}
