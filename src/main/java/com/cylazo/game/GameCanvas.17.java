package com.cylazo.game;

import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {


    public static boolean musicEnabled;


    public static boolean drawClouds = false;


    public static Font menuFont;

//音乐名

    public static int chapterId;
//剧本缓存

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

            musicFirst = javax.microedition.media.Manager.createPlayer(res, mimeType);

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


            musicSecond = javax.microedition.media.Manager.createPlayer(res, mimeType);

            musicSecond.realize();
            musicSecond.prefetch();
        }catch (Exception ex){}

    }

    private void loadThirdTrack() {
        try{
            String resName = musicFiles[11];
            DataInputStream res = openResource("/" + resName);
            String mimeType = getMimeType(resName);


            mediaPlayer = javax.microedition.media.Manager.createPlayer(res, mimeType);

            mediaPlayer.realize();
            mediaPlayer.prefetch();
            }catch (Exception ex){}
    }
    private void loadFourthTrack() {
        try
        {
            String resName = musicFiles[12];
            DataInputStream res = openResource("/" + resName);
            String mimeType = getMimeType(resName);


            mainPlayer = javax.microedition.media.Manager.createPlayer(res, mimeType);

            mainPlayer.realize();
            mainPlayer.prefetch();
        }catch (Exception ex){}
    }


    /**
     * updateBossState2 runs after the new mode is set and before clearState resets the state.
     */
    public final void setState(int state) {
        gameMode = state;
        updateBossState2();
        clearState();
    }

    /**
     * 解析剧情
     */
    public final String parseScript(String file) {
        String name_of = null;
        // Files ending in "W.s" run with bossMode off. Every other file turns it on.
        if (file.endsWith("W.s")) {
            bossMode = false;

        } else {
            bossMode = true;

        }

        // Parsing resets the phase to idle and drops the current entries and every cached section,
        // so only this file's sections stay cached.
        cameraX = 5;
        currentSprite.clear();
        scriptCache.clear();
        System.gc();
        cameraY = 0;

        String readTextFile = readTextFile(file).toString();
        ObjectList readScriptList = new ObjectList();
        String a_front = null;


        // Headers look like "[name]". The lines after a header collect in readScriptList until the
        // next '[' or the last character, then they are stored under the bracketed header. A last
        // line without a trailing newline is never added, so script files must end with a newline.
        for (int e = 0, l = 0; e < readTextFile.length(); ++e) {
            if (readTextFile.charAt(e) == ']') {
                String a_middel = readTextFile.substring(l, e + 1).trim();
                a_front = new String(a_middel);
                ++e;
                l = e;
                e = readTextFile.indexOf('\n', e);
            }


            if (readTextFile.charAt(e) == '\n') {


                String a_benzhu = readTextFile.substring(l, e).trim();
                a_benzhu = new String(a_benzhu);

                if (a_benzhu.trim().length() > 0) {
                    ObjectList readTextFile3 = parseTrigger(a_benzhu.substring(1), ",");
                    // The first character of each line is a digit code: subtracting 48 turns '2'
                    // into "2", which goes first, ahead of the comma-separated fields of the rest
                    // of the line.
                    a_benzhu = (new StringBuilder(String.valueOf(a_benzhu.charAt(0) - 48))).toString();
                    readTextFile3.addFirst(a_benzhu);
                    readScriptList.add(readTextFile3);
                }

                l = e;
            }


            if (readTextFile.charAt(e) == '[' && e > 0
                    || e == readTextFile.length() - 1) {


                if (name_of == null) {
                    // The first header names the entry script, returned without its brackets:
                    // "[start]" gives "start", while the cache key stays "[start]".
                    name_of = a_front.substring(1, a_front.length() - 1);
                }

                scriptCache.put(a_front, readScriptList.copy());


                readScriptList.clear();
            }
        }


        return name_of;


    }

    /**
     * 逐条播放剧情
     */
    public final void advanceScript() {


        // Only phase 3 advances. Each call runs exactly one entry, and the phase falls back to 5
        // once the index passes the last entry.
        if (cameraX == 3) {//正在播放剧情


            if (cameraY < currentSprite.size()) {


                runCommand((ObjectList) currentSprite.get(cameraY));


                cameraY++;


            } else {


                cameraX = 5;


                if (!currentSprite.isEmpty()) {
                    currentSprite.clear();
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
        imageHero = null;
        imageCharge = null;
        imageGate = null;
        imageExit = null;
        imageCoin = null;
        imgYes = null;
        imgXuni = null;
        imgDemo = null;


        imgXuni = loadImage("xuni.png");
        imgRight = loadImage("XN_R.png");
        imageLeft = loadImage("XN_L.png");
        imgUp = loadImage("XN_U.png");
        imgDown = loadImage("XN_D.png");
        imageHero = loadImage("XN_ZT.png");
        imageCharge = loadImage("XN_YT.png");
        imageGate = loadImage("XN_J1.png");
        imageExit = loadImage("XN_J2.png");
        imageCoin = loadImage("XN_G.png");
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

                gameOverCode = 6;

                resetState();
                loadResource(34);
                loadResource(37);
                levelTick = 0;
                break;
            }
            //故事剧情
            case 3: {


                forceAlt = false;
                clearCache();

                leaveScene(-2);

                gameOverCode = 6;

                inScene = true;

                newScore = 0;
                String name_of_script;
                // chapterId 1–11 picks the story script. Any other value falls back to the dock
                // script.
                switch (chapterId) {
                    //seaside
                    case 1:
                        name_of_script = parseScript("/dock.s");//启动
                        break;
                    //jiedao
                    case 2:
                        name_of_script = parseScript("/smalltown.s");
                        break;
                    //yewai
                    case 3:
                        name_of_script = parseScript("/yewai.s");
                        break;
                    //gong
                    case 4:
                        name_of_script = parseScript("/gong.s");
                        break;
                    //dadian
                    case 5:
                        name_of_script = parseScript("/dadian.s");
                        break;
                    //jiedaow
                    case 6:
                        name_of_script = parseScript("/smalltownW.s");
                        break;
                    //jinjiao
                    case 7:
                        name_of_script = parseScript("/jinjiaoW.s");
                        break;
                    //yewaiw
                    case 8:
                        name_of_script = parseScript("/yewaiW.s");
                        break;
                    //gongw
                    case 9:
                        name_of_script = parseScript("/gongW.s");
                        break;
                    //dadianw
                    case 10:
                        name_of_script = parseScript("/dadianW.s");
                        break;
                    case 11:
                        name_of_script = parseScript("/sgongW.s");
                        break;

                    default:


                        name_of_script = parseScript("/dock.s");


                        break;
                }
                startScript(name_of_script);//开始剧本
                setPhase(3);//播放剧情


                // This runs the whole script before the scene switch returns. It ends only once
                // advanceScript reaches the end and sets the phase to 5, so setPhase(3) has to
                // come first.
                while (cameraX != 5) {
                    advanceScript();
                }

                break;
            }
            case 4: {
                delayFrames = 0;
                resetState();
                clearCache();
                if (chapterType == 0) {//层号为0
                    // Layer 0 restores from buildTriggers: index 0 is the script path, 1 the
                    // score, 2 the player speed.
                    ObjectList entries = buildTriggers();
                    currentText = entries.getString(0);
                    if (currentText.equals("/smalltowncg.s")) {
                        currentText = "/smalltown.s";
                    }

                    newScore = entries.getInt(1);


                    bossMode = entries.getBoolean(3);

                    bossMode = false;

                    startScript(parseScript(currentText));


                    setPhase(3);


                    while (cameraX != 5) {
                        advanceScript();

                    }

                    // The speed is applied after playback, so it replaces any value set while the
                    // script ran.
                    player.speed = entries.getInt(2);
                    currentText = null;
                } else {
                    // chapterType must be 1–5 here. Note that 3 maps to gong and 4 to yewai, while
                    // the story chapters run the other way round.
                    if (chapterType == 1) currentText = "/dock_k.s";
                    if (chapterType == 2) currentText = "/smalltown_k.s";
                    if (chapterType == 4) currentText = "/yewai_k.s";
                    if (chapterType == 3) currentText = "/gong_k.s";
                    if (chapterType == 5) currentText = "/dadian_k.s";

                    startScript(parseScript(currentText));//读取并解析剧本


                    setPhase(3);

                    while (cameraX != 5) {
                        advanceScript();
                    }

                    player.speed = 100;


                    bossMode = true;
                    newScore = 0;
                    currentText = null;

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
                animPhase = -1;
                String[] imageNames = new String[]{"kongbai.png", "teach_push0.png", "teach_push1.png", "teach_left.png", "teach_up.png", "teach_ok.png",
                        "teach_bbutup.png", "teach_bbutdown.png", "teach_sbutup.png", "teach_sbutdown.png"};
                extraImages = new Image[imageNames.length];

                for (int index = 0; index < extraImages.length; ++index) {
                    extraImages[index] = loadImage(imageNames[index]);
                }
                loadResource(92);
                startScript(parseScript("/teach.s"));
                setPhase(3);

                while (cameraX != 5) {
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

                levelTick = 0;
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


        // Phase 4 is also recorded in effectList. Every phase, including 4, is stored in cameraX.
        if (scriptType == 4) {
            effectList.add(new Integer(scriptType));
        }


        cameraX = scriptType;
    }

    /**
     * 开始剧情
     */
    public final void startScript(String file) {
        try {
            ObjectList scriptList = cachedScript(file);//加载剧本文件
            if (scriptList != null) {
                //剧情已存在
                if (cameraY > 0) {
                    cameraY = 0;
                }


                // The old entries and logged effects are dropped before the new list replaces
                // them. If the file is not cached, nothing changes.
                currentSprite.clear();


                effectList.clear();


                currentSprite = scriptList.copy();


                clearEffects();


                String call = "call[" + file;
            }
        } catch (Exception ex) {

            // On any failure playback is emptied and rewound, so advanceScript just returns to
            // idle.
            currentSprite.clear();
            cameraY = 0;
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
            setStage(1);
            lastLane = gameMode;
        } else {
            hideFlag = 1;

            stopMusic();


            setStage(getTurnTime());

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
        int gameAction = this.keyCode;

        try {
            // Canvas game actions UP=1, LEFT=2, RIGHT=5, DOWN=6 are remapped to 1, 3, 4, 2.
            // getGameAction throws on key codes it does not know; the catch leaves the raw
            // absolute code.
            switch (getGameAction(keyCode)) {
                case 1:
                    this.keyCode = 1;
                    break;
                case 2:
                    this.keyCode = 3;
                    break;
                case 5:
                    this.keyCode = 4;
                    break;
                case 6:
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


        if (exitPending || introPlaying) {
            this.keyCode = 0;
        } else {
            // Digit keys 2/4/6/8 ('2'=50 … '8'=56) keep their raw codes, overriding the direction
            // that getGameAction may have mapped them to. Gameplay therefore sees digits and arrow
            // keys as different inputs.
            switch (gameAction) {
                case 50:
                    this.keyCode = 50;
                    break;
                case 52:
                    this.keyCode = 52;
                    break;
                case 54:
                    this.keyCode = 54;
                    break;
                case 56:
                    this.keyCode = 56;
            }

            action = this.keyCode;


            if (gameMode == 3) {
                setElapsed(this.keyCode);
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

        // Releasing '5' (53) or the codes 5/20 clears the held action; other releases leave it
        // set.
        if (keyCode == 53) {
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
            nextWave();
        }


        switch (gameMode) {
            case 3:
                if (player != null && player.pixelOffsetX != 1) {
                    short x1 = player.pixelOffsetX;
                }
        }


    }


}
