/*
 * Holds one scoring provider in a static field that a subclass must set; getInstance throws
 * IllegalStateException until then.
 */
package com.cyvevex.dp4mobile.common.managers;

public abstract class AbstractScoringManager {

	protected static AbstractScoringManager instance;

	public static AbstractScoringManager getInstance() {
		if (instance == null) {
			throw new IllegalStateException("AbstractScoringManager not initialized");
		}

		return instance;
	}



	public abstract String getScoreName();

	public abstract int getScoreVersion();

}
