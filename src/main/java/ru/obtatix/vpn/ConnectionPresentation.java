/*
 * Maps a connection state string to display values: a stage number and whether to animate.
 */
package ru.obtatix.vpn;

final class ConnectionPresentation {
    enum Stage { UNKNOWN, SETTINGS, PREPARE, TUNNEL, VERIFY }

    static int stageNumber(String state, Stage stage) {
        // UNKNOWN gives 0 and VERIFY 4; a state other than starting, or a null stage, also gives
        // 0.
        return "starting".equals(state) && stage != null ? stage.ordinal() : 0;
    }

    static boolean motion(String state, boolean addBackend, boolean powerAllowed,
                          boolean animatorsEnabled, boolean motionAllowed) {
        return addBackend && powerAllowed && animatorsEnabled && motionAllowed
                && ("starting".equals(state) || "connected".equals(state));
    }

    private ConnectionPresentation() { }
}
