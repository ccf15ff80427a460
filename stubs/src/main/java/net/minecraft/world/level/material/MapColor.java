// Stand-in for Minecraft's net.minecraft.world.level.material.MapColor: a numbered map colour with its RGB value.
package net.minecraft.world.level.material;

public final class MapColor {
    private static final MapColor[] BY_ID = new MapColor[64];

    /**
     * The ids here do not follow the game's numbering: in the game GRASS is 1, SAND 2 and WATER
     * 12. An id read from game data therefore names a different colour in this stub.
     */
    public static final MapColor NONE = new MapColor(0, 0x000000);
    public static final MapColor SAND = new MapColor(1, 0xF0E0A8);
    public static final MapColor WOOL = new MapColor(2, 0xC8C8C8);
    public static final MapColor FIRE = new MapColor(3, 0xFF0000);
    public static final MapColor ICE = new MapColor(4, 0xA0A0FF);
    public static final MapColor METAL = new MapColor(5, 0xA8A8A8);
    public static final MapColor SNOW = new MapColor(6, 0xFFFFFF);
    public static final MapColor CLAY = new MapColor(7, 0xA0A4B0);
    public static final MapColor STONE = new MapColor(8, 0x707070);
    public static final MapColor WOOD = new MapColor(9, 0x8C6C40);
    public static final MapColor QUARTZ = new MapColor(10, 0xFFFCF4);
    public static final MapColor COLOR_ORANGE = new MapColor(11, 0xD87F33);
    public static final MapColor COLOR_MAGENTA = new MapColor(12, 0xB24CD8);
    public static final MapColor COLOR_LIGHT_BLUE = new MapColor(13, 0x6699D8);
    public static final MapColor COLOR_YELLOW = new MapColor(14, 0xE5E533);
    public static final MapColor COLOR_LIGHT_GREEN = new MapColor(15, 0x7FCC19);
    public static final MapColor COLOR_PINK = new MapColor(16, 0xF27FA5);
    public static final MapColor COLOR_GRAY = new MapColor(17, 0x4C4C4C);
    public static final MapColor COLOR_LIGHT_GRAY = new MapColor(18, 0x999999);
    public static final MapColor COLOR_CYAN = new MapColor(19, 0x4C7F99);
    public static final MapColor COLOR_PURPLE = new MapColor(20, 0x7F3FB2);
    public static final MapColor COLOR_BLUE = new MapColor(21, 0x334CB2);
    public static final MapColor COLOR_BROWN = new MapColor(22, 0x664C33);
    public static final MapColor COLOR_GREEN = new MapColor(23, 0x667F33);
    public static final MapColor COLOR_RED = new MapColor(24, 0x993333);
    public static final MapColor COLOR_BLACK = new MapColor(25, 0x191919);
    public static final MapColor GOLD = new MapColor(26, 0xFAEE4D);
    public static final MapColor DIAMOND = new MapColor(27, 0x5CDBD5);
    public static final MapColor LAPIS = new MapColor(28, 0x4A80FF);
    public static final MapColor EMERALD = new MapColor(29, 0x00D93A);
    public static final MapColor NETHER = new MapColor(30, 0x700200);
    public static final MapColor TERRACOTTA_WHITE = new MapColor(31, 0xD1B1A1);
    public static final MapColor TERRACOTTA_ORANGE = new MapColor(32, 0x9F5224);
    public static final MapColor TERRACOTTA_MAGENTA = new MapColor(33, 0x95576C);
    public static final MapColor TERRACOTTA_YELLOW = new MapColor(34, 0xBA8524);
    public static final MapColor TERRACOTTA_PINK = new MapColor(35, 0xA04D4E);
    public static final MapColor TERRACOTTA_GRAY = new MapColor(36, 0x392923);
    public static final MapColor TERRACOTTA_LIGHT_GRAY = new MapColor(37, 0x876B62);
    public static final MapColor TERRACOTTA_CYAN = new MapColor(38, 0x575C5C);
    public static final MapColor TERRACOTTA_PURPLE = new MapColor(39, 0x7A4958);
    public static final MapColor TERRACOTTA_BLUE = new MapColor(40, 0x4C3E5C);
    public static final MapColor TERRACOTTA_BROWN = new MapColor(41, 0x4C3223);
    public static final MapColor TERRACOTTA_RED = new MapColor(42, 0x8E3C2E);
    public static final MapColor TERRACOTTA_BLACK = new MapColor(43, 0x251610);
    public static final MapColor CRIMSON_NYLIUM = new MapColor(44, 0xBD3031);
    public static final MapColor CRIMSON_STEM = new MapColor(45, 0x943F61);
    public static final MapColor WARPED_NYLIUM = new MapColor(46, 0x167E86);
    public static final MapColor WARPED_STEM = new MapColor(47, 0x3A8E8C);
    public static final MapColor WARPED_WART_BLOCK = new MapColor(48, 0x14B485);
    public static final MapColor DEEPSLATE = new MapColor(49, 0x646464);
    public static final MapColor WATER = new MapColor(50, 0x4040FF);
    public static final MapColor DIRT = new MapColor(51, 0x976D4D);

    public final int id;
    public final int col;

    private MapColor(int id, int col) {
        this.id = id;
        this.col = col;
        BY_ID[id] = this;
    }

    /**
     * An id outside 0 to 63, or one that no colour was given, returns NONE here, where the game
     * rejects an index outside its table with an exception.
     */
    public static MapColor byId(int id) {
        MapColor color = id >= 0 && id < BY_ID.length ? BY_ID[id] : null;
        return color == null ? NONE : color;
    }
}
