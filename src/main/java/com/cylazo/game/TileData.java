/*
 * Holds package-private arrays for image clips, action steps, frame parts and left and right
 * boxes.
 */
package com.cylazo.game;

//数据记录相关的类
public final class TileData {
    short imageClips[];

    short actionSteps[][];

    short frameParts[][];

    byte stepCounts[];

    short attackBoxesLeft[][];

    short bodyBoxesLeft[][];

    short attackBoxesRight[][];

    short bodyBoxesRight[][];
}
