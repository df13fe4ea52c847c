package com.dortalix.audiostudio;

/**
 * Two constant IDs, one apart; the private constructor blocks instances.
 */
public final class R$anim {
    public static final int mbridge_reward_activity_open = 0x7F01002D;
    public static final int mbridge_reward_activity_stay = 0x7F01002E;

    private R$anim() {
    }
}
