/*
 * Holds two fixed color palettes indexed by Role, maps a color from one palette to the matching
 * role in another, and computes the contrast ratio of two colors from their relative luminance.
 */
package ru.obtatix.vpn;

final class ThemePalette {
    static final int MIN_TARGET_DP = 48;
    static final int BUTTON_RADIUS_DP = 14;
    static final int INPUT_RADIUS_DP = 12;
    static final int INPUT_MIN_DP = 52;

    enum Role {
        BG, PANEL, PANEL_TOP, TEXT, MUTED, ACCENT, ON_ACCENT, SUCCESS, ERROR,
        WARNING, BORDER, INPUT_BORDER, PRESSED, ACCENT_PRESSED, ACTIVE, DISABLED,
        DISABLED_TEXT, INPUT, ACCENT_SOFT, FOCUS, RIPPLE, PRIMARY
    }

    static final ThemePalette DARK = new ThemePalette(true, new int[]{
            0xff070b12, 0xff0e1522, 0xff1d2840, 0xffe8eef6, 0xff93a1b5,
            0xff3da2ff, 0xffffffff, 0xff3ee08a, 0xffff8a5c, 0xffffb464,
            0xff4a5a74, 0xff56637a, 0xff182133, 0xff1574f5, 0xff153b2b,
            0xff182133, 0xff93a1b5, 0xff0a0f18, 0xff142b48, 0xff3da2ff,
            0x283da2ff, 0xff1f7bff});
    static final ThemePalette LIGHT = new ThemePalette(false, new int[]{
            0xfff3f6fa, 0xffffffff, 0xfff1f4f8, 0xff0e1626, 0xff56637a,
            0xff1574f5, 0xffffffff, 0xff0fa968, 0xffe5482f, 0xff805800,
            0xffc7d0dc, 0xff93a1b5, 0xffe2e8f0, 0xff125cc7, 0xffdcf3e8,
            0xffe2e8f0, 0xff56637a, 0xffffffff, 0xffe1edff, 0xff1574f5,
            0x281574f5, 0xff1574f5});

    final boolean dark;
    private final int[] colors;

    private ThemePalette(boolean dark, int[] colors) {
        // The array needs one color per Role in declaration order, since color() indexes it by
        // ordinal; cloning keeps later changes to the caller's array out of the palette.
        if (colors.length != Role.values().length) throw new IllegalArgumentException("missing roles");
        this.dark = dark; this.colors = colors.clone();
    }
    int color(Role role) { return colors[role.ordinal()]; }
    /**
     * Returns this palette's color for the first role, in declaration order, whose
     * previous-palette color equals the imported one, so when two roles share a color the earlier
     * role wins; a null previous palette or no match returns the input unchanged.
     */
    int mapFrom(int imported, ThemePalette previous) {
        if (previous == null) return imported;
        for (Role role : Role.values()) if (previous.color(role) == imported) return color(role);
        return imported;
    }
    /**
     * Lighter luminance plus 0.05 over darker plus 0.05, from 1 for equal colors up to 21 for
     * white on black (1.05 / 0.05); the alpha byte is ignored.
     */
    static double contrast(int first, int second) {
        double a = luminance(first), b = luminance(second);
        return (Math.max(a, b) + .05) / (Math.min(a, b) + .05);
    }
    private static double luminance(int color) {
        return .2126 * channel((color >> 16) & 255) + .7152 * channel((color >> 8) & 255)
                + .0722 * channel(color & 255);
    }
    private static double channel(int value) {
        double v = value / 255.0;
        // Converts an 8-bit sRGB channel to linear light: small values scale linearly, larger ones
        // follow the 2.4 power curve.
        return v <= .04045 ? v / 12.92 : Math.pow((v + .055) / 1.055, 2.4);
    }
}
