package com.cylazo.game;

import android.content.SharedPreferences;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.wireless.messaging.MessageConnection;

import org.meteoroid.core123.DeviceManager;
import org.meteoroid.plugin.vd.DefaultVirtualDevice;

/**
 * Full-screen canvas for the game. paint() is both renderer and input handler: each frame it draws
 * the screen chosen by gameMode, then tests the last tap (pointerX/pointerY) and key codes against
 * that screen's hot spots. Layout is fixed at 480x320.
 */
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
    public int choiceActive = 0;
    public int offsetY3 = 0;
    public static int menuIndex = 0;
    public static int offsetY = 0;
    public int scrollY2 = 0;
    public byte splashCount = 0;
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
    public byte splashFrames = 40;
    public byte difficulty = 1;
    public String[] menuLabels = {
            "上", "下", "左", "右", "攻击", "左跳", "右跳", "技能", "默认" };
    public int fourCount = 10;
    public int maxRage = 10;
    public int spawnCount = 0;
    public int bonusCount = 0;
    public int modeAfterLoad = -1;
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
    public int pressedButton = -1;
    public int selectedRole = 0;
    public int[][] rolePositions = {
            { 190, 65 }, { 252, 65 }, { 190, 165 }, { 252, 165 }, { 220, 115 } };
    public int battleRole = 0;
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
    public String saveStatus = "";
    final byte maxLevel = 4;
    public int itemsPerPage = 2;
    public int bgColor = 0xffffff;
    public int panelWidth = SCREEN_WIDTH;
    int baoQiCd = 2;
    public ObjectList spriteList = new ObjectList();
    private int hitPauseTimer = 0;
    boolean maleHero = true;
    public byte[] shakeOffsets = { -4, 4, -2, 2, -1, 1 };
    public byte shakeType = -1;
    public byte shakeCycles = 0;
    int dtCount = 0;
    public byte comboFlag = 0;
    ObjectList waitList = new ObjectList();
    public int selectedIndex = -1;
    public int hoverIndex = 0;
    public ObjectList triggerList = new ObjectList();
    public int currentTrack = -1;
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
    public int leftBoundTile = 0;
    public int stageLevel = 0;
    public int stageIndex = 1;
    public int totalStages = 1;
    public Image bgImage;
    public Image continueButton;
    public Image continueButtonAlt;
    public Image promoBanner;
    public Image promoBannerAlt;
    public Image startButton;
    public Image startButtonAlt;
    public Image helpButton;
    public Image musicOnButton;
    public Image musicOffButton;
    public Image panelImage;
    public Image battleButtonAlt;
    public Image battleButton;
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
    public Image[] battleImages;
    public Image healIcon;
    public Image rageIcon;
    public Image backButton;
    public int lineSpacing;
    public int indent;
    public int textPageCount;
    public boolean italic;
    public boolean autoScroll;
    public String headerText;
    public String creditsText;
    public String titleText;
    public String helpText;
    public byte pageLines;
    public String firstPage;
    public String authorText;
    public String titleString;
    public String selectedText;
    Image soundOnImage;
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
        barSlideFrames = 10;
        // The touch stick: its centre is at (offsetX + radius, areaHeight - radius - offsetY).
        radius = 46;
        areaHeight = GameCanvas.SCREEN_HEIGHT;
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
        initHelpMenu();
        // All images share one try block, so the first failed load leaves every later image in the
        // block null.
        try {
            firstLogoImage = Image.createImage("/new/logo0_1.png");
            secondLogoImage = Image.createImage("/new/logo0_2.png");
            bgImage = Image.createImage("/new/bg.png"); //大厅游戏背景
            continueButton = Image.createImage("/new/1.png");
            continueButtonAlt = Image.createImage("/new/1-1.png");
            promoBanner = Image.createImage("/new/2.png");
            promoBannerAlt = Image.createImage("/new/2-1.png");
            startButton = Image.createImage("/new/3.png");
            startButtonAlt = Image.createImage("/new/3-1.png");
            helpButton = Image.createImage("/new/4.png");
            musicOnButton = Image.createImage("/new/5.png");
            musicOffButton = Image.createImage("/new/5-1.png");
            panelImage = Image.createImage("/new/zanting.png");
            battleButtonAlt = Image.createImage("/new/bossdz_1.png");
            battleButton = Image.createImage("/new/bossdz_2.png");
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
            battleImages = new Image[10];
            // The files are numbered 1 to 10 into a 10-slot array, again offset by one.
            for (int i = 1; i < 11; i++) {
                battleImages[i - 1] = Image.createImage("/new/dz_" + i + ".png");
            }
            healIcon = Image.createImage("/new/k1.png");
            rageIcon = Image.createImage("/new/k2.png");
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
        // This registers the text "true" or "false", taken from maleHero, which is true unless
        // changed earlier in construction.
        registerKey("男人", String.valueOf(maleHero));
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
        textPageCount = textPages.getPageCount();
        italic = textPages.isItalic();
        demoMode = textPages.isReversed();
        autoScroll = textPages.isAutoScroll();
        bold = textPages.isBold();
        headerText = textPages.getHeader();
        creditsText = textPages.getPreview();

        titleText = "021#dad";
        helpText = "1065000000000000";

        // These assignments replace the creditsText, headerText and titleText values set above.
        // The fields keep these later values.
        creditsText = textPages.getSelectedSubtitle();
        headerText = textPages.getHeader();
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
        splashCount = (byte) textPageCount;
        // splashFrames rises by 35 per mode: 0, 35, 70, 105. Any other value keeps the field default
        // of 40 and loads no extra images.
        if (splashCount == 0) {
            splashFrames = 0;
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
        } else if (splashCount == 1) {
            splashFrames = 35;
            try {
                fadeImageA = Image.createImage("/net.png");
            } catch (Exception e) {
            }
        } else if (splashCount == 2) {
            // Both loads share one try, so if net.png fails, sp.png is never attempted.
            try {
                fadeImageA = Image.createImage("/net.png");
                fadeImageB = Image.createImage("/sp.png");
            } catch (Exception e) {
            }
            splashFrames = 70;
        } else if (splashCount == 3) {
            splashFrames = 105;
            try {
                fadeImageA = Image.createImage("/net.png");
                fadeImageB = Image.createImage("/sp.png");
                fadeImageC = Image.createImage("/cp.png");
            } catch (Exception e) {
            }
        }

        soundOffImage = loadImage("sound0.png");
        soundOnImage = loadImage("sound1.png");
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
        scriptCommands = new ObjectList();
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
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("game" + "Top",//记录库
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
            rs.closeRecordStore();
        } catch (Exception ex) {
            try {
                rs.closeRecordStore();
            } catch (Exception ignored) {
            }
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
            if (isPersonId(sprite.kind)) {
                // Only the first slotLimit valid sprites are taken, while barrels are added
                // without counting against that limit.
                if (ac < slotLimit) {
                    candidates.add(sprite);
                    ac++;
                }
            } else if (sprite.kind == 24 || sprite.kind == 25) {
                // standing and rolling oil barrels
                candidates.add(sprite);
            }
        }

        int count = candidates.size();
        // There is no break, so the last matching candidate becomes the target. Barrels only
        // qualify if isPersonId accepts their id.
        for (int i = 0; i < count; i++) {
            Sprite p = (Sprite) candidates.get(i);
            if (resolveCollision(player, p) && isPersonId(p.kind)) {
                // If nothing matches, target and targetIndex keep their previous values.
                target = p;
                targetIndex = 0;
            }
        }
    }

	public static int exitMode;

	public static int[] tilesetColumns;


	/**
	 * Script phase (3 running, 4 waiting, 5 idle); scriptIndex is the index of the script entry.
	 */
	public static int scriptPhase;

	public static int scriptIndex;

	public static Graphics backGraphics;

	/**
	 * 当前屏区域大小
	 */

	private static int tileStartX;

	private static int tileStartY;
	private static int tileEndX;
	private static int tileEndY;


	public static int[] hitCounts;

	/**
	 * This and the fields below it are among the values saveProgress persists.
	 */
	public static int savedSlot1;

	public static int bonusPoints;
	public static int bonusLives;
	public static int autoSaveBought;

	public static int cellWidth;
	public static int cellHeight;
	public static int cameraTargetX;
	public static int cameraPadY;

	public static boolean isPremium;

	static Random randomSource;

	public int menuPage;
	public int gameMode;


	public LoadTask loadTask;


	public Image bgLayers[];

	public ObjectList layers;

	public int cameraSpeedX;
	public int cameraSpeedY;

	public int cameraTargetY;

	public Sprite cameraFollow;
	public byte cameraAccelX;
	public byte cameraAccelY;
	public boolean boundsClamped;

	boolean forceAlt;

	byte areaId;

	int layerCount;

	public int personCount;

	public int counter;

	public int grabHitCount = 0;

	public int baseValue = 97;

	public Image cachedImage = null;


	private int nextSpriteId;



	Thread thread;



	public static int randomRange(int min, int max) {
		// The unsigned shift clears the sign bit so the modulo is never negative; the result is
		// min..max-1, e.g. randomRange(2, 5) gives 2, 3 or 4, and any max <= 0 gives 0.
		return max <= 0 ? 0 : ((randomSource.nextInt() >>> 1) % (max - min) + min);
	}

	/**
	 * Keeps a stepped value in 0..limit: going below 0 jumps to limit and going above limit jumps
	 * to 0, e.g. 1 + -3 with limit 9 gives 9 and 8 + 3 gives 0.
	 */
	private static int addWrapped(int a, int limit, int b) {
		int sum = a + b;

		if (b < 0) {
			if (sum < 0) {
				sum = limit; // 防止负数
			}
		} else if (sum > limit) {
			sum = 0; // 防止溢出
		}

		return sum;
	}

	private static int frameAt(TileData tileData, int row, int col) {
		// Reads only even columns of actionSteps, e.g. col 3 reads index 6, as an unsigned byte.
		return tileData.actionSteps[row][col << 1] & 0xff; // 乘2 再取低 8 位

	}

	private static int readInt32(byte[] data, int offset) {
		int b0 = data[offset] & 0xff;
		int b1 = data[offset + 1] & 0xff;
		int b2 = data[offset + 2] & 0xff;
		int b3 = data[offset + 3] & 0xff;
		// Big-endian: bytes 00 00 01 02 give 258; offset + 3 must be inside the array.
		return (b0 << 24) | (b1 << 16) | (b2 << 8) | b3;
	}

	// 获取引用
	private TileData lookupAction(int[] indexList) {
		// The last entry, cut to 16 bits, is the index into cache.
		return (TileData) cache[(short) indexList[indexList.length - 1]];
	}

	private static ObjectList layoutText(String text, Font font, int maxWidth, char delimiter) {
		ObjectList lines = new ObjectList();
		try {
			// The trailing delimiter makes the final line flush like any other line, so empty text
			// yields one empty line.
			String wrapped = text + delimiter;

			int lineStartIndex = 0;

			int lastBreakIndex = 0; // 最后一个可折行点

			for (int pos = 0; pos < wrapped.length(); pos++) {

				char ch = wrapped.charAt(pos);

				boolean isNewline = ch == delimiter;

				// 空格 或 基本字符，标记可折行点
				if (((ch == ' ' || ch == ',') && isBasicChar(ch)) || isNewline || !isBasicChar(ch)) {
					lastBreakIndex = pos;
				}

				// 当前行宽度
				String currentLine = wrapped.substring(lineStartIndex, pos + 1);
				boolean overflow = font.stringWidth(currentLine) > maxWidth;

				// 需要换行：手动换行 或 超过宽度
				if (overflow || isNewline) {
					// On overflow the line is cut just before the character that made it too wide,
					// and that character starts the next line.
					if (overflow) {
						lastBreakIndex = pos;
					}

					// 提取当前行
					String line = wrapped.substring(lineStartIndex, lastBreakIndex);
					lines.add(line);

					// 下一行起始
					lineStartIndex = isNewline ? lastBreakIndex + 1 : lastBreakIndex;
				}
			}
		} catch (Exception e) {
			// On an exception the lines gathered so far are still returned.
			logError(e, "subS");
		}

		return lines;
	}

	private Sprite createSprite(int type, int x, int y, int direction, String name) {
		Sprite sprite = new Sprite();
		int[] groundEffectSlots = new int[]{17, 18};
		int[] shadowSlots = new int[]{56, 57};

		// Each slot list goes through loadResources before lookupAction reads cache with the
		// same list.
		loadResources(groundEffectSlots);

		loadResources(shadowSlots);

		sprite.kind = (byte) type;
		sprite.scaleX = 6;

		switch (type) {
			case 0:
			case 27:

				if (type != 27) {
					sprite.name = "玩家";
				}

				sprite.lives = 3;
				sprite.health = 1200;
				sprite.power = 0;
				sprite.maxPower = 1000;
				sprite.damage = 0;
				sprite.score = 0;
				sprite.width = 40;
				sprite.height = 51;
				sprite.attackIds = new int[]{15, 16, 17, 531, 1542, 4, 11, 31, 32, 33, 36};

				if (isCheatActive()) {
					sprite.attackDamage = new int[]{1010, 1010, 2010, 4000, 4000, 4000, 4000, 4000, 4000, 4000, 4000};
				} else {
					sprite.attackDamage = new int[]{10, 10, 10, 10, 10, 10, 10, 20, 200, 200, 200};
				}

				if (forceAlt || gameMode == 17) {
					if (type == 0) {
						sprite.resourceSlots = new int[]{50, 53, 51, 14, 52};
					}

					if (type == 27) {
						sprite.resourceSlots = new int[]{5, 15, 15, 7};
						// forceAlt covers only one type 27 sprite and is cleared after it.
						forceAlt = false;
					}
				} else {

					if (type == 0) {
						if (isPremium) {
							if (!maleHero) {
								sprite.resourceSlots = new int[]{15, 15, 53, 7};
							} else {
								sprite.resourceSlots = new int[]{15, 53, 15, 15, 52};
							}
						} else {
							if (!maleHero) {
								sprite.resourceSlots = new int[]{5, 6, 53, 7};
							} else {
								sprite.resourceSlots = new int[]{50, 53, 51, 14, 52};
							}
						}
					}

					if (type == 27) {
						if (maleHero) {
							sprite.resourceSlots = new int[]{5, 15, 15, 7};
						} else {
							sprite.resourceSlots = new int[]{50, 15, 15, 15, 52};
						}
					}
				}

				sprite.setOverlaySprite(groundEffectSlots, lookupAction(groundEffectSlots));
				sprite.linkedSprite = new Sprite(shadowSlots, lookupAction(shadowSlots));
				sprite.linkedSprite.hidden = true;
				break;
			case 1:
				sprite.health = areaId * 20 + 50;
				sprite.resourceSlots = new int[]{66, 67};
				sprite.attackIds = new int[]{3, 4, 5, 2};
				sprite.attackDamage = new int[]{10, 10, 20, 30};
				sprite.setOverlaySprite(groundEffectSlots, lookupAction(groundEffectSlots));
				sprite.width = 30;
				sprite.height = 53;
				sprite.portraitIndex = 3;
				break;
			case 2:
				sprite.health = areaId * 15 + 50;
				sprite.resourceSlots = new int[]{68, 69};
				sprite.attackIds = new int[]{2};
				sprite.attackDamage = new int[]{10};
				sprite.setOverlaySprite(groundEffectSlots, lookupAction(groundEffectSlots));
				sprite.width = 34;
				sprite.height = 72;
				sprite.portraitIndex = 4;
				int[] childTypes = new int[]{68, 11};

				loadResources(childTypes);

				sprite.setProjectile(childTypes, lookupAction(childTypes));

				int choice = pickWeighted(new int[]{1, 2, 50, 80});

				// If pickWeighted returns 80, dropKinds is left unchanged.
				if (choice == 1) {
					sprite.dropKinds = new int[]{31};
				} else if (choice == 2) {
					sprite.dropKinds = new int[]{30};
				} else if (choice == 50) {
					sprite.dropKinds = new int[]{32};
				}

				break;
			case 3:
				sprite.health = areaId * 20 + 60;
				sprite.resourceSlots = new int[]{121, 40};
				sprite.attackIds = new int[]{2};
				sprite.attackDamage = new int[]{10};
				sprite.setOverlaySprite(groundEffectSlots, lookupAction(groundEffectSlots));
				sprite.width = 28;
				sprite.height = 48;
				sprite.portraitIndex = 2;
				int choice3 = pickWeighted(new int[]{1, 2, 50, 80});

				if (choice3 == 1) {
					sprite.dropKinds = new int[]{31};
				} else if (choice3 == 2) {
					sprite.dropKinds = new int[]{30};
				} else if (choice3 == 50) {
					sprite.dropKinds = new int[]{32};
				}

				break;
			case 6:
				sprite.health = areaId * 15 + 50;
				sprite.resourceSlots = new int[]{12, 13};
				sprite.attackIds = new int[]{2};
				sprite.attackDamage = new int[]{10};
				sprite.setOverlaySprite(groundEffectSlots, lookupAction(groundEffectSlots));
				sprite.width = 28;
				sprite.height = 48;
				sprite.portraitIndex = 1;
				int choice1 = pickWeighted(new int[]{1, 2, 50, 80});

				if (choice1 == 1) {
					sprite.dropKinds = new int[]{31};
				} else if (choice1 == 2) {
					sprite.dropKinds = new int[]{30};
				} else if (choice1 == 50) {
					sprite.dropKinds = new int[]{32};
				}

				break;
			case 4:
				sprite.width = 24;
				sprite.height = 50;
				sprite.health = areaId * 15 + 60;
				sprite.resourceSlots = new int[]{12, 13};
				sprite.attackIds = new int[]{2};
				sprite.attackDamage = new int[]{10};

				int maxVal = pickWeighted(new int[]{60, 2, 80});

				if (maxVal == 2) {
					sprite.dropKinds = new int[]{32};
				}

				sprite.setOverlaySprite(groundEffectSlots, lookupAction(groundEffectSlots));
				sprite.portraitIndex = 0;
				break;
			case 11:
				sprite.maxHealth = 1000;
				sprite.health = 1000;
				sprite.resourceSlots = new int[]{58, 59, 53, 60};
				sprite.attackIds = new int[]{3, 4, 5, 2};
				sprite.attackDamage = new int[]{20, 20, 30, 40};
				sprite.setOverlaySprite(groundEffectSlots, lookupAction(groundEffectSlots));
				sprite.width = 34;
				sprite.height = 72;
				int[] shadowTypes2 = new int[]{10, 61};

				loadResources(shadowTypes2);

				sprite.setProjectile(shadowTypes2, lookupAction(shadowTypes2));
				sprite.portraitIndex = 10;
				break;
			case 12:
				sprite.maxHealth = 1500;
				sprite.health = 1500;
				if (gameMode == 17) {
					sprite.resourceSlots = new int[]{89, 15, 53, 91};
				} else {
					sprite.resourceSlots = new int[]{89, 90, 53, 91};
				}
				sprite.attackIds = new int[]{3, 4, 5, 2};
				sprite.attackDamage = new int[]{20, 20, 30, 40};
				sprite.setOverlaySprite(groundEffectSlots, lookupAction(groundEffectSlots));
				sprite.width = 34;
				sprite.height = 72;
				sprite.portraitIndex = 11;
				break;
			case 13:
				sprite.maxHealth = 1200;
				sprite.health = 1200;
				sprite.resourceSlots = new int[]{93, 94, 53, 95};
				sprite.attackIds = new int[]{3, 4, 5, 2};
				sprite.attackDamage = new int[]{20, 20, 30, 40};
				sprite.setOverlaySprite(groundEffectSlots, lookupAction(groundEffectSlots));
				sprite.width = 34;
				sprite.height = 72;
				int[] shadowTypes3 = new int[]{94, 96};
				loadResources(shadowTypes3);
				sprite.setProjectile(shadowTypes3, lookupAction(shadowTypes3));
				sprite.portraitIndex = 10;
				break;
			case 14:
				sprite.maxHealth = 1800;
				sprite.health = 1800;
				sprite.resourceSlots = new int[]{97, 98, 53, 99};
				sprite.attackIds = new int[]{3, 4, 5, 2};
				sprite.attackDamage = new int[]{20, 20, 30, 40};
				sprite.setOverlaySprite(groundEffectSlots, lookupAction(groundEffectSlots));
				sprite.width = 34;
				sprite.height = 72;
				int[] shadowTypes4 = new int[]{98, 100};

				loadResources(shadowTypes4);

				sprite.setProjectile(shadowTypes4, lookupAction(shadowTypes4));
				sprite.portraitIndex = 10;
				break;
			case 15:
				sprite.maxHealth = 2000;
				sprite.health = 2000;
				sprite.resourceSlots = new int[]{101, 102, 53, 103};
				sprite.attackIds = new int[]{3, 4, 5, 2};
				sprite.attackDamage = new int[]{20, 20, 30, 40};
				sprite.setOverlaySprite(groundEffectSlots, lookupAction(groundEffectSlots));
				sprite.width = 34;
				sprite.height = 72;
				sprite.portraitIndex = 10;
				break;
			case 16:
				sprite.maxHealth = 3000;
				sprite.health = 3000;
				sprite.resourceSlots = new int[]{105, 106, 53, 107};
				sprite.attackIds = new int[]{3, 4, 5, 2};
				sprite.attackDamage = new int[]{20, 20, 30, 40};
				sprite.setOverlaySprite(groundEffectSlots, lookupAction(groundEffectSlots));
				sprite.width = 34;
				sprite.height = 72;
				sprite.portraitIndex = 10;
				break;
			case 20:
				sprite.width = 16;
				sprite.height = 34;
				sprite.zHeight = 6;
				break;
			case 23:
				sprite.resourceSlots = new int[]{46, 47};
				break;
			case 24:
				sprite.width = 46;
				sprite.height = 70;
				sprite.zHeight = 10;
				sprite.maxHealth = 100;
				sprite.health = 100;
				sprite.dropKinds = new int[]{31};
				sprite.animState[0] = 0;
				sprite.setOverlaySprite(groundEffectSlots, lookupAction(groundEffectSlots));
				sprite.resourceSlots = new int[]{62, 63};
				break;
			case 25:
				sprite.width = 60;
				sprite.height = 60;
				sprite.zHeight = 1;
				sprite.maxHealth = 1;
				sprite.health = 1;
				sprite.attackIds = new int[]{3, 4, 5, 2};
				sprite.attackDamage = new int[]{10, 10, 20, 30};
				sprite.dropKinds = new int[]{31};
				sprite.animState[1] = 0;
				sprite.setOverlaySprite(groundEffectSlots, lookupAction(groundEffectSlots));
				sprite.resourceSlots = new int[]{64, 65};
				break;
			case 30:
				sprite.width = 80;
				sprite.height = 20;
				sprite.zHeight = -1;
				sprite.health = 500;
				sprite.animState[1] = 1;
				sprite.resourceSlots = new int[]{21, 22};
				break;
			case 31:
				sprite.width = 80;
				sprite.height = 20;
				sprite.zHeight = -1;
				sprite.health = 200;
				sprite.animState[1] = 2;
				sprite.resourceSlots = new int[]{21, 22};
				break;
			case 32:
				sprite.width = 80;
				sprite.height = 20;
				sprite.zHeight = -7;
				sprite.health = 50;
				sprite.animState[1] = 0;
				sprite.resourceSlots = new int[]{21, 22};
				break;
			case 47:
				sprite.resourceSlots = new int[]{38, 39};
				break;
			case 48:
				sprite.resourceSlots = new int[]{15, 31};
				break;
			case 49:
				sprite.resourceSlots = new int[]{109, 131, 132, 133, 110};
				break;
			case 50:
				sprite.zHeight = 20;
				sprite.health = 50;
				sprite.animState[1] = 0;
				sprite.resourceSlots = new int[]{123, 124};
				break;
			case 51:
				sprite.zHeight = 20;
				sprite.health = 50;
				sprite.animState[1] = 0;
				sprite.resourceSlots = new int[]{125, 126};
				break;
			case 52:
				sprite.zHeight = 20;
				sprite.health = 50;
				sprite.animState[1] = 0;
				sprite.resourceSlots = new int[]{142, 143};
				break;
			case 53:
				sprite.zHeight = 20;
				sprite.health = 50;
				sprite.animState[1] = 0;
				sprite.resourceSlots = new int[]{144, 145};
				break;
			case 54:
				sprite.zHeight = 20;
				sprite.health = 50;
				sprite.animState[1] = 0;
				sprite.resourceSlots = new int[]{146, 147};
				break;
			case 55:
				sprite.zHeight = 20;
				sprite.health = 50;
				sprite.animState[1] = 0;
				sprite.resourceSlots = new int[]{148, 149};
				break;
			case 56:
				sprite.zHeight = 20;
				sprite.health = 50;
				sprite.animState[1] = 0;
				sprite.resourceSlots = new int[]{150, 151};
				break;
			case 57:
				sprite.zHeight = 20;
				sprite.health = 50;
				sprite.animState[1] = 0;
				sprite.resourceSlots = new int[]{152, 153};
				break;
			case 58:
				sprite.zHeight = 20;
				sprite.health = 50;
				sprite.animState[1] = 0;
				sprite.resourceSlots = new int[]{25, 26};
				break;
			default:
				sprite.width = cellWidth;
				sprite.height = cellHeight;
				break;
		}

		loadResources(sprite.resourceSlots);
		sprite.tileData = lookupAction(sprite.resourceSlots);
		// maxHealth always ends equal to health, whatever the case set before.
		sprite.maxHealth = sprite.health;
		// serialId holds the sprite's running creation number, which goes up by one per sprite
		// made.
		sprite.serialId = nextSpriteId;

		placeActor(sprite, x, y);
		sprite.setDirection(direction);
		sprite.name = name;


		// personCount counts every sprite with a valid id except types 0 and 27.
		if (isPersonId(sprite.kind) && sprite.kind != 0 && sprite.kind != 27) {
			personCount++;
		}

		spriteList.add(sprite);
		nextSpriteId++;
		return sprite;
	}

	private Sprite createSpriteDefault(int type, int x, int y, String name) {

		// Direction 2 is the default placement.
		return createSprite(type, x, y, 2, name);
	}

	public static Image loadImage(String fileName) {
		Image image = null;
		try {
			// The leading slash makes the name resolve from the resource root; on failure null is
			// returned after logging.
			image = Image.createImage("/" + fileName);
		} catch (Exception e) {
			logError(e, "fileName " + fileName);

		}
		return image;
	}

	public static void saveProgress() {

		// Mode 0 is the private preferences mode.
		SharedPreferences p = MeteoroidActivity.instance.getSharedPreferences("SIM1", 0);
		SharedPreferences.Editor editor = p.edit();
		// Key order cun_0 to cun_9 must match whatever reads these values back.
		editor.putInt("cun_0", exitMode);
		editor.putInt("cun_1", savedSlot1);
		editor.putInt("cun_2", bonusPoints);
		editor.putInt("cun_3", bonusLives);
		editor.putInt("cun_4", autoSaveBought);
		// hitCounts needs at least five entries.
		editor.putInt("cun_5", hitCounts[0]);
		editor.putInt("cun_6", hitCounts[1]);
		editor.putInt("cun_7", hitCounts[2]);
		editor.putInt("cun_8", hitCounts[3]);
		editor.putInt("cun_9", hitCounts[4]);

		// commit writes synchronously, so the calling thread waits for the disk write.
		editor.commit();
	}

	private void drawLayers(int leftTile, int topTile, int rightTile, int bottomTile) {
		backGraphics.setColor(BLACK_COLOR);
		// The last layer is never drawn here, and rows and columns past the layer's own size are
		// skipped.
		for (int layer = 0; layer < this.layerCount - 1; layer++) {
			for (int y = topTile; y <= bottomTile && y < ((short[][]) this.layers.get(layer)).length; y++) {
				for (int x = leftTile; x <= rightTile && x < ((short[][]) this.layers.get(layer))[0].length; x++) {
					short tileData = ((short[][]) this.layers.get(layer))[y][x];
					// Tiles wrap into a back buffer 31 columns by 21 rows of 16 px cells, so map
					// column 40 lands at (40 % 31) * 16 = 144.
					int screenX = (x % 31) << 4;
					int screenY = (y % 21) << 4;

					int tileId = tileData & 0xff;
					// The low 8 bits pick the tile and the bits from 12 up give the drawRegion
					// transform.
					int flip = (tileData >> 12) & 0xff;

					// Source cell comes from the layer's tileset width, e.g. tile 37 with 10
					// columns gives srcX 112, srcY 48.
					int srcX = (tileId % tilesetColumns[layer]) << 4;
					int srcY = (tileId / tilesetColumns[layer]) << 4;

					try {
						// A failing tile is skipped silently so the rest of the layer still draws.
						backGraphics.drawRegion(this.bgLayers[layer], srcX, srcY, cellWidth, cellHeight, flip, screenX, screenY, 0);
					} catch (Exception e) {
					}
				}
			}
		}
	}

	private void setViewport(int targetX, int targetY, int speedX, int speedY, boolean hardJump) {
		// Setting a fixed target drops any sprite the camera was following.
		this.cameraFollow = null;
		this.cameraTargetX = targetX;
		this.cameraTargetY = targetY;
		this.cameraSpeedX = speedX;
		this.cameraSpeedY = speedY;
		this.cameraAccelX = 0;
		this.cameraAccelY = 0;

		if (hardJump) {
			// A hard jump centres the 480 px wide view on the target horizontally and places it
			// cameraPadY above the target vertically.
			this.viewX = this.cameraTargetX - SCREEN_WIDTH / 2;
			this.viewY = this.cameraTargetY - cameraPadY;
			boolean oldClamp = this.boundsClamped;
			// Clamping is off only while updateCamera runs for the jump, then restored at the end.
			this.boundsClamped = false;
			updateCamera();
			// Negative positions are pulled to 0 before the tile range is computed.
			if (this.viewX < 0) {
				this.viewX = 0;
			}

			if (this.viewY < 0) {
				this.viewY = 0;
			}

			// The tile range is inclusive, e.g. viewX 100 covers columns 6 to 36.
			tileStartX = this.viewX >> 4;
			tileStartY = this.viewY >> 4;
			tileEndX = (this.viewX + SCREEN_WIDTH) >> 4;
			tileEndY = (this.viewY + SCREEN_HEIGHT) >> 4;
			drawLayers(tileStartX, tileStartY, tileEndX, tileEndY);

			this.boundsClamped = oldClamp;
		}
	}

	private void loadLevel(int level, int stage, boolean isBonus) {
		this.loadTask = new LoadTask(this, level, stage, isBonus);
		clearInput();
		// menuPage restarts from 0 on every level load.
		menuPage = 0;
		stopShake();
	}

	private static void drawFrameCell(int frameIndex, Image image, int x, int y, int anchor, Graphics g, int frameW, int frameH) {
		// A frame index of -1 draws nothing.
		if (frameIndex != -1) {
			int framesPerRow = image.getWidth() / frameW;

			// Frames are laid out row by row across the image, e.g. width 96 with frameW 32 gives
			// 3 per row, so frame 4 is at (32, frameH).
			drawRegionSafe(g, image, (frameIndex % framesPerRow) * frameW, (frameIndex / framesPerRow) * frameH, frameW, frameH, 0, x, y, anchor);
		}
	}

	public static int              viewX;
	public static int              viewY;
	public static boolean          active           = false;
	public static Font             font;
	public static byte             barSlideFrames;
	private static ObjectList      scriptCommands;
	public static ObjectList       entryTable;
	public static boolean          hintActive;
	public String                  currentScript;
	public boolean                 playerAlive;
	public int                     shakeIndex;
	public boolean                 fastMode;
	public String                  choiceKey;
	public int                     triggerCount;
	public int                     tickCount;
	public int                     scrollX          = 0;
	public int                     scrollX2         = 0;
	public int                     knobX         = 97;
	String                         scriptFile;
	int[]                          internalCount;
	int[][]                        resultTable;
	public int                     dialogResult;
	public String                  dialogInput;
	public int                     maxActiveEnemies;
	public int                     rightBoundTile;
	public int                     actionId;
	public int                     spawnPosX;
	public boolean                 suspended;
	public boolean                 repaintNeeded;
	public String                  subtitleText;

	// Executes one script command; element 0 holds the command code.
	private void runCommand(ObjectList script) {
		int cmdCode = script.getInt(0);
		switch(cmdCode) {
			case 0:
			{
				String text = script.getString(1);
				script.getBoolean(2);
				boolean setPause = script.getBoolean(3);
				dialogResult = -1;
				dialogInput = null;
				loadTask = new LoadTask(this, text, setPause);
				break;
			}


			case 2:
			{
				gameMode = 3;
				playerAlive = false;
				break;
			}


			case 3: {
				scriptIndex = -1;
				String scriptPath = script.getString(1);
				startScript(scriptPath);
				break;
			}


			case 4:
			{
				String varName = script.getString(1);
				String payload = script.getString(2);
				registerKey(varName, payload);
				break;
			}


			case 5:
			{
				String key = script.getString(1);
				String valueSpec = script.getString(2);
				registerKey(key, valueSpec);
				// A value that names an existing entry copies that entry's value. Anything else is
				// parsed as a number.
				if (findEntryIndex(valueSpec) >= 0) {
					storeValue(key, lookupValue(valueSpec));
				} else
					storeValue(key, parseIntSafe(valueSpec));
				break;
			}


			case 6:
			{
				String key = script.getString(1);
				int idx = findEntryIndex(key);
				// Removing an unknown key does nothing.
				if (idx >= 0)
					entryTable.removeAt(idx);
				break;
			}


			case 7:
				runAssignment(script.getString(1));
				break;


			case 8:
			{
				String left = script.getString(1);
				String right = script.getString(2);
				if (evaluateCondition(left, right)) {
				}
				break;
			}


			case 10: {

				String varName = script.getString(1);
				jumpToLabel(varName);
				break;
			}


			case 11:
				scriptPhase = 5;
				scriptIndex = scriptCommands.size();
				break;


			case 12: {
				String message = script.getString(1);
				runUntil(message);
				break;
			}


			case 14:
				setPhase(4);
				scriptWaitFrames = script.getInt(1);
				scriptWaiting = true;
				break;


			case 15: {
				String scriptName = script.getString(1);
				String typeText = script.getString(2);
				String params = script.getString(3);
				// Trigger record: both names, the count of "|"-separated fields in the script, the
				// script itself, and a sequence number that grows with each added trigger.
				String[] trigger = new String[]{scriptName, typeText, String.valueOf(countFields(params, "|")), params, String.valueOf(triggerCount)};
				triggerCount++;
				triggerList.add(trigger);
				break;
			}


			case 16:
				String triggerId = script.getString(1);
				int triggerType = script.getInt(2);
				removeTrigger(triggerId, triggerType);
				break;


			case 17: {
				String scriptPath = script.getString(1);
				String target = script.getString(2);
				loadScene(scriptPath, target);
				break;
			}


			case 18: {
				String text = script.getString(1);
				String varName = script.getString(2);

				setPhase(4);
				// The answer variable exists as "0" before the choice list is shown, and the
				// highlight starts at the first option.
				registerKey(varName, "0");

				choiceKey = varName;
				hoverIndex = 0;
				choiceList = splitTokens(text, "|");
				choiceActive = 1;
				break;
			}


			case 21: {
				int type = script.getInt(1);
				int x = script.getInt(2);
				int y = script.getInt(3);
				int direction = parseFacing(script.getString(4));
				script.getInt(5);
				String name = script.getString(6);
				createSprite(type, x, y, direction, name);

				break;
			}


			case 22: {
				String key = script.getString(1);
				int index = findIndex(key);
				leaveScene(index);
				break;
			}

			case 23:

			case 24: {
				setPhase(4);
				String key = script.getString(1);
				int index = findIndex(key);
				Sprite p = getActor(index);
				int tx = script.getInt(2);
				int ty = script.getInt(3);
				int[] target = cellCenter(tx, ty);
				p.moveTargetX = target[0];
				p.moveTargetZ = target[1];
				// Commands 23 and 24 share the walk-to setup and differ only in the state: 24 uses
				// 5, 23 uses 4.
				if (cmdCode == 24)
					changeState(p, null, (short) 5);
				else
					changeState(p, null, (short) 4);
				break;
			}


			case 25: {
				String key = script.getString(1);
				int index = findIndex(key);
				int x = script.getInt(2);
				int y = script.getInt(3);
				placeActor(getActor(index), x, y);
				break;
			}


			case 26: {
				String key = script.getString(1);
				String dir = script.getString(2);
				int index = findIndex(key);
				getActor(index).setDirection(parseFacing(dir));
				break;
			}


			case 27: {
				String key = script.getString(1);
				String name = script.getString(2);
				String curHp = script.getString(3);
				String level = script.getString(4);
				String team = script.getString(5);
				int index = findIndex(key);
				Sprite p = getActor(index);
				// "cur" in any case keeps the current value. "max" copies maxHealth into health or
				// maxPower into power. Anything else is parsed as a number.
				p.scaleX = name.toLowerCase().compareTo("cur") == 0 ? p.scaleX : parseIntSafe(name);
				p.health = curHp.toLowerCase().compareTo("max") == 0 ? p.maxHealth : (curHp.toLowerCase().compareTo("cur") == 0 ? p.health : parseIntSafe(curHp));
				p.power = level.toLowerCase().compareTo("max") == 0 ? p.maxPower : (level.toLowerCase().compareTo("cur") == 0 ? p.power : parseIntSafe(level));
				p.team = team.toLowerCase().compareTo("cur") == 0 ? p.team : team;
				break;
			}


			case 28: {
				String key = script.getString(1);
				int index = findIndex(key);
				Sprite p;
				// Index -1 applies to every actor from index 1 on, so index 0 is left unchanged.
				// Commands 29 to 31 follow the same rule.
				if (index == -1) {
					for (int i = 1; i < spriteList.size(); i++) {
						getActor(i).scripted = true;
					}
				} else {
					p = getActor(index);
					p.scripted = true;
					p.stateTicks = 0;
					changeState(p, null, (short) 32512);
				}
				break;
			}


			case 29: {
				String key = script.getString(1);
				int index = findIndex(key);
				if (index == -1) {
					for (int i = 1; i < spriteList.size(); i++) {
						getActor(i).scripted = false;
					}
				} else
					getActor(index).scripted = false;
				break;
			}


			case 30: {
				String key = script.getString(1);
				int index = findIndex(key);
				boolean pause = script.getBoolean(2);
				if (index == -1) {
					for (int i = 1; i < spriteList.size(); i++) {
						getActor(i).hidden = pause;
					}
				} else
					getActor(index).hidden = pause;
				break;
			}


			case 31: {
				int x = script.getInt(1);
				boolean pause = script.getBoolean(2);
				int i;
				// Unlike the neighbouring commands, this one takes a numeric index, not a key.
				if (x == -1)
					for (i = 1; i < spriteList.size(); i++) {
						getActor(i).paused = pause;
					}
				else
					getActor(x).paused = pause;
				break;
			}


			case 32: {
				String key = script.getString(1);
				int index = findIndex(key);
				Sprite p = getActor(index);
				changeState(p, null, (short) script.getInt(2));
				String frame = script.getString(3);
				if (!frame.equals("")) {
					int frameIdx = parseIntSafe(frame);
					setAction(p, frameIdx, p.getDirection(), true);
				}
			}
			break;


			case 33:
				hintActive = true;
				delayFrames = 50;
				break;


			case 35: {
				cinematic = true;
				setPhase(4);
				int x = script.getInt(1);
				int y = script.getInt(2);
				int speedX = script.getInt(3);
				int speedY = script.getInt(4);
				boolean hardJump = script.getBoolean(5);
				setViewport(x, y, speedX, speedY, hardJump);
				break;
			}


			case 36: {
				setPhase(4);
				cinematic = true;
				String key = script.getString(1);
				int index = findIndex(key);
				boolean thirdPerson = script.getBoolean(2);
				cameraFollow = getActor(index);
				if (thirdPerson) {
					// Puts the actor at the middle of the view horizontally, 240 being half the
					// 480-pixel width. Clamping is off only for this updateCamera call and is then
					// restored.
					viewX = cameraFollow.posX - 240;
					viewY = cameraFollow.posY - cameraPadY;
					cameraSpeedX = 4;
					cameraSpeedY = 4;
					boolean prevBounds = boundsClamped;
					boundsClamped = false;
					updateCamera();
					boundsClamped = prevBounds;
				}

				// Negative origins are pulled back to 0 before the tile range is derived, so the
				// start tiles are never negative.
				if (viewX < 0)
					viewX = 0;
				if (viewY < 0)
					viewY = 0;

				// Tiles are 16 pixels, and + binds tighter than >>, so the end index is (viewX +
				// 480) >> 4. With viewX at 100, the columns run from 6 to 36 across the 480 by 320
				// view.
				tileStartX = viewX >> 4;
				tileStartY = viewY >> 4;
				tileEndX = viewX + SCREEN_WIDTH >> 4;
				tileEndY = viewY + SCREEN_HEIGHT >> 4;
				drawLayers(tileStartX, tileStartY, tileEndX, tileEndY);
			}
			break;


			case 37: {
				setPhase(4);
				String text = script.getString(1);
				int duration = script.getInt(2);
				showTimedMessage(text, duration);
			}
			break;


			case 38: {
				setPhase(4);
				String who = script.getString(1);
				String line = script.getString(2);

				// The text wraps to panelWidth minus 30 in all, with '^' passed to wrapText; a
				// panel 200 wide wraps at 170. Some speaker names are replaced before being put in
				// front of the line as "name: text".
				int w = panelWidth - 15;
				dialogBox = null;
				pageIndex = 0;
				busy = false;
				finished = false;
				speakerName = null;
				pageIndex = 0;
				busy = true;
				finished = false;
				speakerName = who;
				if (speakerName.compareTo("\u73a9\u5bb6") == 0) {
					if (maleHero || gameMode == 17) {
						who = "\u5eb7\u5c3c";
						speakerNameLength = 2;
					} else {
						who = "\u7f8e\u5a1c";
						speakerNameLength = 2;
					}
				} else if (speakerName.compareTo("\u654c\u4eba\u73a9\u5bb6") == 0) {
					if (maleHero || gameMode == 17) {
						who = "\u7f8e\u5a1c";
						speakerNameLength = 2;
					} else {
						who = "\u5eb7\u5c3c";
						speakerNameLength = 2;
					}
				} else if (speakerName.startsWith("\u7334\u5b50")) {
					who = "\u54af\u7f57";
					speakerNameLength = 2;
				} else if (speakerName.startsWith("\u51b2\u649e")) {
					who = "\u54af\u7f57";
					speakerNameLength = 2;
				} else if (speakerName.startsWith("\u5564\u9152\u5175")) {
					who = "\u54af\u7f57";
					speakerNameLength = 2;
				} else if (speakerName.startsWith("\u98de\u5200\u5175")) {
					who = "\u54af\u7f57";
					speakerNameLength = 2;
				} else if (speakerName.startsWith("\u57ce\u9547\u5b88\u536b")) {
					who = "\u57ce\u9547\u5b88\u536b";
					speakerNameLength = 4;
				}
				dialogBox = layoutText(who + ": " + line, font, w - 15, '^');
			}
			break;


			case 39: {
				setPhase(4);
				int barMode = script.getInt(1);
				startFade(barMode);
				break;
			}


			case 40: {
				setPhase(4);
				int barMode = script.getInt(1);
				startFade(barMode);
				break;
			}


			case 41: {
				String name = script.getString(1);
				int index = findIndex(name);
				String dir = script.getString(2);
				getActor(index).setDirection(dir.compareTo("R") == 0 ? 2 : 1);
				break;
			}


			case 44: {
				String file = script.getString(1);
				loadResourceByName(file);
			}
			break;


			case 46: {
				String file = script.getString(1);
				releaseResourceByName(file);
			}
			break;


			case 47: {
				int enemyLimit = script.getInt(1);
				int leftTile = script.getInt(2);
				int rightTile = script.getInt(3);
				// Toggles bound clamping. When turning it on, a right tile of -1 keeps the earlier
				// bounds, and an enemy limit of -1 means 6.
				if (boundsClamped) {
					boundsClamped = false;
				} else {
					if (rightTile != -1) {
						rightBoundTile = rightTile;
						leftBoundTile = leftTile;
					}
					boundsClamped = true;
					maxActiveEnemies = enemyLimit;
					if (enemyLimit == -1)
						maxActiveEnemies = 6;
				}
			}
			break;


			case 48: {
				int mode = script.getInt(1);
				String mapName = script.getString(2);
				// Mode 20 keeps the name as the current script before the screen changes.
				if (mode == 20) {
					scriptFile = mapName;
					setState(mode);
					setPhase(4);
				} else if (!mapName.equals("")) {
					loadLevel(mode, mode, script.getBoolean(2));
				} else
					setState(mode);
			}
			break;


			case 49:
				for (int i = 1; i < spriteList.size(); i++) {
					Sprite p = getActor(i);
					// Every actor from index 1 with a valid sprite id drops to -1 health and goes
					// through applyDamage.
					if (isPersonId(p.kind)) {
						p.health = -1;
						applyDamage(p, null);
					}
				}
				break;


			case 50: {
				int mode = script.getInt(1);
				fastMode = mode == 1;
			}
			break;


			case 51: {
				String key = script.getString(1);
				int index = findIndex(key);
				Sprite p = getActor(index);
				p.health = p.maxHealth;
			}
			break;

			// Commands 9 and 13 are accepted and do nothing.
			case 13:
			case 9:
				break;


			case 52: {
				hintActive = false;
				endScene();
				break;
			}


			case 53: {
				locked = script.getBoolean(1);
				setPhase(4);
				// The script waits as long as the cut-scene bars take to slide.
				scriptWaitFrames = barSlideFrames;
				scriptWaiting = true;
			}
			break;
		}
	}

	private void moveActor(Sprite a) {
		// A blocking sprite in chapter range snaps the mover to one pixel outside its half-size,
		// checking X before Z. With the blocker at x 100 and width 20, a mover going right lands
		// at 89. Only one axis is corrected, but both velocities are cleared.
		Sprite blocker = findBlockingSprite(a, a.velocityX, a.velocityZ);

		if (blocker != null && isBlockerKind(blocker.kind)) {
			if (!a.flipped) {
				if (a.velocityX > 0)
					a.posX = blocker.posX - (blocker.width >> 1) - 1;
				else if (a.velocityX < 0)
					a.posX = blocker.posX + (blocker.width >> 1) + 1;
				else if (a.velocityZ > 0)
					a.posZ = blocker.posZ - (blocker.zHeight >> 1) - 1;
				else if (a.velocityZ < 0)
					a.posZ = blocker.posZ + (blocker.zHeight >> 1) + 1;

				a.velocityZ = 0;
				a.velocityX = 0;
			}
		}

		// A hostile tile on the path or under the actor stops horizontal and depth motion for this
		// step. Gravity still applies.
		if (isBlockedTile(firstHitTile(a.posX, a.posX + a.velocityX, a.posZ, a.posZ + a.velocityZ)) || isBlockedTile(tileFlagsAt(a.posX, a.posZ))) {
			a.velocityX = 0;
			a.velocityZ = 0;
		}

		a.velocityY += a.accelY;
		a.posX += a.velocityX;
		// Height takes in depth motion too. It is then capped at posZ, so the actor never sinks
		// below its ground line.
		a.posY += a.velocityY + a.velocityZ;
		a.posZ += a.velocityZ;

		if (a.posY > a.posZ)
			a.posY = a.posZ;

		if (cameraFollow != null && a == cameraFollow) {
			// Camera speed follows the player's absolute speed, truncated to a byte.
			cameraSpeedX = (byte) Math.abs(a.velocityX);
			cameraSpeedY = (byte) Math.abs(a.velocityY);
		}
	}

	private void spawnEffect(Sprite owner, int id) {

		// No effects are spawned in game mode 17. The new sprite is taken as the last entry of
		// spriteList, which relies on createSpriteDefault appending.
		if (gameMode == 17)
			return;

		createSpriteDefault(id, 0, 0, null);
		Sprite a = getActor(spriteList.size() - 1);
		a.posX = owner.posX;
		a.posY = owner.posY - 5;
		a.posZ = owner.posZ;
		if (a.posX - viewX <= a.width)
			a.setPosX(a.width);
		else if (a.posX - viewX >= SCREEN_WIDTH)
			a.setPosX(SCREEN_WIDTH - a.width);
		changeState(a, null, (short) 257);
	}

	private void placeActor(Sprite p, int i, int j) {
		// A value of 999 leaves that coordinate unchanged. posZ is always resynced to posY
		// afterwards.
		if (i != 999) {
			p.posX = cellCenter(i, j)[0];
		}

		if (j != 999) {
			p.posY = cellCenter(i, j)[1];
		}

		p.posZ = p.posY;
	}

	private static void setVelocity(Sprite a, int vx, int vz, int vy, int acc) {

		if (Sprite.active) {
			// Arithmetic shift rounds toward negative infinity, so a speed of -3 becomes -2 while
			// +3 becomes 1.
			vx >>= 1;
			vz >>= 1;
			vy >>= 1;
			acc >>= 1;
		}

		a.velocityX = vx;
		a.velocityZ = vz;
		a.velocityY = vy;
		a.accelY = acc;
	}

	private void setAction(Sprite a, int animId, int direction, boolean reset) {
		TileData frames = lookupAction(a.resourceSlots);

		// The sequence restarts only when a different animation is asked for or reset is forced.
		// Otherwise the running animation goes on.
		if (animId != a.animState[1] | reset) {
			a.animState[1] = animId;
			a.animState[2] = 0;
			a.animState[3] = 0;
			a.animState[0] = frameAt(frames, a.animState[1], a.animState[2]);
			a.actionEnded = false;
			a.fixedFrame = -1;
			// loopStep holds the animation id only while setDirection runs and is -1
			// afterwards.
			a.loopStep = a.animState[1];
			a.setDirection(direction);
			a.loopStep = -1;
		}
	}

	private void applyBasicState(Sprite a, Sprite attacker, int state) {
		int i = 0;
		switch (state) {
			case 0:
				a.velocityX = 0;
				a.accelY = 0;
				a.velocityY = 0;
				a.velocityZ = 0;
				// Keeps only the left or right facing and drops any other bits.
				if ((a.getDirection() & 2) != 0)
					a.setDirection(2);
				else
					a.setDirection(1);
				setAction(a, 0, a.getDirection(), true);
				break;

			case 1:
			case 2:
				switch (a.getDirection()) {
					case 1:
						setVelocity(a, -4, 0, 0, 0);
						break;
					case 2:
						setVelocity(a, 4, 0, 0, 0);
						break;
					case 4:
						setVelocity(a, 0, -2, 0, 0);
						break;
					case 5:
						setVelocity(a, -4, -2, 0, 0);
						break;
					case 6:
						setVelocity(a, 4, -2, 0, 0);
						break;
					case 8:
						setVelocity(a, 0, 2, 0, 0);
						break;
					case 9:
						setVelocity(a, -4, 2, 0, 0);
						break;
					case 10:
						setVelocity(a, 4, 2, 0, 0);
						break;
					default:
						break;
				}
				setAction(a, 1, a.getDirection(), false);
				break;

			case 4:
			case 5:
				// Heads toward the target kept in moveTargetX and moveTargetZ, as set by script
				// commands 23 and 24 and by state 533. Facing combines right 2 or left 1 with 8 or
				// 4 for the depth direction.
				if (a.moveTargetX > a.posX) {
					a.setDirection(2);
					a.velocityX = 4;
				} else {
					a.setDirection(1);
					a.velocityX = -4;
				}
				if (a.moveTargetZ > a.posZ) {
					a.setDirection(a.getDirection() | 8);
					a.velocityZ = 2;
				} else {
					a.setDirection(a.getDirection() | 4);
					a.velocityZ = -2;
				}
				// State 5 (run) doubles the horizontal step from 4 to 8.
				if (a.stateCode == 5) {
					a.velocityX <<= 1;
					setAction(a, 1, a.getDirection(), true);
					break;
				}
				setAction(a, 1, a.getDirection(), true);
				break;

			case 6:
				setAction(a, 1, a.getDirection(), true);
				break;

			case 512:
			case 3842:
			case 3843:
				break;

			case 531:
				setAction(a, 2, a.getDirection(), true);
				break;

			case 533: {
				int[] target = cellCenter(38, 8);
				a.moveTargetX = target[0];
				a.moveTargetZ = target[1];
				a.velocityX = -12;
				a.setDirection(1);
				setAction(a, 2, a.getDirection(), true);
				startShake(2, 1);
				break;
			}

			case 534:
				a.setDirection(1);
				a.velocityZ = 0;
				a.accelY = 3;
				a.posZ = cellCenter(a.posX, 15)[1];
				a.velocityY = -13;
				a.velocityX = -9;
				setAction(a, 17, 1, true);
				break;

			case 768:
				// Facing is set from the attacker. The hit reaction runs only when applyDamage
				// returns false.
				if (attacker.kind == 0 && (attacker.getDirection() & 2) != 0)
					a.setDirection(1);
				else
					a.setDirection(2);
				if (!applyDamage(a, attacker)) {
					applyKnockback(attacker, a);
					setAction(a, 7, a.getDirection(), true);
					placeHudSprite(a, false);
				}
				break;

			case 769:
				if (attacker.kind == 0 && (attacker.getDirection() & 2) != 0)
					a.setDirection(1);
				else
					a.setDirection(2);
				if (!applyDamage(a, attacker)) {
					applyKnockback(attacker, a);
					moveActor(a);
					setAction(a, 6, a.getDirection(), true);
					placeHudSprite(a, true);
				}
				break;

			case 770:
			case 771:
				// Copies the attacker's facing, then turns the other way and moves opposite to the
				// new facing. An attacker facing right sends the actor right at 8 with an upward
				// speed of 13. The push is cancelled if the path crosses a hostile tile.
				a.setDirection(attacker.getDirection());
				a.velocityZ = 0;
				a.accelY = 3;
				a.velocityY = -13;
				if ((a.getDirection() & 2) != 0) {
					a.setDirection(1);
					a.velocityX = 8;
				} else if ((a.getDirection() & 1) != 0) {
					a.setDirection(2);
					a.velocityX = -8;
				}
				if (!applyDamage(a, attacker)) {
					if (isBlockedTile(firstHitTile(a.posX, a.posX + a.velocityX, a.posZ, a.posZ + a.velocityZ)))
						a.velocityX = 0;
					if (state == 771)
						setAction(a, 9, a.getDirection(), true);
					else
						setAction(a, 8, a.getDirection(), true);
					placeHudSprite(a, false);
				}
				break;

			case 772:
				a.accelY = 3;
				a.velocityY = -6;
				if (a.velocityX > 0)
					a.velocityX = 4;
				else
					a.velocityX = -4;
				if (isBlockedTile(firstHitTile(a.posX, a.posX + a.velocityX, a.posZ, a.posZ + a.velocityZ)))
					a.velocityX = 0;
				setAction(a, 14, a.getDirection(), true);
				break;

			case 1536:
				a.velocityX = 0;
				a.velocityZ = 0;
				a.posY = player.posY - 6;
				a.posZ = player.posZ;
				// The held actor sits 6 pixels above the thrower, offset by half its own width to
				// the thrower's facing side, and turned back toward the thrower.
				if ((player.getDirection() & 2) != 0) {
					a.setDirection(1);
					a.posX = player.posX + (a.width >> 1);
				} else {
					a.setDirection(2);
					a.posX = player.posX - (a.width >> 1);
				}
				setAction(a, 10, a.getDirection(), true);
				break;

			case 1537:
				if ((player.getDirection() & 2) != 0) {
					a.setDirection(2);
					a.velocityX = 4;
				} else {
					a.setDirection(1);
					a.velocityX = -4;
				}
				a.posX = player.posX;
				a.posY -= 12;
				if (isBlockedTile(firstHitTile(a.posX, a.posX + a.velocityX, a.posZ, a.posZ + a.velocityZ)))
					a.velocityX = 0;
				setAction(a, 12, a.getDirection(), true);
				break;

			case 1538:
				a.accelY = 6;
				a.velocityY = -10;
				// Thrown at 14 pixels per tick in the thrower's facing direction, with gravity 6.
				if ((player.getDirection() & 2) != 0)
					a.velocityX = 14;
				else
					a.velocityX = -14;
				if (!applyDamage(a, attacker))
					setAction(a, 13, a.getDirection(), true);
				break;

			case 1539:
				startShake(5, 1);
				a.accelY = 3;
				a.velocityY = -6;
				if ((a.getDirection() & 2) != 0)
					a.velocityX = 4;
				else
					a.velocityX = -4;
				if (isBlockedTile(firstHitTile(a.posX, a.posX + a.velocityX, a.posZ, a.posZ + a.velocityZ)))
					a.velocityX = 0;
				setAction(a, 14, a.getDirection(), true);
				break;

			case 1542:
				setAction(a, 11, a.getDirection(), true);
				placeHudSprite(a, false);
				// Damage from this state applies only while grabHitCount is below 3.
				if (grabHitCount < 3)
					applyDamage(a, attacker);
				break;

			case 1792:
				setAction(a, 14, a.getDirection(), true);
				break;

			case 2048:
				setAction(a, 15, a.getDirection(), true);
				break;

			case 3840:
				// Every listed effect is spawned before animation 16 starts.
				if (a.dropKinds != null) {
					for (; i < a.dropKinds.length; i++) {
						spawnEffect(a, a.dropKinds[i]);
					}
				}
				setAction(a, 16, a.getDirection(), true);
				break;

			default:
				setAction(a, 0, a.getDirection(), true);
				break;
		}
	}

    public byte heroStateTicks;
    public int saveRecordId;
    public Player musicFirst;
    public Player musicSecond;
    boolean hitLanded;
    public int count;
    public int primaryIndex = 0;
    public int secondaryIndex = 0;
    public String infoText;
    public String hintText;
    public String statusText;
    /**
     * Level handed to VolumeControl.setLevel before music starts; MMAPI levels run from 0 to 100.
     */
    public int volume;

    // Moves a sprite into a new state and sets up its motion and animation for that state.
    private void changeState(Sprite sprite, Sprite attacker, short code) {
        // stateCode holds the sprite's current state code. Asking for the state it is already
        // in does nothing, except code 16, which is re-entered while actionEnded is set.
        if (sprite.stateCode == code && (sprite.stateCode != 16 || !sprite.actionEnded)) return;
        // Keep the outgoing code in prevStateCode before overwriting stateCode, so the previous
        // state stays readable after the switch.
        sprite.prevStateCode = sprite.stateCode;
        sprite.stateCode = code;
        // stateTicks restarts at 0 on every accepted transition.
        sprite.stateTicks = 0;
        // Dispatch on kind. A state code can mean different things for different sprite kinds,
        // so each kind has its own table or handler.
        stateSwitch: switch (sprite.kind) {
            case 0:
            case 27:
                // For kind 0 and 27, any accepted transition clears heroStateTicks.
                heroStateTicks = 0;
                switch (code) {
                    case 0:
                        sprite.velocityX = 0;
                        sprite.accelY = 0;
                        sprite.velocityY = 0;
                        sprite.velocityZ = 0;
                        setAction(sprite, 0, sprite.getDirection(), true);
                        break;
                    case 1:
                        // The direction bits: 1 is left and 2 is right on X, bit 4 is
                        // negative Z and bit 8 is positive Z. Only an exact 1 or 2 sets X here, so
                        // a combined mode such as 6 gets only its Z speed.
                        if (sprite.getDirection() == 2) {
                            sprite.velocityX = 4;
                        } else if (sprite.getDirection() == 1) {
                            sprite.velocityX = -4;
                        } else if ((sprite.getDirection() & 4) != 0) {
                            sprite.velocityZ = -2;
                        } else if ((sprite.getDirection() & 8) != 0) {
                            sprite.velocityZ = 2;
                        }
                        setAction(sprite, 2, sprite.getDirection(), false);
                        break;
                    case 2:
                        // Only a pure left or right mode sets speed here. Combined modes keep the
                        // velocities they already had.
                        if (sprite.getDirection() == 2) {
                            sprite.velocityX = 8;
                            sprite.velocityZ = 0;
                        } else if (sprite.getDirection() == 1) {
                            sprite.velocityX = -8;
                            sprite.velocityZ = 0;
                        }
                        setAction(sprite, 3, sprite.getDirection(), false);
                        break;
                    case 4:
                    case 5:
                        // In this step moveTargetX and moveTargetZ are compared with posX and posZ, so they
                        // act as a target point to head for. For example, moveTargetX 100 against
                        // posX 50 and moveTargetZ 20 against posZ 30 gives mode 2|4 = 6 with speeds (4,
                        // -2).
                        if (sprite.moveTargetX > sprite.posX) {
                            sprite.setDirection(2);
                            sprite.velocityX = 4;
                        } else {
                            sprite.setDirection(1);
                            sprite.velocityX = -4;
                        }
                        if (sprite.moveTargetZ > sprite.posZ) {
                            sprite.setDirection(sprite.getDirection() | 8);
                            sprite.velocityZ = 2;
                        } else {
                            sprite.setDirection(sprite.getDirection() | 4);
                            sprite.velocityZ = -2;
                        }
                        // stateCode already holds the new code here, so this tests the state
                        // being entered. Code 5 doubles the X speed and uses action 3 instead of
                        // 2.
                        if (sprite.stateCode == 5) {
                            // Doubling keeps the sign: 4 becomes 8 and -4 becomes -8.
                            sprite.velocityX <<= 1;
                            setAction(sprite, 3, sprite.getDirection(), true);
                            break;
                        }
                        setAction(sprite, 2, sprite.getDirection(), true);
                        break;
                    case 7:
                        if (sprite.getDirection() == 2) {
                            sprite.velocityX = 14;
                        } else if (sprite.getDirection() == 1) {
                            sprite.velocityX = -14;
                        }
                        setAction(sprite, 5, sprite.getDirection(), false);
                        break;
                    case 9:
                        setAction(sprite, 27, sprite.getDirection(), true);
                        System.out.println("**SPT_FREE_KNEEL-----------------------------------------------");
                        break;
                    case 17:
                        if (sprite.getDirection() == 2) {
                            sprite.velocityX = 8;
                            sprite.velocityZ = 0;
                        } else if (sprite.getDirection() == 1) {
                            sprite.velocityX = -8;
                            sprite.velocityZ = 0;
                        }
                        setAction(sprite, 36, sprite.getDirection(), false);
                        break;
                    case 18:
                        setAction(sprite, 41, sprite.getDirection(), true);
                        break;
                    case 256:
                        setAction(sprite, 6, sprite.getDirection(), true);
                        break;
                    case 257:
                        // Only a pure left or right mode launches the sprite. Any other mode still
                        // gets action 7, with no launch.
                        switch (sprite.getDirection()) {
                            case 1:
                                setVelocity(sprite, -8, 0, -20, 3);
                                break;
                            case 2:
                                setVelocity(sprite, 8, 0, -20, 3);
                                break;
                            default:
                                break;
                        }
                        setAction(sprite, 7, sprite.getDirection(), true);
                        break;
                    case 258:
                        sprite.accelY = 3;
                        setAction(sprite, 8, sprite.getDirection(), true);
                        break;
                    case 259:
                        sprite.velocityX = 0;
                        sprite.accelY = 0;
                        sprite.velocityY = 0;
                        sprite.velocityZ = 0;
                        // While flipped is set, the first sprite in spriteList whose parent is the
                        // player is detached, and flipped and alive are cleared on this sprite.
                        if (sprite.flipped) {
                            // Release the sprite that is attached to the player
                            Sprite focus = null;
                            // The search starts at index 1, so the first entry of spriteList is
                            // never detached.
                            for (int index = 1; index < spriteList.size(); index++) {
                                Sprite candidate = getActor(index);
                                if (candidate.parent == player) {
                                    focus = candidate;
                                    break;
                                }
                            }
                            focus.parent = null;
                            sprite.flipped = false;
                            sprite.alive = false;
                        }
                        setAction(sprite, 10, sprite.getDirection(), true);
                        break;
                    case 512:
                        // hitLanded picks which music player starts: music4Player when set, musicSecond
                        // otherwise.
                        if (hitLanded) {
                            // The last VolumeControl the player exposes gets the level before
                            // start, so playback begins at the chosen volume. Any media exception
                            // is swallowed so the state change still completes.
                            try {
                                Control[] controls = music4Player.getControls();
                                for (int ci = 0; ci < controls.length; ci++) {
                                    if (controls[ci] instanceof VolumeControl) {
                                        volumeControl = (VolumeControl) controls[ci];
                                    }
                                }
                                volumeControl.setLevel(volume);
                                music4Player.start();
                            } catch (Exception e) {
                            }
                        } else {
                            try {
                                Control[] controls = musicSecond.getControls();
                                for (int ci = 0; ci < controls.length; ci++) {
                                    if (controls[ci] instanceof VolumeControl) {
                                        volumeControl = (VolumeControl) controls[ci];
                                    }
                                }
                                volumeControl.setLevel(volume);
                                musicSecond.start();
                            } catch (Exception e) {
                            }
                        }
                        setAction(sprite, 15, sprite.getDirection(), true);
                        break;
                    case 513:
                        setAction(sprite, 16, sprite.getDirection(), true);
                        break;
                    case 514:
                        setAction(sprite, 17, sprite.getDirection(), true);
                        break;
                    case 515:
                        setAction(sprite, 18, sprite.getDirection(), true);
                        break;
                    case 516:
                        setAction(sprite, 19, sprite.getDirection(), true);
                        break;
                    case 517:
                        startShake(1, 5);
                        updateSpriteFlags(false);
                        setAction(sprite, 31, sprite.getDirection(), true);
                        break;
                    case 518:
                        // With maleHero set this state keeps the current X speed. Otherwise the sprite
                        // moves 5 toward its facing side.
                        if (!maleHero) {
                            if ((sprite.getDirection() & 2) != 0) {
                                sprite.velocityX = 5;
                            } else {
                                sprite.velocityX = -5;
                            }
                        }
                        startShake(2, 5);
                        updateSpriteFlags(false);
                        setAction(sprite, 32, sprite.getDirection(), true);
                        // musicFirst is started after the action is set. A media failure is
                        // swallowed here too.
                        try {
                            Control[] controls = musicFirst.getControls();
                            for (int ci = 0; ci < controls.length; ci++) {
                                if (controls[ci] instanceof VolumeControl) {
                                    volumeControl = (VolumeControl) controls[ci];
                                }
                            }
                            volumeControl.setLevel(volume);
                            musicFirst.start();
                        } catch (Exception e) {
                        }
                        break;
                    case 520:
                        // Music choice: with gameMode 17, kind 0 without maleHero, or any
                        // sprite but 27 with it, gets the main track. With other modes, only a
                        // non-27 sprite with maleHero gets it. Everything else gets the alternate
                        // track.
                        if (gameMode == 17) {
                            if (maleHero && sprite.kind != 27 || !maleHero && sprite.kind == 0) {
                                startMainMusic();
                            } else {
                                startMusic2();
                            }
                        } else if (maleHero && sprite.kind != 27) {
                            startMainMusic();
                        } else {
                            startMusic2();
                        }
                        // The sprite is reset before the flags are refreshed and action 35 is set.
                        resetSprite(sprite);
                        updateSpriteFlags(true);
                        setAction(sprite, 35, sprite.getDirection(), true);
                        break;
                    case 521:
                        // Same selection as code 520, with startMusic1 and startMusic3 in place of
                        // the main and alternate tracks.
                        if (gameMode == 17) {
                            if (maleHero && sprite.kind != 27 || !maleHero && sprite.kind == 0) {
                                startMusic1();
                            } else {
                                startMusic3();
                            }
                        } else if (maleHero && sprite.kind != 27) {
                            startMusic1();
                        } else {
                            startMusic3();
                        }
                        resetSprite(sprite);
                        updateSpriteFlags(true);
                        setAction(sprite, 35, sprite.getDirection(), true);
                        break;
                    case 529:
                        // This clears attackIndex and comboTimer on the player field, whichever of the
                        // two sprite kinds is entering the state.
                        player.attackIndex = 0;
                        comboTimer = 0;
                        // The knockback hop starts at 12 upward with accelY 4 pulling back, and
                        // goes 10 toward the facing side.
                        sprite.velocityY = -12;
                        sprite.accelY = 4;
                        if ((sprite.getDirection() & 2) != 0) {
                            sprite.velocityX = 10;
                        } else {
                            sprite.velocityX = -10;
                        }
                        // Probe the tile path from the current position to one step ahead. If it
                        // reaches a hostile tile, the X push is cancelled so the sprite does not
                        // slide into it.
                        if (isBlockedTile(firstHitTile(sprite.posX, sprite.posX + sprite.velocityX, sprite.posZ, sprite.posZ
                                + sprite.velocityZ))) {
                            sprite.velocityX = 0;
                        }
                        setAction(sprite, 4, sprite.getDirection(), true);
                        break;
                    case 530:
                        player.attackIndex = 0;
                        comboTimer = 0;
                        setAction(sprite, 11, sprite.getDirection(), true);
                        break;
                    case 531:
                        setAction(sprite, 13, sprite.getDirection(), true);
                        break;
                    case 532:
                        setAction(sprite, 14, sprite.getDirection(), true);
                        break;
                    case 546:
                        sprite.velocityX = 10;
                        if ((sprite.getDirection() & 2) == 0) {
                            sprite.velocityX = -10;
                        }
                        sprite.velocityY = 0;
                        setAction(sprite, 33, sprite.getDirection(), true);
                        break;
                    case 551:
                        sprite.velocityX = 5;
                        if ((sprite.getDirection() & 2) == 0) {
                            sprite.velocityX = -5;
                        }
                        sprite.velocityY = 0;
                        setAction(sprite, 36, sprite.getDirection(), true);
                        break;
                    case 768:
                    case 769:
                        // With no attacker, facing and damage are skipped and only action 22 is
                        // set.
                        if (attacker != null) {
                            // Turn to face the attacker: an attacker facing right (bit 2) leaves
                            // this sprite facing left (mode 1).
                            if ((attacker.getDirection() & 2) != 0) {
                                sprite.setDirection(1);
                            } else {
                                sprite.setDirection(2);
                            }
                            // When applyDamage returns true, the handling ends without action 22
                            // being set, but the new state code is already recorded.
                            if (applyDamage(sprite, attacker)) {
                                break;
                            }
                            applyKnockback(attacker, sprite);
                            if (attacker.kind != 6 && (attacker.kind == 2 || attacker.kind == 3)) {
                                placeHudSprite(sprite, true);
                            } else {
                                placeHudSprite(sprite, true);
                            }
                        }
                        setAction(sprite, 22, sprite.getDirection(), true);
                        break;
                    case 770:
                    case 771:
                        // The attacker is dereferenced here, so codes 770 and 771 need a non-null
                        // attacker for this sprite kind.
                        sprite.setDirection(attacker.getDirection());
                        sprite.velocityZ = 0;
                        sprite.accelY = 3;
                        sprite.velocityY = -13;
                        // Face back toward the attacker while being pushed along the attacker's
                        // facing. For example, attacker mode 2 leaves this sprite at mode 1 with
                        // velocityX 8.
                        if ((sprite.getDirection() & 2) != 0) {
                            sprite.setDirection(1);
                            sprite.velocityX = 8;
                        } else if ((sprite.getDirection() & 1) != 0) {
                            sprite.setDirection(2);
                            sprite.velocityX = -8;
                        }
                        // Velocities are already set before damage is checked. Action 24 and the
                        // HUD sprite are applied only when applyDamage returns false.
                        if (!applyDamage(sprite, attacker)) {
                            // The current cell is tested as well as the path, so a sprite standing
                            // in a hostile cell gets no horizontal push.
                            if (isBlockedTile(firstHitTile(sprite.posX, sprite.posX + sprite.velocityX, sprite.posZ, sprite.posZ
                                    + sprite.velocityZ)) || isBlockedTile(tileFlagsAt(sprite.posX, sprite.posZ))) {
                                sprite.velocityX = 0;
                            }
                            setAction(sprite, 24, sprite.getDirection(), true);
                            if (attacker.kind != 3 && attacker.kind != 2) {
                                placeHudSprite(sprite, true);
                            } else {
                                placeHudSprite(sprite, true);
                            }
                        }
                        break;
                    case 772:
                        sprite.accelY = 3;
                        sprite.velocityY = -6;
                        // Keep the current horizontal direction at a fixed speed of 4. A velocityX
                        // of 0 counts as moving left and becomes -4.
                        if (sprite.velocityX > 0) {
                            sprite.velocityX = 4;
                        } else {
                            sprite.velocityX = -4;
                        }
                        if (isBlockedTile(firstHitTile(sprite.posX, sprite.posX + sprite.velocityX, sprite.posZ, sprite.posZ
                                + sprite.velocityZ)) || isBlockedTile(tileFlagsAt(sprite.posX, sprite.posZ))) {
                            sprite.velocityX = 0;
                        }
                        setAction(sprite, 25, sprite.getDirection(), true);
                        break;
                    case 773:
                        // Like code 770, this needs a non-null attacker. posZ is also snapped to
                        // the second value of cellCenter(posX, 15), and the upward launch is
                        // stronger: 15 against accelY 4.
                        sprite.setDirection(attacker.getDirection());
                        sprite.velocityZ = 0;
                        sprite.accelY = 4;
                        sprite.posZ = cellCenter(sprite.posX, 15)[1];
                        sprite.velocityY = -15;
                        if ((sprite.getDirection() & 2) != 0) {
                            sprite.setDirection(1);
                            sprite.velocityX = 8;
                        } else if ((sprite.getDirection() & 1) != 0) {
                            sprite.setDirection(2);
                            sprite.velocityX = -8;
                        }
                        setAction(sprite, 24, sprite.getDirection(), true);
                        if (attacker.kind != 3 && attacker.kind != 2) {
                            placeHudSprite(sprite, true);
                        } else {
                            placeHudSprite(sprite, true);
                        }
                        break;
                    case 1024:
                        setAction(sprite, 28, sprite.getDirection(), true);
                        break;
                    case 1280:
                        setAction(sprite, 12, sprite.getDirection(), true);
                        break;
                    case 2048:
                        // Starts a 50-tick countdown with playerFlashing set.
                        invincibleTicks = 50;
                        playerFlashing = true;
                        setAction(sprite, 27, sprite.getDirection(), true);
                        break;
                    // Spends one life, refills health from maxHealth and moves posY to viewY. It
                    // then re-enters through state 258, which sets accelY 3 and action 8.
                    case 2816:
                        invincibleTicks = 50;
                        playerFlashing = true;
                        sprite.lives -= 1;
                        sprite.health = sprite.maxHealth;
                        sprite.posY = viewY;
                        // The nested call runs the early-return check and bookkeeping again.
                        // Afterwards prevStateCode holds 2816 and stateCode holds 258.
                        changeState(sprite, null, (short) 258);
                        // This is set after the nested call so it overrides anything that call
                        // changed.
                        sprite.velocityX = 0;
                        break;
                    case 3840:
                        setAction(sprite, 29, sprite.getDirection(), true);
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                applyEffect(sprite, attacker, code);
                break;
            case 2:
                switch (code) {
                    case 0:
                        sprite.velocityX = 0;
                        sprite.accelY = 0;
                        sprite.velocityY = 0;
                        sprite.velocityZ = 0;
                        // Drop the Z bits and keep only the pure left or right mode. A mode with
                        // bit 2 becomes 2, and anything else becomes 1.
                        if ((sprite.getDirection() & 2) != 0) {
                            sprite.setDirection(2);
                        } else {
                            sprite.setDirection(1);
                        }
                        setAction(sprite, 0, sprite.getDirection(), true);
                        break;
                    case 1:
                        // Combined modes 5, 6, 9 and 10 pair an X of ±4 with a second value of ±2.
                        // Modes with no case launch nothing, but action 1 is still set.
                        switch (sprite.getDirection()) {
                            case 1:
                                setVelocity(sprite, -4, 0, 0, 0);
                                break;
                            case 2:
                                setVelocity(sprite, 4, 0, 0, 0);
                                break;
                            case 4:
                                setVelocity(sprite, 0, -2, 0, 0);
                                break;
                            case 5:
                                setVelocity(sprite, -4, -2, 0, 0);
                                break;
                            case 6:
                                setVelocity(sprite, 4, -2, 0, 0);
                                break;
                            case 8:
                                setVelocity(sprite, 0, 2, 0, 0);
                                break;
                            case 9:
                                setVelocity(sprite, -4, 2, 0, 0);
                                break;
                            case 10:
                                setVelocity(sprite, 4, 2, 0, 0);
                                break;
                            default:
                                break;
                        }
                        setAction(sprite, 1, sprite.getDirection(), false);
                        break;
                    case 2:
                        // The X and Z bits are tested separately, so mode 6 gives velocityX 6 and
                        // velocityZ -3. An axis whose bits are both clear keeps its speed.
                        if ((sprite.getDirection() & 2) != 0) {
                            sprite.velocityX = 6;
                        } else if ((sprite.getDirection() & 1) != 0) {
                            sprite.velocityX = -6;
                        }
                        if ((sprite.getDirection() & 4) != 0) {
                            sprite.velocityZ = -3;
                        } else if ((sprite.getDirection() & 8) != 0) {
                            sprite.velocityZ = 3;
                        }
                        setAction(sprite, 1, sprite.getDirection(), false);
                        break;
                    case 4:
                    case 5:
                        if (sprite.moveTargetX > sprite.posX) {
                            sprite.setDirection(2);
                            sprite.velocityX = 4;
                        } else {
                            sprite.setDirection(1);
                            sprite.velocityX = -4;
                        }
                        if (sprite.moveTargetZ > sprite.posZ) {
                            sprite.setDirection(sprite.getDirection() | 8);
                            sprite.velocityZ = 2;
                        } else {
                            sprite.setDirection(sprite.getDirection() | 4);
                            sprite.velocityZ = -2;
                        }
                        // For this sprite kind, code 5 only doubles the X speed. Both codes use
                        // action 1.
                        if (sprite.stateCode == 5) {
                            sprite.velocityX <<= 1;
                            setAction(sprite, 1, sprite.getDirection(), true);
                        } else {
                            setAction(sprite, 1, sprite.getDirection(), true);
                        }
                        break;
                    case 6:
                        setAction(sprite, 1, sprite.getDirection(), true);
                        break;
                    case 16:
                        if (!applyDamage(sprite, attacker)) {
                            setAction(sprite, 14, sprite.getDirection(), true);
                            placeHudSprite(sprite, true);
                        }
                        break;
                    // Code 512 only records the state, with no motion or action change.
                    case 512:
                        break;
                    case 517:
                        setAction(sprite, 15, sprite.getDirection(), true);
                        break;
                    case 533: {
                        // The point from cellCenter(38, 8) is stored in moveTargetX and moveTargetZ as
                        // the target, and the sprite heads left at 8.
                        int[] pair = cellCenter(38, 8);
                        sprite.moveTargetX = pair[0];
                        sprite.moveTargetZ = pair[1];
                        sprite.velocityX = -8;
                        sprite.setDirection(1);
                        setAction(sprite, 2, sprite.getDirection(), true);
                        break;
                    }
                    case 545:
                        setAction(sprite, 16, sprite.getDirection(), true);
                        break;
                    case 768:
                        // Needs a non-null attacker. Only a kind 0 attacker facing right turns
                        // this sprite to mode 1. Any other attacker leaves it at mode 2.
                        if (attacker.kind == 0 && (attacker.getDirection() & 2) != 0) {
                            sprite.setDirection(1);
                        } else {
                            sprite.setDirection(2);
                        }
                        if (!applyDamage(sprite, attacker)) {
                            applyKnockback(attacker, sprite);
                            setAction(sprite, 4, sprite.getDirection(), true);
                            placeHudSprite(sprite, false);
                        }
                        break;
                    case 769:
                        if (attacker.kind == 0 && (attacker.getDirection() & 2) != 0) {
                            sprite.setDirection(1);
                        } else {
                            sprite.setDirection(2);
                        }
                        if (!applyDamage(sprite, attacker)) {
                            applyKnockback(attacker, sprite);
                            // moveActor runs before the new action and HUD sprite are applied.
                            moveActor(sprite);
                            setAction(sprite, 3, sprite.getDirection(), true);
                            placeHudSprite(sprite, true);
                        }
                        break;
                    case 770:
                    case 771:
                        // With an attacker, the sprite copies its mode, so the flip below sends it
                        // along the attacker's facing. With no attacker and no damage check, the
                        // mode is bit-complemented instead. ~2 is -3, which has bit 1 set and bit
                        // 2 clear, so it ends at mode 2 with velocityX -8. ~1 is -2, which ends at
                        // mode 1 with velocityX 8.
                        if (attacker != null) {
                            sprite.setDirection(attacker.getDirection());
                            if (applyDamage(sprite, attacker)) {
                                break;
                            }
                            placeHudSprite(sprite, false);
                        } else {
                            sprite.setDirection(~sprite.getDirection());
                        }
                        sprite.velocityZ = 0;
                        sprite.accelY = 3;
                        sprite.velocityY = -13;
                        if ((sprite.getDirection() & 2) != 0) {
                            sprite.setDirection(1);
                            sprite.velocityX = 8;
                        } else if ((sprite.getDirection() & 1) != 0) {
                            sprite.setDirection(2);
                            sprite.velocityX = -8;
                        }
                        if (isBlockedTile(firstHitTile(sprite.posX, sprite.posX + sprite.velocityX, sprite.posZ, sprite.posZ
                                + sprite.velocityZ)) || isBlockedTile(tileFlagsAt(sprite.posX, sprite.posZ))) {
                            sprite.velocityX = 0;
                        }
                        // Code 771 uses action 6 and code 770 uses action 5. The motion is the
                        // same for both.
                        if (code == 771) {
                            setAction(sprite, 6, sprite.getDirection(), true);
                        } else {
                            setAction(sprite, 5, sprite.getDirection(), true);
                        }
                        break;
                    case 772:
                        sprite.accelY = 3;
                        sprite.velocityY = -6;
                        if (sprite.velocityX > 0) {
                            sprite.velocityX = 4;
                        } else {
                            sprite.velocityX = -4;
                        }
                        if (isBlockedTile(firstHitTile(sprite.posX, sprite.posX + sprite.velocityX, sprite.posZ, sprite.posZ
                                + sprite.velocityZ))) {
                            sprite.velocityX = 0;
                        }
                        setAction(sprite, 11, sprite.getDirection(), true);
                        break;
                    // Attach in front of the player: 6 above the player's posY, at the same Z,
                    // half this sprite's width to the player's facing side, and turned back toward
                    // the player. For example, a right-facing player at posX 100 with width 20
                    // puts this sprite at 110 in mode 1.
                    case 1536:
                        sprite.velocityX = 0;
                        sprite.velocityZ = 0;
                        sprite.posY = player.posY - 6;
                        sprite.posZ = player.posZ;
                        if ((player.getDirection() & 2) != 0) {
                            sprite.setDirection(1);
                            sprite.posX = player.posX + (sprite.width >> 1);
                        } else {
                            sprite.setDirection(2);
                            sprite.posX = player.posX - (sprite.width >> 1);
                        }
                        setAction(sprite, 7, sprite.getDirection(), true);
                        break;
                    case 1537:
                        // Turn the same way as the player and drift away at 4, starting from the
                        // player's X and 12 higher than before.
                        if ((player.getDirection() & 2) != 0) {
                            sprite.setDirection(2);
                            sprite.velocityX = 4;
                        } else {
                            sprite.setDirection(1);
                            sprite.velocityX = -4;
                        }
                        sprite.posX = player.posX;
                        sprite.posY -= 12;
                        if (isBlockedTile(firstHitTile(sprite.posX, sprite.posX + sprite.velocityX, sprite.posZ, sprite.posZ
                                + sprite.velocityZ))) {
                            sprite.velocityX = 0;
                        }
                        setAction(sprite, 9, sprite.getDirection(), true);
                        break;
                    // Thrown: the horizontal speed of 14 follows the player's facing, not this
                    // sprite's mode. accelY 6 pulls a -10 launch back quickly.
                    case 1538:
                        sprite.accelY = 6;
                        sprite.velocityY = -10;
                        if ((player.getDirection() & 2) != 0) {
                            sprite.velocityX = 14;
                        } else {
                            sprite.velocityX = -14;
                        }
                        // The throw velocities stay set even when applyDamage returns true. Only
                        // the action is skipped.
                        if (!applyDamage(sprite, attacker)) {
                            setAction(sprite, 10, sprite.getDirection(), true);
                        }
                        break;
                    case 1539:
                        // The cell is marked before the hop velocities are set.
                        startShake(5, 1);
                        sprite.accelY = 3;
                        sprite.velocityY = -6;
                        if ((sprite.getDirection() & 2) != 0) {
                            sprite.velocityX = 4;
                        } else {
                            sprite.velocityX = -4;
                        }
                        if (isBlockedTile(firstHitTile(sprite.posX, sprite.posX + sprite.velocityX, sprite.posZ, sprite.posZ
                                + sprite.velocityZ))) {
                            sprite.velocityX = 0;
                        }
                        setAction(sprite, 11, sprite.getDirection(), true);
                        break;
                    case 1542:
                        setAction(sprite, 8, sprite.getDirection(), true);
                        placeHudSprite(sprite, false);
                        // The action and HUD sprite always apply, but damage is dealt only while
                        // grabHitCount is below 3.
                        if (grabHitCount < 3) {
                            applyDamage(sprite, attacker);
                        }
                        break;
                    case 1792:
                        setAction(sprite, 11, sprite.getDirection(), true);
                        break;
                    case 2048:
                        setAction(sprite, 12, sprite.getDirection(), true);
                        break;
                    case 3840:
                        // dropKinds may be null. Otherwise each entry is played through spawnEffect
                        // before the final action.
                        if (sprite.dropKinds != null) {
                            for (int index = 0; index < sprite.dropKinds.length; index++) {
                                spawnEffect(sprite, sprite.dropKinds[index]);
                            }
                        }
                        setAction(sprite, 13, sprite.getDirection(), true);
                        break;
                    default:
                        setAction(sprite, 0, sprite.getDirection(), true);
                        break;
                }
                break;
            case 3:
            case 6:
                applyStateChange(sprite, attacker, code);
                break;
            case 4:
                applyStateChange(sprite, attacker, code);
                break;
            case 5:
                applyStateChange(sprite, attacker, code);
                break;
            case 8:
                applyBasicState(sprite, attacker, code);
                break;
            case 9:
                applyEffect(sprite, attacker, code);
                break;
            case 10:
                applyAction(sprite, attacker, code);
                break;
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
                // Shared table for kind 11 to 16. Every case except 3842 and 3843 leaves
                // through break stateSwitch. A plain break reaches the common setAction after this
                // switch.
                switch (code) {
                    case 0:
                        sprite.velocityX = 0;
                        sprite.accelY = 0;
                        sprite.velocityY = 0;
                        sprite.velocityZ = 0;
                        if ((sprite.getDirection() & 2) != 0) {
                            sprite.setDirection(2);
                        } else {
                            sprite.setDirection(1);
                        }
                        setAction(sprite, 0, sprite.getDirection(), true);
                        break stateSwitch;
                    case 1:
                    case 2:
                        switch (sprite.getDirection()) {
                            case 1:
                                setVelocity(sprite, -4, 0, 0, 0);
                                break;
                            case 2:
                                setVelocity(sprite, 4, 0, 0, 0);
                                break;
                            case 4:
                                setVelocity(sprite, 0, -2, 0, 0);
                                break;
                            case 5:
                                setVelocity(sprite, -4, -2, 0, 0);
                                break;
                            case 6:
                                setVelocity(sprite, 4, -2, 0, 0);
                                break;
                            case 8:
                                setVelocity(sprite, 0, 2, 0, 0);
                                break;
                            case 9:
                                setVelocity(sprite, -4, 2, 0, 0);
                                break;
                            case 10:
                                setVelocity(sprite, 4, 2, 0, 0);
                                break;
                            default:
                                break;
                        }
                        setAction(sprite, 1, sprite.getDirection(), false);
                        break stateSwitch;
                    case 4:
                    case 5:
                        if (sprite.moveTargetX > sprite.posX) {
                            sprite.setDirection(2);
                            sprite.velocityX = 4;
                        } else {
                            sprite.setDirection(1);
                            sprite.velocityX = -4;
                        }
                        if (sprite.moveTargetZ > sprite.posZ) {
                            sprite.setDirection(sprite.getDirection() | 8);
                            sprite.velocityZ = 2;
                        } else {
                            sprite.setDirection(sprite.getDirection() | 4);
                            sprite.velocityZ = -2;
                        }
                        if (sprite.stateCode == 5) {
                            sprite.velocityX <<= 1;
                            setAction(sprite, 2, sprite.getDirection(), true);
                            break stateSwitch;
                        }
                        setAction(sprite, 1, sprite.getDirection(), true);
                        break stateSwitch;
                    case 6:
                        setAction(sprite, 1, sprite.getDirection(), true);
                        break stateSwitch;
                    case 8:
                        setAction(sprite, 26, sprite.getDirection(), true);
                        break stateSwitch;
                    case 9:
                        setAction(sprite, 27, sprite.getDirection(), true);
                        break stateSwitch;
                    case 16:
                        if (!applyDamage(sprite, attacker)) {
                            setAction(sprite, 14, sprite.getDirection(), true);
                            placeHudSprite(sprite, true);
                        }
                        break stateSwitch;
                    case 18:
                        setAction(sprite, 31, sprite.getDirection(), true);
                        break stateSwitch;
                    case 19:
                        setAction(sprite, 30, sprite.getDirection(), true);
                        break stateSwitch;
                    case 512:
                        setAction(sprite, 4, sprite.getDirection(), true);
                        break stateSwitch;
                    case 517:
                        setAction(sprite, 19, sprite.getDirection(), true);
                        break stateSwitch;
                    case 518:
                        setAction(sprite, 22, sprite.getDirection(), true);
                        // Only kind 13 gets a speed here. Modes 2, 6 and 10 (bit 2 set with no
                        // Z bit, bit 4 or bit 8) go +10, and every other mode goes -10.
                        if (sprite.kind == 13) {
                            sprite.velocityX = sprite.getDirection() != 2 && sprite.getDirection() != 6
                                    && sprite.getDirection() != 10 ? -10 : 10;
                        }
                        break stateSwitch;
                    case 519:
                        setAction(sprite, 24, sprite.getDirection(), true);
                        // Same rule as code 518, but for kind 12.
                        if (sprite.kind == 12) {
                            sprite.velocityX = sprite.getDirection() != 2 && sprite.getDirection() != 6
                                    && sprite.getDirection() != 10 ? -10 : 10;
                        }
                        break stateSwitch;
                    case 520:
                        setAction(sprite, 18, sprite.getDirection(), true);
                        break stateSwitch;
                    case 521:
                        if (sprite.kind != 11 && sprite.kind != 13 && sprite.kind != 14
                                && sprite.kind != 15 && sprite.kind != 16 && sprite.kind != 12) {
                            setAction(sprite, 19, sprite.getDirection(), true);
                            break stateSwitch;
                        }
                        setAction(sprite, 21, sprite.getDirection(), true);
                        break stateSwitch;
                    case 528:
                        setAction(sprite, 25, sprite.getDirection(), true);
                        break stateSwitch;
                    case 531:
                        setAction(sprite, 2, sprite.getDirection(), true);
                        break stateSwitch;
                    case 533: {
                        // Same target set-up as the kind 2 table, but moving at -12, and cell
                        // (2, 1) is marked.
                        int[] pair = cellCenter(38, 8);
                        sprite.moveTargetX = pair[0];
                        sprite.moveTargetZ = pair[1];
                        sprite.velocityX = -12;
                        sprite.setDirection(1);
                        setAction(sprite, 2, sprite.getDirection(), true);
                        startShake(2, 1);
                        break stateSwitch;
                    }
                    case 534:
                        // Forced knock to the left: mode 1, velocityX -9, a -13 launch under
                        // accelY 3, and posZ snapped from cellCenter. The action is set with
                        // a literal mode of 1.
                        sprite.setDirection(1);
                        sprite.velocityZ = 0;
                        sprite.accelY = 3;
                        sprite.posZ = cellCenter(sprite.posX, 15)[1];
                        sprite.velocityY = -13;
                        sprite.velocityX = -9;
                        setAction(sprite, 1, 1, true);
                        break stateSwitch;
                    case 545:
                        sprite.velocityX = 0;
                        startShake(2, 2);
                        setAction(sprite, 20, sprite.getDirection(), true);
                        break stateSwitch;
                    case 546:
                        // kind 11 and 16 charge at ±10 by facing and mark cell (2, 1).
                        // kind 13 stops and is launched with zero speed. Others only get
                        // action 23.
                        if (sprite.kind != 11 && sprite.kind != 16) {
                            if (sprite.kind == 13) {
                                sprite.velocityY = 0;
                                sprite.velocityX = 0;
                                setVelocity(sprite, sprite.velocityX, 0, 0, 0);
                            }
                        } else {
                            sprite.velocityX = sprite.getDirection() != 2 && sprite.getDirection() != 6
                                    && sprite.getDirection() != 10 ? -10 : 10;
                            setVelocity(sprite, sprite.velocityX, 0, 0, 0);
                            startShake(2, 1);
                        }
                        setAction(sprite, 23, sprite.getDirection(), true);
                        break stateSwitch;
                    case 768:
                        // Needs a non-null attacker, with the same facing rule as the kind 2
                        // table.
                        if (attacker.kind == 0 && (attacker.getDirection() & 2) != 0) {
                            sprite.setDirection(1);
                        } else {
                            sprite.setDirection(2);
                        }
                        if (!applyDamage(sprite, attacker)) {
                            applyKnockback(attacker, sprite);
                            setAction(sprite, 7, sprite.getDirection(), true);
                            placeHudSprite(sprite, false);
                        }
                        break stateSwitch;
                    case 769:
                        // Facing and damage come from the player, not the attacker, so this code
                        // works with a null attacker.
                        if ((player.getDirection() & 2) != 0) {
                            sprite.setDirection(1);
                        } else {
                            sprite.setDirection(2);
                        }
                        if (!applyDamage(sprite, player)) {
                            applyKnockback(player, sprite);
                            moveActor(sprite);
                            setAction(sprite, 6, sprite.getDirection(), true);
                            placeHudSprite(sprite, true);
                        }
                        break stateSwitch;
                    case 770:
                    case 771:
                        // Same attacker and complement handling as codes 770 and 771 in the
                        // kind 2 table. Only the action numbers differ.
                        if (attacker != null) {
                            sprite.setDirection(attacker.getDirection());
                            if (applyDamage(sprite, attacker)) {
                                break stateSwitch;
                            }
                            placeHudSprite(sprite, false);
                        } else {
                            sprite.setDirection(~sprite.getDirection());
                        }
                        sprite.velocityZ = 0;
                        sprite.accelY = 3;
                        sprite.velocityY = -13;
                        if ((sprite.getDirection() & 2) != 0) {
                            sprite.setDirection(1);
                            sprite.velocityX = 8;
                        } else if ((sprite.getDirection() & 1) != 0) {
                            sprite.setDirection(2);
                            sprite.velocityX = -8;
                        }
                        if (isBlockedTile(firstHitTile(sprite.posX, sprite.posX + sprite.velocityX, sprite.posZ, sprite.posZ
                                + sprite.velocityZ)) || isBlockedTile(tileFlagsAt(sprite.posX, sprite.posZ))) {
                            sprite.velocityX = 0;
                        }
                        if (code == 771) {
                            setAction(sprite, 9, sprite.getDirection(), true);
                            break stateSwitch;
                        }
                        setAction(sprite, 8, sprite.getDirection(), true);
                        break stateSwitch;
                    case 772:
                        sprite.accelY = 3;
                        sprite.velocityY = -6;
                        if (sprite.velocityX > 0) {
                            sprite.velocityX = 4;
                        } else {
                            sprite.velocityX = -4;
                        }
                        if (isBlockedTile(firstHitTile(sprite.posX, sprite.posX + sprite.velocityX, sprite.posZ, sprite.posZ
                                + sprite.velocityZ))) {
                            sprite.velocityX = 0;
                        }
                        setAction(sprite, 15, sprite.getDirection(), true);
                        break stateSwitch;
                    case 1536:
                        sprite.velocityX = 0;
                        sprite.velocityZ = 0;
                        sprite.posY = player.posY - 6;
                        sprite.posZ = player.posZ;
                        if ((player.getDirection() & 2) != 0) {
                            sprite.setDirection(1);
                            sprite.posX = player.posX + (sprite.width >> 1);
                        } else {
                            sprite.setDirection(2);
                            sprite.posX = player.posX - (sprite.width >> 1);
                        }
                        setAction(sprite, 10, sprite.getDirection(), true);
                        break stateSwitch;
                    case 1537:
                        if ((player.getDirection() & 2) != 0) {
                            sprite.setDirection(2);
                            sprite.velocityX = 4;
                        } else {
                            sprite.setDirection(1);
                            sprite.velocityX = -4;
                        }
                        sprite.posX = player.posX;
                        sprite.posY -= 12;
                        if (isBlockedTile(firstHitTile(sprite.posX, sprite.posX + sprite.velocityX, sprite.posZ, sprite.posZ
                                + sprite.velocityZ))) {
                            sprite.velocityX = 0;
                        }
                        setAction(sprite, 12, sprite.getDirection(), true);
                        break stateSwitch;
                    case 1538:
                        sprite.accelY = 6;
                        sprite.velocityY = -10;
                        if ((player.getDirection() & 2) != 0) {
                            sprite.velocityX = 14;
                        } else {
                            sprite.velocityX = -14;
                        }
                        if (!applyDamage(sprite, attacker)) {
                            setAction(sprite, 13, sprite.getDirection(), true);
                        }
                        break stateSwitch;
                    case 1539:
                        startShake(5, 1);
                        sprite.accelY = 3;
                        sprite.velocityY = -6;
                        if ((sprite.getDirection() & 2) != 0) {
                            sprite.velocityX = 4;
                        } else {
                            sprite.velocityX = -4;
                        }
                        if (isBlockedTile(firstHitTile(sprite.posX, sprite.posX + sprite.velocityX, sprite.posZ, sprite.posZ
                                + sprite.velocityZ))) {
                            sprite.velocityX = 0;
                        }
                        setAction(sprite, 15, sprite.getDirection(), true);
                        break stateSwitch;
                    case 1542:
                        setAction(sprite, 11, sprite.getDirection(), true);
                        placeHudSprite(sprite, false);
                        // Damage is dealt only while grabHitCount is below 3. The action and HUD sprite
                        // always apply.
                        if (grabHitCount < 3) {
                            applyDamage(sprite, attacker);
                        }
                        break stateSwitch;
                    case 1792:
                        setAction(sprite, 15, sprite.getDirection(), true);
                        break stateSwitch;
                    case 2048:
                        // Enemy end uses its own flag and a 40-tick countdown, separate from the
                        // 50-tick one used for the player kinds.
                        flashTicks = 40;
                        flashing = true;
                        setAction(sprite, 16, sprite.getDirection(), true);
                        break stateSwitch;
                    case 3840:
                        if (sprite.dropKinds != null) {
                            for (int index = 0; index < sprite.dropKinds.length; index++) {
                                spawnEffect(sprite, sprite.dropKinds[index]);
                            }
                        }
                        setAction(sprite, 17, sprite.getDirection(), true);
                        break stateSwitch;
                    case 3842:
                        setAction(sprite, 33, sprite.getDirection(), true);
                        break;
                    case 3843:
                        break;
                    default:
                        break stateSwitch;
                }
                // Codes 3842 and 3843 both end in action 34
                setAction(sprite, 34, sprite.getDirection(), true);
                break;
            case 20:
            case 24:
                switch (code) {
                    case 1:
                        setAction(sprite, 1, sprite.getDirection(), true);
                        placeHudSprite(sprite, true);
                        // The 20 is taken only while health is positive, so health can end below
                        // zero: 10 becomes -10.
                        if (sprite.health > 0) {
                            sprite.health -= 20;
                        }
                        break;
                    case 3840:
                        setAction(sprite, 2, sprite.getDirection(), true);
                        break;
                    default:
                        break;
                }
                break;
            case 25:
                switch (code) {
                    case 256:
                        // Launches left with a random vertical part, and pushes posZ back by 32
                        // plus randomRange(2, 8) before animation 258 is set.
                        setVelocity(sprite, -8, 0, -randomRange(5, 8), 3);
                        sprite.posZ += randomRange(2, 8) + 32;
                        setAction(sprite, 1, sprite.getDirection(), true);
                        setAnimation(sprite, (short) 258);
                        break;
                    case 258:
                        // Moves on to state 529 only once actionEnded is set. Otherwise the sprite
                        // stays in 258.
                        if (sprite.actionEnded) {
                            setAnimation(sprite, (short) 529);
                        }
                        break;
                    case 259:
                        setAction(sprite, 2, sprite.getDirection(), true);
                        break;
                    case 529:
                        // Landing state: all motion stops and the idle action is set.
                        sprite.velocityX = 0;
                        sprite.accelY = 0;
                        sprite.velocityY = 0;
                        sprite.velocityZ = 0;
                        setAction(sprite, 0, sprite.getDirection(), true);
                        break;
                    case 3840:
                        setAction(sprite, 3, sprite.getDirection(), true);
                        break;
                    default:
                        break;
                }
                break;
            case 30:
            case 31:
            case 32:
                // These kinds take the code alone. The attacker is not passed on.
                applyCommand(sprite, code);
                break;
            case 48:
                // Codes 0 to 4 map straight to the action with the same number. Any other code
                // only records the state.
                switch (code) {
                    case 0:
                        setAction(sprite, 0, sprite.getDirection(), true);
                        break;
                    case 1:
                        setAction(sprite, 1, sprite.getDirection(), true);
                        break;
                    case 2:
                        setAction(sprite, 2, sprite.getDirection(), true);
                        break;
                    case 3:
                        setAction(sprite, 3, sprite.getDirection(), true);
                        break;
                    case 4:
                        setAction(sprite, 4, sprite.getDirection(), true);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    public static Image[] tileImages;
    public static int mapPixelWidth;    //Chiều rộng bản đồ(Pixel)
    public static int mapHeight;    //Chiều cao bản đồ(Pixel)
    public static Image backBuffer;

    public static boolean gameOver = false;

    public static final int lineHeight;
    static StringBuffer logBuffer;
    public static int animStep;
    public static byte barSlideStep;
    public static final int backWidth;     //Chiều rộng bộ đệm
    public static final int backHeight;
    public static String[] cacheKeys;

    public boolean fadeRunning;
    public int playerState;
    byte animTick;
    public int lastKey;
    public boolean cinematic;
    boolean keepExtraImages;
    public byte[][] tileMap;
    public int cameraOffset;
    public byte fadeDirection;
    Image[] extraImages;
    public int shakeOffsetX;
    public Player music;
    public int messageTimer;
    Sprite comboBar;   // Thanh tổng Combo
    Sprite idleHintSprite;
    public short bonus;
    public byte fadeMode;
    public boolean battleOver;
    public byte direction;

    /**
     * Resets per-scene state, then reads "/<script>.bin" and loads "<alias>_<n>.png" per
     * background layer. References are nulled before System.gc so old maps and buffers can be
     * reclaimed before new ones are allocated.
     */
    private void loadScene(String script, String alias) {
        clearCache();

        if (!keepExtraImages) {
            extraImages = null;
        }

        removeTriggerById(-1);
        target = null;
        targetIndex = 0;

        grabHitCount = 0;
        playerState = 0;

        personCount = 0;

        leaveScene(-2);
        lastKey = 0;
        cameraOffset = 0;
        boundsClamped = false;

        backBuffer = null;
        backGraphics = null;

        bgLayers = null; //背景
        tileMap = null; //地図
        if (layers != null) {
            layers.clear();
        }
        layers = null;

        cameraFollow = null;
        cameraTargetX = 0;
        cameraTargetY = 0;

        cameraSpeedX = 0;
        cameraSpeedY = 0;
        cameraAccelX = 0;
        cameraAccelY = 0;

        viewX = 0;
        viewY = 0;
        tileEndY = 0;
        tileEndX = 0;
        tileStartY = 0;
        tileStartX = 0;

        cinematic = false;

        pendingText = null;
        spawnCount = 0;
        selectedIndex = -1;

        chapter = 0;
        clearInput();
        resetDoubleTap();
        stopShake();
        bonus = 0;

        fadeMode = 0;
        fadeDirection = 0;
        fadeRunning = false;

        System.gc();
        barSlideStep = 0;

        // The player exists before the map is read, so its position is registered below even if
        // reading fails.
        player = createSpriteDefault(0, 1, 10, "玩家");

        try {
            DataInputStream stream = openResource("/" + script + ".bin");
            // Header: layer count, rows and cols as unsigned shorts, then two unsigned bytes used
            // as cell width (cellWidth) and cell height (cellHeight).
            layerCount = stream.readUnsignedByte();
            System.out.println("layer = " + script + "=" + layerCount);
            int rows = stream.readUnsignedShort();
            int cols = stream.readUnsignedShort();
            cellWidth = stream.readUnsignedByte();
            cellHeight = stream.readUnsignedByte();
            // 40 cols of 16-pixel cells give a map 640 pixels wide.
            mapPixelWidth = cellWidth * cols;
            mapHeight = cellHeight * rows;
            // Only layerCount - 1 grids are kept.
            layers = new ObjectList(layerCount - 1);

            int row;
            int col;
            for (row = 0; row < layerCount - 1; ++row) {
                layers.add(new short[rows][cols]);
            }

            for (row = 0; row < rows; ++row) {
                for (col = 0; col < cols; ++col) {
                    ((short[][]) layers.get(0))[row][col] = stream.readShort();
                }
            }

            // Later grids repeat a size header that is ignored, so they must match the first
            // grid's rows and cols.
            for (int layer = 1; layer < layerCount - 1; ++layer) {
                // レイヤーごとのヘッダは読み飛ばす
                stream.readUnsignedShort();
                stream.readUnsignedShort();
                stream.readUnsignedByte();
                stream.readUnsignedByte();
                for (row = 0; row < rows; ++row) {
                    for (col = 0; col < cols; ++col) {
                        ((short[][]) layers.get(layer))[row][col] = stream.readShort();
                    }
                }
            }

            // Followed by a byte grid with its own size and cell size, kept in tileMap.
            int tileRows = stream.readUnsignedShort();
            if (tileRows != -1) {
                int tileCols = stream.readUnsignedShort();
                tileWidth = stream.readUnsignedByte();
                tileHeight = stream.readUnsignedByte();
                tileMap = new byte[tileRows][tileCols];

                for (row = 0; row < tileRows; ++row) {
                    for (col = 0; col < tileCols; ++col) {
                        tileMap[row][col] = stream.readByte();
                    }
                }
            }

            closeStream(stream);
        } catch (Exception e) {
            logError(e, "Lscene");
        }

        // The prefix picks the area and the boss portrait files in cacheKeys slots 41 and 35.
        // "teach" and unknown prefixes leave areaId from the previous scene.
        if (script.startsWith("dock")) {
            cacheKeys[41] = "bosshead_0.png";
            cacheKeys[35] = "bossface_0.png";
            areaId = 0;

        } else if (script.startsWith("smalltown")) {
            areaId = 1;
            // Only smalltown loads extra images; other scenes keep earlier ones only when
            // keepExtraImages is set.
            extraImages = new Image[2];
            for (int index = 0; index < extraImages.length; ++index) {
                extraImages[index] = loadImage("smalltown_add" + index + ".png");
            }
            cacheKeys[41] = "bosshead_1.png";
            cacheKeys[35] = "bossface_1.png";

        } else if (script.startsWith("jinjiao")) {

            areaId = 2;
            cacheKeys[41] = "bosshead_2.png";
            cacheKeys[35] = "bossface_2.png";

        } else if (script.startsWith("city")) {

            areaId = 3;
            cacheKeys[41] = "bosshead_3.png";
            cacheKeys[35] = "bossface_3.png";
        } else if (script.startsWith("yewai")) {

            areaId = 4;

            if (maleHero) {
                cacheKeys[41] = "bosshead_2.png";
                cacheKeys[35] = "bossface_2.png";
            } else {
                cacheKeys[41] = "bosshead_3.png";
                cacheKeys[35] = "bossface_3.png";
            }

        } else if (script.startsWith("gong")) {

            areaId = 5;
            cacheKeys[41] = "bosshead_3.png";
            cacheKeys[35] = "bossface_3.png";

        } else if (script.startsWith("dadian")) {

            areaId = 6;
            cacheKeys[41] = "bosshead_4.png";
            cacheKeys[35] = "bossface_4.png";

        } else if (script.startsWith("house")) {

            areaId = 7;
            cacheKeys[41] = "bosshead_5.png";
            cacheKeys[35] = "bossface_5.png";

        } else if (script.startsWith("teach")) {
            cacheKeys[41] = "bosshead_2.png";
            cacheKeys[35] = "bossface_2.png";

        }

        // layerCount must be at least 1 here; 0 gives a negative array size.
        bgLayers = new Image[layerCount - 1];
        tilesetColumns = new int[layerCount - 1];
        int layer;
        if (script.startsWith("teach")) {
            for (layer = 0; layer < layerCount - 1; ++layer) {
                bgLayers[layer] = loadImage(alias + "_" + layer + ".png");
                // Width in 16-pixel units; a 320-pixel image gives 20.
                tilesetColumns[layer] = (bgLayers[layer]).getWidth() >> 4;
            }
        } else {
            for (layer = 0; layer < layerCount - 1; ++layer) {
                bgLayers[layer] = loadImage(alias + "_" + layer + ".png");
                tilesetColumns[layer] = (bgLayers[layer]).getWidth() >> 4;
            }
        }

        backBuffer = Image.createImage(backWidth, backHeight);
        backGraphics = backBuffer.getGraphics();
        // viewX and viewY were zeroed above, so mx and mz are registered as "0".
        registerKey("px", String.valueOf(player.posX));
        registerKey("pz", String.valueOf(player.posZ));
        registerKey("mx", String.valueOf(viewX));
        registerKey("mz", String.valueOf(viewY));
        // The w and m head images swap between slots 19, 32 and 92 depending on maleHero and teach
        // scenes.
        if (!maleHero && !script.startsWith("teach")) {
            cacheKeys[19] = "hp_head_w.png";
            cacheKeys[32] = "phead_w.png";
            cacheKeys[92] = "phead_m.png";

        } else {
            cacheKeys[19] = "hp_head_m.png";
            cacheKeys[32] = "phead_m.png";
            cacheKeys[92] = "phead_w.png";
        }

        loadResources(new int[]{27, 28, 19, 3, 32, 33, 119});

        // comboBar is recreated per scene; idleHintSprite is created once and kept across scenes.
        comboBar = createSprite(23, 4, 7, 0, "连击");

        // Starts hidden; actionEnded makes drawPlayerHud place it when a combo shows.
        comboBar.hidden = true;
        comboBar.actionEnded = true;

        if (idleHintSprite == null) {
            idleHintSprite = createSprite(47, 4, 7, 0, "ggg");
        }

        messageTimer = 0;
        setViewport(0, 0, 0, 0, true);
    }

    private void setAnimation(Sprite sprite, short animationId) {
        changeState(sprite, null, animationId);
    }

    /**
     * Puts the overlay above the sprite: at its top edge when centered, else half its height plus
     * 30 up; posY 200, height 80 gives 120 or 130.
     */
    private void placeHudSprite(Sprite source, boolean centered) {
        source.overlaySprite.hidden = false;
        if (centered) {
            source.overlaySprite.posY = source.posY - source.height;
        } else {
            source.overlaySprite.posY = source.posY - (source.height >> 1) - 30;
        }
        setAction(source.overlaySprite, 1, source.getDirection(), true);
    }

    private static void closeStream(DataInputStream stream) {
        try {
            stream.close();
            System.gc();
        } catch (Exception e) {
        }
    }

    private static void logError(Exception e, String message) {
        e.printStackTrace();
        System.out.println("!-------------\n" + message);
        System.out.println(message);
        System.out.println("--------------");
        logBuffer.append("[" + message + "]^" + e.toString() + "^");
    }

    // Xoá trigger theo tên; không có tên thì xoá theo chỉ số
    private void removeTrigger(String name, int index) {
        if (name != null && name.length() != 0) {
            // Triggers are String[] with the name first; only the last added match is removed, and
            // with no match the index is ignored.
            for (int i = triggerList.size() - 1; i >= 0; i--) {
                if (((String[]) triggerList.get(i))[0].equals(name)) {
                    triggerList.removeAt(i);
                    return;
                }
            }
            return;
        }
        removeTriggerById(index);
    }

    /**
     * One pair moves 7 pixels apart per two steps (9 on the last), then the other pair moves back
     * in; animStep stops at 20, so the last pair holds at 205 and 265.
     */
    private void drawIntro(Graphics canvas) {
        canvas.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        if (animStep >= 0 && animStep < 2) {
            canvas.drawImage(getImage(133), 265, 265, Graphics.BOTTOM | Graphics.HCENTER);
            canvas.drawImage(getImage(109), 205, 265, Graphics.BOTTOM | Graphics.HCENTER);
        } else if (animStep > 1 && animStep < 4) {
            canvas.drawImage(getImage(133), 272, 265, Graphics.BOTTOM | Graphics.HCENTER);
            canvas.drawImage(getImage(109), 198, 265, Graphics.BOTTOM | Graphics.HCENTER);
        } else if (animStep > 3 && animStep < 6) {
            canvas.drawImage(getImage(133), 279, 265, Graphics.BOTTOM | Graphics.HCENTER);
            canvas.drawImage(getImage(109), 191, 265, Graphics.BOTTOM | Graphics.HCENTER);
        } else if (animStep > 5 && animStep < 8) {
            canvas.drawImage(getImage(133), 286, 265, Graphics.BOTTOM | Graphics.HCENTER);
            canvas.drawImage(getImage(109), 184, 265, Graphics.BOTTOM | Graphics.HCENTER);
        } else if (animStep > 7 && animStep < 10) {
            canvas.drawImage(getImage(133), 295, 265, Graphics.BOTTOM | Graphics.HCENTER);
            canvas.drawImage(getImage(109), 175, 265, Graphics.BOTTOM | Graphics.HCENTER);
        } else if (animStep > 9 && animStep < 12) {
            canvas.drawImage(getImage(131), 175, 265, Graphics.BOTTOM | Graphics.HCENTER);
            canvas.drawImage(getImage(132), 295, 265, Graphics.BOTTOM | Graphics.HCENTER);

        } else if (animStep > 11 && animStep < 14) {
            canvas.drawImage(getImage(131), 184, 265, Graphics.BOTTOM | Graphics.HCENTER);
            canvas.drawImage(getImage(132), 286, 265, Graphics.BOTTOM | Graphics.HCENTER);
        } else if (animStep > 13 && animStep < 16) {
            canvas.drawImage(getImage(131), 191, 265, Graphics.BOTTOM | Graphics.HCENTER);
            canvas.drawImage(getImage(132), 279, 265, Graphics.BOTTOM | Graphics.HCENTER);
        } else if (animStep > 15 && animStep < 18) {
            canvas.drawImage(getImage(131), 198, 265, Graphics.BOTTOM | Graphics.HCENTER);
            canvas.drawImage(getImage(132), 272, 265, Graphics.BOTTOM | Graphics.HCENTER);
        } else if (animStep > 17 && animStep < 22) {
            canvas.drawImage(getImage(131), 205, 265, Graphics.BOTTOM | Graphics.HCENTER);
            canvas.drawImage(getImage(132), 265, 265, Graphics.BOTTOM | Graphics.HCENTER);
        }

        if (animStep < 20) {
            animStep += 1;
        }

    }

    private static void fillScreen(Graphics canvas, int color) {
        canvas.setColor(color);
        canvas.fillRect(0, 0, SCREEN_WIDTH, 340);
    }

    /**
     * Clips to the target box and shifts the whole buffer so (srcX, srcY) lands at the offset plus
     * shakeOffsetX/shakeOffsetY. The clip is left set.
     */
    private void drawBackBuffer(Graphics canvas, int srcX, int srcY, int width, int height, int offsetX, int offsetY) {
        if (canvas != null) {
            int x = shakeOffsetX + offsetX;
            int y = shakeOffsetY + offsetY;

            canvas.setColor(BLACK_COLOR);
            canvas.setClip(x, y, width, height);
            canvas.drawImage(backBuffer, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Cell width is half the image; cell 0 sits 1 pixel from the left edge, cell 1 1 pixel from
     * the right, both 2 pixels above the bottom. Unlisted values draw nothing.
     */
    private static void drawCorners(Graphics canvas, int corner, Image image) {
        int halfWidth = image.getWidth() >> 1;
        int height = image.getHeight();
        int xRight = SCREEN_WIDTH - halfWidth - 1;
        int yBottom = SCREEN_HEIGHT - height - 2;
        switch (corner) {
            case 0:
            case 1:
                drawFrameCell(0, image, 1, yBottom, 0, canvas, halfWidth, height);
                break;
            case 2:
                drawFrameCell(1, image, xRight, yBottom, 0, canvas, halfWidth, height);
                break;
            case 3:
                drawFrameCell(0, image, 1, yBottom, 0, canvas, halfWidth, height);
                drawFrameCell(1, image, xRight, yBottom, 0, canvas, halfWidth, height);
                break;
            case 4:
                drawFrameCell(0, image, 1, yBottom, 0, canvas, halfWidth, height);
                break;
            case 8:
                drawFrameCell(1, image, xRight, yBottom, 0, canvas, halfWidth, height);
                break;
            case 9:
                drawFrameCell(0, image, 1, yBottom, 0, canvas, halfWidth, height);
                drawFrameCell(1, image, xRight, yBottom, 0, canvas, halfWidth, height);
                break;
            case 12:
                drawFrameCell(0, image, 1, yBottom, 0, canvas, halfWidth, height);
                drawFrameCell(1, image, xRight, yBottom, 0, canvas, halfWidth, height);
                break;
            default:
                return;
        }
    }

    /**
     * Sprite id 0 gets the player HUD; other valid ids get an enemy bar right-aligned at rightX.
     * maxHealth and maxPower act as maxima and must be non-zero.
     */
    private void drawPlayerHud(Graphics surface, Sprite sprite, int rightX) {
        if (sprite.kind == 0) {
            surface.drawImage(getImage(28), 0, 18, 0);
            surface.drawImage(getImage(19), 10, 28, 0);
            // HP bar scales to 98 pixels; health 50 of 100 clips to 49.
            surface.setClip(79 - 43, 31, sprite.health * 98 / sprite.maxHealth, 19);//HP
            surface.drawImage(getImage(27), 79 - 43, 31, 0);
            surface.setClip(40, 38, sprite.power * 90 / sprite.maxPower, 17); //SP
            // At full SP the bar blinks, hidden on every third tick of animTick.
            if (sprite.power < sprite.maxPower) {
                surface.drawImage(getImage(122), 40, 40, 0);
            } else {
                if (++animTick % 3 != 0) {
                    surface.drawImage(getImage(122), 40, 40, 0);
                }
            }

            count = sprite.power * 90 / sprite.maxPower;
            surface.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            if (sprite.comboCount >= 3) { //連続撃破
                int stringWidth;
                // The label follows the digits: 37 pixels for one digit, else one glyph width
                // more; a 200-pixel digit strip gives 57.
                if (sprite.comboCount < 10) {
                    stringWidth = 2;
                } else {
                    stringWidth = ((getImage(45)).getWidth() / 10) + 2;
                }
                // Placed again whenever actionEnded is set, which drawSpriteFrame does when the combo
                // animation finishes a loop.
                if (comboBar.actionEnded) {
                    comboBar.hidden = false;
                    setAction(comboBar, 0, comboBar.getDirection(), true);
                }

                drawDigits(surface, "" + sprite.comboCount, getImage(45), 2, 90);

                stringWidth += 35;
                surface.drawImage(getImage(48), stringWidth, 90, 0);
            }
        } else if (isPersonId(sprite.kind)) {
            surface.drawImage(getImage(30), rightX, 18, Graphics.TOP | Graphics.RIGHT);
            // The 51-pixel bar spans rightX - 82 to rightX - 31 and shrinks from the left; health
            // 40 of 100 clips from rightX - 52, 20 wide.
            surface.setClip(rightX - 82 + ((sprite.maxHealth - sprite.health) * 51 / sprite.maxHealth), 38, sprite.health * 51 / sprite.maxHealth, 5);
            surface.drawImage(getImage(29), rightX - 31, 38, Graphics.TOP | Graphics.RIGHT);
        }
    }

    private void drawSpriteFrame(Graphics surface, Sprite character, int column, int animX, boolean mirrored) {
        // hidden sprites are neither drawn nor animated.
        if (character.hidden) {
            return;
        }
        int[] segments = character.resourceSlots;

        int subcount;
        int frameID = character.fixedFrame != -1 ? character.fixedFrame : character.animState[0];

        TileData vector = lookupAction(segments);

        short[] frames = vector.frameParts[frameID];
        short[] virtualOffsets = vector.imageClips;

        int src;
        int count1 = frames.length;
        // Each part of a frame takes four shorts: index into the imageClips table, flag bits, x
        // offset and y offset.
        for (subcount = 0; subcount < count1; subcount += 4) {
            src = frames[subcount] & 65535;
            // The imageClips table holds five shorts per entry: slot in resourceSlots (which gives the
            // cache index), then source x, y, width and height.
            src *= 5;

            int attachId = frames[subcount + 1] & 255;

            int mainId = segments[virtualOffsets[src]];

            short mainX = virtualOffsets[src + 1];
            short mainY = virtualOffsets[src + 2];
            short mainW = virtualOffsets[src + 3];
            short mainH = virtualOffsets[src + 4];

            // bit 0: lật ngang, bit 1: lật dọc
            boolean flipX = mirrored ^ (attachId & 1) != 0;
            int flipY = (attachId & 2) != 0 ? 1 : 0;

            // When mirrored, part x offsets are subtracted from column instead of added.
            int imgX = mirrored ? column - frames[subcount + 2] : frames[subcount + 2] + column;
            int imgY = animX + frames[subcount + 3];

            // A flipped part is moved back by its width or height so it covers the same box; dx
            // 10, width 24, column 100 mirrored gives 90 - 24 = 66.
            imgX -= (flipX ? mainW : 0);
            imgY -= (flipY != 0 ? mainH : 0);
            // 0 none, 1 horizontal, 2 vertical, 3 both; drawRegionSafe turns this into a Sprite
            // transform.
            int flipMode = !flipX && flipY == 0 ? 0
                    : (flipX && flipY == 0) ? 1
                    : (!flipX && flipY != 0) ? 2
                    : 3;

            drawRegionSafe(surface, (Image) cache[mainId], mainX, mainY, mainW, mainH, flipMode, imgX, imgY, 0);
        }

        // A sprite showing a fixed frame (fixedFrame) or frozen by animFrozen does not advance
        // its animation.
        if (character.fixedFrame != -1 || character.animFrozen) {
            return;
        }

        boolean wrapped = false;
        TileData currentVector = lookupAction(character.resourceSlots);

        // animState holds current frame, action, step within the action, and ticks spent on
        // that step.
        character.animState[3] += 1;

        // Step durations sit at odd indexes of actionSteps[action]; step 2 reads index 5.
        if (character.animState[3] >= currentVector.actionSteps[character.animState[1]][(character.animState[2] << 1) + 1]) {
            character.animState[2] += 1;

            // stepCounts holds the step count per action; past the last step it loops to loopStep,
            // or to step 0 when loopStep is -1.
            if (character.animState[2] > currentVector.stepCounts[character.animState[1]] - 1) {
                character.animState[2] = character.loopStep != -1 ? character.loopStep : 0;
                wrapped = true;
            }

            character.animState[0] = frameAt(currentVector, character.animState[1], character.animState[2]);
            character.animState[3] = 0;
        }

        // actionEnded is true only on the draw where the action wrapped, false on every other
        // advancing draw.
        character.actionEnded = wrapped;
    }

    private static void drawShadowText(Graphics surface, String text, int y) {
        surface.setColor(BLACK_COLOR);
        surface.drawString(text, 240, y, Graphics.TOP | Graphics.HCENTER);
        surface.setColor(BLACK_COLOR);
        surface.drawString(text, 240, y, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Turns a Graphics anchor into offsets and draws top-left, since drawString does not accept
     * VCENTER. Height comes from lineHeight; unlisted anchors draw top-left.
     */
    private static void drawAlignedText(Graphics surface, String text, int x, int y, int anchor) {
        int stringWidth = font.stringWidth(text);
        int fontHeight = lineHeight;

        switch (anchor) {
            case 3:
                stringWidth >>= 1;
                fontHeight >>= 1;
                break;
            case 6:
                fontHeight >>= 1;
                stringWidth = 0;
                break;
            case 10:
                fontHeight >>= 1;
                break;
            case 17:
                stringWidth >>= 1;
                fontHeight = 0;
                break;
            case 24:
                fontHeight = 0;
                break;
            case 33:
                stringWidth >>= 1;
                break;
            case 36:
                stringWidth = 0;
                break;
            case 40:
                break;
            default:
                stringWidth = 0;
                fontHeight = 0;
        }

        // Width 60, lineHeight 20, VCENTER | HCENTER at (240, 160) draws at (211, 150).
        int[] offset = new int[]{-stringWidth, -fontHeight};
        surface.drawString(text, offset[0] + x + 1, offset[1] + y, 0);
    }

    private static void drawOutlinedText(Graphics surface, String text, int x, int y, int textColor, int outlineColor, int anchor) {
        // Outline colour goes at the eight neighbours, then the text on top.
        surface.setColor(outlineColor);
        surface.drawString(text, x, y, anchor);
        surface.drawString(text, x + 1, y + 1, anchor);
        surface.drawString(text, x - 1, y - 1, anchor);
        surface.drawString(text, x + 1, y - 1, anchor);
        surface.drawString(text, x - 1, y + 1, anchor);
        surface.drawString(text, x, y - 1, anchor);
        surface.drawString(text, x, y + 1, anchor);
        surface.drawString(text, x - 1, y, anchor);
        surface.drawString(text, x + 1, y, anchor);
        surface.setColor(textColor);
        surface.drawString(text, x, y, anchor);
    }

    /**
     * font is a strip of ten equal glyphs '0' to '9'; digits must hold only those characters.
     */
    private static void drawDigits(Graphics surface, String digits, Image digitStrip, int x, int y) {
        int digitHeight = digitStrip.getHeight();
        int digitWidth = digitStrip.getWidth() / 10;

        for (int i = 0; i < digits.length(); ++i) {
            int digit = digits.charAt(i) - 48;
            // Clip to the character's cell and shift the strip so the wanted glyph lands there;
            // char 1 being '7' with 10-pixel glyphs draws the strip at x - 60, putting glyph 7 at
            // x + 10.
            surface.setClip(i * digitWidth + x, y, digitWidth, digitHeight);
            surface.drawImage(digitStrip, (i - digit) * digitWidth + x, y, 0);
        }

        surface.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    /**
     * slideImage is a strip of 102x84 frames; frame n shows at x 135, centred vertically on y.
     */
    private static void drawSlideImage(Graphics surface, Image slideImage, int y, int frame) {
        surface.setClip(135, y - 42, 102, 84);
        surface.drawImage(slideImage, 135 - frame * 102, y, Graphics.VCENTER | Graphics.LEFT);
        surface.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    private static void drawMirrored(Graphics gc, Image decodedImage, int x, int y, int anchor) {
        // Transform 2 is TRANS_MIRROR, so the whole image is drawn mirrored horizontally.
        gc.drawRegion(decodedImage, 0, 0, decodedImage.getWidth(), decodedImage.getHeight(), 2, x, y, anchor);
    }

    private static void drawRegionSafe(Graphics surface, Image source, int srcX, int srcY, int width, int height, int flipMode, int x, int y, int anchor) {
        // Maps 1 to TRANS_MIRROR and 2 to TRANS_MIRROR_ROT180, a vertical flip; 0 and 3 already
        // match TRANS_NONE and TRANS_ROT180.
        int transform = flipMode == 2 ? 1
                : (flipMode == 1 ? 2 : flipMode);

        // drawRegion throws when the region lies outside the source image; such a part is skipped
        // and the rest of the frame still draws.
        try {
            surface.drawRegion(source, srcX, srcY, width, height, transform, x, y, anchor);
        } catch (Exception e) {
        }

    }

    /**
     * Sets or clears animFrozen, which stops animation in drawSpriteFrame, on valid sprites from
     * index 1; index 0 is never touched.
     */
    private void updateSpriteFlags(boolean markFlag) {
        int index;
        if (markFlag) {
            index = 1;
            while (index < this.spriteList.size()) {
                if (isPersonId(getActor(index).kind)) {
                    getActor(index).animFrozen = true;
                }
                index++;
            }
        } else {
            index = 1;
            while (index < this.spriteList.size()) {
                if (isPersonId(getActor(index).kind)) {
                    getActor(index).animFrozen = false;
                }
                index++;
            }
        }
    }

    /**
     * Stick vector set by aimSector, with y positive upward; aimSector never leaves either
     * component at 0.
     */
    public static int dirX;

    public static int dirY;

    public static int targetX;

    public static int targetY;


    static int areaHeight;

    static int radius;



    static int anchorX;

    static int anchorY;

    static int outX;

    static int outY;







    public Player killSoundPlayer;


    public int menuScroll = 0;






    public boolean pauseDrawn;




    // Replaces palette colours in the PLTE chunk of a PNG image and rewrites the chunk CRC.
    // colors holds pairs of (original RGB, replacement RGB).
    private static void recolorPng(final byte[] bytes, final int[] colors)
    {
        if (bytes == null || colors == null)
            return;
        int index = 8;
        // Chunks are walked from byte 8, just past the PNG signature; each step skips the 4-byte
        // length, the 4-byte type, the data and the 4-byte CRC. bytes must contain a PLTE chunk,
        // since the walk has no end check.
        while (!((bytes[index+4]==0x50 && bytes[index+5]==0x4C && bytes[index+6]==0x54 && bytes[index+7]==0x45)))
        {
            index += readInt32(bytes, index);
            index += 8;
            index += 4;
        }
        final int plteLength = readInt32(bytes, index);
        final int numEntries = plteLength / 3;
        final int plteStart = index + 8;
        final int plteEnd = plteStart + plteLength;
        index = plteStart;
        int e = 0;
        while (e < numEntries)
        {
            // Only the low 24 bits of each int are compared, and an odd trailing element of colors
            // is ignored. The first matching pair wins, so a replaced entry is not matched again
            // by a later pair. Example: {0xFF0000, 0x00FF00} turns every pure red entry green.
            for (int m = 0; m < colors.length >> 1; m++)
            {
                final int idx = m << 1;
                final byte fromR = (byte)((colors[idx] >> 16) & 0xFF);
                final byte fromG = (byte)((colors[idx] >> 8) & 0xFF);
                final byte fromB = (byte)(colors[idx] & 0xFF);
                final byte paletteR = bytes[index];
                final byte paletteG = bytes[index + 1];
                final byte paletteB = bytes[index + 2];
                if ((fromR == paletteR) && (fromG == paletteG) && (fromB == paletteB))
                {
                    bytes[index] = (byte)((colors[idx + 1] >> 16) & 0xFF);
                    bytes[index + 1] = (byte)((colors[idx + 1] >> 8) & 0xFF);
                    bytes[index + 2] = (byte)(colors[idx + 1] & 0xFF);
                    break;
                }
            }
            ++e;
            index += 3;
        }
        // CRC-32 covers the chunk type and the palette data
        final int crcStart = plteStart - 4;
        final int crcLength = numEntries * 3 + 4;
        // The checksum starts as all ones and is inverted at the end, as CRC-32 requires.
        int checksum = -1;
        int tableIndex = 256;
        final int[] crcTable = new int[tableIndex];
        while (tableIndex-- != 0)
        {
            int crc = tableIndex;
            int bit = 8;
            do
            {
                // -306674912 is 0xEDB88320 as a signed int, the reflected CRC-32 polynomial used
                // by PNG.
                if ((crc & 1) == 1)
                    crc = ((crc >>> 1) ^ -306674912);
                else
                    crc = (crc >>> 1);
            } while (--bit != 0);
            crcTable[tableIndex] = crc;
        }
        index = crcStart;
        do
            checksum = (checksum >>> 8) ^ crcTable[((bytes[index] ^ checksum) & 255)];
        while (++index < crcLength + crcStart);
        checksum = ~checksum;
        // The CRC is written big-endian into the 4 bytes right after the palette data.
        bytes[plteEnd] = (byte)((checksum >> 24) & 255);
        bytes[plteEnd + 1] = (byte)((checksum >> 16) & 255);
        bytes[plteEnd + 2] = (byte)((checksum >> 8) & 255);
        bytes[plteEnd + 3] = (byte)(checksum & 255);
    }

    private static void swap(final int[] array, final int i1, final int i2)
    {
        final int j = array[i1];
        array[i1] = array[i2];
        array[i2] = j;
    }

    // Sorts key ascending and applies the same permutation to value.
    private void quickSort(final int[] key, final int[] value, int lower, int upper)
    {
        int center, pivot, right, left;

        FinishedInterleavedLoop:
        do {
            // The middle element is swapped to upper and used as pivot, so already sorted input
            // still splits evenly.
            center = (lower + upper) / 2;
            swap(key, center, upper);
            swap(value, center, upper);
            pivot = key[upper];
            left = lower - 1;
            right = upper;
            do
            {
                do
                    ++left;
                while (key[left] < pivot);
                do
                {
                    // The right==0 check keeps the scan from reading below index 0 when every key
                    // on the left exceeds the pivot.
                    if (right == 0)
                        break;
                    --right;
                }
                while (key[right] > pivot);
                swap(key, left, right);
                swap(value, left, right);
            }
            while (left < right);
            // The loop's last swap happens after the pointers cross. Swapping again undoes it
            // before the pivot moves from upper into its final slot at left.
            swap(value, left, right);
            swap(key, left, right);
            swap(key, left, upper);
            swap(value, left, upper);
            // Only the left part recurses; the loop handles the right part and ends once that part
            // has at most one element.
            if (left - lower > 1) quickSort(key, value, lower, left - 1);
            if (upper - left <= 1) break FinishedInterleavedLoop;
            lower = left + 1;
        }
        while (true);
    }

    private static boolean isBasicChar(final char ch)
    {
        // Code units below 255 pass; the short cast makes units from 0x8000 upward negative, so
        // they pass too.
        return ((short) ch) < 255;
    }

    private static boolean pointInRect(final int pointX, final int pointY,
                                       final int rectLeft, final int rectTop,
                                       final int rectWidth, final int rectHeight)
    {
        // Edges are excluded, so a point exactly on a border is outside.
        return pointX > rectLeft && pointX < rectLeft + rectWidth && pointY > rectTop
               && pointY < rectTop + rectHeight;
    }

    /**
     * Tests a's box from attackBoxes against b's box from bodyBoxes, so swapping the arguments gives a
     * different test. Children, paused sprites and missing tables never collide.
     */
    private static boolean collides(Sprite a, Sprite b)
    {

        boolean intersects = false;

        if (a.hidden || b.hidden)
            return false;

        if (a.attackBoxes == null || b.bodyBoxes == null)
            return false;
        if (a.paused || b.paused)
            return false;

        // Depth tolerance is b.zHeight by default, 20 when b is sprite 24 or 25, and 14 when a's
        // id is at least 11 and its stateCode lies in 517..528. A sprite 0 with stateCode
        // 518 uses 30 instead.
        int depthTolerance = b.zHeight;

        if (b.kind == 25 || b.kind == 24)
            depthTolerance = 20;
        else if (a.kind >= 11)
            if ((a.stateCode >= 517) && (a.stateCode <= 528))
                depthTolerance = 14;

        if (Math.abs(a.posZ - b.posZ) <= (a.kind == 0 && a.stateCode == 518 ? 30 : depthTolerance))
        {
            int a_x1 = a.attackBoxAt(0) + a.posX;
            int a_y1 = a.attackBoxAt(1) + a.posY;
            int a_x2 = a.attackBoxAt(2) + a.posX;
            int a_y2 = a.attackBoxAt(3) + a.posY;

            int b_x1 = b.bodyBoxAt(0) + b.posX;
            int b_y1 = b.bodyBoxAt(1) + b.posY;
            int b_x2 = b.bodyBoxAt(2) + b.posX;
            int b_y2 = b.bodyBoxAt(3) + b.posY;

            // The ±1 shrink needs more than touching: boxes must overlap by at least 2 units on
            // each axis. Example: a spans x 0..10; b starting at x 8 hits, at x 9 it does not.
            if (b_x1 + 1 > a_x2 - 1)
            {
                intersects = false;
            }
            else if (a_x1 + 1 > b_x2 - 1)
            {
                intersects = false;
            }
            else if (b_y1 + 1 > a_y2 - 1)
            {
                intersects = false;
            }
            else if (a_y1 + 1 > b_y2 - 1)
            {
                intersects = false;
            }
            else if (a_x1 == a_x2 && a_y1 == a_y2)
            {
                intersects = false;
            }
            else if (b_x1 == b_x2 && b_y1 == b_y2)
            {
                intersects = false;
            }
            else
            {
                intersects = true;
            }
        }
        return intersects;
    }

    // Returns the first cell value along the path that differs from the start cell,
    // or the start cell's value when the whole path matches.
    private int firstHitTile(int fromX, int toX, int fromY, int toY)
    {
        int base;
        // When both coordinate sums are below 16 in magnitude, only the destination cell is
        // returned. Otherwise the rectangle between the points is scanned row by row.
        if (Math.abs(fromX + toX) >= 16 || Math.abs(fromY + toY) >= 16)
        {
            base = tileFlagsAt(fromX, fromY);
            int step;
            // One step sign serves both axes: +1 only when neither coordinate decreases. If the
            // axes move in opposite directions, the inner loop's condition fails at once and base
            // is returned.
            if (fromX <= toX && fromY <= toY)
                step = 1;
            else
                step = -1;
            for (; step == 1 ? fromY <= toY : fromY >= toY; fromY += step)
            {
                for (int x = fromX; step == 1 ? x <= toX : x >= toX; x += step)
                {
                    int type = tileFlagsAt(x, fromY);
                    if (base != type)
                        return type;
                }
            }
            return base;
        }
        return tileFlagsAt(toX, toY);
    }

    private Sprite findBlockingSprite(final Sprite entity, final int movementX, final int movementZ)
    {
        // The entity is shifted temporarily to test the move; movementY moves posZ. Every exit
        // restores the original position.
        entity.posX += movementX;
        entity.posZ += movementZ;
        for (int i = 0; i < spriteList.size(); i++)
        {
            final Sprite hitEntity = getActor(i);
            if (hitEntity == entity) continue;
            // Returns the first overlapping sprite in list order; the tolerances are half the
            // other sprite's width and zHeight.
            if (hitEntity.overlaps(entity, hitEntity.width >> 1, hitEntity.zHeight >> 1))
            {
                entity.posX -= movementX;
                entity.posZ -= movementZ;
                return hitEntity;
            }
        }
        entity.posX -= movementX;
        entity.posZ -= movementZ;

        return null;
    }

    private void resetSprite(Sprite p)
    {

        p.linkedSprite.hidden = false;

        // The pending depthShift moves into savedDepthShift before it is cleared; swapping these two lines
        // would store 0. linkedSprite must not be null.
        p.savedDepthShift = p.depthShift;
        p.depthShift = 0;

        p.linkedSprite.posY = 0;
        p.linkedSprite.posX = 0;

        setAction(p.linkedSprite, 0, p.getDirection(), true);

    }

    private void applyCommand(final Sprite entity, final int status)
    {
        // Unknown statuses return without touching the animation; 1024 replays the current
        // animation, animState[1], without changing motion.
        switch (status)
        {
            case 257:
                entity.velocityY = -15;
                entity.accelY = 3;
                break;

            case 258:
                entity.accelY = 3;
                break;

            case 259:
                entity.velocityX = 0;
                entity.accelY = 0;
                entity.velocityY = 0;
                entity.velocityZ = 0;
                break;

            case 1024:
                break;

            default:
                return;
        }

        setAction(entity, entity.animState[1], entity.getDirection(), true);
    }

    private void applyStateChange(final Sprite entity, final Sprite other, final int state)
    {
        switch (state)
        {
            case 0:
                entity.velocityX = 0;
                entity.accelY = 0;
                entity.velocityY = 0;
                entity.velocityZ = 0;

                // Keeps only the horizontal facing: bit 2 selects 2 and anything else 1, dropping
                // the depth bits 4 and 8 that directionTo adds.
                if ((entity.getDirection() & 2) != 0)
                    entity.setDirection(2);
                else
                    entity.setDirection(1);

                setAction(entity, 0, entity.getDirection(), true);
                break;

            case 2:
            case 1:
                // Modes not listed here leave the motion unchanged.
                switch (entity.getDirection())
                {
                    case 1:
                        setVelocity(entity, -4, 0, 0, 0);
                        break;

                    case 2:
                        setVelocity(entity, 4, 0, 0, 0);
                        break;

                    case 4:
                        setVelocity(entity, 0, -2, 0, 0);
                        break;

                    case 5:
                        setVelocity(entity, -4, -2, 0, 0);
                        break;

                    case 6:
                        setVelocity(entity, 4, -2, 0, 0);
                        break;

                    case 8:
                        setVelocity(entity, 0, 2, 0, 0);
                        break;

                    case 9:
                        setVelocity(entity, -4, 2, 0, 0);
                        break;

                    case 10:
                        setVelocity(entity, 4, 2, 0, 0);
                        break;
                }

                setAction(entity, 1, entity.getDirection(), false);
                break;

            case 6:
                setAction(entity, 1, entity.getDirection(), true);
                break;

            case 4:
            case 5:
                // moveTargetX and moveTargetZ act as a target x and z here (case 533 loads them from
                // cellCenter); the entity turns and moves toward that point on both axes.
                if (entity.moveTargetX > entity.posX)
                {
                    entity.setDirection(2);
                    entity.velocityX = 4;
                }
                else
                {
                    entity.setDirection(1);
                    entity.velocityX = -4;
                }
                if (entity.moveTargetZ > entity.posZ)
                {
                    entity.setDirection(entity.getDirection() | 8);
                    entity.velocityZ = 2;
                }
                else
                {
                    entity.setDirection((entity.getDirection() | 4));
                    entity.velocityZ = -2;
                }
                switch (entity.stateCode)
                {
                    // stateCode 5 doubles the horizontal speed to ±8.
                    case 5:
                        entity.velocityX <<= 1;
                        setAction(entity, 1, entity.getDirection(), true);
                        break;

                    default:
                        setAction(entity, 1, entity.getDirection(), true);
                        break;
                }
                break;

            case 768:
                // A player attacker turns the entity to face the player; any other attacker leaves
                // mode 2.
                if ((other != null) && (other.kind == 0) && ((other.getDirection() & 2) != 0))
                    entity.setDirection(1);
                else if (other != null)
                    entity.setDirection(2);

                // Hit reactions run only when the target survives; a kill has already switched it
                // to state 770 inside applyDamage.
                if ((other == null) || !applyDamage(entity, other))
                {
                    if (other != null)
                        applyKnockback(other, entity);
                    setAction(entity, 5, entity.getDirection(), true);
                    placeHudSprite(entity, false);
                }
                break;

            case 769:
                if ((other != null) && (other.kind == 0) && ((other.getDirection() & 2) != 0))
                    entity.setDirection(1);
                else if (other != null)
                    entity.setDirection(2);

                if ((other == null) || !applyDamage(entity, other))
                {
                    if (other != null)
                        applyKnockback(other, entity);
                    moveActor(entity);
                    setAction(entity, 4, entity.getDirection(), true);
                    placeHudSprite(entity, true);
                }
                break;

            case 771:

            case 770:

                // Facing is copied from the attacker (with none, the own facing is inverted) and
                // then flipped, with velocityX set to ±8.
                // If neither bit 1 nor 2 is set, the copied facing and velocityX stay as they
                // were.
                entity.setDirection(other != null ? other.getDirection() : ~entity.getDirection());
                entity.velocityZ = 0;

                entity.accelY = 3;
                entity.velocityY = -13;
                if ((entity.getDirection() & 2) != 0)
                {
                    entity.setDirection(1);
                    entity.velocityX = 8;
                }
                else if ((entity.getDirection() & 1) != 0)
                {
                    entity.setDirection(2);
                    entity.velocityX = -8;
                }

                if ((other == null) || !applyDamage(entity, other))
                {
                    boolean canMoveX;

                    // Horizontal knockback is cancelled when the first differing cell along the
                    // path is hostile; the upward launch still applies.
                    canMoveX = !isBlockedTile(firstHitTile(entity.posX,
                            entity.posX + entity.velocityX,
                            entity.posZ,
                            entity.posZ + entity.velocityZ));

                    if (!canMoveX)
                    {
                        entity.velocityX = 0;
                    }
                    if (state == 771)
                    {
                        setAction(entity, 7, entity.getDirection(), true);
                    }
                    else
                    {
                        setAction(entity, 6, entity.getDirection(), true);
                    }
                    placeHudSprite(entity, false);
                }

                break;

            case 772:

                entity.accelY = 3;
                entity.velocityY = -6;
                // A zero velocityX counts as negative and becomes -4.
                if (entity.velocityX > 0)
                {
                    entity.velocityX = 4;
                }
                else
                {
                    entity.velocityX = -4;
                }

                boolean canMoveX = !isBlockedTile(firstHitTile(entity.posX,
                        entity.posX + entity.velocityX,
                        entity.posZ,
                        entity.posZ + entity.velocityZ));

                if (!canMoveX)
                {
                    entity.velocityX = 0;
                }

                setAction(entity, 12, entity.getDirection(), true);
                break;

            case 1792:
                setAction(entity, 12, entity.getDirection(), true);
                break;

            case 1538:

                entity.accelY = 6;
                entity.velocityY = -10;
                // The direction comes from the player's facing, not from other.
                if ((player.getDirection() & 2) != 0)
                    entity.velocityX = 14;
                else
                    entity.velocityX = -14;

                if (!applyDamage(entity, other))
                    setAction(entity, 11, entity.getDirection(), true);
                break;

            case 1542:
                setAction(entity, 9, entity.getDirection(), true);
                placeHudSprite(entity, false);

                // Damage applies only while grabHitCount is below 3; the animation and HUD sprite are
                // placed regardless.
                if (this.grabHitCount < 3)
                    applyDamage(entity, other);
                break;

            case 533:
                final int[] frameParams = cellCenter(38, 8);
                entity.moveTargetX = frameParams[0];
                entity.moveTargetZ = frameParams[1];
                entity.velocityX = -8;
                entity.setDirection(1);
                
                setAction(entity, 2, entity.getDirection(), true);
                break;
            case 531:

                setAction(entity, 2, entity.getDirection(), true);
                break;
            case 512:
                break;

            case 1537:
                if ((player.getDirection() & 2) != 0)
                {
                    entity.setDirection(2);
                    entity.velocityX = 4;
                }
                else
                {
                    entity.setDirection(1);
                    entity.velocityX = -4;
                }

                // The missile starts at the player's x and 12 above its own posY. It is stopped
                // horizontally if its path meets a hostile cell.
                entity.posX = player.posX;
                entity.posY -= 12;

                final boolean missileCanMove = !GameCanvas.isBlockedTile(firstHitTile(entity.posX,
                        entity.posX + entity.velocityX,
                        entity.posZ,
                        entity.posZ + entity.velocityZ));

                if (!missileCanMove)
                {
                    entity.velocityX = 0;
                }
                setAction(entity, 10, entity.getDirection(), true);
                break;

            case 1539:

                startShake(5, 1);

                entity.accelY = 3;
                entity.velocityY = -6;
                if ((entity.getDirection() & 2) != 0)
                {
                    entity.velocityX = 4;
                }
                else
                {
                    entity.velocityX = -4;
                }

                boolean canMove = !isBlockedTile(firstHitTile(entity.posX,
                        entity.posX + entity.velocityX,
                        entity.posZ,
                        entity.posZ + entity.velocityZ));

                if (!canMove)
                {
                    entity.velocityX = 0;
                }

                setAction(entity, 12, entity.getDirection(), true);
                break;

            case 1536:

                entity.velocityX = 0;
                entity.velocityZ = 0;

                // Placed at the player's depth, half its width out on the side the player faces,
                // and turned back toward the player.
                entity.posY = player.posY - 6;
                entity.posZ = player.posZ;
                if ((player.getDirection() & 2) != 0)
                {
                    entity.setDirection(1);
                    entity.posX = player.posX + (entity.width >> 1);
                }
                else
                {
                    entity.setDirection(2);
                    entity.posX = player.posX - (entity.width >> 1);
                }

                setAction(entity, 8, entity.getDirection(), true);
                break;

            case 2048:
                setAction(entity, 13, entity.getDirection(), true);
                break;
            case 3840:
                // Each dropKinds entry is applied before animation 14; a null array skips this
                // step.
                if (entity.dropKinds != null)
                {
                    for (int i = 0; i < entity.dropKinds.length; i++)
                        spawnEffect(entity, entity.dropKinds[i]);
                }
                setAction(entity, 14, entity.getDirection(), true);
                break;
            default:
                setAction(entity, 0, entity.getDirection(), true);
                break;
        }
    }

    private static void storeValue(final String key, final int value)
    {
        ((Object[]) entryTable.get(findEntryIndex(key)))[1] = String.valueOf(value);
    }

    // Two images slide apart, then another pair slides back together.
    private void drawLoadScreen(Graphics g)
    {
        // The first pair moves outward 7 pixels per two
        // ticks (9 on the last step), then images 133 and 109 start at the outer positions and
        // close back to 205/265.
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        if (animStep >= 51 && animStep < 54)
        {
            g.drawImage(getImage(131), 205, 265, Graphics.BOTTOM | Graphics.HCENTER);
            g.drawImage(getImage(132), 265, 265, Graphics.BOTTOM | Graphics.HCENTER);
        }
        else if (animStep > 53 && animStep < 56)
        {
            g.drawImage(getImage(131), 198, 265, Graphics.BOTTOM | Graphics.HCENTER);
            g.drawImage(getImage(132), 272, 265, Graphics.BOTTOM | Graphics.HCENTER);
        }
        else if (animStep > 55 && animStep < 58)
        {
            g.drawImage(getImage(131), 191, 265, Graphics.BOTTOM | Graphics.HCENTER);
            g.drawImage(getImage(132), 279, 265, Graphics.BOTTOM | Graphics.HCENTER);
        }
        else if (animStep > 57 && animStep < 60)
        {
            g.drawImage(getImage(131), 184, 265, Graphics.BOTTOM | Graphics.HCENTER);
            g.drawImage(getImage(132), 286, 265, Graphics.BOTTOM | Graphics.HCENTER);
        }
        else if (animStep > 59 && animStep < 62)
        {
            g.drawImage(getImage(131), 175, 265, Graphics.BOTTOM | Graphics.HCENTER);
            g.drawImage(getImage(132), 295, 265, Graphics.BOTTOM | Graphics.HCENTER);
        }
        else if (animStep > 61 && animStep < 64)
        {
            g.drawImage(getImage(133), 295, 265, Graphics.BOTTOM | Graphics.HCENTER);
            g.drawImage(getImage(109), 175, 265, Graphics.BOTTOM | Graphics.HCENTER);
        }
        else if (animStep > 63 && animStep < 66)
        {
            g.drawImage(getImage(133), 286, 265, Graphics.BOTTOM | Graphics.HCENTER);
            g.drawImage(getImage(109), 184, 265, Graphics.BOTTOM | Graphics.HCENTER);
        }
        else if (animStep > 65 && animStep < 68)
        {
            g.drawImage(getImage(133), 279, 265, Graphics.BOTTOM | Graphics.HCENTER);
            g.drawImage(getImage(109), 191, 265, Graphics.BOTTOM | Graphics.HCENTER);
        }
        else if (animStep > 67 && animStep < 70)
        {
            g.drawImage(getImage(133), 272, 265, Graphics.BOTTOM | Graphics.HCENTER);
            g.drawImage(getImage(109), 198, 265, Graphics.BOTTOM | Graphics.HCENTER);
        }
        else if (animStep > 69 && animStep < 73)
        {
            g.drawImage(getImage(133), 265, 265, Graphics.BOTTOM | Graphics.HCENTER);
            g.drawImage(getImage(109), 205, 265, Graphics.BOTTOM | Graphics.HCENTER);
        }
        // animStep advances only from 41 to 71, so it halts at 72 with the last pair drawn; steps
        // 41 to 50 draw nothing.
        if (animStep < 72 && animStep > 40)
            animStep++;
    }

    private void loadResources(final int[] ids)
    {
        for (int i = 0; i < ids.length; i++)
            loadResource(ids[i]);
    }

    private static boolean intsEqual(final int i1, final int i2)
    {
        return i1 == i2;
    }

    // Applies damage from source to target; returns true when the target was killed.
    private boolean applyDamage(final Sprite target, Sprite source)
    {
        boolean killed = false;
        // Damage is applied only while health is positive, but the kill check below runs
        // regardless.
        if (target.health > 0)
        {
            if (source != null && source.kind == 0)
            {
                final int attack = source.animState[1];
                int index = 0;
                // look up the damage entry for the attacker's current animation
                while (true)
                {
                    if (index >= source.attackIds.length)
                    {
                        index = 0;
                        break;
                    }
                    if (attack == source.attackIds[index])
                        break;
                    ++index;
                }
                final int healthDelta = source.attackDamage[index];
                target.health -= healthDelta;
                if (gameMode == 3)
                    newScore += (player.damage + healthDelta);

                // Each hit adds twice the damage to the attacker's power, except a hit of
                // exactly 200, and power is capped at maxPower. Example: damage 15, power 40
                // and maxPower 100 give 70.
                if (healthDelta != 200)
                    source.power = healthDelta * 2 + source.power;

                if (source.power > source.maxPower)
                    source.power = source.maxPower;
            }
            else if (source != null)
            {
                // Other attackers deal attackDamage[attackIndex]; a null source deals 10.
                target.health -= source.attackDamage[source.attackIndex];
            }
            else
            {
                target.health -= 10;
            }
        }

        // Targets whose stateCode is 1538 or 770 skip this branch, so a target already in that
        // state does not replay the sound or get changed to 770 again.
        if (target.health <= 0 && target.stateCode != 1538 && target.stateCode != 770)
        {
            try
            {
                // Any failure while playing the sound, including a missing player or no
                // VolumeControl, is swallowed so the kill still happens. volumeControl keeps the
                // last VolumeControl found.
                final Control[] controls = killSoundPlayer.getControls();
                for (int i = 0; i < controls.length; i++)
                {
                    if (controls[i] instanceof VolumeControl)
                    {
                        volumeControl = (VolumeControl) controls[i];
                    }
                }
                volumeControl.setLevel(volume);
                killSoundPlayer.start();
            }
            catch (final Exception ignored)
            {
            }
            // health is forced to 0 after the state change, so overkill never leaves a negative
            // value.
            changeState(target, source, (short) 770);
            target.health = 0;
            killed = true;
        }
        return killed;
    }

    private static boolean registerKey(final String key, final String value)
    {
        // Duplicate keys leave the existing entry unchanged and return false. String.valueOf turns
        // a null value into the text "null".
        if (findEntryIndex(key) == -1)
        {
            final String[] entry = {key, String.valueOf(value)};
            entryTable.add(entry);
            return true;
        }
        else
        {
            return false;
        }
    }

    // Maps a touch point on the on-screen stick to a direction sector and updates the knob position.
    private static int aimSector(final int mouseX, final int mouseY)
    {
        int sector = 0;

        offsetX = 78;
        offsetY = 5;
        anchorX = 124;
        anchorY = 274;
        outX = 124;
        outY = 274;
        targetX = mouseX;
        targetY = mouseY;
        // dirY is flipped so up is positive; both components are measured from the stick centre
        // (offsetX + radius, areaHeight - radius - offsetY).
        dirX = mouseX - offsetX - radius;
        dirY = areaHeight - mouseY - radius - offsetY;

        // Zero components become 1, so length is at least 1 and the divisions below never divide
        // by zero.
        if (dirX == 0)
            dirX = 1;

        if (dirY == 0)
            dirY = 1;

        int length = (int) IntSqrt.isqrt(dirX * dirX + dirY * dirY);

        // Unit vector scaled by 1000. Example: dirX 30 and dirY 40 give length 50 and (600, 800).
        final int normalizedDirX = dirX * 1000 / length;
        final int normalizedDirY = dirY * 1000 / length;

        final int rimX = radius * normalizedDirX / 1000 + radius + offsetX;
        final int rimY = radius * normalizedDirY / 1000 + areaHeight - radius - offsetY;

        final int rimOffsetY = normalizedDirY * radius / 1000;

        // Inside the radius, measured from the fixed anchor (124, 274), the knob follows the
        // touch; outside it, the knob sits on the circle.
        boolean insideRadius = radius > (int) IntSqrt.isqrt((mouseX - anchorX) * (mouseX - anchorX) + (mouseY - anchorY) * (mouseY - anchorY));
        if (insideRadius)
        {
            outX = mouseX;
            outY = mouseY;
        }
        else
        {
            outX = rimX;
            // Subtracting twice the offset flips y back to screen orientation, so outY is about
            // areaHeight - radius - offsetY - radius*normalizedDirY/1000.
            outY = rimY - rimOffsetY * 2;
        }

        // cosine is in hundredths, always within -100..100. The example above gives 60,
        // which is sector 6 when the touch is above the centre.
        int cosine = normalizedDirX / 10;
        // Within 12 of the centre, only the near-horizontal sectors 3 and 4 are reported;
        // everything else gives 0.
        if (length >= 12)
        {
            if (cosine >= -40 && cosine < 35 && mouseY < areaHeight - radius - offsetY)
            {
                sector = 1;
            }
            else if (cosine >= -90 && cosine < -40 && mouseY < areaHeight - radius - offsetY)
            {
                sector = 5;
            }
            else if (cosine >= 35 && cosine < 90 && mouseY < areaHeight - radius - offsetY)
            {
                sector = 6;
            }
            else if (cosine >= -90 && cosine < 90 && mouseY >= areaHeight - radius - offsetY)
            {
                // Any touch at or below the centre line with cosine in -90..89 is sector 2.
                sector = 2;
            }
            else if (cosine <= -90 && mouseX <= radius + offsetX)
            {
                sector = 3;
            }
            else if (cosine >= 90 && mouseX > radius + offsetX)
            {
                sector = 4;
            }
        }
        else
        {
            if (cosine <= -90 && mouseX <= radius + offsetX)
            {
                sector = 3;
            }
            else if (cosine >= 90 && mouseX > radius + offsetX)
            {
                sector = 4;
            }
        }

        return sector;
    }

    private static int directionTo(final Sprite entity, final int tx, final int ty)
    {
        int dx = tx - entity.posX;
        int dy = ty - entity.posZ;

        int direction = entity.getDirection();

        // Bit 1 or 2 marks negative or positive x, and 4 or 8 negative or positive z; for example
        // 10 = 2|8. With dx 0 and dy nonzero the current mode is kept; a target at the same point
        // returns 1.
        if (dy > 0)
        {
            if (dx > 0)
                direction = 10;
            else if (dx < 0)
                direction = 9;
        }
        else if (dy < 0)
        {
            if (dx > 0)
                direction = 6;
            else if (dx < 0)
                direction = 5;
        }
        else
        {
            direction = dx > 0 ? 2 : 1;
        }
        return direction;
    }

	public static Image backgroundImage;
	public static Image[] helpFrames;
	public static Image[] helpIcons;


	public static HelpMenu helpMenu = null;
	public static boolean landscape = true;

    public static String[] helpTitles={"操作方法","游戏规则","游戏关于"};
    public static String[] helpTexts={
    	"目标：打倒每关的敌人和首领，通过全部关卡。\n2/8/4/6键：上下左右行走，连按两次左右键奔跑\n1键：向左跳  3键：向右跳\n5键：攻击，连按可连击，跳跃中可空中攻击\n走近敌人可抓住，再按左右键投掷，按5键膝撞\n站在道具上按5键拾取\n7键：大招，消耗生命值\n9键：大招，耗尽所有精气\n左软键：菜单  右软键：暂停",
    	"cylazo game（本项目）\n一款横版格斗过关游戏。"};

	int helpWidth;
	int helpHeight;

	public int screenWidth;

	public int messageDuration;
	public int screenHeight;



	int[][] altHitBoxes;

	private int tutorialPhase;

	public boolean dialogOpen;


	// Sorts the weights ascending, then picks a value by a random roll over their sum.
	private static int pickWeighted(int[] attackPercents) {
				
				// The selection sort reorders the caller's array in place, so the caller sees the
				// weights sorted ascending after the call.
				for(int i=0;i<attackPercents.length-1;i++){
					int t=attackPercents[i];
					int index=i;
					for(int j=i+1;j<attackPercents.length;j++){ 
						if(attackPercents[j]<t){
							t=attackPercents[j];
						   index=j;
						}
				     }
					attackPercents[index] = attackPercents[i];
					attackPercents[i] = t;
				 }
				 int total=0;
				 for(int i=0;i<attackPercents.length;i++){
					total+=attackPercents[i];
				 }
				
				// An empty array throws at attackPercents[0] just below, and a single weight skips
				// the loop and is returned as is.
				int roll=randomRange(0, total);
				int i=0;
				int picked = attackPercents[0];
				int runningSum=0;
				 // Returns a weight, not an index. Example: {30,10,60} sorts to {10,30,60} with
				 // sum 100; a roll of 5 returns 10, 25 returns 30 and 70 returns 60.
				 for(i=0;i<attackPercents.length-1;i++){
					runningSum+=attackPercents[i];
					if(roll>=0 && roll < attackPercents[0] ){
						picked=runningSum;
						break;
					}else if(roll>=runningSum && roll < attackPercents[i+1]+runningSum ){
						i++;
						picked=attackPercents[i];
						break;
					   }else if(roll < attackPercents[i+1]+runningSum ){
						   i++;
						   picked=attackPercents[i];
							break;
					    }
				 }
		return picked;
	}
	
	 private void initHelpMenu() 
	{
		 try {  
			 // Only slot 0 is filled, and a failed load is swallowed and leaves the slot null.
			 helpIcons=new Image[1];
			for(int i=0;i<=0;i++){
				try{
					if(GameCanvas.landscape){
						helpIcons[i]=Image.createImage("/help/help"+i+".png");
					
					}else{
						helpIcons[i]=Image.createImage("/help/shu/help"+i+".png");
					}
				}catch(Exception ee){
					
				}
			}
			
			 // Background and frames share one try, so a failure stops the remaining loads and
			 // leaves the later helpFrames slots null.
			 helpFrames=new Image[7];
			 try{
				 if(GameCanvas.landscape){
					 backgroundImage=Image.createImage("/help/bj_1.png");
				 }else{
					 backgroundImage=Image.createImage("/help/shu/bj.png");
				 }
				 for(int i=0;i<7;i++){
						helpFrames[i]=Image.createImage("/help/help1_"+i+".png");     	 
			       }
			   }catch(Exception ee){
					
			}
	  
    	 // The layout size comes from the orientation flag, not from the display: landscape gives
    	 // 480x320, otherwise 320x480.
    	 if(GameCanvas.landscape){
			 helpWidth = 480;
		  	 helpHeight = 320;
		 }else{
			 helpWidth = 320;
		  	 helpHeight = 480;
		 }
		// Landscape uses hitBoxes and the other orientation uses altHitBoxes; everything else
		// passed to HelpMenu is the same.
		if(GameCanvas.landscape){
            helpMenu=new HelpMenu(GameCanvas.landscape,helpWidth,helpHeight,helpTitles,helpIcons,helpTexts,helpFrames,hitBoxes,initialAnim);
       }else{
    	   helpMenu=new HelpMenu(GameCanvas.landscape,helpWidth,helpHeight,helpTitles,helpIcons,helpTexts,helpFrames,altHitBoxes,initialAnim);     	  
       }
		     
		     } catch(Exception  e){  		
	  }  
	}
	
	private void launchProjectile(Sprite owner) {
		// Sprites without a shadow are left untouched.
		if(owner.projectile != null){
			owner.projectile.hidden = false;
			// By default the shadow sits 120 above the owner; the kind cases below replace
			// that offset.
			owner.projectile.posY = owner.posY - 120;
			if(owner.kind==2){
				owner.projectile.posY =owner.posY-50;
			}else if(owner.kind==13||owner.kind==14||owner.kind==15){
				owner.projectile.posY =owner.posY-45;
			}else if(owner.kind==16){
				owner.projectile.posY =owner.posY;
			}
			else if(owner.kind==11){
				owner.projectile.posY =owner.posY-60;
			}
			owner.projectile.posZ = owner.posZ;
			// Modes 1, 5 and 9 have the left bit set, so the shadow is placed one width ahead in
			// the facing direction and moves that way at 15 per tick.
			owner.projectile.posX = owner.posX + ((owner.getDirection() != 1 && owner.getDirection() != 9 && owner.getDirection() != 5) ? owner.width : -owner.width);
			owner.projectile.velocityX = (owner.getDirection() != 1 && owner.getDirection() != 9 && owner.getDirection() != 5) ? 15 : -15;
			setAction(owner.projectile, 0, owner.getDirection(), true);
			
		}
	}
	
	private void applyKnockback(Sprite attacker, Sprite victim) {
		// Knockback applies only when the two are less than 30 apart on x; it pushes victim 4 along
		// the attacker's facing (bit 2 right, bit 1 left) and leaves velocityX unchanged if
		// neither bit is set.
		if(Math.abs(attacker.posX - victim.posX) < 30) {
			if((attacker.getDirection() & 2) != 0) {
				victim.velocityX = 4;
			} else if((attacker.getDirection() & 1) != 0) {
				victim.velocityX = -4;
			}
			// If the next step would enter a hostile tile, the pushed sprite stops instead of
			// being snapped.
			if(isBlockedTile(firstHitTile(victim.posX, victim.posX + victim.velocityX , victim.posZ, victim.posZ + victim.velocityZ))) {
				victim.velocityZ = 0;
				victim.velocityX = 0;
			} else {
				// high 16 bits: collision flags, low 16 bits: tile index
				int moveCheck = checkMove(victim);
				short type = (short) (moveCheck >> 16);
				// A low half of 0xFFFF reads back as -1 after the short cast and means no tile, so
				// the val_ values fall back to the sprite's own position.
				short idx = (short) (moveCheck & 0xFFFF);
				// A negative high half skips all snapping, but moveActor below still runs.
				if(type >= 0) {
					// Division binds before the shift, so this is row*16, which assumes 16-pixel
					// tiles. Example: with 30 columns, idx 65 gives row 2, col 5, so y=32 and
					// x=80.
					int idx_y = idx / tileMap[0].length << 4;
					int idx_x = (idx % tileMap[0].length) << 4;
					int val_x2 = (idx == -1 ? victim.posX : idx_x + tileWidth + 1);
					int val_x = (idx == -1 ? victim.posX : idx_x - 2);
					int val_y2 = (idx == -1 ? victim.posY : idx_y + tileHeight + 1);
					int val_y = (idx == -1 ? victim.posY : idx_y - 2);
					int mapWidth = tileMap[0].length * tileWidth;
					// Bits 1/2 are the map's left/right edges and 4/8 the screen edges, with the
					// right screen edge fixed at 480. 0x10/0x20 push just past a tile's right or
					// left side, and 0x40/0x80 just below or above it. In combined codes an edge
					// bit wins over the tile bit, and combinations not listed are ignored.
					switch(type) {
			           case 1:
			                victim.posX = victim.width >> 1;
			                victim.velocityX = 0;
			                break;
			           case 2:
			                victim.velocityX = 0;
			                // This keeps a 2-pixel margin inside the map's right edge.
			                victim.posX = mapWidth - 2 - (victim.width >> 1);
			                break;
			           case 4: 
							victim.setPosX(victim.width >> 1);
							victim.velocityX = 0;							break;
			           case 8:
							victim.velocityX = 0;
							victim.setPosX(SCREEN_WIDTH - (victim.width >> 1));
							break;
						case 0x10:
							victim.velocityX = 0;
							victim.velocityZ = 0;
							victim.posX = val_x2;
							break;
			           case 0x20:
							victim.velocityX = 0;
							victim.velocityZ = 0;
							victim.posX = val_x;
			                break;
						case 0x40:
							victim.velocityX = 0;
							victim.velocityZ = 0;
							victim.posZ = val_y2;							break;
			           case 0x41: 
			                victim.posX = victim.width >> 1;
			                victim.velocityX = 0;
			                victim.velocityZ = 0;
			                break;
			           case 0x42: 
			                victim.velocityX = 0;
			                victim.velocityZ = 0;
			                victim.posX = mapWidth - 2 - (victim.width >> 1);
			                break;
					    case 0x50: 
							victim.velocityX = 0;
							victim.velocityZ = 0;
							victim.posX = val_x2;
							victim.posZ = val_y2;							break;
			           case 0x60: 
							victim.velocityX = 0;
							victim.velocityZ = 0;
							victim.posX = val_x;
							victim.posZ = val_y2;
							break;
						case 0x80:
							victim.velocityX = 0;
							victim.velocityZ = 0;
							victim.posZ = val_y;							
						break;
			           case 0x81: 
			                victim.posX = victim.width >> 1;
			                victim.velocityX = 0;
			                victim.velocityZ = 0;
			                break;
			           case 0x82:
			                victim.velocityX = 0;
			                victim.velocityZ = 0;
				             victim.posX = mapWidth - 2 - (victim.width >> 1);
				             break;
						case 0x90: 
							victim.velocityX = 0;
							victim.velocityZ = 0;
							victim.posX = val_x2;
							victim.posZ = val_y;
							break;
			           case 0xa0: 
							victim.velocityX = 0;
							victim.velocityZ = 0;
							victim.posX=val_x;
							victim.posZ =val_y;						break;
			           default:
			                break;
					}
				}
				moveActor(victim);
			}
		}
	
}	

	
    private void applyEffect(Sprite attacked, Sprite attacker, int code) {
		switch(code) 
		{
			case 0:
				attacked.velocityX = 0;
				attacked.accelY = 0;
				attacked.velocityY = 0;
				attacked.velocityZ = 0;
				// Stops all motion and collapses any diagonal facing to plain left or right.
				if((attacked.getDirection() & 2) != 0) {
					attacked.setDirection(2);
				} else {
					attacked.setDirection(1);
				}
				setAction(attacked, 0, attacked.getDirection(), true);
				break;
			case 1:
			case 2:
				// Modes with no case here, such as 0, do not move, but the animation still plays.
				switch(attacked.getDirection()) {
					case 1:
						setVelocity(attacked, -4, 0, 0, 0);
						break;
					case 2:
						setVelocity(attacked, 4, 0, 0, 0);
						break;
					case 4:
						setVelocity(attacked, 0, -2, 0, 0);
						break;
					case 5:
						setVelocity(attacked, -4, -2, 0, 0);
						break;
					case 6:
						setVelocity(attacked, 4, -2, 0, 0);
						break;
					case 8:
						setVelocity(attacked, 0, 2, 0, 0);
						break;
					case 9:
						setVelocity(attacked, -4, 2, 0, 0);
						break;
					case 10:
						setVelocity(attacked, 4, 2, 0, 0);
						break;
				}
				setAction(attacked, 1, attacked.getDirection(), false);
				break;
			case 4:
			case 5:
				if(attacked.moveTargetX > attacked.posX) { 
					attacked.setDirection(2);
					attacked.velocityX = 4;
				} else {
					attacked.setDirection(1);
					attacked.velocityX = -4;
				}
				// The target's y is compared against posZ, the ground depth, not the height posY.
				if(attacked.moveTargetZ > attacked.posZ) {
					attacked.setDirection(attacked.getDirection() | 8);
					attacked.velocityZ = 2;
				} else {
					attacked.setDirection(attacked.getDirection() | 4);
					attacked.velocityZ = -2;
				}
				// stateCode of 5 doubles the chase speed to 8.
				if(attacked.stateCode == 5) {
					attacked.velocityX = attacked.velocityX << 1;
					setAction(attacked, 1, attacked.getDirection(), true);
				} else {
					setAction(attacked, 1, attacked.getDirection(), true);
				}
				break;
			case 6:
				switch(attacked.getDirection()) {
					case 1:
						setVelocity(attacked, -4, 0, 0, 0);
						break;
					case 2:
						setVelocity(attacked, 4, 0, 0, 0);
						break;
					case 4:
						setVelocity(attacked, 0, -2, 0, 0);
						break;
					case 5:
						setVelocity(attacked, -4, -2, 0, 0);
						break;
					case 6:
						setVelocity(attacked, 4, -2, 0, 0);
						break;
					case 8:
						setVelocity(attacked, 0, 2, 0, 0);
						break;
					case 9:
						setVelocity(attacked, -4, 2, 0, 0);
						break;
					case 10:
						setVelocity(attacked, 4, 2, 0, 0);
						break;
				}
				setAction(attacked, 1, attacked.getDirection(), true);
				break;
			case 16:
				// Here and below, the animation and HUD update run only when applyDamage returns
				// false.
				if(!applyDamage(attacked, attacker)) {
					setAction(attacked, 14, attacked.getDirection(), true);
					placeHudSprite(attacked, true);
				}
				break;
			case 512:
				setAction(attacked, 5, attacked.getDirection(), true);
				break;
			case 531:
				setAction(attacked, 2, attacked.getDirection(), true);
				break;
			case 533:
				{
					int index[] = cellCenter(17, 18);
					attacked.moveTargetX = index[0];
					attacked.moveTargetZ = index[1];
					attacked.velocityX = -12;
					attacked.setDirection(1);
					setAction(attacked, 2, attacked.getDirection(), true);
					startShake(2, 1);
					break;
				}
			case 534:
				attacked.setDirection(1);
				attacked.velocityZ = 0;
				attacked.accelY = 3;
				attacked.posZ = cellCenter(attacked.posX, 15)[1];
				attacked.velocityY = -13;
				attacked.velocityX = -9;
				setAction(attacked, 1, 1, true);
				break;
			case 768:
				// Only the player facing right turns the victim left; any other attacker leaves it
				// facing right.
				if(attacker.kind == 0 && (attacker.getDirection() & 2) != 0) {
					attacked.setDirection(1);
				} else {
					attacked.setDirection(2);
				}
				if(!applyDamage(attacked, attacker)) {
					applyKnockback(attacker, attacked);
					setAction(attacked, 7, attacked.getDirection(), true);
					placeHudSprite(attacked, false);
				}
				break;
			case 769:
				if(attacker.kind == 0 && (attacker.getDirection() & 2) != 0) {
					attacked.setDirection(1);
				} else {
					attacked.setDirection(2);
				}
				if(!applyDamage(attacked, attacker)) {
					applyKnockback(attacker, attacked);
					moveActor(attacked);
					setAction(attacked, 6, attacked.getDirection(), true);
					placeHudSprite(attacked, true);
				}
				break;
			case 770:
			case 771:
				if(attacker != null) {
					attacked.setDirection(attacker.getDirection());
					if(applyDamage(attacked, attacker)) {
						break;
					}
					placeHudSprite(attacked, false);
				} else {
					// With no attacker, inverting the mode makes the branch below keep the old
					// facing and push the sprite backwards; with an attacker, it faces the
					// attacker and flies along the attacker's facing.
					attacked.setDirection(~attacked.getDirection());
				}
				attacked.velocityZ = 0;
				attacked.accelY = 3;
				attacked.velocityY = -13;
				if((attacked.getDirection() & 2) != 0) {
					attacked.setDirection(1);
					attacked.velocityX = 8;
				} else if((attacked.getDirection() & 1) != 0) {
					attacked.setDirection(2);
					attacked.velocityX = -8;
				}
				// The current cell is checked as well, so a sprite already in a hostile cell is
				// not launched sideways.
				if(isBlockedTile(firstHitTile(attacked.posX, attacked.posX + attacked.velocityX, attacked.posZ, attacked.posZ + attacked.velocityZ)) || isBlockedTile(tileFlagsAt(attacked.posX, attacked.posZ))) {
					attacked.velocityX = 0;
				}
				if(code == 771) {
					setAction(attacked, 9, attacked.getDirection(), true);
					break;
				}
				setAction(attacked, 8, attacked.getDirection(), true);
				break;
			case 772:
				attacked.accelY = 3;
				attacked.velocityY = -6;
				// A velocityX of zero counts as moving left.
				if(attacked.velocityX > 0) {
					attacked.velocityX = 4;
				} else {
					attacked.velocityX = -4;
				}
				if(isBlockedTile(firstHitTile(attacked.posX, attacked.posX + attacked.velocityX, attacked.posZ, attacked.posZ + attacked.velocityZ))) {
					attacked.velocityX = 0;
				}
				setAction(attacked, 15, attacked.getDirection(), true);
				break;
			case 1536:
				attacked.velocityX = 0;
				attacked.velocityZ = 0;
				// The grabbed sprite is pinned 6 above the player, half its width in front, and
				// turned to face the player.
				attacked.posY = player.posY - 6;
				attacked.posZ = player.posZ;
				if((player.getDirection() & 2) != 0) {
					attacked.setDirection(1);
					attacked.posX = player.posX + (attacked.width >> 1); 
				} else {
					attacked.setDirection(2);
					attacked.posX = player.posX - (attacked.width >> 1); 
				}
				setAction(attacked, 10, attacked.getDirection(), true);
				break;
			case 1537:
				if((player.getDirection() & 2) != 0) {
					attacked.setDirection(2);
					attacked.velocityX = 4;
				} else {
					attacked.setDirection(1);
					attacked.velocityX = -4;
				}
				attacked.posX = player.posX;
				attacked.posY -= 12;
				if(isBlockedTile(firstHitTile(attacked.posX, attacked.posX + attacked.velocityX, attacked.posZ, attacked.posZ + attacked.velocityZ))) {
					attacked.velocityX = 0;
				}
				setAction(attacked, 12, attacked.getDirection(), true);
				break;
			case 1538:
				// This uses heavier gravity (6) than the other launches (3) and the player's
				// facing rather than its own.
				attacked.accelY = 6;
				attacked.velocityY = -10;
				if((player.getDirection() & 2) != 0) {
					attacked.velocityX = 14;
				} else {
					attacked.velocityX = -14;
				}
				if(!applyDamage(attacked, attacker)){
					setAction(attacked, 13, attacked.getDirection(), true);
				}
				break;
			case 1539:
				startShake(5, 1);
				attacked.accelY = 3;
				attacked.velocityY = -6;
				if((attacked.getDirection() & 2) != 0) {
					attacked.velocityX = 4;
				} else {
					attacked.velocityX = -4;
				}
				if(isBlockedTile(firstHitTile(attacked.posX, attacked.posX + attacked.velocityX, attacked.posZ, attacked.posZ + attacked.velocityZ))) {
					attacked.velocityX = 0;
				}
				setAction(attacked, 15, attacked.getDirection(), true);
				break;
			case 1542:
				setAction(attacked, 11, attacked.getDirection(), true);
				placeHudSprite(attacked, false);
				// Damage applies only while grabHitCount is below 3; the animation plays in every
				// grab hit.
				if(grabHitCount < 3) {
					applyDamage(attacked, attacker);
				}
				break;
			case 1792:
				setAction(attacked, 15, attacked.getDirection(), true);
				break;
			case 2048:
				setAction(attacked, 16, attacked.getDirection(), true);
				break;
			case 3840:																	
				if(attacked.dropKinds != null) {
					// Every dropKinds entry is applied before animation 17 starts.
					for(int i = 0; i < attacked.dropKinds.length; i++) {
						spawnEffect(attacked, attacked.dropKinds[i]);
					}
					 
				}
				setAction(attacked, 17, attacked.getDirection(), true);
				break;

			default:
				// Unknown codes only reset the animation; velocities stay as they were.
				setAction(attacked, 0, attacked.getDirection(), true);
				break;
		}
	}
    private void showTimedMessage(String text, int duration) 
	{
		// The literal text "null" clears the message; a null reference would throw here instead.
		if(text.compareTo("null") == 0) {
			message = null;
			tutorialPhase = -1;
			resumeScript();
		} else {
			// In mode 17 a message shown while tutorialPhase is -1 restarts it at 5.
			if(gameMode == 17 && tutorialPhase == -1) {
				tutorialPhase = 5;
			}
			message = text;
			messageVisible = false;
			messageTimer = 0;
			messageDuration = duration;
			// A time of 0 means the default of 40 ticks.
			if(messageDuration == 0) {
				messageDuration = 40;
			}
			resumeScript();
		}
	}

    /**
     * Counts the frames elapsed in the current intro phase. It is static, so it keeps its value
     * across canvas instances, and here it is reset only when a phase changes.
     */
    public static int cutsceneTimer=0;
    /**
     * Selects which intro phase drawScene paints, 0 to 3. Any other value paints only the black
     * clear, while cutsceneTimer and cutsceneStep keep counting.
     */
    public static int cutscenePhase=0;
    /**
     * Goes up by one every third frame and is reset together with cutsceneTimer at each phase change.
     * Sprite motion in phases 0–2 is expressed as multiples of it.
     */
    public static int cutsceneStep;
    public Image screenImage = null;
    public int step;
    
    // Intro cutscene: four phases, each played over roughly 83 frames.
    private void drawScene(Graphics g) {
            // The counter goes up before anything is drawn, so the first painted frame of a phase
            // sees cutsceneTimer 1. A phase that switches at cutsceneTimer>=83 therefore paints 83 frames,
            // 1 through 83.
            cutsceneTimer+=1;
// The screen size is fixed at 480×320 here, so centerX is 240 and centerY is 160. Every position
// in the scene is computed from these.
int centerX=SCREEN_WIDTH/2;
int centerY=SCREEN_HEIGHT/2;
// The whole frame is cleared to black each call because every band repaints all of its sprites
// from scratch. A sprite that a band leaves out simply vanishes for those frames.
g.setColor(BLACK_COLOR);
g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

            // This must stay after the increment. Within a phase cutsceneStep equals cutsceneTimer/3:
            // cutsceneTimer 3 gives cutsceneStep 1, and cutsceneTimer 83 gives cutsceneStep 27. Moving it above the
            // increment shifts every sprite path by one frame.
            if (cutsceneTimer%3==0) cutsceneStep+=1;
            switch (cutscenePhase) {
              case 0:
                if(cutsceneTimer>=0&&cutsceneTimer<3){
                  // Each sprite is centred on the given point.
                  // Here x is 269, and since cutsceneStep is still 0 this matches the moving formula in
                  // the bands below.
                  g.drawImage(getImage(72), centerX+29, centerY, Graphics.VCENTER | Graphics.HCENTER);
                } else
                if(cutsceneTimer>=0&&cutsceneTimer<4){
                  // The first band already takes cutsceneTimer 0–2, so this band only ever matches
                  // cutsceneTimer 3, the first frame where cutsceneStep is 1. Every phase repeats this
                  // pattern.
                  g.drawImage(getImage(72), centerX+29-cutsceneStep*5/2, centerY, Graphics.VCENTER | Graphics.HCENTER);
                } else
                if(cutsceneTimer>=4&&cutsceneTimer<8){
                  // cutsceneStep*5/2 multiplies before dividing, so the sprite moves 2.5 pixels per
                  // cutsceneStep step, truncated. At cutsceneStep 27 this is 135/2 = 67, which moves sprite 72
                  // from x 269 to 202 over the phase.
                  g.drawImage(getImage(72), centerX+29-cutsceneStep*5/2, centerY, Graphics.VCENTER | Graphics.HCENTER);
                } else
                if(cutsceneTimer>=8&&cutsceneTimer<12){
                  g.drawImage(getImage(72), centerX+29-cutsceneStep*5/2, centerY, Graphics.VCENTER | Graphics.HCENTER);
                } else
                if(cutsceneTimer>=12&&cutsceneTimer<16){
                  g.drawImage(getImage(72), centerX+29-cutsceneStep*5/2, centerY, Graphics.VCENTER | Graphics.HCENTER);
                } else
                if(cutsceneTimer>=16&&cutsceneTimer<20){
                  g.drawImage(getImage(73), centerX+29-cutsceneStep*5/2, centerY, Graphics.VCENTER | Graphics.HCENTER);
                } else
                if(cutsceneTimer>=20&&cutsceneTimer<24){
                  g.drawImage(getImage(74), centerX+29-cutsceneStep*5/2, centerY, Graphics.VCENTER | Graphics.HCENTER);
                } else
                if(cutsceneTimer>=24&&cutsceneTimer<26){
                  g.drawImage(getImage(75), centerX+29-cutsceneStep*5/2, centerY, Graphics.VCENTER | Graphics.HCENTER);
                } else
                if(cutsceneTimer>=26&&cutsceneTimer<32){
                  g.drawImage(getImage(74), centerX+29-cutsceneStep*5/2, centerY, Graphics.VCENTER | Graphics.HCENTER);
                } else
                if(cutsceneTimer>=32&&cutsceneTimer<36){
                  g.drawImage(getImage(73), centerX+29-cutsceneStep*5/2, centerY, Graphics.VCENTER | Graphics.HCENTER);
                } else
                if(cutsceneTimer>=36&&cutsceneTimer<40){
                  g.drawImage(getImage(74), centerX+29-cutsceneStep*5/2, centerY, Graphics.VCENTER | Graphics.HCENTER);
                } else
                if(cutsceneTimer>=40&&cutsceneTimer<42){
                  g.drawImage(getImage(75), centerX+29-cutsceneStep*5/2, centerY, Graphics.VCENTER | Graphics.HCENTER);
                } else
                if(cutsceneTimer>=42&&cutsceneTimer<48){
                  g.drawImage(getImage(72), centerX+29-cutsceneStep*5/2, centerY, Graphics.VCENTER | Graphics.HCENTER);
                  // Sprite 71 is shown only for cutsceneTimer 42–75. x = centerX-80+3*cutsceneStep runs from
                  // 202 at cutsceneTimer 42 (cutsceneStep 14) to 235 at cutsceneTimer 75 (cutsceneStep 25).
                  g.drawImage(getImage(71), centerX-80+3*cutsceneStep, centerY-20, Graphics.VCENTER | Graphics.HCENTER);
                } else
                if(cutsceneTimer>=48&&cutsceneTimer<52){
                  g.drawImage(getImage(72), centerX+29-cutsceneStep*5/2, centerY, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(71), centerX-80+3*cutsceneStep, centerY-20, Graphics.VCENTER | Graphics.HCENTER);
                } else
                if(cutsceneTimer>=52&&cutsceneTimer<56){
                  g.drawImage(getImage(72), centerX+29-cutsceneStep*5/2, centerY, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(71), centerX-80+3*cutsceneStep, centerY-20, Graphics.VCENTER | Graphics.HCENTER);
                } else
                if(cutsceneTimer>=56&&cutsceneTimer<60){
                  g.drawImage(getImage(73), centerX+29-cutsceneStep*5/2, centerY, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(71), centerX-80+3*cutsceneStep, centerY-20, Graphics.VCENTER | Graphics.HCENTER);
                } else
                if(cutsceneTimer>=60&&cutsceneTimer<64){
                  g.drawImage(getImage(74), centerX+29-cutsceneStep*5/2, centerY, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(71), centerX-80+3*cutsceneStep, centerY-20, Graphics.VCENTER | Graphics.HCENTER);
                } else
                if(cutsceneTimer>=64&&cutsceneTimer<66){
                  g.drawImage(getImage(75), centerX+29-cutsceneStep*5/2, centerY, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(71), centerX-80+3*cutsceneStep, centerY-20, Graphics.VCENTER | Graphics.HCENTER);
                } else
                if(cutsceneTimer>=66&&cutsceneTimer<72){
                  g.drawImage(getImage(73), centerX+29-cutsceneStep*5/2, centerY, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(71), centerX-80+3*cutsceneStep, centerY-20, Graphics.VCENTER | Graphics.HCENTER);
                } else
                if(cutsceneTimer>=72&&cutsceneTimer<76){
                  g.drawImage(getImage(72), centerX+29-cutsceneStep*5/2, centerY, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(71), centerX-80+3*cutsceneStep, centerY-20, Graphics.VCENTER | Graphics.HCENTER);
                } else
                if(cutsceneTimer>=76&&cutsceneTimer<80){
                  g.drawImage(getImage(72), centerX+29-cutsceneStep*5/2, centerY, Graphics.VCENTER | Graphics.HCENTER);
                } else
                if(cutsceneTimer>=80&&cutsceneTimer<84){
                  g.drawImage(getImage(72), centerX+29-cutsceneStep*5/2, centerY, Graphics.VCENTER | Graphics.HCENTER);
                }
                // This runs after the frame's sprites are drawn, so images 71–75 are released only
                // once their last drawImage has run. The next phase starts at cutsceneTimer 0 and
                // cutsceneStep 0, and its first painted frame is the next call, with cutsceneTimer 1.
                if (cutsceneTimer>=83) { cutscenePhase=1; cutsceneTimer=0;cutsceneStep=0;
                  releaseResource(71);
                  releaseResource(72);
                  releaseResource(73);
                  releaseResource(74);
                  releaseResource(75);
                }
                break;
              case 1:
                if(cutsceneTimer>=0&&cutsceneTimer<3){
                  g.drawImage(getImage(77), centerX+29, centerY, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(76), centerX-40, centerY, Graphics.VCENTER | Graphics.HCENTER);
                } else
                if(cutsceneTimer>=0&&cutsceneTimer<4){
                  g.drawImage(getImage(77), centerX+29-cutsceneStep*5/2, centerY, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(76), centerX-40+3*cutsceneStep, centerY, Graphics.VCENTER | Graphics.HCENTER);
                } else
                if(cutsceneTimer>=4&&cutsceneTimer<8){
                  g.drawImage(getImage(77), centerX+29-cutsceneStep*5/2, centerY, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(76), centerX-40+3*cutsceneStep, centerY, Graphics.VCENTER | Graphics.HCENTER);
                } else
                if(cutsceneTimer>=8&&cutsceneTimer<12){
                  g.drawImage(getImage(77), centerX+29-cutsceneStep*5/2, centerY, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(76), centerX-40+3*cutsceneStep, centerY, Graphics.VCENTER | Graphics.HCENTER);
                } else
                if(cutsceneTimer>=12&&cutsceneTimer<16){
                  g.drawImage(getImage(77), centerX+29-cutsceneStep*5/2, centerY, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(76), centerX-40+3*cutsceneStep, centerY, Graphics.VCENTER | Graphics.HCENTER);
                } else
                if(cutsceneTimer>=16&&cutsceneTimer<20){
                  g.drawImage(getImage(77), centerX+29-cutsceneStep*5/2, centerY, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(76), centerX-40+3*cutsceneStep, centerY, Graphics.VCENTER | Graphics.HCENTER);
                } else
                if(cutsceneTimer>=20&&cutsceneTimer<24){
                  g.drawImage(getImage(77), centerX+29-cutsceneStep*5/2, centerY, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(76), centerX-40+3*cutsceneStep, centerY, Graphics.VCENTER | Graphics.HCENTER);
                } else
                if(cutsceneTimer>=24&&cutsceneTimer<26){
                  g.drawImage(getImage(77), centerX+29-cutsceneStep*5/2, centerY, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(76), centerX-40+3*cutsceneStep, centerY, Graphics.VCENTER | Graphics.HCENTER);
                } else
                if(cutsceneTimer>=26&&cutsceneTimer<32){
                  g.drawImage(getImage(77), centerX+29-cutsceneStep*5/2, centerY, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(76), centerX-40+3*cutsceneStep, centerY, Graphics.VCENTER | Graphics.HCENTER);
                } else
                if(cutsceneTimer>=32&&cutsceneTimer<36){
                  g.drawImage(getImage(77), centerX+29-cutsceneStep*5/2, centerY, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(76), centerX-40+3*cutsceneStep, centerY, Graphics.VCENTER | Graphics.HCENTER);
                  // Sprite 78 comes in from the right for cutsceneTimer 32–75. Its x is 320-3*cutsceneStep,
                  // which goes from 290 at cutsceneStep 10 down to 245 at cutsceneStep 25.
                  g.drawImage(getImage(78), centerX+80-3*cutsceneStep, centerY-20, Graphics.VCENTER | Graphics.HCENTER);
                } else
                if(cutsceneTimer>=36&&cutsceneTimer<40){
                  g.drawImage(getImage(77), centerX+29-cutsceneStep*5/2, centerY, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(76), centerX-40+3*cutsceneStep, centerY, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(78), centerX+80-3*cutsceneStep, centerY-20, Graphics.VCENTER | Graphics.HCENTER);
                } else
                if(cutsceneTimer>=40&&cutsceneTimer<42){
                  g.drawImage(getImage(77), centerX+29-cutsceneStep*5/2, centerY, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(76), centerX-40+3*cutsceneStep, centerY, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(78), centerX+80-3*cutsceneStep, centerY-20, Graphics.VCENTER | Graphics.HCENTER);
                } else
                if(cutsceneTimer>=42&&cutsceneTimer<48){
                  g.drawImage(getImage(77), centerX+29-cutsceneStep*5/2, centerY, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(76), centerX-40+3*cutsceneStep, centerY, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(78), centerX+80-3*cutsceneStep, centerY-20, Graphics.VCENTER | Graphics.HCENTER);
                } else
                if(cutsceneTimer>=48&&cutsceneTimer<52){
                  g.drawImage(getImage(77), centerX+29-cutsceneStep*5/2, centerY, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(76), centerX-40+3*cutsceneStep, centerY, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(78), centerX+80-3*cutsceneStep, centerY-20, Graphics.VCENTER | Graphics.HCENTER);
                } else
                if(cutsceneTimer>=52&&cutsceneTimer<56){
                  g.drawImage(getImage(77), centerX+29-cutsceneStep*5/2, centerY, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(76), centerX-40+3*cutsceneStep, centerY, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(78), centerX+80-3*cutsceneStep, centerY-20, Graphics.VCENTER | Graphics.HCENTER);
                } else
                if(cutsceneTimer>=56&&cutsceneTimer<60){
                  g.drawImage(getImage(77), centerX+29-cutsceneStep*5/2, centerY, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(76), centerX-40+3*cutsceneStep, centerY, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(78), centerX+80-3*cutsceneStep, centerY-20, Graphics.VCENTER | Graphics.HCENTER);
                } else
                if(cutsceneTimer>=60&&cutsceneTimer<64){
                  g.drawImage(getImage(77), centerX+29-cutsceneStep*5/2, centerY, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(76), centerX-40+3*cutsceneStep, centerY, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(78), centerX+80-3*cutsceneStep, centerY-20, Graphics.VCENTER | Graphics.HCENTER);
                } else
                if(cutsceneTimer>=64&&cutsceneTimer<66){
                  g.drawImage(getImage(77), centerX+29-cutsceneStep*5/2, centerY, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(76), centerX-40+3*cutsceneStep, centerY, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(78), centerX+80-3*cutsceneStep, centerY-20, Graphics.VCENTER | Graphics.HCENTER);
                } else
                if(cutsceneTimer>=66&&cutsceneTimer<72){
                  g.drawImage(getImage(77), centerX+29-cutsceneStep*5/2, centerY, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(76), centerX-40+3*cutsceneStep, centerY, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(78), centerX+80-3*cutsceneStep, centerY-20, Graphics.VCENTER | Graphics.HCENTER);
                } else
                if(cutsceneTimer>=72&&cutsceneTimer<76){
                  g.drawImage(getImage(77), centerX+29-cutsceneStep*5/2, centerY, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(76), centerX-40+3*cutsceneStep, centerY, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(78), centerX+80-3*cutsceneStep, centerY-20, Graphics.VCENTER | Graphics.HCENTER);
                } else
                if(cutsceneTimer>=76&&cutsceneTimer<80){
                  g.drawImage(getImage(77), centerX+29-cutsceneStep*5/2, centerY, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(76), centerX-40+3*cutsceneStep, centerY, Graphics.VCENTER | Graphics.HCENTER);
                } else
                if(cutsceneTimer>=80&&cutsceneTimer<84){
                  g.drawImage(getImage(77), centerX+29-cutsceneStep*5/2, centerY, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(76), centerX-40+3*cutsceneStep, centerY, Graphics.VCENTER | Graphics.HCENTER);
                }
                // This is the same hand-off as phase 0: paint, release this phase's images, then
                // reset cutsceneTimer and cutsceneStep together.
                if (cutsceneTimer>=83) { cutscenePhase=2; cutsceneTimer=0;cutsceneStep=0;
                  releaseResource(76);
                  releaseResource(77);
                  releaseResource(78);
                }
                break;                        
              case 2:
                if(cutsceneTimer>=0&&cutsceneTimer<3){
                  g.drawImage(getImage(80), centerX+10, centerY+4, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(79), centerX-35, centerY, Graphics.VCENTER | Graphics.HCENTER);
                } else
                if(cutsceneTimer>=0&&cutsceneTimer<4){
                  // cutsceneStep/2 truncates, so sprite 80 moves one pixel every six frames, from x 250
                  // to 237 by cutsceneStep 27. Sprite 79 moves right at cutsceneStep*5/2, from 205 to 272.
                  g.drawImage(getImage(80), centerX+10-cutsceneStep/2, centerY+4, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(79), centerX-35+cutsceneStep*5/2, centerY, Graphics.VCENTER | Graphics.HCENTER);
                } else
                if(cutsceneTimer>=4&&cutsceneTimer<8){
                  g.drawImage(getImage(80), centerX+10-cutsceneStep/2, centerY+4, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(79), centerX-35+cutsceneStep*5/2, centerY, Graphics.VCENTER | Graphics.HCENTER);
                } else
                if(cutsceneTimer>=8&&cutsceneTimer<12){
                  g.drawImage(getImage(80), centerX+10-cutsceneStep/2, centerY+4, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(79), centerX-35+cutsceneStep*5/2, centerY, Graphics.VCENTER | Graphics.HCENTER);
                } else
                if(cutsceneTimer>=12&&cutsceneTimer<16){
                  g.drawImage(getImage(80), centerX+10-cutsceneStep/2, centerY+4, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(79), centerX-35+cutsceneStep*5/2, centerY, Graphics.VCENTER | Graphics.HCENTER);
                } else
                if(cutsceneTimer>=16&&cutsceneTimer<20){
                  g.drawImage(getImage(80), centerX+10-cutsceneStep/2, centerY+4, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(79), centerX-35+cutsceneStep*5/2, centerY, Graphics.VCENTER | Graphics.HCENTER);
                } else
                if(cutsceneTimer>=20&&cutsceneTimer<24){
                  g.drawImage(getImage(80), centerX+10-cutsceneStep/2, centerY+4, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(79), centerX-35+cutsceneStep*5/2, centerY, Graphics.VCENTER | Graphics.HCENTER);
                } else
                if(cutsceneTimer>=24&&cutsceneTimer<26){
                  g.drawImage(getImage(80), centerX+10-cutsceneStep/2, centerY+4, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(79), centerX-35+cutsceneStep*5/2, centerY, Graphics.VCENTER | Graphics.HCENTER);
                  // Sprite 81 is shown for cutsceneTimer 24–71 at y 195. Its x runs from 184 at cutsceneStep
                  // 8 to 229 at cutsceneStep 23.
                  g.drawImage(getImage(81), centerX-80+3*cutsceneStep, centerY+35, Graphics.VCENTER | Graphics.HCENTER);
                } else
                if(cutsceneTimer>=26&&cutsceneTimer<32){
                  g.drawImage(getImage(80), centerX+10-cutsceneStep/2, centerY+4, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(79), centerX-35+cutsceneStep*5/2, centerY, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(81), centerX-80+3*cutsceneStep, centerY+35, Graphics.VCENTER | Graphics.HCENTER);
                } else
                if(cutsceneTimer>=32&&cutsceneTimer<36){
                  g.drawImage(getImage(80), centerX+10-cutsceneStep/2, centerY+4, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(79), centerX-35+cutsceneStep*5/2, centerY, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(81), centerX-80+3*cutsceneStep, centerY+35, Graphics.VCENTER | Graphics.HCENTER);
                } else
                if(cutsceneTimer>=36&&cutsceneTimer<40){
                  g.drawImage(getImage(80), centerX+10-cutsceneStep/2, centerY+4, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(79), centerX-35+cutsceneStep*5/2, centerY, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(81), centerX-80+3*cutsceneStep, centerY+35, Graphics.VCENTER | Graphics.HCENTER);
                } else
                if(cutsceneTimer>=40&&cutsceneTimer<42){
                  g.drawImage(getImage(80), centerX+10-cutsceneStep/2, centerY+4, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(79), centerX-35+cutsceneStep*5/2, centerY, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(81), centerX-80+3*cutsceneStep, centerY+35, Graphics.VCENTER | Graphics.HCENTER);
                } else
                if(cutsceneTimer>=42&&cutsceneTimer<48){
                  g.drawImage(getImage(80), centerX+10-cutsceneStep/2, centerY+4, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(79), centerX-35+cutsceneStep*5/2, centerY, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(81), centerX-80+3*cutsceneStep, centerY+35, Graphics.VCENTER | Graphics.HCENTER);
                } else
                if(cutsceneTimer>=48&&cutsceneTimer<52){
                  g.drawImage(getImage(80), centerX+10-cutsceneStep/2, centerY+4, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(79), centerX-35+cutsceneStep*5/2, centerY, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(81), centerX-80+3*cutsceneStep, centerY+35, Graphics.VCENTER | Graphics.HCENTER);
                } else
                if(cutsceneTimer>=52&&cutsceneTimer<56){
                  g.drawImage(getImage(80), centerX+10-cutsceneStep/2, centerY+4, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(79), centerX-35+cutsceneStep*5/2, centerY, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(81), centerX-80+3*cutsceneStep, centerY+35, Graphics.VCENTER | Graphics.HCENTER);
                } else
                if(cutsceneTimer>=56&&cutsceneTimer<60){
                  g.drawImage(getImage(80), centerX+10-cutsceneStep/2, centerY+4, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(79), centerX-35+cutsceneStep*5/2, centerY, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(81), centerX-80+3*cutsceneStep, centerY+35, Graphics.VCENTER | Graphics.HCENTER);
                } else
                if(cutsceneTimer>=60&&cutsceneTimer<64){
                  g.drawImage(getImage(80), centerX+10-cutsceneStep/2, centerY+4, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(79), centerX-35+cutsceneStep*5/2, centerY, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(81), centerX-80+3*cutsceneStep, centerY+35, Graphics.VCENTER | Graphics.HCENTER);
                } else
                if(cutsceneTimer>=64&&cutsceneTimer<66){
                  g.drawImage(getImage(80), centerX+10-cutsceneStep/2, centerY+4, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(79), centerX-35+cutsceneStep*5/2, centerY, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(81), centerX-80+3*cutsceneStep, centerY+35, Graphics.VCENTER | Graphics.HCENTER);
                } else
                if(cutsceneTimer>=66&&cutsceneTimer<72){
                  g.drawImage(getImage(80), centerX+10-cutsceneStep/2, centerY+4, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(79), centerX-35+cutsceneStep*5/2, centerY, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(81), centerX-80+3*cutsceneStep, centerY+35, Graphics.VCENTER | Graphics.HCENTER);
                } else
                if(cutsceneTimer>=72&&cutsceneTimer<76){
                  g.drawImage(getImage(80), centerX+10-cutsceneStep/2, centerY+4, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(79), centerX-35+cutsceneStep*5/2, centerY, Graphics.VCENTER | Graphics.HCENTER);
                } else
                if(cutsceneTimer>=76&&cutsceneTimer<80){
                  g.drawImage(getImage(80), centerX+10-cutsceneStep/2, centerY+4, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(79), centerX-35+cutsceneStep*5/2, centerY, Graphics.VCENTER | Graphics.HCENTER);
                } else
                if(cutsceneTimer>=80&&cutsceneTimer<84){
                  g.drawImage(getImage(80), centerX+10-cutsceneStep/2, centerY+4, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(79), centerX-35+cutsceneStep*5/2, centerY, Graphics.VCENTER | Graphics.HCENTER);
                }
                if (cutsceneTimer>=83) { cutscenePhase=3; cutsceneTimer=0;cutsceneStep=0;
                  releaseResource(79);
                  releaseResource(80);
                  releaseResource(81);
                }
                break;
              case 3:
                // From here on, positions are absolute pixels and do not depend on cutsceneStep, which
                // keeps counting but goes unused in this phase. Sprites 85 and 84 step toward
                // 276,110 and 211,151 over the first 26 frames and then hold there.
                if(cutsceneTimer>=0&&cutsceneTimer<3){
                  g.drawImage(getImage(85), 178, 206, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(84), 279, 246, Graphics.VCENTER | Graphics.HCENTER);
                } else
                if(cutsceneTimer>=0&&cutsceneTimer<4){
                  g.drawImage(getImage(85), 191, 193, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(84), 265, 226, Graphics.VCENTER | Graphics.HCENTER);
                } else
                if(cutsceneTimer>=4&&cutsceneTimer<8){
                  g.drawImage(getImage(85), 203, 181, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(84), 252, 206, Graphics.VCENTER | Graphics.HCENTER);
                } else
                if(cutsceneTimer>=8&&cutsceneTimer<12){
                  g.drawImage(getImage(85), 216, 168, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(84), 240, 186, Graphics.VCENTER | Graphics.HCENTER);
                } else
                if(cutsceneTimer>=12&&cutsceneTimer<16){
                  g.drawImage(getImage(85), 229, 156, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(84), 230, 171, Graphics.VCENTER | Graphics.HCENTER);
                } else
                if(cutsceneTimer>=16&&cutsceneTimer<20){
                  g.drawImage(getImage(85), 242, 146, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(84), 220, 161, Graphics.VCENTER | Graphics.HCENTER);
                } else
                if(cutsceneTimer>=20&&cutsceneTimer<24){
                  g.drawImage(getImage(85), 254, 134, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(84), 211, 151, Graphics.VCENTER | Graphics.HCENTER);
                } else
                if(cutsceneTimer>=24&&cutsceneTimer<26){
                  g.drawImage(getImage(85), 266, 121, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(84), 211, 151, Graphics.VCENTER | Graphics.HCENTER);
                } else
                if(cutsceneTimer>=26&&cutsceneTimer<32){
                  g.drawImage(getImage(85), 276, 110, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(84), 211, 151, Graphics.VCENTER | Graphics.HCENTER);
                  // The x argument goes 269, 261, 253, 245, 239 while the last argument counts 0
                  // to 4. There is one value per band from cutsceneTimer 26 to 47, and the first band
                  // lasts 6 frames instead of 4.
                  drawSlideImage(g, getImage(87), centerX+29, 0);
                } else
                if(cutsceneTimer>=32&&cutsceneTimer<36){
                  g.drawImage(getImage(85), 276, 110, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(84), 211, 151, Graphics.VCENTER | Graphics.HCENTER);
                  drawSlideImage(g, getImage(87), centerX+21, 1);
                } else
                if(cutsceneTimer>=36&&cutsceneTimer<40){
                  g.drawImage(getImage(85), 276, 110, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(84), 211, 151, Graphics.VCENTER | Graphics.HCENTER);
                  drawSlideImage(g, getImage(87), centerX+13, 2);
                } else
                if(cutsceneTimer>=40&&cutsceneTimer<44){
                  g.drawImage(getImage(85), 276, 110, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(84), 211, 151, Graphics.VCENTER | Graphics.HCENTER);
                  drawSlideImage(g, getImage(87), centerX+5, 3);
                  g.drawImage(getImage(82), 186, 239, Graphics.VCENTER | Graphics.HCENTER);
                } else
                if(cutsceneTimer>=44&&cutsceneTimer<48){
                  g.drawImage(getImage(85), 276, 110, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(84), 211, 151, Graphics.VCENTER | Graphics.HCENTER);
                  drawSlideImage(g, getImage(87), centerX-1, 4);
                  g.drawImage(getImage(82), 186, 239, Graphics.VCENTER | Graphics.HCENTER);
                  // Sprite 83 slides 10 pixels left per band, from 297 at cutsceneTimer 44 to 257 in
                  // cutsceneTimer 60–63. After the flash it sits at 249.
                  g.drawImage(getImage(83), 297, 243, Graphics.VCENTER | Graphics.HCENTER);
                } else
                if(cutsceneTimer>=48&&cutsceneTimer<52){
                  g.drawImage(getImage(85), 276, 110, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(84), 211, 151, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(82), 186, 239, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(83), 287, 243, Graphics.VCENTER | Graphics.HCENTER);
                } else
                if(cutsceneTimer>=52&&cutsceneTimer<56){
                  g.drawImage(getImage(85), 276, 110, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(84), 211, 151, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(82), 186, 239, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(83), 277, 243, Graphics.VCENTER | Graphics.HCENTER);
                } else
                if(cutsceneTimer>=56&&cutsceneTimer<60){
                  g.drawImage(getImage(85), 276, 110, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(84), 211, 151, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(82), 186, 239, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(83), 267, 243, Graphics.VCENTER | Graphics.HCENTER);
                } else
                if(cutsceneTimer>=60&&cutsceneTimer<64){
                  g.drawImage(getImage(85), 276, 110, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(84), 211, 151, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(82), 186, 239, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(83), 257, 243, Graphics.VCENTER | Graphics.HCENTER);
                } else
                if(cutsceneTimer>=64&&cutsceneTimer<66){
                  // This is a two-frame white flash (cutsceneTimer 64–65) with no sprites. The colour
                  // need not be restored, because the clear at the top of the method sets black
                  // again on every frame.
                  g.setColor(0xffffff);
                  g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                } else
                if(cutsceneTimer>=66&&cutsceneTimer<72){
                  // Image 88 is drawn first so that the other sprites in this band paint over it.
                  g.drawImage(getImage(88), centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(85), 276, 110, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(84), 211, 151, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(82), 186, 239, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(83), 249, 243, Graphics.VCENTER | Graphics.HCENTER);
                } else
                if(cutsceneTimer>=72&&cutsceneTimer<76){
                  g.drawImage(getImage(88), centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(85), 276, 110, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(84), 211, 151, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(82), 186, 239, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(83), 249, 243, Graphics.VCENTER | Graphics.HCENTER);
                } else
                if(cutsceneTimer>=76&&cutsceneTimer<80){
                  g.drawImage(getImage(88), centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(85), 276, 110, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(84), 211, 151, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(82), 186, 239, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(83), 249, 243, Graphics.VCENTER | Graphics.HCENTER);
                } else
                if(cutsceneTimer>=80&&cutsceneTimer<89){
                  g.drawImage(getImage(88), centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(85), 276, 110, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(84), 211, 151, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(82), 186, 239, Graphics.VCENTER | Graphics.HCENTER);
                  g.drawImage(getImage(83), 249, 243, Graphics.VCENTER | Graphics.HCENTER);
                }
                  
                // Phase 3 ends at 86 frames, not 83. This branch leaves cutsceneTimer and cutscenePhase
                // unchanged, so any later call that reaches this case with cutsceneTimer at 86 or more
                // runs it again.
                if (cutsceneTimer>=86) {
                  // Images 82–88 are not released one by one as in the earlier phases. The cache
                  // is cleared as a whole before loadLevel runs.
                  clearCache();
                  loadLevel(2, 2,  false);
                }
                break;
              default:
                break;
            }
}

   public static boolean soundEnabled = false;
   public static int rageMeter;
   public static int rageMax;
   public Image[] buttonImages;
   public int action;
   public int pointerX;
   public int pointerY;
   public int status;
   public boolean busy;
   public byte tapTicks;
   public int firstTapKey;
   public ObjectList choiceList;
   public static int offsetX = 0;
   public int selectIndex = 0;
   public int knobY = 240;
   public int pointer0OnPad;
   public int pointer1OnPad;
   public boolean running;
   public byte loadState;

   private static boolean evaluateCondition(final String scriptString, final String msg) {
      boolean isMatch = true;
      final int andPos = scriptString.indexOf("&&");
      final int orPos = scriptString.indexOf("||");
      String lhs = "";
      String strCompareRight = "";
      // Only an operator at index 1 or later counts; one at the very start is treated as absent.
      // When both occur, && decides the split and the mode.
      if ((andPos > 0) || (orPos > 0)) {
         // split at whichever operator was found
         final int splitAt = (andPos > 0) ? andPos : orPos;
         // The character just before the operator is dropped, so operands are expected to be
         // separated by a space: "a && b" gives "a" and "b".
         lhs = scriptString.substring(0, (splitAt - 1)).trim();
         strCompareRight = scriptString.substring((splitAt + 2), scriptString.length()).trim();
      }
      // With && the condition fails only when both sides are numeric, with || when either is, and
      // without an operator when the whole string is; a failure logs msg and returns false.
      if (andPos > 0) {
         if (testComparison(lhs) && testComparison(strCompareRight)) {
            isMatch = false;
         }
      } else if (orPos > 0) {
         if (testComparison(lhs) || testComparison(strCompareRight)) {
            isMatch = false;
         }
      } else if (testComparison(scriptString)) {
         isMatch = false;
      }
      if (!isMatch) {
         jumpToLabel(msg);
         return false;
      }
      // With an empty msg a match also needs an entry whose first int is 9 at or after menuIndex;
      // menuIndex moves past the other entries and stops on that one, and the result is false if
      // none remains.
      if (msg.length() <= 0) {
         for (int i = menuIndex; i < scriptCommands.size(); ++i) {
            final ObjectList s = (ObjectList) scriptCommands.get(i);
            if (s.getInt(0) == 9) {
               return isMatch;
            }
            ++menuIndex;
         }
         return false;
      }
      return isMatch;
   }

   /**
    * Offset of the position the sprite reaches after one step of its current velocity.
    */
   private int nextCellIndex(final Sprite sprite) {
      return cellIndexAt((sprite.posX + sprite.velocityX), (sprite.posZ + sprite.velocityZ));
   }

   /**
    * Reads a binary sequence file from the jar root: a model type byte, one ignored byte, frame
    * links of five values, per-frame boxes and tiles, then the palette block. The reads follow the
    * file layout and cannot be reordered.
    */
   private static TileData loadSequence(final String fileName) {
      try {
         final TileData rs = new TileData();
         final DataInputStream in = openResource(("/" + fileName));
         final byte modelType = in.readByte();
         in.readByte();
         final int frameLinkNum = in.readUnsignedShort();
         rs.imageClips = new short[(frameLinkNum * 5)];
         for (int i = 0; i < frameLinkNum; ++i) {
            // Unsigned 16-bit values are kept in shorts, so anything above 32767 reads back
            // negative; readers must mask with 0xFFFF to recover it.
            rs.imageClips[(i * 5)] = (short) in.readUnsignedShort();
            rs.imageClips[((i * 5) + 1)] = (short) in.readUnsignedShort();
            rs.imageClips[((i * 5) + 2)] = (short) in.readUnsignedShort();
            rs.imageClips[((i * 5) + 3)] = (short) in.readUnsignedByte();
            rs.imageClips[((i * 5) + 4)] = (short) in.readUnsignedByte();
         }
         final int frameNum = in.readUnsignedShort();
         rs.frameParts = new short[frameNum][];
         byte[][] spriteSheetTemp = new byte[frameNum][];
         byte[][] maskTemp = new byte[frameNum][];
         byte[][] tileImagesTemp = new byte[frameNum][];
         byte[][] bitmapRowsTemp = new byte[frameNum][];
         switch (modelType) {
            case 1:
               rs.attackBoxesRight = new short[frameNum][];
               rs.attackBoxesLeft = new short[frameNum][];
               spriteSheetTemp = new byte[frameNum][];
               tileImagesTemp = new byte[frameNum][];
               break;
            case 2:
               rs.bodyBoxesRight = new short[frameNum][];
               rs.bodyBoxesLeft = new short[frameNum][];
               maskTemp = new byte[frameNum][];
               bitmapRowsTemp = new byte[frameNum][];
               break;
            case 3:
               rs.attackBoxesRight = new short[frameNum][];
               rs.bodyBoxesRight = new short[frameNum][];
               rs.attackBoxesLeft = new short[frameNum][];
               rs.bodyBoxesLeft = new short[frameNum][];
               spriteSheetTemp = new byte[frameNum][];
               maskTemp = new byte[frameNum][];
               tileImagesTemp = new byte[frameNum][];
               bitmapRowsTemp = new byte[frameNum][];
               break;
         }
         for (int j = 0; j < frameNum; ++j) {
            switch (modelType) {
               // Only type 3 reads per-frame boxes: four bytes into attackBoxesRight, then four into
               // bodyBoxesRight. attackBoxesLeft and bodyBoxesLeft get their values from the mirroring below.
               case 3:
                  rs.attackBoxesRight[j] = new short[4];
                  rs.attackBoxesLeft[j] = new short[4];
                  spriteSheetTemp[j] = new byte[4];
                  tileImagesTemp[j] = new byte[4];
                  in.read(spriteSheetTemp[j], 0, 4);
                  rs.bodyBoxesRight[j] = new short[4];
                  rs.bodyBoxesLeft[j] = new short[4];
                  maskTemp[j] = new byte[4];
                  bitmapRowsTemp[j] = new byte[4];
                  in.read(maskTemp[j], 0, 4);
                  break;
            }
            // Each tile is a signed short followed by three signed bytes, stored flat, four values
            // per tile.
            final int tileNum = in.readUnsignedByte();
            rs.frameParts[j] = new short[(tileNum * 4)];
            for (int k = 0; k < (tileNum * 4); ++k) {
               if ((k % 4) == 0) {
                  rs.frameParts[j][k] = in.readShort();
               } else {
                  rs.frameParts[j][k] = in.readByte();
               }
            }
         }
         if (modelType == 3) {
            for (int j2 = 0; j2 < spriteSheetTemp.length; ++j2) {
               for (int k2 = 0; k2 < spriteSheetTemp[0].length; ++k2) {
                  rs.attackBoxesRight[j2][k2] = spriteSheetTemp[j2][k2];
               }
            }
            for (int j2 = 0; j2 < tileImagesTemp.length; ++j2) {
               for (int k2 = 0; k2 < tileImagesTemp[0].length; ++k2) {
                  rs.attackBoxesLeft[j2][k2] = tileImagesTemp[j2][k2];
               }
            }
            for (int j2 = 0; j2 < maskTemp.length; ++j2) {
               for (int k2 = 0; k2 < maskTemp[0].length; ++k2) {
                  rs.bodyBoxesRight[j2][k2] = maskTemp[j2][k2];
               }
            }
            for (int j2 = 0; j2 < bitmapRowsTemp.length; ++j2) {
               for (int k2 = 0; k2 < bitmapRowsTemp[0].length; ++k2) {
                  rs.bodyBoxesLeft[j2][k2] = bitmapRowsTemp[j2][k2];
               }
            }
            // horizontally mirrored boxes are derived from the read ones
            for (int j2 = 0; j2 < spriteSheetTemp.length; ++j2) {
               // Mirroring swaps and negates the horizontal edges and keeps indices 1 and 3, so
               // attackBoxesRight {-5, -20, 8, 0} yields attackBoxesLeft {-8, -20, 5, 0}; bodyBoxesRight mirrors
               // into bodyBoxesLeft the same way. The byte cast turns -(-128) back into -128.
               rs.attackBoxesLeft[j2][0] = (byte) -rs.attackBoxesRight[j2][2];
               rs.attackBoxesLeft[j2][2] = (byte) -rs.attackBoxesRight[j2][0];
               rs.attackBoxesLeft[j2][1] = rs.attackBoxesRight[j2][1];
               rs.attackBoxesLeft[j2][3] = rs.attackBoxesRight[j2][3];
               rs.bodyBoxesLeft[j2][0] = (byte) -rs.bodyBoxesRight[j2][2];
               rs.bodyBoxesLeft[j2][2] = (byte) -rs.bodyBoxesRight[j2][0];
               rs.bodyBoxesLeft[j2][1] = rs.bodyBoxesRight[j2][1];
               rs.bodyBoxesLeft[j2][3] = rs.bodyBoxesRight[j2][3];
            }
         }
         final int actionCount = in.readUnsignedShort();
         rs.stepCounts = new byte[actionCount];
         rs.actionSteps = new short[actionCount][];
         for (int l = 0; l < actionCount; ++l) {
            // Each palette entry is a count byte followed by that many pairs of a signed short and
            // a signed byte. The count is kept as a byte, so counts above 127 read back negative.
            final int stepCount = in.readUnsignedByte();
            rs.stepCounts[l] = (byte) stepCount;
            rs.actionSteps[l] = new short[(stepCount * 2)];
            for (int m = 0; m < (stepCount * 2); ++m) {
               if ((m % 2) == 0) {
                  rs.actionSteps[l][m] = in.readShort();
               } else {
                  rs.actionSteps[l][m] = in.readByte();
               }
            }
         }
         closeStream(in);
         return rs;
      } catch (final Exception ex) {
         logError(ex, ("fileNameFailed = " + fileName));
         return null;
      }
   }

   private static ObjectList splitTokens(final String text, final String divide) {
      String str = "";
      String code = text;
      // Appending the divider ends the last token. Dividers are skipped one character at a time,
      // so divide must be a single character.
      code = (code + divide);
      str = "";
      final ObjectList strList = new ObjectList();
      // An empty code yields a list holding one empty string.
      if (code.length() < 2) {
         strList.add("");
         return strList;
      }
      String temp = code;
      for (int oldPos = 0, newPos = 0, i = 0; i < temp.length();) {
         if ((newPos = temp.indexOf(divide, oldPos)) < 0) {
            return strList;
         }
         // Two dividers in a row give an empty token, on which charAt(0) throws, so input must not
         // contain them.
         str = temp.substring(oldPos, newPos);
         // A quoted token runs to the next quote, so it may hold the divider; the quotes are
         // stripped and the divider right after the closing quote is skipped. With "," the input
         // a,"b,c",$x gives a, b,c and the lookup of x.
         if (str.charAt(0) == ("" + '\"').charAt(0)) {
            newPos = temp.indexOf(("" + '\"'), (oldPos + 1));
            str = temp.substring((oldPos + 1), newPos);
            ++newPos;
         }
         // A token starting with $ is replaced by the string form of lookupValue for the rest of
         // the name.
         if (str.charAt(0) == '$') {
            str = (String.valueOf(lookupValue(str.substring(1))));
         }
         strList.add(str);
         ++i;
         oldPos = ++newPos;
      }
      return strList;
   }

   private void loadShopImages() {
      try {
         // Images shop_0 to shop_6 load in order; a failure stops the loop and leaves that slot
         // and later ones null. Slot 6 is the button drawn by drawShopHud.
         buttonImages = new Image[7];
         for (int i = 0; i < 7; ++i) {
            buttonImages[i] = Image.createImage(("/shop/shop_" + i + ".png"));
         }
      } catch (final Exception e) {
      }
   }

   private void registerTap(final int keyCode) {
      // The first value is stored; the same value again, with nothing pending, moves to
      // pendingAction; once both are set and differ, resetDoubleTap runs. Calls of 5, 5, 7 and then any
      // value reach resetDoubleTap on the fourth call, while 5, 5, 5 never do.
      if (firstTapKey == 0) {
         firstTapKey = keyCode;
         tapTicks = 0;
      } else if ((pendingAction == 0) & (firstTapKey == keyCode)) {
         firstTapKey = 0;
         pendingAction = keyCode;
      } else if ((pendingAction != 0) & (firstTapKey != 0) & (firstTapKey != pendingAction)) {
         resetDoubleTap();
      }
   }

   private void onPointerPressed(final int x, final int y) {
      // The pad accepts x 84 to 164 and y 224 to 314; outside it the cursor goes back to 97, 240,
      // the same as the field defaults.
      if ((x > 83) && (x < 165) && (y > 223) && (y < 315)) {
         // Pointers 0 and 1 each raise their own flag.
         if (DefaultVirtualDevice.pointerID == 0) {
            pointer0OnPad = 1;
         }
         if (DefaultVirtualDevice.pointerID == 1) {
            pointer1OnPad = 1;
         }
         knobX = x - 28;
         knobY = y - 31;
         // Sectors 1 to 4 select directions 4, 8, 1 and 2.
         if (aimSector(x, y) == 1) {
            action = 1;
            // In mode 3, with stateCode 1 or 2, the cooldown slots latch per direction: a
            // sector clears the other three and restarts the state only on its first press, not
            // while held.
            if ((gameMode == 3) && ((player.stateCode == 1) || (player.stateCode == 2))) {
               cooldowns[1] = 0;
               cooldowns[2] = 0;
               cooldowns[3] = 0;
               if (cooldowns[0] == 0) {
                  // The direction is set between the two changeState calls so the second one sees
                  // the new direction.
                  changeState(player, null, (short) 0);
                  player.setDirection(4);
                  changeState(player, null, (short) 1);
                  cooldowns[0] = 1;
               }
            }
         } else if (aimSector(x, y) == 2) {
            action = 2;
            if ((gameMode == 3) && ((player.stateCode == 1) || (player.stateCode == 2))) {
               cooldowns[0] = 0;
               cooldowns[2] = 0;
               cooldowns[3] = 0;
               if (cooldowns[1] == 0) {
                  changeState(player, null, (short) 0);
                  player.setDirection(8);
                  changeState(player, null, (short) 1);
                  cooldowns[1] = 1;
               }
            }
         } else if (aimSector(x, y) == 3) {
            action = 3;
            if ((gameMode == 3) && ((player.stateCode == 1) || (player.stateCode == 2))) {
               cooldowns[1] = 0;
               cooldowns[0] = 0;
               cooldowns[3] = 0;
               if (cooldowns[2] == 0) {
                  changeState(player, null, (short) 0);
                  player.setDirection(1);
                  changeState(player, null, (short) 2);
                  cooldowns[2] = 1;
               }
            }
         } else if (aimSector(x, y) == 4) {
            action = 4;
            if ((gameMode == 3) && ((player.stateCode == 1) || (player.stateCode == 2))) {
               cooldowns[1] = 0;
               cooldowns[2] = 0;
               cooldowns[0] = 0;
               if (cooldowns[3] == 0) {
                  changeState(player, null, (short) 0);
                  player.setDirection(2);
                  changeState(player, null, (short) 2);
                  cooldowns[3] = 1;
               }
            }
         }
      } else {
         knobX = 97;
         knobY = 240;
         if ((gameMode == 3) && (player.stateCode != 1)) {
            final short s = player.stateCode;
         }
      }
   }

   /**
    * Sets the reaction of attacked to actionID: motion, facing and frame state. Direction bit 1
    * means negative x, bit 2 positive x, bit 4 negative z and bit 8 positive z, as the velocities
    * below show.
    */
   private void applyAction(final Sprite attacked, final Sprite attacker, final int actionID) {
      int i = 0;
      switch (actionID) {
         case 0:
            // Stopping clears all motion and drops the depth bits, keeping only the horizontal
            // facing; bit 2 wins over bit 1.
            attacked.velocityX = 0;
            attacked.accelY = 0;
            attacked.velocityY = 0;
            attacked.velocityZ = 0;
            if ((attacked.getDirection() & 2) != 0) {
               attacked.setDirection(2);
            } else {
               attacked.setDirection(1);
            }
            setAction(attacked, 0, attacked.getDirection(), true);
            break;
         case 1:
            switch (attacked.getDirection()) {
               case 1:
                  setVelocity(attacked, -4, 0, 0, 0);
                  break;
               case 2:
                  setVelocity(attacked, 4, 0, 0, 0);
                  break;
               case 4:
                  setVelocity(attacked, 0, -2, 0, 0);
                  break;
               case 5:
                  setVelocity(attacked, -4, -2, 0, 0);
                  break;
               case 6:
                  setVelocity(attacked, 4, -2, 0, 0);
                  break;
               case 8:
                  setVelocity(attacked, 0, 2, 0, 0);
                  break;
               case 9:
                  setVelocity(attacked, -4, 2, 0, 0);
                  break;
               case 10:
                  setVelocity(attacked, 4, 2, 0, 0);
                  break;
            }
            setAction(attacked, 1, attacked.getDirection(), false);
            break;
         case 2:
            if ((attacked.getDirection() & 2) != 0) {
               attacked.velocityX = 6;
            } else if ((attacked.getDirection() & 1) != 0) {
               attacked.velocityX = -6;
            }
            if ((attacked.getDirection() & 4) != 0) {
               attacked.velocityZ = -3;
            } else if ((attacked.getDirection() & 8) != 0) {
               attacked.velocityZ = 3;
            }
            setAction(attacked, 1, attacked.getDirection(), false);
            break;
         case 4:
         case 5:
            // Here moveTargetX and moveTargetZ hold a target point, which case 533 fills from
            // cellCenter, and the sprite turns toward it on both axes: a target with larger x
            // and z gives mode 10 and velocity 4, 2.
            if (attacked.moveTargetX > attacked.posX) {
               attacked.setDirection(2);
               attacked.velocityX = 4;
            } else {
               attacked.setDirection(1);
               attacked.velocityX = -4;
            }
            if (attacked.moveTargetZ > attacked.posZ) {
               attacked.setDirection(attacked.getDirection() | 8);
               attacked.velocityZ = 2;
            } else {
               attacked.setDirection(attacked.getDirection() | 4);
               attacked.velocityZ = -2;
            }
            // Sprites with stateCode 5 move at 8 instead of 4 horizontally.
            if (attacked.stateCode == 5) {
               attacked.velocityX <<= 1;
               setAction(attacked, 1, attacked.getDirection(), true);
               break;
            }
            setAction(attacked, 1, attacked.getDirection(), true);
            break;
         case 6:
            setAction(attacked, 1, attacked.getDirection(), true);
            break;
         case 1536:
            attacked.velocityX = 0;
            attacked.velocityZ = 0;
            // The held sprite sits 6 above the player at the same depth, half its width ahead in
            // the player's facing direction and turned back toward the player.
            attacked.posY = (player.posY - 6);
            attacked.posZ = player.posZ;
            if ((player.getDirection() & 2) != 0) {
               attacked.setDirection(1);
               attacked.posX = (player.posX + (attacked.width >> 1));
            } else {
               attacked.setDirection(2);
               attacked.posX = (player.posX - (attacked.width >> 1));
            }
            setAction(attacked, 7, attacked.getDirection(), true);
            break;
         case 1537:
            if ((player.getDirection() & 2) != 0) {
               attacked.setDirection(2);
               attacked.velocityX = 4;
            } else {
               attacked.setDirection(1);
               attacked.velocityX = (-4);
            }
            attacked.posX = player.posX;
            attacked.posY = (attacked.posY - 12);
            // Velocity is dropped when the first tile along the path is hostile, so the sprite is
            // not moved into it.
            if (isBlockedTile(firstHitTile(attacked.posX, (attacked.posX + attacked.velocityX), attacked.posZ, (attacked.posZ + attacked.velocityZ)))) {
               attacked.velocityX = 0;
            }
            setAction(attacked, 9, attacked.getDirection(), true);
            break;
         case 1538:
            attacked.accelY = 6;
            attacked.velocityY = -10;
            if ((player.getDirection() & 2) != 0) {
               attacked.velocityX = 14;
            } else {
               attacked.velocityX = -14;
            }
            if (!applyDamage(attacked, attacker)) {
               setAction(attacked, 10, attacked.getDirection(), true);
            }
            break;
         case 1539:
            startShake(5, 1);
            attacked.accelY = 3;
            attacked.velocityY = -6;
            if ((attacked.getDirection() & 2) != 0) {
               attacked.velocityX = 4;
            } else {
               attacked.velocityX = -4;
            }
            if (isBlockedTile(firstHitTile(attacked.posX, (attacked.posX + attacked.velocityX), attacked.posZ, (attacked.posZ + attacked.velocityZ)))) {
               attacked.velocityX = 0;
            }
            setAction(attacked, 11, attacked.getDirection(), true);
            break;
         case 1542:
            setAction(attacked, 8, attacked.getDirection(), true);
            placeHudSprite(attacked, false);
            if (grabHitCount < 3) {
               applyDamage(attacked, attacker);
            }
            break;
         case 1792:
            setAction(attacked, 11, attacked.getDirection(), true);
            break;
         case 2048:
            setAction(attacked, 12, attacked.getDirection(), true);
            break;
         case 3840:
            if (attacked.dropKinds != null) {
               for (; i < attacked.dropKinds.length; ++i) {
                  spawnEffect(attacked, attacked.dropKinds[i]);
               }
            }
            setAction(attacked, 13, attacked.getDirection(), true);
            break;
         case 512:
            break;
         case 533: {
            final int[] pos = cellCenter(38, 8);
            attacked.moveTargetX = pos[0];
            attacked.moveTargetZ = pos[1];
            attacked.velocityX = (-8);
            attacked.setDirection(1);
            setAction(attacked, 2, attacked.getDirection(), true);
            break;
         }
         case 768:
            if (attacker != null) {
               if ((attacker.kind == 0) && ((attacker.getDirection() & 2) != 0)) {
                  attacked.setDirection(1);
               } else {
                  attacked.setDirection(2);
               }
               // A true result from applyDamage skips the hit animation and the HUD placement;
               // every case here that calls it follows this rule except 1542, which ignores the
               // result.
               if (applyDamage(attacked, attacker)) {
                  break;
               }
               applyKnockback(attacker, attacked);
            }
            setAction(attacked, 4, attacked.getDirection(), true);
            placeHudSprite(attacked, false);
            break;
         case 769:
            if (attacker != null) {
               if ((attacker.kind == 0) && ((attacker.getDirection() & 2) != 0)) {
                  attacked.setDirection(1);
               } else {
                  attacked.setDirection(2);
               }
               if (applyDamage(attacked, attacker)) {
                  break;
               }
               applyKnockback(attacker, attacked);
            }
            moveActor(attacked);
            setAction(attacked, 3, attacked.getDirection(), true);
            placeHudSprite(attacked, true);
            break;
         case 770:
         case 771:
            if (attacker != null) {
               // With an attacker the victim first takes the attacker's mode, and the flip below
               // turns it to face the attacker while flinging it the way the attacker faces: an
               // attacker facing 2 gives mode 1 and velocityX 8.
               attacked.setDirection(attacker.getDirection());
               if (applyDamage(attacked, attacker)) {
                  break;
               }
            } else {
               // With no attacker the mode is bit-inverted, so a sprite facing 2 has bit 1 set
               // below, keeps facing 2 and is flung at velocityX -8; facing 1 likewise keeps 1
               // with +8.
               attacked.setDirection(~attacked.getDirection());
            }
            attacked.velocityZ = 0;
            attacked.accelY = 3;
            attacked.velocityY = -13;
            if ((attacked.getDirection() & 2) != 0) {
               attacked.setDirection(1);
               attacked.velocityX = 8;
            } else if ((attacked.getDirection() & 1) != 0) {
               attacked.setDirection(2);
               attacked.velocityX = -8;
            }
            // Horizontal launch is cancelled when the tile ahead or the current cell is hostile,
            // so the sprite only rises and falls in place.
            if (isBlockedTile(firstHitTile(attacked.posX, (attacked.posX + attacked.velocityX), attacked.posZ, (attacked.posZ + attacked.velocityZ))) || isBlockedTile(tileFlagsAt(attacked.posX, attacked.posZ))) {
               attacked.velocityX = 0;
            }
            if (actionID == 771) {
               setAction(attacked, 6, attacked.getDirection(), true);
            } else {
               setAction(attacked, 5, attacked.getDirection(), true);
            }
            placeHudSprite(attacked, false);
            break;
         case 772:
            attacked.accelY = 3;
            attacked.velocityY = -6;
            // Keeps the sign of the horizontal motion but sets its speed to 4; zero counts as
            // negative.
            if (attacked.velocityX > 0) {
               attacked.velocityX = 4;
            } else {
               attacked.velocityX = -4;
            }
            if (isBlockedTile(firstHitTile(attacked.posX, (attacked.posX + attacked.velocityX), attacked.posZ, (attacked.posZ + attacked.velocityZ)))) {
               attacked.velocityX = 0;
            }
            setAction(attacked, 11, attacked.getDirection(), true);
            break;
         case 16:
            if (!applyDamage(attacked, attacker)) {
               setAction(attacked, 14, attacked.getDirection(), true);
               placeHudSprite(attacked, true);
            }
            break;
         default:
            setAction(attacked, 0, attacked.getDirection(), true);
            break;
      }
   }

   private void drawShopHud(final Graphics g) {
      if ((gameMode != 17) && (battleRole == 0)) {
         // Positions assume a 480 pixel wide screen; the shop button is right-aligned at the top.
         g.drawImage(buttonImages[6], (SCREEN_WIDTH - buttonImages[6].getWidth()), 1, 0);
         g.drawImage(rageIcon, 385, 175, 0);
         g.drawImage(healIcon, 430, 175, 0);
         drawOutlinedText(g, ("" + bonusLives), 440, 192, 0, -1, 0);
         drawOutlinedText(g, ("" + bonusPoints), 395, 192, 0, -1, 0);
         // Checked on every draw and before any tap: while lives remain, health of 10 or less
         // costs one life, is refilled to 1200 and saved.
         if ((bonusLives > 0) && (player.health <= 10)) {
            --bonusLives;
            player.health = 1200;
            saveProgress();
         }
         // Taps are ignored while busy, or while choiceList is shown with choiceActive 1.
         if (!busy && ((choiceList == null) || (choiceActive != 1))) {
            if (player != null) {
               if (pointInRect(pointerX, pointerY, (SCREEN_WIDTH - buttonImages[6].getWidth()), 1, buttonImages[6].getWidth(), buttonImages[6].getHeight())) {
                  // The current gameMode is kept in cursor before switching to mode 152.
                  cursor = gameMode;
                  gameMode = 152;
                  // Resetting the pointer to -1 consumes the tap so one press acts once, even when
                  // nothing is bought.
                  pointerX = -1;
                  pointerY = -1;
               } else if (pointInRect(pointerX, pointerY, 385, 175, rageIcon.getWidth(), rageIcon.getHeight())) {
                  // Points are spent only when power is below 1000; power is set to 1000 and
                  // the rage meter is filled.
                  if ((bonusPoints > 0) && (player.power < 1000)) {
                     --bonusPoints;
                     player.power = 1000;
                     rageMeter = rageMax;
                     saveProgress();
                  }
                  pointerX = -1;
                  pointerY = -1;
               } else if (pointInRect(pointerX, pointerY, 430, 175, healIcon.getWidth(), healIcon.getHeight())) {
                  // A life is spent only when health is not already 1200.
                  if ((bonusLives > 0) && (player.health != 1200)) {
                     --bonusLives;
                     player.health = 1200;
                     saveProgress();
                  }
                  pointerX = -1;
                  pointerY = -1;
               }
            }
         }
      }
   }

    public int      level;





    public int      idleTicks;

    public int      flashTicks;






    /**
     * Packs the move check into one int: the low 16 bits hold nextCellIndex(sprite) and the upper bits
     * hold a single bit per blocking cause. 0x10000 and 0x20000 mean the left and right map edges.
     * 0x40000 and 0x80000 mean the left and right view edges. 0x100000, 0x200000, 0x400000 and
     * 0x800000 mean blocked to the left, right, up and down.
     */
    private int checkMove(Sprite sprite) {
        int velX = sprite.velocityX;//X軸方向移動量
        int velZ = sprite.velocityZ;//Z軸方向移動量
        int x = sprite.posX;//X座標
        int z = sprite.posZ;//Z座標
        int x2 = x + velX;//次のX座標
        int z2 = z + velZ;//次のZ座標
        int result;
        if (velX != 0 && velZ != 0) {
            tileFlagsAt(x, z);//現在のセル
            final boolean right = velX > 0;//右に移動
            final boolean down = velZ > 0;//下に移動
            final int pathX = firstHitTile(x, x2, z, z);//次のX座標までのセル
            final int pathZ = firstHitTile(x, x, z, z2);//次のZ座標までのセル
            final int nextCellX = cellIndexAt(x2, z);//次のセル
            final int nextCellZ = cellIndexAt(x, z2);//次のセル
            final int direction = nextCellIndex(sprite);
            int flags = 0;
            //左端
            if (x2 <= sprite.width >> 1 && velX < 0) {
                if (pathZ == -1) {
                    sprite.velocityZ = 0;
                }
                result = direction & 0xFFFF | 0x10000;
            //右端
            } else if (x2 >= tileMap[0].length * tileWidth - (sprite.width >> 1) && velX > 0) {
                if (pathZ == -1) {
                    sprite.velocityZ = 0;
                }
                result = direction & 0xFFFF | 0x20000;
            } else {
                if (pathX == -1) flags = right ? 32 : 16;//移動先
                if (pathZ == -1 || nextCellZ == -1 || z2 > tileMap.length * cellHeight) flags |= down ? 128 : 64;//下

                if ((isBlockedTile(pathX) && isBlockedTile(pathZ))//ふさがっている場合
                    || (nextCellX == -1 && nextCellZ == -1)) {
                    flags = (right ? 32 : 16) | (down ? 128 : 64);
                } else if (isBlockedTile(pathX) && (!isBlockedTile(pathZ) || pathZ != -1)) {
                    flags = right ? 32 : 16;
                } else if (isBlockedTile(pathX) && pathX == -1 || !isBlockedTile(pathZ)) {
                    if (x2 - viewX <= sprite.width >> 1) {
                        if (pathZ == -1) {
                            sprite.velocityZ = 0;
                        }
                        return direction & 0xFFFF | 0x40000;
                    }
                    // 480 is the visible width measured from viewX. The sprite may not get closer
                    // than half its width to either view edge.
                    if (x2 - viewX >= SCREEN_WIDTH - (sprite.width >> 1)) {
                        if (pathZ == -1) {
                            sprite.velocityZ = 0;
                        }
                        return direction & 0xFFFF | 0x80000;
                    }
                } else {
                    flags |= down ? 128 : 64;
                }
                // The 16/32/64/128 flags become 0x100000/0x200000/0x400000/0x800000 after the
                // shift, so diagonal moves report the same codes as the single-axis branch below.
                result = flags << 16 | direction & 0xFFFF;
            }
        } else {
            if (velX != 0) {
                final int currentTile = tileFlagsAt(x, z);//現在のセル
                final boolean right = velX > 0;//右に移動
                final int pathX = firstHitTile(x, x2, z, z2);
                final int direction = nextCellIndex(sprite);
                if (x2 <= sprite.width >> 1 && !isBlockedTile(pathX)
                        && velX < 0) {
                    return direction & 0xFFFF | 0x10000;
                }
                if (x2 >= tileMap[0].length * tileWidth - (sprite.width >> 1)
                        && !isBlockedTile(pathX) && velX > 0) {
                    return direction & 0xFFFF | 0x20000;
                }
                // A hostile tile ahead only counts as a block when its cell index is above the
                // current cell index and not negative.
                if (isBlockedTile(pathX) && currentTile < pathX && pathX >= 0) {
                    return right ? direction & 0xFFFF | 0x200000
                            : direction & 0xFFFF | 0x100000;
                }
                if (x2 - viewX <= sprite.width >> 1 && !isBlockedTile(pathX)) {
                    return direction & 0xFFFF | 0x40000;
                }
                if (x2 - viewX >= SCREEN_WIDTH - (sprite.width >> 1)
                        && !isBlockedTile(pathX)) {
                    return direction & 0xFFFF | 0x80000;
                }
            } else if (velZ != 0) {
                final boolean down = velZ > 0;
                final int targetTile = tileFlagsAt(x2, z2);
                final int direction = nextCellIndex(sprite);
                if (targetTile == -1 || isBlockedTile(targetTile)) {
                    // Only a downward block clears velocityZ. An upward block returns 0x400000 and
                    // leaves the velocity for the caller.
                    if (down) {
                        sprite.velocityZ = 0;
                        return direction & 0xFFFF | 0x800000;
                    }
                    return direction & 0xFFFF | 0x400000;
                }
            }
            // -1 means nothing blocks the move, including when both velocities are zero. Because
            // -1 has every bit set, callers must compare against -1 before testing any flag bit.
            result = -1;
        }
        return result;
    }

    /**
     * Returns true when attacker touched defender, either with its own box or with a non-child
     * shadow sprite. A sprite never collides with itself.
     */
    private boolean resolveCollision(Sprite attacker, Sprite defender) {
        boolean hit = false;
        if (attacker != defender) {
            if (collides(attacker, defender)
                    && (byte) (defender.stateCode >> 8) != 3) {//当たり判定が発生した場合
                switch (defender.kind) {
                    //プレイヤーにあたった場合
                    case 0:
                        // While invincibleTicks runs, the player can only be hit by an attacker whose
                        // stateCode is 533.
                        if (invincibleTicks != 0
                                && attacker.stateCode != 533) {
                            return hit;
                        }
                        defender.attackIndex = 0;
                        if (defender.velocityY != 0) {
                            hit = true;
                        }
                        if (hit) {
                            changeState(defender, attacker, (short) 770);
                            break;
                        }
                        if (attacker.kind == 25) {
                            changeState(defender, attacker, (short) 770);
                            // After a hit from sprite 25, the player is protected for 80 ticks by
                            // the check above, and the end is flagged.
                            invincibleTicks = 80;
                            playerFlashing = true;
                            break;
                        }
                        //攻撃を受けた場合
                        switch (attacker.stateCode) {
                            case 512:
                                if (attacker.kind == 8) {
                                    changeState(defender, attacker,
                                            (short) 770);
                                    break;
                                }
                                changeState(defender, attacker, (short) 769);
                                break;
                            case 517:
                            case 518:
                            case 519:
                            case 531:
                            case 545:
                            case 546:
                                changeState(defender, attacker, (short) 770);
                                break;
                            case 533:
                                changeState(defender, attacker, (short) 773);
                                break;
                            default:
                                changeState(defender, attacker, (short) 769);
                                break;
                        }
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 27:
                        // While flashTicks is nonzero, ids 11..16 ignore every attacker except one
                        // whose stateCode is 521.
                        if (flashTicks != 0 && attacker.stateCode != 521) {
                            switch (defender.kind) {
                                case 11:
                                case 12:
                                case 13:
                                case 14:
                                case 15:
                                case 16:
                                    return hit;
                                default:
                                    break;
                            }
                        }
                        if (attacker.kind == 0) {
                            hitLanded = true;
                            // hitLanded is set for any player contact. Combo and idleTicks only change
                            // for the listed animState[1] values.
                            switch (attacker.animState[1]) {
                                case 4:
                                case 11:
                                case 21:
                                    changeState(defender, attacker,
                                            (short) 770);
                                    player.comboCount++;
                                    idleTicks = 0;
                                    break;
                                case 15:
                                    // When the defender's stateCode is 531, the player attacker
                                    // is also put into state 770. This happens before the
                                    // defender's own state change.
                                    if (defender.stateCode == 531) {
                                        changeState(attacker, defender, (short) 770);
                                    }
                                    changeState(defender, attacker, (short) 769);
                                    player.comboCount++;
                                    idleTicks = 0;
                                    break;
                                case 16:
                                case 17:
                                case 18:
                                    if (defender.stateCode == 531) {
                                        changeState(attacker, defender, (short) 770);
                                    }
                                    changeState(defender, attacker, (short) 768);
                                    player.comboCount++;
                                    idleTicks = 0;
                                    break;
                                case 19:
                                    changeState(defender, attacker, (short) 770);
                                    player.comboCount++;
                                    idleTicks = 0;
                                    break;
                                case 20:
                                case 33:
                                case 36:
                                    changeState(defender, attacker, (short) 771);
                                    player.comboCount++;
                                    idleTicks = 0;
                                    break;
                                case 31:
                                case 32:
                                    changeState(defender, attacker, (short) 16);
                                    player.comboCount++;
                                    idleTicks = 0;
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 24:
                        changeState(defender, attacker, (short) 1);
                        break;
                    case 25:
                        changeState(defender, attacker, (short) 3840);
                        break;
                    default:
                        break;
                }
                // Reported as a hit even when the switch made no state change, for example with an
                // unlisted kind.
                hit = true;
            } else {
                if (defender.kind > 10 && defender.kind < 17
                        && player.comboCount > 25 && randomRange(0, 10) > 2) {
                    changeState(defender, attacker, (short) 518);
                }
                if (attacker.projectile != null
                        && !attacker.projectile.hidden
                        && collides(attacker.projectile, defender)
                        && (byte) (defender.stateCode >> 8) != 3
                        && (defender.kind != 0 || invincibleTicks == 0)) {
                    setAction(attacker.projectile, 1,
                            attacker.projectile.getDirection(), true);
                    switch (defender.kind) {
                        case 0:
                            changeState(defender, attacker, (short) 770);
                            break;
                        default:
                            break;
                    }
                    hit = true;
                }
            }
        }
        return hit;
    }

    /**
     * Steps mover by 2 units per axis along the direction code from directionTo. The codes combine 1
     * = -X, 2 = +X, 4 = -Z and 8 = +Z, so 5 = 4|1. An axis the code does not name keeps its old
     * velocity. Passing the same sprite twice only returns its direction.
     */
    private static int steerToward(Sprite mover, Sprite target) {
        final int direction;
        if (mover == target) {
            direction = mover.getDirection();
        } else {
            int dstX = target.posX;
            int dstZ = target.posZ;
            int width2 = target.width;
            int ht = target.zHeight;
            int dx = dstX - mover.posX;
            int dz = dstZ - mover.posZ;
            direction = directionTo(mover, dstX, dstZ);
            switch (direction) {
                case 1:
                    mover.velocityX = -2;
                    break;
                case 2:
                    mover.velocityX = 2;
                    break;
                case 4:
                    mover.velocityZ = -2;
                    break;
                case 5:
                    mover.velocityX = -2;
                    mover.velocityZ = -2;
                    break;
                case 6:
                    mover.velocityX = 2;
                    mover.velocityZ = -2;
                    break;
                case 8:
                    mover.velocityZ = 2;
                    break;
                case 9:
                    mover.velocityX = -2;
                    mover.velocityZ = 2;
                    break;
                case 10:
                    mover.velocityX = 2;
                    mover.velocityZ = 2;
                    break;
                default:
                    break;
            }
            // An axis stops once mover is within target's extent. For example, with target.posX 100, width 20
            // and mover.posX 85, dx is 15, which is at most 20, so velocityX becomes 0.
            if (Math.abs(dx) <= width2) {
                mover.velocityX = 0;
            }
            if (Math.abs(dz) <= ht) {
                mover.velocityZ = 0;
            }
        }
        return direction;
    }

    /**
     * Counts fields by counting separators after forcing a trailing one. For example, "a,b,c"
     * becomes "a,b,c," and the result is 3. Empty fields are counted, so "a,,b" gives 3.
     */
    private static int countFields(String string, String separator) {
        int index = -1;
        // string must not be empty, since substring(-1) throws.
        if (!string.substring(string.length() - 1).equals(separator)) {
            string = string + separator;
        }
        int count;
        for (count = 0; index != -1; count++) {
            index = string.indexOf(separator, ++index);
            if (index == -1) {
                break;
            }
        }
        return count;
    }

    /**
     * Reads a binary animation file with sections in this order: modules, frames, per-frame index
     * lists, actions. Any read or format error makes it return null, so callers must check for
     * null.
     */
    private static TileData loadAnimation(String name) {
        TileData animationData = null;
        try {
            animationData = new TileData();
            DataInputStream ds = openResource("/" + name);
            int moduleLength = ds.readUnsignedShort();
            System.out.println("Module Length = " + moduleLength);
            animationData.imageClips = new short[moduleLength * 5];
            for (int i = 0; i < moduleLength; i++) {
                // Values above 32767 wrap to negative when stored as short. Readers must mask with
                // 0xFFFF to get them back.
                animationData.imageClips[i * 5] = (short) ds
                        .readUnsignedShort();
                animationData.imageClips[i * 5 + 1] = (short) ds
                        .readUnsignedShort();
                animationData.imageClips[i * 5 + 2] = (short) ds
                        .readUnsignedShort();
                animationData.imageClips[i * 5 + 3] = (short) ds
                        .readUnsignedByte();
                animationData.imageClips[i * 5 + 4] = (short) ds
                        .readUnsignedByte();
            }
            int frameLength = ds.readUnsignedShort();
            System.out.println("Frame Length = " + frameLength);
            animationData.frameParts = new short[frameLength][];
            animationData.attackBoxesRight = new short[frameLength][];
            animationData.bodyBoxesRight = new short[frameLength][];
            animationData.attackBoxesLeft = new short[frameLength][];
            animationData.bodyBoxesLeft = new short[frameLength][];
            for (int l = 0; l < frameLength; l++) {
                animationData.attackBoxesRight[l] = new short[4];
                animationData.attackBoxesLeft[l] = new short[4];
                animationData.bodyBoxesRight[l] = new short[4];
                animationData.bodyBoxesLeft[l] = new short[4];
            }
            for (int l = 0; l < frameLength; l++) {
                animationData.attackBoxesRight[l][0] = ds.readShort();
                animationData.attackBoxesRight[l][1] = ds.readShort();
                animationData.attackBoxesRight[l][2] = ds.readShort();
                animationData.attackBoxesRight[l][3] = ds.readShort();
                animationData.bodyBoxesRight[l][0] = ds.readShort();
                animationData.bodyBoxesRight[l][1] = ds.readShort();
                animationData.bodyBoxesRight[l][2] = ds.readShort();
                animationData.bodyBoxesRight[l][3] = ds.readShort();
            }
            for (int l = 0; l < animationData.attackBoxesRight.length; l++) {
                // Negating indices 0 and 2 and swapping them mirrors the X range about 0. For
                // example, frames {-10, 0, 30, 40} gives boxes {-30, 0, 10, 40}.
                animationData.attackBoxesLeft[l][0] = (short) -animationData.attackBoxesRight[l][2];
                animationData.attackBoxesLeft[l][2] = (short) -animationData.attackBoxesRight[l][0];
                animationData.attackBoxesLeft[l][1] = animationData.attackBoxesRight[l][1];
                animationData.attackBoxesLeft[l][3] = animationData.attackBoxesRight[l][3];
                animationData.bodyBoxesLeft[l][0] = (short) -animationData.bodyBoxesRight[l][2];
                animationData.bodyBoxesLeft[l][2] = (short) -animationData.bodyBoxesRight[l][0];
                animationData.bodyBoxesLeft[l][1] = animationData.bodyBoxesRight[l][1];
                animationData.bodyBoxesLeft[l][3] = animationData.bodyBoxesRight[l][3];
            }
            for (int l = 0; l < frameLength; l++) {
                // The count is a signed byte. A negative value makes the array allocation throw,
                // and the method returns null.
                byte m = ds.readByte();
                animationData.frameParts[l] = new short[m * 4];
                for (int n = 0; n < m * 4; n++) {
                    animationData.frameParts[l][n] = ds.readShort();
                }
            }
            int actionLength = ds.readUnsignedShort();
            System.out.println("Actions Length =" + actionLength);
            animationData.stepCounts = new byte[actionLength];
            animationData.actionSteps = new short[actionLength][];
            for (int l = 0; l < actionLength; l++) {
                int m = ds.readUnsignedByte();
                // opcodes keeps the operand-pair count rather than a separate code. Counts above
                // 127 are stored as negative bytes.
                animationData.stepCounts[l] = (byte) m;
                animationData.actionSteps[l] = new short[m * 2];
                for (int n = 0; n < m * 2; n++) {
                    // Operands alternate between a short and a signed byte, so even slots hold
                    // shorts and odd slots hold bytes.
                    if (n % 2 == 0) {
                        animationData.actionSteps[l][n] = ds.readShort();
                    } else {
                        animationData.actionSteps[l][n] = ds.readByte();
                    }
                }
            }
            closeStream(ds);
            return animationData;
        } catch (Exception e) {
            animationData = null;
        }
        return animationData;
    }

	static final int SHADOW_COLOR = 3026478;
	static final int LIGHT_COLOR = 16308424;
	static final int MEDIUM_COLOR = 15755360;
	static final int DARK_COLOR = 14163992;
	static final int BLACK_COLOR = 0;
	public static final int SCREEN_WIDTH = 480;
	static final int SCREEN_HEIGHT = 320;

	static int sharedCounter;
	public static int stabProgress;
	public static int scriptStep;
	public static boolean freeSuperAttack = false;
	public static boolean hasPendingMessage = false;
	public static int tileWidth = 24;
	public static int tileHeight = 24;
	public static int tileLayerHeight = 100;
	/**
	 * Bytes packed high to low: FrameBuffer.alpha, tileWidth, tileHeight, tileLayerHeight. With 24, 24
	 * and 100 the low three bytes give 1572864 + 6144 + 100 = 1579108. Each part must stay below
	 * 256 or it spills into the next byte. Static fields initialise in textual order, so the
	 * fields read here must be declared above this line or they read as 0.
	 */
	public static int packedConfig = FrameBuffer.alpha * 16777216 + GameCanvas.tileWidth * 65536
			+ GameCanvas.tileHeight * 256 + GameCanvas.tileLayerHeight;
	public static int extraFlag = 0;
	public static int bobOffset;
	public static boolean bobDirUp;
	public static int chargeMeter;
	public static int chargeMax;

	Image knobImage;

	public int keyCode;
	public boolean locked;
	Image imageJumpLeft;
	Image imageJumpRight;
	Image imageChargeAttack;
	Image imageRageAttack;
	Image imageAttack;
	Image imgYes;
	public int delayFrames;
	public int lastPlayerCell;
	public boolean playerFlashing;
	public int invincibleTicks;
	public boolean flashing;
	public int lastTrackX;
	public int trackX;
	public int stillFrames;
	public int scriptWaitFrames;
	public boolean scriptWaiting;
	public byte bannerPosA;
	public byte bannerPosB;
	public int retryCount;
	public int timerCount = 0;
	public boolean dragging = false;
	public byte directionState = 0;
	public int waitTime = 500;

	MessageConnection messageConnection;
	public int rageLevel;
	public int comboLevel;
	public int originX;
	public int originY;
	public short fadeOffset;
	public int gold;
	public int chapter2;
	public String keyA;
	public String keyB;
	public byte stateFlag;


	private void paintSprites(Graphics g) {
		// The world is drawn shifted up 90 px unless menuIndex is 1. The translation is undone
		// before the HUD, so any return in between leaves it applied.
		fillScreen(g, BLACK_COLOR);
		if (menuIndex != 1) {
			g.translate(0, -90);
		}
		// Both values climb one per frame and stop at 100.
		if( rageLevel == 1 ) {
			if( maxRage < 100 ) {
				maxRage++;
			}
		}
		if( comboLevel == 1 ) {
			if( fourCount < 100 ) {
				fourCount++;
			}
		}
		// Only while no delay runs in mode 3: barSlideStep steps one per frame up to barSlideFrames while
		// locked and back to 0 otherwise. The score HUD shows only at 0.
		if( delayFrames == 0 && gameMode == 3 ) { 
			if( barSlideStep < barSlideFrames && locked ) {
				barSlideStep ++;
			} else if( barSlideStep > 0 && !locked ) {
				barSlideStep --;
			}
		}
 		advanceScript();
		int playerCell = cellIndexAt(player.posX, player.posY);
 
 		if (scriptPhase == 5) {
 			// script triggers: name, type, unused, parameters separated by "|"
 			triggerLoop: for (int i = 0; i < triggerList.size(); i++) {
 				String[] trigger = (String[]) triggerList.get(i);
 				String scriptName = trigger[0];
                // A non-numeric type makes parseInt throw NumberFormatException.
                int type = Integer.parseInt(trigger[1]);
 				ObjectList triggerArgs = splitTokens(trigger[3], "|");
 				switch (type) {
					 // Type 0 fires on every pass and does not end the loop, so later triggers are
					 // still checked.
					 case 0:
 					 	pendingText = scriptName;
 						scriptStep = 0;
 						setPhase(4);
 						startScript(pendingText);
	 					resumeScript();
 						break;
 					case 1: {
 						Sprite sp = getActor(findIndex(triggerArgs.getString(0)));
 						if (sp == null) break;
 						int[] point = pixelToCell(sp.posX, sp.posY);
 						int b1 = triggerArgs.getInt(1);
 						triggerArgs.getInt(2);
 						if (point[0] == b1) {
 							pendingText = scriptName;
 							scriptStep = 0;
 							startScript(pendingText);
							clearInput();
  							break triggerLoop;
 						}
 						break;
 					}
 					case 2: {
 						boolean flag = false;
 						int[] point = pixelToCell(viewX, viewY);
 						int a1 = triggerArgs.getInt(0);
 						int b1 = triggerArgs.getInt(1);
 						// Exactly one coordinate must be -1 as a wildcard. With both set or both
 						// -1, this trigger never fires.
 						if (b1 == -1) {
 							if (point[0] == a1) {
 								flag = true;
 							}
 						} else {
 							if (a1 == -1) {
 								if (point[1] == b1) {
 									flag = true;
 								}
 							}
 						}
 						if (flag) {
 							pendingText = scriptName;
 							scriptStep = 0;
 							startScript(pendingText);
							clearInput();
  							break triggerLoop;
 						}
 						break;
 					}
 					case 4: {
 						boolean flag = false;
 						Sprite sp = getActor(findIndex(triggerArgs.getString(0)));
 						if (sp != null) {
 							short b1 = (short) triggerArgs.getInt(1);
 							// A high byte of 15 turns the test into "health at or below zero".
 							// Otherwise the whole value must equal stateCode.
 							if ((byte) (b1 >> 8) == 15) {
 								if (sp.health <= 0) {
 									flag = true;
 								}
 							} else if (b1 == sp.stateCode) {
 								flag = true;
 							}
 						}
 						if (flag) {
 							// This compares references, not text. The same trigger's name object
 							// cannot restart its script while it is the pending one, but an equal
 							// string from another object would still restart it.
 							if (pendingText != scriptName) {
 								pendingText = scriptName;
 								scriptStep = 0;
 								startScript(pendingText);
								clearInput();
  								break triggerLoop;
 							}
 						}
 						break;
 					}
 					case 5:
 						if (personCount == triggerArgs.getInt(0)) {
 							if (pendingText != scriptName) {
 								pendingText = scriptName;
 								scriptStep = 0;
 								startScript(pendingText);
								clearInput();
  								break triggerLoop;
 							}
 						}
 						break;
 					default:
 						break;
 				}
 			}
 		}
		lastPlayerCell = playerCell;
 
		storeValue("px", player.posX);
		storeValue("pz", player.posZ);
		
 		if (scriptWaiting) {
 			// Post-decrement: a value of 3 clears on the fourth frame and leaves scriptWaitFrames at
 			// -1.
 			if (scriptWaitFrames-- <= 0) {
				resumeScript();
 				scriptWaiting = false;
 			}
 		}
 
 		updateSprites(player);
 		ObjectList arrlist = new ObjectList();
		arrlist.add(player);
		int activeEnemies = 0;
 		// Index 0 is the player, already added. Sprites with ids 0 to 19 past the maxActiveEnemies
 		// limit are neither bounds-checked nor drawn this frame. All other sprites always are.
 		for (int i = 1; i < spriteList.size(); i++) {
 			Sprite sp = getActor(i);
			if (isPersonId(sp.kind)) {
 				// only a limited number of these sprites take part each frame
 				if (activeEnemies < maxActiveEnemies) {
					updateSprites(sp);
 					arrlist.add(sp);
 					activeEnemies++;
 				}
 			} else {
				updateSprites(sp);
 				arrlist.add(sp);
 			}
 		}
		hitLanded = false;

 		updateCamera();
 		// Tiles are 16 px square, and + binds tighter than >>. With viewX 100: leftx 6, rightx
 		// (100 + 480) >> 4 = 36.
 		int leftx = viewX >> 4;
 		int topy = viewY >> 4;
 		int rightx = viewX + SCREEN_WIDTH >> 4;
  		int bottomy = viewY + SCREEN_HEIGHT >> 4;
 		// The clamp comes after the tile indices are computed. Zeroing tileEndX makes the next
 		// comparison treat the right edge as newly exposed.
 		if (viewX < 0) {
 			viewX = 0;
 			tileEndX = 0;
 		}
		// Only the newly exposed strip of tiles is redrawn into the back buffer. The rest is
		// reused from earlier frames.
		if (leftx != tileStartX || rightx != tileEndX) {
 			if (rightx > tileEndX) {
				drawLayers(tileEndX + 1, topy, rightx, bottomy);
  			} else if (leftx < tileStartX) {
				drawLayers(leftx, topy, tileStartX - 1, bottomy);
 			}
 			tileStartX = leftx;
 			tileEndX = rightx;
 		}
		if (topy != tileStartY || bottomy != tileEndY) {
 			if (bottomy > tileEndY) {
				drawLayers(leftx, tileEndY + 1, rightx, bottomy);
 			} else if (topy < tileStartY) {
				drawLayers(leftx, topy, rightx, tileStartY - 1);
 			}
 			tileStartY = topy;
 			tileEndY = bottomy;
 		}
 		// the background buffer wraps around, so the view may need up to four pieces
 		int refx = viewX % backWidth;
 		int refy = viewY % backHeight;
 		int scrx = (viewX + SCREEN_WIDTH) % backWidth;
 		int scry = (viewY + SCREEN_HEIGHT) % backHeight;
 		boolean noWrapX = refx < scrx;
 		boolean noWrapY = refy < scry;
 		int a1, a2, b1, b2;
 		if (noWrapX && noWrapY) {	
 			drawBackBuffer(g, refx, refy, SCREEN_WIDTH, SCREEN_HEIGHT, 0, 0);
 		} else if (noWrapY) {	
 			a1 = backWidth - refx;
 			a2 = scrx;
 			drawBackBuffer(g, refx, refy, a1, SCREEN_HEIGHT, 0, 0);
 			drawBackBuffer(g, 0, refy, a2, SCREEN_HEIGHT, a1, 0);
 		} else if (noWrapX) {
 			b1 = backHeight - refy;
 			b2 = scry;
 			drawBackBuffer(g, refx, refy, SCREEN_WIDTH, b1, 0, 0);
 			drawBackBuffer(g, refx, 0, SCREEN_WIDTH, b2, 0, b1);
 		} else {	
 			a1 = backWidth - refx;
 			a2 = scrx;
 			b1 = backHeight - refy;
 			b2 = scry;
 			drawBackBuffer(g, refx, refy, a1, b1, 0, 0);
 			drawBackBuffer(g, 0, refy, a2, b1, a1, 0);
 			drawBackBuffer(g, refx, 0, a1, b2, 0, b1);
 			drawBackBuffer(g, 0, 0, a2, b2, a1, b1);
 		}
 		g.setClip(0, 0, SCREEN_WIDTH, 340);
  		if (gameMode != 17) {
			switch (areaId) {
 				case 1:
					// bannerPosA swings between 0 and 10 with bannerPosB mirrored. Halving gives a
					// 0 to 5 px bob.
					if (bannerPosA >= 10)
 						bobDirUp = true;

					if (bannerPosA <= 0) 
						bobDirUp = false;
 
					if (bobDirUp) {
						bannerPosA -= 1;
						bannerPosB += 1;
 					} else {
						bannerPosA += 1;
						bannerPosB -= 1;
 					}

					bobOffset = bannerPosA / 2;
					g.drawImage(extraImages[0], 64 - viewX, bobOffset + 144 - viewY, 0);
					g.drawImage(extraImages[1], 240 - viewX, bannerPosB / 2 + 160 - viewY, 0);
					g.drawImage(extraImages[1], 752 - viewX, bobOffset + 144 - viewY, 0);
					g.drawImage(extraImages[1], 1584 - viewX, bannerPosB / 2 + 160 - viewY, 0);
					g.drawImage(extraImages[0], 1808 - viewX, bobOffset + 144 - viewY, 0);
					g.drawImage(extraImages[0], 880 - viewX, bannerPosB / 2 + 160 - viewY, 0);
					break;
				default:
					break;
 			}
 		}
 		// sprites are drawn in depth order
 		int count = arrlist.size();
 		int[] keys = new int[count];
 		int[] values = new int[count];
		for (int i = 0; i < count; i++) {
 			Sprite sp = (Sprite) arrlist.get(i);
 			// Depth key: posZ shifted by the sprite's depthShift. values carries each sprite's arrlist
 			// index through the sort.
 			keys[i] = (sp.posZ << sp.depthShift);
 			values[i] = i;
 		}
 		// The player is always entry 0 of arrlist. Adding one keeps it from tying with another
 		// sprite at the same depth, so their relative order never depends on the sort.
 		keys[0] = keys[0] + 1;
 		quickSort(keys, values, 0, keys.length - 1);
 		for (int j = 0; j < count; j++) {
 			Sprite sp = (Sprite) arrlist.get(values[j]);
			if (sp.hidden) {	
				continue;
			}
			// While the player's linked sprite is active, sprites with ids above 10 are not drawn.
			if (player.linkedSprite != null && !player.linkedSprite.hidden && sp.kind > 10) {
				continue;
			}
	 		if( sp.linkedSprite != null) {
 				if(  !sp.linkedSprite.hidden ) {
 					sp.linkedSprite.flashFrame ++;
 					// offsetY counts frames: 1 to 2 light, 3 to 4 medium, 5 to 6 dark, then black
 					// with the linked sprite drawn at x 50 and 430.
 					if( sp.linkedSprite.flashFrame  < 3  ) {
 						g.setColor( LIGHT_COLOR );
 						g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
 					}  else if( sp.linkedSprite.flashFrame  < 5  ) {
 						g.setColor( MEDIUM_COLOR );
 						g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
 					} else if( sp.linkedSprite.flashFrame  < 7  ) {
 						g.setColor( DARK_COLOR );
 						g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
 					} else {
 						g.setColor( BLACK_COLOR );
			 			g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
						drawSpriteFrame(g, sp.linkedSprite, 50, 150, (sp.getDirection() & 1) != 0);
						drawSpriteFrame(g, sp.linkedSprite, 430, 150, (sp.getDirection() & 1) != 0);
 					}
 				} 
				if( sp.linkedSprite.actionEnded && !sp.linkedSprite.hidden ) {
					sp.linkedSprite.hidden = true;
					// Setting depthShift from savedDepthShift changes this sprite's depth key on later frames.
					sp.depthShift = sp.savedDepthShift;
					sp.linkedSprite.flashFrame = 0;
				}
 			}
			if( sp.projectile != null ) {
				if(  !sp.projectile.hidden ) {
					drawSpriteFrame(g, sp.projectile, sp.projectile.posX - viewX, sp.projectile.posY + (sp.zHeight >> 1) - viewY, (sp.getDirection() & 1) != 0 );
					sp.projectile.posX += sp.projectile.velocityX;
					sp.projectile.posZ += sp.projectile.velocityZ;
					if( sp.projectile.posY > sp.projectile.posZ ) {
						sp.projectile.posY = sp.projectile.posZ;
					}
					// A shadow leaving the map by more than two cellWidth on either side, or
					// finishing its animation, is marked done and no longer drawn.
					if( sp.projectile.posX < cellWidth * - 2 || sp.projectile.posX > mapPixelWidth + cellWidth * 2 ||  ( sp.projectile.animState[1] == 1 && sp.projectile.actionEnded )  ) 
						sp.projectile.hidden = true;
				}
 			}
			switch (sp.kind) {	 
				case 0:
				case 27:
					if (!sp.flipped) {
						g.setColor(SHADOW_COLOR);
						g.fillRoundRect(sp.posX - (sp.width >> 1) - viewX, sp.posZ - (sp.zHeight >> 1) - viewY, sp.width, sp.zHeight, 8, 8);
					}
					// Post-decrement: the player is skipped on frames where the old timer is a
					// multiple of 3. With 9 it is hidden at 9, 6, 3 and 0. Blinking stops only
					// once isCheatActive is false and the timer is at or below 0.
					if( playerFlashing && invincibleTicks-- % 3 == 0) {
 						if( !isCheatActive() && invincibleTicks <= 0) {
							playerFlashing = ! playerFlashing;
							invincibleTicks = 0;
 						}
 					} else if( menuIndex == 1 ) {
						g.setColor(BLACK_COLOR);
						g.setClip(0, 0, 480, 480);
						g.drawRect(0, 0, 480, 480);
						g.fillRect(0, 0, 480, 480);
 					} else {
 				 		drawSpriteFrame(g, sp, sp.posX - viewX, sp.posY + (sp.zHeight >> 1) - viewY, (sp.getDirection() & 1) != 0);
  					}
					if (sp.overlaySprite != null) {
 				 		drawSpriteFrame(g, sp.overlaySprite, sp.posX - viewX, sp.overlaySprite.posY + 15 - viewY , (sp.getDirection() & 1) != 0);
						if( sp.overlaySprite.actionEnded && !sp.overlaySprite.hidden )
							sp.overlaySprite.hidden = true;
					}
  					break;
				case 23:
 					drawSpriteFrame(g, sp, 25, SCREEN_HEIGHT - 205, (sp.getDirection() & 1) != 0);
 					break;
				case 24:
 					drawSpriteFrame(g, sp, sp.posX - viewX, sp.posY + (sp.zHeight >> 1) - viewY, (sp.getDirection() & 1) != 0);
 					if (sp.overlaySprite != null) {
  				 		drawSpriteFrame(g, sp.overlaySprite, sp.posX - viewX, sp.overlaySprite.posY + 25 - viewY, (sp.getDirection() & 1) != 0);
						if( sp.overlaySprite.actionEnded && !sp.overlaySprite.hidden )
							sp.overlaySprite.hidden = true;
 					}
 					break;
				case 30:
				case 31:
				case 32:
 					drawSpriteFrame(g, sp, sp.posX - viewX, sp.posY + (sp.zHeight >> 1) - viewY, (sp.getDirection() & 1) != 0);
 					break;
				case 47:
					break; 
				default:
 					if(sp == null) {
 						break;	
 					}
					if (!sp.flipped) {
						g.setColor(SHADOW_COLOR);
						g.fillRoundRect(sp.posX - (sp.width >> 1) - viewX, sp.posZ - (sp.zHeight >> 1) - viewY, sp.width, sp.zHeight, 8, 8);
					}
					if( flashing && ( sp.kind == 11 || sp.kind == 12 || sp.kind == 13 || sp.kind == 14 || sp.kind == 15 || sp.kind == 16 ) ) {
					 	// Same every-third-frame blink for ids 11 to 16, ending once flashTicks
					 	// reaches 0 or below.
					 	if( flashTicks-- % 3 == 0) {
							if( flashTicks <= 0) {
								flashing = ! flashing;
								flashTicks = 0;
							}
						} else{
				 			drawSpriteFrame(g, sp, sp.posX - viewX, sp.posY + (sp.zHeight >> 1) - viewY, (sp.getDirection() & 1) != 0);
	  					}
					} else {
				 		drawSpriteFrame(g, sp, sp.posX - viewX, sp.posY + (sp.zHeight >> 1) - viewY, (sp.getDirection() & 1) != 0);
					}
					if (sp.overlaySprite != null) {
  				 		drawSpriteFrame(g, sp.overlaySprite, sp.posX - viewX + ((sp.getDirection() & 1) != 0 ? -10 : 10 ), sp.overlaySprite.posY + 15 - viewY, (sp.getDirection() & 1) != 0  );
						if( sp.overlaySprite.actionEnded && !sp.overlaySprite.hidden )
							sp.overlaySprite.hidden = true;
					}
					break;
 			}
		}
  		if( menuIndex == 1 ) {
			g.setColor(BLACK_COLOR);
			g.setClip(0, 0, 480, 480);
			g.drawRect(0, 0, 480, 480);
			g.fillRect(0, 0, 480, 480);
		} 
		inputBlock: {
 		if (gameMode == 3) {
			if (!busy && (choiceList == null || choiceActive != 1) && player != null) {
				// Both branches return from painting, so nothing below, including the HUD and fade
				// bars, is drawn this frame.
				if (intsEqual(action, 6) || intsEqual(action, 7)) {
 					setState(10);
 					if (maleHero) {
						releaseResource(50);
						releaseResource(51);
						releaseResource(14);
						return;
 					}
					releaseResource(5);
					releaseResource(6);
					return;
				}
				int pressed = action;
  				int p = action;
				if (!locked) {
					Sprite act = player;
					// special attack, paid with a tenth of the health
					if (p == KEY_NUM7 && chargeMeter == chargeMax) {
						// The cost is a tenth of maxHealth by integer division. With maxHealth 200 it
						// costs 20 and needs health above 20. Below 10 it costs nothing.
						if (act.health > act.maxHealth / 10) {
							act.health -= act.maxHealth / 10;
							chargeMeter = 0;
							changeState(act, null, (short) 520);
						} else if (retryCount == 0) {
							showLowStatMessage(1);
						}
 					}
					if (p == KEY_NUM9) {
						if (rageMeter == rageMax) {
							if (act.power >= act.maxPower) {
 								changeState(act, null, (short) 521);
  								rageMeter = 0;
 								act.power = 0;
 							} else if (retryCount == 0) {
								showLowStatMessage( 0 );
 							}
 						}
						if (freeSuperAttack) {
	 						changeState(act, null, (short) 521);
 							rageMeter = 0;
							act.power = 0;
 						}
 					}
					if ((act.stateCode == 0 || act.stateCode == 1) && !act.scripted) {
 						if ((pendingAction == 3 || pendingAction == KEY_NUM4) && act.stateCode != 2) {
 							act.setDirection(1);
							changeState(act, null, (short) 2);
 						} else if ((pendingAction == 4 || pendingAction == KEY_NUM6) && act.stateCode != 2) {
 							act.setDirection(2);
							changeState(act, null, (short) 2);
 						} else if (p == 3 || p == KEY_NUM4) {
							act.setDirection(1);
							changeState(act, null, (short) 1);
						} else if (p == 4 || p == KEY_NUM6) {
							act.setDirection( 2);
							changeState(act, null, (short) 1);
						} else if( p == KEY_NUM0 ) {
							changeState(act, null, (short) 521);
  							rageMeter = 0;
  						} else if (p == 1 || p == KEY_NUM2) {
							act.setDirection(act.getDirection() & ~8 | 4);
							changeState(act, null, (short) 1);
						} else if (p == 2 || p == KEY_NUM8) {
							act.setDirection(act.getDirection() & ~4 | 8);
							changeState(act, null, (short) 1);
						} else if (p == KEY_NUM1 && (byte) (act.stateCode >> 8) != 1) {
 							act.setDirection(1);
							changeState(act, null, (short) 256);
 							break inputBlock;
						} else if (p == KEY_NUM3 && (byte) (act.stateCode >> 8) != 1) {
 							act.setDirection(2);
							changeState(act, null, (short) 256);
 						}
						if (p == KEY_NUM5 || p == 5) {
							// probe for a sprite just above the player
 							act.posX = act.posX + 0 ;
 							act.posZ = act.posZ - 10 ;
 							Sprite actor = null;
							for (int i = 0; i < spriteList.size(); i++) {
 								Sprite other = getActor(i);
 								if (other == act) continue;
								int halfWidth = other.width >> 1;
								int halfHeight = other.height >> 1;
								int distX = Math.abs(act.posX - other.posX);
								int distZ = Math.abs(act.posZ - other.posZ + 5);
								boolean overlapping = distZ <= halfHeight && distX <=halfWidth;
								if (overlapping) {
									actor = other;
 									break;
 								}
 							}
							act.posX = act.posX + 0 ;
							act.posZ = act.posZ + 10 ;
							if (actor != null && actor.kind >= 30 && actor.kind <= 39 && (byte) (actor.stateCode >> 8) == 0) {
								// items 30 to 39 are picked up
			 					if ( (byte) (act.stateCode >> 8) != 4 ) {
 									changeState(act, null, (short) 1024);
									changeState(actor, null, (short) 1024);
	 								switch (actor.kind) {
										case 30:
										case 31:
											// At full health these items give score instead.
											// Otherwise they heal by the item's health, capped at
											// maxHealth.
											if (act.health == act.maxHealth) {
												newScore += (actor.kind == 30 ? 3000 : 1500);
 												break;
 											}
 											act.health += actor.health;
											if (act.health > act.maxHealth)
 												act.health = act.maxHealth;
 											break;
										default:
											newScore += 1000;
											break;
 									}
 								}
 							} else if (heroStateTicks < 6 && act.prevStateCode == 2 && act.stateCode != 2) {
								changeState(act, null, (short) 529);
 								heroStateTicks = 0;
 							} else if ( (byte) (act.stateCode >> 8) != 2) {
								if( player.attackIndex < 3 ) {
									changeState(act, null, (short) 512);
	 							} else {
									changeState(act, null, (short) 513);
	 							}
 							}
 						}
 					}
				}
			}
		} else if (gameMode == 17) {
			registerTap(keyCode);
 			if (!busy && choiceList != null && choiceActive == 1) {
				int k = action;
				if ( choiceList != null && choiceActive == 1 ) {
					if (k == 1 || k == KEY_NUM2) {
						hoverIndex = addWrapped(hoverIndex, choiceList.size() - 1, -1);
					} else if (k == 2 || k == KEY_NUM8) {
 						hoverIndex = addWrapped(hoverIndex, choiceList.size() - 1, 1);
					} else if (k == 5 || k == KEY_NUM5 || k == 6 ) {
 						if ( findEntryIndex(choiceKey) >= 0) {
 							storeValue(choiceKey, hoverIndex);
						}
 						String selection = "select=" + hoverIndex;
 						choiceActive = 0;
						resumeScript();
					}
					int mode = gameMode;
					// first choice row
					if ( isHoverAt( (SCREEN_HEIGHT - choiceList.size() * lineHeight >> 1) + (getImage(111).getHeight() + 3) * 0, 24 ) ) {
						if( hoverIndex == 0 ) {
 							if( findEntryIndex( choiceKey ) >= 0 ) {
 								storeValue( choiceKey, hoverIndex );
							}
 							String selection = "select=" + hoverIndex;
 							choiceActive = 0;
							resumeScript();
 						}
						int n = hoverIndex;
						choiceList.size();
 						hoverIndex = 0;
						// Moving the pointer off screen keeps the same tap from matching a row
						// again on later frames.
						pointerX = -100;
					}
					int mode2 = gameMode;
					// second choice row
					if ( isHoverAt( (SCREEN_HEIGHT - choiceList.size() * lineHeight >> 1) + (getImage(111).getHeight() + 3) * 1, 24 ) ) {
						if( hoverIndex == 1 ) {
 							if( findEntryIndex( choiceKey ) >= 0 ) {
 								storeValue( choiceKey, hoverIndex );
							}
 							String selection = "select=" + hoverIndex;
 							choiceActive = 0;
							resumeScript();
 						}
						int n = hoverIndex;
 						hoverIndex = 1;
						pointerX = -100;
 					}
				}
			}
		}
		}
 
		if (menuIndex != 1) {
			g.translate(0, 90);
  		}
 		if (gameMode == 3) { 
			if (barSlideStep == 0) {
				g.translate(0, -15);
				drawPlayerHud(g, player, 40);
  				drawDigits(g, "" + newScore, getImage(3), 20, 65);
				g.translate(0, 15);
			}
			boolean flag;
 			if (!busy && gameMode == 3) {
 				trackX = player.posX;
				if (lastTrackX != trackX) {
					lastTrackX = trackX;
 					stillFrames = 0;
 				} else {
					stillFrames++;
 				}
				// The hint needs posX unchanged for more than 120 consecutive frames.
				flag = stillFrames > 120;
 			} else {
				stillFrames = 0;
				flag = false;
 			}
			// hint shown once the player has stood still for a while
			if( flag && personCount == 0 ) {
 				if( menuIndex != 1 ) {
					g.translate(0, -90);
 				}
				drawSpriteFrame(g, idleHintSprite, SCREEN_WIDTH - 50, SCREEN_HEIGHT - 60, false);
 				if( menuIndex != 1 ) {
					g.translate(0, 90);
 				}
 			}
 		}

		if (target != null) {
		   	int digitWidth = getImageWidth() / 5;
 			int digitHeight = getImageHeight(33);
			// a defeated target blinks
			if ((byte) (target.stateCode >> 8) != 15 || targetIndex % 3 != 0) {
 				if ( battleRole == 0 && gameMode == 3 ) {
					g.translate(-60, 0);	
 				}
				drawPlayerHud(g, target, SCREEN_WIDTH);
				g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
				if (target.portraitIndex < 10) {
 					drawFrameCell(target.portraitIndex, getImage(target.scaleX >= 0 ? 33 : 119), SCREEN_WIDTH - 29, 24, 0, g, digitWidth, digitHeight);
 				} else {
 					getImageHeight( 41 );
					g.drawImage(getImage(41), SCREEN_WIDTH - 5, 24, Graphics.TOP | Graphics.RIGHT);
 				}
 				if ( battleRole == 0 && gameMode == 3) {
					g.translate(60, 0);	
 				}
			}
			// Post-increment: the target stays for indices 0 to 31, 32 frames, and then is
			// dropped.
			if (targetIndex++ > 30) {
 				target = null;
 				targetIndex = 0;
			}
		}
  		// These four translations cancel. The message box alone is drawn 280 px higher.
  		if (menuIndex != 1) {
 			g.translate(0, -90);
 		}
		if (menuIndex != 1) {
			g.translate(0, -190);
		}
		// A skill warning (showLowStatMessage) goes after its frames; the script's messages stay until cleared.
		if (messageVisible && messageTimer++ >= messageDuration) {
			messageVisible = false;
			message = null;
		}
  		drawMessageBox(g);
		if (menuIndex != 1) {
			g.translate(0, 190);														
  		}
		if (menuIndex != 1) {
 			g.translate(0, 90);
 		}
 		if (menuIndex != 1) {
 			g.setColor(BLACK_COLOR);
 			g.setClip(0, 200, SCREEN_WIDTH, 120);
  			g.drawImage(imgXuni, 0, 218, 0);
  			g.drawImage(knobImage, knobX, knobY, 0);
 			switch( pressedButton ) {
 				case 1:
 					g.drawImage(imgYes, originX + 436, originY + 224, 0);
 					break;
 				case 7:
 					g.drawImage(imageJumpLeft, originX + 18 - 25, originY + 219 - 25, 0);
 				 	break;
 				case 8:
 					g.drawImage(imageJumpRight, originX + 170 - 13, originY + 219 - 19, 0);
 					break;
 				case 9:
 					g.drawImage(imageChargeAttack, originX + 304, originY + 320 + 20, Graphics.BOTTOM | Graphics.HCENTER);
 					break;
 				case 10:
 					g.drawImage(imageRageAttack, originX + 348 + 3, originY + 273 + 11, Graphics.BOTTOM | Graphics.HCENTER);
 					break;
 				case 11:
 					g.drawImage(imageAttack, originX + 355 - 14, originY + 258 - 20 , 0);
 					break;
 				default:
 					break;
  			}
			if (gameMode == 3) { 
  				if( chargeMeter < chargeMax ) {
 					chargeMeter ++;
 				} 
				g.setColor(0xff0000);
	  			if( chargeMeter != chargeMax || player == null || player.health <= player.maxHealth / 10 ) {
					// Integer division runs before the doubling. With chargeMax 100 and chargeMeter
					// 50: 50 * 22 / 100 = 11, clip height 22. chargeMax must not be 0.
					g.setClip(281, 268, 49, (chargeMax - chargeMeter) * 22 / chargeMax * 2);
  					g.drawImage(getImage(154), 306, 316, Graphics.BOTTOM | Graphics.HCENTER);
				}
				g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
				if( rageMeter < rageMax ) {
					rageMeter ++;
 				}
				if( rageMeter != rageMax || player == null || player.power != player.maxPower ) {
 					// With rageMeter 46: 46 * 49 / 92 = 24, so the clip is 25 tall. At 92 it is 0
 					// and nothing is drawn.
 					g.setClip(325, 222, 49, 49 - rageMeter * 49 / 92);
   					g.drawImage(getImage(156), 350, 271, Graphics.BOTTOM | Graphics.HCENTER);
				}
				g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
 			}
			if (gameMode == 17) {
				drawAnimatedIcons(g);
				int pressed = action;
				// tutorial steps: jump, attack, jump back, walk, special attack
				switch (tutorialPhase) {
					case 0:
						if (pressed == KEY_NUM1 && !busy && player.stateCode == 0) {
							tutorialPhase = 1;
							player.setDirection(1);
							setAnimation(player, (short) 256);
						}
						break;
					case 1:
						if ((pressed == KEY_NUM5 || pressed == 5) && player.stateCode == 0) {
							tutorialPhase = 2;
							setAnimation(player, (short) 512);
						}
						break;
					case 2:
						if (pressed == KEY_NUM3 && player.stateCode == 0) {
							player.setDirection(2);
							setAnimation(player, (short) 256);
						}
						if (player.stateCode == 530) {
							tutorialPhase = 3;
						}
						break;
					case 3:
						if ((player.stateCode == 0 || player.stateCode == 1) && (pendingAction == 3 || pendingAction == KEY_NUM4) && player.stateCode != 2) {
							player.setDirection(1);
							setAnimation(player, (short) 17);
							clearInput();
						}
						moveActor(player);
						if (player.prevStateCode == 17 && player.stateCode == 0) {
							tutorialPhase = 4;
						}
						break;
					case 4:
						if (pressed == KEY_NUM7) {
							setAnimation(player, (short) 520);
							stabProgress = 0;
							tutorialPhase = 5;
						}
						break;
					case 5:
						if (pressed == KEY_NUM9 && player.stateCode == 0) {
							setAnimation(player, (short) 521);
						}
						if (busy) {
							tutorialPhase = 0;
						}
						break;
					default:
						break;
				}
			}
 		}
 
		if (!hasPendingMessage) {
			drawShopHud(g);
		}

		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		drawTextPanel(g);

		// black bars closing in from top and bottom
		if (fadeMode > 0) {
 			fadeOffset += fadeDirection;
			if (fadeDirection > 0) {
				// Bars stop at a quarter of the height (80) for modes 1 and 2, and at half (160)
				// otherwise, where they meet.
				int maxOffset = fadeMode <= 2 ? (SCREEN_HEIGHT >> 2) : (SCREEN_HEIGHT >> 1);
 				if (fadeOffset > maxOffset) {
					fadeMode = 0;
					fadeDirection = 0;
					resumeScript();
 					fadeRunning = false;
 				}
			} else if (fadeOffset < fadeDirection) {
 				fadeMode = 0;
				fadeDirection = 0;
				resumeScript();
 				fadeRunning = false;
   			}
 		}
		if (fadeOffset > 0) {
 			int color = g.getColor();
			g.setColor(BLACK_COLOR);
			g.fillRect(0, 0, SCREEN_WIDTH, fadeOffset);
			g.fillRect(0, SCREEN_HEIGHT - fadeOffset, SCREEN_WIDTH, fadeOffset);
			g.setColor(color);
		}
 		if (!hasPendingMessage) {
			drawChoiceMenu(g);
    	} else {
 			drawMenuItems(g);
 		}
 		// delayFrames counts down from at most 50. On reaching 0 the player gets the input
 		// sequence matching maleHero, as at the early return above.
 		if (gameMode != 17 && delayFrames > 0 && delayFrames <= 50) {
 			delayFrames--;
 			if ( battleRole == 0) {
				drawStageTitle(g);
 			} else {
				g.setColor(1);
				g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
  				g.drawImage(battleImages[ 1 ], (SCREEN_WIDTH - battleImages[ 1 ].getWidth()) / 2, (SCREEN_HEIGHT - battleImages[ 1 ].getHeight()) / 2, 0);
  			}
			if (delayFrames == 0) {
				releaseResource(118);
				releaseResource(117);
				releaseResource(42);
 				if ( !maleHero ) {
					player.resourceSlots = new int[] {5, 6, 53, 7};
  				} else {
  					player.resourceSlots = new int[] {50, 53, 51, 14, 52};
  				}
				loadResources(player.resourceSlots);
 			}
			int mode = gameMode;
 		}
 	}

	private static boolean isCheatActive() {
 		return cheatState != 0;
	}

	/**
	 * Ids 0 to 19 inclusive are the ones limited per frame.
	 */
	private static boolean isPersonId(int id) {
		return id >= 0 && id <= 19;
	}

	private boolean isHoverAt(int y, int h ) {
		return pointInRect( pointerX, pointerY, 0, y, SCREEN_WIDTH, h );
	}

	private static int absDiff(int first, int second) {
		return Math.abs(first - second);
	}

	/**
	 * The fixed name maps to index 0, the player. Any exception, including a null name, yields
	 * null.
	 */
	private Sprite findActorByName(String name) {
		Sprite sp = null;
		try {
			sp = name.equals("玩家") ? getActor(0) : getActor(findIndex(name));
		} catch (Exception ex) {
		}
		return sp;
	}

    public static boolean pausing = false;
    public int auxValue;
    public int posX = 0;
    public int posZ = 0;
    public int scrollZ = 0;

    /**
     * Per-tick update for one actor. The outer switch picks behaviour by kind, and most
     * branches then switch on stateCode, which holds the current state code. Disabled sprites
     * are skipped entirely.
     */
    private void updateSprites(Sprite sprite) {
        // flag starts at 1. In the walk-to-target branch it becomes "Z already matches". Nowhere
        // else is it changed, so the enemy facingMove checks always read it as 1.
        int flag = 1;
        // This is shared by both drop loops and starts from 0 on every call.
        int dropIndex = 0;
        if (!sprite.animFrozen) {
            outer: switch (sprite.kind) {
                // Player character
                case 0:
                case 27:
                    // attackIndex on the player is its position in the hit chain. It falls back to 0
                    // after 11 ticks with no new hit, as comboTimer counts from 1 to 11.
                    if (player.attackIndex != 0) {
                        comboTimer++;
                        if (comboTimer > 10) {
                            player.attackIndex = 0;
                            comboTimer = 0;
                        }
                    }
                    // idleTicks counts ticks since the last hit. After 41 ticks the player's
                    // comboCount drops back to 0. Each hit (here in the sweep below) resets
                    // idleTicks, so comboCount keeps climbing while hits land within 40 ticks.
                    idleTicks++;
                    if (idleTicks > 40) {
                        idleTicks = 0;
                        player.comboCount = 0;
                    }
                    // score works as a timer here: state 521 sets it to 1 and it counts up each
                    // tick. In mode 17 the sweep fires on the tenth tick after it was set, when it
                    // passes 10, and only then is it cleared.
                    if (sprite.score > 0) {
                        sprite.score++;
                        if (sprite.score > 10 && gameMode == 17) {
                            int killed = 0;
                            // The loop starts at index 1, so actor 0 is never hit. At most
                            // maxActiveEnemies actors with a valid id are hit per sweep.
                            for (int index = 1; index < spriteList.size(); index++) {
                                Sprite enemy = getActor(index);
                                if (isPersonId(enemy.kind) && killed < maxActiveEnemies) {
                                    // Ids below 11 are killed outright. Stronger ones lose a fifth
                                    // of maxHealth; for example, maxHealth 90 costs 18 health.
                                    if (enemy.kind < 11) {
                                        enemy.health = -1;
                                    } else {
                                        enemy.health -= enemy.maxHealth / 5;
                                    }
                                    // 770 is a group-3 state (770 >> 8 = 3), the airborne-hit
                                    // branch that lands into 1792.
                                    changeState(enemy, player, (short) 770);
                                    player.comboCount++;
                                    idleTicks = 0;
                                    killed++;
                                }
                            }
                            sprite.score = 0;
                        }
                    }
                    // The target is re-chosen every tick before the state runs. The attack group
                    // calls it again after its own transitions.
                    selectTarget();
                    // The high byte of the state selects its group
                    switch ((byte) (sprite.stateCode >> 8)) {
                        case 0:
                            // While not flipped, posY follows posZ and so records the ground
                            // line. The jump and hit states later treat velocityY > 0 with posY
                            // >= posZ as having landed.
                            if (!sprite.flipped) {
                                sprite.posY = sprite.posZ;
                            }
                            heroStateTicks++;
                            switch (sprite.stateCode) {
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                case 7:
                                    {
                                        // States 4 and 5 walk toward the point stored in
                                        // moveTargetX/moveTargetZ and skip the tile and blocker checks
                                        // below. Each axis stops once pixelToCell puts the current
                                        // and target positions in the same cell. When both match,
                                        // effects are cleared and the sprite returns to state 0
                                        // without moving this tick.
                                        if (((sprite.stateCode == 4 ? 1 : 0) | (sprite.stateCode == 5 ? 1 : 0)) != 0) {
                                            int[] cellNow = pixelToCell(sprite.posX, sprite.posZ);
                                            int[] cellTarget = pixelToCell(sprite.moveTargetX, sprite.moveTargetZ);
                                            int sameX;
                                            if (cellNow[0] == cellTarget[0]) {
                                                sameX = 1;
                                            } else {
                                                sameX = 0;
                                            }
                                            if (cellNow[1] != cellTarget[1]) {
                                                flag = 0;
                                            }
                                            if (sameX != 0) {
                                                sprite.velocityX = 0;
                                            }
                                            if (flag != 0) {
                                                sprite.velocityZ = 0;
                                            }
                                            if ((sameX & flag) != 0) {
                                                resumeScript();
                                                changeState(sprite, null, (short) 0);
                                                break;
                                            }
                                            moveActor(sprite);
                                            break;
                                        }
                                        // Edge flags in the high half, tile index in the low half
                                        int edge = checkMove(sprite);
                                        short edgeFlags = (short) (edge >> 16);
                                        short tileIndex = (short) (edge & 0xffff);
                                        if (edgeFlags >= 0) {
                                            // % binds tighter than <<, so this is the column times
                                            // 16. With 30 columns, tile 65 is column 5, row 2,
                                            // giving left 80 and top 32.
                                            int tileLeft = tileIndex % tileMap[0].length << 4;
                                            int tileTop = tileIndex / tileMap[0].length << 4;
                                            int rightX;
                                            if (tileIndex == -1) {
                                                rightX = sprite.posX;
                                            } else {
                                                // The sprite goes one pixel past the tile's far edge
                                                // on the right and two before its near edge on the
                                                // left, so it ends up outside the tile on either
                                                // side; downZ and upZ do the same in Z.
                                                rightX = tileWidth + tileLeft + 1;
                                            }
                                            int leftX;
                                            if (tileIndex == -1) {
                                                leftX = sprite.posX;
                                            } else {
                                                leftX = tileLeft - 2;
                                            }
                                            int downZ;
                                            if (tileIndex == -1) {
                                                downZ = sprite.posY;
                                            } else {
                                                downZ = tileHeight + tileTop + 1;
                                            }
                                            int upZ;
                                            if (tileIndex == -1) {
                                                upZ = sprite.posY;
                                            } else {
                                                upZ = tileTop - 2;
                                            }
                                            // For example, 30 columns of 16 px give 480; flag 2
                                            // then keeps the sprite 2 px plus half its width
                                            // inside that edge.
                                            int mapWidth = tileMap[0].length * tileWidth;
                                            // Single flags push out along one axis. Combined
                                            // values (65 = 64|1, 144 = 128|16 and so on) zero both
                                            // velocities. In 65, 66, 129 and 130 only X is
                                            // repositioned and posZ is left as is. Values not
                                            // listed change nothing.
                                            switch (edgeFlags) {
                                                case 1:
                                                    sprite.posX = sprite.width >> 1;
                                                    sprite.velocityX = 0;
                                                    break;
                                                case 2:
                                                    sprite.velocityX = 0;
                                                    sprite.posX = mapWidth - 2 - (sprite.width >> 1);
                                                    break;
                                                // Flags 4 and 8 go through setPosX and use a fixed
                                                // right limit of x 480 instead of the map width.
                                                case 4:
                                                    sprite.setPosX(sprite.width >> 1);
                                                    sprite.velocityX = 0;
                                                    break;
                                                case 8:
                                                    sprite.velocityX = 0;
                                                    sprite.setPosX(SCREEN_WIDTH - (sprite.width >> 1));
                                                    break;
                                                case 16:
                                                    sprite.velocityX = 0;
                                                    sprite.posX = rightX;
                                                    break;
                                                case 32:
                                                    sprite.velocityX = 0;
                                                    sprite.posX = leftX;
                                                    break;
                                                case 64:
                                                    sprite.velocityZ = 0;
                                                    sprite.posZ = downZ;
                                                    break;
                                                case 65:
                                                    sprite.posX = sprite.width >> 1;
                                                    sprite.velocityX = 0;
                                                    sprite.velocityZ = 0;
                                                    break;
                                                case 66:
                                                    sprite.velocityX = 0;
                                                    sprite.velocityZ = 0;
                                                    sprite.posX = mapWidth - 2 - (sprite.width >> 1);
                                                    break;
                                                case 80:
                                                    sprite.velocityX = 0;
                                                    sprite.velocityZ = 0;
                                                    sprite.posX = rightX;
                                                    sprite.posZ = downZ;
                                                    break;
                                                case 96:
                                                    sprite.velocityX = 0;
                                                    sprite.velocityZ = 0;
                                                    sprite.posX = leftX;
                                                    sprite.posZ = downZ;
                                                    break;
                                                case 128:
                                                    sprite.velocityZ = 0;
                                                    sprite.posZ = upZ;
                                                    break;
                                                case 129:
                                                    sprite.posX = sprite.width >> 1;
                                                    sprite.velocityX = 0;
                                                    sprite.velocityZ = 0;
                                                    break;
                                                case 130:
                                                    sprite.velocityX = 0;
                                                    sprite.velocityZ = 0;
                                                    sprite.posX = mapWidth - 2 - (sprite.width >> 1);
                                                    break;
                                                case 144:
                                                    sprite.velocityX = 0;
                                                    sprite.velocityZ = 0;
                                                    sprite.posX = rightX;
                                                    sprite.posZ = upZ;
                                                    break;
                                                case 160:
                                                    sprite.velocityX = 0;
                                                    sprite.velocityZ = 0;
                                                    sprite.posX = leftX;
                                                    sprite.posZ = upZ;
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                        // This runs after the tile push-out, using whatever
                                        // velocities survived it.
                                        Sprite blocker = findBlockingSprite(sprite, sprite.velocityX, sprite.velocityZ);
                                        if (blocker != null && isBlockerKind(blocker.kind) && !sprite.flipped) {
                                            // Stop at the blocker's edge
                                            if (sprite.velocityX > 0) {
                                                sprite.posX = blocker.posX - (blocker.width >> 1) - 1;
                                            } else if (sprite.velocityX < 0) {
                                                sprite.posX = (blocker.width >> 1) + blocker.posX + 1;
                                            } else if (sprite.velocityZ > 0) {
                                                sprite.posZ = blocker.posZ - (blocker.zHeight >> 1) - 1;
                                            } else if (sprite.velocityZ < 0) {
                                                sprite.posZ = (blocker.zHeight >> 1) + blocker.posZ + 1;
                                            }
                                            sprite.velocityZ = 0;
                                            sprite.velocityX = 0;
                                        }
                                        moveActor(sprite);
                                        break;
                                    }
                                // State 17 ends when its animation finishes or once the player is
                                // within 30 px of the camera's left edge. Either way the player
                                // gets direction 2, the one the chase code pairs with positive X
                                // velocity.
                                case 17:
                                    if (sprite.actionEnded) {
                                        changeState(sprite, null, (short) 0);
                                        player.setDirection(2);
                                    }
                                    if (player.posX - viewX < 30) {
                                        sprite.velocityX = 0;
                                        sprite.actionEnded = true;
                                        changeState(sprite, null, (short) 0);
                                        player.setDirection(2);
                                    }
                                    break;
                                case 18:
                                    if (sprite.actionEnded) {
                                        changeState(sprite, null, (short) 0);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 1:
                            switch (sprite.stateCode) {
                                case 256:
                                    if (sprite.actionEnded) {
                                        changeState(sprite, null, (short) 257);
                                    }
                                    break;
                                case 257:
                                case 258:
                                    {
                                        // Attack input (action 53 or 5) while moving vertically
                                        // switches to 530, unless prevStateCode holds 2816, 529 or
                                        // 530.
                                        if ((action == KEY_NUM5 || action == 5) && sprite.velocityY != 0 && sprite.prevStateCode != 2816
                                                && sprite.prevStateCode != 529 && sprite.prevStateCode != 530
                                                && sprite.stateCode != 530) {
                                            changeState(sprite, null, (short) 530);
                                        }
                                        // While falling or at the apex, finished animation rows
                                        // advance from 7 to 8 to 9 and then stay on 9.
                                        if (sprite.velocityY >= 0 && sprite.actionEnded) {
                                            if (sprite.animState[1] == 7) {
                                                setAction(sprite, 8, sprite.getDirection(), false);
                                            } else if (sprite.animState[1] == 8) {
                                                setAction(sprite, 9, sprite.getDirection(), false);
                                            }
                                        }
                                        applyTileAnchor(sprite);
                                        // This is the landing check: moving down and posZ back at
                                        // or past the ground line kept in posY.
                                        if (sprite.velocityY > 0 && sprite.posY >= sprite.posZ) {
                                            changeState(sprite, null, (short) 259);
                                        }
                                        moveActor(sprite);
                                        break;
                                    }
                                case 259:
                                    if (sprite.actionEnded) {
                                        changeState(sprite, null, (short) 0);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 2:
                            {
                                // Each finished transition here breaks out before the combo code,
                                // so no combo is queued on that tick.
                                if (sprite.stateCode == 520) {
                                    if (sprite.actionEnded) {
                                        changeState(sprite, null, (short) 517);
                                        break;
                                    }
                                } else if (sprite.stateCode == 521) {
                                    if (sprite.actionEnded) {
                                        // This starts the mode-17 sweep timer read at the top of
                                        // this branch.
                                        sprite.score = 1;
                                        changeState(sprite, null, (short) 518);
                                        break;
                                    }
                                } else if (sprite.stateCode == 518 && (!maleHero && gameMode != 17 || sprite.kind == 27)) {
                                    if (sprite.actionEnded) {
                                        changeState(sprite, null, (short) 546);
                                    }
                                    applyTileAnchor(sprite);
                                    moveActor(sprite);
                                } else if (sprite.stateCode == 546 && (!maleHero || sprite.kind == 27)) {
                                    if (sprite.actionEnded) {
                                        changeState(sprite, null, (short) 551);
                                    }
                                    applyTileAnchor(sprite);
                                    moveActor(sprite);
                                } else if (sprite.stateCode == 551) {
                                    applyTileAnchor(sprite);
                                    moveActor(sprite);
                                }
                                selectTarget();
                                // States 529 and 530 skip to the air-attack handling, and 513 to
                                // 515 go to the combo window below. Every other state ends in this
                                // block.
                                if (sprite.stateCode != 530 && sprite.stateCode != 529) {
                                    if (sprite.stateCode != 513 && sprite.stateCode != 514 && sprite.stateCode != 515) {
                                        // The state here is never 513 to 515, so both branches
                                        // below end in state 0 and a queued combo is only cleared.
                                        // If a monster is targeted, the player's chain position
                                        // advances and wraps from 3 to 0.
                                        if (sprite.actionEnded) {
                                            if (target != null) {
                                                player.attackIndex++;
                                                if (player.attackIndex > 3) {
                                                    player.attackIndex = 0;
                                                }
                                                comboTimer = 0;
                                            }
                                            if (sprite.comboQueued > 0) {
                                                sprite.comboQueued = 0;
                                                if (sprite.stateCode == 513) {
                                                    changeState(sprite, null, (short) 514);
                                                } else if (sprite.stateCode == 514) {
                                                    System.out.println("SPT_ATT_COMBO3");
                                                    changeState(sprite, null, (short) 515);
                                                } else if (sprite.stateCode == 515) {
                                                    System.out.println("SPT_ATT_COMBO4");
                                                    changeState(sprite, null, (short) 516);
                                                } else {
                                                    changeState(sprite, null, (short) 0);
                                                }
                                            } else {
                                                changeState(sprite, null, (short) 0);
                                            }
                                        }
                                        break;
                                    }
                                    // Queue the next combo hit when attack is pressed near the end of the animation
                                    if (action == KEY_NUM5 || action == 5) {
                                        if (sprite.stateCode == 513) {
                                            if (sprite.animState[2] > lookupAction(sprite.resourceSlots).stepCounts[sprite.animState[1]] - 1 - 5) {
                                                sprite.comboQueued = 1;
                                            }
                                        } else if (sprite.stateCode == 514) {
                                            if (sprite.animState[2] > lookupAction(sprite.resourceSlots).stepCounts[sprite.animState[1]] - 1 - 4) {
                                                sprite.comboQueued = 2;
                                            }
                                        } else if (sprite.stateCode == 515 && sprite.animState[2] > lookupAction(sprite.resourceSlots).stepCounts[sprite.animState[1]] - 1 - 2) {
                                            sprite.comboQueued = 3;
                                        }
                                    }
                                    if (sprite.actionEnded) {
                                        // The chain runs 513, 514, 515, 516. With nothing queued,
                                        // the combo ends in state 0.
                                        if (sprite.comboQueued > 0) {
                                            sprite.comboQueued = 0;
                                            if (sprite.stateCode == 513) {
                                                changeState(sprite, null, (short) 514);
                                            } else if (sprite.stateCode == 514) {
                                                System.out.println("SPT_ATT_COMBO3");
                                                changeState(sprite, null, (short) 515);
                                            } else if (sprite.stateCode == 515) {
                                                System.out.println("SPT_ATT_COMBO4");
                                                changeState(sprite, null, (short) 516);
                                            } else {
                                                changeState(sprite, null, (short) 0);
                                            }
                                        } else {
                                            changeState(sprite, null, (short) 0);
                                        }
                                    }
                                    break;
                                }
                                // Of the air attacks, 530 returns to the fall state 258 if still
                                // moving vertically. 529 does so only once falling or at the apex,
                                // and forces fall frame 9.
                                if (sprite.actionEnded) {
                                    if (sprite.stateCode == 530 && sprite.velocityY != 0) {
                                        changeState(sprite, null, (short) 258);
                                    } else if (sprite.stateCode == 529 && sprite.velocityY >= 0) {
                                        changeState(sprite, null, (short) 258);
                                        setAction(sprite, 9, sprite.getDirection(), true);
                                    }
                                }
                                applyTileAnchor(sprite);
                                // Landing during an air attack stops all motion in X and Z and
                                // returns to state 0.
                                if (sprite.velocityY > 0 && sprite.posY >= sprite.posZ) {
                                    sprite.velocityZ = 0;
                                    sprite.velocityX = 0;
                                    changeState(sprite, null, (short) 0);
                                }
                                moveActor(sprite);
                                break;
                            }
                        case 3:
                            switch (sprite.stateCode) {
                                case 768:
                                case 769:
                                    if (sprite.actionEnded) {
                                        changeState(sprite, null, (short) 0);
                                    }
                                    break;
                                case 770:
                                case 771:
                                case 772:
                                    {
                                        // On landing, row 24 bounces into 772, row 25 switches to
                                        // row 26 and keeps the state, and any other row goes down
                                        // into 1792.
                                        applyTileAnchor(sprite);
                                        if (sprite.velocityY > 0 && sprite.posY >= sprite.posZ) {
                                            if (sprite.animState[1] == 24) {
                                                changeState(sprite, null, (short) 772);
                                            } else if (sprite.animState[1] == 25) {
                                                setAction(sprite, 26, sprite.getDirection(), true);
                                            } else {
                                                changeState(sprite, null, (short) 1792);
                                            }
                                        }
                                        moveActor(sprite);
                                        break;
                                    }
                                case 773:
                                    // 773 skips applyTileAnchor, and lands from row 24 into row 26
                                    // rather than bouncing.
                                    if (sprite.velocityY > 0 && sprite.posY >= sprite.posZ) {
                                        if (sprite.animState[1] == 24) {
                                            setAction(sprite, 26, sprite.getDirection(), true);
                                        } else {
                                            changeState(sprite, null, (short) 1792);
                                        }
                                    }
                                    moveActor(sprite);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 4:
                            if (sprite.actionEnded) {
                                changeState(sprite, null, (short) 0);
                            }
                            break;
                        case 5:
                            // 1280 waits for input. 3/52 or 4/54 pick direction 1 or 2 and play
                            // 531, while 5/53 plays 532 and counts it in grabHitCount.
                            switch (sprite.stateCode) {
                                case 531:
                                    if (sprite.actionEnded) {
                                        grabHitCount = 0;
                                        player.attackIndex = 0;
                                        comboTimer = 0;
                                        changeState(sprite, null, (short) 0);
                                    }
                                    break;
                                case 532:
                                    if (sprite.actionEnded) {
                                        // grabHitCount counts the 532 hits started from 1280. The third
                                        // one (phase 3) finishes the chain and clears it; earlier
                                        // ones return to 1280.
                                        if (grabHitCount > 2) {
                                            grabHitCount = 0;
                                            player.attackIndex = 0;
                                            comboTimer = 0;
                                            changeState(sprite, null, (short) 0);
                                        } else {
                                            changeState(sprite, null, (short) 1280);
                                        }
                                    }
                                    break;
                                case 1280:
                                    if (action != 3 && action != KEY_NUM4) {
                                        if (action != 4 && action != KEY_NUM6) {
                                            if (action != 5 && action != KEY_NUM5) {
                                                break;
                                            }
                                            changeState(sprite, null, (short) 532);
                                            grabHitCount++;
                                            break;
                                        }
                                        sprite.setDirection(2);
                                        changeState(sprite, null, (short) 531);
                                        break;
                                    }
                                    sprite.setDirection(1);
                                    changeState(sprite, null, (short) 531);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 7:
                            // Any state in group 7 gives way to 3840 once health is gone. 3840 is
                            // group 15, which switches screens when its animation ends.
                            if (sprite.health <= 0) {
                                changeState(sprite, null, (short) 3840);
                                break;
                            }
                            switch (sprite.stateCode) {
                                case 1792:
                                    // 1792 waits while prevStateCode holds 773. After that it moves
                                    // to 2048 (group 8), which returns to state 0 once its
                                    // animation ends.
                                    if (sprite.prevStateCode != 773 && sprite.actionEnded) {
                                        changeState(sprite, null, (short) 2048);
                                    }
                                    break;
                                case 1793:
                                    if (sprite.actionEnded) {
                                        changeState(sprite, null, (short) 2049);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 8:
                            if (sprite.actionEnded) {
                                changeState(sprite, null, (short) 0);
                            }
                            break;
                        case 15:
                            if (sprite.actionEnded) {
                                loadLevel(18, 18, false);
                            }
                            break;
                        case 127:
                            // Group 127 states are all nonzero, so this always resets physics,
                            // pins posY to the current posZ and returns to state 0.
                            if (sprite.stateCode != 0) {
                                sprite.accelY = 0;
                                sprite.velocityY = 0;
                                sprite.velocityZ = 0;
                                sprite.velocityX = 0;
                                sprite.posY = sprite.posZ;
                                changeState(sprite, null, (short) 0);
                            }
                            switch (sprite.stateCode) {
                                default:
                                    break outer;
                            }
                        default:
                            break;
                    }
                    break;
                case 1:
                    updateChargingEnemyAi(sprite);
                    break;
                // Basic enemy AI
                case 2:
                    // stateTicks counts ticks. A new decision in state 0 needs it to be above a random
                    // value from 2 to 6.
                    sprite.stateTicks++;
                    // Stage 7 (comboCount 7) marks an attack started by a sprite whose
                    // projectile.hidden is set. It checks collision against the player each
                    // tick and ends after 51 ticks, using score as the counter.
                    if (sprite.comboCount == 7) {
                        sprite.score++;
                        resolveCollision(sprite, player);
                        if (sprite.score > 50) {
                            sprite.score = 0;
                            sprite.comboCount = 0;
                        }
                    }
                    // AI decisions are skipped while blocked or scripted, but updateNpc below
                    // still runs.
                    if (!isBlocked(sprite) && !sprite.scripted) {
                        switch (sprite.stateCode) {
                            case 0:
                                if (sprite.stateTicks > randomRange(2, 6)) {
                                    // Range checks go from near to far: (80, 20) with (70, 6) for
                                    // close range, then (240, three lanes), (480, one lane) and
                                    // (480, three lanes).
                                    if (sprite.overlaps(player, 80, 20)) {
                                        if (sprite.overlaps(player, 70, 6)) {
                                            // The sprite attacks if the roll lands below scaleX +
                                            // 5 and backs off otherwise. A larger scaleX widens
                                            // the attack part of the range, so attacks become
                                            // likelier.
                                            sprite.aiTimer = randomRange(4, sprite.scaleX + 16);
                                            sprite.setDirection(directionTo(sprite, player.posX, player.posZ));
                                            if (sprite.aiTimer < sprite.scaleX + 5) {
                                                sprite.attackIndex = randomRange(0, sprite.attackIds.length - 1);
                                                setAction(sprite, sprite.attackIds[sprite.attackIndex], sprite.getDirection(), true);
                                                // Only an attacker with projectile.hidden set and
                                                // no running stage-7 timer enters 517 and stage 7.
                                                if (sprite.projectile.hidden && sprite.score == 0) {
                                                    sprite.comboCount = 7;
                                                    changeState(sprite, null, (short) 517);
                                                }
                                                break;
                                            }
                                            changeState(sprite, null, (short) 1);
                                            // Backing off reverses X velocity and sets Z velocity
                                            // to 2. Z flips to -2 on a roll below 3 and is cleared
                                            // otherwise.
                                            sprite.velocityX *= -1;
                                            sprite.velocityZ = 2;
                                            if (randomRange(0, 9) < 3) {
                                                sprite.velocityZ *= -1;
                                                break;
                                            }
                                            sprite.velocityZ = 0;
                                            break;
                                        }
                                        if (sprite.overlaps(player, 240, cellHeight * 3) && randomRange(4, 16) < 14) {
                                            // The chase runs at 4 px per tick in X and 3 in Z.
                                            // aiTimer becomes the walk length in ticks, dx/4 - dz/3
                                            // + 2; for example, dx 100 and dz 30 give 25 - 10 + 2
                                            // = 17. Direction 2 or 1 follows the X direction,
                                            // with 8 or 4 added for Z.
                                            int dx = Math.abs(player.posX - sprite.posX);
                                            int dz = Math.abs(player.posZ - sprite.posZ);
                                            if (sprite.posX < player.posX) {
                                                sprite.velocityX = 4;
                                                sprite.setDirection(2);
                                                sprite.aiTimer = dx / sprite.velocityX;
                                            } else {
                                                sprite.velocityX = -4;
                                                sprite.aiTimer = dx / Math.abs(sprite.velocityX);
                                                sprite.setDirection(1);
                                            }
                                            if (sprite.posZ < player.posZ) {
                                                sprite.velocityZ = 3;
                                                sprite.setDirection(sprite.getDirection() | 8);
                                                sprite.aiTimer -= dz / sprite.velocityZ;
                                            } else {
                                                sprite.velocityZ = -3;
                                                sprite.aiTimer -= dz / Math.abs(sprite.velocityZ);
                                                sprite.setDirection(sprite.getDirection() | 4);
                                            }
                                            // The player's position is kept as the walk target in
                                            // moveTargetX/moveTargetZ.
                                            sprite.moveTargetX = player.posX;
                                            sprite.moveTargetZ = player.posZ;
                                            sprite.aiTimer += 2;
                                            if (sprite.kind != 1 && sprite.kind != 8) {
                                                if (randomRange(0, 10) < 8) {
                                                    sprite.velocityX *= -1;
                                                }
                                                changeState(sprite, null, (short) 1);
                                                break;
                                            }
                                            changeState(sprite, null, (short) 531);
                                            break;
                                        }
                                        sprite.aiTimer = randomRange(4, 15);
                                        sprite.setDirection(directionTo(sprite, player.posX, player.posZ));
                                        if (sprite.aiTimer < 3) {
                                            sprite.setDirection(directionTo(sprite, player.posX, player.posZ));
                                            sprite.velocityX *= -1;
                                            sprite.velocityX >>= 1;
                                            if (randomRange(0, 9) < 6) {
                                                sprite.velocityZ = 0;
                                            }
                                            changeState(sprite, null, (short) 1);
                                            break;
                                        }
                                        if (sprite.aiTimer < 8) {
                                            sprite.setDirection(directionTo(sprite, player.posX, player.posZ));
                                            changeState(sprite, null, (short) 1);
                                            break;
                                        }
                                        sprite.setDirection(directionTo(sprite, player.posX, player.posZ));
                                        changeState(sprite, null, (short) 1);
                                        sprite.velocityZ = 0;
                                        break;
                                    }
                                    // When in the same lane but far away, a roll above 3 attacks
                                    // from range and anything else chases in state 6.
                                    if (sprite.overlaps(player, 480, cellHeight)) {
                                        if (randomRange(0, 10) > 3) {
                                            sprite.aiTimer = randomRange(4, sprite.scaleX + 16);
                                            sprite.setDirection(directionTo(sprite, player.posX, player.posZ));
                                            sprite.attackIndex = randomRange(0, sprite.attackIds.length - 1);
                                            setAction(sprite, sprite.attackIds[sprite.attackIndex], sprite.getDirection(), true);
                                            if (sprite.projectile.hidden && sprite.score == 0) {
                                                sprite.comboCount = 7;
                                                changeState(sprite, null, (short) 517);
                                            }
                                            break;
                                        }
                                        int dx = Math.abs(player.posX - sprite.posX);
                                        int dz = Math.abs(player.posZ - sprite.posZ);
                                        if (sprite.posX < player.posX) {
                                            sprite.velocityX = 4;
                                            sprite.setDirection(2);
                                            sprite.aiTimer = dx / sprite.velocityX;
                                        } else {
                                            sprite.velocityX = -4;
                                            sprite.aiTimer = dx / Math.abs(sprite.velocityX);
                                            sprite.setDirection(1);
                                        }
                                        if (sprite.posZ < player.posZ) {
                                            sprite.velocityZ = 3;
                                            sprite.setDirection(sprite.getDirection() | 8);
                                            sprite.aiTimer -= dz / sprite.velocityZ;
                                        } else {
                                            sprite.velocityZ = -3;
                                            sprite.aiTimer -= dz / Math.abs(sprite.velocityZ);
                                            sprite.setDirection(sprite.getDirection() | 4);
                                        }
                                        sprite.moveTargetX = player.posX;
                                        sprite.moveTargetZ = player.posZ;
                                        sprite.aiTimer += 2;
                                        changeState(sprite, null, (short) 6);
                                        break;
                                    }
                                    if (sprite.overlaps(player, 480, cellHeight * 3)) {
                                        sprite.aiTimer = randomRange(4, 10);
                                        sprite.setDirection(directionTo(sprite, player.posX, player.posZ));
                                        changeState(sprite, null, (short) 2);
                                        break;
                                    }
                                    changeState(sprite, null, (short) 6);
                                }
                                break;
                            case 1:
                            case 2:
                                {
                                    // facingMove is 1 only when moving against the facing bits,
                                    // that is bit 1 with positive X or bit 2 with negative X.
                                    int facingMove = ((sprite.getDirection() & 1) == 0 || sprite.velocityX <= 0) && ((sprite.getDirection() & 2) == 0 || sprite.velocityX >= 0) ? 0
                                            : flag;
                                    // When close to the player and moving the way it faces, the
                                    // sprite stops and decides again.
                                    if (sprite.overlaps(player, 100, 4) && facingMove == 0) {
                                        sprite.aiTimer = 0;
                                        changeState(sprite, null, (short) 0);
                                        break;
                                    }
                                    // aiTimer is post-decremented, so a aiTimer of 17 gives 18 ticks
                                    // before the walk ends.
                                    if (sprite.aiTimer-- <= 0) {
                                        sprite.aiTimer = 0;
                                        setAnimation(sprite, (short) 0);
                                    }
                                    break;
                                }
                            case 6:
                                // Chasing ends only on a roll above 8 while near. Otherwise facing
                                // is refreshed from steerToward each tick.
                                if (sprite.overlaps(player, 150, 20) && randomRange(0, 10) > 8) {
                                    setAnimation(sprite, (short) 0);
                                    break;
                                }
                                sprite.setDirection(steerToward(sprite, player));
                                break;
                            case 517:
                                if (sprite.actionEnded) {
                                    // The attack is launched when the wind-up animation ends, and
                                    // 545 follows.
                                    launchProjectile(sprite);
                                    changeState(sprite, null, (short) 545);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    // This runs on every tick of this branch, whatever the state.
                    updateNpc(sprite);
                    break;
                case 3:
                case 6:
                    updateEnemyAi(sprite);
                    break;
                case 4:
                    updateEnemyAi(sprite);
                    break;
                case 5:
                    updateEnemyAi(sprite);
                    break;
                case 8:
                    updateEnemyAi(sprite);
                    break;
                case 9:
                    updateChargingEnemyAi(sprite);
                    break;
                case 10:
                    updateChargingEnemyAi(sprite);
                    break;
                // Stronger enemy AI
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                    // This follows the same scheme as the basic enemy, but faster (8 and 4 px per
                    // tick), with collision against the player checked on every tick it is not
                    // blocked.
                    sprite.stateTicks++;
                    if (!isBlocked(sprite) && !sprite.scripted) {
                        resolveCollision(sprite, player);
                        switch (sprite.stateCode) {
                            case 0:
                                if (sprite.stateTicks > randomRange(2, 9)) {
                                    if (sprite.overlaps(player, 60, 20)) {
                                        if (sprite.overlaps(player, 30, 4)) {
                                            sprite.aiTimer = randomRange(4, 16);
                                            sprite.setDirection(directionTo(sprite, player.posX, player.posZ));
                                            // With aiTimer from 4 to 16, a value below 14 attacks
                                            // with the first column of attackIds in state 512;
                                            // anything else backs off.
                                            if (sprite.aiTimer < 14) {
                                                sprite.attackIndex = 0;
                                                setAction(sprite, sprite.attackIds[sprite.attackIndex], sprite.getDirection(), true);
                                                setAnimation(sprite, (short) 512);
                                                break;
                                            }
                                            setAnimation(sprite, (short) 1);
                                            sprite.velocityX *= -1;
                                            sprite.velocityZ = 2;
                                            if (randomRange(0, 9) < 5) {
                                                sprite.velocityZ *= -1;
                                            }
                                            break;
                                        }
                                        if (sprite.overlaps(player, 240, cellHeight * 3)) {
                                            int dx = absDiff(player.posX, sprite.posX);
                                            int dz = absDiff(player.posZ, sprite.posZ);
                                            if (sprite.posX < player.posX) {
                                                sprite.velocityX = 8;
                                                sprite.setDirection(2);
                                                sprite.aiTimer = dx / sprite.velocityX;
                                            } else {
                                                sprite.velocityX = -8;
                                                sprite.aiTimer = dx / Math.abs(sprite.velocityX);
                                                sprite.setDirection(1);
                                            }
                                            if (sprite.posZ < player.posZ) {
                                                sprite.velocityZ = 4;
                                                sprite.setDirection(sprite.getDirection() | 8);
                                                sprite.aiTimer -= dz / sprite.velocityZ;
                                            } else {
                                                sprite.velocityZ = -4;
                                                sprite.aiTimer -= dz / Math.abs(sprite.velocityZ);
                                                sprite.setDirection(sprite.getDirection() | 4);
                                            }
                                            sprite.moveTargetX = player.posX;
                                            sprite.moveTargetZ = player.posZ;
                                            sprite.aiTimer += 2;
                                            // A roll below 4 gives 531, 4 to 6 gives 517, and
                                            // anything else gives 521.
                                            int roll = randomRange(0, 10);
                                            if (roll < 4) {
                                                setAnimation(sprite, (short) 531);
                                                break;
                                            }
                                            if (roll < 7) {
                                                setAnimation(sprite, (short) 517);
                                                break;
                                            }
                                            setAnimation(sprite, (short) 521);
                                        }
                                        break;
                                    }
                                    if (sprite.overlaps(player, 460, cellHeight)) {
                                        int dx = absDiff(player.posX, sprite.posX);
                                        int dz = absDiff(player.posZ, sprite.posZ);
                                        if (sprite.posX < player.posX) {
                                            sprite.velocityX = 8;
                                            sprite.setDirection(2);
                                            sprite.aiTimer = dx / sprite.velocityX;
                                        } else {
                                            sprite.velocityX = -8;
                                            sprite.aiTimer = dx / Math.abs(sprite.velocityX);
                                            sprite.setDirection(1);
                                        }
                                        if (sprite.posZ < player.posZ) {
                                            sprite.velocityZ = 4;
                                            sprite.setDirection(sprite.getDirection() | 8);
                                            sprite.aiTimer -= dz / sprite.velocityZ;
                                        } else {
                                            sprite.velocityZ = -4;
                                            sprite.aiTimer -= dz / Math.abs(sprite.velocityZ);
                                            sprite.setDirection(sprite.getDirection() | 4);
                                        }
                                        sprite.moveTargetX = player.posX;
                                        sprite.moveTargetZ = player.posZ;
                                        sprite.aiTimer += 2;
                                        // A roll below 5 gives 519; otherwise the sprite chases in
                                        // state 6.
                                        if (randomRange(0, 10) < 5) {
                                            setAnimation(sprite, (short) 519);
                                            break;
                                        }
                                        setAnimation(sprite, (short) 6);
                                        break;
                                    }
                                    if (sprite.overlaps(player, 240, cellHeight * 3)) {
                                        sprite.aiTimer = randomRange(4, 10);
                                        sprite.setDirection(directionTo(sprite, player.posX, player.posZ));
                                        setAnimation(sprite, (short) 2);
                                        break;
                                    }
                                    setAnimation(sprite, (short) 6);
                                }
                                break;
                            case 1:
                            case 2:
                                {
                                    int facingMove = ((sprite.getDirection() & 1) == 0 || sprite.velocityX <= 0) && ((sprite.getDirection() & 2) == 0 || sprite.velocityX >= 0) ? 0
                                            : flag;
                                    if (sprite.overlaps(player, 30, 4) && facingMove == 0) {
                                        sprite.aiTimer = 0;
                                        setAnimation(sprite, (short) 0);
                                        break;
                                    }
                                    if (sprite.aiTimer-- <= 0) {
                                        sprite.aiTimer = 0;
                                        setAnimation(sprite, (short) 0);
                                    }
                                    break;
                                }
                            case 6:
                                if (sprite.overlaps(player, 60, 20)) {
                                    setAnimation(sprite, (short) 0);
                                    break;
                                }
                                sprite.setDirection(steerToward(sprite, player));
                                break;
                            case 8:
                            case 18:
                            case 19:
                            case 3842:
                            case 3843:
                                if (sprite.actionEnded) {
                                    setAnimation(sprite, (short) 0);
                                }
                                break;
                            // break outer leaves the whole kind switch, so updateNpc is not
                            // called on ticks spent in 517, 518, 520, 521, 545 or 546.
                            case 517:
                                {
                                    if (sprite.actionEnded) {
                                        // Only id 11 follows 517 with 545.
                                        if (sprite.kind == 11) {
                                            setAnimation(sprite, (short) 545);
                                        } else {
                                            setAnimation(sprite, (short) 0);
                                        }
                                    }
                                    resolveCollision(sprite, player);
                                    break outer;
                                }
                            case 518:
                                {
                                    if (sprite.actionEnded) {
                                        // Ids 11, 13 and 16 follow 518 with 546.
                                        if (sprite.kind != 11 && sprite.kind != 13 && sprite.kind != 16) {
                                            setAnimation(sprite, (short) 0);
                                        } else {
                                            setAnimation(sprite, (short) 546);
                                        }
                                    }
                                    resolveCollision(sprite, player);
                                    break outer;
                                }
                            case 519:
                                if (sprite.actionEnded) {
                                    // Every id in this branch except 12 launches and moves on to
                                    // 528.
                                    if (sprite.kind != 11 && sprite.kind != 13 && sprite.kind != 14 && sprite.kind != 15 && sprite.kind != 16) {
                                        setAnimation(sprite, (short) 0);
                                        break;
                                    }
                                    launchProjectile(sprite);
                                    setAnimation(sprite, (short) 528);
                                }
                                break;
                            case 520:
                                if (sprite.actionEnded) {
                                    setAnimation(sprite, (short) 517);
                                }
                                break outer;
                            case 521:
                                if (sprite.actionEnded) {
                                    setAnimation(sprite, (short) 518);
                                }
                                break outer;
                            case 545:
                                {
                                    if (sprite.actionEnded) {
                                        setAnimation(sprite, (short) 0);
                                    }
                                    resolveCollision(sprite, player);
                                    break outer;
                                }
                            case 546:
                                {
                                    if (sprite.actionEnded) {
                                        setAnimation(sprite, (short) 0);
                                    }
                                    applyTileAnchor(sprite);
                                    moveActor(sprite);
                                    resolveCollision(sprite, player);
                                    break outer;
                                }
                            default:
                                break;
                        }
                    }
                    updateNpc(sprite);
                    break;
                case 20:
                case 24:
                    switch (sprite.stateCode) {
                        case 1:
                            // Every entry in dropKinds is spawned when health is gone, before 3840
                            // removes the actor.
                            if (sprite.health <= 0) {
                                setAnimation(sprite, (short) 3840);
                                if (sprite.dropKinds != null) {
                                    for (; dropIndex < sprite.dropKinds.length; dropIndex++) {
                                        spawnEffect(sprite, sprite.dropKinds[dropIndex]);
                                    }
                                }
                                break;
                            }
                            setAnimation(sprite, (short) 0);
                            break;
                        case 3840:
                            if (sprite.actionEnded) {
                                // Once the death animation ends, the actor is removed by looking
                                // it up through its serialId.
                                leaveScene(findIndexBySerial(sprite.serialId));
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 23:
                    if (sprite.actionEnded) {
                        sprite.hidden = true;
                    }
                    break;
                case 25:
                    switch (sprite.stateCode) {
                        case 0:
                            setAnimation(sprite, (short) 256);
                            break;
                        case 258:
                            if (sprite.velocityY >= 0 && sprite.posY >= sprite.posZ) {
                                setAnimation(sprite, (short) 259);
                            }
                            moveActor(sprite);
                            break;
                        case 259:
                            if (sprite.actionEnded) {
                                setAnimation(sprite, (short) 529);
                            }
                            moveActor(sprite);
                            break;
                        case 529:
                            // The sprite slides left 3 px per tick and hurts the player only while
                            // it still has health.
                            sprite.posX -= 3;
                            if (sprite.health > 0) {
                                resolveCollision(sprite, player);
                            }
                            break;
                        case 3840:
                            if (sprite.actionEnded) {
                                // Spawning the drops and removing the actor happen in the same
                                // tick.
                                if (sprite.dropKinds != null) {
                                    for (; dropIndex < sprite.dropKinds.length; dropIndex++) {
                                        spawnEffect(sprite, sprite.dropKinds[dropIndex]);
                                    }
                                }
                                leaveScene(findIndexBySerial(sprite.serialId));
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 30:
                case 31:
                case 32:
                    updateTimedActor(sprite);
                    break;
                case 48:
                    switch (sprite.stateCode) {
                        case 0:
                            {
                                boolean finished = sprite.actionEnded;
                                break;
                            }
                        case 1:
                            {
                                boolean finished = sprite.actionEnded;
                                break;
                            }
                        case 2:
                            if (sprite.actionEnded) {
                                sprite.hidden = true;
                            }
                            // This cycles every 221 ticks: hidden is set after the animation and
                            // cleared when aiTimer passes 220.
                            sprite.aiTimer++;
                            if (sprite.aiTimer > 220) {
                                sprite.hidden = false;
                                sprite.aiTimer = 0;
                            }
                            break;
                        case 3:
                            // This triggers only in area 0 or 1, with aiTimer still 0 and the
                            // player past x 1968. Setting aiTimer to 2 afterwards keeps it from
                            // triggering again.
                            if (areaId != 0 && areaId != 1 || sprite.aiTimer != 0 || player.posX <= 1968) {
                                break;
                            }
                            sprite.hidden = false;
                            setAnimation(sprite, (short) 4);
                            sprite.aiTimer = 2;
                            break;
                        case 4:
                            if (sprite.actionEnded) {
                                sprite.hidden = true;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

  public static boolean flag = false;


  private static Hashtable scriptCache;
  public int frameKey;
  public int loadProgress;
  public boolean loading;
  public boolean loadingHidden;
  public Image[] loadingImages;
  public int saveStep;
  public boolean shakeDone;
  public int total;
  public int startX = 0;
  public int startY = 0;
  public int endX = 0;
  public int endY = 0;
  public int selection = 0;
  public int lastMode;
  public int lastScene;
  public int saveRequest;
  public int timer;
  public int turnCount;

  private void drawGameOver(Graphics g) {
    g.setFont(font);
    fillScreen(g, BLACK_COLOR);
    Image gameOverImage = getImage(43);
    drawRegionSafe(g, gameOverImage, 0, 0, gameOverImage.getWidth(), gameOverImage.getHeight(), 0, 240, 160, Graphics.VCENTER | Graphics.HCENTER);
    g.setColor(0xFFFFFF);
    drawAlignedText(g, "按任意键返回主菜单", 240, 270, Graphics.TOP | Graphics.HCENTER);

    if (action != 0) {
      // highScores must not be empty. Only its last entry is compared with newScore.
      if (newScore < highScores[highScores.length - 1]) {
        loadLevel(2, 2, false);
      } else {
        loadScores();
      }
    }
    // The rectangle covers the whole 480x320 screen, so any touch counts as "any key".
    if (pointInRect(pointerX, pointerY, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT)) {
      if (newScore < highScores[highScores.length - 1]) {
        loadLevel(2, 2, false);
      } else {
        loadScores();
      }
    }
  }

  private void drawLoadPrompt(Graphics g) {
    g.setFont(font);
    fillScreen(g, BLACK_COLOR);
    g.drawImage(backButton, 0, 0, 0);

    if (pointInRect(pointerX, pointerY, 0, 220, 100, 100)) {
      if (saveRequest == 1) {
        // saveRequest is cleared first so the stage and music are applied only once.
        saveRequest = 0;
        prepareBgm(currentTrack);
        playMusic(currentTrack);
      }
      clearCachedObjects();
      menuPage = 2;
      lastMode = 2;
      loadLevel(2, 2, false);
      // The pointer is moved off-screen so the same tap is not handled again next frame.
      pointerX = -1;
      pointerY = -1;
    } else if (action == 7 || hitMenuButton()) {
      gameMode = 10;
    }
  }

  private void drawSaveProgress(Graphics g) {
    fillScreen(g, BLACK_COLOR);
    g.setFont(font);

    // saveStep advances once per frame. Step 0 sets the text, so "保存中" is drawn before the
    // blocking write on step 2. After step 30 the screen moves on.
    if (saveStep == 0) {
      saveStatus = "保存中";
    } else if (saveStep == 2) {
      RecordStore rs = null;
      try {
        saveStatus = "保存中";
        // The record layout is UTF text, score, player level, then the boss flag, in that order.
        // Any reader must use the same order.
        rs = RecordStore.openRecordStore("chenz", true);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        dos.writeUTF(scriptFile);
        dos.writeInt(newScore);
        dos.writeInt(player.lives);
        dos.writeBoolean(maleHero);
        byte[] data = bos.toByteArray();
        // Once a record exists, record 1 is overwritten, so only one save slot is kept.
        if (rs.getNumRecords() > 0) {
          rs.setRecord(1, data, 0, data.length);
        } else {
          rs.addRecord(data, 0, data.length);
        }
        rs.closeRecordStore();
        dos.close();
        saveStatus = "保存成功";
      } catch (Exception e) {
        try {
          rs.closeRecordStore();
        } catch (Exception ignored) {
        }
        saveStatus = "保存失败";
      }
    } else if (saveStep > 30) {
      fillScreen(g, BLACK_COLOR);
      // The increment below still runs after this reset, so saveStep leaves this frame at 1.
      saveStep = 0;
      setState(3);
      resumeScript();
    }

    saveStep++;
    g.setColor(0xFFFFFF);
    drawAlignedText(g, saveStatus, 240, 160, Graphics.VCENTER | Graphics.HCENTER);
  }

  private boolean hitBackButton() {
    // Game modes 17 and 3 use larger hit areas for the buttons.
    if (gameMode == 17 || gameMode == 3) {
      return pointInRect(pointerX, pointerY, 0, 218, 45, 30);
    }
    return pointInRect(pointerX, pointerY, 0, 290, 30, 30);
  }

  private boolean hitMenuButton() {
    if (gameMode == 17 || gameMode == 3) {
      return pointInRect(pointerX, pointerY, 430, 218, 50, 102);
    }
    return pointInRect(pointerX, pointerY, 450, 290, 30, 30);
  }

  private boolean isBlocked(Sprite sp) {
    boolean blocked = false;

    // The sprite type is bits 8 to 15 of stateCode.
    byte spType = (byte) ((sp.stateCode >> 8) & 0xFF);

    // 遍历所有精灵检查碰撞
    for (int i = 0; i < spriteList.size(); i++) {
      Sprite other = getActor(i);
      // The first matching sprite switches sp to state 770 and ends the check.
      if (sp != other && collides(other, sp) && isPersonId(other.kind)
          && (byte) ((other.stateCode >> 8) & 0xFF) == 6
          // 类型不是 2, 6, 15 时, 改变状态为 770
          && spType != 2 && spType != 6 && spType != 15
          && sp.stateCode != 0x303 && sp.stateCode != 0x302) {
        changeState(sp, other, (short) 770);
        blocked = true;
        return blocked;
      }
    }

    // 计算玩家与 sp 的距离
    int dx = player.posX - (sp.posX + sp.velocityX);
    int dy = player.posZ - (sp.posZ + sp.velocityZ);

    boolean canEngage;
    if (Math.abs(dx) <= player.width >> 1 && Math.abs(dy) <= player.height) {
      canEngage = true;
    } else {
      canEngage = false;
    }

    // 如果可以交战
    if (canEngage && !player.scripted) {
      if (player.stateCode == 1 && ((byte) ((player.stateCode >> 8) & 0xFF)) != 5) {
        // 检查交战类型
        if (((byte) ((sp.stateCode >> 8) & 0xFF)) == 0) {
          changeState(player, sp, (short) 1280);
          changeState(sp, player, (short) 1536);
          this.target = sp;
          targetIndex = 0;
          grabHitCount = 0;
          return true;
        }
        return blocked;
      }
      return blocked;
    }
    return blocked;
  }

  private boolean applyTileAnchor(Sprite sprite) {
    boolean result = false;

    // 获取碰撞数据
    int collisionData = checkMove(sprite);
    // The high 16 bits are read as a signed short, so a negative value means no collision and the
    // whole switch is skipped.
    short tileType = (short) (collisionData >> 16);   // 高16位为碰撞类型
    short tileIndex = (short) (collisionData & 0xFFFF); // 低16位为瓦片索引

    // 如果有碰撞
    if (tileType >= 0) {
      // 碰撞瓦片的像素坐标
      int tileMapWidth = tileMap[0].length;
      // % binds tighter than <<, so this is (index % columns) * 16. With 30 columns, index 65
      // gives column 5 and row 2, which is pixel (80, 32).
      int tilePixelX = tileIndex % tileMapWidth << 4;
      int tilePixelY = tileIndex / tileMapWidth << 4;

      // 索引为 -1 时保持精灵当前坐标
      int anchorXRight = (tileIndex == -1) ? sprite.posX : tilePixelX + tileWidth + 1;
      int anchorXLeft = (tileIndex == -1) ? sprite.posX : tilePixelX - 2;
      int anchorYBottom = (tileIndex == -1) ? sprite.posY : tilePixelY + tileHeight + 1;
      int anchorYTop = (tileIndex == -1) ? sprite.posY : tilePixelY - 2;

      int mapTotalWidth = tileMap[0].length * tileWidth;
      // 1/2: 地图左右边缘, 4/8: 屏幕左右边缘, 16/32: 瓦片右/左侧, 64/128: 瓦片下/上方, 其余为组合
      switch (tileType) {
        case 1:
          sprite.posX = sprite.width >> 1;
          sprite.velocityX = 0;
          break;
        case 2:
          sprite.velocityX = 0;
          sprite.posX = mapTotalWidth - 2 - (sprite.width >> 1);
          break;
        case 4:
          // The screen-edge cases only move sprite id 0, and they go through setPosX rather than
          // assigning x directly.
          if (sprite.kind == 0) {
            sprite.setPosX(sprite.width >> 1);
            sprite.velocityX = 0;
          }
          break;
        case 8:
          if (sprite.kind == 0) {
            sprite.velocityX = 0;
            sprite.setPosX(SCREEN_WIDTH - (sprite.width >> 1));
          }
          break;
        case 16:
          sprite.velocityX = 0;
          sprite.posX = anchorXRight;
          break;
        case 32:
          sprite.velocityX = 0;
          sprite.posX = anchorXLeft;
          break;
        case 64:
          sprite.velocityZ = 0;
          sprite.posZ = anchorYBottom;
          break;
        case 65:
          sprite.posX = sprite.width >> 1;
          sprite.velocityX = 0;
          sprite.velocityZ = 0;
          break;
        case 66:
          sprite.velocityX = 0;
          sprite.velocityZ = 0;
          sprite.posX = mapTotalWidth - 2 - (sprite.width >> 1);
          break;
        case 80:
          sprite.velocityX = 0;
          sprite.velocityZ = 0;
          sprite.posX = anchorXRight;
          sprite.posZ = anchorYBottom;
          break;
        case 96:
          sprite.velocityX = 0;
          sprite.velocityZ = 0;
          sprite.posX = anchorXLeft;
          sprite.posZ = anchorYBottom;
          break;
        case 128:
          sprite.velocityZ = 0;
          sprite.posZ = anchorYTop;
          break;
        case 129:
          sprite.posX = sprite.width >> 1;
          sprite.velocityX = 0;
          sprite.velocityZ = 0;
          break;
        case 130:
          sprite.velocityX = 0;
          sprite.velocityZ = 0;
          sprite.posX = mapTotalWidth - 2 - (sprite.width >> 1);
          break;
        case 144:
          sprite.velocityX = 0;
          sprite.velocityZ = 0;
          sprite.posX = anchorXRight;
          sprite.posZ = anchorYTop;
          break;
        case 160:
          sprite.velocityX = 0;
          sprite.velocityZ = 0;
          sprite.posX = anchorXLeft;
          sprite.posZ = anchorYTop;
          break;
        default:
          break;
      }
    }

    return result;
  }

  private static int[] pixelToCell(int pixX, int pixY) {
    // Half of cellWidth / cellHeight is added before dividing by 16. With cellWidth 16, pixel X 40
    // gives (8 + 40) >> 4 = 3.
    return new int[]{((cellWidth >> 1) + pixX) >> 4, ((cellHeight >> 1) + pixY) >> 4};
  }

  private int[] cellCenter(int tileX, int tileY) {
    // This maps a tile to its pixel centre. Tile X 3 with tileWidth 16 gives 48 + 8 = 56.
    return new int[]{(tileX << 4) + (tileWidth >> 1), (tileY << 4) + (tileHeight >> 1)};
  }

  private int cellIndexAt(int px, int py) {
    int result = -1;
    // Negative or past-the-map coordinates give -1. Otherwise the result is row * columns + column
    // on 16-pixel cells, e.g. (40, 20) with 30 columns gives 1 * 30 + 2 = 32.
    if (px >= 0 && py >= 0 && px < tileMap[0].length * tileWidth && py < tileMap.length * tileHeight) {
      result = (py >> 4) * tileMap[0].length + (px >> 4);
    }
    return result;
  }

  private static int parseFacing(String s) {
    // Only "l", in either case, yields 1. Every other string yields 2.
    return s.toLowerCase().compareTo("l") == 0 ? 1 : 2;
  }

  private static void loadAssets() { // 读取存档数据
    // MeteoroidActivity.instance must already be set. Keys that are missing read as 0.
    SharedPreferences prefs = MeteoroidActivity.instance.getSharedPreferences("SIM1", 0);
    exitMode = prefs.getInt("cun_0", 0);
    savedSlot1 = prefs.getInt("cun_1", 0);
    bonusPoints = prefs.getInt("cun_2", 0);
    bonusLives = prefs.getInt("cun_3", 0);
    autoSaveBought = prefs.getInt("cun_4", 0);
    int index = 0;
    // Keys cun_5 to cun_9 fill hitCounts[0..4], so hitCounts needs at least 5 slots.
    for (int i = 0; i <= 4; i++) {
      int cunIndex = 5 + i;
      hitCounts[index++] = prefs.getInt("cun_" + cunIndex, 0);
    }
  }

  private void startFade(int mode) {
    fadeMode = (byte)mode;
    fadeRunning = true;

    // Modes 1 and 3 fade with step +6, and modes 2 and 4 with -6. Any other mode still sets
    // fadeRunning but keeps the previous direction.
    if(fadeMode==1||fadeMode==3){
      fadeDirection = 6;
      // With bonus > 0 in scriptPhase 4, modes 1 and 3 are cancelled at once and effects are
      // cleared.
      if(bonus>0 && scriptPhase==4){
        fadeMode = 0;
        fadeDirection = 0;
        resumeScript();
        fadeRunning = false;
      }
    }else if(fadeMode == 2||fadeMode==4){
      fadeDirection = -6;
    }

  }

  private void leaveScene(int index) {
    lastScene = -1;
    if (index == -1) {
      // The loop stops before index 0, so the first sprite survives and ids restart at 1. Mode -2
      // empties the list and restarts ids at 0.
      for (int i = spriteList.size() - 1; i > 0; i--) {
        spriteList.removeAt(i);
      }
      nextSpriteId = 1;
    } else if (index == -2) {
      idleHintSprite = null;
      comboBar = null;
      spriteList.clear();
      nextSpriteId = 0;
    } else {
      // The sprite is read before removeAt at the end, because after removal the index refers to a
      // different sprite.
      if (isPersonId(getActor(index).kind)) {
        personCount--;
        String msg = "----------scene_personNums" + personCount;
      }
      // Each sprite id frees its own set of resources. Id 27 frees a different one in boss mode or
      // game mode 17.
      switch (getActor(index).kind) {
        case 11:
          releaseResource(58);
          releaseResource(59);
          releaseResource(60);
          break;
        case 12:
          releaseResource(89);
          releaseResource(90);
          releaseResource(91);
          break;
        case 13:
          releaseResource(94);
          releaseResource(95);
          releaseResource(93);
          break;
        case 14:
          releaseResource(98);
          releaseResource(99);
          releaseResource(97);
          break;
        case 15:
          releaseResource(102);
          releaseResource(103);
          releaseResource(101);
          break;
        case 16:
          releaseResource(106);
          releaseResource(107);
          releaseResource(105);
          break;
        case 27:
          if (maleHero || gameMode == 17) {
            releaseResource(5);
            break;
          } else {
            releaseResource(50);
            break;
          }
      }
      spriteList.removeAt(index);
    }
  }

  private void clearCachedObjects() {
    // cache needs more than 141 slots.
    cache[138] = null;
    cache[139] = null;
    cache[140] = null;
    cache[141] = null;
    cache[137] = null;
    cache[0x2A] = null;
  }

  private void updateChargingEnemyAi(Sprite sprite) {
    // stateTicks counts calls. In state 0 nothing happens until it exceeds a random value from 2 to 9.
    sprite.stateTicks++;
    if (!isBlocked(sprite) && !sprite.scripted) {
      int i2 = sprite.stateCode;
      switch (i2) {
        case 0:
          if (sprite.stateTicks <= randomRange(2, 9)) {
            break;
          } else if (sprite.overlaps(player, 60, 20)) {
            if (sprite.overlaps(player, 30, 4)) {
              sprite.aiTimer = randomRange(4, 16);
              sprite.setDirection(directionTo(sprite, player.posX, player.posZ));
              if (sprite.aiTimer < Math.abs(sprite.scaleX) + 8) {
                sprite.attackIndex = 0;
                changeState(sprite, null, (short) 512);
                System.out.println("1 ");

              } else {
                changeState(sprite, null, (short) 1);
                if (sprite.velocityX != 0) {
                  sprite.velocityX *= -1;
                } else {
                  sprite.velocityX = 4;
                }
                sprite.velocityZ = 2;
                if (randomRange(0, 9) < 5) {
                  sprite.velocityZ *= -1;
                }
                System.out.println("2");
              }
            } else {
              if (sprite.overlaps(player, 240, cellHeight * 3)) {
                int dx = Math.abs(player.posX - sprite.posX);
                int dz = Math.abs(player.posZ - sprite.posZ);
                if (sprite.posX < player.posX) {
                  sprite.velocityX = 8;
                  sprite.setDirection(2);
                  // aiTimer becomes the frames needed to reach the player, roughly horizontal minus
                  // vertical steps, plus 2. For dx 80 and dy 20 that is 80/8 - 20/4 + 2 = 7.
                  sprite.aiTimer = dx / sprite.velocityX;
                } else {
                  sprite.velocityX = -8;
                  sprite.aiTimer = dx / Math.abs(sprite.velocityX);
                  sprite.setDirection(1);
                }
                if (sprite.posZ < player.posZ) {
                  sprite.velocityZ = 4;
                  sprite.setDirection(sprite.getDirection() | 8);
                  sprite.aiTimer -= dz / sprite.velocityZ;
                } else {
                  sprite.velocityZ = -4;
                  sprite.aiTimer -= dz / Math.abs(sprite.velocityZ);
                  sprite.setDirection(sprite.getDirection() | 4);
                }
                // The player's position at this moment is stored in moveTargetX and moveTargetZ.
                sprite.moveTargetX = player.posX;
                sprite.moveTargetZ = player.posZ;
                sprite.aiTimer += 2;

                if (Math.abs(sprite.posX - player.posX) < 10 && Math.abs(sprite.posZ - player.posZ) < 30) {
                  changeState(sprite, null, (short) 1);
                  sprite.velocityX *= -1;
                  sprite.velocityZ = 2;
                  if (randomRange(0, 9) < 5) {
                    sprite.velocityZ *= -1;
                  }
                  System.out.println("3");
                } else if (sprite.stateCode == 0) {
                  if (randomRange(0, 9) < 6) {
                    changeState(sprite, null, (short) 0x213);
                  } else {
                    changeState(sprite, null, (short) 1);
                    if (randomRange(0, 9) < 5) {
                      sprite.velocityZ *= -1;
                    }
                  }
                }
              } else {
                sprite.aiTimer = randomRange(2, 15);
                sprite.setDirection(directionTo(sprite, player.posX, player.posZ));
                if (sprite.aiTimer < 3) {
                  sprite.setDirection(directionTo(sprite, player.posX, player.posZ));
                  changeState(sprite, null, (short) 1);
                  sprite.velocityX *= -1;
                  sprite.velocityX >>= 1;
                  if (randomRange(0, 9) < 3) {
                    sprite.velocityZ = 0;
                  }
                } else if (sprite.aiTimer < 8) {
                  sprite.setDirection(directionTo(sprite, player.posX, player.posZ));
                  changeState(sprite, null, (short) 1);
                } else {
                  sprite.setDirection(directionTo(sprite, player.posX, player.posZ));
                  changeState(sprite, null, (short) 1);
                  sprite.velocityZ = 0;
                }
              }
            }
          } else if (sprite.overlaps(player, 0xF0, cellHeight * 3)) {
            sprite.aiTimer = randomRange(4, 10);
            sprite.setDirection(directionTo(sprite, player.posX, player.posZ));
            changeState(sprite, null, (short) 2);
          } else {
            changeState(sprite, null, (short) 6);
          }
          break;
        case 1:
        case 2:
          boolean z = true;
          boolean z2 = (sprite.getDirection() & 1) != 0 && sprite.velocityX > 0;
          if ((sprite.getDirection() & 2) == 0 || sprite.velocityX >= 0) {
            z = false;
          }
          if (!sprite.overlaps(player, 30, 4) || z2 || z) {
            // This is a post-decrement, so state 0 is entered one call after aiTimer reaches 0, and
            // aiTimer is then clamped back to 0.
            int i10 = sprite.aiTimer;
            sprite.aiTimer = i10 - 1;
            if (i10 <= 0) {
              sprite.aiTimer = 0;
              changeState(sprite, null, (short) 0);
            }
          } else {
            sprite.aiTimer = 0;
            changeState(sprite, null, (short) 0);
          }
          break;
        case 6:
          if (sprite.overlaps(player, 60, 20)) {
            changeState(sprite, null, (short) 0);
          } else {
            sprite.setDirection(steerToward(sprite, player));
          }
          break;
        case 531:
          if (sprite.actionEnded) {
            changeState(sprite, null, (short) 0);
            break;
          }
          break;
      }
    }
    // Weapon handling runs every call, whatever branch was taken above.
    updateNpc(sprite);
  }

  private void runUntil(String str) {
    int opIndex;
    String name;
    int target;
    if (testComparison(str)) {
      int op = 0;
      while (true) {
        if (op >= 6) {
          target = 0;
          name = null;
          break;
        } else if ((opIndex = str.indexOf("=!<>[]".charAt(op))) != -1) {
          name = str.substring(0, opIndex);
          String valueText = str.substring(opIndex + 1, str.length());
          if (findEntryIndex(valueText) != -1) {
            target = lookupValue(valueText);
            break;
          }
          target = parseIntSafe(valueText);
          break;
        } else {
          op++;
        }
      }
      int entry = scriptIndex + 1;
      // Script entries after scriptIndex run until the named value reaches the target. Entry type
      // 13 restarts from the current scriptIndex. The last entry executed becomes the new
      // scriptIndex.
      while (lookupValue(name) < target) {
        ObjectList command = (ObjectList) scriptCommands.get(entry);
        int commandType = command.getInt(0);
        runCommand(command);
        if (commandType == 13) {
          entry = scriptIndex;
        } else {
          entry++;
        }
      }
      scriptIndex = entry - 1;
    }
  }

  private void drawLoadingScreen(Graphics graphics) {
    // The loader thread is created and started only once, on the first frame.
    if (this.loadTask.thread == null) {
      this.loadTask.thread = new Thread(this.loadTask);
      this.loadTask.thread.start();
    }
    if (loading) {
      // Clamping before the increment caps loadProgress at 121. The clip width grows with it, e.g.
      // 60 gives 70 px and 120 gives 141 px.
      if (loadProgress > 120) {
        loadProgress = 120;
      }
      loadProgress++;
    }
    if (!loadingHidden) {
      fillScreen(graphics, BLACK_COLOR);
      graphics.drawImage(loadingImages[0], 0, 0, 0);
      graphics.drawImage(loadingImages[1], 240, 290, Graphics.BOTTOM | Graphics.HCENTER);
      graphics.setClip(200, 0, (loadProgress * 141) / 120, SCREEN_HEIGHT);
      graphics.drawImage(loadingImages[2], 240, 276, Graphics.VCENTER | Graphics.HCENTER);
      graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
      graphics.setColor(-1);
      graphics.setFont(font);
      for (int i = 0; i < creditLines.length; i++) {
        graphics.drawString(creditLines[i], 240, lineHeight * i + 210, Graphics.TOP | Graphics.HCENTER);
      }
    }

    // When playback ends, the next state is entered and the intro images are released.
    if (!loading) {
      setState(modeAfterLoad);
      if (gameMode == 3) {
        playMusic(getAreaTrack());
      }
      this.loadTask = null;
      this.loadingImages = null;
    }
  }

  private int findIndex(String name) {
    int index;
    // "-1" and "-2" pass through as leaveScene codes, and "玩家" maps to slot 0. An unknown name
    // also yields -1.
    if (name.equals("-1")) {
      index = -1;
    } else {
      if (name.equals("-2")) {
        index = -2;
      } else {
        index = 0;
        if (!name.equals("玩家")) {
          index = 0;
          while (true) {
            if (index < spriteList.size()) {
              if (name.equals(getActor(index).name)) {
                break;
              }
              index++;
            } else {
              index = -1;
              break;
            }
          }

        }
      }
    }
    return index;
  }

  private Sprite getActor(int index) {
    return (Sprite) spriteList.get(index);
  }

  private void startShake(int type, int cycles) {
    // Calls with y below -1 are ignored.
    if (cycles >= -1) {
      byte oldX = shakeType;
      shakeType = (byte) type;
      shakeCycles = (byte) cycles;
      shakeIndex = 0;
      shakeDone = false;
    }
  }


  private static boolean isBlockerKind(int kind) {
    // Both bounds are inclusive.
    return kind >= 20 && kind <= 29;
  }

  private int findIndexBySerial(int serial) {
    int i = 0;
    while (true) {
      // Returns the first sprite whose serialId equals index, or -1 if none does.
      if (i >= spriteList.size()) {
        i = -1;
        break;
      } else if (((Sprite) spriteList.get(i)).serialId == serial) {
        break;
      } else {
        i++;
      }
    }
    return i;
  }

  private static ObjectList cachedScript(String fileName) {
    ObjectList list = null;
    try {
      // Script names are stored under bracketed keys. A missing name returns null.
      list = (ObjectList) scriptCache.get("[" + fileName + "]");
    } catch (Exception e) {
      logError(e, "");
    }
    return list;
  }

  private void clearInput() {
    this.frameKey = 0;
    this.action = 0;
    this.pendingAction = 0;
    this.keyCode = 0;
  }

    public static boolean started;
    public static boolean initialized;
    public static boolean hasSound = false;
    public static boolean demoMode = false;
    public static final String[] musicFiles;

    public Player bgmPlayer;
    public int shakeFrame;
    public int shakeOffsetY = 0;

    public int activeView;
    public int pendingScreen;

    public String keyC;
    public String keyD;


    /** Per-frame update of an actor; the high byte of its state selects the state group. */
    private void updateNpc(Sprite actor) {
        // The state is a 16-bit code whose high byte is the group, e.g. 531 = 0x213 is in group 2,
        // 1792 = 0x700 in group 7 and 3840 = 0xF00 in group 15.
        switch ((byte) (actor.stateCode >> 8)) {
            case 0:
                actor.posY = actor.posZ;
                switch (actor.stateCode) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6: {
                        // States 4 and 5 walk toward targetX/targetY, and each axis stops on its
                        // own once its tile column or row matches the target's.
                        if (actor.stateCode == 4 || actor.stateCode == 5) {
                            int[] cell = pixelToCell(actor.posX, actor.posZ);
                            int[] targetCell = pixelToCell(actor.moveTargetX, actor.moveTargetZ);
                            boolean alignedX = cell[0] == targetCell[0];
                            boolean alignedY = cell[1] == targetCell[1];
                            if (alignedX) {
                                actor.velocityX = 0;
                            }
                            if (alignedY) {
                                actor.velocityZ = 0;
                            }
                            // Only when both tile coordinates match does the actor count as
                            // arrived and drop back to state 0.
                            if (alignedX && alignedY) {
                                resumeScript();
                                changeState(actor, null, (short) 0);
                                break;
                            }
                            if (actor.stateCode != 4 && actor.stateCode != 5) {
                                steerToward(player, actor);
                                break;
                            }
                            moveActor(actor);
                            break;
                        }
                        // high half: side that was hit, low half: index of the tile hit (-1 for none)
                        int hit = checkMove(actor);
                        short side = (short) (hit >> 16);
                        // The cast to short turns a low half of 0xffff into -1, so "no tile" can
                        // be told apart from tile 0.
                        short tile = (short) (hit & 0xffff);
                        // A negative side means no contact this frame, and motion is applied
                        // unchanged.
                        if (side >= 0) {
                            // The tile index is row-major, and the shift by 4 assumes 16-pixel
                            // cells. E.g. with 20 columns, tile 45 gives column 5, row 2, so left
                            // 80 and top 32.
                            int tileLeft = (tile % tileMap[0].length) << 4;
                            int tileTop = (tile / tileMap[0].length) << 4;
                            // Without a tile index these fall back to the current x and y, so a
                            // side code with no tile leaves the position where it is. With
                            // tileWidth 16, tile 45 gives 97, one pixel past the tile's right
                            // edge, and leftOfTile gives 78, two pixels before its left edge.
                            int rightOfTile = tile == -1 ? actor.posX : tileWidth + tileLeft + 1;
                            int leftOfTile = tile == -1 ? actor.posX : tileLeft - 2;
                            int belowTile = tile == -1 ? actor.posY : tileHeight + tileTop + 1;
                            int aboveTile = tile == -1 ? actor.posY : tileTop - 2;
                            int mapWidth = tileMap[0].length * tileWidth;
                            // Side codes combine flags: 1 and 2 are the left and right map edges,
                            // 16 and 32 a tile on the actor's left or right, 64 and 128 a tile
                            // above or below. Each combination the actor handles has its own case,
                            // and any other combination is ignored.
                            switch (side) {
                                case 1:
                                    actor.posX = actor.width >> 1;
                                    actor.velocityX = 0;
                                    break;
                                case 2:
                                    actor.velocityX = 0;
                                    actor.posX = mapWidth - 2 - (actor.width >> 1);
                                    break;
                                case 16:
                                    actor.velocityX = 0;
                                    actor.posX = rightOfTile;
                                    break;
                                case 32:
                                    actor.velocityX = 0;
                                    actor.posX = leftOfTile;
                                    break;
                                case 64:
                                    actor.velocityZ = 0;
                                    if (tile != -1) {
                                        actor.posZ = belowTile;
                                    }
                                    break;
                                case 65:
                                    actor.posX = actor.width >> 1;
                                    actor.velocityX = 0;
                                    actor.velocityZ = 0;
                                    break;
                                case 66:
                                    actor.velocityX = 0;
                                    actor.velocityZ = 0;
                                    actor.posX = mapWidth - 2 - (actor.width >> 1);
                                    break;
                                case 80:
                                    actor.velocityX = 0;
                                    actor.velocityZ = 0;
                                    actor.posX = rightOfTile;
                                    if (tile != -1) {
                                        actor.posZ = belowTile;
                                    }
                                    break;
                                case 96:
                                    actor.velocityX = 0;
                                    actor.velocityZ = 0;
                                    actor.posX = leftOfTile;
                                    if (tile != -1) {
                                        actor.posZ = belowTile;
                                    }
                                    break;
                                case 128:
                                    actor.velocityZ = 0;
                                    if (tile != -1) {
                                        actor.posZ = aboveTile;
                                    }
                                    break;
                                case 129:
                                    actor.posX = actor.width >> 1;
                                    actor.velocityX = 0;
                                    actor.velocityZ = 0;
                                    break;
                                case 130:
                                    actor.velocityX = 0;
                                    actor.velocityZ = 0;
                                    actor.posX = mapWidth - 2 - (actor.width >> 1);
                                    break;
                                case 144:
                                    actor.velocityX = 0;
                                    actor.velocityZ = 0;
                                    actor.posX = rightOfTile;
                                    if (tile != -1) {
                                        actor.posZ = aboveTile;
                                    }
                                    break;
                                case 160:
                                    actor.velocityX = 0;
                                    actor.velocityZ = 0;
                                    actor.posX = leftOfTile;
                                    if (tile != -1) {
                                        actor.posZ = aboveTile;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        moveActor(actor);
                        break;
                    }
                    case 16:
                        if (actor.actionEnded) {
                            // State 16 repeats while player.animState[1] is 31 or 32; otherwise the
                            // actor is thrown into state 771.
                            if (player.animState[1] != 31 && player.animState[1] != 32) {
                                changeState(actor, null, (short) 771);
                            } else {
                                changeState(actor, null, (short) 16);
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (actor.stateCode) {
                    case 531: {
                        int[] cell = pixelToCell(actor.posX, actor.posZ);
                        int[] targetCell = pixelToCell(actor.moveTargetX, actor.moveTargetZ);
                        boolean alignedX = cell[0] == targetCell[0];
                        boolean alignedY = cell[1] == targetCell[1];
                        if (alignedX) {
                            actor.velocityX = 0;
                        }
                        if (alignedY) {
                            actor.velocityZ = 0;
                        }
                        // The timer is compared before it is decremented, so a timer of 0 ends the
                        // move on the first frame. Once both axes are aligned, the short-circuit
                        // skips the decrement.
                        if ((alignedX && alignedY) || actor.aiTimer-- == 0) {
                            changeState(actor, null, (short) 0);
                            actor.velocityZ = 0;
                            actor.velocityX = 0;
                        }
                        resolveCollision(actor, player);
                        int hit = checkMove(actor);
                        short side = (short) (hit >> 16);
                        short tile = (short) (hit & 0xffff);
                        if (side >= 0) {
                            int tileLeft = (tile % tileMap[0].length) << 4;
                            int tileTop = (tile / tileMap[0].length) << 4;
                            int rightOfTile = tile == -1 ? actor.posX : tileWidth + tileLeft + 1;
                            int leftOfTile = tile == -1 ? actor.posX : tileLeft - 2;
                            int belowTile = tile == -1 ? actor.posY : tileHeight + tileTop + 1;
                            int aboveTile = tile == -1 ? actor.posY : tileTop - 2;
                            // Only tile contacts are handled here, so map-edge codes such as 1, 2
                            // or 65 change nothing in this state.
                            switch (side) {
                                case 16:
                                    actor.velocityX = 0;
                                    actor.posX = rightOfTile;
                                    break;
                                case 32:
                                    actor.velocityX = 0;
                                    actor.posX = leftOfTile;
                                    break;
                                case 64:
                                    actor.velocityZ = 0;
                                    // There is no tile check in this state, so with tile -1
                                    // groundY takes the current y.
                                    actor.posZ = belowTile;
                                    break;
                                case 80:
                                    actor.velocityX = 0;
                                    actor.velocityZ = 0;
                                    actor.posX = rightOfTile;
                                    actor.posZ = belowTile;
                                    break;
                                case 96:
                                    actor.velocityX = 0;
                                    actor.velocityZ = 0;
                                    actor.posX = leftOfTile;
                                    actor.posZ = belowTile;
                                    break;
                                case 128:
                                    actor.velocityZ = 0;
                                    actor.posZ = aboveTile;
                                    break;
                                case 144:
                                    actor.velocityX = 0;
                                    actor.velocityZ = 0;
                                    actor.posX = rightOfTile;
                                    actor.posZ = aboveTile;
                                    break;
                                case 160:
                                    actor.velocityX = 0;
                                    actor.velocityZ = 0;
                                    actor.posX = leftOfTile;
                                    actor.posZ = aboveTile;
                                    break;
                                default:
                                    break;
                            }
                        }
                        moveActor(actor);
                        if (actor.actionEnded) {
                            changeState(actor, null, (short) 0);
                        }
                        break;
                    }
                    case 533: {
                        resolveCollision(actor, player);
                        int[] cell = pixelToCell(actor.posX, actor.posZ);
                        int[] targetCell = pixelToCell(actor.moveTargetX, actor.moveTargetZ);
                        boolean alignedX = cell[0] == targetCell[0];
                        boolean alignedY = cell[1] == targetCell[1];
                        if (alignedX) {
                            actor.velocityX = 0;
                        }
                        if (alignedY) {
                            actor.velocityZ = 0;
                        }
                        if (alignedX && alignedY) {
                            changeState(actor, null, (short) 0);
                            actor.velocityZ = 0;
                            actor.velocityX = 0;
                        }
                        moveActor(actor);
                        break;
                    }
                    case 534:
                        // Landing with stats[1] equal to 1 hands a point and state 7 to the player
                        // and stops the actor. Any other landing waits for the animation before
                        // state 0.
                        if (actor.velocityY > 0 && actor.posY >= actor.posZ) {
                            if (actor.animState[1] == 1) {
                                setAction(actor, 14, actor.getDirection(), true);
                                player.setDirection(1);
                                changeState(player, null, (short) 7);
                                actor.velocityX = 0;
                                actor.velocityZ = 0;
                                actor.velocityY = 0;
                            } else if (actor.actionEnded) {
                                changeState(actor, null, (short) 0);
                            }
                        }
                        moveActor(actor);
                        break;
                    default:
                        resolveCollision(actor, player);
                        if (actor.actionEnded) {
                            changeState(actor, null, (short) 0);
                        }
                        break;
                }
                break;
            case 3:
                switch (actor.stateCode) {
                    case 768:
                    case 769:
                        if (actor.actionEnded) {
                            changeState(actor, null, (short) 0);
                        }
                        break;
                    case 770:
                    case 771:
                    case 772:
                        applyTileAnchor(actor);
                        // Landing from 770 or 771 goes to 772, and landing from 772 goes to 1792
                        // (group 7).
                        if (actor.velocityY > 0 && actor.posY >= actor.posZ) {
                            if (actor.stateCode != 770 && actor.stateCode != 771) {
                                changeState(actor, null, (short) 1792);
                            } else {
                                changeState(actor, null, (short) 772);
                            }
                        }
                        moveActor(actor);
                        break;
                    default:
                        break;
                }
                break;
            case 6:
                switch (actor.stateCode) {
                    case 1536:
                        if (actor.actionEnded) {
                            changeState(player, null, (short) 0);
                            changeState(actor, null, (short) 0);
                            actor.posY = actor.posZ;
                            // If the cell under the released actor is blocked, it is placed at the
                            // player's x instead.
                            if (isBlockedTile(tileFlagsAt(actor.posX, actor.posZ))) {
                                actor.posX = player.posX;
                            }
                        } else if (player.stateCode == 531) {
                            changeState(actor, player, (short) 1537);
                        } else if (player.stateCode == 532) {
                            changeState(actor, player, (short) 1542);
                        } else if (player.stateCode != 1280) {
                            changeState(actor, null, (short) 0);
                            actor.posY = actor.posZ;
                            if (isBlockedTile(tileFlagsAt(actor.posX, actor.posZ))) {
                                actor.posX = player.posX;
                            }
                        }
                        break;
                    case 1537:
                        if (player.animState[3] > 0) {
                            // Raising y by 3 starts the actor above groundY, so the landing test
                            // in 1538 does not pass on its first frame.
                            actor.posY -= 3;
                            changeState(actor, player, (short) 1538);
                        }
                        break;
                    case 1538:
                    case 1539:
                        applyTileAnchor(actor);
                        if (actor.velocityY > 0 && actor.posY >= actor.posZ) {
                            if (actor.stateCode == 1538) {
                                changeState(actor, player, (short) 1539);
                            } else {
                                changeState(actor, player, (short) 1792);
                            }
                        }
                        moveActor(actor);
                        break;
                    case 1541:
                        if (actor.posY >= actor.posZ) {
                            changeState(actor, player, (short) 0);
                        }
                        moveActor(actor);
                        break;
                    case 1542:
                        if (actor.actionEnded) {
                            // From phase 3 on, the hold ends in 770. Before that, actor and player
                            // are put back into the 1536/1280 pair.
                            if (grabHitCount >= 3) {
                                changeState(actor, player, (short) 770);
                            } else {
                                changeState(actor, player, (short) 1536);
                                changeState(player, actor, (short) 1280);
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 7:
                // Health is checked before the state, so a group-7 actor with no health goes
                // straight to 3840 whatever its animation.
                if (actor.health <= 0) {
                    changeState(actor, null, (short) 3840);
                    break;
                }
                switch (actor.stateCode) {
                    case 1792:
                        if (actor.actionEnded) {
                            changeState(actor, null, (short) 2048);
                        }
                        break;
                    case 1793:
                        if (actor.actionEnded) {
                            changeState(actor, null, (short) 2049);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 8:
                if (actor.actionEnded) {
                    changeState(actor, null, (short) 0);
                }
                break;
            case 10:
                if (actor.actionEnded) {
                    changeState(actor, null, (short) 0);
                }
                moveActor(actor);
                break;
            case 15:
                if (actor.actionEnded) {
                    // Kinds 11 to 16 return to state 9 after this animation; every other kind runs
                    // its own event.
                    if (actor.kind >= 11 && actor.kind <= 16) {
                        changeState(actor, null, (short) 9);
                    } else {
                        leaveScene(findIndexBySerial(actor.serialId));
                    }
                }
                break;
            case 127:
                if (actor.stateCode != 0) {
                    actor.accelY = 0;
                    actor.velocityY = 0;
                    actor.velocityZ = 0;
                    actor.velocityX = 0;
                    actor.posY = actor.posZ;
                    changeState(actor, null, (short) 0);
                }
                break;
            default:
                break;
        }
    }

    /** Volume settings screen: left and right change the volume. */
    private void drawVolumeScreen(Graphics g) {
        fillScreen(g, BLACK_COLOR);
        g.setFont(font);
        g.drawImage(getImage(42), 0, 0, 0);
        // The layout is fixed to a 480x320 screen, whatever the canvas size.
        g.setColor(0xffffff);
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        drawCorners(g, 4, getImage(1));

        g.setColor(0xffffff);
        g.drawString("\u8bf7\u6309\u5de6\u53f3\u952e\u8c03\u8282\u97f3\u91cf\u5927\u5c0f", SCREEN_WIDTH / 2, 193, Graphics.TOP | Graphics.HCENTER);
        g.drawImage(getImage(54), SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, Graphics.VCENTER | Graphics.HCENTER);
        g.setClip((SCREEN_WIDTH / 2) - 149, (SCREEN_HEIGHT / 2) - 42, (volume / 10) * 6, 27);
        // The clip width grows with volume, so image 55 is revealed in proportion, e.g. volume 48
        // gives 48 * 54 / 95 = 27 pixels, and 95 gives the full 54.
        g.setClip((SCREEN_WIDTH / 2) + 8, (SCREEN_HEIGHT / 2) - 30, (volume * 54) / 95, 60);
        g.drawImage(getImage(55), SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, Graphics.VCENTER | Graphics.HCENTER);

        activeView = 1;

        // Leaving this screen restarts track 0, reloads level 12 and prepares every music track
        // again.
        if (isConfirmKey(action) || hitBackButton()) {
            playMusic(0);
            loadLevel(12, 12, true);
            loadFirstTrack();
            loadSecondTrack();
            prepareMusic4();
            loadThirdTrack();
            loadFourthTrack();
            prepareMusic1();
            prepareMusic2();
            prepareMusic3();
        } else if (!intsEqual(action, 7) && !hitMenuButton()) {
            if (isLeftKey(action)) {
                if (volume > 0) {
                    if (volume > 0) {
                        // Volume moves in steps of 16, and the new level is passed to
                        // volumeControl right away.
                        volume -= 16;
                    }

                    playMusic(0);
                    volumeControl.setLevel(volume);
                }
            } else if (isRightKey(action)) {
                // The bound is checked before adding, so from 80 one more step gives 96.
                if (volume < 95) {
                    volume += 16;
                }

                playMusic(0);
                volumeControl.setLevel(volume);
            }
        }
    }

    private int tileFlagsAt(int x, int y) {
        return getTile(cellIndexAt(x, y));
    }

    private void endScene() {
        resetScript();
        leaveScene(-2);
        pendingScreen = 6;
    }

    /** Per-frame update of an actor that times out after a fixed number of frames. */
    private void updateTimedActor(Sprite actor) {
        switch ((byte) (actor.stateCode >> 8)) {
            case 0:
                actor.posY = actor.posZ;
                // The timer counts frames in group 0: the effect appears at frame 350, and the
                // actor goes to 3840 at frame 450, 100 frames later.
                actor.aiTimer++;
                if (actor.aiTimer == 350) {
                    setAction(actor, actor.animState[1] + 3, actor.getDirection(), true);
                    break;
                }
                // This is reached only when the timer is not 350, because that frame breaks out
                // early.
                if (actor.aiTimer == 450) {
                    changeState(actor, null, (short) 3840);
                }
                break;
            case 1:
                switch (actor.stateCode) {
                    case 256:
                    case 257:
                    case 258:
                        // Here a fallSpeed of 0 already counts as landed, unlike the other landing
                        // tests, which need a positive fallSpeed.
                        if (actor.velocityY >= 0 && actor.posY >= actor.posZ) {
                            changeState(actor, null, (short) 259);
                        }
                        break;
                    case 259:
                        if (actor.actionEnded) {
                            changeState(actor, null, (short) 0);
                        }
                        break;
                    default:
                        break;
                }
                moveActor(actor);
                break;
            case 4:
                // The actor is removed as soon as the player is also in group 4.
                if ((byte) (player.stateCode >> 8) == 4) {
                    changeState(actor, null, (short) 3840);
                }
                break;
            case 15:
                // While the actor stays in group 15, its event runs again on every frame.
                leaveScene(findIndexBySerial(actor.serialId));
                break;
            default:
                break;
        }
    }

    /** Pause screen; the menu key resumes play and the stage music. */
    private void paintEffects(Graphics g) {
        g.setFont(font);
        g.setColor(BLACK_COLOR);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setColor(0xFFFFFF);
        drawAlignedText(g, "\u6e38\u620f\u6682\u505c", (SCREEN_WIDTH / 2), (SCREEN_HEIGHT / 2) - 40, Graphics.TOP | Graphics.HCENTER);
        drawCorners(g, 2, getImage(1));
        if (intsEqual(keyCode, 7) || hitMenuButton()) {
            // Resuming restores lastLane, and prepareBgm builds the looping player for the
            // currentTrack before playMusic is asked for the same track.
            setState(lastLane);
            prepareBgm(currentTrack);
            playMusic(currentTrack);
        }
    }

    /**
     * Evaluates a condition of the form "name op value". The operators are
     * = ! < > and [ (at most) and ] (at least); without an operator the result is false.
     */
    private static boolean testComparison(String expr) {
        boolean result = true;
        int opIndex = 0;

        // Operators are tried in the order = ! < > [ ], not by where they appear. A string holding
        // several of them is split at the one earliest in this list, e.g. "a<=3" splits at '='.
        while (opIndex < 6) {
            if (expr.indexOf("=!<>[]".charAt(opIndex)) == -1) {
                opIndex++;
            } else {
                // The name is everything before the first occurrence of the operator, and the
                // number is everything after it, e.g. "gold>10" compares lookupValue("gold") with
                // 10.
                int opPos = expr.indexOf("=!<>[]".charAt(opIndex));
                int leftValue = lookupValue(expr.substring(0, opPos));
                opPos++;
                int rightValue = parseIntSafe(expr.substring(opPos, expr.length()));

                switch (opIndex) {
                    case 0:
                        if (leftValue != rightValue) {
                            result = false;
                        }
                        break;
                    case 1:
                        if (leftValue == rightValue) {
                            result = false;
                        }
                        break;
                    case 2:
                        if (leftValue >= rightValue) {
                            result = false;
                        }
                        break;
                    case 3:
                        if (leftValue <= rightValue) {
                            result = false;
                        }
                        break;
                    case 4:
                        if (leftValue > rightValue) {
                            result = false;
                        }
                        break;
                    case 5:
                        if (leftValue < rightValue) {
                            result = false;
                        }
                        break;
                    default:
                        result = false;
                        break;
                }

                return result;
            }
        }

        result = false;
        return result;
    }

    private ObjectList readStorySave() {
        ObjectList entries;
        RecordStore recordStore = null;
        try {
            entries = new ObjectList();
            saveStatus = "读取中";
            // The store is opened without creating it, so a missing "chenz" store throws and
            // the method returns null.
            recordStore = RecordStore.openRecordStore("chenz", false);
            byte[] triggerData = recordStore.getRecord(1);
            ByteArrayInputStream byteIn = new ByteArrayInputStream(triggerData);
            DataInputStream dataIn = new DataInputStream(byteIn);
            // Record 1 must hold a UTF string, two ints and a boolean, written in this order. They
            // come back as four strings in the same order.
            entries.add(dataIn.readUTF());
            entries.add("" + dataIn.readInt());
            entries.add("" + dataIn.readInt());
            entries.add("" + dataIn.readBoolean());
            recordStore.closeRecordStore();
            dataIn.close();
            saveStatus = "读取完成";
        } catch (Exception e) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception ignored) {
            }
            saveStatus = "读取失败";
            logError(e, "lod");
            return null;
        }

        return entries;
    }

    /** Removes the trigger with the given id; -1 and -2 remove all triggers. */
    private void removeTriggerById(int id) {
    	// Ids -1 and -2 clear every entry and reset triggerCount to 0.
    	if (id == -1 || id == -2) {
    		triggerList.clear();
            triggerCount = 0;
    		return;
    	}
    	int j = this.triggerList.size() - 1;
        for (; j >= 0; j--)
        {
        	// Each entry is a String array with its id at index 4. The scan runs from the end, and
        	// only the first match is removed.
        	if (parseIntSafe(((String[])this.triggerList.get(j))[4]) == id) {
        		this.triggerList.removeAt(j);
                String s = "delTrig=" + j;
        		return;
        	}
        }
    }

	private void prepareBgm(final int n) {
        // Clearing the field first means a failed creation leaves bgmPlayer null, never the
        // previous track's player.
        this.bgmPlayer = null;
        try {
            // Tracks load from the resource root, and the content type is derived from the file
            // name. An index outside musicFiles throws here and is swallowed.
            this.bgmPlayer = Manager.createPlayer(openResource("/" + musicFiles[n]), getMimeType(musicFiles[n]));
            this.bgmPlayer.realize();
            this.bgmPlayer.prefetch();
        }
        catch (Exception ex) {}
        // A loop count of -1 repeats the track without end. This sits in its own try so a null or
        // failed player is swallowed as well.
        try {
            this.bgmPlayer.setLoopCount(-1);
        }
        catch (Exception ex2) {}
    }

	static int tempWidth;
	/** 作弊 */
	public static byte keyLogIndex;
	protected static byte cheatState;
	static Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/** 作弊码 */
	public static final int[] cheatCode = { 1, 1, 2, 2, 3, 3, 4, 4, 57 };
	public static int[] keyLog = new int[cheatCode.length];
	public static int textOffset;
	public String[] helpLines;
	public String[] descLines;
	public byte pressState;
	Image exitImage;
	boolean hasData;
	/** 提示信息相关变量 */
	String warningText;
	public boolean messageVisible;
	public int dragStartY = 0;
	public int pointerColor = 0;
	static int lastColor;
	public boolean enabled = false;
	public Image image = null;
	int musicOn;
	public byte type;
	public String exitUrl;
	Image soundOffImage;
	Image fadeImageA;
	Image fadeImageB;
	Image fadeImageC;

	/** 敌人AI行为更新 */
	private void updateEnemyAi(Sprite actor) {
		actor.stateTicks++;
		// A blocked or scripted actor skips the AI decision but is still updated.
		if (isBlocked(actor) || actor.scripted) {
			updateNpc(actor);
			return;
		}
		switch (actor.stateCode) {
		case 0:
			// stateTicks counts frames in the current state. A new decision is made only once it
			// passes a random 2..8.
			if (actor.stateTicks > randomRange(2, 8)) {
				if (actor.overlaps(player, 80, 20)) {
					if (actor.overlaps(player, 40, 6)) {
						actor.aiTimer = randomRange(4, Math.abs(actor.scaleX) + 16);
						actor.setDirection(directionTo(actor, player.posX, player.posZ));
						if (actor.aiTimer < Math.abs(actor.scaleX) + 8) {
							actor.attackIndex = randomRange(0, actor.attackIds.length - 1);
							setAction(actor,
									actor.attackIds[actor.attackIndex], actor.getDirection(),
									true);
							changeState(actor, null, (short) 512);
						} else {
							changeState(actor, null, (short) 1);
							actor.velocityX *= -1;
							actor.velocityZ = 2;
							if (randomRange(0, 9) < 5) { // 随机改变上下方向
								actor.velocityZ *= -1;
							}
						}
					} else if (actor.overlaps(player, 240, cellHeight * 3)
							&& randomRange(4, 16) < Math.abs(actor.scaleX) + 8) {
						/** 敌人跑动，朝主角位置移动 */
						int absX = Math.abs(player.posX - actor.posX), absZ = Math
								.abs(player.posZ - actor.posZ);
						if (actor.posX < player.posX) {
							actor.velocityX = 6;
							actor.setDirection(2);
							// aiTimer becomes the run length in frames: absX/6 - absZ/3 + 2.
							// Example: absX 60 and absZ 9 give 10 - 3 + 2 = 9.
							actor.aiTimer = absX / actor.velocityX;
						} else {
							actor.velocityX = -6;
							actor.aiTimer = absX / Math.abs(actor.velocityX);
							actor.setDirection(1);
						}
						if (actor.posZ < player.posZ) {
							actor.velocityZ = 3;
							actor.setDirection(actor.getDirection() | 8);
							actor.aiTimer = actor.aiTimer - absZ / actor.velocityZ;
						} else {
							actor.velocityZ = -3;
							actor.aiTimer = actor.aiTimer - absZ / Math.abs(actor.velocityZ);
							actor.setDirection(actor.getDirection() | 4);
						}
						actor.moveTargetX = player.posX;
						actor.moveTargetZ = player.posZ;
						actor.aiTimer += 2;
						if (actor.kind == 1 || actor.kind == 8) {
							changeState(actor, null, (short) 531);
						} else {
							changeState(actor, null, (short) 1);
						}
					} else {
						actor.aiTimer = randomRange(2, 15);
						actor.setDirection(directionTo(actor, player.posX, player.posZ));
						if (actor.aiTimer < 3) { // 反向移动
							actor.setDirection(directionTo(actor, player.posX, player.posZ));
							actor.velocityX *= -1;
							// The shift rounds toward negative infinity, so -3 becomes -2.
							actor.velocityX >>= 1; // 速度减半
							if (randomRange(0, 9) < 3) {
								actor.velocityZ = 0;
							}
							changeState(actor, null, (short) 1);
						} else {
							if (actor.aiTimer < 8) {
								actor.setDirection(directionTo(actor, player.posX, player.posZ));
								changeState(actor, null, (short) 1);
							} else {
								actor.setDirection(directionTo(actor, player.posX, player.posZ));
								changeState(actor, null, (short) 1);
								actor.velocityZ = 0;
							}
						}
					}
				} else {
					if (actor.overlaps(player, 240, cellHeight * 3)) {
						actor.aiTimer = randomRange(4, 10);
						actor.setDirection(directionTo(actor, player.posX, player.posZ));
						changeState(actor, null, (short) 2);
					} else {
						changeState(actor, null, (short) 6);
					}
				}
			}
			break;
		case 1:
		case 2:
			// True when velocity points against the facing bits (1 or 2), meaning the actor is
			// backing away. A backing actor is not stopped by being close.
			boolean backingAway = ((actor.getDirection() & 1) != 0 && actor.velocityX > 0)
					|| ((actor.getDirection() & 2) != 0 && actor.velocityX < 0);
			if (actor.overlaps(player, 30, 4) && !backingAway) {
				actor.aiTimer = 0;
				changeState(actor, null, (short) 0);
			} else if (actor.aiTimer-- <= 0) {
				actor.aiTimer = 0;
				changeState(actor, null, (short) 0);
			}
			break;
		case 6:
			// State 6 keeps turning toward the player until within 60 x 20, then goes back to
			// deciding.
			if (actor.overlaps(player, 60, 20)) {
				changeState(actor, null, (short) 0);
				break;
			}
			actor.setDirection(steerToward(actor, player));
			break;
		default:
			break;
		}
		updateNpc(actor);
	}

	/** 查找事件在剧本中的位置 */
	private static void jumpToLabel(String label) {
		// Matches the first entry whose first string equals the name plus ':', ignoring case. The
		// index goes into scriptIndex; with no match, scriptIndex keeps its old value.
		for (int idx = 0; idx < scriptCommands.size(); idx++) {
			String entryName = ((ObjectList) scriptCommands.get(idx)).getString(0);
			entryName = entryName.toLowerCase();
			label = label.toLowerCase();
			if (entryName.equals(label + ":")) {
				label = "falg=" + label + ":" + idx;

				scriptIndex = idx; // 这里找到了事件定义码
				break;
			}
		}
	}

	/** 音乐开关界面，同时记录作弊按键 */
	private void drawSoundScreen(Graphics g)
	{
		int key = action;
		// 记录按键并与作弊码比较
		if (key != 0 && !isCheatActive()) {
			// keyLogIndex stays below keyLog.length only because of the reset below.
			keyLog[keyLogIndex++] = key;
			int matchCount = 0;
			for (int i = 0; i < keyLog.length; i++) {
				if (keyLog[i] == cheatCode[i])
					matchCount++;
			}
			// All 9 slots matching sets state 2; at least 7 of 9 matching (more than 9 - 3) sets
			// state 1. The != guards stop a held match from restarting the 50-frame cooldown on
			// every key.
			if (matchCount > keyLog.length - 1 && cheatState != 2) {
				cheatState = 2;
				this.playerFlashing = true;
				invincibleTicks = 50;
			} else if (matchCount > keyLog.length - 3 && cheatState != 1) {
				cheatState = 1;
				this.playerFlashing = true;
				invincibleTicks = 50;
			} else {
				cheatState = 0;
			}
			// The log is cleared only after the comparison, so the 9th key still counts. KEY_NUM0
			// also clears the log, giving a way to restart the sequence.
			if (keyLogIndex + 1 > keyLog.length) {
				keyLogIndex = 0;
				keyLog = new int[cheatCode.length];
			} else if (key == KEY_NUM0) {
				keyLogIndex = 0;
				keyLog = new int[cheatCode.length];
			}
		}

		fillScreen(g, BLACK_COLOR);
		g.setFont(font);

		g.drawImage(getImage(42), 0, 0, 0);
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		drawCorners(g, 2, getImage(1));

		// 音乐开关状态图片
		if (musicOn == 1) {
			g.drawImage(soundOnImage, 240, 106, Graphics.TOP | Graphics.HCENTER);
		} else {
			g.drawImage(soundOffImage, 240, 106, Graphics.TOP | Graphics.HCENTER);
		}

		this.activeView = musicOn;
		if (isConfirmKey(key) || key == 6 || hitMenuButton()) {
			pressState = 0;
			menuPage = 0;
			this.setState(mode);
			// Moving the pointer off-screen stops the same tap from matching a region again on the
			// next frame.
			pointerX = -100;
		} else if (pointInRect(pointerX, pointerY, 0, 106, SCREEN_WIDTH, 100)) {
			pointerX = -100;
			if (musicOn == 0) {
				this.activeView = 1;
				playMusic(1);

				musicOn = 1;
			} else {
				this.activeView = 0;
				stopMusic();
				prepareBgm(1);
				musicOn = 0;
			}
		}

	}

	/** 播放背景音乐 */
	private void playMusic(int track) {
		// While music is off (activeView 0), the track is only prepared and never started.
		// currentTrack records the playing track only while music is on.
		if (activeView == 0) {
			stopMusic();
			prepareBgm(track);
		} else {
			// Reselecting the current track skips reloading and just restarts the player.
			if (this.currentTrack != track) {
				stopMusic();
				prepareBgm(track);
			}
			try {
				bgmPlayer.start(); // 播放音乐
			} catch (Exception ex) {
			}
			this.currentTrack = track;
		}
	}

	/** 执行脚本中的赋值运算 */
	private static void runAssignment(String statement) {
		int val = 0, calcResult = 0;
		String target[];
		ObjectList parts = splitTokens(statement, "=");
		// The target variable must already exist in entryTable, because findEntryIndex returns -1
		// for an unknown name.
		target = (String[]) entryTable.get(findEntryIndex(parts.getString(0).trim()));
		for (byte i = (byte) 0; i < 5; i++) {
			String operators = "+-*/%";
			// Operators are tried in the order + - * / %, and the first one found is the only one
			// applied. Example "a = b * 3" with b = 4 stores 12 in a.
			val = statement.indexOf(operators.charAt(i));
			if (val >= 0) {
				String leftText = statement.substring(statement.indexOf('=') + 1, val).trim(),
						rightText = statement.substring(val + 1, statement.length()).trim();
				val = lookupValue(leftText);
				// A missing variable and a variable holding 0 both fall back to parsing the text.
				// A literal such as "3" becomes 3, and an unknown name becomes 0.
				if (val == 0) {
					val = parseIntSafe(leftText);
				}
				int rightValue = lookupValue(rightText);
				if (rightValue == 0) {
					rightValue = parseIntSafe(rightText);
				}
				switch (i) {
				case 0:
					calcResult = val + rightValue;
					break;
				case 1:
					calcResult = val - rightValue;
					break;
				case 2:
					calcResult = val * rightValue;
					break;
				case 3:
					// A zero divisor is replaced by 1, so x / 0 gives x and x % 0 gives 0.
					calcResult = val / (rightValue == 0 ? 1 : rightValue); // 避免除0
					break;
				case 4:
					calcResult = val % (rightValue == 0 ? 1 : rightValue);
					break;
				default:
					calcResult = 0;
					break;
				}
				val = calcResult;
				String line = target[0] + "=" + val;

				storeValue(target[0], val);
				break;

			}
		}
	}

	/** 画面切换效果 */
	private void drawFade(Graphics g) {
		if (splashCount == 1)
		{
			// splashFrames is the total fade length in frames. With three images and splashFrames 60, A
			// shows for frames 0-19, B for 20-39 and C for 40-59. Mode 1 draws nothing in its
			// second half.
			if (delayFrames < splashFrames / 2) {
				fillScreen(g, 0xffffff);
				g.drawImage(fadeImageA, 240, (SCREEN_HEIGHT - fadeImageA.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
			}
		}
		else if (splashCount == 2)
		{
			if (delayFrames < splashFrames / 2) {
				fillScreen(g, 0xff9000);
				g.drawImage(fadeImageA, 240, (SCREEN_HEIGHT - fadeImageA.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
			} else {
				fillScreen(g, BLACK_COLOR);
				g.drawImage(fadeImageB, 240, (SCREEN_HEIGHT - fadeImageB.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);

			}
		}
		else if (splashCount == 3)
		{
			if (delayFrames < splashFrames / 3) {
				fillScreen(g, 0xffffff);
				g.drawImage(fadeImageA, 240, (SCREEN_HEIGHT - fadeImageA.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);

			} else if (delayFrames < splashFrames / 3 * 2) {
				fillScreen(g, 0xffffff);
				g.drawImage(fadeImageB, 240, (SCREEN_HEIGHT - fadeImageB.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
			} else {
				fillScreen(g, BLACK_COLOR);
				g.drawImage(fadeImageC, 240, (SCREEN_HEIGHT - fadeImageC.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
			}
		}
		delayFrames++;
		if (delayFrames >= splashFrames) {
			delayFrames = 0;
			// When the fade ends the images are dropped so they can be collected after the level
			// loads.
			loadLevel(1, 1, true);
			fadeImageA = null;
			fadeImageB = null;
			fadeImageC = null;
		}
	}

	/** 是否存在存档数据 */
	private static boolean hasSaveData() {
		boolean isHaveRecord = false;
		try {
			// The store is opened without creating it, so a missing store, or any error, reports
			// no save.
			RecordStore store = RecordStore.openRecordStore("chenz", false);
			if (store.getNumRecords() > 0) {
				isHaveRecord = true;
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
		return isHaveRecord;
	}

	/** 查找变量在变量表中的索引，找不到返回-1 */
	private static int findEntryIndex(String strName) {
		// The match ignores case, and the first entry with that name wins.
		int index = -1;
		String name = strName.toLowerCase();
		for (index = 0; index < entryTable.size(); index++) {
			if (((String[]) entryTable.get(index))[0].toLowerCase().equals(
					name)) {
				return index;
			}
		}
		return -1;
	}

	private void resetDoubleTap() {
		this.firstTapKey = 0;
		this.tapTicks = 0;
		pendingAction = 0;
	}

	/** 显示精气或生命值不足的提示 */
	private void showLowStatMessage(int v) {
		switch (v) {
			case 0:
				message = "精气不足";
				break;
			case 1:
				message = "生命值不足";
				break;

			default:
				message = null;
		}
		messageTimer = 0;
		messageVisible = true;
		// Messages last 40 frames. An unknown v clears the text, and with it the box.
		messageDuration = 40;
		if (messageDuration == 0) {
			messageDuration = 40;
		}
	}

	/** 选择界面，左右切换两页说明 */
	private void drawRoleIntro(Graphics g)
	{
		g.setFont(font);
		g.setColor(BLACK_COLOR);
		g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		g.drawImage(getImage(42), 0, 0, 0);

		g.drawImage(getImage(136), 240, 40, Graphics.HCENTER | Graphics.TOP);

		g.setColor(0x1ceef3);

		drawIntro(g);
		drawLoadScreen(g);
		// 左右箭头
		g.drawImage(getImage(134), 5, 227, Graphics.BOTTOM | Graphics.LEFT);
		g.drawImage(getImage(135), 475, 227, Graphics.BOTTOM | Graphics.RIGHT);

		g.setClip(0, 240, SCREEN_WIDTH, 40);
		g.drawImage(getImage(4), 0, 340,
				Graphics.BOTTOM | Graphics.LEFT);

		g.setClip(0, 280, SCREEN_WIDTH, 40);
		g.drawImage(getImage(4), 0, SCREEN_HEIGHT,
				Graphics.BOTTOM | Graphics.LEFT);

		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

		// 显示文本
		if (menuPage == 0) {

			textOffset = 50;
			for (int i = 0; i < descLines.length; i++) {
				// The y position works out to lineHeight * (i + 2) + 211. Example: lineHeight 20
				// puts the first line at 251.
				drawShadowText(g, descLines[i], lineHeight * (i + 2) + 267 + 4 - textOffset - 10);
			}
		} else if (menuPage == 1) {

			textOffset = 50;

			if (messageTimer++ < messageDuration) {
				// 在屏幕上显示临时消息
				drawMessageBox(g);
			} else {
				for (int i = 0; i < helpLines.length; i++) {
					drawShadowText(g, helpLines[i], lineHeight * (i + 2) + 267 + 4 - textOffset - 10);
				}
			}
		}

		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

		drawCorners(g, 12, getImage(1));

		if (isConfirmKey(action) || hitBackButton()) {
			busy = false;
			if (menuPage == 0) {
				maleHero = true;
			} else {
				maleHero = false;
			}

			// Page 0 stores 1 in the "男人" variable and page 1 stores 0.
			storeValue("男人", maleHero ? 1 : 0);
			// The tutorial's end (scene 3) starts that hero's first chapter.
			chapterId = maleHero ? 1 : 6;

			if (!hasPendingMessage) {
				if (hasData || menuPage != 1) {
					showTimedMessage("null", 40);
					forceAlt = true;
					maxActiveEnemies = 6;

					loadLevel(17, 17, false);

				} else {
					// Page 1 without data switches to mode 153, keeping the current mode in
					// cursor.
					cursor = gameMode;
					gameMode = 153;
				}
				pointerX = -1;
				pointerY = -1;
			} else {
				if (!hasData && menuPage == 1) {
					showTimedMessage("请先完成康尼剧情。", 40);
				} else {
					showTimedMessage("null", 40);
					forceAlt = true;
					maxActiveEnemies = 6;

					loadLevel(17, 17, false);
				}
			}

		} else if (intsEqual(action, 7) || hitMenuButton()) {
			showTimedMessage("null", 40);

			loadLevel(2, 2, false);

			pointerX = -1;
			pointerY = -1;

		} else if (isLeftKey(action) || pointInRect(pointerX, pointerY, 0, 0, 235, 280)) {
			// 切换页面
			if (animStep == 20 || animStep == 72) {
				textOffset = 0;
				// A duration of 0 makes the message box on page 1 end at once, so the help lines
				// show after a page switch.
				messageDuration = textOffset;
				// menuPage flips between pages 0 and 1. Flipping is allowed only when animStep is
				// at 20 or 72, which starts the slide by setting 51 or 1.
				menuPage = 1 - menuPage;
				if (animStep == 20) {
					animStep = 51;
				} else if (animStep == 72) {
					animStep = 1;
				}
				pointerX = -100;
			}
		} else if (isRightKey(action) || pointInRect(pointerX, pointerY, 245, 0, 240, 280)) {
			// 切换页面
			if (animStep == 20 || animStep == 72) {
				textOffset = 0;
				messageDuration = textOffset;
				menuPage = 1 - menuPage;
				if (animStep == 20) {
					animStep = 51;
				} else if (animStep == 72) {
					animStep = 1;
				}
				pointerX = -100;
			}
		}
	}

	/** 从变量表中获取指定变量的当前值 */
	private static int lookupValue(String s) {
		int retVal = 0;
		String lowers = s.toLowerCase();
		// s must not be empty. A leading '$' is dropped, so "$hp" and "hp" name the same variable.
		if (lowers.charAt(0) == '$') {
			lowers = lowers.substring(1);
		}
		String tname;
		for (int f = 0; f < entryTable.size(); f++) {
			tname = ((String[]) entryTable.get(f))[0];
			tname = tname.toLowerCase();
			if (tname.compareTo(lowers) != 0) {
				continue;
			} else {
				// A stored value that is not a number reads as 0, the same as a missing variable.
				retVal = parseIntSafe(((String[]) entryTable.get(f))[1]);
				break;
			}

		}
		return retVal;
	}

	/** 更新摄像机坐标 */
	private void updateCamera()
	{
		boolean xSettled = false, ySettled = false;
		if (cameraFollow != null) {
			cameraTargetX = cameraFollow.posX;
			cameraTargetY = cameraFollow.posY;

			// Default speeds apply only while the speed is 0, so a speed set earlier is kept.
			if (cameraSpeedY == 0) {
				cameraSpeedY = 2;
			}
			if (cameraSpeedX == 0) {
				cameraSpeedX = 4;
			}
		}
		int xRight, xLeft,

				/* right and bottom coordinates */
				maxViewX = (mapPixelWidth - SCREEN_WIDTH), maxViewY = (mapHeight - SCREEN_HEIGHT);
		// 横向移动
		if (viewX < (cameraTargetX - (cameraSpeedX + 240 + (cameraAccelX)))
				&& cameraShakeX == 0) {

			viewX += (cameraSpeedX + (cameraAccelX));

			if (Math.abs(viewX - (cameraTargetX - (cameraSpeedX + 240 + (cameraAccelX)))) > 20) {

				cameraAccelX++;

			}
		}

		else if (viewX > cameraTargetX - 240 && viewX > 0) {
			viewX -= (cameraSpeedX + (cameraAccelX));
			if (Math.abs(viewX - (cameraTargetX - 240)) > 20) {
				cameraAccelX++;
			}
		}

		else {
			/* Avoid any acceleration when scrolling has stopped */
			cameraAccelX = 0;

			xSettled = true;
		}

		// 纵向移动
		if (viewY < (cameraTargetY - (cameraPadY + (cameraSpeedY + (cameraAccelY)))))
		{
			viewY += cameraSpeedY + (cameraAccelY);
			if (Math.abs(viewY - (cameraTargetY - (cameraPadY + cameraSpeedY + (cameraAccelY)))) > 20) {

				// Vertical acceleration grows twice as fast as horizontal acceleration.
				cameraAccelY += 2;
			}
		}

		else if (viewY <= cameraTargetY - cameraPadY) {
			/* Avoid any acceleration when scrolling has stopped */

			cameraAccelY = 0;

			/* Moving up and down have stopped */
			ySettled = true;
		} else {
			viewY -= cameraSpeedY + (cameraAccelY);
			if (Math.abs(viewY - (cameraTargetY - cameraPadY)) > 20) {
				cameraAccelY += 2;
			}
		}
		if (boundsClamped) {

			// Bounds are in 16-pixel tiles. Example: leftBoundTile 20 and rightBoundTile 40 give a range
			// of 200..640.
			xLeft = (leftBoundTile << 4) - 120;
			xRight = rightBoundTile << 4;
		} else {
			xLeft = 0;
			xRight = maxViewX;
		}
		/* Don't allow camera to leave world */
		if (viewX <= xLeft) {
			cameraShakeX = viewX = xLeft;

			/* halt the map scroll speed */
			cameraAccelX = 0;

			xSettled = true;
		} else {

			cameraShakeX = 0;
		}
		if (viewX >= xRight) {
			viewX = xRight;

			/* halt the map scroll speed */
			cameraAccelX = 0;

			xSettled = true;
		}

		/* Don't allow camera to leave world */

		if (viewY <= 0) {
			viewY = 0;
			/* halt the map scroll speed */
			cameraAccelY = 0;
			ySettled = true;
		}
		if (viewY >= maxViewY) {
			viewY = maxViewY;
			/* halt the map scroll speed */
			cameraAccelY = 0;
			ySettled = true;
		}
		// 镜头停止移动后结束过场
		if (xSettled && ySettled) {
			if (cinematic) {
				resumeScript();
				cinematic = !cinematic;
			}

		}
	}

	/** 退出确认 */
	private void drawExitConfirm(Graphics g) {
		g.setFont(font);
		fillScreen(g, BLACK_COLOR);
		g.setColor(0xffffff);
		g.drawString("确定退出？", 240, 160,
				Graphics.HCENTER | Graphics.BASELINE);
		g.drawString("是", 0, 318, Graphics.BOTTOM
				| Graphics.LEFT);
		g.drawString("否", SCREEN_WIDTH, 318,
				Graphics.BOTTOM | Graphics.RIGHT);

		// 如果选择退出
		if (action == 6 || hitBackButton()) {
			stopMusic();
			GameMidlet.quit();
			pointerX = -100;
		} else if (action == 7 || hitMenuButton()) {/* 取消 */
			pointerX = -100;
			gameMode = 2;
		}
	}

	private static boolean isConfirmKey(int keyCode) {
		return intsEqual(keyCode, 5) || intsEqual(keyCode, KEY_NUM5) || intsEqual(keyCode, 6);
	}

	/** 安全的字符串转int */
	private static int parseIntSafe(String str) {
		// Null, empty or non-numeric text gives 0, so a real 0 cannot be told apart from a failed
		// parse.
		int i = 0;
		try {
			i = Integer.parseInt(str);
		} catch (Exception e) {
		}
		return i;
	}

	private void stopShake() {
		shakeCycles = 0;
		shakeIndex = 0;
		shakeDone = false;
		shakeType = -1;
	}

	/** 退出画面 */
	private void drawExitScreen(Graphics g) {
		g.setColor(BLACK_COLOR);
		g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		if (exitImage == null) {
			try {
				exitImage = Image.createImage("/logo/exit.png");
			} catch (Exception e) {
			}
		}
		if (exitImage != null) {
			g.drawImage(exitImage, 240, (SCREEN_HEIGHT - exitImage
					.getHeight()) >> 1, Graphics.HCENTER | Graphics.TOP);
		}
		g.setColor(0xffffff);
		// 更多精彩
		String[] tmp = TextPages.wrapText("更多精彩游戏\n尽在游戏频道\nwap.gameportal.example",
				460, smallFont, '\n');
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT - smallFont.getHeight() - 5);
		for (int i = 0; i < tmp.length; i++) {
			g.drawString(tmp[i], 240, tempWidth + 140 + smallFont.getHeight() * i,
					Graphics.TOP | Graphics.HCENTER);
		}
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		g.drawString("访问", 2, 315, Graphics.BOTTOM | Graphics.LEFT);
		g.drawString("退出", 478, 315, Graphics.BOTTOM
				| Graphics.RIGHT);

		if (action == 6) {
			try {
				// The game quits after the request whether it succeeds or not.
				GameMidlet.instance.platformRequest(exitUrl);
			} catch (Exception e) {
				e.printStackTrace();
				stopMusic();
				GameMidlet.quit();
			}
			stopMusic();
			GameMidlet.quit();
		}

		else if (action == 7) { // 退出
			stopMusic();
			GameMidlet.quit();
		}
	}

	private static boolean isLeftKey(int keyCode) {
		return intsEqual(keyCode, 3) || intsEqual(keyCode, KEY_NUM4);
	}

	/** 读取文本资源文件 */
	private static StringBuffer readTextFile(String path) {
		StringBuffer sb = new StringBuffer();
		try {
			System.out.println("binFileName" + path);
			DataInputStream dataInputStream = openResource(path);
			String name = "/" + path;

			// The format is a signed 16-bit count followed by that many 16-bit chars. A negative
			// count yields an empty buffer. Any read error returns null.
			short length = dataInputStream.readShort();

			for (int b2 = 0; b2 < length; b2++) {
				sb.append((char) dataInputStream.readShort());
			}

			dataInputStream.close();

			path = ("" + sb);

		} catch (Exception ex3) {
			logError(ex3, "");
			return null;
		}
		return sb;
	}

	public static boolean PAUSED = false;
	Image imageLeft;
	byte blinkFrame;
	public int pageIndex;
	public String speakerName;
	public ObjectList dialogBox;
	RecordStore recordStore;
	boolean hasRun;
	private int iconBlinkTick;
	public int count2;
	public int currentTime = 0;
	public boolean isDragging = false;
	public byte skillLevel = 0;
	public int clipPosition = 500;
	int speakerNameLength;
	public int earnedCoins;
	public int menuState;
	public boolean playerMoving;
	public byte combo;

	/**
	 * The store is deleted before it is rewritten, so the reopened store is normally empty and the
	 * add branch runs, leaving the new record ID in saveRecordId. setRecord with saveRecordId runs only
	 * when the delete failed and the old record is still there.
	 */
	private void saveData() {
		try {
			RecordStore.deleteRecordStore("ChenZenSave");
		} catch (RecordStoreException e) {
			System.out.println("delete RMS ChenZenSave failure");
		}
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			// The record holds hasData and then hasRun, one byte each. loadData reads them back in
			// this same order.
			dos.writeBoolean(hasData);
			dos.writeBoolean(hasRun);
			System.out.println("isHasRun Write= " + hasRun);
			recordStore = RecordStore.openRecordStore("ChenZenSave", true);
			byte[] bData = bos.toByteArray();
			if (recordStore.getNumRecords() == 0) {
				saveRecordId = recordStore.addRecord(bData, 0, bData.length);
			} else {
				recordStore.setRecord(saveRecordId, bData, 0, bData.length);
			}
			recordStore.closeRecordStore();
			dos.close();
			bos.close();
		} catch (Exception e3) {
			// recordStore is still null if openRecordStore threw. That NullPointerException is
			// caught here along with any close failure.
			try {
				recordStore.closeRecordStore();
			} catch (Exception ignored) {
			}
			System.out.println("DataSave() exception");
		}
	}

	private void drawStageTitle(Graphics g) {
		g.drawImage(getImage(42), 0, 0, 0);

		if (maleHero) {
			// This maps areaId to a stage number, and the table differs by mode. For areaId 1,
			// boss mode gives stage 1 and normal mode gives stage 0. An areaId not in the table
			// falls back to 0.
			int[] areaIds = { 0, 1, 4, 5, 6 };
			int stageNumber = 0;
			for (int i = 0; i < areaIds.length; i++) {
				if (areaIds[i] == areaId) {
					stageNumber = i;
					break;
				}
			}
			if (getImage(117) != null) {
				drawFrameCell(stageNumber, getImage(117), 240, 120, 3, g, 86, 29);
				drawFrameCell(areaId, getImage(118), 240, 190, 3, g, 176, 30);
			} else {
				// stageName is indexed by areaId directly, so areaId must be between 0 and 7.
				String[] stageName = { "骑士练习场", "巴士底小镇", "巴士底近郊", "巴士底都城", "巴士底皇城外", "巴士底皇宫", "皇宫大殿", "皇宫深处" };
				drawOutlinedText(g, "第" + stageNumber + "关", 240, 160
						- lineHeight * 3 / 2, 16711680, 16777215, Graphics.BASELINE | Graphics.HCENTER);
				drawOutlinedText(g, stageName[areaId], 240, 160 + lineHeight
						* 3 / 2, 16711680, 16777215, Graphics.BASELINE | Graphics.HCENTER);
			}
		} else {
			int[] areaIds = { 1, 2, 4, 5, 6, 7 };
			int stageNumber = 0;
			for (int i = 0; i < areaIds.length; i++) {
				if (areaIds[i] == areaId) {
					stageNumber = i;
					break;
				}
			}
			if (getImage(117) != null) {
				drawFrameCell(stageNumber, getImage(117), 240, 120, 3, g, 86, 29);
				drawFrameCell(areaId, getImage(118), 240, 190, 3, g, 176, 30);
			} else {
				String[] stageName = { "骑士练习场", "巴士底小镇", "巴士底近郊", "巴士底都城", "巴士底皇城外", "巴士底皇宫", "皇宫大殿", "皇宫深处" };
				drawOutlinedText(g, "第" + stageNumber + "关", 240, 160
						- lineHeight * 3 / 2, 16711680, 16777215, Graphics.BASELINE | Graphics.HCENTER);
				drawOutlinedText(g, stageName[areaId], 240, 160 + lineHeight
						* 3 / 2, 16711680, 16777215, Graphics.BASELINE | Graphics.HCENTER);
			}
		}
	}

	private static boolean isRightKey(int id) {
		return intsEqual(id, 4) || intsEqual(id, KEY_NUM6);
	}

	private int getImageHeight(int resId) {
		return ((Image)loadResource(resId)).getHeight();
	}

	private void loadData() {
		byte[] bData = new byte[4];
		for (int i = 0; i < 4; i++) {
			bData[i] = 0;
		}
		try {
			recordStore = RecordStore.openRecordStore("ChenZenSave", true);
			// This takes the highest record ID in use as the record to read. For example, if the
			// next ID is 2, record 1 is read.
			saveRecordId = recordStore.getNextRecordID();
			if (saveRecordId > 0) {
				saveRecordId--;
			}
			if (recordStore.getNumRecords() == 0) {
				// A fresh store gets four zero bytes. On the next load, readBoolean decodes them
				// as hasData = false and hasRun = false.
				saveRecordId = recordStore.addRecord(bData, 0, bData.length);
			} else {
				byte[] record = recordStore.getRecord(saveRecordId);
				ByteArrayInputStream bis = new ByteArrayInputStream(record);
				DataInputStream dis = new DataInputStream(bis);
				hasData = dis.readBoolean();
				hasRun = dis.readBoolean();
				System.out.println("isHasRun = LOAD" + hasRun);
				dis.close();
				bis.close();
			}
			recordStore.closeRecordStore();
		} catch (Exception e) {
			try {
				recordStore.closeRecordStore();
			} catch (Exception ignored) {
			}
			System.out.println("DataLoad() exception");
		}
	}

	private void drawAnimatedIcons(Graphics g) {
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		// The counter advances even while busy, so the blink phase keeps running. Each icon is
		// drawn on one frame in three.
		iconBlinkTick++;
		int[] frameSize = { 67, 67, 22, 112, 62, 177 };
		int[] eachFrameWidth = { 47, 100, 72, 72, 70, 70 };
		int[] frameHeight = { 79, 79, 33, 123, 73, 192 };
		int[] eachFrameHeight = { 49, 102, 74, 74, 74, 70 };
		int[] spAction = { 1, 5, 3, 5, 7, 9 };
		int[] offsetX2 = { 335, 335, frameSize[5] + 8, frameSize[2] + 3,
				frameSize[5] + 8, frameSize[5] + 8, frameSize[5] + 8, 70 };
		int[] offsetY2 = { 200, 200, eachFrameWidth[5] - 21,
				eachFrameWidth[2] - 23, eachFrameWidth[5] - 21,
				eachFrameWidth[5] - 21, eachFrameWidth[5] - 21, 49 };
		if (busy) {
			return;
		}
		switch (tutorialPhase) {
		case 0:
			if (iconBlinkTick % 3 == 0) {
				g.drawImage(imageJumpLeft, 18 + originX - 25, 219 + originY - 25, 0);
			}
			break;
		case 1:
			if (iconBlinkTick % 3 == 0) {
				g.drawImage(imageAttack, 355 + originX - 14, 258 + originY - 20, 0);
			}
			break;
		case 2:
			if (iconBlinkTick % 3 == 0) {
				g.drawImage(imageJumpRight, 170 + originX - 13,
						219 + originY - 19, 0);
			} else {
				g.drawImage(imageAttack, 355 + originX - 14, 258 + originY - 20, 0);
			}
			break;
		case 3:
			if (iconBlinkTick % 3 == 0) {
				g.drawImage(imageLeft, 64, knobY, 0);
			}
			break;
		case 4:
			if (iconBlinkTick % 3 == 0) {
				g.drawImage(imageChargeAttack, 304 + originX, 320 + originY + 20, Graphics.BOTTOM | Graphics.HCENTER);
			}
			break;
		case 5:
			if (iconBlinkTick % 3 == 0) {
				g.drawImage(imageRageAttack, 348 + originX + 3, 273 + originY + 11,
						Graphics.BOTTOM | Graphics.HCENTER);
			}
			break;
		}

	}

	/**
	 * This returns null when the resource is missing. openResource then returns null, and the
	 * resulting read failure is caught here.
	 */
	private static byte[] readResourceBytes(String path) {
		try {
			DataInputStream dis = openResource(path);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			while (true) {
				int b = dis.read();
				if (b == -1) {
					break;
				}
				bos.write(b);
			}
			dis.close();
			return bos.toByteArray();
		} catch (Exception e) {
			logError(e, "");
			logError(e, "no" + path);
		}
		return null;
	}

	private static final String getMimeType(String name) {
		// Any suffix other than wav or mp3 is treated as MIDI. The suffix is matched without the
		// dot and regardless of case.
		String mimeType = "audio/midi";
		if (name.toLowerCase().endsWith("wav"))
			mimeType = "audio/x-wav";
		else if (name.toLowerCase().endsWith("mp3"))
			mimeType = "audio/mpeg";
		return mimeType;
	}

	private Image getImage(int resId) {
		return (Image) loadResource(resId);
	}

	private void resumeScript() {
		// The loop runs backwards so that removeAt never shifts an entry that has not been checked
		// yet. Every entry equal to 4 is removed.
		for (int i = waitList.size() - 1; i >= 0; i--) {
			if (((Integer) waitList.get(i)).intValue() == 4) {
				waitList.removeAt(i);
			}
		}
		if (waitList.isEmpty())
			scriptPhase = 3;
	}

	private void drawTextPanel(Graphics g) {
		int speakerType = 3;
		if (!busy) {
			return;
		}
		int speakerFacing = 1;

		g.setFont(font);
		if (speakerName != null) {
			getImageWidth();
			getImageHeight(33);
			if (speakerName.compareTo("玩家") == 0) {
				if ((this.player.getDirection() & 2) == 2) {
					g.drawImage(getImage(32), 0, 270 - getImage(32).getHeight(),
							0);
				} else {
					drawMirrored(g, getImage(32), SCREEN_WIDTH, SCREEN_HEIGHT - 50, Graphics.BOTTOM | Graphics.RIGHT);
				}
			} else {
				if (speakerName.startsWith("华工")) {
					speakerType = 0;
					speakerNameLength = 2;
				} else if (speakerName.startsWith("猴子")) {
					speakerType = 1;
				} else if (speakerName.startsWith("冲撞")) {
					speakerType = 2;
				} else if (speakerName.startsWith("啤酒兵")) {
					speakerType = 3;
				} else if (speakerName.startsWith("飞刀兵")) {
					speakerType = 4;
				} else if (speakerName.compareTo("洛多") == 0) {
					speakerType = 10;
					speakerNameLength = 2;
					// loadResource reads cacheKeys[35] only while cache[35] is null. A new face
					// file therefore appears only after slot 35 has been released.
					cacheKeys[35] = "bossface_0.png";
					speakerFacing = this.findActorByName("洛多").getDirection();
				} else if (speakerName.compareTo("雷利") == 0) {
					speakerType = 11;
					speakerNameLength = 2;
					cacheKeys[35] = "bossface_1.png";
					speakerFacing = this.findActorByName("雷利").getDirection();
				} else if (speakerName.compareTo("巴雷尔") == 0) {
					speakerType = 12;
					speakerNameLength = 3;
					cacheKeys[35] = "bossface_2.png";
					speakerFacing = this.findActorByName("巴雷尔").getDirection();
				} else if (speakerName.compareTo("克鲁泽") == 0) {
					speakerType = 13;
					speakerNameLength = 3;
					cacheKeys[35] = "bossface_3.png";
					speakerFacing = this.findActorByName("克鲁泽").getDirection();
				} else if (speakerName.compareTo("国王") == 0) {
					speakerType = 14;
					speakerNameLength = 2;
					cacheKeys[35] = "bossface_4.png";
					speakerFacing = this.findActorByName("国王").getDirection();
				} else if (speakerName.compareTo("卡琳娜") == 0) {
					speakerType = 15;
					speakerNameLength = 3;
					cacheKeys[35] = "bossface_5.png";
					speakerFacing = this.findActorByName("卡琳娜").getDirection();
				} else if (speakerName.compareTo("敌人玩家") == 0) {
					speakerType = 21;
					speakerFacing = this.findActorByName("敌人玩家").getDirection();
				} else {
					speakerType = 0;
				}
				// Types 10 to 19 show the face from slot 35, and types 20 and up show slot 92.
				// Lower types show no portrait.
				if (speakerType >= 10) {
					if (speakerType < 20) {
						if ((speakerFacing & 2) == 2) {
							g.drawImage(getImage(35), 0,
									270 - getImage(35).getHeight(), 0);
						} else {
							drawMirrored(g, getImage(35), SCREEN_WIDTH,
									SCREEN_HEIGHT - 50, Graphics.BOTTOM | Graphics.RIGHT);
						}
					} else {
						if ((speakerFacing & 2) == 2) {
							g.drawImage(getImage(92), 0,
									270 - getImage(92).getHeight(), 0);
						} else {
							drawMirrored(g, getImage(92), SCREEN_WIDTH, 270
									- getImage(92).getHeight(), Graphics.TOP | Graphics.RIGHT);
						}
					}
				}
			}
		}
		if (dialogBox != null) {
			// 显示对话内容
			g.drawImage(getImage(4), 0, SCREEN_HEIGHT - getImage(4)
					.getHeight(), 0);
			g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			int total = dialogBox.size();
			for (int i = 0; i < itemsPerPage; i++) {
				int index = pageIndex * itemsPerPage + i;
				if (index < total) {
					g.setColor(0x000000);
					drawOutlinedText(g, "" + dialogBox.get(index), 13,
							273 + i * lineHeight - 30, 0x000000,
							-1, 0);
					if (pageIndex == 0) {
						g.setColor(16516357);
						g.drawString(("" + dialogBox.get(0)).substring(0,
								speakerNameLength + 1), 13, 243, 0);
					}

				}
			}

		}


	}

	private static DataInputStream openResource(String path) {
		String imgpath = "openStream" + path;
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(DeviceManager.device.getResourceAsStream(path));
		} catch (Exception e) {
		}
		return dis;
	}

	/**
	 * Resources load lazily, are cached by slot, and are chosen by file suffix regardless of case.
	 * An unknown suffix or "pak" leaves the slot null, so the load is attempted again on every
	 * call.
	 */
	private Object loadResource(int index) {
		String key = cacheKeys[index];
		if (cache[index] == null) {
			if (key.toLowerCase().endsWith("png")) {
				cache[index] = loadImage(key);
			} else if (key.toLowerCase().endsWith("ani")) {
				cache[index] = loadSequence(key);
			} else if (key.toLowerCase().endsWith("bin2")) {
				cache[index] = loadAnimation(key);
			} else if (key.toLowerCase().endsWith("pnc")) {
				// A .pnc file lists hex values one per line, and its last line names the PNG to
				// load. For example, the lines "FF0000", "00FF00", "a.png" give rep = {0xFF0000,
				// 0x00FF00}. A value above 7FFFFFFF makes parseInt throw.
				String infoFile = "/".concat(key);
				String[] infos = readLines(infoFile);
				System.out.println("infos.length = " + infos.length);
				int[] rep = new int[infos.length - 1];
				String pngFile = infos[infos.length - 1];
				for (int i = 0; i < rep.length; i++) {
					rep[i] = Integer.parseInt(infos[i].trim(), 16);
				}

				byte[] data = readResourceBytes("/" + pngFile);
				recolorPng(data, rep);
				cache[index] = Image.createImage(data, 0, data.length);
			} else if (key.toLowerCase().endsWith("txt")) {
				String file = "/".concat(key);
				cache[index] = readLines(file);
			} else {
				key.toLowerCase().endsWith("pak");
			}
		}
		return cache[index];
	}

	private static void resetScript() {
		scriptPhase = 5;
		scriptCommands.clear();
		scriptCache.clear();
		scriptIndex = 0;
	}

	private void drawChoiceMenu(Graphics g) {
		if (choiceList == null) {
			return;
		}
		if (this.choiceActive != 1) {
			return;
		}

		g.setFont(font);
		// This centres the rows vertically. For example, 3 rows at lineHeight 20 give (320 - 60)
		// >> 1 = 130.
		int startY = (SCREEN_HEIGHT - choiceList.size() * lineHeight) >> 1;
		if (gameMode != 0x11) {
			g.setColor(BLACK_COLOR);
			g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		}

		if (battleRole == 0) {
			if (gameMode != 0x11) {
				loadAssets();
				if (autoSaveBought == 0) {
					g.setColor(BLACK_COLOR);
					g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

					g.setColor(-1);
					g.drawString("当前游戏无存档", 240, 150, 1 | 64);
					g.drawString("是否进入商城购买存档？", 240, 170, 1 | 64);
					g.drawString("是", 0, SCREEN_HEIGHT - 2, Graphics.LEFT | Graphics.BOTTOM);
					g.drawString("否", SCREEN_WIDTH, SCREEN_HEIGHT - 2, Graphics.RIGHT | Graphics.BOTTOM);
					// 左半区域,是
					if (pointInRect(this.pointerX, this.pointerY,
							0,
							SCREEN_HEIGHT - 60,
							60, 60)) {
						// The current mode is kept in cursor before switching to mode 152.
						this.cursor=gameMode;
						this.gameMode = 152;
						this.nextState = 4;
						// Moving the pointer to -100 puts it outside both 60x60 corner boxes, so
						// the same tap is not handled again on the next frame.
						this.pointerX = -100;
						return;
					}
					// 右半区域,否
					if (pointInRect(this.pointerX, this.pointerY,
							SCREEN_WIDTH - 60,
							SCREEN_HEIGHT - 60,
							60, 60)) {
						this.hoverIndex = 1;
						if (findEntryIndex(choiceKey) >= 0) {
							storeValue(choiceKey, this.hoverIndex);
						}
						this.choiceActive = 0;
						resumeScript();
						this.pointerX = -100;
					}
				} else if (autoSaveBought == 1) {
					this.hoverIndex = 0;
					if (findEntryIndex(choiceKey) >= 0) {
						storeValue(choiceKey, this.hoverIndex);
					}
					String selectText = "select=" + this.hoverIndex;

					this.choiceActive = 0;
					resumeScript();
				} else {

					for (int i = 0; i < choiceList.size(); i++) {
						g.drawImage(getImage(111), 0, startY
								+ (getImage(111).getHeight() + 3) * i, 0);
					}
					int iH = getImage(111).getHeight() + 3;
					g.setColor(0xffffff);
					for (int i = 0; i < choiceList.size(); i++) {
						String text = choiceList.getString(i);
						// This centres the text horizontally. A 100 px string starts at x = 190.
						// The cursor beside it moves 0 to 3 px left as blinkFrame cycles.
						int x = (SCREEN_WIDTH - font.stringWidth(text)) >> 1;

						drawAlignedText(g, choiceList.getString(i), x, startY
								+ iH * i + (2), 0);
						if (this.hoverIndex == i) {
							drawMirrored(g, getImage(37), x
									- blinkFrame % 4 - 8, startY
									+ iH * hoverIndex + (iH >> 1) - 7, 0);
						}
					}
				}
			} else {
				for (int i = 0; i < choiceList.size(); i++) {
					g.drawImage(getImage(111), 0, startY
							+ (getImage(111).getHeight() + 3) * i, 0);
				}
				int iH = getImage(111).getHeight() + 3;
				g.setColor(0xffffff);
				for (int i = 0; i < choiceList.size(); i++) {
					String text = choiceList.getString(i);
					int x = (SCREEN_WIDTH - font.stringWidth(text)) >> 1;

					drawAlignedText(g, choiceList.getString(i), x, startY
							+ iH * i + (2), 0);
					if (this.hoverIndex == i) {
						drawMirrored(g, getImage(37), x - blinkFrame
								% 4 - 8, startY + iH * hoverIndex
								+ (iH >> 1) - 7, 0);
					}
				}
			}
		} else {

			// Any non-zero battleRole skips the menu. It clears the menu and moves to state 151.
			battleRole = 0;
			choiceList = null;
			this.choiceActive = 0;

			setState(151);
		}
	}

	private int getAreaTrack() {
		int t = 0;
		// Areas 0 to 5 give areaId + 3, so area 2 gives 5. Any other area gives 0.
		switch (areaId) {
		case 0:
			t = 3;
			break;
		case 1:
			t = 4;
			break;
		case 2:
			t = 5;
			break;
		case 3:
			t = 6;
			break;
		case 4:
			t = 7;
			break;
		case 5:
			t = 8;
			break;
		}
		return t;
	}

	private void releaseResource(int index) {
		// Clearing the slot makes the next loadResource call read the file again.
		cache[index] = null;
		System.gc();
	}

	private void loadResourceByName(String name) {
		for (int i = 0; i < cacheKeys.length; i++) {
			if (cacheKeys[i].compareTo(name) == 0) {
				loadResource(i);
				break;
			}
		}
	}

	/**
	 * 显示弹出菜单
	 *
	 * @param g
	 *            画笔
	 */
	private void drawMenuItems(Graphics g) {
		if (choiceList == null) {
			return;
		}
		if (this.choiceActive != 1) {
			return;
		}

		g.setFont(font);
		int startY = (SCREEN_HEIGHT - choiceList.size() * lineHeight) >> 1;
		if (gameMode != 0x11) {
			g.setColor(BLACK_COLOR);
			g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		}

		for (int i = 0; i < choiceList.size(); i++) {
			g.drawImage(getImage(111), 0, startY
					+ (getImage(111).getHeight() + 3) * i, 0);
		}
		int iH = getImage(111).getHeight() + 3;
		g.setColor(0xffffff);
		for (int i = 0; i < choiceList.size(); i++) {
			String text = choiceList.getString(i);
			int x = (SCREEN_WIDTH - font.stringWidth(text)) >> 1;

			drawAlignedText(g, choiceList.getString(i), x, startY
					+ iH * i + (2), 0);
			if (this.hoverIndex == i) {
				drawMirrored(g, getImage(37), x - blinkFrame % 4
						- 8, startY + iH * hoverIndex + (iH >> 1)
						- 7, 0);
			}
		}

	}

	private void stopMusic() {
		try {
			if (bgmPlayer != null) {
				bgmPlayer.close();

			}

		} catch (Exception e) {
		}
	}

	private void releaseResourceByName(String name) {
		for (int i = 0; i < cacheKeys.length; i++) {
			// The key is lowercased but name is not, so name must be passed in lowercase. Only the
			// first match is released.
			if (cacheKeys[i].toLowerCase().compareTo(name) == 0) {
				releaseResource(i);
				break;
			}
		}
	}

	private void drawMessageBox(Graphics g) {
		if (message == null)
			return;
		g.setFont(font);
		ObjectList msgLines = layoutText(message, font, SCREEN_WIDTH, '^');
		// The box rises from the bottom edge, with one spare line. For example, 2 lines at
		// lineHeight 20 give a top of 320 - 20 - 40 = 260 and a height of 60. The three fills that
		// follow are inset by 1 px each, which draws a layered border.
		int boxTop = SCREEN_HEIGHT - lineHeight - msgLines.size() * lineHeight;
		int boxHeight = msgLines.size() * lineHeight + lineHeight;

		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		g.setColor(3223857);
		g.fillRect(0, boxTop, SCREEN_WIDTH, boxHeight);
		g.setColor(13395507);
		g.fillRect(1, boxTop + 1, SCREEN_WIDTH - 2, boxHeight - 2);
		g.setColor(3221538);
		g.fillRect(2, boxTop + 2, SCREEN_WIDTH - 4, boxHeight - 4);
		g.drawImage(getImage(2), 0, boxTop, 0);
		drawMirrored(g, getImage(2), SCREEN_WIDTH, boxTop, Graphics.TOP | Graphics.RIGHT);
		Image image = getImage(2);
		int bottom = boxTop + boxHeight;
		// Transform 6 rotates the corner image 270 degrees, and BOTTOM | LEFT pins it to
		// the bottom-left corner.
		g.drawRegion(image, 0, 0, image.getWidth(),
				image.getHeight(), 6, 0, bottom, Graphics.BOTTOM | Graphics.LEFT);
		Image image1 = getImage(2);
		// Transform 3 rotates the corner image 180 degrees, and BOTTOM | RIGHT pins it
		// to the bottom-right corner.
		g.drawRegion(image1, 0, 0, image1.getWidth(),
				image1.getHeight(), 3, SCREEN_WIDTH, bottom,
				Graphics.BOTTOM | Graphics.RIGHT);
		g.setColor(3223857);
		g.drawRect(0, boxTop, SCREEN_WIDTH, boxHeight);

		g.setColor(65280);
		for (int i = 0; i < msgLines.size(); i++) {
			int drawY = SCREEN_HEIGHT - msgLines.size() * lineHeight + i * lineHeight
					+ (msgLines.size() > 1 ? 5 : 0);
			drawAlignedText(g, msgLines.get(i).toString(), 240,
					drawY, Graphics.VCENTER | Graphics.HCENTER);
		}
	}

	private static boolean isBlockedTile(int value) {
		return value == 1;
	}

	// 按行优先顺序取地图块，越界时返回-1
	private byte getTile(int index) {
		byte tile = -1;
		try {
			int length = tileMap[0].length;
			// For example, with rows 10 wide, index 23 gives row 2, column 3. Every row is assumed
			// to be as wide as row 0, and a shorter row also yields -1.
			tile = tileMap[index / length][index % length];
		} catch (Exception e) {
		}
		return tile;
	}

    public static boolean musicEnabled;


    public static boolean drawClouds = false;


    public static Font menuFont;

    public static int chapterId;

    Image imgXuni;
    Image imgRight;
    Image imgUp;
    Image imgDown;
    Image imgDemo;
    public int creditsScroll;
    public Player mainPlayer;
    public boolean inScene;
    public String[] creditLines;
    public int menuOffset = 0;


    public int delayMillis = 500;





    int exitRequested;


    int killCount;





    public int levelIndex;


    public boolean menuVisible;


    /**
     * 载入音乐
     */
    private void loadFirstTrack() {

        // Failures are swallowed. The player stays null if creation fails, or is left unprefetched
        // if realize or prefetch throws. Realize and prefetch run here so that starting playback
        // later does less work.
        try {
            String resName = musicFiles[10];
            DataInputStream res = openResource("/" + resName);
            String mimeType = getMimeType(resName);

            musicFirst = Manager.createPlayer(res, mimeType);

            musicFirst.realize();
            musicFirst.prefetch();
        } catch (Exception ex) {
        }

    }

    /**
     * 按行读取文本资源
     */
    private static String[] readLines(String path) {
        StringBuffer buffer = new StringBuffer();
        ObjectList lines = new ObjectList();
        DataInputStream stream = openResource(path);
        try {
            //跳过文件开头的两个字节
            stream.skip(2L);
            while (true) {
                char readChar = stream.readChar();
                if (readChar == -1) {
                    break;
                }
                // Lines are assumed to end in "\r\n": the character before '\n' is dropped.
                if (readChar == '\n') {
                    //去掉行尾的回车符
                    buffer.deleteCharAt(buffer.length() - 1);
                    lines.add(buffer.toString());
                    buffer.delete(0, buffer.length());
                    continue;
                }
                buffer.append(readChar);
            }
        } catch (Exception ex) {
        } finally {
            closeStream(stream);
        }
        if (buffer.length() > 0) {
            lines.add(buffer.toString());
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Same pattern as loadFirstTrack, using track 9.
     */
    private void loadSecondTrack() {
        try{
            String resName = musicFiles[9];
            DataInputStream res = openResource("/" + resName);
            String mimeType = getMimeType(resName);


            musicSecond = Manager.createPlayer(res, mimeType);

            musicSecond.realize();
            musicSecond.prefetch();
        }catch (Exception ex){}

    }

    private void loadThirdTrack() {
        try{
            String resName = musicFiles[11];
            DataInputStream res = openResource("/" + resName);
            String mimeType = getMimeType(resName);


            killSoundPlayer = Manager.createPlayer(res, mimeType);

            killSoundPlayer.realize();
            killSoundPlayer.prefetch();
            }catch (Exception ex){}
    }
    private void loadFourthTrack() {
        try
        {
            String resName = musicFiles[12];
            DataInputStream res = openResource("/" + resName);
            String mimeType = getMimeType(resName);


            mainPlayer = Manager.createPlayer(res, mimeType);

            mainPlayer.realize();
            mainPlayer.prefetch();
        }catch (Exception ex){}
    }


    /**
     * stopShake runs after the new mode is set and before clearInput resets the state.
     */
    public final void setState(int state) {
        gameMode = state;
        stopShake();
        clearInput();
    }

    /**
     * 解析剧情
     */
    public final String parseScript(String file) {
        String entryName = null;
        // Files ending in "W.s" run with maleHero off. Every other file turns it on.
        if (file.endsWith("W.s")) {
            maleHero = false;

        } else {
            maleHero = true;

        }

        // Parsing resets the phase to idle and drops the current entries and every cached section,
        // so only this file's sections stay cached.
        scriptPhase = 5;
        scriptCommands.clear();
        scriptCache.clear();
        System.gc();
        scriptIndex = 0;

        String text = readTextFile(file).toString();
        ObjectList sectionLines = new ObjectList();
        String header = null;


        // Headers look like "[name]". The lines after a header collect in sectionLines until the
        // next '[' or the last character, then they are stored under the bracketed header. A last
        // line without a trailing newline is never added, so script files must end with a newline.
        for (int e = 0, l = 0; e < text.length(); ++e) {
            if (text.charAt(e) == ']') {
                String headerText = text.substring(l, e + 1).trim();
                header = new String(headerText);
                ++e;
                l = e;
                e = text.indexOf('\n', e);
            }


            if (text.charAt(e) == '\n') {


                String line = text.substring(l, e).trim();
                line = new String(line);

                if (line.trim().length() > 0) {
                    ObjectList fields = splitTokens(line.substring(1), ",");
                    // The first character of each line is a digit code: subtracting 48 turns '2'
                    // into "2", which goes first, ahead of the comma-separated fields of the rest
                    // of the line.
                    line = String.valueOf(line.charAt(0) - '0');
                    fields.addFirst(line);
                    sectionLines.add(fields);
                }

                l = e;
            }


            if (text.charAt(e) == '[' && e > 0
                    || e == text.length() - 1) {


                if (entryName == null) {
                    // The first header names the entry script, returned without its brackets:
                    // "[start]" gives "start", while the cache key stays "[start]".
                    entryName = header.substring(1, header.length() - 1);
                }

                scriptCache.put(header, sectionLines.copy());


                sectionLines.clear();
            }
        }


        return entryName;


    }

    /**
     * 逐条播放剧情
     */
    public final void advanceScript() {


        // Only phase 3 advances. Each call runs exactly one entry, and the phase falls back to 5
        // once the index passes the last entry.
        if (scriptPhase == 3) {//正在播放剧情


            if (scriptIndex < scriptCommands.size()) {


                runCommand((ObjectList) scriptCommands.get(scriptIndex));


                scriptIndex++;


            } else {


                scriptPhase = 5;


                if (!scriptCommands.isEmpty()) {
                    scriptCommands.clear();
                }
            }
        }
    }

    /**
     * 根据层编号进入场景
     *
     * @param sceneId
     */
    public final void setScene(int sceneId) {

        // Old images are released before reloading, so both sets are not held at once.
        imgRight = null;
        imageLeft = null;
        imgUp = null;
        imgDown = null;
        imageJumpLeft = null;
        imageJumpRight = null;
        imageChargeAttack = null;
        imageRageAttack = null;
        imageAttack = null;
        imgYes = null;
        imgXuni = null;
        imgDemo = null;


        imgXuni = loadImage("xuni.png");
        knobImage = loadImage("xuni_knob.png");
        imgRight = loadImage("XN_R.png");
        imageLeft = loadImage("XN_L.png");
        imgUp = loadImage("XN_U.png");
        imgDown = loadImage("XN_D.png");
        imageJumpLeft = loadImage("XN_ZT.png");
        imageJumpRight = loadImage("XN_YT.png");
        imageChargeAttack = loadImage("XN_J1.png");
        imageRageAttack = loadImage("XN_J2.png");
        imageAttack = loadImage("XN_G.png");
        imgYes = loadImage("xuni_yes.png");
        imgDemo = loadImage("demo.png");//演示区域

        switch (sceneId) {
            //游戏区域
            case 2: {

                inScene = true;
                player = null;
                clearCache();

                leaveScene(-2);
                playMusic(1);
                personCount = 0;

                maxActiveEnemies = 6;

                resetScript();
                loadResource(34);
                loadResource(37);
                menuPage = 0;
                break;
            }
            //故事剧情
            case 3: {


                forceAlt = false;
                clearCache();

                leaveScene(-2);

                maxActiveEnemies = 6;

                inScene = true;

                newScore = 0;
                String scriptName;
                // chapterId 1–11 picks the story script. Any other value falls back to the dock
                // script.
                switch (chapterId) {
                    //seaside
                    case 1:
                        scriptName = parseScript("/dock.s");//启动
                        break;
                    //jiedao
                    case 2:
                        scriptName = parseScript("/smalltown.s");
                        break;
                    //yewai
                    case 3:
                        scriptName = parseScript("/yewai.s");
                        break;
                    //gong
                    case 4:
                        scriptName = parseScript("/gong.s");
                        break;
                    //dadian
                    case 5:
                        scriptName = parseScript("/dadian.s");
                        break;
                    //jiedaow
                    case 6:
                        scriptName = parseScript("/smalltownW.s");
                        break;
                    //jinjiao
                    case 7:
                        scriptName = parseScript("/jinjiaoW.s");
                        break;
                    //yewaiw
                    case 8:
                        scriptName = parseScript("/yewaiW.s");
                        break;
                    //gongw
                    case 9:
                        scriptName = parseScript("/gongW.s");
                        break;
                    //dadianw
                    case 10:
                        scriptName = parseScript("/dadianW.s");
                        break;
                    case 11:
                        scriptName = parseScript("/sgongW.s");
                        break;

                    default:


                        scriptName = parseScript("/dock.s");


                        break;
                }
                startScript(scriptName);//开始剧本
                setPhase(3);//播放剧情


                // This runs the whole script before the scene switch returns. It ends only once
                // advanceScript reaches the end and sets the phase to 5, so setPhase(3) has to
                // come first.
                while (scriptPhase != 5) {
                    advanceScript();
                }

                break;
            }
            case 4: {
                delayFrames = 0;
                resetScript();
                clearCache();
                if (battleRole == 0) {//层号为0
                    // Layer 0 restores from readStorySave: index 0 is the script path, 1 the
                    // score, 2 the player's lives.
                    ObjectList entries = readStorySave();
                    scriptFile = entries.getString(0);
                    if (scriptFile.equals("/smalltowncg.s")) {
                        scriptFile = "/smalltown.s";
                    }

                    newScore = entries.getInt(1);


                    maleHero = entries.getBoolean(3);

                    maleHero = false;

                    startScript(parseScript(scriptFile));


                    setPhase(3);


                    while (scriptPhase != 5) {
                        advanceScript();

                    }

                    // The lives are applied after playback, so it replaces any value set while the
                    // script ran.
                    player.lives = entries.getInt(2);
                    scriptFile = null;
                } else {
                    // battleRole must be 1–5 here. Note that 3 maps to gong and 4 to yewai, while
                    // the story chapters run the other way round.
                    if (battleRole == 1) scriptFile = "/dock_k.s";
                    if (battleRole == 2) scriptFile = "/smalltown_k.s";
                    if (battleRole == 4) scriptFile = "/yewai_k.s";
                    if (battleRole == 3) scriptFile = "/gong_k.s";
                    if (battleRole == 5) scriptFile = "/dadian_k.s";

                    startScript(parseScript(scriptFile));//读取并解析剧本


                    setPhase(3);

                    while (scriptPhase != 5) {
                        advanceScript();
                    }

                    player.lives = 100;


                    maleHero = true;
                    newScore = 0;
                    scriptFile = null;

                }
                break;
            }


            case 6: {
                clearCache();

                loadResource(49);

                loadScores();


                break;
            }
            //帮助
            case 7: {

                // Lines are split at the letter 'n', not at a newline, and wrapped to width 475.
                ObjectList entries = layoutText(
                        "按键说明："
                                + "n左软键：确定/游戏中调出系统菜单" + "n右软键：返回/游戏中暂停 "
                                + "n2/8/4/6：游戏中控制人物上下左右行走" + "n5键：普通攻击/连击/跳跃中攻击"
                                + "n 1键：左方向跳跃" + "n 3键：右方向跳跃"
                                + "n7键：技能横扫千军/柔云斩(需消耗生命值)" + "n9键：技能亢龙有悔/火凤燎原(需消耗所有精力)"
                        , menuFont, 475, 'n');
                helpLines = new String[entries.size()];
                entries.copyInto(helpLines);
                creditsScroll = 0;

                break;
            }
            //剧情
            case 8: {
                // The scene description uses real newlines as breaks.
                ObjectList entries = layoutText(currentScript, menuFont, 475, '\n');
                descLines = new String[entries.size()];
                entries.copyInto(descLines);
                creditsScroll = 0;

                break;
            }
            case 11: {

                clearCache();
                break;
            }
            //故事剧情
            case 13: {
                creditsScroll = 0;
                creditLines = TextPages.wrapText("20世纪初的中国，正是时代与制度大变革的时期，也是各国势力较力的舞台，作为主人的中国人，却被冠以“东亚病夫”的称号，饱受欺压毫无尊严可言。精武门弟子陈真依靠自师傅传承下来的自强不息的民族气节和精湛高深的武艺，毅然面对各国列强。后陈真因报师仇、雪国耻，赤手空拳打死日本军官藤田刚，不得不流亡海外，三年后，有人在法国见到了陈真和精武掌门之女霍东婷。", 470, menuFont, 'n');
                break;
            }
            //演示
            case 17: {
                // Image slot 0 is kongbai.png. The teaching script runs only after all ten images
                // are loaded.
                clearCache();
                extraImages = null;
                tutorialPhase = -1;
                String[] imageNames = new String[]{"kongbai.png", "teach_push0.png", "teach_push1.png", "teach_left.png", "teach_up.png", "teach_ok.png",
                        "teach_bbutup.png", "teach_bbutdown.png", "teach_sbutup.png", "teach_sbutdown.png"};
                extraImages = new Image[imageNames.length];

                for (int index = 0; index < extraImages.length; ++index) {
                    extraImages[index] = loadImage(imageNames[index]);
                }
                loadResource(92);
                startScript(parseScript("/teach.s"));
                setPhase(3);

                while (scriptPhase != 5) {
                    advanceScript();
                }


                break;
            }
            //结尾
            case 19: {
                clearCache();

                leaveScene(-2);

                counter = 0;
                loadResource(120);
                hasData = true;
                saveData();
                helpLines = TextPages.wrapText("康尼和美娜从此过上了幸福快乐的日子。", 470, menuFont, 'n');
                break;
            }
            //回合结束
            case 20: {

                endScene();
                break;
            }
            //角色说明
            case 22: {
                clearCache();
                leaveScene(-2);

                menuPage = 0;
                animStep = 72;


                descLines = TextPages.wrapText("康尼:出生于斗气大陆的骑士之家，从小受到家族的影响，拥着着完全的骑士精神。因康尼有着很强的个人能力，在加上家族的关系担任了斗气大陆皇家骑士团的团长", 436, menuFont, 'n');
                helpLines = TextPages.wrapText("美娜:斗气大陆国王的女儿。性格温柔但是喜欢练武。从很小的时候就开始练武因为武术方面有着很高的造诣。与康尼是恋人关系。", 436, menuFont, 'n');
                playMusic(2);


                loadResource(42);
                loadResource(109);
                loadResource(131);
                loadResource(132);
                loadResource(133);
                break;
            }
        }


    }

    /**
     * 剧情编辑方式
     */
    public final void setPhase(int scriptType) {


        // Phase 4 is also recorded in waitList. Every phase, including 4, is stored in scriptPhase.
        if (scriptType == 4) {
            waitList.add(new Integer(scriptType));
        }


        scriptPhase = scriptType;
    }

    /**
     * 开始剧情
     */
    public final void startScript(String file) {
        try {
            ObjectList scriptList = cachedScript(file);//加载剧本文件
            if (scriptList != null) {
                //剧情已存在
                if (scriptIndex > 0) {
                    scriptIndex = 0;
                }


                // The old entries and logged effects are dropped before the new list replaces
                // them. If the file is not cached, nothing changes.
                scriptCommands.clear();


                waitList.clear();


                scriptCommands = scriptList.copy();


                resumeScript();


                String call = "call[" + file;
            }
        } catch (Exception ex) {

            // On any failure playback is emptied and rewound, so advanceScript just returns to
            // idle.
            scriptCommands.clear();
            scriptIndex = 0;
        }

    }

    /**
     * 系统调用的隐藏通知
     */
    @Override
    public final void hideNotify() {

        hideFlag = 0;


        killCount = 1;


        // Outside mode 3 the current mode is saved in lastLane. In mode 3 the game switches to
        // mode 10 and hideFlag marks that it was hidden mid-play.
        if (gameMode != 3) {
            stopMusic();
            prepareBgm(1);
            lastLane = gameMode;
        } else {
            hideFlag = 1;

            stopMusic();


            prepareBgm(getAreaTrack());

            gameMode = 10;


        }

    }

    /**
     * 玩家按下手机键盘时调用，传进的keyCode为你在键盘上按下的键的键值标
     */
    @Override
    public final void keyPressed(int keyCode) {
        // Outside mode 2 this key also acts as a tap at (475, 315), unless busy is set.
        if (keyCode == -7 && gameMode != 2) {
            exitRequested = 1;
            if (!busy) pointerPressed(475, 315);
        }

        frameKey = 0;
        this.keyCode = Math.abs(keyCode);
        int rawKey = this.keyCode;

        try {
            // Canvas game actions UP=1, LEFT=2, RIGHT=5, DOWN=6 are remapped to 1, 3, 4, 2.
            // getGameAction throws on key codes it does not know; the catch leaves the raw
            // absolute code.
            switch (getGameAction(keyCode)) {
                case UP:
                    this.keyCode = 1;
                    break;
                case LEFT:
                    this.keyCode = 3;
                    break;
                case RIGHT:
                    this.keyCode = 4;
                    break;
                case DOWN:
                    this.keyCode = 2;
            }
        } catch (Exception ex) {
        }

        switch (this.keyCode) {
            case 5:
            case 20:
                this.keyCode = 5;
                break;
            case 6:
            case 22:
                this.keyCode = 6;
                break;
            case 7:
            case 21:
                this.keyCode = 7;
        }


        if (fadeRunning || loading) {
            this.keyCode = 0;
        } else {
            // Digit keys 2/4/6/8 ('2'=50 … '8'=56) keep their raw codes, overriding the direction
            // that getGameAction may have mapped them to. Gameplay therefore sees digits and arrow
            // keys as different inputs.
            switch (rawKey) {
                case KEY_NUM2:
                    this.keyCode = KEY_NUM2;
                    break;
                case KEY_NUM4:
                    this.keyCode = KEY_NUM4;
                    break;
                case KEY_NUM6:
                    this.keyCode = KEY_NUM6;
                    break;
                case KEY_NUM8:
                    this.keyCode = KEY_NUM8;
            }

            action = this.keyCode;


            if (gameMode == 3) {
                registerTap(this.keyCode);
            }

            if (keyCode == -7) {
                switch (gameMode) {
                    case 2:
                        MeteoroidActivity.instance.showExit();
                    default:


                }
            }


        }
    }

    /**
     * 玩家释放手机键盘时调用，传进的keyCode为你释放掉的键的键值标
     */
    @Override
    public final void keyReleased(int keyCode) {

        // Releasing '5' or the codes 5/20 clears the held action; other releases leave it
        // set.
        if (keyCode == KEY_NUM5) {
            action = 0;
        }

        if (Math.abs(keyCode) == 5 || Math.abs(keyCode) == 20) {
            action = 0;
        }


        // The released key stays in frameKey for one read, and keyCode goes back to 0.
        frameKey = this.keyCode;
        this.keyCode = 0;


        // A pending action moves on only when a key is released.
        if (pendingAction != 0) {
            resetDoubleTap();
        }


        switch (gameMode) {
            case 3:
                if (player != null && player.stateCode != 1) {
                    short x1 = player.stateCode;
                }
        }


    }

    public static int animFrame;


    public static final int charWidth;

    public static int introStep;
    public static int sessionStarted;

    public static int showNoSave;
    public static int pendingAction2;
    public static boolean showNoArchive;


    public int spriteCount;






    public int introTimer;
	int lastX;

    
    public Image firstLogoImage;
    public Image secondLogoImage;


    
	@Override
	public final void paint(Graphics g) {
		if (!this.loading) {
			this.blinkFrame++;
			// The single & evaluates both sides, so tapTicks advances on every non-intro frame
			// even while firstTapKey is 0.
			if ((this.firstTapKey != 0) & (this.tapTicks++ >= 4)) {
				resetDoubleTap();
			}
		}
		// introStep 1 is consumed here once. That frame only loads the level and draws nothing
		// else.
		if (introStep == 1) {
			introStep = 0;
			sessionStarted = 1;
			loadLevel(2, 2, false);
		} else {
			// screen shake
			if (this.shakeCycles != 0) {
				byte offsetX = 0;
				byte offsetY = 0;
				// shakeIndex indexes the selected table and must stay below its length. Cases 4
				// and 5 use two-entry tables, so shakeIndex must be 0 or 1 when shakeType
				// switches to them.
				byte[] shakeTable = {-4, 4, -2, 2, -1, 1};
				switch (this.shakeType) {
					case 1:
						offsetX = shakeTable[this.shakeIndex];
						break;
	
					case 2:
						shakeTable = new byte[]{-4, 4, -2, 2, -1, 1};
						offsetY = shakeTable[this.shakeIndex];
						break;
						
					case 3:
						shakeTable = new byte [] {1, -1, -1, 0, 0, 0};
						offsetX = shakeTable[this.shakeIndex];
						offsetY = shakeTable[this.shakeIndex];
						break;
	
					case 4:
						shakeTable = new byte[]{1, -1};
						// Cases 4 and 5 store the offset in fields for other drawing code instead
						// of translating the whole frame.
						this.shakeOffsetX = shakeTable[this.shakeIndex];
						break;
	
					case 5:
						shakeTable = new byte[]{1, 0};
						this.shakeOffsetY = shakeTable[this.shakeIndex];
						break;
				}
				g.translate(offsetX, offsetY);
				// The counter wraps after the last entry is used. For a six-entry table it reads
				// indices 0..5, and at 5 the test 5 > 4 resets it to 0.
				if (this.shakeIndex++ > shakeTable.length - 2) {
					this.shakeIndex = 0;
					// An shakeCycles of -1 repeats the shake endlessly. A positive value counts
					// remaining cycles, and shakeDone becomes true only when the count reaches
					// 0.
					if (this.shakeCycles == -1) {
						this.shakeDone = false;
					} else {
						this.shakeCycles--;
						this.shakeDone = false;
						if (this.shakeCycles == 0) {
							this.shakeCycles = 0;
							this.shakeDone = true;
						}
					}
				}
			}
			g.setFont(font);
			// trial time limit
			if (!hasPendingMessage && this.startTime != 0L && System.currentTimeMillis() - this.startTime >= this.timeLimit) {
				// The expiry fires once because startTime is zeroed. Unless exitMode is 1, the
				// frame also stops here after asking for activation.
				if (exitMode != 1) {
					MeteoroidActivity.instance.requestActivation();
					this.startTime = 0L;
					return;
				} else {
					this.startTime = 0L;
				}
			}
			
			if (savedSlot1 == 1) {
				hasData = true;
			}
			// Purchase results are applied on the paint thread, saved, then cleared, so each one
			// takes effect exactly once. Unknown codes still save and clear.
			if (pendingAction2 != 0) {
				switch (pendingAction2) {
					case 1:
						hasData = true;
						savedSlot1 = 1;
						break;
					case 2:
						bonusPoints += 5;
						break;
					case 3:
						bonusLives += 3;
						break;
					case 4:
						// All five entries at 1 is the test used below for battle mode being open.
						hitCounts[0] = 1;
						hitCounts[1] = 1;
						hitCounts[2] = 1;
						hitCounts[3] = 1;
						hitCounts[4] = 1;
						break;
					case 5:
						autoSaveBought = 1;
						// Case 5 writes its own save data before the shared progress save.
						saveData();
						break;
				}
				saveProgress();
				pendingAction2 = 0;
			}
			switch (this.gameMode) {
				case 0:
					drawFade(g);
					break;
				
				case 1:
					drawVolumeScreen(g);
					break;
				
				case 2:
					fillScreen(g, BLACK_COLOR);
					
					battleRole = 0;
					
					g.drawImage(bgImage, 0, 0, 0);
					
					g.drawImage(helpButton, 10, 170, 0);
					
					g.drawImage(musicOffButton, 10, 234, 0);
					if (activeView == 1) {
						g.drawImage(musicOnButton, 10, 234, 0);
					}
					
					// Start button: centred horizontally, 2 px above the bottom edge.
					g.drawImage(startButton, (SCREEN_WIDTH - startButton.getWidth()) / 2, SCREEN_HEIGHT - startButton.getHeight() - 2, 0);
					
					g.drawImage(continueButton, 327, 247, 0);
					
					// While a pending message is shown, the promo, battle and corner buttons are
					// hidden; the start and archive branches also skip their extra steps.
					if (!hasPendingMessage) {
						g.drawImage(promoBanner, 395, 195, 0);
						g.drawImage(battleButton, 80, 247, 0);
						g.drawImage(buttonImages[6], SCREEN_WIDTH - buttonImages[6].getWidth() - 2, 2, 0);
					}

					if (hasPendingMessage) {
						g.drawImage(this.imgDemo, 0, 0, 0);
					}
					
					// An open notice takes the whole screen as its hot spot. Any tap only
					// dismisses it, and no button below is tested that frame.
					if (showNoSave == 1){
						if (pointInRect(pointerX, pointerY, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT)) {
							showNoSave = 0;
							pointerX = -1;
							pointerY = -1;
							return;
						}
					} else if (showNoArchive) {
						if (pointInRect(pointerX, pointerY, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT)) {
							showNoArchive = false;
							pointerX = -1;
							pointerY = -1;
						}
					} else if (!showNoArchive) {
						if (pointInRect(pointerX, pointerY, (SCREEN_WIDTH - startButton.getWidth()) / 2, SCREEN_HEIGHT - startButton.getHeight(), startButton.getWidth(), startButton.getHeight())) {
							if (!hasPendingMessage) {
								if (sessionStarted == 1 && exitMode != 1) {
									MeteoroidActivity.instance.requestActivation();
									pointerX = -1;
									pointerY = -1;
									return;
								}
								// lastX is a one-shot flag, so the trial clock starts on the first
								// start press only.
								if (lastX == 0) {
									lastX = 1;
									this.startTime = System.currentTimeMillis();
								}
							}
							loadLevel(22, 22, false);
							// -1,-1 lies outside every hit rectangle used here, which marks the
							// tap as consumed so it cannot fire again next frame.
							pointerX = -1;
							pointerY = -1;
						} else if (pointInRect(pointerX, pointerY, 327, 247, continueButton.getWidth(), continueButton.getHeight())) {
							if (hasSaveData()) {
								loadLevel(4, 3, false);
							} else {
								showNoArchive = true;
							}
							pointerX = -1;
							pointerY = -1;
						} else if (pointInRect(pointerX, pointerY, 10, 170, 44, 44)) {
							this.lastMode = 2;
							loadLevel(7, 7, true);
							pointerX = -1;
							pointerY = -1;
						} else if (pointInRect(pointerX, pointerY, 20, 234, 44, 44)) {
							// musicOn holds the music on/off state. activeView mirrors it for
							// drawing the toggle image.
							if (musicOn == 0) {
								this.activeView = 1;
								playMusic(1);
								musicOn = 1;
							} else {
								this.activeView = 0;
								stopMusic();
								prepareBgm(1);
								musicOn = 0;
							}
							pointerX = -1;
							pointerY = -1;
						} else if (pointInRect(pointerX, pointerY, 395, 195, promoBanner.getWidth(), promoBanner.getHeight())) {
							if (!hasPendingMessage) {
								try {
									GameMidlet.instance.platformRequest("http://wapgame.189.cn/hd/yx?CAF=YOUR_CAF_ID");
								} catch (Exception e) {
								}
								pointerX = -1;
								pointerY = -1;
							}
						} else if (pointInRect(pointerX, pointerY, 80, 247, promoBanner.getWidth(), promoBanner.getHeight())) {
							if (!hasPendingMessage) {
								// Battle mode opens only when all five hitCounts entries are 1.
								// Otherwise the shop opens with item 3 preselected, and cursor 2
								// is the mode it returns to.
								if (hitCounts[0] == 1 &&
										hitCounts[1] == 1 &&
										hitCounts[2] == 1 &&
										hitCounts[3] == 1 &&
										hitCounts[4] == 1) {
									this.gameMode = 150;
									pointerX = -1;
									pointerY = -1;
								}else {
									// cursor holds the mode the shop (152) returns to when its
									// exit corner is tapped.
									this.cursor = 2;
									this.gameMode = 152;
									this.nextState = 3;
								} 
							}
						} else if (pointInRect(pointerX, pointerY, 400, 0, 80, 80)) {
							this.cursor = 2;
							this.gameMode = 152;
						}
					} 
					if (showNoArchive) {
						g.setColor(0xffffff);
						// Box sized for nine characters plus a 5 px margin, centred on 240,160.
						// With charWidth 16 it starts at x 163 and is 154 px wide. The height fits
						// two lines.
						g.fillRect(240 - charWidth * 9 / 2 - 5, 160 - (lineHeight >> 1) - 5, charWidth * 9 + 10, lineHeight * 2 + 12);
						g.setColor(0xff0000);
						g.drawRect(240 - charWidth * 9 / 2 - 5, 160 - (lineHeight >> 1) - 5, charWidth * 9 + 10, lineHeight * 2 + 12);
						g.drawString("无存档，", 240 - charWidth * 4 / 2, 160 - (lineHeight >> 1) - 2, 0);
						g.drawString("请选择开始进入游戏", 240 - charWidth * 9 / 2, 160 - (lineHeight >> 1) + 2 + lineHeight, 0);
					}
					if (showNoSave == 1) {
						g.setColor(0xffffff);
						g.fillRect(240 - charWidth * 9 / 2 - 5, 160 - (lineHeight >> 1) - 5, charWidth * 9 + 10, lineHeight * 2 + 12);
						g.setColor(0xff0000);
						g.drawRect(240 - charWidth * 9 / 2 - 5, 160 - (lineHeight >> 1) - 5, charWidth * 9 + 10, lineHeight * 2 + 12);
						g.drawString("激活游戏后", 240, 160 - (lineHeight >> 1) - 2, Graphics.TOP | Graphics.HCENTER);
						g.drawString("可进入boss模式", 240, 160 - (lineHeight >> 1) + 2 + lineHeight, Graphics.TOP | Graphics.HCENTER);
					}
					break;
					
				case 3:
				case 17:
					paintSprites(g);
					break;
					
				case 5:
					drawSoundScreen(g);
					break;
					
				case 6:
					g.setFont(font);
					fillScreen(g, 1464650);
					setState(2);
					break;
					
				case 7:
				case 8:
					g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
					helpMenu.paint(g);

					// The top-left 60x60 corner or keyCode 7 leaves help. The text arrays are
					// released and the screen returns to lastMode.
					if ((pointInRect(pointerX, pointerY, 0, 0, 60, 60)) || (intsEqual(keyCode, 7))) {
						helpLines = null;
						descLines = null;
						creditsScroll = 0;
						setState(lastMode);
						pointerX = -1;
						pointerY = -1;
						break;
					}
					// Any other tap goes to the menu and is then consumed.
					if (pointInRect(pointerX, pointerY, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT)) {
						helpMenu.onPress(pointerX, pointerY);
						pointerX = -1;
						pointerY = -1;
					}
					break;
					
				case 9:
					drawStageTitle(g);
					break;
					
				case 10:
					fillScreen(g, BLACK_COLOR);
			
					g.drawImage(getImage(42), 0, 0, 0);
					
					// Every hot spot on this panel is an offset from the centred panel's top-left
					// corner.
					g.drawImage(panelImage, (SCREEN_WIDTH - panelImage.getWidth()) / 2, (SCREEN_HEIGHT - panelImage.getHeight()) / 2, 0);
					
					g.drawImage(helpButton, (SCREEN_WIDTH - panelImage.getWidth()) / 2 + 248, (SCREEN_HEIGHT - panelImage.getHeight()) / 2 + 72, 0);
					
					g.drawImage(musicOffButton, (SCREEN_WIDTH - panelImage.getWidth()) / 2 + 248, (SCREEN_HEIGHT - panelImage.getHeight()) / 2 + 135, 0);
					if (activeView == 1) {
						g.drawImage(musicOnButton, (SCREEN_WIDTH - panelImage.getWidth()) / 2 + 248, (SCREEN_HEIGHT - panelImage.getHeight()) / 2 + 135, 0);
					}
	
					// Resuming clears cached objects, then reloads only the resource set for the
					// current mode, boss or normal.
					if ((pointInRect(pointerX, pointerY, (SCREEN_WIDTH - panelImage.getWidth()) / 2 + 60, (SCREEN_HEIGHT - panelImage.getHeight()) / 2 + 95, 60, 60)) || (intsEqual(keyCode, 7))) {
						this.menuPage = 0;
						this.gameMode = 3;
						clearCachedObjects();
						if (maleHero){
							loadResource(50);
							loadResource(51);
							loadResource(14);
						} else {
							loadResource(5);
							loadResource(6);
						}
						pointerX = -1;
						pointerY = -1;
					} else if (pointInRect(pointerX, pointerY, (SCREEN_WIDTH - panelImage.getWidth()) / 2 + 150, (SCREEN_HEIGHT - panelImage.getHeight()) / 2 + 95, 60, 60)) {
						this.gameMode = 15;
					} else if (pointInRect(pointerX, pointerY, (SCREEN_WIDTH - panelImage.getWidth()) / 2 + 248, (SCREEN_HEIGHT - panelImage.getHeight()) / 2 + 135, helpButton.getWidth(), helpButton.getHeight())) {
						if (musicOn == 0) {
							this.activeView = 1;
							playMusic(getAreaTrack());
							musicOn = 1;
						} else {
							this.activeView = 0;
							stopMusic();
							prepareBgm(getAreaTrack());
							musicOn = 0;
						}
						pointerX = -1;
						pointerY = -1;
					} else if (pointInRect(pointerX, pointerY, (SCREEN_WIDTH - panelImage.getWidth()) / 2 + 248, (SCREEN_HEIGHT - panelImage.getHeight()) / 2 + 72, helpButton.getWidth(), helpButton.getHeight())) {
						// menuPage 2 and lastMode 10 make help return to this panel.
						this.menuPage = 2;
						this.lastMode = 10;
						loadLevel(7, 7, true);
						pointerX = -1;
						pointerY = -1;
					}
					
					break;
					
				case 11:
					drawScene(g);
					drawOutlinedText(g, "触摸屏幕跳过", 0, 0, 0, 16577286, 0);
					if (pointInRect(pointerX, pointerY, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT)) {
						clearCache();
						loadLevel(2, 2, false);
						pointerX = -1;
						pointerY = -1;
					}
					break;
					
				case 12:
					if (!hasPendingMessage) {
						// introTimer is capped at 50. Frames 0-19 show the first logo, 20-39 the
						// second, and from 40 on the splash (mode 11) takes over.
						if (introTimer < 50) {
							introTimer++;
						}
						if (introTimer < 20) {
							g.setColor(0xffffff);
							g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
							g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
							g.drawImage(firstLogoImage, 240, (SCREEN_HEIGHT - firstLogoImage.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
						} else if (introTimer < 40 && introTimer >= 20) {
							g.setColor(0xffffff);
							g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
							g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
							g.drawImage(secondLogoImage, 240, (SCREEN_HEIGHT - secondLogoImage.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
						}
						if (introTimer >= 40) {
							this.gameMode = 11;
						}
						break;
					}
					// With a pending message the logos are skipped and the splash shows at once.
					this.gameMode = 11;
					break;
					
				case 13:
					fillScreen(g, BLACK_COLOR);
					g.setFont(font);
					g.setColor(0xffffff);
					// The clip keeps scrolling text out of the bottom 23 px strip where the corner
					// buttons draw.
					g.setClip(0, 0, SCREEN_WIDTH, 297);
					
					for (int i = 0; i < creditLines.length; i++) {
						g.drawString(creditLines[i], 240, lineHeight * i + SCREEN_HEIGHT + creditsScroll - 20, Graphics.TOP | Graphics.HCENTER);
					}
					
					// The credits move up 1 px per frame. The up and down keys add 5 px either
					// way.
					creditsScroll--;
					g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
					drawCorners(g, 1, getImage(1));
					if (intsEqual(this.action, 6)){
						loadLevel(2, 2, true);
						creditsScroll = 0;
					} else 
					if (intsEqual(this.action, 2) || intsEqual(this.action, 56)) {
						creditsScroll -= 5;
					} else if (intsEqual(this.action, 1) || intsEqual(this.action, 50)) {
						creditsScroll += 5;
					}
					// Ends once the whole list has left the top. With 10 lines of 20 px, that is
					// when creditsScroll passes -520.
					if (creditsScroll < -((lineHeight * creditLines.length) + SCREEN_HEIGHT)) {
						loadLevel(2, 2, true);
					}
					break;
					
				case 15:
					drawLoadPrompt(g);
					break;
					
				case 16:
					drawExitConfirm(g);
					break;
					
				case 18:
					drawGameOver(g);
					break;
					
				case 19:
					loadLevel(2, 2, false);
					break;
				
				case 20:
					drawSaveProgress(g);
					break;
					
				case 21:
					this.tutorialPhase = -1;
					scrollX2 = 0;
					scrollY = 0;
					drawLoadingScreen(g);
					break;
					
				case 22:
					drawRoleIntro(g);
					break;
					
				case 28:
					drawExitScreen(g);
					break;
					
				case 150://角色选择
					g.drawImage(roleBackground, 0, 0, 0);
					g.drawImage(heroIcons[3], 3 , 72, 0);
					 
					 // animFrame runs 1..5: frames 1-2 draw one highlight, 3-4 the other, and 5
					 // draws none and restarts.
					 animFrame++;
					 if (animFrame == 1 || animFrame == 2) {
						 g.drawImage(roleHighlight, rolePositions[selectedRole][0], rolePositions[selectedRole][1], 0);
					 }
					 if (animFrame == 3 || animFrame == 4) {
						 g.drawImage(roleHighlightAlt, rolePositions[selectedRole][0], rolePositions[selectedRole][1], 0);
					 }
					 if (animFrame == 5) {
						 animFrame = 0;
					 }
					
					 // A hitCounts entry of 0 marks a locked role, drawn with an overlay.
					 if (hitCounts[0] == 0) {
						 g.drawImage(battleImages[9], rolePositions[0][0]+3, rolePositions[0][1]+3, 0);
					 }
					 if (hitCounts[1] == 0) {
						 g.drawImage(battleImages[8], rolePositions[1][0]+3, rolePositions[1][1]+3, 0);
					 }
					 if (hitCounts[2] == 0) {
						 g.drawImage(battleImages[6], rolePositions[2][0]+3, rolePositions[2][1]+3, 0);
					 }
					 if (hitCounts[3] == 0) {
						 g.drawImage(battleImages[7], rolePositions[3][0]+3, rolePositions[3][1]+3, 0);
					 }
					 if (hitCounts[4] == 0) {
						 g.drawImage(battleImages[5], rolePositions[4][0]+3, rolePositions[4][1]+3, 0);
					 }
					 switch (selectedRole) {
					 case 0:
						 g.drawImage(heroIcons[7], 308, 10, 0);
						 break;

					 case 1:
						 g.drawImage(heroIcons[4], 336, 99, 0);
						 break;

					 case 2:
						 g.drawImage(heroIcons[6], 310 , 83 , 0);
						 break;

					 case 3:
						 g.drawImage(heroIcons[0], 299, 71, 0);
						 break;

					 case 4:
						 g.drawImage(heroIcons[1], 303, 65, 0);
						 break;

					 default:
						 break;
					 }

					 battleRole = 0;
					 // While the dialog is open, role taps are ignored and only its two corner
					 // buttons react.
					 if (isRoleDialogOpen) { 
						 FrameBuffer.drawFrame(g,FrameBuffer.argb);
						 g.drawImage(battleImages[0], (SCREEN_WIDTH-battleImages[0].getWidth())/2, (SCREEN_HEIGHT-battleImages[0].getHeight())/2, 0);
						 g.drawImage(battleImages[3], 0, SCREEN_HEIGHT-battleImages[3].getHeight(), 0);
						 g.drawImage(battleImages[4], SCREEN_WIDTH-battleImages[4].getWidth(), SCREEN_HEIGHT-battleImages[4].getHeight(), 0); 
						 if (pointInRect(pointerX, pointerY, 0, SCREEN_HEIGHT-battleImages[3].getHeight(), battleImages[3].getWidth(), battleImages[3].getHeight())){
							 // The shop opens on the role page (confirmed) at this role, and
							 // cursor brings it back to role select.
							 cursor = this.gameMode;
							 this.gameMode = 152;//购买对话框
							 this.confirmed = true;
							 this.nextState = 3;//游戏对战
							 this.pageCount = selectedRole;
							 isRoleDialogOpen = false;
							 pointerX = -1;
							 pointerY = -1;
						 } else if (pointInRect(pointerX, pointerY, SCREEN_WIDTH-battleImages[4].getWidth(), SCREEN_HEIGHT-battleImages[4].getHeight(), battleImages[4].getWidth(), battleImages[4].getHeight()))	{
							 pointerX = -1;
							 pointerY = -1;
							 isRoleDialogOpen = false;
						 }
					 } else if (!isRoleDialogOpen) {
						 // The unlock test reads the role highlighted before this tap. A first tap
						 // only moves the highlight. A second tap on the same role enters the game
						 // if unlocked, or opens the unlock dialog if locked.
						 if (pointInRect(pointerX, pointerY, rolePositions[0][0], rolePositions[0][1], 50, 50)) {
							 if (hitCounts[selectedRole] == 1) {
								 battleRole = 1;
								 if (selectedRole == 0){
									 loadLevel(4, 3, false);
								 }
								 selectedRole = 0;
							 }else {
								 if (selectedRole == 0) {
									 isRoleDialogOpen = true;
								 }
								 selectedRole = 0;
							 }
							 pointerX = -1;
							 pointerY = -1;
						 }else if (pointInRect(pointerX, pointerY, rolePositions[1][0], rolePositions[1][1], 50, 50)) {
							 if (hitCounts[selectedRole] == 1) {
								 battleRole = 2;
								 if (selectedRole == 1) {
									 loadLevel(4, 3, false);
								 }
								 selectedRole = 1;
							 }else {
								 if (selectedRole == 1) {
									 isRoleDialogOpen = true;
								 }	
								 selectedRole = 1;
							 }	
							 pointerX = -1;
							 pointerY = -1;
						 }else if (pointInRect(pointerX, pointerY, rolePositions[2][0], rolePositions[2][1], 50, 50)) {
							 if (hitCounts[selectedRole] == 1) {
								 battleRole = 3;
								 if (selectedRole == 2) {
									 loadLevel(4, 3, false);
								 } 
								 selectedRole = 2;
							 }else {
								 if (selectedRole == 2) {
									 isRoleDialogOpen = true;
								 }	
								 selectedRole = 2;
							 }	
							 pointerX = -1;
							 pointerY = -1;
						 }else if (pointInRect(pointerX, pointerY, rolePositions[3][0], rolePositions[3][1], 50, 50)) {
							 if (hitCounts[selectedRole] == 1) {
								 battleRole = 4;
								 if (selectedRole == 3) {
									 loadLevel(4, 3, false);
								 }
								 selectedRole = 3;
							 }else {
								 if (selectedRole == 3) {
									 isRoleDialogOpen = true;
								 }	
								 selectedRole = 3;
							 }	
							 pointerX = -1;
							 pointerY = -1;
						 }else if (pointInRect(pointerX, pointerY, rolePositions[4][0], rolePositions[4][1], 50, 50)) {
							 if (hitCounts[selectedRole] == 1) {
								 battleRole = 5;
								 if (selectedRole == 4) {
									 loadLevel(4, 3, false);
								 }
								 selectedRole = 4;
							 }else {
								 if (selectedRole == 4) {
									 isRoleDialogOpen = true;
								 }	
								 selectedRole = 4;
							 }	
							 pointerX = -1;
							 pointerY = -1;
						 }else if (pointInRect(pointerX, pointerY, 250, 260, 70, 30)||(intsEqual(this.keyCode, 7))){
							 this.setState(2);//返回主菜单
							 pointerX = -1;
							 pointerY = -1;
						 }else if (pointInRect(pointerX, pointerY, 180, 260, 70, 30)) {
							 if (hitCounts[selectedRole] == 1) {
								 loadLevel(4, 3, false);
								 // battleRole is the role index plus one, so role 0 plays chapter
								 // 1.
								 battleRole = selectedRole + 1;
							 }else {
								 isRoleDialogOpen = true;
							 }
							 pointerX = -1;
							 pointerY = -1;
						 }	
					  }
					break;
					
				case 151:
					g.setColor(1);
					g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
					g.drawImage(battleImages[2], (SCREEN_WIDTH-battleImages[2].getWidth())/2, (SCREEN_HEIGHT-battleImages[2].getHeight())/2, 0);
					g.drawImage(battleImages[3], 0, SCREEN_HEIGHT-battleImages[3].getHeight(), 0);				 
					// The bottom-left corner returns to role select with the first role
					// highlighted and no chapter chosen.
					if (pointInRect(pointerX, pointerY, 0, 260, 60, 60)){
						this.gameMode = 150;
						this.battleRole = 0;
						this.selectedRole = 0;
						pointerX = -1;
						pointerY = -1;
					}				
					break;
					 
				case 152://购买对话框
					g.drawImage(buttonImages[3], 0, 0, 0);
					// confirmed picks the role page; otherwise the item page shows. Each branch
					// ends with its own break, without which control would fall into case 153.
					if (this.confirmed) {
						g.drawImage(buttonImages[2], (SCREEN_WIDTH-buttonImages[2].getWidth())/2, (SCREEN_HEIGHT-buttonImages[2].getHeight())/2, 0);
						
						this.animFrame++;
						if (this.animFrame == 1 || this.animFrame == 2) {
							g.drawImage(buttonImages[0], enemyPoints[this.pageCount][0], enemyPoints[this.pageCount][1], 0);
						}
						if (this.animFrame == 5) {
							this.animFrame = 0;
						}
						switch (this.pageCount){
						case 0:

							if(this.showHelp){
								drawOutlinedText(g,"已 购 买",240,272,0,-1,Graphics.TOP | Graphics.HCENTER);
							} 

							break;

						case 1:
							
							if(this.showHelp){
								drawOutlinedText(g,"已 购 买",240,272,0,-1,Graphics.TOP | Graphics.HCENTER);
							} 
							break;

						case 2:
							
							if(this.showHelp){
								drawOutlinedText(g,"已 购 买",240,272,0,-1,Graphics.TOP | Graphics.HCENTER);
							} 
							break;

						case 3:
							 
							if(this.showHelp){
								drawOutlinedText(g,"已 购 买",240,272,0,-1,Graphics.TOP | Graphics.HCENTER);
							} 
							break;

						case 4:
							
							if(this.showHelp){
								drawOutlinedText(g,"已 购 买",240,272,0,-1,Graphics.TOP | Graphics.HCENTER);
							} 

							break;

						default:
							break;
						}
						// Two-tap buying: the first tap selects a slot. A second tap on the
						// selected slot starts the purchase if it is still locked, or shows the
						// bought label if it is already unlocked.
						if (pointInRect(pointerX, pointerY, enemyPoints[0][0], enemyPoints[0][1], 42, 42)) {
							this.showHelp = false;
							if (this.pageCount == 0 && hitCounts[0] != 1) {
								MeteoroidActivity.instance.purchaseBattleMode();
							} else if (hitCounts[0] == 1) {
								this.showHelp = true;
							}
							this.pageCount = 0;	
							pointerX = -1;
							pointerY = -1;
						}else if (pointInRect(pointerX, pointerY, enemyPoints[1][0], enemyPoints[1][1], 42, 42)) {
							this.showHelp = false;
							if (this.pageCount == 1 && hitCounts[1] != 1) {
								MeteoroidActivity.instance.purchaseBattleMode();
							} else if (hitCounts[1] == 1) {
								this.showHelp = true;
							}
							this.pageCount = 1;
							pointerX = -1;
							pointerY = -1;
						}else if (pointInRect(pointerX, pointerY, enemyPoints[2][0], enemyPoints[2][1], 42, 42)) {
							this.showHelp = false;
							if (this.pageCount == 2 && hitCounts[2] != 1) {
								MeteoroidActivity.instance.purchaseBattleMode();
							} else if (hitCounts[2] == 1) {
								this.showHelp = true;
							}
							this.pageCount = 2;
							pointerX = -1;
							pointerY = -1;
						}else if (pointInRect(pointerX, pointerY, enemyPoints[3][0], enemyPoints[3][1], 42, 42)) {
							this.showHelp = false;
							if (this.pageCount == 3 && hitCounts[3] != 1) {
								MeteoroidActivity.instance.purchaseBattleMode();
							} else if (hitCounts[3] == 1) {
								this.showHelp = true;
							}
							this.pageCount = 3;
							pointerX = -1;
							pointerY = -1;
						}else if (pointInRect(pointerX, pointerY, enemyPoints[4][0], enemyPoints[4][1], 42, 42)) {
							this.showHelp = false;
							if (this.pageCount == 4 && hitCounts[4] != 1) {
								MeteoroidActivity.instance.purchaseBattleMode();
							} else if (hitCounts[4] == 1) {
								this.showHelp = true;
							}
							this.pageCount = 4;
							pointerX = -1;
							pointerY = -1;
						}else if (pointInRect(pointerX, pointerY,400, 240, 80, 80)){
							this.showHelp = false;
							this.confirmed = false;
							pointerX = -1;
							pointerY = -1;
						}							
						break;
					}else {
						if (!this.confirmed){
							this.animFrame++;
							if (this.animFrame == 1 || this.animFrame == 2){	
								g.drawImage(buttonImages[1], bossPoints[this.nextState][0], bossPoints[this.nextState][1], 0);
							}
							if (this.animFrame == 5) {
								this.animFrame = 0;
							}
							
							switch (this.nextState) {
							
							case 0:
								if (savedSlot1 == 1) {
									drawOutlinedText(g,"已开启",240,272,0,-1,Graphics.TOP | Graphics.HCENTER);
								} else {
									drawOutlinedText(g,"开启女性角色",240,272,0,-1,Graphics.TOP | Graphics.HCENTER);
								}
								break;
							case 1:
								drawOutlinedText(g,"购买怒气",240,267,0,-1,Graphics.TOP | Graphics.HCENTER);
								drawOutlinedText(g,"点击怒气图标瞬间怒气全满",240,287,0,-1,Graphics.TOP | Graphics.HCENTER);
								break;
							case 2:
								drawOutlinedText(g,"购买复活",240,267,0,-1,Graphics.TOP | Graphics.HCENTER);
								drawOutlinedText(g,"当角色死亡后自动生命加满",240,287,0,-1,Graphics.TOP | Graphics.HCENTER);
								break;
							case 3:
								if (hitCounts[0] == 1 &&
										hitCounts[1] == 1 &&
										hitCounts[2] == 1 &&
										hitCounts[3] == 1 &&
										hitCounts[4] == 1) {
									drawOutlinedText(g,"已开启",240,272,0,-1,Graphics.TOP | Graphics.HCENTER);
								}else {
									drawOutlinedText(g,"开启对战模式",240,272,0,-1,Graphics.TOP | Graphics.HCENTER);
								} 
								break;
							case 4:
								if (autoSaveBought == 1) {
									drawOutlinedText(g,"已购买",240,272,0,-1,Graphics.TOP | Graphics.HCENTER);
								} else {
									drawOutlinedText(g,"自动存档",240,272,0,-1,Graphics.TOP | Graphics.HCENTER);
								}
								break;
							}
						// Item slots follow the same two-tap rule. Rage and revive can be bought
						// again, while the female role, battle mode and auto-save are offered only
						// until owned.
						if (pointInRect(pointerX, pointerY,bossPoints[0][0], bossPoints[0][1], 67, 92)) {
								if (this.nextState == 0 && savedSlot1 != 1) {
									MeteoroidActivity.instance.purchaseFemaleRole();
								}
								this.nextState = 0;
								this.animFrame = 0;
								pointerX = -1;
								pointerY = -1;
							}else if (pointInRect(pointerX, pointerY, bossPoints[1][0], bossPoints[1][1], 67, 92)) {
								if (this.nextState == 1) {
									MeteoroidActivity.instance.purchaseRage();
								}
								this.nextState = 1;
								this.animFrame = 0;
								pointerX = -1;
								pointerY = -1;
							}else if (pointInRect(pointerX, pointerY, bossPoints[2][0], bossPoints[2][1], 67, 92)){
								if (this.nextState == 2) {
									MeteoroidActivity.instance.purchaseRevive();
								}
								this.nextState = 2;
								this.animFrame = 0;
								pointerX = -1;
								pointerY = -1;
							}else if (pointInRect(pointerX, pointerY, bossPoints[3][0], bossPoints[3][1], 67, 92)){
								if (this.nextState == 3) {
									if (hitCounts[0] != 1 ||
									hitCounts[1] != 1 ||
									hitCounts[2] != 1 ||
									hitCounts[3] != 1 ||
									hitCounts[4] != 1) {
									MeteoroidActivity.instance.purchaseBattleMode();
									}
								}
								this.nextState = 3;
								this.animFrame = 0;
								pointerX = -1;
								pointerY = -1;
							}else if (pointInRect(pointerX, pointerY, bossPoints[4][0], bossPoints[4][1], 67, 92)) {
								if (this.nextState == 4) {
									if (autoSaveBought != 1) {
										MeteoroidActivity.instance.purchaseAutoSave();
									}
								}
								this.nextState = 4;
								this.animFrame = 0;
								pointerX = -1;
								pointerY = -1;
						} 	
							// Tested after the slot checks, so a tap consumed by a slot never
							// reaches it. Leaving restores the stored mode and resets the item
							// selection.
							if (pointInRect(pointerX, pointerY,400, 240, 80, 80)){
								this.gameMode = this.cursor;
								this.nextState = 0;
								pointerX = -1;
								pointerY = -1;
						}	
					}
						break;
					}	
					
					case 153://选择对话框
						g.setFont(font);		
						g.setColor(BLACK_COLOR);
						g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
						g.drawImage(getImage(42), 0, 0, 0);
						g.drawImage(getImage(136), 240, 40, Graphics.TOP | Graphics.HCENTER);
						g.setColor(0x1CEEF3);
						 drawIntro(g); 
						 drawLoadScreen(g);
						 g.drawImage(getImage(134), 5, 227, Graphics.BOTTOM | Graphics.LEFT);
						 g.drawImage(getImage(135), 475, 227, Graphics.BOTTOM | Graphics.RIGHT);
						 g.setClip(0, 240, SCREEN_WIDTH, 40);
						 g.drawImage(getImage(4), 0, 340, Graphics.BOTTOM | Graphics.LEFT);
						 g.setClip(0, 280, SCREEN_WIDTH, 40);
						 g.drawImage(getImage(4), 0, SCREEN_HEIGHT, Graphics.BOTTOM | Graphics.LEFT);
						 g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
						 // menuPage 0 shows the description. menuPage 1 first shows the message
						 // box for messageDuration frames, then the help text.
						 if (this.menuPage == 0) {
							 textOffset = 50;
								for (int i=0;i<descLines.length;i++) {
									drawShadowText(g,descLines[i],lineHeight*(i+2)+267+4-textOffset-10);
								}
						}else if (this.menuPage == 1) {
							textOffset = 50;
							if(messageTimer++ < messageDuration){
								drawMessageBox(g);
							}else {
							for (int i=0;i<helpLines.length;i++) {
								drawShadowText(g,helpLines[i],lineHeight*(i+2)+267+4-textOffset-10);
							}
							}
						 }
						 // Cancel opens the shop with mode 22 as its return point. Key 7 or the
						 // menu button goes straight to 22.
						 if ((isConfirmKey(this.action)) || (hitBackButton())) {
							 this.cursor = 22;
							 this.gameMode = 152;//购买对话框
							 pointerX = -1;
							 pointerY = -1;
						 } else if ((intsEqual(this.action, 7)) || (hitMenuButton()) ) {
							this.gameMode = 22;
							 pointerX = -1;
							 pointerY = -1;
						 } 
						 
						 g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
						 FrameBuffer.drawFrame(g, FrameBuffer.argb);
						 drawOutlinedText(g,"是否开启该角色",240,130,0,-1,Graphics.TOP | Graphics.HCENTER);
						 g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
						 drawCorners(g, 12, getImage(1));
						 break;						 
					}
			// Only in mode 3 do action codes 53 and 5 survive to the next frame, so they keep
			// acting while held. Every other action is cleared after one frame, so a single key
			// press acts once.
			if ((this.gameMode != 3) || ((this.action != KEY_NUM5) && (this.action != 5)))
				this.action = 0;
			this.frameKey = 0;
		}
	}

    public boolean pressed = false;
    public int dialogIndex;
    public boolean finished;

    @Override
    protected final void pointerDragged(final int x, final int y) {
        if (this.gameMode == 7) {
            helpMenu.dragTo(y);
        } else if (this.gameMode == 17 || this.gameMode == 3) {
            if (this.busy) {
                return;
            }
            // While choiceList is open and choiceActive is 1, drags are ignored.
            if (this.choiceList != null && this.choiceActive == 1) {
                return;
            }
            if (this.player != null && this.gameMode == 3) {
                if (!this.locked) {
                    // In mode 3, an unlocked drag is handled as a fresh press at the new point.
                    this.onPointerPressed(x, y);
                    return;
                }
            }
        }
    }

    @Override
    public final void pointerPressed(final int x, final int y) {
        if (this.gameMode != 17 && this.gameMode != 3) {
            this.pressed = true;
            this.pointerX = x;
            this.pointerY = y;
            return;
        }
        this.pressed = true;
        this.pointerX = x;
        this.pointerY = y;
        if (this.busy) {
            final int previousAction = this.action;
            boolean finished;
            if (this.dialogBox == null) {
                finished = true;
            }
            else if (this.isHoverAt(0, SCREEN_HEIGHT)) {
                // Parks pointerX at -100, the same value pointerReleased uses when no pointer is
                // down.
                this.pointerX = -100;
                int extraPage;
                // Pages are size / itemsPerPage, plus one for a partial page. For example, 7 items
                // at 3 per page make 2 + 1 = 3 pages, so pageIndex 2 is the last. An itemsPerPage
                // of zero throws ArithmeticException here.
                if (this.dialogBox.size() % this.itemsPerPage == 0) {
                    extraPage = 0;
                }
                else {
                    extraPage = 1;
                }
                // On the last page the tap closes the dialog and frees resources 35, 32 and 92.
                // Otherwise it advances one page and leaves the dialog open.
                if (this.pageIndex + 1 >= this.dialogBox.size() / this.itemsPerPage + extraPage) {
                    this.clearInput();
                    this.dialogBox = null;
                    this.busy = false;
                    this.resumeScript();
                    if (!this.busy) {
                        this.releaseResource(35);
                        this.releaseResource(32);
                        this.releaseResource(92);
                    }
                    finished = true;
                }
                else {
                    ++this.pageIndex;
                    this.clearInput();
                    finished = false;
                }
            }
            else {
                finished = false;
            }
            // True when no dialog was open or the dialog was just closed. False when it turned a
            // page or the tap fell outside isHoverAt(0, 320).
            this.finished = finished;
        }
        if (this.gameMode == 17) {
            if (!this.busy) {
                if (this.player != null) {
                    // The aim pad accepts only x 84..164 and y 224..314, with bounds exclusive.
                    // The marker is drawn offset by (28, 31) from the touch point, and release
                    // puts it back at (97, 240).
                    if (x > 83 && x < 165 && y > 223 && y < 315) {
                        this.knobX = x - 28;
                        this.knobY = y - 31;
                        if (this.aimSector(x, y) == 1) {
                            this.action = 1;
                        }
                        else if (this.aimSector(x, y) == 2) {
                            this.action = 2;
                        }
                        else if (this.aimSector(x, y) == 3) {
                            this.action = 3;
                            // A rage strike fires only once maxRage exceeds 5, which empties the
                            // meter. Below that, the action is queued in pendingAction, and
                            // release then calls resetDoubleTap.
                            if (this.maxRage <= 5) {
                                this.pendingAction = 3;
                            }
                            else {
                                this.maxRage = 0;
                                this.rageLevel = 1;
                            }
                        }
                        else if (this.aimSector(x, y) == 4) {
                            this.action = 4;
                            // Same rule as rage: fourCount must exceed 5 to fire. Otherwise the
                            // action is queued.
                            if (this.fourCount <= 5) {
                                this.pendingAction = 4;
                            }
                            else {
                                this.fourCount = 0;
                                this.comboLevel = 1;
                            }
                        }
                    }
                }
            }
        }
        else if (!this.busy && this.player != null) {
            if (!this.busy) {
                if (this.choiceList == null || this.choiceActive != 1) {
                    if (this.player != null && this.gameMode == 3) {
                        if (!this.locked) {
                            this.onPointerPressed(x, y);
                        }
                    }
                }
            }
        }
        // Only modes 17 and 3 reach these buttons. The first rectangle hit wins and returns, so
        // the trailing pointer update below runs only when no button was hit.
        if (this.pointInRect(x, y, 445, 218, 35, 102)) {
            this.action = 6;
            this.pressedButton = 1;
            return;
        }
        if (this.pointInRect(x, y, 445, 218, 35, 102)) {
            this.action = 7;
            this.pressedButton = 2;
            return;
        }
        if (this.pointInRect(x, y, 22, 218, 42, 47)) {
            this.action = KEY_NUM1;
            this.pressedButton = 7;
            return;
        }
        if (this.pointInRect(x, y, 181, 236, 46, 45)) {
            this.action = KEY_NUM3;
            this.pressedButton = 8;
            return;
        }
        if (this.pointInRect(x, y, 275, 268, 55, 52)) {
            this.action = KEY_NUM7;
            this.pressedButton = 9;
            return;
        }
        if (this.pointInRect(x, y, 324, 218, 50, 47)) {
            this.action = KEY_NUM9;
            this.pressedButton = 10;
            return;
        }
        if (this.pointInRect(x, y, 364, 264, 60, 57)) {
            this.action = KEY_NUM5;
            this.pressedButton = 11;
            return;
        }
        this.pressed = true;
        this.pointerX = x;
        this.pointerY = y;
    }

    @Override
    public final void pointerReleased(final int x, final int y) {
        if (this.gameMode == 7) {
            helpMenu.endDrag();
        }
        // Clears the first four cooldowns, so the array must hold at least four entries.
        this.cooldowns[3] = (this.cooldowns[2] = (this.cooldowns[1] = (this.cooldowns[0] = 0)));
        this.dragging = false;
        this.pressedButton = -1;
        this.knobX = 97;
        this.knobY = 240;
        this.pressed = false;
        this.pointerX = -100;
        this.frameKey = (this.action = 0);
        if (this.gameMode != 17) {
            if (this.gameMode != 3) {
                return;
            }
        }
        if (this.action == KEY_NUM5) {
            this.action = 0;
        }
        if (Math.abs(this.action) == 5 || Math.abs(this.action) == 20) {
            this.action = 0;
        }
        // frameKey receives this press's dialogIndex, then dialogIndex is reset for the next
        // press.
        this.frameKey = this.dialogIndex;
        this.dialogIndex = 0;
        if (this.pendingAction != 0) {
            this.resetDoubleTap();
        }
        // Each pointer clears only its own cursor axis. Pointer 0 owns pointer0OnPad and pointer 1 owns
        // pointer1OnPad.
        if (DefaultVirtualDevice.pointerID == 0) {
            this.pointer0OnPad = 0;
        }
        if (DefaultVirtualDevice.pointerID == 1) {
            this.pointer1OnPad = 0;
        }
        // The player returns to state 0 only when both cursors are cleared and stateCode is 1
        // or 2.
        if (this.gameMode == 3 && this.player != null) {
            if (this.player.stateCode == 1) {
                if (this.pointer0OnPad == 0) {
                    if (this.pointer1OnPad == 0) {
                        this.changeState(this.player, null, (short) 0);
                        return;
                    }
                }
            }
            if (this.player.stateCode == 2 && this.pointer0OnPad == 0 && this.pointer1OnPad == 0) {
                this.changeState(this.player, null, (short) 0);
            }
        }
    }

    @Override
    public final void run() {
        long frameEnd;
        // Any exception, including InterruptedException from sleep, is dropped and the loop
        // restarts. The thread never leaves this method on its own.
        while (true) {
            try {
                while (true) {
                    final long frameStart = System.currentTimeMillis();
                    this.repaint();
                    this.serviceRepaints();
                    Thread.yield();
                    frameEnd = System.currentTimeMillis();
                    long delay;
                    // Keep frames at least 50 ms apart; twice as long when fastMode is set
                    if (frameEnd - frameStart < 50L) {
                        // For example, a frame that took 20 ms waits 30 ms, or 60 ms in fastMode.
                        // A frame of 50 ms or more does not sleep.
                        final long remaining = 50L - (frameEnd - frameStart);
                        if (this.fastMode) {
                            delay = remaining << 1;
                        }
                        else {
                            delay = remaining;
                        }
                        Thread.sleep(delay);
                    }
                }
            }
            catch (Exception ex) {
            }
        }
    }

    @Override
    public final void showNotify() {
        if (this.gameMode == 3) {
            return;
        }
        // Music is resumed only when the game is not in mode 3 and view 1 is active.
        if (this.activeView != 1) {
            return;
        }
        this.activeView = 1;
        // After a hide, playback resumes at getAreaTrack when that is non-negative, and falls back
        // to track 1 otherwise.
        if (this.hideFlag == 1) {
            if (this.getAreaTrack() >= 0) {
                this.playMusic(this.getAreaTrack());
            }
            else {
                this.playMusic(1);
            }
            this.hideFlag = 0;
        }
        else {
            this.playMusic(1);
        }
        this.musicOn = 1;
    }
}
