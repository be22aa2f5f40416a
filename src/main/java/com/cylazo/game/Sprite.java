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
    int step;
    public boolean visible;
    public int lifetime;
    public int frame;
    public int animTick;
    public int frameRate;
    public int zHeight;
    public boolean flippedX;
    public boolean flippedY;
    private int layerMode;
    public String tag;
    public int[] pixelData;
    public TileData tileData;
    public int[] frameIndexes;
    public boolean alive;
    public int scaleZ;
    public int scaleX;
    public int scaleY;
    public int spriteId;
    public int typeId;
    public Sprite linkedSprite;
    public String name;
    public Sprite parent;
    public Sprite shadowSprite;
    public Sprite overlaySprite;
    public boolean isChild;
    public int[] timeline;
    public int[] rowCounts;
    public int[] colCounts;
    public int baseFrame;
    public short pixelOffsetX;
    public short pixelOffsetY;
    public int frameCursor;
    short[][] xTable;
    short[][] yTable;
    int offsetX;
    int offsetY;
    public int velocityZ;
    public int velocityY;
    public int velocityX;
    public int rotationSpeed;
    public int accelY;
    public int speed;
    public int health;
    public int lastHit;
    public int lastCollision;
    public int damage;
    public boolean flipped;
    public int score;
    public boolean paused;
    public static boolean active;
    public int phase;
    int currentFrame;
    public int state;
    public int pivotX;
    public int pivotY;
    public int comboQueued;
    public int comboCount;

    /**
     * Both constructors set the same defaults and must stay in step. frameCursor starts at 0, the
     * fresh value of frameIndexes[0]. layerMode 2 has bit 0 clear, but xTable and yTable stay null
     * until setLayerMode runs.
     */
    public Sprite() {
        this.step = 1;
        this.scaleX = 1;
        this.scaleY = 1;
        this.scaleZ = 1;
        this.rotationSpeed = 1;
        this.frameRate = 1;
        this.zHeight = 5;
        this.frameIndexes = new int[4];
        this.frameCursor = this.frameIndexes[0];
        this.lastCollision = -1;
        this.layerMode = 2;
        this.currentFrame = -1;
        this.lastHit = -1;
    }

    private Sprite(final int[] pixelData) {
        this.step = 1;
        this.scaleX = 1;
        this.scaleY = 1;
        this.scaleZ = 1;
        this.rotationSpeed = 1;
        this.frameRate = 1;
        this.zHeight = 5;
        this.frameIndexes = new int[4];
        this.frameCursor = this.frameIndexes[0];
        this.lastCollision = -1;
        this.layerMode = 2;
        this.currentFrame = -1;
        this.lastHit = -1;
        this.pixelData = pixelData;
    }

    public Sprite(final int[] pixelData, final TileData tileData) {
        this(pixelData);
        this.tileData = tileData;
    }

    public final int getLayerMode() {
        return this.layerMode;
    }

    /**
     * offset is relative to GameCanvas.viewX; posX holds the absolute position.
     */
    public final void setPosX(final int offset) {
        this.posX = GameCanvas.viewX + offset;
    }

    /**
     * The child is flagged isChild, and any previous overlay is replaced.
     */
    public final void setOverlaySprite(final int[] pixelData, final TileData tileData) {
        (this.overlaySprite = new Sprite(pixelData, tileData)).isChild = true;
    }

    /**
     * Inclusive distance test on x and z only; posY is ignored.
     */
    public final boolean overlaps(final Sprite sprite, final int rangeX, final int rangeZ) {
        final Sprite sprite2 = sprite;
        final int posX = sprite.posX;
        final int posX2 = this.posX;
        return Math.abs(sprite2.posZ - this.posZ) <= rangeZ && Math.abs(posX - posX2) <= rangeX;
    }

    /**
     * Bit 0 picks tileImages and bitmapRows, otherwise spriteSheet and maskData. Without tileData
     * the tables keep their old values.
     */
    public final void setLayerMode(final int layerMode) {
        this.layerMode = layerMode;
        if (this.tileData != null) {
            if ((layerMode & 0x1) != 0x0) {
                this.xTable = this.tileData.tileImages;
                this.yTable = this.tileData.bitmapRows;
            } else {
                this.xTable = this.tileData.spriteSheet;
                this.yTable = this.tileData.maskData;
            }
        }
    }

    public final void setShadowSprite(final int[] pixelData, final TileData tileData) {
        (this.shadowSprite = new Sprite(pixelData, tileData)).isChild = true;
    }

    /**
     * The row comes from frameIndexes[0]. setLayerMode must have run with tileData set, or xTable
     * is null.
     */
    public final int xTableAt(final int column) {
        return this.xTable[this.frameIndexes[0]][column];
    }

    public final int yTableAt(final int column) {
        return this.yTable[this.frameIndexes[0]][column];
    }

    @Override
    public final String toString() {
        return "Sprite [x=" + this.posX + ", gridX=" + this.gridX + ", gridZ=" + this.gridZ + ", y=" + this.posY + ", z=" + this.posZ + ", w=" + this.width + ", h=" + this.height + ", hZ=" + this.zHeight + ", vz=" + this.velocityZ + ", vx=" + this.velocityX + ", vy=" + this.velocityY + ", ay=" + this.accelY + ", id=" + this.spriteId + ", name=" + this.name + "]";
    }
}
