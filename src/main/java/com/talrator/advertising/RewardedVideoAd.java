/*
 * Rewarded video contract: check loading, set rewards and listener, then show.
 */
package com.talrator.advertising;

public interface RewardedVideoAd {
	boolean isLoaded();

	/**
	 * The rewards that the player gets for watching the video to its end.
	 */
	void setRewards(Reward[] rewards);

	void setRewardedVideoAdListener(RewardedVideoAdListener adListener);

	void show();
}
