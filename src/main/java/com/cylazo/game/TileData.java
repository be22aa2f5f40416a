package com.cylazo.game;

//数据记录相关的类
public final class TileData {
    /**
     * Every array starts as null; this class has no methods that fill it.
     */
    short offsets[];

    short rightRows[][];

    short leftRows[][];

    byte maskFlags[];

    short tileImages[][];

    short bitmapRows[][];

    short spriteSheet[][];

    short maskData[][];
}
