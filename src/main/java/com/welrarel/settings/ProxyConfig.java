package com.welrarel.settings;

/**
 * The ping proxy: ports level to level + limit - 1 on host text, pinged every 4 * flags ms (at most
 * every 2 s).
 */
public class ProxyConfig {
    private final int level;
    private final int limit;
    private final int flags;
    private final String text;

    public ProxyConfig(int level, int limit, int flags, String text) {
        this.level = level;
        this.limit = limit;
        this.flags = flags;
        this.text = text;
    }

    public int getLevel() {
        return level;
    }

    public int getLimit() {
        return limit;
    }

    public int getFlags() {
        return flags;
    }

    public String getText() {
        return text;
    }
}
