// Stand-in for Jade's snownee.jade.api.config.IWailaConfig: Jade's settings, here the boss bar overlap mode.
package snownee.jade.api.config;

public final class IWailaConfig {
    public enum BossBarOverlapMode {
        NO_OPERATION,
        HIDE_TOOLTIP,
        PUSH_DOWN
    }

    public static final class General {
        private BossBarOverlapMode bossBarOverlapMode = BossBarOverlapMode.PUSH_DOWN;

        /**
         * Always PUSH_DOWN in this stub; Jade reads it from user config.
         */
        public BossBarOverlapMode getBossBarOverlapMode() {
            return bossBarOverlapMode;
        }
    }

    private static final IWailaConfig INSTANCE = new IWailaConfig();
    private final General general = new General();

    public static IWailaConfig get() {
        return INSTANCE;
    }

    public General general() {
        return general;
    }
}
