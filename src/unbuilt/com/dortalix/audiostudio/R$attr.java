package com.dortalix.audiostudio;

/**
 * Nine IDs, 0x7F0403C5 through 0x7F0403CD, each one above the last and ordered by name.
 */
public final class R$attr {
    public static final int mbridge_click = 0x7F0403C5;
    public static final int mbridge_data = 0x7F0403C6;
    public static final int mbridge_effect = 0x7F0403C7;
    public static final int mbridge_effect_strategy = 0x7F0403C8;
    public static final int mbridge_imageEffect = 0x7F0403C9;
    public static final int mbridge_radius = 0x7F0403CA;
    public static final int mbridge_report = 0x7F0403CB;
    public static final int mbridge_strategy = 0x7F0403CC;
    public static final int mbridge_visible = 0x7F0403CD;

    private R$attr() {
    }
}
