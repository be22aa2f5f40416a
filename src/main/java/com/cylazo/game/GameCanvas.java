package com.cylazo.game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;

public final class GameCanvas extends Canvas implements Runnable {

    public static boolean bold;
    public static boolean paused = false;
    public static boolean restartRequested = false;
    public static boolean loaded = false;
    public static int loadStage = 0;
    public Sprite player;
    public int currentKey;
    public Sprite target;
    public int targetIndex;
    public int cameraShakeX;
    public VolumeControl volumeControl;
    public Player music1Player;
    public Player music2Player;
    public Player music3Player;
    public Player music4Player;
    int scanIndex;
    int newScoreIndex;
    public int moduleIndex;
    public int scrollY = 0;
    public int flashTimer = 0;
    public int offsetY3 = 0;
    public static int menuIndex = 0;
    public static int offsetY = 0;
    public int scrollY2 = 0;
    public byte difficulty2 = 0;
    public Image background = null;
    public int frameLimit = 500;
    public final int speedLimit = 2;
    public int mode = 0;
    MessageConnection connection = null;
    String lastCode = "";
    int[] initialAnim = { 7 };
    int[][] hitBoxes = { { 111, -108 }, { 2, -107 }, { 155, -143 },
            { 188, -112 }, { 215, -152 }, { 262, -117 }, { 48, -115 } };
    int[][] grid = { { 150, -20 } };
    String[] tips = {
            "“投技”使用得当能使你处于非常有利的位置",
            "在BOSS战中，多使用灵活的跑位",
            "小心滚动的油桶，当然，你可以设法击碎它。",
            "“7”键大招需要付出HP作为代价",
            "“9”键大招需要耗尽所有精气。",
            "对付冲撞型敌人，设法从背后去攻击他",
            "所有敌人都可以被“投”，投掷过程中一样可以对其他敌人造成意外的伤害" };
    public byte bgOffset = 40;
    public byte difficulty = 1;
    public String[] menuLabels = {
            "上", "下", "左", "右", "攻击", "左跳", "右跳", "技能", "默认" };
    public int fourCount = 10;
    public int maxRage = 10;
    public int spawnCount = 0;
    public int bonusCount = 0;
    public int introStep2 = -1;
    public int speedMul = 1;
    public int resultIndex = -1;
    public int[] cooldowns = new int[4];
    public int stepCount = 0;
    public int stepTimer = 0;
    /**
     * Fields initialize in declaration order and currentKey has not been assigned yet, so
     * previousKey always starts at 0.
     */
    public int previousKey = currentKey;
    public int lastLane = -1;
    public final byte stateIdle = 0;
    public final byte stateRun = 1;
    public final byte stateJump = 2;
    public final byte stateAttack = 3;
    public final byte stateHurt = 4;
    public final byte stateFall = 5;
    public final byte stateGrab = 6;
    public final byte stateThrow = 7;
    public final byte stateDown = 8;
    public final byte stateRise = 9;
    public final byte stateBlock = 10;
    public final byte stateDash = 11;
    public final byte stateSpecial = 12;
    public final byte stateDie = 13;
    public final byte stateCharge = 15;
    public final byte stateStun = 16;
    public final byte stateKnockOut = 28;
    public final byte stateRoll = 17;
    public final byte stateCatch = 18;
    public final byte stateRelease = 19;
    public final byte stateTaunt = 20;
    public final byte stateVictory = 21;
    public final byte stateGuard = 22;
    public final byte stateEscape = 23;
    public int pendingIndex = -1;
    public String pendingText = null;
    public int chapter = 0;
    public int scenario = 0;
    public int damageMul = 1;
    public int defenseMul = 1;
    public int actionId2 = -1;
    public int selectedRole = 0;
    public int[][] rolePositions = {
            { 190, 65 }, { 252, 65 }, { 190, 165 }, { 252, 165 }, { 220, 115 } };
    public int chapterType = 0;
    public boolean isRoleDialogOpen = false;
    public int[][] bossPoints = {
            { 89, 60 }, { 206, 60 }, { 323, 60 }, { 146, 148 }, { 268, 148 } };
    public int[][] enemyPoints = {
            { 275, 164 }, { 153, 110 }, { 153, 164 }, { 275, 110 }, { 215, 132 } };
    public int nextState = 0;
    public int pageCount = 0;
    public boolean confirmed = false;
    public boolean showHelp = false;
    public int cursor = 0;
    public int time = 0;
    long startTime = 0L;
    /**
     * This is 304000 ms, which is five minutes plus four seconds.
     */
    long timeLimit = 60000 * 5 + 4000;
    int stateCounter = 0;
    int loadPhase = 0;
    private int pendingAction = -1;
    boolean pauseFlag = false;
    int hideFlag = 0;
    public int scoreTimer = 0;
    int comboTimer = 0;
    int comboState = 0;
    public String playerName = "";
    final byte maxLevel = 4;
    public int itemsPerPage = 2;
    public int bgColor = 0xffffff;
    public int panelWidth = 480;
    int baoQiCd = 2;
    public ObjectList spriteList = new ObjectList();
    private int hitPauseTimer = 0;
    boolean bossMode = true;
    public byte[] shakeOffsets = { -4, 4, -2, 2, -1, 1 };
    public byte lastInputKey = -1;
    public byte inputCooldown = 0;
    int dtCount = 0;
    public byte comboFlag = 0;
    ObjectList effectList = new ObjectList();
    public int selectedIndex = -1;
    public int hoverIndex = 0;
    public ObjectList projectiles = new ObjectList();
    public int focus = -1;
    public int[] highScores = new int[5];
    public String[] highNames = { "AAA", "AAA", "AAA", "AAA", "AAA" };
    public char[] initials = { 'A', 'A', 'A' };
    boolean newRecord = false;
    public int newScore = 0;
    private String message = null;
    /**
     * cacheKeys must be non-null before any GameCanvas is constructed, because this field
     * initializer reads its length.
     */
    public Object[] cache = new Object[cacheKeys.length];
    public final int maxSlots = 6;
    public int slotLimit = 6;
    public int bossLevel = 0;
    public int stageLevel = 0;
    public int stageIndex = 1;
    public int totalStages = 1;
    public Image bgImage;
    public Image iconBackImage;
    public Image stage1AltImage;
    public Image promoBanner;
    public Image stage2AltImage;
    public Image stage3Image;
    public Image stage3AltImage;
    public Image settingsButton;
    public Image stage5Image;
    public Image stage5AltImage;
    public Image panelImage;
    public Image bossImage1;
    public Image bossImage2;
    public Image[] heroIcons;
    public Image roleBackground;
    public Image roleHighlight;
    public Image roleHighlightAlt;
    public Image nameImage1;
    public Image nameImage2;
    public Image nameImage3;
    public Image nameImage4;
    public Image nameImage5;
    public Image nameImage6;
    public Image noButton;
    public Image yesButton;
    public Image[] bulletImages;
    public Image healIcon;
    public Image keyImage2;
    public Image backButton;
    public int lineSpacing;
    public int indent;
    public int fontSize;
    public boolean italic;
    public boolean autoScroll;
    public String scrollSpeed;
    public String creditsText;
    public String titleText;
    public String helpText;
    public byte pageLines;
    public String firstPage;
    public String authorText;
    public String titleString;
    public String selectedText;
    Image heartImage;
    Image kcBg;
    Thread gameThread;

    static {
        Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        font = f;
        menuFont = f;
        lineHeight = f.getHeight();
        charWidth = f.stringWidth("中");
        // The view follows its target with the target this far below the view's top edge.
        cameraPadY = 160;
        // The back buffer holds 31 by 21 tiles of 16 pixels, see drawLayers.
        backWidth = 496;
        backHeight = 336;
        hitCounts = new int[5];
        // Frames of the cut-scene bar slide and of script command 53's wait.
        lastValue = 10;
        // The touch stick: its centre is at (offsetX + radius, areaHeight - radius - offsetY).
        radius = 46;
        areaHeight = 320;
        // Frames for the two skill gauges to fill.
        chargeMax = 100;
        rageMax = 92;
        musicFiles = new String[] {
                "music_title.mid", "music_menu.mid", "music_role.mid", // 0
                "music_area0.mid", "music_area1.mid", "music_area2.mid", // 3
                "music_area3.mid", "music_area4.mid", "music_area5.mid", // 6
                "sfx_punch.wav", "sfx_dash.wav", "sfx_kill.wav", // 9
                "sfx_super1_a.wav", "sfx_super2_a.wav", "sfx_super1_b.wav", // 12
                "sfx_super2_b.wav", "sfx_punch_moved.wav" }; // 15
        // One file per slot, loaded by loadResource; "none" marks a slot that nothing loads.
        cacheKeys = new String[] {
                "none", "softkeys.png", "msgbox_corner.png", "score_digits.png", "dialog_box.png", // 0
                "hero_w.png", "hero_w.png", "hero_w.bin2", "none", "none", // 5
                "boss11_shot.png", "knife.bin2", "enemy4_6.png", "enemy4_6.bin2", "hero_m.png", // 10
                "spare_sheet.png", "none", "hurt_fx.png", "hurt_fx.bin2", "hp_head_m.png", // 15
                "none", "items.png", "items.bin2", "none", "none", // 20
                "yellow_fire.png", "yellow_fire.bin2", "hud_hp.png", "hud_frame.png", "hud_enemy_hp.png", // 25
                "hud_enemy_frame.png", "rat.bin2", "phead_m.png", "enemy_heads.png", "blank.png", // 30
                "bossface_0.png", "none", "cursor.png", "go_hint.png", "go_hint.bin2", // 35
                "enemy3.bin2", "bosshead_0.png", "bg_full.png", "gameover.png", "none", // 40
                "combo_digits.png", "combo_hud.png", "combo_hud.bin2", "combo_label.png", "blank.png", // 45
                "hero_m.png", "hero_m.png", "hero_m.bin2", "shared_fx.png", "volume_panel.png", // 50
                "volume_bar.png", "super_cutin.png", "super_cutin.bin2", "boss11.png", "boss11.png", // 55
                "boss11.bin2", "boss11_shot.bin2", "barrel_stand.png", "barrel_stand.bin2", "barrel_roll.png", // 60
                "barrel_roll.bin2", "enemy1.png", "enemy1.bin2", "enemy2.png", "enemy2.bin2", // 65
                "none", "intro71.png", "intro72.png", "intro73.png", "intro74.png", // 70
                "intro75.png", "intro76.png", "intro77.png", "intro78.png", "intro79.png", // 75
                "intro80.png", "intro81.png", "intro82.png", "intro83.png", "intro84.png", // 80
                "intro85.png", "none", "intro87.png", "intro88.png", "boss12.png", // 85
                "boss12.png", "boss12.bin2", "phead_w.png", "boss13.png", "boss13.png", // 90
                "boss13.bin2", "boss13_shot.bin2", "boss14.png", "boss14.png", "boss14.bin2", // 95
                "boss14_shot.bin2", "boss15.png", "boss15.png", "boss15.bin2", "none", // 100
                "boss16.png", "boss16.png", "boss16.bin2", "none", "role_0.png", // 105
                "role.bin2", "menu_row.png", "none", "none", "none", // 110
                "none", "none", "stage_numbers.png", "stage_names.png", "enemy_heads_alt.png", // 115
                "blank.png", "enemy3.png", "hud_sp.png", "pigeon0.png", "pigeon0.bin2", // 120
                "pigeon1.png", "pigeon1.bin2", "none", "none", "none", // 125
                "none", "role_1.png", "role_2.png", "role_3.png", "arrow_left.png", // 130
                "arrow_right.png", "role_title.png", "none", "none", "none", // 135
                "none", "none", "crow.png", "crow.bin2", "ghostfire.png", // 140
                "ghostfire.bin2", "hammer.png", "hammer.bin2", "light.png", "light.bin2", // 145
                "owl.png", "owl.bin2", "fire.png", "fire.bin2", "skill_charge_cd.png", // 150
                "none", "skill_rage_cd.png" }; // 155
    }

    public GameCanvas() {
        setFullScreenMode(true);
        initLevel();
        // All images share one try block, so the first failed load leaves every later image in the
        // block null.
        try {
            buttonImage = Image.createImage("/new/logo0_1.png");
            buttonPressedImage = Image.createImage("/new/logo0_2.png");
            bgImage = Image.createImage("/new/bg.png"); //大厅游戏背景
            iconBackImage = Image.createImage("/new/1.png");
            stage1AltImage = Image.createImage("/new/1-1.png");
            promoBanner = Image.createImage("/new/2.png");
            stage2AltImage = Image.createImage("/new/2-1.png");
            stage3Image = Image.createImage("/new/3.png");
            stage3AltImage = Image.createImage("/new/3-1.png");
            settingsButton = Image.createImage("/new/4.png");
            stage5Image = Image.createImage("/new/5.png");
            stage5AltImage = Image.createImage("/new/5-1.png");
            panelImage = Image.createImage("/new/zanting.png");
            bossImage1 = Image.createImage("/new/bossdz_1.png");
            bossImage2 = Image.createImage("/new/bossdz_2.png");
            //人物头像
            heroIcons = new Image[8];
            // The files are numbered 1 to 8, but the array is zero-based, hence i - 1.
            for (int i = 1; i < 9; i++) {
                heroIcons[i - 1] = Image.createImage("/new/renwu_" + i + ".png");
            }
            roleBackground = Image.createImage("/new/bs_bj.png");
            roleHighlight = Image.createImage("/new/bs_kuang_1.png");
            roleHighlightAlt = Image.createImage("/new/bs_kuang_2.png");
            //人物名字
            nameImage1 = Image.createImage("/new/bs_name_1.png");
            nameImage2 = Image.createImage("/new/bs_name_2.png");
            nameImage3 = Image.createImage("/new/bs_name_3.png");
            nameImage4 = Image.createImage("/new/bs_name_4.png");
            nameImage5 = Image.createImage("/new/bs_name_5.png");
            nameImage6 = Image.createImage("/new/bs_name_6.png");
            //取消按钮
            noButton = Image.createImage("/new/bs_no.png");
            yesButton = Image.createImage("/new/bs_yes.png");
            bulletImages = new Image[10];
            // The files are numbered 1 to 10 into a 10-slot array, again offset by one.
            for (int i = 1; i < 11; i++) {
                bulletImages[i - 1] = Image.createImage("/new/dz_" + i + ".png");
            }
            healIcon = Image.createImage("/new/k1.png");
            keyImage2 = Image.createImage("/new/k2.png");
            backButton = Image.createImage("/new/is_back.png");
        } catch (Exception e) {
        }

        loadShopImages();
        loadAssets();
        initStaticData();

        // Several keys share a value: ACT_BAOQI and 站起 are both 8, and 挑衅 and GAME_END are both
        // 19.
        registerKey("ACT_BAOQI", String.valueOf(8));
        registerKey("ACT_冲撞普攻", String.valueOf(512));
        registerKey("ACT_华工受伤", String.valueOf(769));
        registerKey("ACT_华工飞出", String.valueOf(770));
        registerKey("ACT_主角受伤", String.valueOf(768));
        registerKey("拉奥大招2", String.valueOf(521));
        registerKey("特殊撞击", String.valueOf(533));
        registerKey("ACT_扔飞刀", String.valueOf(517));
        registerKey("ACT_连击", String.valueOf(513));
        registerKey("大招1", String.valueOf(520));
        registerKey("瞬移0", String.valueOf(3842));
        registerKey("瞬移1", String.valueOf(3843));
        registerKey("站立", String.valueOf(0));
        registerKey("站起", String.valueOf(8));
        registerKey("抓人", String.valueOf(1280));
        registerKey("被抓", String.valueOf(1536));
        registerKey("甩人", String.valueOf(531));
        registerKey("被甩", String.valueOf(1537));
        registerKey("跪下", String.valueOf(9));
        registerKey("跳出屏幕", String.valueOf(18));
        registerKey("挑衅", String.valueOf(19));
        registerKey("敌人玩家", String.valueOf(27));
        registerKey("冲撞", String.valueOf(1));
        registerKey("飞刀兵", String.valueOf(2));
        registerKey("啤酒兵", String.valueOf(3));
        registerKey("华工", String.valueOf(4));
        registerKey("猴子", String.valueOf(6));
        registerKey("连击", String.valueOf(23));
        registerKey("洛多", String.valueOf(11));
        registerKey("巴雷尔", String.valueOf(12));
        registerKey("雷利", String.valueOf(13));
        registerKey("克鲁泽", String.valueOf(14));
        registerKey("国王", String.valueOf(15));
        registerKey("卡琳娜", String.valueOf(16));
        registerKey("站立油桶", String.valueOf(24));
        registerKey("滚动油桶", String.valueOf(25));
        registerKey("老鼠", String.valueOf(48));
        registerKey("鸽子0", String.valueOf(50));
        registerKey("鸽子1", String.valueOf(51));
        registerKey("乌鸦", String.valueOf(52));
        registerKey("鬼火", String.valueOf(53));
        registerKey("锤子", String.valueOf(54));
        registerKey("光效", String.valueOf(55));
        registerKey("猫头鹰", String.valueOf(56));
        registerKey("火", String.valueOf(57));
        registerKey("黄火", String.valueOf(58));
        registerKey("GAME_SAVE", String.valueOf(20));
        registerKey("GAME_END", String.valueOf(19));
        // This registers the text "true" or "false", taken from bossMode, which is true unless
        // changed earlier in construction.
        registerKey("男人", String.valueOf(bossMode));
        registerKey("自动触发", String.valueOf(0));
        registerKey("坐标触发", String.valueOf(1));
        registerKey("行列触发", String.valueOf(2));
        registerKey("时间触发", String.valueOf(3));
        registerKey("精灵触发", String.valueOf(4));
        registerKey("人数触发", String.valueOf(5));
        registerKey("DEAD", String.valueOf(3840));
        registerKey("STAND", String.valueOf(0));
        // chapter is still 0 here, so ALL_DEAD is registered with the value present at
        // construction time and does not follow later chapter changes.
        registerKey("ALL_DEAD", String.valueOf(chapter));

        loadAnimation("2j.bin2");

        TextPages textPages = new TextPages("/qy", "n73");
        lineSpacing = textPages.getLineSpacing();
        indent = textPages.getIndent();
        fontSize = textPages.getPageCount();
        italic = textPages.isItalic();
        demoMode = textPages.isReversed();
        autoScroll = textPages.isAutoScroll();
        bold = textPages.isBold();
        scrollSpeed = textPages.getHeader();
        creditsText = textPages.getPreview();

        titleText = "021#dad";
        helpText = "1065000000000000";

        // These assignments replace the creditsText, scrollSpeed and titleText values set above.
        // The fields keep these later values.
        creditsText = textPages.getSelectedSubtitle();
        scrollSpeed = textPages.getHeader();
        helpText = textPages.getSelectedSubtitle();
        titleText = textPages.getHeader();
        // This is integer division, and a lineSpacing of 0 throws ArithmeticException out of the
        // constructor. Example: indent 100 and lineSpacing 16 give 6 lines.
        pageLines = (byte) (indent / lineSpacing);
        // The +1 is needed because pageEnds holds an inclusive end index, while substring takes an
        // exclusive one.
        firstPage = textPages.content.substring(textPages.pageStarts[0], textPages.pageEnds[0] + 1);
        authorText = textPages.getAuthor();
        titleString = textPages.getTitle();
        selectedText = textPages.getSelectedText();
        loadStage = 0;
        loaded = true;
        // Demo mode forces the page line count to 0 after it has been computed.
        if (demoMode) {
            pageLines = 0;
        }
        // the configured mode decides which extra images are loaded
        difficulty2 = (byte) fontSize;
        // bgOffset rises by 35 per mode: 0, 35, 70, 105. Any other value keeps the field default
        // of 40 and loads no extra images.
        if (difficulty2 == 0) {
            bgOffset = 0;
            loadResource(42);
            // Both branches end with the same loadLevel call; only the sound setup differs.
            if (GameCanvas2.soundPlaying) {
                activeView = 1;
                volume = 96;
                playMusic(0);
                loadFirstTrack();
                loadSecondTrack();
                prepareMusic4();
                loadThirdTrack();
                loadFourthTrack();
                prepareMusic1();
                prepareMusic2();
                prepareMusic3();
                loadLevel(12, 12, true);
            } else {
                loadLevel(12, 12, true);
            }
        } else if (difficulty2 == 1) {
            bgOffset = 35;
            try {
                fadeImageA = Image.createImage("/net.png");
            } catch (Exception e) {
            }
        } else if (difficulty2 == 2) {
            // Both loads share one try, so if net.png fails, sp.png is never attempted.
            try {
                fadeImageA = Image.createImage("/net.png");
                fadeImageB = Image.createImage("/sp.png");
            } catch (Exception e) {
            }
            bgOffset = 70;
        } else if (difficulty2 == 3) {
            bgOffset = 105;
            try {
                fadeImageA = Image.createImage("/net.png");
                fadeImageB = Image.createImage("/sp.png");
                fadeImageC = Image.createImage("/cp.png");
            } catch (Exception e) {
            }
        }

        cpImage = loadImage("sound0.png");
        heartImage = loadImage("sound1.png");
        kcBg = loadImage("kcbg.png");
        loadData();
        activeView = 1;
        playMusic(1);
        loadPhase = 1;

        // loadPhase is set before the thread starts, so run() sees 1 from its first pass. The
        // loadLevel call below then runs concurrently with that thread.
        gameThread = new Thread(this);
        gameThread.start();

        loadLevel(12, 12, false);
    }

    private void initStaticData() {
        entryTable = new ObjectList();
        currentSprite = new ObjectList();
        scriptCache = new Hashtable();
        randomSource = new Random();
        logBuffer = new StringBuffer();
    }

    private void prepareMusic1() {
        try {
            // If creation, realize or prefetch fails, the exception is swallowed and music1Player
            // may stay null or only partly prepared. The start methods then fail silently as well.
            music1Player = Manager.createPlayer(openResource("/" + musicFiles[13]), getMimeType(musicFiles[13]));
            music1Player.realize();
            music1Player.prefetch();
        } catch (Exception e) {
        }
    }

    private void prepareMusic2() {
        try {
            music2Player = Manager.createPlayer(openResource("/" + musicFiles[14]), getMimeType(musicFiles[14]));
            music2Player.realize();
            music2Player.prefetch();
        } catch (Exception e) {
        }
    }

    private void prepareMusic3() {
        try {
            music3Player = Manager.createPlayer(openResource("/" + musicFiles[15]), getMimeType(musicFiles[15]));
            music3Player.realize();
            music3Player.prefetch();
        } catch (Exception e) {
        }
    }

    private void prepareMusic4() {
        try {
            music4Player = Manager.createPlayer(openResource("/" + musicFiles[16]), getMimeType(musicFiles[16]));
            music4Player.realize();
            music4Player.prefetch();
        } catch (Exception e) {
        }
    }

    private void startMainMusic() {
        try {
            // volumeControl is a shared field that ends up holding the last VolumeControl found.
            // If this player exposes none, it keeps the previous player's control, or stays null
            // so that setLevel throws and start() is skipped.
            Control[] controls = mainPlayer.getControls();
            for (int i = 0; i < controls.length; i++) {
                if (controls[i] instanceof VolumeControl) {
                    volumeControl = (VolumeControl) controls[i];
                }
            }
            volumeControl.setLevel(volume);
            mainPlayer.start();
        } catch (Exception e) {
        }
    }

    private void startMusic1() {
        try {
            Control[] controls = music1Player.getControls();
            for (int i = 0; i < controls.length; i++) {
                if (controls[i] instanceof VolumeControl) {
                    volumeControl = (VolumeControl) controls[i];
                }
            }
            volumeControl.setLevel(volume);
            music1Player.start();
        } catch (Exception e) {
        }
    }

    private void startMusic2() {
        try {
            Control[] controls = music2Player.getControls();
            for (int i = 0; i < controls.length; i++) {
                if (controls[i] instanceof VolumeControl) {
                    volumeControl = (VolumeControl) controls[i];
                }
            }
            volumeControl.setLevel(volume);
            music2Player.start();
        } catch (Exception e) {
        }
    }

    private void startMusic3() {
        try {
            Control[] controls = music3Player.getControls();
            for (int i = 0; i < controls.length; i++) {
                if (controls[i] instanceof VolumeControl) {
                    volumeControl = (VolumeControl) controls[i];
                }
            }
            volumeControl.setLevel(volume);
            music3Player.start();
        } catch (Exception e) {
        }
    }

    private void loadScores() {
        newScoreIndex = -1;
        try {
            RecordStore rs = RecordStore.openRecordStore("game" + "Top",//记录库
                    true);
            // On a freshly created store there is no record 1, so this throws. The catch then
            // leaves highScores and highNames as they already were (zeros and "AAA" on first use).
            byte[] dataBuf = rs.getRecord(1);//取出存在字节数组中的数据
            ByteArrayInputStream byteStream = new ByteArrayInputStream(dataBuf);//用数组来定义一个输入流
            DataInputStream dataStream = new DataInputStream(byteStream);
            // The record layout is five ints followed by five UTF strings. Any writer of record 1
            // must use this same order and count.
            for (int i = 0; i < highScores.length; i++) {
                highScores[i] = dataStream.readInt();//读出排名
            }
            for (int i = 0; i < highNames.length; i++) {
                highNames[i] = dataStream.readUTF();//读出名字
            }
        } catch (Exception ex) {
        }

        for (int i = 0; i < highScores.length; i++) {
            // The comparison is strict, so a score equal to an existing entry does not displace
            // it. Entries are assumed to be sorted high to low, and the first smaller one is the
            // insertion point.
            if (newScore > highScores[i]) {
                newRecord = true;
                newScoreIndex = i;
                break;
            }
        }
        if (newRecord) {
            scanIndex = 0;

            // Each swap carries the bottom entry one place up, so it ends at newScoreIndex and is
            // then overwritten; the lowest score drops off. Example: {50,40,30,20,10} with
            // newScore 35 gives index 2, the swaps give {50,40,10,30,20}, and the write gives
            // {50,40,35,30,20}.
            for (int i = highScores.length - 1; i > newScoreIndex; i--) {
                int t = highScores[i];
                highScores[i] = highScores[i - 1];
                highScores[i - 1] = t;

                String t2 = highNames[i];
                highNames[i] = highNames[i - 1];
                highNames[i - 1] = t2;
            }

            highScores[newScoreIndex] = newScore;
        }

        // The state changes to 6 whether or not the read succeeded or a record was set.
        setState(6);
    }

    private int getImageWidth() {
        // Resource 33 must be an Image; anything else throws ClassCastException.
        return ((Image) loadResource(33)).getWidth();
    }

    private void clearCache() {
        for (int i = 0; i < cache.length; i++) {
            cache[i] = null;
        }
        // Clearing every slot first lets the collector reclaim cached resources; System.gc() is
        // only a request.
        System.gc();
    }

    private void selectTarget() {
        ObjectList candidates = new ObjectList();
        int ac = 0;
        // Index 0 is never considered.
        for (int i = 1; i < spriteList.size(); i++) {
            Sprite sprite = getActor(i);
            if (isValidId(sprite.spriteId)) {
                // Only the first slotLimit valid sprites are taken, while barrels are added
                // without counting against that limit.
                if (ac < slotLimit) {
                    candidates.add(sprite);
                    ac++;
                }
            } else if (sprite.spriteId == 24 || sprite.spriteId == 25) {
                // standing and rolling oil barrels
                candidates.add(sprite);
            }
        }

        int count = candidates.size();
        // There is no break, so the last matching candidate becomes the target. Barrels only
        // qualify if isValidId accepts their id.
        for (int i = 0; i < count; i++) {
            Sprite p = (Sprite) candidates.get(i);
            if (resolveCollision(player, p) && isValidId(p.spriteId)) {
                // If nothing matches, target and targetIndex keep their previous values.
                target = p;
                targetIndex = 0;
            }
        }
    }
}
