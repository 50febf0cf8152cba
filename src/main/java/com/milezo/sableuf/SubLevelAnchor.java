package com.milezo.sableuf;

/**
 * Attaches a {@link SubLevelHold} to a sub-level.
 */
public interface SubLevelAnchor {

	/**
	 * The sableuf$ prefix keeps these methods from clashing with other members of the class they
	 * are added to.
	 */
	SubLevelHold sableuf$hold();

	void sableuf$setHold(SubLevelHold hold);
}
