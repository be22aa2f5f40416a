/*
 * Holds the state of one game object: position, size, velocity, health and power, animation and
 * combat data, and links to related sprites. setDirection stores the facing and, when tileData is
 * set, picks that facing's hit-box tables. attackBoxAt and bodyBoxAt index those tables by the
 * animation row in animState[0]. Projectile and overlay children are built from their own
 * arguments and start hidden.
 */
package com.cylazo.game;

public final class Sprite {
    public int posX;
    public int gridX;
    public int gridZ;
    public int posY;
    public int posZ;
    public int width;
    public int height;
    int frameIndex;
    int depthShift;
    public boolean scripted;
    public int power;
    public int moveTargetX;
    public int moveTargetZ;
    public int frameRate;
    public int zHeight;
    public boolean actionEnded;
    public boolean animFrozen;
    private int direction;
    public String team;
    /**
     * Array passed to the constructor; the no-argument constructor leaves it null.
     */
    public int[] resourceSlots;
    public TileData tileData;
    /**
     * Created with four slots; slot 0 is the row that attackBoxAt and bodyBoxAt read.
     */
    public int[] animState;
    public boolean alive;
    public int maxPower;
    public int scaleX;
    public int maxHealth;
    public int kind;
    public int typeId;
    public Sprite linkedSprite;
    public String name;
    public Sprite parent;
    public Sprite projectile;
    public Sprite overlaySprite;
    public boolean hidden;
    public int[] attackDamage;
    public int[] dropKinds;
    public int[] attackIds;
    public int attackIndex;
    public short stateCode;
    public short prevStateCode;
    public int loopStep;
    /**
     * Rows indexed by animState[0], taken from tileData by setDirection; null until setDirection
     * runs with tileData set.
     */
    short[][] attackBoxes;
    short[][] bodyBoxes;
    int savedDepthShift;
    int flashFrame;
    public int velocityZ;
    public int velocityY;
    public int velocityX;
    public int rotationSpeed;
    public int accelY;
    public int lives;
    public int health;
    public int serialId;
    public int fixedFrame;
    public int damage;
    public boolean flipped;
    public int score;
    public boolean paused;
    /**
     * Static, so one flag is shared by every sprite.
     */
    public static boolean active;
    public int phase;
    int portraitIndex;
    public int state;
    public int stateTicks;
    public int aiTimer;
    public int comboQueued;
    public int comboCount;

    /**
     * Both constructors set the same defaults and must stay in step. loopStep starts at 0, the
     * fresh value of animState[0]. Direction 2 has bit 0 clear, but attackBoxes and bodyBoxes stay
     * null until setDirection runs.
     */
    public Sprite() {
        this.depthShift = 1;
        this.scaleX = 1;
        this.maxHealth = 1;
        this.maxPower = 1;
        this.rotationSpeed = 1;
        this.frameRate = 1;
        this.zHeight = 5;
        this.animState = new int[4];
        this.loopStep = this.animState[0];
        this.fixedFrame = -1;
        this.direction = 2;
        this.portraitIndex = -1;
        this.serialId = -1;
    }

    private Sprite(final int[] resourceSlots) {
        this.depthShift = 1;
        this.scaleX = 1;
        this.maxHealth = 1;
        this.maxPower = 1;
        this.rotationSpeed = 1;
        this.frameRate = 1;
        this.zHeight = 5;
        this.animState = new int[4];
        this.loopStep = this.animState[0];
        this.fixedFrame = -1;
        this.direction = 2;
        this.portraitIndex = -1;
        this.serialId = -1;
        this.resourceSlots = resourceSlots;
    }

    /**
     * The private constructor sets the defaults and resourceSlots; tileData is attached afterwards
     * so that setDirection can read its box tables.
     */
    public Sprite(final int[] resourceSlots, final TileData tileData) {
        this(resourceSlots);
        this.tileData = tileData;
    }

    public final int getDirection() {
        return this.direction;
    }

    /**
     * Stores the offset added to GameCanvas.viewX; with viewX 100, an offset of 20 gives posX 120.
     */
    public final void setPosX(final int offset) {
        this.posX = GameCanvas.viewX + offset;
    }

    /**
     * The child is flagged hidden, and any previous overlay is replaced.
     */
    public final void setOverlaySprite(final int[] resourceSlots, final TileData tileData) {
        (this.overlaySprite = new Sprite(resourceSlots, tileData)).hidden = true;
    }

    /**
     * Inclusive test on x and z only, ignoring y. Example: posX values of 10 and 15 with rangeX 5
     * pass the x part, while 10 and 16 fail.
     */
    public final boolean overlaps(final Sprite sprite, final int rangeX, final int rangeZ) {
        return Math.abs(sprite.posZ - this.posZ) <= rangeZ && Math.abs(sprite.posX - this.posX) <= rangeX;
    }

    /**
     * Bit 0 picks attackBoxesLeft and bodyBoxesLeft, otherwise attackBoxesRight and bodyBoxesRight.
     * Without tileData the tables keep their old values.
     */
    public final void setDirection(final int direction) {
        this.direction = direction;
        if (this.tileData != null) {
            if ((direction & 0x1) != 0x0) {
                this.attackBoxes = this.tileData.attackBoxesLeft;
                this.bodyBoxes = this.tileData.bodyBoxesLeft;
            } else {
                this.attackBoxes = this.tileData.attackBoxesRight;
                this.bodyBoxes = this.tileData.bodyBoxesRight;
            }
        }
    }

    /**
     * Like setOverlaySprite, but fills projectile: the new sprite starts hidden and replaces any
     * earlier one.
     */
    public final void setProjectile(final int[] resourceSlots, final TileData tileData) {
        (this.projectile = new Sprite(resourceSlots, tileData)).hidden = true;
    }

    /**
     * The row comes from animState[0]. setDirection must have run with tileData set, or attackBoxes
     * is null.
     */
    public final int attackBoxAt(final int column) {
        return this.attackBoxes[this.animState[0]][column];
    }

    /**
     * Same row rule as attackBoxAt, reading bodyBoxes, and it equally needs setDirection to have
     * run first.
     */
    public final int bodyBoxAt(final int column) {
        return this.bodyBoxes[this.animState[0]][column];
    }

    @Override
    public final String toString() {
        // Only position, grid cell, size, zHeight, velocities, accelY, kind and name are printed.
        return "Sprite [x=" + this.posX + ", gridX=" + this.gridX + ", gridZ=" + this.gridZ + ", y=" + this.posY + ", z=" + this.posZ + ", w=" + this.width + ", h=" + this.height + ", hZ=" + this.zHeight + ", vz=" + this.velocityZ + ", vx=" + this.velocityX + ", vy=" + this.velocityY + ", ay=" + this.accelY + ", kind=" + this.kind + ", name=" + this.name + "]";
    }
}
