/*
 * Runs a bubble-shooting game on a MIDP canvas. A thread started by the constructor ticks about
 * every frameMs: it steers and fires, grows same-colour groups, drops bubbles cut off from the top
 * row, pushes a new row when the timer runs out and checks for a loss, then repaints and waits for
 * the paint with serviceRepaints. paint dispatches on the static state byte to draw each screen,
 * and on most screens it also reads the one-key latch filled by keyPressed, changes state and
 * clears the latch with resetKeys. Images go through a static cache keyed by resource path; states
 * 5 and 15 fill it one step per frame, and release methods drop the entries when a screen is left.
 * Progress is kept in record 1 of one RecordStore, which holds a flag, a name, the level, a board
 * and the play variables; the constructor creates the record if the store is empty and then reads
 * it back.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Canvas and game loop for the whole bubble game. One int state drives both paint and run: 1 intro
 * and sound setup, 2 one-frame hop to 3, 3 title menu, 4 pause menu, 5 loading game assets, 6
 * play, 8 fade-in, 9 stage clear and save prompt, 10 failure, 12 back-to-title confirm, 13 exit
 * confirm, 14 map with level title, 15 loading map assets, 16 quote, 17 story dialogue, 18 all
 * levels cleared, 19 overwrite-save confirm, 99 activation page, 103 sent, 104 send failed, 110
 * exit prompt. State 0 is pause, and the interrupted state is kept in pausedState. Game logic runs
 * on the thread the constructor starts, but flying bubbles move inside paint, so both threads
 * change the same lists and statics. The game tick and paint therefore each hold the canvas's lock.
 */
public final class BubbleDragon extends Canvas implements Runnable {
    /**
     * Only defaults. The constructor overwrites both with getWidth and getHeight once full-screen
     * mode is on, and every layout calculation reads them from then on.
     */
    public static short screenWidth = 240;
    /**
     * Many screens place things from the bottom edge, for example the soft-key icons at
     * screenHeight - 28 and the loss line at screenHeight - 50, so all of them follow this value.
     */
    public static short screenHeight = 320;

    // 帧间隔（毫秒）
    private static short frameMs = 40;
    // 存档记录库名
    private static String saveRecordName = "SET_PAO";

    /**
     * Record id passed to saveGame and loadGame. 0 marks a New Game for loadGameImages, and state
     * 5 sets it back to 1 once loading ends.
     */
    private byte saveSlot = 1;
    /**
     * Stored in the record. An empty name read back is replaced with a dash placeholder before it
     * is kept, so later saves write the placeholder.
     */
    private String playerName = "";
    /**
     * First field of the record. It is true after any successful saveGame. At start it makes
     * Continue the default title entry, and it gates Continue, the saved-board branch of the
     * loader and the overwrite prompt in state 9.
     */
    private boolean hasSave = false;

    // 淡入淡出的总时长（毫秒）与每帧透明度步长
    private static short fadeDuration = 1000;
    /**
     * Alpha change per frame in state 8. Over the 25 frames of a fade it goes from 255 down to 15.
     */
    private static short fadeStep = 10;
    /**
     * 1 fades in from black and 0 fades the other way. State 8 sets it to 0 when a fade ends, and
     * setLevelIndex and the map screen set it back to 1 before the next stage.
     */
    private static byte fadeDirection = 1;
    /**
     * The system small font. paint sets it on the Graphics each frame, so drawString calls without
     * their own font use it.
     */
    private Font font = null;
    /**
     * Width of one CJK glyph in font. Text is wrapped by character count in several places by
     * dividing a pixel width by this value.
     */
    private static byte charWidth = 0;
    /**
     * Height of one text line in font. Screens use it to step between lines and to centre a line
     * vertically.
     */
    private static byte lineHeight = 0;
    /**
     * Number of glyphs that fit with a 15-pixel margin on each side. With a 240-pixel screen and
     * 12-pixel glyphs it is (240 - 30) / 12 = 17.
     */
    private static byte charsPerLine = 18;
    /**
     * Static so that the static key helpers and adjustVolume can read it. The class comment lists
     * the values, and hideNotify and keyPressed switch it to 0 and back.
     */
    private static byte state = 1;
    // 瞄准线上的点
    private ObjectList aimPath = new ObjectList();
    /**
     * Pixel spacing between aim dots along the guide, and the distance of the first dot from the
     * launcher.
     */
    private static int aimStepLength = 10;
    /**
     * Aim in degrees, where 90 points straight up, above 90 leans left and below 90 leans right.
     * run keeps it within 20..160 in steps of 2, and it is stored in the save.
     */
    private static int aimAngle = 90;
    /**
     * run keeps ticking while this is true.
     */
    private boolean running = true;

    /**
     * True from keyPressed until resetKeys or a matching keyReleased. In play, left and right keep
     * steering for as long as it stays set.
     */
    private static boolean keyHeld = false;
    /**
     * Canvas game action of the last key pressed (UP, LEFT, FIRE and so on), or 0 when none is
     * latched.
     */
    private static int keyAction = 0;
    /**
     * Raw code of the last key pressed. Soft keys and number keys are matched on it.
     */
    private static int keyCode = 0;

    /**
     * Bottom-centre bubble whose colour the next shot takes. run copies it into a new Bubble on
     * fire and then gives it nextBubble's colour.
     */
    private Bubble launcher = null;
    /**
     * Preview bubble right of the launcher. drawGameScreen rings it in black every sixth frame.
     */
    private Bubble nextBubble = null;
    /**
     * Shots in flight. run refuses to fire while five are here, drawGameScreen moves them, and
     * attachBubble moves each one onto the board.
     */
    private ObjectList flyingBubbles = new ObjectList();
    /**
     * One of /b0../b4, picked at random per stage load. backgroundPath keeps the key so that
     * releaseGameResources can drop the same cache entry.
     */
    private Image background = null;
    /**
     * Cache key of background.
     */
    private String backgroundPath = "";
    /**
     * Eight map markers, /1-3 to /8-3, one for each level group. drawLevelMap blinks the one for
     * levelGroup.
     */
    private Image[] characterFrames = null;
    /**
     * Six HUD images loaded in two steps: /k1 and /rect3, then /s0, /s1, /f0 and /f1. Slot 1 is
     * tiled down both side walls.
     */
    private Image[] hudImages = null;
    /**
     * One image per colour, /p0 to /p7, indexed by Bubble.color, so colours must stay within 0..7.
     */
    private Image[] bubbleImages = null;
    /**
     * Three frames for the left figure. drawGameScreen toggles between 0 and 1, and a loss sets 2,
     * which then stays because the toggle only handles 0 and 1.
     */
    private Image[] launcherFrames = null;
    /**
     * Three frames for the right figure, toggled the same way. A loss also sets frame 2.
     */
    private Image[] launcherAltFrames = null;
    /**
     * Bubbles fixed on the board. addBubbleRow and attachBubble call sortBubbles after each
     * change, so the list stays in ascending y order.
     */
    private ObjectList stuckBubbles = new ObjectList();
    /**
     * Seeded by attachBubble with the bubble that just stuck. run grows it with touching
     * same-colour bubbles, removes the group if it has three or more, and clears the list after
     * each check.
     */
    private ObjectList matchedBubbles = new ObjectList();
    /**
     * Bubbles removed by a match or a drop. run moves them down 20 pixels a tick and deletes each
     * one once it passes the bottom edge.
     */
    private ObjectList fallingBubbles = new ObjectList();

    /**
     * Current level, 1..40. Each five levels make a stage with its own map group, and a value
     * above 40 leads to state 18.
     */
    private static int level = 1;
    /**
     * Level last written to or read from the record. Continue resumes from it.
     */
    private static int savedLevel = 1;
    /**
     * Carried across the levels of one stage. nextLevel sets it to 0 only when a new stage starts.
     */
    private static int score = 0;
    /**
     * Score needed to call nextLevel. It starts at 1200 for level 1, and nextLevel raises it to
     * 2000..6500 by stage.
     */
    private static int scoreGoal = 1200;
    // 当前顶行是否错位（0/1）
    private static byte rowShift = 0;
    /**
     * Number of colours new bubbles may take: new bubbles get 0..colorCount-1. nextLevel sets 3..8
     * by level.
     */
    private static byte colorCount = 3;
    // 每隔多少毫秒下压一行
    private static int timeLimit = 12000;
    /**
     * Milliseconds of play since the last row push. It grows only in state 6 and is stored in the
     * save.
     */
    private static int elapsedTime = 0;

    /**
     * Selects the intro page: below 20 the first logo, 20..39 the second, 40 the sound settings.
     * The constructor sets it before the config is read, while savedChoice still holds 0, so it
     * starts at 40.
     */
    private byte logoFrame = 0;
    /**
     * Intro logo. The first comes from loadEncryptedImage, the second from the cache as /logo1; it
     * is nulled when the sound page opens.
     */
    private Image logoImage = null;

    /**
     * Effect volume, 0..100 in steps of 20, changed by adjustVolume.
     */
    public static int sfxVolume = 0;
    /**
     * Config dividend divided by divisor, forced to 0 when soundDisabled is true. It is the second
     * argument when openDialog is built.
     */
    private byte starRating;
    /**
     * Read from the config after the constructor has already used its default to set logoFrame.
     */
    private int savedChoice;
    /**
     * Read from the config.
     */
    private boolean trialMode;
    /**
     * In state 99, when false the send loop stops after its first pass.
     */
    private boolean canRetry;
    /**
     * Config flag. When true the constructor zeroes starRating.
     */
    private static boolean soundDisabled;
    /**
     * Text body of each message sent from state 99.
     */
    private String smsPayload;
    /**
     * Destination of the state 99 message. The constructor sets it to a fixed number.
     */
    private String smsAddress;
    /**
     * Config text for openDialog. The constructor wraps it to screen width - 20 with the letter
     * 'n' as the forced break.
     */
    private String openText;
    /**
     * Config text for lostDialog, wrapped the same way as openText.
     */
    private String lostText;
    /**
     * Page opened with platformRequest from the title menu's third entry and from the exit prompt.
     */
    private String appDownloadUrl;
    /**
     * Config text shown by drawExitPrompt, wrapped at each newline and at screen width.
     */
    private String promptText;
    /**
     * Config text for the About page. The constructor wraps it into aboutLines.
     */
    private String introTextRaw;
    /**
     * Config divisor used for starRating.
     */
    private int configDivisor;
    /**
     * Config dividend used for starRating.
     */
    private int configDividend;

    /**
     * Pages shown in state 99. run calls advance on it after each accepted send.
     */
    private DialogBox openDialog;
    /**
     * Pages shown in state 100.
     */
    private DialogBox lostDialog;

    /**
     * Alpha of the translucent panel behind drawTextPage and states 103 and 104. 117 is about 46%
     * opaque.
     */
    private static int colorAlpha = 117;
    /**
     * Red channel of colorArgb.
     */
    private static int colorRed = 24;
    /**
     * Green channel of colorArgb.
     */
    private static int colorGreen = 24;
    /**
     * Blue channel of colorArgb.
     */
    private static int colorBlue = 100;
    /**
     * Packed ARGB. 117, 24, 24 and 100 give 0x75181864, a translucent dark blue.
     */
    private static int colorArgb = (colorAlpha << 24) + (colorRed << 16) + (colorGreen << 8) + colorBlue;

    /**
     * Public counter.
     */
    public static int inputCounter = 0;

    /**
     * Small proportional font, used only for measuring: dialog wrapping, exit-prompt line spacing
     * and clip heights.
     */
    private static Font proportionalFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * Incremented on each drawTextPage call.
     */
    private int frameCounter;
    /**
     * Image loaded the first time drawExitPrompt runs and kept after that.
     */
    private Image exitLogoImage = null;
    /**
     * Set by sendSms to the message's segment count times 1024. run accepts only exactly 1024,
     * which is one segment.
     */
    private int segmentCount;
    /**
     * Connection opened by sendSms. It is closed inside sendSms whether or not the send succeeded.
     */
    private MessageConnection smsConnection = null;
    /**
     * toString of the last connection. run requires it to contain '@' before counting a send as
     * accepted.
     */
    private String smsResponse = "";
    /**
     * Scratch board that saveGame fills with three fresh rows when it writes a new-stage board. It
     * is cleared again before saveGame returns.
     */
    private ObjectList secondaryBubbles = new ObjectList();
    /**
     * State interrupted by hideNotify. paint redraws it under the pause overlay, and the right
     * soft key returns to it.
     */
    private byte pausedState;
    /**
     * Byte field.
     */
    private byte subState = 0;
    /**
     * True after a successful save until the player dismisses the saved message. The pause menu,
     * state 9 and state 19 show that message while it is set.
     */
    private boolean savePending = false;
    /**
     * Cursor row of the pause menu, 0..4. run resets it to 0 when play is paused.
     */
    private static byte menuIndex = 0;
    /**
     * One /menu strip row for each pause-menu entry. Row r is read from y = r * 17, so 3 takes the
     * strip at 51.
     */
    private static byte[] menuRowOffsets = {1, 3, 4, 8, 6};
    /**
     * Map group 0..7, which is (level - 1) / 5 for levels 1..40. It selects the story, the level
     * title, the map marker and how many map layers are drawn.
     */
    private byte levelGroup = 0;
    /**
     * Horizontal map scroll. From group 3 it moves left 1 pixel a frame until it reaches -120.
     */
    private short panX;
    /**
     * Vertical map scroll. From group 5 it moves down 1 pixel a frame until it reaches 40.
     */
    private short panY;
    /**
     * On the map, the first confirm sets it to show the level title, and the second clears it and
     * starts loading the game.
     */
    private boolean showStory = false;
    /**
     * Index into mapFrames, advanced each map frame and wrapped at the array length.
     */
    private byte animFrame;
    /**
     * One overlay per finished group, /1-1 up to /levelGroup-1, so group 0 has none.
     */
    private Image[] mapLayers;
    /**
     * Three animation frames for the current group's map spot.
     */
    private Image[] mapFrames;
    // 各关在地图上的位置
    private int[][] layerOffsets = {
            { 2, 288 },
            { 29, 102 },
            { 133, 183 },
            { 174, 222 },
            { 244, 205 },
            { 189, 98 },
            { 223, 6 },
            { 313, 120 }
    };
    /**
     * Dialog frame /k0. It is shared by drawFrame, drawDialogText, drawStory and the confirm
     * screens, and several of them load it lazily.
     */
    private Image frameBackground = null;
    /**
     * Title screen background, reloaded each time titleLoaded is false.
     */
    private Image titleImage = null;
    /**
     * Strip sheet of menu labels, 63 x 17 pixels each. The title menu shows strip
     * menuSelectionIndex and the pause menu uses strips from menuRowOffsets.
     */
    private Image menuImage = null;
    /**
     * Arrow image. It is drawn plain, mirrored, and rotated 90 or 270 degrees as menu and scroll
     * markers.
     */
    private Image selectorImage = null;
    /**
     * Title menu entry, stepped over 0, 1, 2, 3, 4, 5 and 9, where it wraps. The constructor
     * starts it at 1 when a save exists.
     */
    private byte menuSelectionIndex = 0;
    /**
     * The title menu reads keys only while this is true. Opening a sub-screen clears it, and
     * closing one sets it again.
     */
    private boolean menuActive = true;
    /**
     * The pause menu's counterpart of menuActive. When false, state 4 hands the frame to
     * drawSubScreen.
     */
    private boolean inputEnabled = true;
    /**
     * Cleared whenever the title screen is left for good, so that drawTitleMenu reloads its images
     * on the next visit.
     */
    private boolean titleLoaded = false;
    /**
     * Offset of 0..4 pixels that pushes the title arrows outward, cycling one step a frame.
     */
    private short selectorPulse = 0;
    /**
     * Two frames for the rising bubbles on the title, /q0 and /q1.
     */
    private Image[] floaterImages = null;
    /**
     * Pause-menu cursor image /v.
     */
    private Image menuCursorImage = null;
    /**
     * Rising title bubbles. Six are seeded with menuImage, and one more is spawned every 21
     * frames.
     */
    private ObjectList floaters = new ObjectList();
    /**
     * Counts down from 20 between title bubble spawns.
     */
    private byte floaterTimer = 0;
    /**
     * Image drawn in place of menu strip 1 when no save exists.
     */
    private Image jxImage = null;
    /**
     * Open sub-screen: -1 none, 0 help, 1 settings, 2 about, 3 and 4 wait for a confirm, 5
     * save-overwrite confirm from the pause menu.
     */
    private static byte subScreen = -1;
    /**
     * Placeholder lines. The constructor replaces them with introTextRaw wrapped for the About
     * page.
     */
    private String[] aboutLines = {
            "应用名称：泡泡龙",
            "开发商：示例工作室", "（示例）游戏制作",
            "团队",
            "版本：V1.0.0"
    };
    /**
     * Help text for sub-screen 0, cut into rows of a fixed number of characters when drawn.
     */
    private String[] helpLines = {
            "\u5f53\u4e09\u4e2a\u4ee5\u4e0a\u7684\u6ce1\u6ce1\u7c98\u5728\u4e00\u8d77\u7684\u65f6\u5019\u5c31\u4f1a\u6d88\u5931\u6bd4\u4e00\u6bd4\u770b\u8c01\u7684\u5206\u6570\u6700\u9ad8\u5427\uff01",
            "\u5de6\u8f6f\u952e\uff1a\u8c03\u51fa\u83dc\u5355/\u786e\u5b9a",
            "\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de",
            "\u6309\u4e0b4\u952e\u6216\u5de6\u65b9\u5411\u952e\uff1a\u5411\u5de6\u65cb\u8f6c\u8c03\u6574\u51c6\u661f",
            "\u6309\u4e0b6\u952e\u6216\u53f3\u65b9\u5411\u952e\uff1a\u5411\u53f3\u65cb\u8f6c\u8c03\u6574\u51c6\u661f",
            "\u6309\u4e0b5\u952e\u6216\u4e2d\u952e\uff1a\u53d1\u5c04\u6ce1\u6ce1"
    };

    /**
     * Seven facts for the quote screen. drawQuote picks index 0..6.
     */
    private String[] quoteLines = {
            "\u5728\u80a5\u7682\u6ce1\u6ce1\u6c34\u4e2d\u52a0\u5165\u4e00\u4e9b\u7518\u6cb9\uff0c\u53ef\u4ee5\u4f7f\u6ce1\u6ce1\u4fdd\u6301\u7684\u65f6\u95f4\u66f4\u957f\u4e45\u3002",
            "\u56fd\u9645\u5de8\u661f\u8fc8\u514b\u513f\u6770\u514b\u900a\u6709\u4e00\u53ea\u5f62\u5f71\u4e0d\u79bb\u7684\u7329\u7329\u670b\u53cb\uff0c\u5b83\u7684\u540d\u5b57\u53eb\u201c\u6ce1\u6ce1\u201d\u3002",
            "\u6ce1\u6ce1\u662f\u901a\u8fc7\u5bf9\u5149\u7ebf\u7684\u6298\u5c04\u4ea7\u751f\u51fa\u7f8e\u4e3d\u7684\u989c\u8272\u7684\u3002",
            "\u8428\u59c6\u2022\u5e0c\u601d\u662f\u6700\u5927\u7684\u6ce1\u6ce1\u5236\u9020\u8005\uff0c\u6ce1\u6ce1\u7684\u6700\u5927\u957f\u5ea66.096\u7c73\u3001\u5bbd\u548c\u9ad8\u5747\u4e3a1.524\u7c73\u3002",
            "\u5176\u5b9e\u6ce1\u6ce1\u4e5f\u4f1a\u53d7\u5230\u5730\u5fc3\u5f15\u529b\u7684\u5f71\u54cd\uff0c\u6240\u4ee5\u5b83\u4eec\u662f\u692d\u5706\u5f62\u7684\u3002",
            "\u6211\u4eec\u5e38\u89c1\u7684\u6ce1\u6cab\u5176\u5b9e\u5c31\u662f\u7531\u65e0\u6570\u7684\u5c0f\u6ce1\u6ce1\u6784\u6210\u7684\u3002",
            "\u6ce1\u6ce1\u4e5f\u662f\u66f2\u9762\u95ee\u9898\u7684\u7269\u7406\u8be0\u91ca\uff0c\u8fd9\u662f\u6570\u5b66\u548c\u81ea\u7136\u79d1\u5b66\u5728\u8fc7\u53bb\u5f88\u6709\u7814\u7a76\u7684\u4e00\u4e2a\u9886\u57df\u3002"
    };

    /**
     * One title per map group, shown by drawLevelMap after the first confirm.
     */
    private String[] levelTitles = {
            "第一关：林中小屋", "第二关：风车村", "第三关：恶魔谷", "第四关：七彩码头",
            "第五关：星月港", "第六关：红土高地", "第七关：浓烟火山", "第八关：海马乐园"
    };

    /**
     * Row of storyLines and npcSpeakerLines being shown. It is set to levelGroup before each story
     * starts.
     */
    private int storyLevelIndex;
    // 剧情对白的说话人
    private String[][] npcSpeakerLines = {
            { "\u5c0f\u5527\uff1a", "\u5c0f\u5471\uff1a", "\u5c0f\u5527\uff1a ", "\u5c0f\u5471\uff1a", "\u5c0f\u5527\uff1a" },
            { "\u5c0f\u5471\uff1a", "\u5c0f\u5527\uff1a", "\u5c0f\u5471\uff1a", "\u5c0f\u5527\uff1a" },
            { "\u5c0f\u5527\uff1a", "\u5c0f\u5471\uff1a", "\u5c0f\u5527\uff1a", "\u5c0f\u5471\uff1a", "\u5c0f\u5527\uff1a" },
            { "\u5c0f\u5527\uff1a", "\u5c0f\u5471\uff1a", "\u5c0f\u5527\uff1a", "\u5c0f\u5471\uff1a", "\u5c0f\u5527\uff1a" },
            { "\u5c0f\u5471\uff1a", "\u5c0f\u5527\uff1a", "\u5c0f\u5471\uff1a", "\u5c0f\u5527\uff1a", "\u5c0f\u5471\uff1a" },
            { "\u5c0f\u5527\uff1a", "\u5c0f\u5471\uff1a", "\u5c0f\u5527\uff1a", "\u5c0f\u5471\uff1a", "\u5c0f\u5527\uff1a" },
            { "\u5c0f\u5471\uff1a", "\u5c0f\u5527\uff1a", "\u5c0f\u5471\uff1a", "\u5c0f\u5527\uff1a", "\u5c0f\u5471\uff1a", "\u5c0f\u5527\uff1a" },
            { "\u5c0f\u5527\uff1a", "\u5c0f\u5471\uff1a", "\u5c0f\u5527\uff1a", "\u5c0f\u5471\uff1a" }
    };

    /**
     * Dialogue lines indexed [group][line]. Each row has as many entries as the same row of
     * npcSpeakerLines, whose second character drawStory uses to pick the speaker label.
     */
    private String[][] storyLines = {
            { "\u5c0f\u5471\uff0c\u4f60\u559c\u6b22\u7f8e\u4e3d\u7684\u6ce1\u6ce1\u5417\uff1f",
                    " \u55ef\uff0c\u6211\u5f88\u559c\u6b22\uff0c\u600e\u4e48\u4e86\uff1f\u96be\u9053\u4f60\u60f3\u8981\u5439\u6ce1\u6ce1\u4e86\uff1f",
                    "\u6211\u6700\u8fd1\u53d1\u73b0\u4e86\u4e00\u79cd\u5f88\u597d\u73a9\u7684\u6ce1\u6ce1\u6e38\u620f\uff0c\u4f60\u6709\u5174\u8da3\u548c\u6211\u4e00\u8d77\u73a9\u5417\uff1f",
                    "\u592a\u597d\u4e86\uff0c\u6211\u6700\u559c\u6b22\u8fd9\u6837\u7684\u6e38\u620f\u4e86\u3002",
                    "\u90a3\u6211\u4eec\u8d76\u5feb\u53bb\u51c6\u5907\u5427\uff01\u62ff\u597d\u5de5\u5177\u51fa\u53d1\u54af\uff01" },
            { "\u771f\u662f\u592a\u523a\u6fc0\u4e86\uff0c\u4e0d\u8fc7\u8fd9\u91cc\u597d\u50cf\u5df2\u7ecf\u6ca1\u6709\u6ce1\u6ce1\u4e86\uff0c\u73b0\u5728\u600e\u4e48\u529e\u5462\uff1f",
                    "\u6211\u4eec\u6cbf\u7740\u68a6\u5e7b\u5c9b\u524d\u8fdb\uff0c\u524d\u9762\u4e00\u5b9a\u8fd8\u80fd\u627e\u5230\u6709\u6ce1\u6ce1\u7684\u5730\u65b9\u7684\u3002",
                    "\u90a3\u8fd8\u7b49\u4ec0\u4e48\uff0c\u73b0\u5728\u8d76\u5feb\u51fa\u53d1\u5427\uff01\u6211\u5df2\u7ecf\u8feb\u4e0d\u53ca\u5f85\u4e86\u3002",
                    "\u7b49\u6211\u770b\u770b\u554a\uff01\u597d\uff0c\u51b3\u5b9a\u4e86\uff0c\u6211\u4eec\u5c31\u53bb\u98ce\u8f66\u6751\uff0c\u90a3\u91cc\u80af\u5b9a\u80fd\u627e\u5230\u66f4\u591a\u7684\u6ce1\u6ce1\u3002" },
            { "\u54a6\uff01\u8fd9\u91cc\u6709\u4e2a\u516c\u544a\u724c\uff0c\u6211\u4eec\u53bb\u770b\u770b\u4e0a\u9762\u5199\u7684\u662f\u4ec0\u4e48\u3002",
                    "\u4f60\u5feb\u8fc7\u6765\uff0c\u5c0f\u5527\uff01\u8fd9\u4e0a\u9762\u8bf4\u6709\u4e2a\u6ce1\u6ce1\u6311\u6218\u5927\u8d5b\u6b63\u5728\u4e3e\u884c\uff0c\u60f3\u8981\u53c2\u8d5b\u7684\u9009\u624b\u9700\u8981\u53bb\u6076\u9b54\u8c37\u63a5\u53d7\u6311\u6218\u8d44\u683c\u8d5b\u3002",
                    "\u771f\u7684\u5417\uff1f\u592a\u597d\u4e86\uff0c\u8fd9\u4e0b\u4e0d\u6101\u6ca1\u6709\u6ce1\u6ce1\u73a9\u4e86\u3002",
                    "\u4e0d\u8fc7\uff0c\u6211\u4eec\u80fd\u901a\u8fc7\u8d44\u683c\u8d5b\u5417\uff1f\u6211\u6709\u70b9\u62c5\u5fc3\u3002",
                    "\u597d\u4e86\uff0c\u5148\u53bb\u770b\u770b\u518d\u8bf4\uff0c\u4e0d\u8bd5\u8bd5\u600e\u4e48\u4f1a\u77e5\u9053\u5462\uff1f\u51fa\u53d1\u5427\uff01" },
            { "\u5c0f\u5471\uff0c\u8fd9\u771f\u662f\u592a\u523a\u6fc0\u4e86\uff0c\u6211\u4eec\u901a\u8fc7\u4e86\u8d44\u683c\u8d5b\u4e86\uff0c\u63a5\u4e0b\u6765\u5c31\u6709\u66f4\u591a\u7684\u6ce1\u6ce1\u53ef\u4ee5\u73a9\u4e86\u3002",
                    "\u53ef\u662f\u6211\u4eec\u4e5f\u662f\u6d89\u9669\u8fc7\u5173\u5462\uff0c\u63a5\u4e0b\u6765\u7684\u6311\u6218\u4e0d\u77e5\u9053\u80fd\u4e0d\u80fd\u5b8c\u6210\u5462\u3002",
                    "\u6ca1\u5173\u7cfb\uff0c\u6211\u4eec\u7edd\u5bf9\u53ef\u4ee5\u7684\uff0c\u73b0\u5728\u6211\u5df2\u7ecf\u627e\u5230\u4e00\u4e9b\u8bc0\u7a8d\u4e86\uff0c\u53ea\u8981\u518d\u5b9e\u6218\u4e2d\u591a\u52a0\u7ec3\u4e60\u5c31\u884c\u4e86\u3002",
                    "\u53ef\u662f\u6211\u8fd8\u662f\u8fd8\u662f\u5f88\u62c5\u5fc3\uff0c\u6211\u4eec\u771f\u7684\u80fd\u884c\u5417\uff1f\u611f\u89c9\u5c31\u8ddf\u505a\u68a6\u4e00\u6837\u3002",
                    "\u6ca1\u95ee\u9898\u7684\uff0c\u6211\u4eec\u7ee7\u7eed\u524d\u8fdb\u5427\uff0c\u53bb\u53c2\u52a0\u4e03\u5f69\u7801\u5934\u7684\u9884\u8d5b\u89d2\u9010\u3002" },
            { "\u5594\uff01\u8fd9\u7b80\u76f4\u8ddf\u505a\u68a6\u4e00\u6837\uff0c\u6ca1\u60f3\u5230\u6211\u4eec\u5c45\u7136\u80fd\u8fd9\u4e48\u987a\u5229\u7684\u5c31\u901a\u8fc7\u4e86\u9884\u8d5b\u3002",
                    "\u6211\u5c31\u8bf4\u80fd\u884c\u5427!\u8d44\u683c\u8d5b\u7684\u65f6\u5019\u6211\u4eec\u592a\u7d27\u5f20\u4e86\uff0c\u51fa\u73b0\u4e86\u51e0\u6b21\u5931\u8bef\uff0c\u53ea\u8981\u6211\u4eec\u80fd\u6b63\u5e38\u53d1\u6325\uff0c\u4e00\u5b9a\u80fd\u53d6\u5f97\u5f88\u597d\u7684\u6210\u7ee9\u7684\u3002",
                    "\u6211\u73b0\u5728\u5f00\u59cb\u6709\u70b9\u8feb\u4e0d\u53ca\u5f85\u7684\u5fc3\u60c5\u4e86\uff0c\u60f3\u5c3d\u5feb\u53c2\u52a0\u4e0b\u4e00\u6b21\u7684\u6dd8\u6c70\u8d5b\u3002\u5bf9\u4e86\uff0c\u4e0b\u4e00\u573a\u6bd4\u8d5b\u5728\u4ec0\u4e48\u5730\u65b9\u5462\uff1f",
                    "\u54c7\uff01\u4e0b\u4e00\u6b21\u7684\u6bd4\u8d5b\u5728\u7f8e\u4e3d\u7684\u661f\u6708\u6e2f\uff0c\u5b9e\u5728\u592a\u597d\u4e86\u3002",
                    "\u51fa\u53d1\u54af\uff01" },
            { "\u6ca1\u60f3\u5230\u6211\u4eec\u5c45\u7136\u80fd\u8fdb\u5165\u534a\u51b3\u8d5b\uff0c\u5b9e\u5728\u662f\u592a\u5e78\u8fd0\u4e86\u3002",
                    "\u4f60\u771f\u5389\u5bb3\uff0c\u5c0f\u5527\uff0c\u80fd\u548c\u4f60\u4e00\u8d77\u53c2\u52a0\u6ce1\u6ce1\u6bd4\u8d5b\u5b9e\u5728\u662f\u592a\u9ad8\u5174\u4e86\u3002",
                    "\u5475\u5475\uff01\u522b\u8fd9\u4e48\u8bf4\uff0c\u4f60\u4e5f\u5f88\u5389\u5bb3\u554a!\u8981\u4e0d\u662f\u6709\u4f60\uff0c\u6211\u4e00\u4e2a\u4eba\u4e5f\u8fdb\u4e0d\u4e86\u534a\u51b3\u8d5b\u554a\u3002",
                    "\u6211\u4eec\u8981\u66f4\u52a0\u52aa\u529b\uff0c\u65e2\u7136\u8fdb\u4e86\u534a\u51b3\u8d5b\uff0c\u4e00\u5b9a\u8981\u52a0\u6cb9\u53c2\u52a0\u51b3\u8d5b\uff0c\u6211\u53ef\u4e0d\u60f3\u7559\u4e0b\u9057\u61be\u3002",
                    "\u55ef\uff0c\u6211\u4eec\u4e00\u8d77\u52aa\u529b\uff0c\u5411\u51b3\u8d5b\u51fa\u53d1\u3002" },
            { "\u4e0d\u597d\u4e86\uff0c\u5c0f\u5527\uff0c\u542c\u8bf4\u6709\u4eba\u6765\u6ce1\u6ce1\u5927\u8d5b\u6363\u4e71\u3002",
                    "\u554a\uff1f\u600e\u4e48\u56de\u4e8b\uff1f\u4f60\u6162\u6162\u8bf4\u7ed9\u6211\u542c\u3002",
                    "\u53e6\u5916\u4e00\u7ec4\u51b3\u8d5b\u9009\u624b\u88ab\u6d53\u70df\u706b\u5c71\u7684\u5927\u9b54\u738b\u6293\u53bb\u4e86\uff0c\u4ed6\u8bf4\u53ea\u6709\u80fd\u6218\u80dc\u4ed6\u7684\u4eba\u624d\u6709\u8d44\u683c\u79f0\u4e3a\u6ce1\u6ce1\u9ad8\u624b\u3002",
                    "\u592a\u53ef\u6076\u4e86\uff0c\u5c45\u7136\u7528\u8fd9\u6837\u7684\u624b\u6bb5\uff0c\u6709\u672c\u4e8b\u600e\u4e48\u4e0d\u6765\u6b63\u5927\u5149\u660e\u7684\u53c2\u52a0\u6bd4\u8d5b\u3002",
                    "\u73b0\u5728\u600e\u4e48\u529e\u554a\uff1f\u5c0f\u5527\uff1f",
                    "\u65e2\u7136\u4ed6\u8fd9\u4e48\u8bf4\uff0c\u90a3\u4e48\u6211\u4eec\u5c31\u53bb\u4f1a\u4e00\u4f1a\u8fd9\u4e2a\u53ef\u6076\u7684\u9b54\u738b\uff0c\u770b\u770b\u4ed6\u5230\u5e95\u6709\u591a\u5927\u7684\u672c\u4e8b\u3002" },
            { "\u8fd9\u4e0b\u603b\u7b97\u5b89\u9759\u4e86\uff0c\u7834\u574f\u6bd4\u8d5b\u7684\u4eba\u7ec8\u4e8e\u88ab\u6536\u62fe\u6389\u4e86\u3002",
                    "\u6211\u4eec\u5feb\u8d70\u5427\uff01\u521a\u624d\u6709\u4eba\u4f20\u4fe1\u8fc7\u6765\u8bf4\uff0c\u53eb\u6211\u4eec\u5feb\u53bb\u6d77\u9a6c\u4e50\u56ed\u53c2\u52a0\u51b3\u8d5b\uff0c\u8fd8\u4e3a\u6211\u4eec\u51c6\u5907\u4e86\u4e00\u4e2a\u76db\u5927\u7684\u6b22\u8fce\u4eea\u5f0f\u5462\u3002",
                    "\u54e6\u5475\u5475\uff01\u6ca1\u60f3\u5230\u6211\u4eec\u8fd8\u6210\u4e86\u82f1\u96c4\u4e86\u3002\u73b0\u5728\u6211\u660e\u767d\u4e86\uff0c\u80fd\u4e0d\u80fd\u83b7\u5f97\u4f18\u80dc\u90fd\u6ca1\u6709\u5173\u7cfb\uff0c\u53ea\u8981\u80fd\u5feb\u4e50\u7684\u73a9\u6ce1\u6ce1\u5c31\u884c\u3002",
                    "\u662f\u554a\uff01\u53ea\u8981\u80fd\u4e00\u8d77\u73a9\u6ce1\u6ce1\uff0c\u8f93\u8d62\u53c8\u7b97\u4ec0\u4e48\u5462\uff1f\u51fa\u53d1\u5427\uff01\u5c0f\u5527\uff0c\u53bb\u5b8c\u6210\u6211\u4eec\u7684\u4f7f\u547d\uff0c\u65e0\u8bba\u8f93\u8d62\uff0c\u6211\u4eec\u90fd\u4e0d\u4f1a\u518d\u6709\u9057\u61be\u4e86\u3002" }
    };

    /**
     * Portrait drawn mirrored at the bottom left of the story panel, /tx1.
     */
    private Image leftPortrait = null;
    /**
     * Portrait drawn at the bottom right of the story panel, /tx2.
     */
    private Image rightPortrait = null;
    /**
     * Current story line split to 146 pixels by wrapText. drawStory shows two of these lines at a
     * time.
     */
    private String[] wrappedLines;
    /**
     * First visible row within wrappedLines. drawStory moves it two rows per confirm.
     */
    private int lineOffset;
    /**
     * Index of the current line in storyLines[storyLevelIndex].
     */
    private int lineIndex;
    /**
     * Number of loop passes in the last wrapText call.
     */
    private static int wrapCount;
    /**
     * -1 makes drawQuote pick a new quote. State 15 resets it, so each map visit gets a fresh
     * pick.
     */
    private byte quoteIndex = -1;
    /**
     * Pixel scroll of the help and about text, stepped by 10.
     */
    private int scrollOffset = 0;
    /**
     * Left soft-key icon, drawn 28 pixels up from the bottom left.
     */
    private static Image okImage = null;
    /**
     * Right soft-key icon, drawn 28 pixels up from the bottom right.
     */
    private static Image exitIconImage = null;
    /**
     * Stage 1..8 shown on the HUD. nextLevel advances it before state 9 shows it, so state 9
     * prints stageNumber - 1.
     */
    private byte stageNumber = 1;
    /**
     * First of the two frames that aim dots alternate between.
     */
    private Image aimDotImage0 = null;
    /**
     * Second aim-dot frame.
     */
    private Image aimDotImage1 = null;
    /**
     * y limit of the aim guide. drawGameScreen hides dots at or above it.
     */
    private int aimPathTop = 0;
    /**
     * Shared by drawGameScreen and drawLevelMap. Each reloads it with its own period: 5 gives one
     * ring every 6 frames, 125 gives one marker every 26 frames.
     */
    private byte blinkTimer = 5;
    /**
     * Left figure frame, 0 or 1 in play and 2 after a loss.
     */
    private byte launcherFrame = 0;
    /**
     * Frames until the left figure toggles, reloaded with 30.
     */
    private byte launcherTimer = 30;
    /**
     * Right figure frame, 0 or 1 in play and 2 after a loss.
     */
    private byte launcherAltFrame = 0;
    /**
     * Starts at 50 and is reloaded with 30, so the two figures toggle out of step.
     */
    private byte launcherAltTimer = 50;
    /**
     * Set by run after a row push and cleared by the next paint, so flying bubbles are tested once
     * in place before they move again.
     */
    private boolean rowPushed = false;

    /**
     * Toggled by key 0, which also rebuilds the aim path. It is stored in the save.
     */
    private static byte aimMode = 1;

    /**
     * Set when a matched group is removed. The next tick then looks for bubbles no longer
     * connected to the top row.
     */
    private static boolean floatCheckPending = false;

    /**
     * Scratch list for the drop check: bubbles in the top row (y <= 30).
     */
    private ObjectList aboveBubbles = new ObjectList();
    /**
     * Scratch list for the drop check: every other stuck bubble. Anything still in it at the end
     * that is not anchored falls.
     */
    private ObjectList checkBubbles = new ObjectList();
    /**
     * Queue for the drop check, seeded with second-row bubbles (y == 48) and grown as connections
     * spread.
     */
    private ObjectList touchedBubbles = new ObjectList();

    /**
     * Box size used for collisions and for the ring around the preview bubble. Row pitch is 18, so
     * vertical neighbours overlap by 2 pixels.
     */
    private static int bubbleWidth = 20;
    /**
     * Height of the collision box, matching bubbleWidth.
     */
    private static int bubbleHeight = 20;

    /**
     * Single generator shared by every randomInt call, seeded with the start time.
     */
    private static Random random = new Random(System.currentTimeMillis());

    // 图片缓存与引用计数
    private static Hashtable imageCache = new Hashtable();
    /**
     * Per-path load counter. loadImage raises it on each cache hit, and unloadImage drops it
     * together with the image whatever its value.
     */
    private static Hashtable imageRefCount = new Hashtable();

    /**
     * Next step of loadGameImages, 0..8. It returns to 0 when the last step finishes.
     */
    private int loadStep = 0;

    /**
     * Player loaded with sound 0, played when the fade-in ends.
     */
    private SoundManager startEffect = null;
    /**
     * Three players loaded with sound 1, played in turn on each shot so that a new shot can sound
     * while an earlier one still plays.
     */
    private SoundManager[] shotEffects = null;
    /**
     * Next player in shotEffects, wrapping at effectPoolSize.
     */
    private byte shotIndex = 0;
    /**
     * Three players loaded with sound 2, played in turn when a shot sticks.
     */
    private SoundManager[] stickEffects = null;
    /**
     * Next player in stickEffects.
     */
    private byte stickIndex = 0;
    /**
     * Three players loaded with sound 3, played in turn after each drop check.
     */
    private SoundManager[] dropEffects = null;
    /**
     * Next player in dropEffects.
     */
    private byte dropIndex = 0;
    /**
     * Three players loaded with sound 4, played in turn on wall bounces and top hits.
     */
    private SoundManager[] wallEffects = null;
    /**
     * Next player in wallEffects.
     */
    private byte wallIndex = 0;
    /**
     * Size of each effect pool. The loader and releaseGameResources both loop to it.
     */
    private byte effectPoolSize = 3;

    /**
     * Next step of loadMapImages, 0..5. It returns to 0 when the last step finishes.
     */
    private byte imageLoadStep = 0;

    /**
     * Map background /map0, drawn at (panX, panY - 40).
     */
    private Image mapBackground = null;
    /**
     * True once the saved board has been used, or when a New Game starts. It stops later stage
     * loads from reading the record again.
     */
    private boolean saveBoardUsed = false;

    /**
     * Four frames of the runner drawn at the end of the loading bar.
     */
    private Image[] loadingFrames;
    /**
     * Current runner frame, cycling 0..3.
     */
    private byte loadingFrame = 0;

    /**
     * /l0, the backdrop of the loading, sound and quote screens.
     */
    private Image titleBg = null;
    /**
     * /l1, the empty loading bar drawn at (5, 228).
     */
    private Image loadingBarBg = null;
    /**
     * /l2, the bar fill. Its width is the 100% mark.
     */
    private Image loadingBarFill = null;
    /**
     * /l3, the panel behind the quote text.
     */
    private Image loadingBg = null;

    /**
     * Milliseconds into the current fade, back to 0 when the fade ends.
     */
    private static short fadeCounter = 0;
    /**
     * Alpha of the black layer in state 8.
     */
    private static short fadeAlpha = 0;

    /**
     * Volume bar background, also used to test whether the sound images are loaded.
     */
    private static Image musicIcon = null;
    /**
     * Volume bar fill, drawn in 9-pixel steps over musicIcon.
     */
    private static Image sfxIcon = null;
    /**
     * Whether music should be playing. hideNotify and a zero volume clear it, raising the volume
     * or resuming sets it.
     */
    public static boolean musicOn = false;
    /**
     * 0 when the music row has the arrow, 1 for effects. Up and down swap it.
     */
    private static byte soundSelection = 0;
    /**
     * Music player, shared by all screens. Its volume field is the music level 0..100.
     */
    public static SoundManager sound = new SoundManager();
    /**
     * Track for sound.setState: 0 title and map, 1 game.
     */
    private static byte soundState = 0;

    /**
     * 半透明底上的分页文字
     */
    private void drawTextPage(Graphics g, int x, int y,
                              int width, int height, Image band, String[] lines, int page,
                              int pageCount) {
        frameCounter++;
        short screenW = screenWidth;
        short screenH = screenHeight;
        g.setClip(0, 0, screenW, screenH);
        // Passes the page rectangle and colorArgb to SpriteRenderer.draw with the full-screen
        // clip, before the body clip is set.
        SpriteRenderer.draw(g, colorArgb, 0, 0, width, height);
        // Clips the body above the footer, so long pages are cut off instead of covering the page
        // counter.
        g.setClip(0, 0, screenW, screenH - 30);
        g.setColor(0xffffff);
        for (int i = 0; i < lines.length; i++) {
            g
                    .drawString(lines[i], screenW >> 1,
                            10 + i * (Font.getFont(Font.FACE_PROPORTIONAL,
                                    Font.STYLE_PLAIN, Font.SIZE_SMALL)).getHeight(),
                            Graphics.HCENTER | Graphics.TOP);
        }
        g.setClip(0, 0, screenW, screenH);
        g.drawLine(0, screenH - 30, screenW, screenH - 30);
        // With page 2 of 5 this prints "2/5", centred 25 pixels above the bottom.
        g.drawString("" + page + "/" + pageCount, screenW >> 1, screenH - 25,
                Graphics.HCENTER | Graphics.TOP);
        drawLeftSoftKey(g);
        drawRightSoftKey(g);
    }

    /**
     * 退出确认画面
     */
    private void drawExitPrompt(Graphics g, int width, int height,
                                   String[] lines) {
        // Black screen with the exit logo centred, the prompt lines from 20 pixels above the
        // centre and text soft-key labels. run reads the keys for state 110: the left soft key
        // opens appDownloadUrl and quits, the right one quits.
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (exitLogoImage == null) {
            exitLogoImage = loadImage("/logo/exit");
        }
        drawImage(g, exitLogoImage, screenWidth >> 1,
                (screenHeight >> 1) - (exitLogoImage.getHeight() >> 1),
                Graphics.HCENTER | Graphics.TOP);

        // Stops the prompt lines one small-font line plus 5 pixels above the bottom, so they
        // cannot run into the soft-key labels.
        g.setClip(0, 0, screenWidth, screenHeight - proportionalFont.getHeight() - 5);
        for (int i = 0; i < lines.length; i++) {
            g.setColor(0xffffff);
            g.drawString(lines[i], screenWidth >> 1,
                    (screenHeight >> 1) + i * proportionalFont.getHeight() - 20,
                    Graphics.HCENTER | Graphics.TOP);

        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawString("确定", 3, height - 3, Graphics.LEFT | Graphics.BOTTOM);
        g.drawString("退出", width - 3, height - 3, Graphics.RIGHT
                | Graphics.BOTTOM);
    }

    /**
     * 发送短信
     */
    private boolean sendSms(String address, String text) {
        // Clears the previous connection so that the close test at the end only sees one opened by
        // this call.
        smsConnection = null;
        boolean suc = true;
        try {
            String url = "sms://" + address;
            smsConnection = (MessageConnection) Connector.open(url);
            TextMessage m = (TextMessage) smsConnection
                    .newMessage(MessageConnection.TEXT_MESSAGE);
            m.setAddress(url);
            m.setPayloadText(text);
            smsConnection.send(m);
            // One segment gives 1 << 10 = 1024, the only value the state 99 check accepts. Zero
            // segments stays 0.
            segmentCount = smsConnection.numberOfSegments(m);
            if (segmentCount > 0) {
                segmentCount <<= 10;
            }
            // Kept for run, which requires an '@' in this text.
            smsResponse = smsConnection.toString();
        } catch (Throwable t) {
            suc = false;
        }

        // true is returned only when the send path finished and close did not throw. A null
        // connection (open failed) or a failed close gives false.
        if (smsConnection != null) {
            try {
                smsConnection.close();
                return suc;
            } catch (Exception x) {
                return false;
            }
        }
        return false;
    }

    public BubbleDragon() {
        // Full-screen mode is set first, so the getWidth and getHeight calls below return the
        // whole display.
        setFullScreenMode(true);
        screenWidth = (short) getWidth();
        screenHeight = (short) getHeight();
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                Font.SIZE_SMALL);
        // Measured on one CJK glyph. Wrapping by character count assumes every glyph is this wide.
        charWidth = (byte) font.stringWidth("我");
        lineHeight = (byte) font.getHeight();
        // For example 240 wide with 12-pixel glyphs: (240 - 30) / 12 = 17.
        charsPerLine = (byte) ((screenWidth - 15 * 2) / charWidth);
        System.out.println(charWidth + "," + lineHeight + "," + charsPerLine);
        try {
            // The first block only creates the record: an empty store gets record 1 holding false,
            // an empty name and level 1. Later saves rewrite this record in the longer format that
            // loadGame reads.
            RecordStore recordStore = RecordStore.openRecordStore(saveRecordName, true);
            int numRecords = recordStore.getNumRecords();
            if (numRecords == 0) {
                // 没有记录时写入初始存档
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);

                dataOutputStream.writeBoolean(hasSave);
                dataOutputStream.writeUTF(playerName);
                dataOutputStream.writeByte(level);

                byte[] byteArray = byteArrayOutputStream.toByteArray();
                recordStore.addRecord(byteArray, 0, byteArray.length);
                dataOutputStream.close();
                byteArrayOutputStream.close();
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }

        // Reads back the flag, the name and the level. Any failure prints a trace and leaves the
        // defaults: no save, level 1.
        try {
            RecordStore recordStore = RecordStore.openRecordStore(saveRecordName, true);
            byte[] data = recordStore.getRecord(1);
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);

            hasSave = dataInputStream.readBoolean();
            playerName = dataInputStream.readUTF();
            // The placeholder is kept in memory and written back by the next save.
            if (playerName.equals("")) {
                playerName = "--/-- --/--";
            }
            level = dataInputStream.readByte();
            // Continue resumes from this level.
            savedLevel = level;
            dataInputStream.close();
            byteArrayInputStream.close();
            recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A save makes Continue (entry 1) the starting title selection.
        if (hasSave) {
            menuSelectionIndex = 1;
        }
        // savedChoice is read from the config further down, so this test sees its default of 0 and
        // sets logoFrame to 40.
        if (savedChoice == 0) {
            logoFrame = 40;
        } else if (savedChoice == 1) {
            logoFrame = 20;
        }

        // 读取配置信息
        ConfigReader configReader = new ConfigReader("/qy", "n73");
        configDivisor = configReader.readDivisor();
        configDividend = configReader.readDividend();
        // starRating is the integer quotient, for example 7 / 2 = 3.
        starRating = (byte) (configDividend / configDivisor);
        savedChoice = configReader.readChoice();
        trialMode = configReader.readTrialMode();
        soundDisabled = configReader.readSoundDisabled();
        canRetry = configReader.readCanRetry();
        smsPayload = configReader.readSmsPayload();
        smsAddress = "12345678901";

        openText = configReader.readDialogText(0);
        lostText = configReader.readDialogText(1);
        appDownloadUrl = configReader.readAppUrl();
        promptText = configReader.readPromptText();
        introTextRaw = configReader.readIntroText();
        // About text breaks at each newline and wherever a line would pass screenWidth - 112
        // pixels, the width of the About text area.
        aboutLines = wrapText(introTextRaw, screenWidth - 112,
                font, '\n');

        if (soundDisabled) {
            starRating = 0;
        }
        openDialog = new DialogBox("open", starRating, (byte) 99,
                wrapText(openText, screenWidth - 10 * 2, proportionalFont, 'n'));
        openDialog.show();
        lostDialog = new DialogBox("lost", (byte) 1, (byte) 100,
                wrapText(lostText, screenWidth - 10 * 2, proportionalFont, 'n'));
        lostDialog.show();
        // musicOn is still false here, so no track is started before the sound settings page.
        if (musicOn) {
            sound.setState(soundState);
        }
        // The game thread starts last, so its first tick sees every field set above.
        new Thread(this).start();
    }

    private void resetGame() {
        // Sets level 1 values: goal 1200, three colours, a 12-second row timer. It then builds
        // three rows from an empty board, alternately 10 and 11 bubbles wide, ending with rowShift
        // 1.
        level = 1;
        score = 0;
        scoreGoal = 1200;
        rowShift = 0;
        colorCount = 3;
        timeLimit = 12000;
        elapsedTime = 0;
        stuckBubbles.clear();
        for (int row = 0; row < 3; row++) {
            // recompute is false because loadGameImages creates launcher only after this returns,
            // and updateAimPath reads launcher.
            addBubbleRow(false, (byte) 0);
        }
    }

    /**
     * 所有泡泡下移一行，并在顶部补一行新泡泡
     */
    private void addBubbleRow(boolean recompute, byte target) {
        // target 0 works on the live board and any other value on secondaryBubbles. Existing rows
        // move down 18 pixels, then a new row is added at y 30, and the board is sorted again.
        ObjectList bubbles = (target == 0 ? stuckBubbles : secondaryBubbles);
        int count = bubbles.items.length;
        for (int i = 0; i < count; i++) {
            Bubble bubble = (Bubble) bubbles.items[i];
            // The row pitch is 18 while bubbles are 20 high, so rows overlap by 2 pixels. Vertical
            // neighbours therefore touch under intersects.
            bubble.y += 18;
        }

        int x;
        // rowShift records which layout the top row has. 0 adds ten bubbles at x 20..200 and
        // leaves 1, 1 adds eleven at x 10..210 and leaves 0, so a row sits half a cell off the one
        // below it.
        if (rowShift == 0) {
            rowShift = 1;
            x = 20;
            for (int col = 0; col < 10; col++) {
                // randomInt(2, 0, colorCount) returns 0..colorCount-1, so with colorCount 3 the
                // colours are 0, 1 or 2.
                Bubble newBubble = new Bubble((byte) randomInt(2, 0, colorCount), x, 30);
                if (target == 0) {
                    stuckBubbles.add(newBubble);
                } else {
                    secondaryBubbles.add(newBubble);
                }
                x += 20;
            }
        } else if (rowShift == 1) {
            rowShift = 0;
            x = 10;
            for (int col = 0; col < 11; col++) {
                Bubble newBubble = new Bubble((byte) randomInt(2, 0, colorCount), x, 30);
                if (target == 0) {
                    stuckBubbles.add(newBubble);
                } else {
                    secondaryBubbles.add(newBubble);
                }
                x += 20;
            }
        }
        // sortBubbles sorts stuckBubbles even when this call filled secondaryBubbles.
        sortBubbles();
        // When recompute is set, the aim guide is rebuilt against the moved board.
        if (recompute) {
            updateAimPath();
        }
    }

    protected final void hideNotify() {
        // States 0, 99, 103 and 104 are left as they are: paused already, or on an activation
        // screen. Any other state is saved in pausedState and replaced by 0, and music is released
        // if it is playing.
        if (state != 0 && state != 99 && state != 103
                && state != 104) {
            pausedState = state;
            state = 0;
            // With menuActive false the title menu ignores keys while paused. keyPressed sets it
            // again when the title is resumed with no sub-screen open.
            menuActive = false;
            if (sound.enabled) {
                musicOn = false;
                sound.release();
            }
        }
    }

    /**
     * Holds the canvas lock, the same lock run takes for its tick, so board lists are never
     * changed by both at once. Flying bubbles move in here, and most screens also read keys and
     * change state here.
     */
    protected final synchronized void paint(Graphics g) {
        // Clears to black first. State 2 draws nothing else, so it shows one black frame.
        g.setColor(0x000000);
        g.setFont(font);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // 暂停：重画被暂停的界面并盖上提示
        if (state == 0) {
            // Redraws the interrupted screen without its logic. Every state not listed, including
            // play, its menus and confirms, falls through to drawGameScreen.
            if (pausedState == 1) {
                drawIntro(g);
            } else if (pausedState == 2 || pausedState == 3 || pausedState == 13) {
                drawTitleMenu(g);
            } else if (pausedState == 5) {
                // true only draws the progress bar, so no loading step runs while paused.
                loadGameImages(g, true);
            } else if (pausedState == 14 || pausedState == 17) {
                drawLevelMap(g);
            } else if (pausedState == 16) {
                drawQuote(g);
            } else if (pausedState == 15) {
                loadMapImages(g, true);
            } else if (pausedState == 110) {
                drawExitPrompt(g, screenWidth, screenHeight, wrapText(promptText, screenWidth, proportionalFont, '\n'));
            } else {
                drawGameScreen(g);
            }
            drawFrame(g);
            // Pause caption centred on the screen over the frame.
            drawOutlinedTextAligned(g, "游戏暂停", screenWidth >> 1, (screenHeight >> 1) - (lineHeight >> 1), 0xffff00, 0xcc8f33, Graphics.HCENTER | Graphics.TOP);
            // The right soft-key icon, which resumes, needs exitIconImage. It may not have been
            // loaded yet on screens before the title.
            if (exitIconImage == null) {
                exitIconImage = loadImage("/exit");
            }
            drawRightSoftKey(g);
            // Returns so no state logic or key handling runs while paused. Only keyPressed can
            // leave state 0.
            return;
        }

        switch (state) {
            case 1:
                drawIntro(g);
                // Moves the first logo forward until logoFrame reaches 20.
                if (logoFrame < 20)
                    logoFrame++;
                break;

            case 2:
                // One black frame between the sound settings page and the title menu.
                state = 3;
                break;

            case 3:
                // The title menu reads keys only while menuActive is set, so an open sub-screen
                // draws over it and takes the keys.
                drawTitleMenu(g);
                drawSubScreen(g);
                break;

            case 4:
                drawGameScreen(g);
                // inputEnabled false hands the frame to the sub-screen drawn by
                // drawSubScreen. Closing a sub-screen sets it back to true.
                if (inputEnabled) {
                    // 暂停菜单
                    int menuX = (screenWidth >> 1) - 28;
                    // Pause menu layout: for a 320-pixel screen the first row is at 160 - 75 + 27
                    // = 112, and each row is 25 pixels lower.
                    int menuY = (screenHeight >> 1) - 75 + 27;
                    drawFrame(g);
                    // Cursor y for the selected row. menuIndex 2 places it at menuY + 50.
                    int cursorY = menuY + menuIndex * 25;
                    drawImage(g, menuCursorImage, menuX - 23, cursorY, Graphics.TOP | Graphics.LEFT);
                    // The second copy of the cursor, cut to 19 x 19, sits at the right end of the
                    // row.
                    drawImageRegion(g, menuCursorImage, 0, 0, 19, 19, 0, menuX + 67, cursorY, Graphics.TOP | Graphics.LEFT);

                    // Five rows, each a 63 x 17 strip of /menu chosen by menuRowOffsets.
                    for (int index = 0; index < menuRowOffsets.length; index++) {
                        drawImageRegion(g, menuImage, 0,
                                menuRowOffsets[index] * 17,
                                63, 17, 0,
                                menuX, menuY,
                                Graphics.TOP | Graphics.LEFT);
                        menuY += 25;
                    }
                    // The saved message covers the menu. Any of the two soft keys or fire closes
                    // it, and resetKeys stops the same press from also choosing an entry.
                    if (savePending) {
                        drawDialogText(g, "游戏保存成功！");
                        if (isKeyPressed(-7) || isKeyPressed(-6) || isKeyPressed(FIRE)) {
                            savePending = false;
                            resetKeys();
                        }
                    }
                    // Entry 0 resumes play, 1 opens help, 2 settings, 3 the save confirm
                    // (sub-screen 5). Entry 4 is handled just below.
                    if (isKeyPressed(-6) || isKeyPressed(FIRE)) {
                        switch (menuIndex) {
                            case 0:
                                state = 6;
                                break;
                            case 1:
                                inputEnabled = false;
                                subScreen = 0;
                                scrollOffset = 0;
                                break;
                            case 2:
                                inputEnabled = false;
                                subScreen = 1;
                                break;
                            case 3:
                                inputEnabled = false;
                                subScreen = 5;
                                break;
                            default:
                                break;
                        }
                    }
                    // Entry 4 asks before returning to the title.
                    if (menuIndex == 4 && (isKeyPressed(-6) || isKeyPressed(FIRE))) {
                        state = 12;
                    } else if (isKeyPressed(-7)) {
                        if (savePending) {
                            savePending = false;
                        } else {
                            state = 6;
                        }
                    }
                    // Up and down wrap between 0 and 4, and are ignored while the saved message is
                    // shown.
                    if (!savePending) {
                        if (isKeyPressed(UP)) {
                            if (menuIndex == 0) {
                                menuIndex = 4;
                            } else {
                                menuIndex--;
                            }
                        } else if (isKeyPressed(DOWN)) {
                            if (menuIndex == 4) {
                                menuIndex = 0;
                            } else {
                                menuIndex++;
                            }
                        }
                    }
                    // Keys are cleared once per frame after every check, so one press acts only
                    // once.
                    resetKeys();
                    drawLeftSoftKey(g);
                    drawRightSoftKey(g);
                    // The menu frame ends here, and drawSubScreen runs only when inputEnabled is
                    // false.
                    break;
                }
                // Draws the open sub-screen over the paused game.
                drawSubScreen(g);
                break;

            case 5:
                // One loading step per frame. loadStep comes back to 0 only after step 8, which is
                // when the block below runs.
                loadGameImages(g, false);
                if (loadStep == 0) {
                    // Switches to the game track if music is on.
                    if (musicOn) {
                        soundState = 1;
                        SoundManager.stopAll();
                        if (sound.state != soundState) {
                            sound.setState(soundState);
                        }
                    }
                    // Loading ends in the fade-in. saveSlot returns to 1 so that later stage loads
                    // keep the saved-game path in loadGameImages.
                    state = 8;
                    fadeDirection = 1;
                    saveSlot = 1;
                    launcherFrame = 0;
                    launcherTimer = 30;
                    launcherAltFrame = 0;
                    launcherAltTimer = 50;
                    // Stage from level: 1..5 is 1, 6..10 is 2, up to 36..40 which is 8, so level
                    // 12 gives 3.
                    if (level <= 5) {
                        stageNumber = 1;
                    } else if (level <= 10) {
                        stageNumber = 2;
                    } else if (level <= 15) {
                        stageNumber = 3;
                    } else if (level <= 20) {
                        stageNumber = 4;
                    } else if (level <= 25) {
                        stageNumber = 5;
                    } else if (level <= 30) {
                        stageNumber = 6;
                    } else if (level <= 35) {
                        stageNumber = 7;
                    } else if (level <= 40) {
                        stageNumber = 8;
                    }
                }
                break;
            case 6:
                drawGameScreen(g);
                break;
            case 8: {
                // 黑色遮罩淡出
                drawGameScreen(g);
                // One band of 20 rows. It is drawn down the screen in 20-pixel steps, so for 240 x
                // 320 the buffer holds 4,800 ints instead of 76,800.
                int[] fadeRow = new int[screenWidth * 20];
                // With fadeDirection 1, a black layer starts at alpha 255 and loses fadeStep (10)
                // each frame until fadeCounter reaches fadeDuration (1000 ms at 40 ms per frame).
                // That is 25 frames, the last drawn at alpha 15. Afterwards play starts (state 6)
                // with fadeDirection 0.
                if (fadeCounter == 0) {
                    // The first frame of a fade sets the start alpha: opaque for a fade-in, clear
                    // otherwise.
                    if (fadeDirection == 1) {
                        fadeAlpha = 255;
                    } else if (fadeDirection == 0) {
                        fadeAlpha = 0;
                    }
                }
                // Alpha goes into the top byte and RGB stays 0, so the layer is black at that
                // opacity.
                int fadeColor = fadeAlpha << 24;
                for (int i = 0; i < fadeRow.length; i++) {
                    fadeRow[i] = fadeColor;
                }
                for (int y = 0; y < screenHeight; y += 20) {
                    g.drawRGB(fadeRow, 0, screenWidth, 0, y, screenWidth, 20, true);
                }
                boolean finished;
                // Adds frameMs each frame. At 40 ms the fade ends on its 25th frame, when the
                // total reaches 1000.
                if ((fadeCounter += frameMs) >= fadeDuration) {
                    fadeCounter = 0;
                    finished = true;
                } else {
                    if (fadeDirection == 1) {
                        fadeAlpha -= fadeStep;
                    } else if (fadeDirection == 0) {
                        fadeAlpha += fadeStep;
                    }
                    finished = false;
                }
                // The start sound plays once, on the frame play begins.
                if (finished) {
                    startEffect.play();
                    fadeDirection = 0;
                    state = 6;
                }
                break;
            }
            case 9: {
                drawGameScreen(g);
                // nextLevel has already moved stageNumber to the next stage, so subtracting 1
                // names the stage just cleared.
                String showStr1 = "恭喜完成第" + (stageNumber - 1) + "关";
                String showStr2 = "是否存档？";
                drawImage(g, frameBackground, screenWidth >> 1,
                        (screenHeight >> 1) - (frameBackground.getHeight() >> 1), Graphics.HCENTER | Graphics.TOP);
                int textY = (screenHeight >> 1) - lineHeight;
                drawOutlinedTextAligned(g, showStr1, screenWidth >> 1, textY, 0xffff00, 0xcc8f33, Graphics.HCENTER | Graphics.TOP);
                textY += lineHeight;
                drawOutlinedTextAligned(g, showStr2, screenWidth >> 1, textY, 0xffff00, 0xcc8f33, Graphics.HCENTER | Graphics.TOP);

                // After a save the message waits for a confirm, then play resources are released
                // and the map for the new group is loaded (state 15).
                if (savePending) {
                    drawDialogText(g, "游戏保存成功！");
                    if (isKeyPressed(-6) || isKeyPressed(FIRE)) {
                        state = 15;
                        savePending = false;
                        releaseGameResources();
                    }
                    drawLeftSoftKey(g);
                } else {
                    drawLeftSoftKey(g);
                    drawRightSoftKey(g);
                    // The right soft key skips saving: the next group's map is prepared and
                    // loaded. A confirm saves instead, in the branch below.
                    if (!isKeyPressed(-6) && !isKeyPressed(FIRE)) {
                        if (isKeyPressed(-7)) {
                            setLevelIndex(g);
                            state = 15;
                            releaseGameResources();
                        }
                    } else if (level == 6 || level == 11 || level == 16 || level == 21
                            || level == 26 || level == 31 || level == 36) {
                        // Confirm acts only on a stage's first level. nextLevel enters state 9
                        // only on those levels. setLevelIndex runs first, so the map and story
                        // that follow belong to the new group.
                        setLevelIndex(g);
                        // With a save on record the overwrite prompt asks first. Otherwise a fresh
                        // three-row board is saved at once (withBoard false), so Continue starts
                        // the new stage on a new board.
                        if (hasSave) {
                            state = 19;
                            savePending = false;
                        } else {
                            savePending = saveGame(saveSlot, false);
                        }
                    }
                }
                resetKeys();
                break;
            }
            case 10:
                drawGameScreen(g);
                drawDialogText(g, "闯关失败加油哦");
                drawLeftSoftKey(g);

                // Confirm gives up and goes back to the title, which reloads its images because
                // titleLoaded is cleared.
                if (isKeyPressed(-6) || isKeyPressed(FIRE)) {
                    state = 3;
                    titleLoaded = false;
                    releaseGameResources();
                    subScreen = -1;
                    menuActive = true;
                    resetKeys();
                }
                break;
            case 12:
                drawGameScreen(g);
                drawFrame(g);
                drawOutlinedTextAligned(g, "是否回到主菜单？", screenWidth >> 1, (screenHeight >> 1) - (lineHeight >> 1), 0xffff00, 0xcc8f33, Graphics.HCENTER | Graphics.TOP);
                drawRightSoftKey(g);
                drawLeftSoftKey(g);
                // The left soft key returns to the title with the title track. The right one goes
                // back to the pause menu.
                if (isKeyPressed(-6)) {
                    if (musicOn) {
                        soundState = 0;
                        if (sound.state != soundState) {
                            sound.setState(soundState);
                        }
                    }
                    subScreen = -1;
                    menuActive = true;
                    state = 3;
                    releaseGameResources();
                    titleLoaded = false;
                } else if (isKeyPressed(-7)) {
                    state = 4;
                }
                resetKeys();
                break;

            case 13:
                g.setColor(0x000000);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(0xffffff);
                // The prompt and its yes and no labels are drawn as plain white text with no
                // images.
                g.drawString("是否退出游戏？", screenWidth >> 1, (screenHeight >> 1) - (proportionalFont.getHeight() >> 1), Graphics.HCENTER | Graphics.TOP);
                g.drawString("是", 3, screenHeight - 3, Graphics.LEFT | Graphics.BOTTOM);
                g.drawString("否", screenWidth - 3, screenHeight - 3, Graphics.RIGHT | Graphics.BOTTOM);
                // The left soft key moves to the exit prompt, whose keys run handles. The right
                // one goes back to the title.
                if (isKeyPressed(-6)) {
                    state = 110;
                } else if (isKeyPressed(-7)) {
                    menuActive = true;
                    state = 3;
                }
                // Both flags are cleared each frame while the question is up, so the title menu
                // ignores keys. They are set again only when returning to the title.
                menuActive = false;
                inputEnabled = false;
                if (state == 3) {
                    menuActive = true;
                    inputEnabled = true;
                }
                resetKeys();
                break;

            case 14:
                drawLevelMap(g);
                // The first confirm shows the level title. The second frees the map and starts
                // loading the game.
                if (isKeyPressed(-6)
                        || isKeyPressed(FIRE)) {
                    // Only the first confirm reaches this branch.
                    if (!showStory) {
                        showStory = true;
                    } else {
                        showStory = false;
                        fadeDirection = 1;
                        stuckBubbles.clear();
                        // The board is emptied before loading, so no old bubbles remain in the
                        // stuck list while the new board is being built.
                        state = 5;
                        // 释放地图资源
                        unloadImage("/map0");
                        // Frees one overlay for each finished group, matching how loadMapImages
                        // built mapLayers.
                        for (int index = 0; index < mapLayers.length; index++) {
                            unloadImage("/" + (index + 1) + "-1");
                        }
                        mapLayers = null;
                        for (int index = 0; index < mapFrames.length; index++) {
                            unloadImage("/" + (levelGroup + 1)
                                    + "-" + (index + 1));
                        }
                        mapFrames = null;
                        // All eight markers are freed, since loadMapImages loads all eight.
                        for (int i = 0; i < 8; i++) {
                            unloadImage("/" + (i + 1) + "-3");
                        }
                        characterFrames = null;
                        leftPortrait = null;
                        unloadImage("/tx1");
                        unloadImage("/tx2");
                        System.gc();
                    }
                }
                resetKeys();
                break;

            case 15:
                loadMapImages(g, false);
                // One loading step per frame. At imageLoadStep 0 the map set is complete, and the
                // quote screen starts with a fresh quote pick.
                if (imageLoadStep == 0) {
                    quoteIndex = -1;
                    lineIndex = 0;
                    lineOffset = 0;
                    storyLevelIndex = levelGroup;
                    // Story text is wrapped to 146 pixels, the width of the story panel.
                    wrappedLines = wrapText(storyLines[storyLevelIndex][lineIndex], 146, g.getFont(), '\n');
                    state = 16;
                }
                resetKeys();
                break;
            case 16:
                drawQuote(g);
                // Confirm leaves the quote for the story. The backdrop and quote panel are no
                // longer drawn, so their cache entries are dropped.
                if (isKeyPressed(-6) || isKeyPressed(FIRE)) {
                    lineIndex = 0;
                    lineOffset = 0;
                    storyLevelIndex = levelGroup;
                    state = 17;
                    wrappedLines = wrapText(storyLines[storyLevelIndex][lineIndex], 146, g.getFont(), '\n');
                    unloadImage("/l0");
                    titleBg = null;
                    unloadImage("/l3");
                    loadingBg = null;
                    System.gc();
                    sleep(20L);
                }
                resetKeys();
                break;
            case 17:
                drawStory(g);
                resetKeys();
                break;

            case 18:
                drawAllClearedScreen(g);
                resetKeys();
                break;
            case 19:
                drawGameScreen(g);
                // After a successful overwrite, confirm goes on to the map. Until then the prompt
                // asks whether to overwrite.
                if (savePending) {
                    drawDialogText(g, "游戏保存成功！");
                    if (isKeyPressed(-6) || isKeyPressed(FIRE)) {
                        state = 15;
                        savePending = false;
                        releaseGameResources();
                    }
                } else {
                    // The left soft key overwrites with a fresh three-row board. The right one
                    // goes to the map without saving.
                    drawOverwriteConfirm(g);
                    if (isKeyPressed(-6)) {
                        savePending = saveGame(saveSlot, false);
                    } else if (isKeyPressed(-7)) {
                        state = 15;
                        releaseGameResources();
                    }
                }
                resetKeys();
                break;

            case 99:
                drawGameScreen(g);
                // Activation pages from openDialog over the game screen. run reads the soft keys
                // for this state.
                drawTextPage(g, 0, 0, screenWidth, screenHeight, null, openDialog.lines, openDialog.first, openDialog.last);
                break;
            case 100:
                drawGameScreen(g);
                drawFrame(g);
                // Pages from lostDialog over the game screen and frame.
                drawTextPage(g, 0, 0, screenWidth, screenHeight, null, lostDialog.lines, lostDialog.first, lostDialog.last);
                break;
            case 103:
                g.setClip(0, 0, screenWidth, screenHeight);
                // Success screen. Confirm returns to play.
                SpriteRenderer.draw(g, colorArgb, 0, 0, screenWidth, screenHeight);
                drawGameScreen(g);
                drawFrame(g);
                g.setColor(0xffffff);
                drawOutlinedTextAligned(g, "激活成功", screenWidth >> 1, screenHeight >> 1, 0xffff00, 0xcc8f33, Graphics.HCENTER | Graphics.TOP);
                drawLeftSoftKey(g);
                // Confirm goes back to play.
                if (isKeyPressed(-6) || isKeyPressed(FIRE)) {
                    state = 6;
                }
                resetKeys();
                break;
            case 104:
                g.setClip(0, 0, screenWidth, screenHeight);
                SpriteRenderer.draw(g, colorArgb, 0, 0, screenWidth, screenHeight);
                drawGameScreen(g);
                drawFrame(g);
                g.setColor(0xffffff);
                drawOutlinedTextAligned(g, "发送失败", screenWidth >> 1, screenHeight >> 1, 0xffff00, 0xcc8f33, Graphics.HCENTER | Graphics.TOP);
                drawOutlinedTextAligned(g, "重试", 3, screenHeight - 3, 0xffff00, 0xcc8f33, Graphics.LEFT | Graphics.BOTTOM);
                drawOutlinedTextAligned(g, "取消", screenWidth - 3, screenHeight - 3, 0xffff00, 0xcc8f33, Graphics.RIGHT | Graphics.BOTTOM);

                // The right soft key gives up and returns to the title, freeing play resources.
                if (isKeyPressed(-7)) {
                    state = 3;
                    menuActive = true;
                    titleLoaded = false;
                    releaseGameResources();
                }
                // The left soft key retries from the activation page.
                if (isKeyPressed(-6)) {
                    state = 99;
                }
                resetKeys();
                break;
            case 110:
                // The prompt text is wrapped again each frame, at each newline and at full screen
                // width.
                drawExitPrompt(g, screenWidth, screenHeight, wrapText(promptText, screenWidth, proportionalFont, '\n'));
                break;
            default:
                break;
        }
        g.setColor(0xffffff);
    }

    private void setLevelIndex(Graphics g) {
        if (level <= 5) {
            levelGroup = 0;
        } else if (level <= 10) {
            levelGroup = 1;
        } else if (level <= 15) {
            levelGroup = 2;
        } else if (level <= 20) {
            levelGroup = 3;
        } else if (level <= 25) {
            levelGroup = 4;
        } else if (level <= 30) {
            levelGroup = 5;
        } else if (level <= 35) {
            levelGroup = 6;
        } else if (level <= 40) {
            levelGroup = 7;
        }
        lineIndex = 0;
        lineOffset = 0;
        storyLevelIndex = levelGroup;
        wrappedLines = wrapText(storyLines[storyLevelIndex][lineIndex], 146, g.getFont(), '\n');
        fadeDirection = 1;
    }

    /**
     * 全部通关画面
     */
    private void drawAllClearedScreen(Graphics g) {
        // Drawn over the game screen. Confirm returns to the title and releases play resources.
        drawGameScreen(g);
        if (frameBackground == null) {
            frameBackground = loadImage("/k0");
        }
        int x = (screenWidth >> 1) - 83;
        int y = (screenHeight >> 1) - 90 + 15;
        int width = frameBackground.getWidth();
        // Same slice height as drawFrame. The frame is drawn in two clipped slices, 4 pixels
        // further left than drawFrame puts it.
        int halfHeight = y - (frameBackground.getHeight() >> 6);
        g.setClip(x, y, width, halfHeight);
        drawImage(g, frameBackground, x, y, 0);
        g.setClip(x, y + halfHeight, width, halfHeight);
        drawImage(g, frameBackground, x, y + halfHeight - (frameBackground.getHeight() - halfHeight), 0);
        g.setClip(0, 0, screenWidth, screenHeight);
        x += 20;
        y += 60;
        // Characters per row inside 20-pixel margins. With a 180-pixel frame and 12-pixel glyphs
        // that is 11, so the 19-character message takes two rows, 11 and 8.
        int charsPerRow = (width - 40) / charWidth;
        String message = "恭喜您已通关,请期待更精彩的下一版本！";
        for (int i = 0; i < message.length(); i += charsPerRow) {
            if (i + charsPerRow > message.length()) {
                drawOutlinedText(g, message.substring(i, message.length()), x, y, 0xffff00, 0xcc8f33);
            } else {
                drawOutlinedText(g, message.substring(i, i + charsPerRow), x, y, 0xffff00, 0xcc8f33);
            }
            y += lineHeight;
        }
        if (isKeyPressed(-6) || isKeyPressed(FIRE)) {
            titleLoaded = false;
            state = 3;
            releaseGameResources();
            subScreen = -1;
            menuActive = true;
        }
        resetKeys();
    }

    /**
     * 启动标志与音量设置
     */
    private void drawIntro(Graphics g) {
        // Three pages chosen by logoFrame. The sound page is built from icons loaded once, has a
        // volume bar for music and one for effects, and is left by confirm, which frees the icons
        // and moves on to state 2.
        if (logoFrame < 20) {
            if (logoImage == null) {
                // When the resource cannot be read, loadEncryptedImage returns null, and the check
                // below skips drawing.
                logoImage = loadEncryptedImage("/logo");
            }
            if (logoImage != null) {
                g.drawImage(logoImage, (screenWidth >> 1) - (logoImage.getWidth() >> 1),
                        (screenHeight >> 1) - (logoImage.getHeight() >> 1), 0);
            }
            // On the last frame of the first logo the second one is loaded, so it is ready when
            // logoFrame reaches 20.
            if (logoFrame == 19) {
                logoImage = loadImage("/logo1");
                return;
            }
        } else {
            if (logoFrame >= 20 && logoFrame < 40) {
                if (logoImage == null) {
                    logoImage = loadImage("/logo1");
                }
                g.drawImage(logoImage, (screenWidth >> 1) - (logoImage.getWidth() >> 1),
                        (screenHeight >> 1) - (logoImage.getHeight() >> 1), 0);
                return;
            }
            // The sound page shows arrows and bars. Left and right change the selected volume
            // through adjustVolume.
            if (logoFrame == 40) {
                logoImage = null;
                // The icons are loaded only once. Leaving the page nulls musicIcon so they load
                // again on a later visit.
                if (musicIcon == null) {
                    musicIcon = loadImage("/music0");
                    sfxIcon = loadImage("/music1");
                    titleBg = loadImage("/l0");
                    okImage = loadImage("/ok");
                    if (selectorImage == null) {
                        selectorImage = loadImage("/sel");
                    }
                }
                drawImage(g, titleBg, 0, 0, 0);
                int y = (screenHeight >> 1) - 80;
                // Centres the bar, then moves it 2 glyphs right to make room for the row label.
                // ">>" applies to screenWidth minus the icon width.
                int x = (screenWidth - musicIcon.getWidth() >> 1) + (charWidth << 1);
                drawOutlinedText(g, "音乐：", x - charWidth * 3, y + 20, 0xffff00, 0xcc8f33);
                if (soundSelection == 0) {
                    drawImage(g, selectorImage, x - charWidth * 3 - 30, y + 10 + lineHeight - 6, 0);
                }
                g.drawImage(musicIcon, x, y - 5, 0);
                g.setColor(0x00ff00);
                int musicLevel;
                // Volume 0..100 gives level 0..5. Level 5 draws the whole fill, and lower levels
                // draw 39 + 9 * level pixels, so 60 shows 66 pixels.
                if ((musicLevel = sound.volume / 20) == 5) {
                    drawImage(g, sfxIcon, x, y - 5, 0);
                } else {
                    drawImageRegion(g, sfxIcon, 0, 0, 39 + musicLevel * 9, 43, 0, x, y - 5, 0);
                }
                y += 80;
                drawOutlinedText(g, "音效：", x - charWidth * 3, y + 20, 0xffff00, 0xcc8f33);
                if (soundSelection == 1) {
                    drawImage(g, selectorImage, x - charWidth * 3 - 30, y + 10 + lineHeight - 6, 0);
                }
                g.drawImage(musicIcon, x, y - 5, 0);
                g.setColor(0x00ff00);
                int effectLevel;
                if ((effectLevel = sfxVolume / 20) == 5) {
                    drawImage(g, sfxIcon, x, y - 5, 0);
                } else {
                    drawImageRegion(g, sfxIcon, 0, 0, 39 + effectLevel * 9, 43, 0, x, y - 5, 0);
                }
                y += 70;
                drawOutlinedText(g, "请按左右键调节音量大小",
                        (screenWidth >> 1) - (charWidth * 11 >> 1), y, 0xffff00, 0xcc8f33);
                // The soft-key icon is drawn only when not paused, because this page is also
                // redrawn under the pause overlay.
                if (state == 1) {
                    drawLeftSoftKey(g);
                }
                // Any other key changes the volume. Confirm frees the sound icons and goes through
                // state 2 to the title.
                if (!isKeyPressed(-6) && !isKeyPressed(FIRE)) {
                    adjustVolume();
                } else {
                    musicIcon = null;
                    sfxIcon = null;
                    unloadImage("/music0");
                    unloadImage("/music1");
                    loadStep = 0;
                    menuActive = true;
                    state = 2;
                    System.gc();
                    sleep(10L);
                }
                resetKeys();
            }
        }
    }

    /**
     * Draws the question only. The callers (state 19 and pause sub-screen 5) read the keys.
     */
    private void drawOverwriteConfirm(Graphics g) {
        if (frameBackground == null) {
            frameBackground = loadImage("/k0");
        }
        int centerX = screenWidth >> 1;
        int centerY = screenHeight >> 1;
        g.setClip(0, 0, screenWidth, screenHeight);
        drawImage(g, frameBackground, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
        g.setClip(0, 0, screenWidth, screenHeight);
        drawOutlinedTextAligned(g, "是否覆盖以前存档？", screenWidth >> 1, (screenHeight >> 1) - (lineHeight >> 1), 0xffff00,
                0xcc8f33, Graphics.HCENTER | Graphics.TOP);
        drawRightSoftKey(g);
        drawLeftSoftKey(g);
    }

    /**
     * 关卡地图
     */
    private void drawLevelMap(Graphics g) {
        // Draws the scrolled map, an overlay for each finished group, the animated spot for this
        // group and the blinking marker, plus the level title once confirm has been pressed.
        if (levelGroup >= 3) {
            panX--;
            if (panX < -120) {
                panX = -120;
            }
        }
        if (levelGroup >= 5) {
            panY++;
            if (panY > 40) {
                panY = 40;
            }
        }
        drawImage(g, mapBackground, panX, -40 + panY, 0);
        // mapLayers has levelGroup entries, so group 0 has none to draw.
        if (levelGroup > 0) {
            for (int i = 0; i < mapLayers.length; i++) {
                drawImage(g, mapLayers[i], panX + layerOffsets[i][0], layerOffsets[i][1] - 40 + panY, 0);
            }
        }
        // The current group's spot animates every frame at its layerOffsets position.
        drawImage(g, mapFrames[animFrame], panX + layerOffsets[levelGroup][0], layerOffsets[levelGroup][1] - 40 + panY, 0);
        animFrame++;
        if (animFrame >= mapFrames.length) {
            animFrame = 0;
        }
        // The character frame is drawn on one frame in 26, as blinkTimer drops by 5 from 125.
        // drawGameScreen shares blinkTimer and reloads it with 5.
        if (blinkTimer <= 0) {
            blinkTimer = 125;
            drawImage(g, characterFrames[levelGroup], panX + layerOffsets[levelGroup][0],
                    layerOffsets[levelGroup][1] - 40 + panY, 0);
        } else {
            blinkTimer -= 5;
        }
        if (showStory) {
            drawDialogText(g, levelTitles[levelGroup]);
        }
    }

    /**
     * Uses frameBackground without loading it, so it must already be loaded. On the map, drawStory
     * (state 17 comes before 14) loads it, and in play loadGameImages does.
     */
    private void drawDialogText(Graphics g, String text) {
        int x = screenWidth >> 1;
        int y = (screenHeight >> 1) - (frameBackground.getHeight() >> 1);
        drawImage(g, frameBackground, x, y, Graphics.HCENTER | Graphics.TOP);
        int centerY = screenHeight >> 1;
        drawOutlinedTextAligned(g, text, screenWidth >> 1, centerY - (lineHeight >> 1), 0xffff00, 0xcc8f33,
                Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Loads /k0 on first use, then draws it in two clipped slices from 87 pixels left of centre
     * and 75 above centre, so the pause and confirm overlays share one frame.
     */
    private void drawFrame(Graphics g) {
        if (frameBackground == null) {
            frameBackground = loadImage("/k0");
        }
        int x = (screenWidth >> 1) - 87;
        int y = (screenHeight >> 1) - 90 + 15;
        int width = frameBackground.getWidth();
        int halfHeight = y - (frameBackground.getHeight() >> 6);
        g.setClip(x, y, width, halfHeight);
        drawImage(g, frameBackground, x, y, 0);
        g.setClip(x, y + halfHeight, width, halfHeight);
        drawImage(g, frameBackground, x, y + halfHeight - (frameBackground.getHeight() - halfHeight), 0);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * 标题菜单
     */
    private void drawTitleMenu(Graphics g) {
        // Title assets load once per visit. Screens that return here clear titleLoaded, which
        // triggers the reload. The floaters are seeded only the first time, together with
        // menuImage.
        if (!titleLoaded) {
            // Set first, so the block below runs once per visit.
            titleLoaded = true;
            titleImage = loadImage("/title");
            if (selectorImage == null) {
                selectorImage = loadImage("/sel");
            }
            floaterImages = new Image[2];
            floaterImages[0] = loadImage("/q0");
            floaterImages[1] = loadImage("/q1");
            jxImage = loadImage("/jx");
            if (menuImage == null) {
                // menuImage is kept between visits because the pause menu also uses it. The
                // floaters are seeded only the first time it is loaded.
                menuImage = loadImage("/menu");
                if (okImage == null) {
                    okImage = loadImage("/ok");
                }
                exitIconImage = loadImage("/exit");
                for (int i = 0; i < 6; i++) {
                    Floater floater = new Floater();
                    floater.x = (short) randomInt(2, 0, screenWidth);
                    floater.y = (short) randomInt(2, 0, screenHeight);
                    floaters.add(floater);
                }
            }
        }
        drawImage(g, titleImage, 0, 0, 0);
        // 上浮的泡泡
        int count = floaters.items.length;
        int i = 0;
        while (i < count) {
            Floater floater = (Floater) floaters.items[i];
            drawImage(g, floaterImages[floater.frame], floater.x, floater.y, 0);
            if (floater.timer <= 0) {
                floater.timer = 5;
                if (floater.frame == 0) {
                    floater.frame = 1;
                } else if (floater.frame == 1) {
                    floater.frame = 0;
                }
            } else {
                floater.timer--;
            }
            floater.y -= 2;
            // Once a floater is more than 30 pixels above the top it is removed. Removal shifts
            // the list, so the count is read again and i stays where it is.
            if (floater.y < -30) {
                floaters.remove(floater);
                count = floaters.items.length;
                continue;
            }
            i++;
        }
        // A new floater starts at the bottom edge every 21 frames.
        if (floaterTimer <= 0) {
            floaterTimer = 20;
            Floater floater = new Floater();
            floater.x = (short) randomInt(2, 0, screenWidth);
            floater.y = screenHeight;
            floaters.add(floater);
        } else {
            floaterTimer--;
        }
        // Index 1 with no save draws /jx in place of strip 1.
        if (menuSelectionIndex == 1 && !hasSave) {
            drawImage(g, jxImage, (screenWidth >> 1) - 32, screenHeight - 35, 0);
        } else {
            drawImageRegion(g, menuImage, 0, menuSelectionIndex * 17, 63, 17, 0, (screenWidth >> 1) - 32,
                    screenHeight - 35, 0);
        }
        // Sprite.TRANS_MIRROR mirrors the selector for the right-hand arrow. selectorPulse pushes
        // both arrows outward by 0..4 pixels.
        drawImage(g, selectorImage, (screenWidth >> 1) - 52 - 8 - selectorPulse, screenHeight - 37, 0);
        // Sprite.TRANS_MIRROR mirrors the 22 x 20 arrow for the right side. selectorPulse pushes
        // both arrows outward by 0..4 pixels.
        drawImageRegion(g, selectorImage, 0, 0, 22, 20, Sprite.TRANS_MIRROR, (screenWidth >> 1) + 35 + selectorPulse, screenHeight - 37, 0);
        selectorPulse++;
        if (selectorPulse >= 5) {
            selectorPulse = 0;
        }
        // Confirm acts on the current entry and ends the frame. Navigation is read only when
        // nothing was confirmed.
        if (menuActive) {
            if (isKeyPressed(-6) || isKeyPressed(FIRE)) {
                switch (menuSelectionIndex) {
                    case 0:
                        // saveSlot 0 and saveBoardUsed true make the loader build a new board
                        // instead of reading the save.
                        saveSlot = 0;
                        level = 1;
                        state = 15;
                        stageNumber = 1;
                        setStageFromLevel(g);
                        menuSelectionIndex = 1;
                        panX = 0;
                        panY = 0;
                        releaseTitleImages();
                        saveBoardUsed = true;
                        break;
                    // Continue acts only when a save exists. It loads the map for savedLevel and
                    // lets loadGameImages read the saved board once.
                    case 1:
                        if (hasSave) {
                            saveSlot = 1;
                            state = 15;
                            menuSelectionIndex = 1;
                            colorCount = 3;
                            level = savedLevel;
                            setStageFromLevel(g);
                            panX = 0;
                            panY = 0;
                            releaseTitleImages();
                            saveBoardUsed = false;
                        }
                        break;
                    // Opens appDownloadUrl, ignores any failure, then quits the MIDlet.
                    case 2:
                        try {
                            MainMIDlet.instance.platformRequest(appDownloadUrl);
                        } catch (Exception e) {
                        }
                        MainMIDlet.instance.notifyDestroyed();
                        break;
                    case 3:
                        menuActive = false;
                        subScreen = 0;
                        scrollOffset = 0;
                        break;
                    case 4:
                        menuActive = false;
                        subScreen = 1;
                        break;
                    case 5:
                        menuActive = false;
                        subScreen = 2;
                        scrollOffset = 0;
                        break;
                    case 7:
                        menuActive = false;
                        subScreen = 3;
                        break;
                    case 9:
                        menuActive = false;
                        state = 13;
                        break;
                    default:
                        break;
                }
                resetKeys();
                return;
            }
            // Moving back skips 6, 7 and 8: 9 steps to 8, which cascades to 5. Below 0 it wraps to
            // 9.
            if (isKeyPressed(LEFT) || isKeyPressed(UP)) {
                menuSelectionIndex--;
                if (menuSelectionIndex < 0) {
                    menuSelectionIndex = 9;
                }
                if (menuSelectionIndex == 8) {
                    menuSelectionIndex = 7;
                }
                if (menuSelectionIndex == 7) {
                    menuSelectionIndex = 6;
                }
                if (menuSelectionIndex == 6) {
                    menuSelectionIndex = 5;
                }
                resetKeys();
                return;
            }
            // Moving forward skips 6, 7 and 8: 5 steps to 6, which cascades to 9. Above 9 it wraps
            // to 0.
            if (isKeyPressed(RIGHT) || isKeyPressed(DOWN)) {
                menuSelectionIndex++;
                if (menuSelectionIndex == 6) {
                    menuSelectionIndex = 7;
                }
                if (menuSelectionIndex == 7) {
                    menuSelectionIndex = 8;
                }
                if (menuSelectionIndex == 8) {
                    menuSelectionIndex = 9;
                }
                if (menuSelectionIndex > 9) {
                    menuSelectionIndex = 0;
                }
                resetKeys();
            }
        }
    }

    /**
     * Like setLevelIndex but also sets stageNumber. Used by the title menu before a new or
     * continued game, and it does not touch fadeDirection.
     */
    private void setStageFromLevel(Graphics g) {
        if (level <= 5) {
            levelGroup = 0;
            stageNumber = 1;
        } else if (level <= 10) {
            levelGroup = 1;
            stageNumber = 2;
        } else if (level <= 15) {
            levelGroup = 2;
            stageNumber = 3;
        } else if (level <= 20) {
            levelGroup = 3;
            stageNumber = 4;
        } else if (level <= 25) {
            levelGroup = 4;
            stageNumber = 5;
        } else if (level <= 30) {
            levelGroup = 5;
            stageNumber = 6;
        } else if (level <= 35) {
            levelGroup = 6;
            stageNumber = 7;
        } else if (level <= 40) {
            levelGroup = 7;
            stageNumber = 8;
        }
        lineIndex = 0;
        lineOffset = 0;
        storyLevelIndex = levelGroup;
        wrappedLines = wrapText(storyLines[storyLevelIndex][lineIndex], 146, g.getFont(), '\n');
    }

    /**
     * Drops the title-only images. floaterImages must be loaded (drawTitleMenu ran), since its
     * slots are written first. menuImage, selectorImage and the soft-key icons stay because other
     * screens use them.
     */
    private void releaseTitleImages() {
        titleImage = null;
        unloadImage("/title");
        floaterImages[0] = null;
        unloadImage("/q0");
        floaterImages[1] = null;
        unloadImage("/q1");
        floaterImages = null;
        unloadImage("/jx");
        jxImage = null;
    }

    /**
     * Drops every image and sound player loadGameImages created and releases each player. It
     * dereferences the arrays without checks, so loading must have finished.
     */
    private void releaseGameResources() {
        background = null;
        unloadImage(backgroundPath);
        aimDotImage0 = null;
        unloadImage("/d1");
        aimDotImage1 = null;
        unloadImage("/d2");
        for (int i = 0; i < 8; i++) {
            bubbleImages[i] = null;
            unloadImage("/p" + i);
        }
        bubbleImages = null;
        // Players are released before being dropped, not left for the garbage collector.
        startEffect.release();
        startEffect = null;
        menuCursorImage = null;
        unloadImage("/v");
        hudImages[0] = null;
        unloadImage("/k1");
        hudImages[1] = null;
        unloadImage("/rect3");
        hudImages[2] = null;
        unloadImage("/s0");
        hudImages[3] = null;
        unloadImage("/s1");
        hudImages[4] = null;
        unloadImage("/f0");
        hudImages[5] = null;
        unloadImage("/f1");
        hudImages = null;
        launcherFrames[0] = null;
        unloadImage("/s0_0");
        launcherFrames[1] = null;
        unloadImage("/s0_1");
        launcherFrames[2] = null;
        unloadImage("/s0_2");
        launcherFrames = null;
        launcherAltFrames[0] = null;
        unloadImage("/s1_0");
        launcherAltFrames[1] = null;
        unloadImage("/s1_1");
        launcherAltFrames[2] = null;
        unloadImage("/s1_2");
        launcherAltFrames = null;
        frameBackground = null;
        unloadImage("/k0");
        for (int i = 0; i < effectPoolSize; i++) {
            shotEffects[i].release();
            shotEffects[i] = null;
            stickEffects[i].release();
            stickEffects[i] = null;
        }
        shotEffects = null;
        stickEffects = null;
        for (int i = 0; i < effectPoolSize; i++) {
            dropEffects[i].release();
            dropEffects[i] = null;
            wallEffects[i].release();
            wallEffects[i] = null;
        }
        dropEffects = null;
        wallEffects = null;
        // The busy wait after gc gives the collector a moment while paint still holds the lock.
        System.gc();
        sleep(50L);
    }

    /**
     * 帮助、设置、关于和覆盖存档子画面
     */
    private void drawSubScreen(Graphics g) {
        // Draws and handles the open sub-screen. Closing one sets both menuActive and
        // inputEnabled, because it may have been opened from the title or from the pause menu.
        switch (subScreen) {
            case 0: {
                drawFrame(g);
                drawRightSoftKey(g);
                drawOutlinedText(g, "游戏帮助", (screenWidth >> 1) - 2 * charWidth, 95, 0xffff00, 0xcc8f33);
                int textWidth = screenWidth - 112;
                int textHeight = screenHeight - 205;
                int rows = 0;
                // Help lines are cut every charsPerRow characters. With an area of 240 - 112 = 128
                // pixels and 12-pixel glyphs that is 10 per row.
                int charsPerRow = textWidth / charWidth;
                g.setColor(0xffff00);
                // Clips to the text box so that scrolled lines above or below it are hidden.
                g.setClip(50, 120, textWidth + 30, textHeight);
                int y = 120 - scrollOffset;
                for (int i = 0; i < helpLines.length; i++) {
                    int length = helpLines[i].length();
                    for (int j = 0; j < length; j += charsPerRow) {
                        if (j + charsPerRow > length) {
                            g.drawString(helpLines[i].substring(j, length), screenWidth >> 1, y,
                                    Graphics.HCENTER | Graphics.TOP);
                        } else {
                            g.drawString(helpLines[i].substring(j, j + charsPerRow), screenWidth >> 1, y,
                                    Graphics.HCENTER | Graphics.TOP);
                        }
                        y += lineHeight;
                        rows++;
                    }
                }
                drawRightSoftKey(g);
                if (scrollOffset > 0) {
                    drawImageRegion(g, selectorImage, 0, 0, 22, 20, Sprite.TRANS_ROT270, 184, 120, 0);
                }
                // With lineHeight 16, 10 rows fit in 160 pixels. With 14 rows the down arrow shows
                // until scrollOffset reaches (14 - 10) * 16 = 64.
                int visibleRows = 160 / lineHeight;
                if (scrollOffset < (rows - visibleRows) * lineHeight) {
                    drawImageRegion(g, selectorImage, 0, 0, 22, 20, Sprite.TRANS_ROT90, 184, 210, 0);
                }
                if (isKeyPressed(-7)) {
                    menuActive = true;
                    inputEnabled = true;
                    subScreen = -1;
                } else if (isKeyPressed(UP)) {
                    if (scrollOffset > 0) {
                        scrollOffset -= 10;
                    }
                } else if (isKeyPressed(DOWN) && scrollOffset - 50 < (rows - visibleRows) * lineHeight) {
                    scrollOffset += 10;
                }
                resetKeys();
                g.setClip(0, 0, screenWidth, screenHeight);
                break;
            }
            case 1: {
                drawFrame(g);
                drawOutlinedText(g, "游戏设置", (screenWidth >> 1) - 2 * charWidth, 95, 0xffff00, 0xcc8f33);
                if (musicIcon == null) {
                    musicIcon = loadImage("/music0");
                    sfxIcon = loadImage("/music1");
                }
                int y = (screenHeight >> 1) - 46;
                // Same layout as the intro sound page but 10 pixels further right and higher up,
                // to fit inside the frame.
                int x = (screenWidth - musicIcon.getWidth() >> 1) + (charWidth << 1) + 10;
                drawOutlinedText(g, "音乐：", x - charWidth * 3, y + 20, 0xffff00, 0xcc8f33);
                if (soundSelection == 0) {
                    drawImage(g, selectorImage, x - charWidth * 3 - 30, y + 5 + lineHeight - 6, 0);
                }
                g.drawImage(musicIcon, x, y + 5, 0);
                g.setColor(0x00ff00);
                int musicLevel;
                if ((musicLevel = sound.volume / 20) == 5) {
                    drawImage(g, sfxIcon, x, y + 5, 0);
                } else {
                    drawImageRegion(g, sfxIcon, 0, 0, 39 + musicLevel * 9, 43, 0, x, y + 5, 0);
                }
                y += 60;
                drawOutlinedText(g, "音效：", x - charWidth * 3, y + 20, 0xffff00, 0xcc8f33);
                if (soundSelection == 1) {
                    drawImage(g, selectorImage, x - charWidth * 3 - 30, y + 5 + lineHeight - 6, 0);
                }
                g.drawImage(musicIcon, x, y - 5, 0);
                g.setColor(0x00ff00);
                int effectLevel;
                if ((effectLevel = sfxVolume / 20) == 5) {
                    drawImage(g, sfxIcon, x, y - 5, 0);
                } else {
                    drawImageRegion(g, sfxIcon, 0, 0, 39 + effectLevel * 9, 43, 0, x, y - 5, 0);
                }
                drawLeftSoftKey(g);
                // Any key other than confirm adjusts volume. Confirm frees the icons and closes
                // the page.
                if (!isKeyPressed(-6) && !isKeyPressed(FIRE)) {
                    adjustVolume();
                } else {
                    musicIcon = null;
                    sfxIcon = null;
                    unloadImage("/music0");
                    unloadImage("/music1");
                    menuActive = true;
                    inputEnabled = true;
                    subScreen = -1;
                    System.gc();
                    sleep(10L);
                }
                resetKeys();
                break;
            }
            case 2: {
                drawFrame(g);
                drawRightSoftKey(g);
                drawOutlinedText(g, "游戏关于", (screenWidth >> 1) - 2 * charWidth, 95, 0xffff00, 0xcc8f33);
                int textWidth = screenWidth - 112;
                int textHeight = screenHeight - 205;
                int rows = 0;
                g.setColor(0xffff00);
                g.setClip(50, 120, textWidth + 30, textHeight);
                int y = 120 - scrollOffset;
                for (int i = 0; i < aboutLines.length; i++) {
                    // About lines arrive already wrapped by the constructor, so each one is drawn
                    // as it is.
                    g.drawString(aboutLines[i], 50, y, 0);
                    y += lineHeight;
                    rows++;
                }
                drawRightSoftKey(g);
                if (scrollOffset > 0) {
                    drawImageRegion(g, selectorImage, 0, 0, 22, 20, Sprite.TRANS_ROT270, 184, 120, 0);
                }
                int visibleRows = 160 / lineHeight;
                if (scrollOffset < (rows - visibleRows) * lineHeight) {
                    drawImageRegion(g, selectorImage, 0, 0, 22, 20, Sprite.TRANS_ROT90, 184, 210, 0);
                }
                if (isKeyPressed(-7)) {
                    menuActive = true;
                    inputEnabled = true;
                    subScreen = -1;
                } else if (isKeyPressed(UP)) {
                    if (scrollOffset > 0) {
                        scrollOffset -= 10;
                    }
                } else if (isKeyPressed(DOWN) && scrollOffset - 50 < (rows - visibleRows) * lineHeight) {
                    scrollOffset += 10;
                }
                resetKeys();
                g.setClip(0, 0, screenWidth, screenHeight);
                break;
            }
            // Nothing is drawn. The sub-screen waits for confirm and returns control to the title
            // menu.
            case 3:
                if (isKeyPressed(-6) || isKeyPressed(FIRE)) {
                    subScreen = -1;
                    menuActive = true;
                }
                resetKeys();
                break;
            // Same as 3 but returns control to the pause menu.
            case 4:
                if (isKeyPressed(-6) || isKeyPressed(FIRE)) {
                    subScreen = -1;
                    inputEnabled = true;
                }
                resetKeys();
                break;
            case 5:
                drawOverwriteConfirm(g);
                // Confirm saves the live board (withBoard true) and returns to the pause menu,
                // which shows the saved message if the record was written. The right soft key
                // goes back without saving.
                if (isKeyPressed(-6)) {
                    savePending = saveGame(saveSlot, true);
                    inputEnabled = true;
                } else if (isKeyPressed(-7)) {
                    state = 4;
                    inputEnabled = true;
                } else {
                    // Any frame without a soft-key press clears savePending while the prompt is
                    // open.
                    savePending = false;
                }
                resetKeys();
                break;
            default:
                break;
        }
    }

    /**
     * 地图上的剧情对白
     */
    private void drawStory(Graphics g) {
        // Draws the map like drawLevelMap, then a dialogue panel 140 pixels below the frame
        // position, both portraits, the speaker's label and two rows of the current line. Confirm
        // pages through the line and then through the group's lines, and finishes in state 14.
        if (levelGroup >= 3) {
            panX--;
            if (panX < -120) {
                panX = -120;
            }
        }
        if (levelGroup >= 5) {
            panY++;
            if (panY > 40) {
                panY = 40;
            }
        }
        drawImage(g, mapBackground, panX, -40 + panY, 0);
        // This test is true for every group; mapLayers has levelGroup entries, so group 0 draws
        // none.
        if (levelGroup >= 0) {
            for (int i = 0; i < mapLayers.length; i++) {
                drawImage(g, mapLayers[i], panX + layerOffsets[i][0], layerOffsets[i][1] - 40 + panY, 0);
            }
        }
        drawImage(g, mapFrames[animFrame], panX + layerOffsets[levelGroup][0], layerOffsets[levelGroup][1] - 40 + panY, 0);
        if (frameBackground == null) {
            frameBackground = loadImage("/k0");
        }
        int x = (screenWidth >> 1) - 112;
        int y = (screenHeight >> 1) - 90 + 15;
        int width = frameBackground.getWidth();
        int halfHeight = y - (frameBackground.getHeight() >> 1);
        // The panel is built from four clipped draws of /k0: its left part, and its right part
        // moved 130 pixels in from the image's width.
        g.setClip(x, y + 140, width, halfHeight);
        drawImage(g, frameBackground, x, y + 140, 0);
        g.setClip(x, y + 140 + halfHeight, width, halfHeight);
        drawImage(g, frameBackground, x, y + 140 + halfHeight - (frameBackground.getHeight() - halfHeight), 0);
        g.setClip(x + frameBackground.getWidth() - 100, y + 140, width, halfHeight);
        drawImage(g, frameBackground, x + frameBackground.getWidth() - 130, y + 140, 0);
        g.setClip(x + frameBackground.getWidth() - 100, y + 140 + halfHeight, width, halfHeight);
        drawImage(g, frameBackground, x + frameBackground.getWidth() - 130,
                y + 140 + halfHeight - (frameBackground.getHeight() - halfHeight), 0);
        g.setClip(0, 0, screenWidth, screenHeight);
        int portraitY = y + 140;
        drawImageRegion(g, leftPortrait, 0, 0, leftPortrait.getWidth(), leftPortrait.getHeight(), Sprite.TRANS_MIRROR, 5, portraitY,
                Graphics.LEFT | Graphics.BOTTOM);
        drawImage(g, rightPortrait, screenWidth - 5, portraitY, Graphics.RIGHT | Graphics.BOTTOM);
        String speaker;
        // The second character of the speaker entry decides which of the two name labels and
        // colour pairs is drawn.
        if ((speaker = npcSpeakerLines[storyLevelIndex][lineIndex].substring(1, 2)).equals("\u5527")) {
            drawOutlinedText(g, "\u5c0f\u5527\uff1a", charWidth + 3, y + 120 + halfHeight, 0x5aff7b, 0x08425a);
        } else if (speaker.equals("\u5471")) {
            drawOutlinedText(g, "\u5c0f\u5471\uff1a", charWidth + 3, y + 120 + halfHeight, 0xffff00, 0xcc8f33);
        }
        // Shows exactly two text rows, starting 4 glyphs from the left edge.
        g.setClip(4 * charWidth + 2, y + 120 + halfHeight, 214, (g.getFont().getHeight() << 1) - 1);
        for (int i = 0; i < wrappedLines.length; i++) {
            drawOutlinedText(g, wrappedLines[i], 4 * charWidth + 2,
                    y + 120 + halfHeight - lineOffset * g.getFont().getHeight() + i * g.getFont().getHeight(),
                    0xfeffff, 0x08425a);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        drawLeftSoftKey(g);
        if (isKeyPressed(-6) || isKeyPressed(FIRE)) {
            // 一次翻两行，本句读完后进入下一句
            if (lineOffset < wrappedLines.length - 2) {
                if (wrappedLines.length - lineOffset > 1) {
                    lineOffset += 2;
                    return;
                }
                lineOffset++;
                return;
            }
            // After the group's last line the map screen takes over.
            if (lineIndex >= storyLines[storyLevelIndex].length - 1) {
                state = 14;
                return;
            }
            lineIndex++;
            lineOffset = 0;
            wrappedLines = wrapText(storyLines[storyLevelIndex][lineIndex], 146, g.getFont(), '\n');
        }
    }

    /**
     * 按宽度和分隔符拆分文本
     */
    private static String[] wrapText(String text, int maxWidth, Font textFont, char separator) {
        // Returns lines that each fit maxWidth. Each separator character ends a line and is
        // dropped, and one at the start of a line yields an empty line. An empty string gives an
        // empty array.
        wrapCount = 0;
        Vector lines = new Vector();
        int start = 0;
        int length = text.length();
        while (start < length) {
            wrapCount++;
            // A separator at the start of a line gives an empty line, so two separators in a row
            // leave a blank line between.
            if (text.charAt(start) == separator) {
                lines.addElement("");
                start++;
                continue;
            }
            boolean broken = false;
            for (int count = 1; start + count < length; count++) {
                if (text.charAt(start + count) == separator) {
                    lines.addElement(text.substring(start, start + count));
                    start += count + 1;
                    broken = true;
                    break;
                }
                // Measures the line plus its next character. With 12-pixel glyphs and a width of
                // 146, 12 characters (144 px) fit and the 13th starts a new line.
                if (textFont.charsWidth(text.toCharArray(), start, count + 1) > maxWidth) {
                    lines.addElement(text.substring(start, start + count));
                    start += count;
                    broken = true;
                    break;
                }
            }
            // The rest fits or is one character long, so it becomes the last line.
            if (!broken) {
                lines.addElement(text.substring(start));
                break;
            }
        }
        int size = lines.size();
        String[] result = new String[size];
        for (int i = 0; i < size; i++) {
            result[i] = (String) lines.elementAt(i);
        }
        return result;
    }

    /**
     * “你知道吗”小知识
     */
    private void drawQuote(Graphics g) {
        // Shows one quote on the loading backdrop. The quote is chosen only while quoteIndex is
        // -1, so it stays the same for the whole visit.
        drawImage(g, titleBg, 0, 0, 0);
        drawImage(g, loadingBg, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
        drawOutlinedText(g, "你知道吗？", (screenWidth >> 1) - 2 * charWidth, 83, 0xffff00, 0xcc8f33);
        if (quoteIndex == -1) {
            // randomInt(2, 0, 7) gives 0..6, a valid index into the seven quotes.
            quoteIndex = (byte) randomInt(2, 0, 7);
        }
        int y = 105;
        int textWidth = screenWidth - 100;
        int height = loadingBg.getHeight();
        // Cuts by character count. On a 240-pixel screen with 12-pixel glyphs that is 140 / 12 =
        // 11 characters a row.
        int charsPerRow = textWidth / charWidth;
        g.setColor(0x000000);
        g.setClip(45, 105, textWidth + 10, height);
        int length = quoteLines[quoteIndex].length();
        for (int i = 0; i < length; i += charsPerRow) {
            if (i + charsPerRow > length) {
                g.drawString(quoteLines[quoteIndex].substring(i, length), 45, y, 0);
            } else {
                g.drawString(quoteLines[quoteIndex].substring(i, i + charsPerRow), 45, y, 0);
            }
            y += lineHeight;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        drawLeftSoftKey(g);
    }

    /**
     * okImage must be loaded. The title, intro and game loaders load it.
     */
    private static void drawLeftSoftKey(Graphics g) {
        drawImage(g, okImage, 0, screenHeight - 28, 0);
    }

    /**
     * exitIconImage must be loaded. The title menu and the pause branch load it.
     */
    private static void drawRightSoftKey(Graphics g) {
        drawImage(g, exitIconImage, screenWidth - 28, screenHeight - 28, 0);
    }

    /**
     * 游戏主画面：瞄准线、飞行/附着/下落的泡泡和界面
     */
    private void drawGameScreen(Graphics g) {
        // Draws the HUD, the aim dots, flying bubbles (moving them outside pause), the board,
        // falling bubbles, both figures, walls, launcher and preview. Play shows only the left
        // soft key, and other states check for the all-cleared case.
        if (state == 0 && frameBackground == null) {
            frameBackground = loadImage("/k0");
        }
        drawImage(g, background, 0, 0, 0);
        drawImage(g, hudImages[0], 0, 0, 0);
        drawImage(g, hudImages[2], 50, 8, 0);
        drawOutlinedText(g, String.valueOf(stageNumber), 85, 6, 0xffff00, 0xcc8f33);
        drawImage(g, hudImages[3], 120, 8, 0);
        drawOutlinedText(g, String.valueOf(score), 155, 6, 0xffff00, 0xcc8f33);
        drawImage(g, hudImages[4], (screenWidth >> 1) - 52, screenHeight - 55, 0);
        // Each dot is drawn at its origin plus distance along its angle. distance grows 2 pixels a
        // frame and drops by 10 every fifth frame, so the dots creep forward and snap back one
        // step.
        int dotCount = aimPath.items.length;
        for (int i = 0; i < dotCount; i++) {
            AimDot dot = (AimDot) aimPath.items[i];
            // dot.angle is already in fixed-point radians, so it goes straight to cos and sin.
            int offsetX = FixedMath.mul(FixedMath.toFixed(dot.distance), FixedMath.cos(dot.angle));
            int offsetY = FixedMath.mul(FixedMath.toFixed(dot.distance), FixedMath.sin(dot.angle));
            int dotX = FixedMath.toInt(dot.originX + offsetX) + 10;
            int dotY = FixedMath.toInt(dot.originY - offsetY) + 10;
            // Dots are drawn only between the side walls and below aimPathTop. Adding 10 moves
            // from the bubble's top-left corner to its centre.
            if (dotX >= 20 && dotX <= screenWidth - 20 && dotY > aimPathTop) {
                if (dot.frame == 0) {
                    g.drawImage(aimDotImage0, dotX - 3, dotY - 3, 0);
                } else if (dot.frame == 1) {
                    g.drawImage(aimDotImage1, dotX - 3, dotY - 3, 0);
                }
            }
            dot.distance += 2;
            dot.frameTimer++;
            if (dot.frameTimer == 3) {
                dot.frameTimer = 0;
                if (dot.frame == 0) {
                    dot.frame = 1;
                } else if (dot.frame == 1) {
                    dot.frame = 0;
                }
            }
        }
        // AimDot.scrollTimer is static, so all dots snap back in the same frame.
        if ((AimDot.scrollTimer += 2) >= 10) {
            for (int i = 0; i < dotCount; i++) {
                AimDot dot = (AimDot) aimPath.items[i];
                dot.distance -= 10;
            }
            AimDot.scrollTimer = 0;
        }
        int flyingCount = flyingBubbles.items.length;
        if (state != 0) {
            boolean attached = false;
            int i = 0;
            while (i < flyingCount) {
                Bubble bubble = (Bubble) flyingBubbles.items[i];
                // Flying bubbles move here in paint, not in run. Each frame takes two 10-pixel
                // steps and checks contact after each. Right after a row push (rowPushed),
                // bubbles are only checked in place, because the board moved under them.
                // attachBubble removes the bubble from flyingBubbles, so the count is re-read and
                // i is not advanced.
                if (!rowPushed) {
                    // 每帧前进两步，每步检测一次附着
                    for (int step = 0; step < 2; step++) {
                        int angle = 0;
                        if (bubble.direction == 0) {
                            angle = bubble.primaryAngle;
                        } else if (bubble.direction == 1) {
                            angle = bubble.reflectedAngle;
                        }
                        // Degrees to fixed-point radians: angle * PI / 180, so 45 gives PI / 4.
                        int radians = FixedMath.div(FixedMath.mul(FixedMath.toFixed(angle), FixedMath.PI),
                                FixedMath.toFixed(180));
                        int offsetX = FixedMath.mul(FixedMath.toFixed(bubble.distance), FixedMath.cos(radians));
                        int offsetY = FixedMath.mul(FixedMath.toFixed(bubble.distance), FixedMath.sin(radians));
                        bubble.fixedX = bubble.startX + offsetX;
                        // Screen y grows downward, so an upward angle subtracts the sine offset.
                        bubble.fixedY = bubble.startY - offsetY;
                        bubble.x = FixedMath.toInt(bubble.fixedX);
                        bubble.y = FixedMath.toInt(bubble.fixedY);
                        if (attached = attachBubble(bubble)) {
                            break;
                        }
                    }
                } else {
                    attached = attachBubble(bubble);
                }
                drawBubble(g, bubble);
                if (attached) {
                    flyingCount = flyingBubbles.items.length;
                    continue;
                }
                i++;
            }
        }
        // Cleared after one paint, so only the first paint after a push skips the flight step.
        rowPushed = false;
        int stuckCount = stuckBubbles.items.length;
        for (int i = 0; i < stuckCount; i++) {
            drawBubble(g, (Bubble) stuckBubbles.items[i]);
        }
        int fallingCount;
        if ((fallingCount = fallingBubbles.items.length) > 0) {
            for (int i = 0; i < fallingCount; i++) {
                drawBubble(g, (Bubble) fallingBubbles.items[i]);
            }
        }
        // The left figure is drawn mirrored at the bottom left corner.
        int width = launcherFrames[launcherFrame].getWidth();
        int height = launcherFrames[launcherFrame].getHeight();
        drawImageRegion(g, launcherFrames[launcherFrame], 0, 0, width, height, Sprite.TRANS_MIRROR, 0, screenHeight - height, 0);
        if (launcherTimer <= 0) {
            launcherTimer = 30;
            if (launcherFrame == 0) {
                launcherFrame = 1;
            } else if (launcherFrame == 1) {
                launcherFrame = 0;
            }
        } else {
            launcherTimer--;
        }
        int altWidth = launcherAltFrames[launcherAltFrame].getWidth();
        int altHeight = launcherAltFrames[launcherAltFrame].getHeight();
        drawImage(g, launcherAltFrames[launcherAltFrame], screenWidth - altWidth, screenHeight - altHeight, 0);
        // Reloads with 30 after its first 50-frame wait, so the two figures toggle out of step.
        if (launcherAltTimer <= 0) {
            launcherAltTimer = 30;
            if (launcherAltFrame == 0) {
                launcherAltFrame = 1;
            } else if (launcherAltFrame == 1) {
                launcherAltFrame = 0;
            }
        } else {
            launcherAltTimer--;
        }
        // Wall tiles every 46 pixels from y 30, at x 0 and at screenWidth - 10. Together they show
        // the 10-pixel margins that checkWall uses.
        for (int y = 30; y < screenHeight; y += 46) {
            drawImage(g, hudImages[1], 0, y, 0);
            drawImage(g, hudImages[1], screenWidth - 10, y, 0);
        }
        drawBubble(g, launcher);
        drawBubble(g, nextBubble);
        if (blinkTimer <= 0) {
            blinkTimer = 5;
            g.setColor(0x000000);
            // Every sixth frame a 18 x 18 black ring is drawn around the preview bubble.
            g.drawArc(nextBubble.x, nextBubble.y, bubbleWidth - 2, bubbleHeight - 2, 0, 360);
        } else {
            blinkTimer--;
        }
        drawImage(g, hudImages[5], (screenWidth >> 1) - 15, screenHeight - 24, 0);
        if (state == 6) {
            drawLeftSoftKey(g);
            return;
        }
        // level passes 40 only after nextLevel, which also sets state 18. This repeats that change
        // from any screen that draws the game.
        if (level > 40) {
            state = 18;
        }
    }

    /**
     * Eight copies in the outline colour at one-pixel offsets around the text, then the text
     * itself on top.
     */
    private static void drawOutlinedText(Graphics g, String text, int x, int y, int color, int outline) {
        g.setColor(outline);
        g.drawString(text, x + 1, y + 1, 0);
        g.drawString(text, x - 1, y - 1, 0);
        g.drawString(text, x + 1, y - 1, 0);
        g.drawString(text, x - 1, y + 1, 0);
        g.drawString(text, x, y - 1, 0);
        g.drawString(text, x, y + 1, 0);
        g.drawString(text, x - 1, y, 0);
        g.drawString(text, x + 1, y, 0);
        g.setColor(color);
        g.drawString(text, x, y, 0);
    }

    /**
     * Always draws 0xffff00 text with a 0xcc8f33 outline, which is the pair every call passes.
     */
    private static void drawOutlinedTextAligned(Graphics g, String text, int x, int y, int color, int outline,
            int anchor) {
        g.setColor(0xcc8f33);
        g.drawString(text, x + 1, y + 1, anchor);
        g.drawString(text, x - 1, y - 1, anchor);
        g.drawString(text, x + 1, y - 1, anchor);
        g.drawString(text, x - 1, y + 1, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.setColor(0xffff00);
        g.drawString(text, x, y, anchor);
    }

    /**
     * 按当前角度重新计算瞄准线
     */
    private void updateAimPath() {
        // Traces a test shot from the launcher in aimStepLength steps and adds an AimDot at each
        // step. It bounces off side walls by restarting from the bounce point, and stops on bubble
        // contact, on the top wall, or once the path is 120 pixels up from the bottom.
        Bubble shot = new Bubble(launcher.color, launcher.x, launcher.y);
        shot.distance = 0;
        shot.direction = 0;
        // Splits aimAngle into a rightward (primary) and leftward (reflected) angle. Aim 120 gives
        // primary 60, reflected 120 and starts with direction 1, so a left-wall bounce switches to
        // 60.
        if (aimAngle < 90) {
            shot.primaryAngle = aimAngle;
            shot.reflectedAngle = 180 - aimAngle;
            shot.direction = 0;
        } else if (aimAngle > 90) {
            shot.reflectedAngle = aimAngle;
            shot.primaryAngle = 180 - aimAngle;
            shot.direction = 1;
        } else {
            shot.primaryAngle = aimAngle;
            shot.reflectedAngle = aimAngle;
            shot.direction = 0;
        }
        shot.fixedX = shot.startX = FixedMath.toFixed(shot.x);
        shot.fixedY = shot.startY = FixedMath.toFixed(shot.y);
        aimPath.clear();
        boolean stopped = false;
        int angle = 0;
        if (shot.direction == 0) {
            angle = shot.primaryAngle;
        } else if (shot.direction == 1) {
            angle = shot.reflectedAngle;
        }
        int radians = FixedMath.div(FixedMath.mul(FixedMath.toFixed(angle), FixedMath.PI), FixedMath.toFixed(180));
        shot.fixedX = shot.startX;
        shot.fixedY = shot.startY;
        // The first dot sits one step out from the launcher.
        int distance = aimStepLength;
        while (!stopped) {
            // After the loop, aimPathTop holds the y of the step before the stop, or screenHeight
            // - 120 when the path was cut off. drawGameScreen hides dots at or above it.
            aimPathTop = shot.y;
            int offsetX = FixedMath.mul(FixedMath.toFixed(distance), FixedMath.cos(radians));
            int offsetY = FixedMath.mul(FixedMath.toFixed(distance), FixedMath.sin(radians));
            shot.fixedX = shot.startX + offsetX;
            shot.fixedY = shot.startY - offsetY;
            int x = FixedMath.toInt(shot.fixedX);
            int y = FixedMath.toInt(shot.fixedY);
            shot.x = x;
            shot.y = y;
            AimDot dot = new AimDot();
            // Each dot keeps the start point and distance of its segment, not its position, so
            // drawGameScreen can move it along the same line.
            dot.originX = shot.startX;
            dot.originY = shot.startY;
            dot.distance = distance;
            dot.angle = radians;
            distance += aimStepLength;
            aimPath.add(dot);
            int count = stuckBubbles.items.length;
            int i = 0;
            while (i < count) {
                Bubble other = (Bubble) stuckBubbles.items[i];
                // Both boxes shrink 3 pixels on each side, so the guide stops only on real
                // overlap, not where two boxes merely touch.
                if (!intersects(x + 3, y + 3, x + bubbleWidth - 3, y + bubbleHeight - 3, other.x + 3, other.y + 3,
                        other.x + bubbleWidth - 3, other.y + bubbleHeight - 3)) {
                    i++;
                    continue;
                }
                stopped = true;
                if (y < other.y) {
                    if (x >= other.x) {
                        shot.x = other.x + 20;
                    } else if (x < other.x) {
                        shot.x = other.x - 20;
                    }
                    shot.y = other.y;
                } else {
                    if (x >= other.x) {
                        shot.x = other.x + 10;
                        if (isOccupied(other.x + 10, other.y + 18)) {
                            shot.x = other.x - 10;
                        }
                    } else if (x < other.x) {
                        shot.x = other.x - 10;
                        if (isOccupied(other.x - 10, other.y + 18)) {
                            shot.x = other.x + 10;
                        }
                    }
                    shot.y = other.y + 18;
                }
                break;
            }
            if (!stopped) {
                byte wall;
                // Right and left hits restart the segment from this point with the other angle. A
                // top hit stops the trace.
                if ((wall = checkWall(x, y, 10, 30, screenWidth - 20)) == 0) {
                    shot.distance += 10;
                } else if (wall == 1) {
                    shot.direction = 1;
                    shot.distance = 10;
                    shot.startX = FixedMath.toFixed(x);
                    shot.startY = FixedMath.toFixed(y);
                    if (shot.direction == 0) {
                        angle = shot.primaryAngle;
                    } else if (shot.direction == 1) {
                        angle = shot.reflectedAngle;
                    }
                    radians = FixedMath.div(FixedMath.mul(FixedMath.toFixed(angle), FixedMath.PI), FixedMath.toFixed(180));
                    shot.fixedX = shot.startX;
                    shot.fixedY = shot.startY;
                    distance = aimStepLength;
                } else if (wall == 2) {
                    shot.direction = 0;
                    shot.distance = 10;
                    shot.startX = FixedMath.toFixed(x);
                    shot.startY = FixedMath.toFixed(y);
                    if (shot.direction == 0) {
                        angle = shot.primaryAngle;
                    } else if (shot.direction == 1) {
                        angle = shot.reflectedAngle;
                    }
                    radians = FixedMath.div(FixedMath.mul(FixedMath.toFixed(angle), FixedMath.PI), FixedMath.toFixed(180));
                    shot.fixedX = shot.startX;
                    shot.fixedY = shot.startY;
                    distance = aimStepLength;
                } else if (wall == 3) {
                    stopped = true;
                }
            }
            // Once the trace is 120 pixels above the bottom it stops, and dots above that line are
            // hidden.
            if (y < screenHeight - 120) {
                aimPathTop = screenHeight - 120;
                stopped = true;
            }
        }
    }

    /**
     * 检查飞行中的泡泡是否碰到其他泡泡或顶部，碰到时让它附着
     */
    private boolean attachBubble(Bubble bubble) {
        // Tests one step of a flying bubble. On contact with a stuck bubble it snaps into a
        // neighbour cell, beside it or in the row below. Otherwise it moves on, bounces, or snaps
        // to the top row. A stuck bubble joins the board and seeds matchedBubbles.
        int x = bubble.x;
        int y = bubble.y;
        boolean attached = false;
        int count = stuckBubbles.items.length;
        int i = 0;
        while (i < count) {
            Bubble other = (Bubble) stuckBubbles.items[i];
            if (!intersects(x + 3, y + 3, x + bubbleWidth - 3, y + bubbleHeight - 3, other.x + 3, other.y + 3,
                    other.x + bubbleWidth - 3, other.y + bubbleHeight - 3)) {
                i++;
                continue;
            }
            attached = true;
            // A shot above the bubble it hits is set beside it in the same row, 20 pixels left or
            // right by which side it came from.
            if (y < other.y) {
                if (x >= other.x) {
                    bubble.x = other.x + 20;
                } else if (x < other.x) {
                    bubble.x = other.x - 20;
                }
                bubble.y = other.y;
            } else {
                // Otherwise it goes into the row below, half a cell to the side it came from. If
                // that cell is taken, the other side is used.
                if (x >= other.x) {
                    bubble.x = other.x + 10;
                    if (isOccupied(other.x + 10, other.y + 18)) {
                        bubble.x = other.x - 10;
                    }
                } else if (x < other.x) {
                    bubble.x = other.x - 10;
                    if (isOccupied(other.x - 10, other.y + 18)) {
                        bubble.x = other.x + 10;
                    }
                }
                bubble.y = other.y + 18;
                // Pushes a bubble snapped onto either wall margin back one cell inside the field.
                if (bubble.x == 0) {
                    bubble.x = 20;
                } else if (bubble.x == screenWidth - 20) {
                    bubble.x = screenWidth - 40;
                }
            }
            // One of three players plays each stick sound, so close hits can overlap.
            stickEffects[stickIndex].play();
            stickIndex++;
            if (stickIndex >= effectPoolSize) {
                stickIndex = 0;
            }
            break;
        }
        if (!attached) {
            byte wall;
            // No contact: the shot moves 10 further along its current line. drawGameScreen runs
            // two steps per frame, so a shot covers 20 pixels a frame.
            if ((wall = checkWall(x, y, 10, 30, screenWidth - 20)) == 0) {
                bubble.distance += 10;
            } else if (wall == 1) {
                bubble.direction = 1;
                bubble.distance = 10;
                bubble.startX = FixedMath.toFixed(x);
                bubble.startY = FixedMath.toFixed(y);
                wallEffects[wallIndex].play();
                wallIndex++;
                if (wallIndex >= effectPoolSize) {
                    wallIndex = 0;
                }
            } else if (wall == 2) {
                bubble.direction = 0;
                bubble.distance = 10;
                bubble.startX = FixedMath.toFixed(x);
                bubble.startY = FixedMath.toFixed(y);
                wallEffects[wallIndex].play();
                wallIndex++;
                if (wallIndex >= effectPoolSize) {
                    wallIndex = 0;
                }
            } else if (wall == 3) {
                // 碰到顶部：对齐到顶行的格子
                int remainder = bubble.x % 20;
                // rowShift 0 means the top row sits at odd tens (10, 30, ...), 1 means multiples
                // of 20. A remainder of 16 or more rounds up, otherwise the column rounds down: x
                // 57 gives column 3, which is x 70 for rowShift 0 or x 60 for rowShift 1.
                if (rowShift == 0) {
                    int column;
                    if (remainder >= 16) {
                        column = (bubble.x + (20 - remainder)) / 20;
                    } else if (remainder <= 4) {
                        column = (bubble.x - remainder) / 20;
                    } else {
                        column = bubble.x / 20;
                    }
                    bubble.x = column * 20 + 10;
                } else if (rowShift == 1) {
                    int column;
                    if (remainder >= 16) {
                        column = (bubble.x + (20 - remainder)) / 20;
                    } else if (remainder <= 4) {
                        column = (bubble.x - remainder) / 20;
                    } else {
                        column = bubble.x / 20;
                    }
                    bubble.x = column * 20;
                }
                bubble.y = 30;
                attached = true;
                wallEffects[wallIndex].play();
                wallIndex++;
                if (wallIndex >= effectPoolSize) {
                    wallIndex = 0;
                }
            }
        }
        // A bubble that sticks moves from flying to the board in one step, and its y order is
        // restored. The true result tells drawGameScreen to read the flying count again.
        if (attached) {
            stuckBubbles.add(bubble);
            matchedBubbles.add(bubble);
            flyingBubbles.remove(bubble);
            sortBubbles();
        }
        return attached;
    }

    /**
     * Exact position test. Snapped cells are on an exact 10 x 18 grid, so equality is enough.
     */
    private boolean isOccupied(int x, int y) {
        int count = stuckBubbles.items.length;
        for (int i = 0; i < count; i++) {
            Bubble bubble = (Bubble) stuckBubbles.items[i];
            if (bubble.x == x && bubble.y == y) {
                return true;
            }
        }
        return false;
    }

    /**
     * Advances one level and sets its goal, stage, row timer and colour count. At a stage's first
     * level it also resets the score and opens the stage-clear screen, and past 40 it opens the
     * all-cleared screen.
     */
    private void nextLevel() {
        // Level 10 to 11 gives goal 4000, stage 3, five colours and a 12-second row timer.
        if (++level <= 5) {
            scoreGoal = 2000;
            stageNumber = 1;
        } else if (level <= 10) {
            scoreGoal = 3000;
            stageNumber = 2;
        } else if (level <= 15) {
            scoreGoal = 4000;
            stageNumber = 3;
        } else if (level <= 20) {
            scoreGoal = 4500;
            stageNumber = 4;
        } else if (level <= 25) {
            scoreGoal = 5000;
            stageNumber = 5;
        } else if (level <= 30) {
            scoreGoal = 5500;
            stageNumber = 6;
        } else if (level <= 35) {
            scoreGoal = 6000;
            stageNumber = 7;
        } else if (level <= 40) {
            scoreGoal = 6500;
            stageNumber = 8;
        }
        if (level <= 5) {
            timeLimit = 12000;
            colorCount = 3;
        } else if (level <= 10) {
            timeLimit = 12000;
            colorCount = 4;
        } else if (level <= 15) {
            timeLimit = 12000;
            colorCount = 5;
        } else if (level <= 20) {
            timeLimit = 13000;
            colorCount = 6;
        } else if (level <= 25) {
            timeLimit = 14000;
            colorCount = 7;
        } else if (level <= 30) {
            timeLimit = 15000;
            colorCount = 7;
        } else if (level <= 35) {
            timeLimit = 16000;
            colorCount = 8;
        } else if (level <= 40) {
            timeLimit = 17000;
            colorCount = 8;
        }
        // Score restarts with each stage. Within a stage it keeps growing toward the next goal.
        if (level == 6 || level == 11 || level == 16 || level == 21 || level == 26 || level == 31 || level == 36) {
            score = 0;
            state = 9;
            savePending = false;
        }
        if (level > 40) {
            state = 18;
        }
    }

    /**
     * 按纵坐标排序已附着的泡泡
     */
    private void sortBubbles() {
        // For each position i, any later bubble with a smaller y is swapped in. The list ends in
        // ascending y, top rows first.
        int count = stuckBubbles.items.length;
        for (int i = 0; i < count; i++) {
            Bubble first = (Bubble) stuckBubbles.items[i];
            for (int j = 0; j < count; j++) {
                Bubble second = (Bubble) stuckBubbles.items[j];
                if (first != second && first.y > second.y && i < j) {
                    stuckBubbles.set(i, second);
                    stuckBubbles.set(j, first);
                    first = second;
                }
            }
        }
    }

    /**
     * 0：未碰墙，1：右墙，2：左墙，3：顶部
     */
    private static byte checkWall(int x, int y, int left, int top, int right) {
        // Tests against fixed margins. Right wins over left, and both win over top, so a shot
        // reaching a top corner bounces first. On a 240-pixel screen, right means x >= 210, left x
        // <= 10, top y <= 30.
        int wall = 0;
        if (x + 20 >= right + 10) {
            wall = 1;
        } else if (x <= 10) {
            wall = 2;
        } else if (y <= 30) {
            wall = 3;
        }
        return (byte) wall;
    }

    /**
     * Inclusive edges, so boxes that only share an edge still count as touching. Horizontal
     * neighbours 20 apart therefore touch.
     */
    private static boolean intersects(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2,
            int bottom2) {
        if (left1 <= right2 && right1 >= left2 && top1 <= bottom2 && bottom1 >= top2) {
            return true;
        }
        return false;
    }

    /**
     * Bubble.color must be 0..7 to index bubbleImages.
     */
    private void drawBubble(Graphics g, Bubble bubble) {
        drawImage(g, bubbleImages[bubble.color], bubble.x, bubble.y, 0);
    }

    /**
     * Game thread. Each pass waits frameMs, runs one tick under the canvas lock, reads the
     * activation and exit keys, then repaints and blocks until the paint is done.
     */
    public final void run() {
        while (running) {
            // The deadline is taken before the wait, so each pass lasts frameMs plus the time the
            // tick and paint take.
            long frameEnd = System.currentTimeMillis() + frameMs;
            while (frameEnd > System.currentTimeMillis()) {
                Thread.yield();
            }
            // A paint that the host asks for mid-tick waits until the tick is done with the board.
            if (state != 0) synchronized (this) {
                // Left and right keep steering while held, because only a release or resetKeys
                // clears the latch. Each tick turns the aim 2 degrees within 20..160.
                if (keyHeld && state == 6) {
                    if (isKeyPressed(LEFT)) {
                        if (aimAngle < 160) {
                            aimAngle += 2;
                        }
                    } else if (isKeyPressed(RIGHT)) {
                        if (aimAngle > 20) {
                            aimAngle -= 2;
                        }
                    } else if (isKeyPressed(FIRE)) {
                        // Fire adds a shot only while fewer than five are in flight. resetKeys
                        // then makes each press fire once.
                        if (flyingBubbles.items.length < 5) {
                            // 发射当前泡泡
                            Bubble shot = new Bubble(launcher.color, launcher.x, launcher.y);
                            // Same angle split as in updateAimPath.
                            shot.distance = 0;
                            shot.direction = 0;
                            if (aimAngle < 90) {
                                shot.primaryAngle = aimAngle;
                                shot.reflectedAngle = 180 - aimAngle;
                                shot.direction = 0;
                            } else if (aimAngle > 90) {
                                shot.reflectedAngle = aimAngle;
                                shot.primaryAngle = 180 - aimAngle;
                                shot.direction = 1;
                            } else {
                                shot.primaryAngle = aimAngle;
                                shot.reflectedAngle = aimAngle;
                                shot.direction = 0;
                            }
                            shot.fixedX = shot.startX = FixedMath.toFixed(shot.x);
                            shot.fixedY = shot.startY = FixedMath.toFixed(shot.y);
                            flyingBubbles.add(shot);
                            // The launcher takes the preview colour. About half the time (51 of
                            // 100 values) the new preview is any colour. Otherwise a second draw
                            // picks the lower half (0..colorCount/2-1) or the upper half.
                            launcher.color = nextBubble.color;
                            if (randomInt(2, 0, 100) <= 50) {
                                nextBubble.color = (byte) randomInt(2, 0, colorCount);
                            } else if (randomInt(2, 0, 100) <= 50) {
                                nextBubble.color = (byte) randomInt(2, 0, colorCount >> 1);
                            } else {
                                nextBubble.color = (byte) randomInt(2, colorCount >> 1, colorCount);
                            }
                            resetKeys();
                            shotEffects[shotIndex].play();
                            shotIndex++;
                            if (shotIndex >= effectPoolSize) {
                                shotIndex = 0;
                            }
                        }
                    } else if (isKeyPressed(KEY_NUM0)) {
                        // Key 0 flips aimMode and rebuilds the path. aimMode is also
                        // stored in the save.
                        if (aimMode == 0) {
                            aimMode = 1;
                            updateAimPath();
                        } else if (aimMode == 1) {
                            aimMode = 0;
                            updateAimPath();
                        }
                        resetKeys();
                    } else if (isKeyPressed(-6)) {
                        state = 4;
                        menuIndex = 0;
                        resetKeys();
                    }
                    // Rebuilds the guide after each steering step.
                    if (isKeyPressed(LEFT) || isKeyPressed(RIGHT)) {
                        updateAimPath();
                    }
                }
                // A stuck bubble falls unless a chain of touching bubbles links it to the top row.
                // The chain search starts from the second row (y 48), which is the only row that
                // can touch y 30 bubbles.
                if (floatCheckPending) {
                    // 找出不再与顶行相连的泡泡，让它们掉落
                    int count = stuckBubbles.items.length;
                    for (int i = 0; i < count; i++) {
                        Bubble bubble = (Bubble) stuckBubbles.items[i];
                        bubble.visited = false;
                        bubble.anchored = false;
                        if (bubble.y > 30) {
                            checkBubbles.add(bubble);
                        } else {
                            aboveBubbles.add(bubble);
                        }
                    }
                    int checkCount = checkBubbles.items.length;
                    for (int i = 0; i < checkCount; i++) {
                        Bubble bubble = (Bubble) checkBubbles.items[i];
                        if (bubble.y == 48) {
                            touchedBubbles.add(bubble);
                        }
                    }
                    int touchedCount = touchedBubbles.items.length;
                    for (int i = 0; i < touchedCount; i++) {
                        Bubble bubble = (Bubble) touchedBubbles.items[i];
                        boolean connected;
                        // A queued bubble spreads if it is a seed touching the top row, or if the
                        // spread itself reached it (visited). A seed touching nothing above does
                        // not spread at its turn, but another seed can still reach it. It is then
                        // anchored and queued again, so that it spreads too.
                        if (bubble.y <= 30) {
                            connected = true;
                        } else if (!bubble.visited) {
                            connected = false;
                            int topCount = aboveBubbles.items.length;
                            for (int j = 0; j < topCount; j++) {
                                Bubble top = (Bubble) aboveBubbles.items[j];
                                if (intersects(bubble.x, bubble.y, bubble.x + bubbleWidth, bubble.y + bubbleHeight, top.x,
                                        top.y, top.x + bubbleWidth, top.y + bubbleHeight)) {
                                    bubble.anchored = true;
                                    connected = true;
                                    break;
                                }
                            }
                        } else {
                            bubble.visited = false;
                            connected = true;
                        }
                        if (connected) {
                            int j = 0;
                            while (j < checkBubbles.items.length) {
                                Bubble other = (Bubble) checkBubbles.items[j];
                                if (other != bubble) {
                                    if (intersects(other.x, other.y, other.x + bubbleWidth, other.y + bubbleHeight,
                                            bubble.x, bubble.y, bubble.x + bubbleWidth, bubble.y + bubbleHeight)) {
                                        other.anchored = true;
                                        checkBubbles.remove(other);
                                        other.visited = true;
                                        // Not queued yet (-1), or queued before this turn.
                                        if (touchedBubbles.indexOf(other) < i) {
                                            touchedBubbles.add(other);
                                            touchedCount = touchedBubbles.items.length;
                                        }
                                        continue;
                                    }
                                    if (other.y <= 30) {
                                        other.anchored = true;
                                        checkBubbles.remove(other);
                                        other.visited = true;
                                        if (touchedBubbles.indexOf(other) < i) {
                                            touchedBubbles.add(other);
                                            touchedCount = touchedBubbles.items.length;
                                        }
                                        continue;
                                    }
                                    j++;
                                    continue;
                                }
                                j++;
                            }
                        }
                    }
                    // Bubbles still in checkBubbles and never anchored fall for 10 points each.
                    // Anchored ones have the flag cleared for the next check.
                    int remainingCount = checkBubbles.items.length;
                    int points = 0;
                    for (int i = 0; i < remainingCount; i++) {
                        Bubble bubble = (Bubble) checkBubbles.items[i];
                        if (!bubble.anchored && bubble.y > 30) {
                            fallingBubbles.add(bubble);
                            stuckBubbles.remove(bubble);
                            points += 10;
                        } else if (bubble.anchored) {
                            bubble.anchored = false;
                        }
                    }
                    aboveBubbles.clear();
                    checkBubbles.clear();
                    touchedBubbles.clear();
                    // A drop can reach the goal and advance the level by itself.
                    if ((score += points) >= scoreGoal) {
                        nextLevel();
                    }
                    floatCheckPending = false;
                    // The drop sound plays after every check, even when nothing fell.
                    dropEffects[dropIndex].play();
                    dropIndex++;
                    if (dropIndex >= effectPoolSize) {
                        dropIndex = 0;
                    }
                }
                if (matchedBubbles.items.length > 0) {
                    // 收集与新附着泡泡相连的同色泡泡
                    for (int i = 0; i < matchedBubbles.items.length; i++) {
                        Bubble matched = (Bubble) matchedBubbles.items[i];
                        int count = stuckBubbles.items.length;
                        for (int j = 0; j < count; j++) {
                            Bubble other = (Bubble) stuckBubbles.items[j];
                            if (matchedBubbles.indexOf(other) == -1
                                    && intersects(other.x, other.y, other.x + bubbleWidth, other.y + bubbleHeight,
                                            matched.x, matched.y, matched.x + bubbleWidth, matched.y + bubbleHeight)
                                    && other.color == matched.color) {
                                matchedBubbles.add(other);
                            }
                        }
                    }
                    int groupSize;
                    if ((groupSize = matchedBubbles.items.length) >= 3) {
                        // Points for n bubbles: n(n-1)/2 * 10 - (n-3) * 10. Three give 30, four
                        // 50, five 80.
                        int points = groupSize * (groupSize - 1) / 2 * 10 - (groupSize - 3) * 10;
                        if ((score += points) >= scoreGoal) {
                            nextLevel();
                        }
                        for (int i = 0; i < groupSize; i++) {
                            Bubble bubble = (Bubble) matchedBubbles.items[i];
                            stuckBubbles.remove(bubble);
                            fallingBubbles.add(bubble);
                        }
                        // Removing the group can leave bubbles hanging, so the drop check runs
                        // next tick.
                        floatCheckPending = true;
                    }
                    // The board changed, so the guide is rebuilt. Groups under three are simply
                    // forgotten.
                    updateAimPath();
                    matchedBubbles.clear();
                }
                int fallingCount;
                if ((fallingCount = fallingBubbles.items.length) > 0) {
                    int i = 0;
                    while (i < fallingCount) {
                        Bubble bubble = (Bubble) fallingBubbles.items[i];
                        if (bubble.y > screenHeight) {
                            // Removes the bubble at i by shifting the rest down and shrinking the
                            // list, so i is not advanced.
                            for (int j = i; j < fallingBubbles.items.length - 1; j++) {
                                fallingBubbles.items[j] = fallingBubbles.items[j + 1];
                            }
                            fallingBubbles.items[fallingBubbles.items.length - 1] = null;
                            fallingBubbles.setSize(fallingBubbles.items.length - 1);
                            fallingCount = fallingBubbles.items.length;
                            continue;
                        }
                        bubble.y += 20;
                        i++;
                    }
                }
                // Counts only during play. Each tick adds frameMs, so timeLimit 12000 pushes a row
                // every 300 ticks. rowPushed makes the next paint check flying bubbles
                // against the moved board before stepping them.
                if (state == 6 && (elapsedTime += frameMs) >= timeLimit) {
                    elapsedTime = 0;
                    addBubbleRow(true, (byte) 0);
                    rowPushed = true;
                }
                // Play is lost when any stuck bubble passes 50 pixels above the bottom, which is y
                // > 270 on a 320-pixel screen. Both figures switch to frame 2.
                if (state == 6) {
                    int count = stuckBubbles.items.length;
                    for (int i = 0; i < count; i++) {
                        Bubble bubble = (Bubble) stuckBubbles.items[i];
                        if (bubble.y > screenHeight - 50) {
                            state = 10;
                            launcherFrame = 2;
                            launcherAltFrame = 2;
                            break;
                        }
                    }
                }
            }
            // The exit prompt's keys are handled here because drawExitPrompt only draws. The left
            // soft key opens appDownloadUrl before quitting.
            if (state == 110) {
                if (isKeyPressed(-6)) {
                    try {
                        MainMIDlet.instance.platformRequest(appDownloadUrl);
                    } catch (Exception e) {
                    }
                    MainMIDlet.instance.notifyDestroyed();
                } else if (isKeyPressed(-7)) {
                    MainMIDlet.instance.notifyDestroyed();
                }
                resetKeys();
            }
            // The left soft key sends smsPayload for each page from openDialog.first. A send
            // counts only if sendSms succeeds, it used one segment and the response has an '@'.
            // Each counted send advances the dialog and may set state 103, and the first failure
            // ends the loop and sets 104.
            if (state == 99) {
                if (isKeyPressed(-6)) {
                    for (int page = openDialog.first; page < openDialog.last; page++) {
                        if (sendSms(smsAddress, smsPayload) && segmentCount == 1024
                                && smsResponse.indexOf('@') != -1) {
                            segmentCount = 0;
                            smsResponse = "";
                            if (openDialog.advance()) {
                                state = 103;
                            }
                        } else {
                            page = 100;
                            state = 104;
                        }
                        // Without canRetry the loop ends after its first pass, whatever the
                        // result.
                        if (!canRetry) {
                            break;
                        }
                    }
                }
                // The right soft key backs out to the title and releases play resources.
                if (isKeyPressed(-7)) {
                    state = 3;
                    menuActive = true;
                    titleLoaded = false;
                    releaseGameResources();
                }
                resetKeys();
            }
            // serviceRepaints blocks until the queued paint has run, so ticks and paints
            // alternate.
            repaint();
            serviceRepaints();
        }
    }

    /**
     * Clears the one-key latch. Most screens call it once per frame after reading keys, so each
     * press acts once.
     */
    private static void resetKeys() {
        keyHeld = false;
        keyAction = 0;
        keyCode = 0;
    }

    /**
     * Latches only the most recent key, which replaces any unread earlier press. While paused,
     * only the right soft key is acted on: it restores the interrupted state and the music.
     */
    protected final void keyPressed(int code) {
        keyCode = code;
        keyAction = getGameAction(code);
        keyHeld = true;
        if (state == 0 && isKeyPressed(-7)) {
            // 从暂停中恢复
            state = pausedState;
            keyHeld = false;
            // Title menu control comes back only when no sub-screen that takes keys is open.
            if (pausedState == 3 && subScreen != 0 && subScreen != 1 && subScreen != 2 && subScreen != 5) {
                menuActive = true;
            }
            // Music released by hideNotify restarts if its volume is above 0: track 0 for the
            // intro, title, exit confirm, map, story and quote, track 1 for game screens. In any
            // other state music stays stopped.
            if (sound.volume > 0 && !sound.enabled) {
                musicOn = true;
                SoundManager.stopAll();
                if (state != 1 && state != 3 && state != 13 && state != 17 && state != 14 && state != 16) {
                    if (state == 4 || state == 6 || state == 5 || state == 10 || state == 9 || state == 12) {
                        soundState = 1;
                        sound.setState(soundState);
                    }
                } else {
                    soundState = 0;
                    sound.setState(soundState);
                }
            }
            resetKeys();
        }
    }

    /**
     * Clears the latch when the released key matches its game action or its raw code, which ends
     * held steering.
     */
    protected final void keyReleased(int code) {
        if (getGameAction(code) == keyAction) {
            keyHeld = false;
            keyAction = 0;
            keyCode = 0;
            return;
        }
        if (keyCode == code) {
            keyHeld = false;
            keyAction = 0;
            keyCode = 0;
        }
    }

    private static boolean isKeyPressed(int key) {
        // key is either a Canvas game action (UP, LEFT, RIGHT, DOWN, FIRE) or a raw code: -6/-7
        // or ±21/±22 for the soft keys, and KEY_NUM0/KEY_NUM1 for keys 0 and 1. Game actions are
        // checked first, then the raw code. Fire matches only through its game action, and only
        // when the raw code is none of the others.
        switch (keyAction) {
            case UP:
                if (key == UP) {
                    return true;
                }
                break;
            case LEFT:
                if (key == LEFT) {
                    return true;
                }
                break;
            case RIGHT:
                if (key == RIGHT) {
                    return true;
                }
                break;
            case DOWN:
                if (key == DOWN) {
                    return true;
                }
                break;
            default:
                break;
        }
        if (isLeftSoftKey(keyCode)) {
            if (isLeftSoftKey(key)) {
                return true;
            }
        } else if (isRightSoftKey(keyCode)) {
            if (isRightSoftKey(key)) {
                return true;
            }
        } else if (keyCode == KEY_NUM0) {
            if (key == KEY_NUM0) {
                return true;
            }
        } else if (keyCode == KEY_NUM1) {
            if (key == KEY_NUM1) {
                return true;
            }
        } else if (keyAction == FIRE && key == FIRE) {
            return true;
        }
        return false;
    }

    /**
     * Accepts -6 and 21 of either sign.
     */
    private static boolean isLeftSoftKey(int code) {
        boolean result = false;
        if (code == -6) {
            result = true;
        } else {
            if (code < 0) {
                code = -code;
            }
            if (code == 21) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Accepts -7 and 22 of either sign.
     */
    private static boolean isRightSoftKey(int code) {
        boolean result = false;
        if (code == -7) {
            result = true;
        } else {
            if (code < 0) {
                code = -code;
            }
            if (code == 22) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Returns min..max-1 for 0 <= min < max. A negative draw is mirrored by the final abs. With
     * min 2 and max 5, a draw of -7 gives -7 % 3 - 2 = -3 and then 3. max <= 0 returns 0.
     */
    private static int randomInt(int unused, int min, int max) {
        if (max <= 0) {
            return 0;
        }
        // One value is drawn and discarded before the one used.
        random.nextInt();
        int value;
        int result;
        if ((value = random.nextInt()) < 0) {
            result = value % (max - min) - min;
        } else {
            result = value % (max - min) + min;
        }
        if (result < 0) {
            result = -result;
        }
        return result;
    }

    /**
     * Appends ".png" and returns the cached image on later calls, raising its count each time. A
     * missing resource prints the name, caches nothing and returns null.
     */
    private static Image loadImage(String name) {
        Image image = null;
        try {
            if (!imageCache.containsKey(name)) {
                image = Image.createImage(name + ".png");
                imageCache.put(name, image);
                imageRefCount.put(name, new Byte((byte) 1));
            } else {
                image = (Image) imageCache.get(name);
                Byte count = (Byte) imageRefCount.get(name);
                imageRefCount.put(name, new Byte((byte) (count.byteValue() + 1)));
            }
        } catch (IOException e) {
            System.out.println("LoadImage Err:" + name);
        }
        return image;
    }

    /**
     * Drops the path from both tables. Other fields holding the image keep it, and the next
     * loadImage reads the file again.
     */
    private static void unloadImage(String name) {
        imageCache.remove(name);
        imageRefCount.remove(name);
    }

    /**
     * 读取经过前后半段互换并对首尾16字节偏移处理的图片
     */
    private static Image loadEncryptedImage(String path) {
        // Reads the whole resource (path as given, no extension added), swaps its two halves, then
        // subtracts 1..16 from the first 16 bytes and 17..32 from the last 16 before building the
        // image. With an odd size the last byte stays where it is during the swap. A read failure
        // returns null.
        try {
            DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream(path));
            // available() is taken as the full resource size.
            int size = stream.available();
            byte[] data = new byte[size];
            int key = 1;
            stream.read(data);
            int half = size >> 1;
            byte[] copy = new byte[size];
            System.arraycopy(data, 0, copy, 0, size);
            System.arraycopy(copy, half, data, 0, half);
            System.arraycopy(copy, 0, data, half, half);
            for (int i = 0; i < 16; i++) {
                data[i] -= key;
                key++;
            }
            for (int i = size - 16; i < size; i++) {
                data[i] -= key;
                key++;
            }
            stream.close();
            return Image.createImage(data, 0, size);
        } catch (IOException e) {
            System.out.println("LoadImage ERR!!!");
            return null;
        }
    }

    /**
     * Plain wrapper around drawImage.
     */
    private static void drawImage(Graphics g, Image image, int x, int y, int anchor) {
        g.drawImage(image, x, y, anchor);
    }

    /**
     * Draws a width x height region from row srcY at the image's left edge, with the transform,
     * anchored at (x, y).
     */
    private static void drawImageRegion(Graphics g, Image image, int srcX, int srcY, int width, int height,
            int transform, int x, int y, int anchor) {
        g.drawRegion(image, 0, srcY, width, height, transform, x, y, anchor);
    }

    /**
     * 分步加载关卡地图资源
     */
    private void loadMapImages(Graphics g, boolean paused) {
        // Draws the progress bar and, unless paused, loads one map step per frame: 0 layers, 1
        // background, 2 left portrait, 3 animation frames, 4 markers, 5 right portrait and bar
        // cleanup. State 15 sees the set complete once the step is back to 0.
        drawLoadingProgress(g, imageLoadStep, 5);
        if (!paused) {
            switch (imageLoadStep) {
                case 0:
                    imageLoadStep = 1;
                    if (mapLayers == null) {
                        // One overlay per finished group. Group 3 loads /1-1, /2-1 and /3-1. State
                        // 14 nulls mapLayers, so each map visit rebuilds them.
                        mapLayers = new Image[levelGroup];
                        for (int i = 0; i < mapLayers.length; i++) {
                            mapLayers[i] = loadImage("/" + (i + 1) + "-1");
                        }
                        return;
                    }
                    break;
                case 1:
                    imageLoadStep = 2;
                    mapBackground = loadImage("/map0");
                    return;
                case 2:
                    imageLoadStep = 3;
                    leftPortrait = loadImage("/tx1");
                    return;
                case 3:
                    imageLoadStep = 4;
                    if (mapFrames == null) {
                        mapFrames = new Image[3];
                        for (int i = 0; i < mapFrames.length; i++) {
                            // The spot frames use the next group number, so group 3 loads /4-1,
                            // /4-2 and /4-3.
                            mapFrames[i] = loadImage("/" + (levelGroup + 1) + "-" + (i + 1));
                        }
                        return;
                    }
                    break;
                case 4:
                    imageLoadStep = 5;
                    characterFrames = new Image[8];
                    for (int i = 0; i < 8; i++) {
                        characterFrames[i] = loadImage("/" + (i + 1) + "-3");
                    }
                    return;
                case 5:
                    // The bar images are freed here, but /l0 and /l3 are kept for the quote screen
                    // that follows.
                    imageLoadStep = 0;
                    rightPortrait = loadImage("/tx2");
                    unloadImage("/l1");
                    loadingBarBg = null;
                    unloadImage("/l2");
                    loadingBarFill = null;
                    System.gc();
                    sleep(50L);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 分步加载游戏资源
     */
    private void loadGameImages(Graphics g, boolean paused) {
        // Draws the progress bar and, unless paused, runs one of nine steps per frame: backdrop
        // and dots, bubbles and start sound, board, then HUD, figures, frame and the effect pools.
        // The last step frees the loading images and sets loadStep back to 0, which state 5 waits
        // for.
        drawLoadingProgress(g, loadStep, 8);
        if (!paused) {
            switch (loadStep) {
                case 0:
                    loadStep = 1;
                    // randomInt(2, 0, 5) picks one of /b0../b4.
                    backgroundPath = "/b" + randomInt(2, 0, 5);
                    background = loadImage(backgroundPath);
                    aimDotImage0 = loadImage("/d1");
                    aimDotImage1 = loadImage("/d2");
                    return;
                case 1:
                    loadStep = 2;
                    bubbleImages = new Image[8];
                    for (int i = 0; i < 8; i++) {
                        bubbleImages[i] = loadImage("/p" + i);
                    }
                    startEffect = new SoundManager();
                    SoundManager.init();
                    startEffect.load(0);
                    return;
                case 2:
                    loadStep = 3;
                    // saveSlot is 0 only for New Game. State 5 sets it back to 1 when loading
                    // finishes, so Continue and every later stage load take this branch. Continue
                    // reads the record once: saveBoardUsed becomes true here, so later stage loads
                    // build three fresh rows instead.
                    if (saveSlot == 1) {
                        if (hasSave && !saveBoardUsed) {
                            // launcher and nextBubble are created before loadGame, which writes
                            // their colours.
                            nextBubble = new Bubble((byte) randomInt(2, 0, colorCount), (screenWidth >> 1) + 70,
                                    screenHeight - 20);
                            launcher = new Bubble((byte) randomInt(2, 0, colorCount), (screenWidth >> 1) - 10,
                                    screenHeight - 20);
                            loadGame(saveSlot);
                            saveBoardUsed = true;
                        } else {
                            // Later stages reuse the launcher and preview from the previous stage
                            // and get three fresh rows.
                            System.out.println("reSet");
                            stuckBubbles.clear();
                            rowShift = 0;
                            for (int i = 0; i < 3; i++) {
                                addBubbleRow(true, (byte) 0);
                            }
                        }
                    } else {
                        // New Game resets score and level state, then creates the launcher and
                        // preview after the rows.
                        resetGame();
                        nextBubble = new Bubble((byte) randomInt(2, 0, colorCount), (screenWidth >> 1) + 70,
                                screenHeight - 20);
                        launcher = new Bubble((byte) randomInt(2, 0, colorCount), (screenWidth >> 1) - 10,
                                screenHeight - 20);
                    }
                    // The guide needs both the board and the launcher, so it is built in the same
                    // step.
                    updateAimPath();
                    return;
                case 3:
                    loadStep = 4;
                    menuCursorImage = loadImage("/v");
                    hudImages = new Image[6];
                    hudImages[0] = loadImage("/k1");
                    hudImages[1] = loadImage("/rect3");
                    return;
                case 4:
                    loadStep = 5;
                    hudImages[2] = loadImage("/s0");
                    hudImages[3] = loadImage("/s1");
                    hudImages[4] = loadImage("/f0");
                    hudImages[5] = loadImage("/f1");
                    return;
                case 5:
                    loadStep = 6;
                    launcherFrames = new Image[3];
                    launcherFrames[0] = loadImage("/s0_0");
                    launcherFrames[1] = loadImage("/s0_1");
                    launcherFrames[2] = loadImage("/s0_2");
                    launcherAltFrames = new Image[3];
                    launcherAltFrames[0] = loadImage("/s1_0");
                    launcherAltFrames[1] = loadImage("/s1_1");
                    launcherAltFrames[2] = loadImage("/s1_2");
                    return;
                case 6:
                    loadStep = 7;
                    frameBackground = loadImage("/k0");
                    return;
                case 7:
                    loadStep = 8;
                    // The pools load sounds 1 (shot) and 2 (stick), three players each.
                    shotEffects = new SoundManager[effectPoolSize];
                    stickEffects = new SoundManager[effectPoolSize];
                    for (int i = 0; i < effectPoolSize; i++) {
                        shotEffects[i] = new SoundManager();
                        SoundManager.init();
                        shotEffects[i].load(1);
                        stickEffects[i] = new SoundManager();
                        SoundManager.init();
                        stickEffects[i].load(2);
                    }
                    return;
                case 8:
                    loadStep = 0;
                    // The pools load sounds 3 (drop) and 4 (wall), three players each.
                    dropEffects = new SoundManager[effectPoolSize];
                    wallEffects = new SoundManager[effectPoolSize];
                    for (int i = 0; i < effectPoolSize; i++) {
                        dropEffects[i] = new SoundManager();
                        SoundManager.init();
                        dropEffects[i].load(3);
                        wallEffects[i] = new SoundManager();
                        SoundManager.init();
                        wallEffects[i].load(4);
                    }
                    // The loading images are freed only now, after the bar has drawn its last
                    // step.
                    unloadImage("/l0");
                    titleBg = null;
                    unloadImage("/l1");
                    loadingBarBg = null;
                    unloadImage("/l2");
                    loadingBarFill = null;
                    unloadImage("/l3");
                    loadingBg = null;
                    System.gc();
                    sleep(50L);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 加载进度条
     */
    private void drawLoadingProgress(Graphics g, int step, int totalSteps) {
        // Loads its images lazily, since the loaders free them at the end. The bar fill is width /
        // totalSteps * (step + 1), capped at the full width: a 200-pixel bar with 8 steps is 100
        // pixels (50%) at step 3.
        if (titleBg == null) {
            titleBg = loadImage("/l0");
        }
        if (loadingFrames == null) {
            loadingFrames = new Image[4];
            for (int i = 0; i < loadingFrames.length; i++) {
                loadingFrames[i] = loadImage("/Imgloadxl" + i);
            }
        }
        if (loadingBarBg == null) {
            loadingBarBg = loadImage("/l1");
            loadingBarFill = loadImage("/l2");
            loadingBg = loadImage("/l3");
        }
        int width;
        int barWidth;
        if ((barWidth = (width = loadingBarFill.getWidth()) / totalSteps * (step + 1)) > width) {
            barWidth = width;
        }
        g.setColor(0x181818);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xffffff);
        drawImage(g, titleBg, 0, 0, 0);
        // The runner image follows the end of the filled bar.
        drawImage(g, loadingFrames[loadingFrame], barWidth - 10, 175, 0);
        loadingFrame++;
        if (loadingFrame > 3) {
            loadingFrame = 0;
        }
        drawImage(g, loadingBarBg, 5, 228, 0);
        drawImageRegion(g, loadingBarFill, 0, 0, barWidth, 25, 0, 5, 228, 0);
        int percent = barWidth * 100 / width;
        drawOutlinedText(g, percent + "%", (screenWidth >> 1) - 10, screenHeight - 60, 0xffff00, 0xcc8f33);
        // Each loading frame waits 20 ms while holding the paint lock.
        sleep(20L);
    }

    /**
     * Busy-waits with yield. From paint this keeps the canvas lock, so the game tick waits as
     * well.
     */
    private static void sleep(long millis) {
        long end = millis + System.currentTimeMillis();
        while (end > System.currentTimeMillis()) {
            Thread.yield();
        }
    }

    /**
     * 存档；withBoard 为 false 时保存一张新生成的三行盘面
     */
    private boolean saveGame(int slot, boolean withBoard) {
        // Writes record slot in this layout: flag, name, level, a short count with color/x/y per
        // bubble, aim mode, angle, launcher and preview colours, four ints (score, goal, row
        // timer, elapsed) and two bytes (rowShift, colorCount). Returns false on any failure.
        try {
            RecordStore recordStore = RecordStore.openRecordStore(saveRecordName, true);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            // hasSave and savedLevel change only once the record is written. A failed write
            // leaves them as they were and returns false, so no success is shown.
            dataOutputStream.writeBoolean(true);
            dataOutputStream.writeUTF(playerName);
            dataOutputStream.writeByte(level);
            if (withBoard) {
                int count = stuckBubbles.items.length;
                dataOutputStream.writeShort(count);
                for (int i = 0; i < count; i++) {
                    Bubble bubble = (Bubble) stuckBubbles.items[i];
                    dataOutputStream.writeByte(bubble.color);
                    dataOutputStream.writeShort(bubble.x);
                    dataOutputStream.writeShort(bubble.y);
                }
            } else {
                // Builds three fresh rows in secondaryBubbles: 10, 11 and 10 bubbles at y 66, 48
                // and 30. addBubbleRow also moves the live rowShift, which ends at 1 and is
                // written below.
                secondaryBubbles.clear();
                rowShift = 0;
                for (int i = 0; i < 3; i++) {
                    addBubbleRow(true, (byte) 1);
                }
                int count = secondaryBubbles.items.length;
                dataOutputStream.writeShort(count);
                for (int i = 0; i < count; i++) {
                    Bubble bubble = (Bubble) secondaryBubbles.items[i];
                    dataOutputStream.writeByte(bubble.color);
                    dataOutputStream.writeShort(bubble.x);
                    dataOutputStream.writeShort(bubble.y);
                }
                secondaryBubbles.clear();
                System.out.println("save");
            }
            dataOutputStream.writeByte(aimMode);
            dataOutputStream.writeShort(aimAngle);
            dataOutputStream.writeByte(launcher.color);
            dataOutputStream.writeByte(nextBubble.color);
            dataOutputStream.writeInt(score);
            dataOutputStream.writeInt(scoreGoal);
            dataOutputStream.writeInt(timeLimit);
            dataOutputStream.writeInt(elapsedTime);
            dataOutputStream.writeByte(rowShift);
            dataOutputStream.writeByte(colorCount);
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            // With fewer records than slot, the save is appended. Otherwise the record is
            // rewritten.
            if (recordStore.getNumRecords() < slot) {
                recordStore.addRecord(byteArray, 0, byteArray.length);
            } else {
                recordStore.setRecord(slot, byteArray, 0, byteArray.length);
            }
            dataOutputStream.close();
            byteArrayOutputStream.close();
            recordStore.closeRecordStore();
            hasSave = true;
            savedLevel = level;
            return true;
        } catch (Exception e) {
            System.out.println("SaveRecordErr");
            return false;
        }
    }

    /**
     * Reads the layout saveGame writes, replacing the board and play fields. launcher and
     * nextBubble must exist, since their colours are written directly. A failure prints a trace
     * and leaves whatever was read so far.
     */
    private void loadGame(int slot) {
        try {
            RecordStore recordStore = RecordStore.openRecordStore(saveRecordName, true);
            if (recordStore.getNumRecords() > 0) {
                byte[] data = recordStore.getRecord(slot);
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
                DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                hasSave = dataInputStream.readBoolean();
                playerName = dataInputStream.readUTF();
                level = dataInputStream.readByte();
                short count = dataInputStream.readShort();
                System.out.println("size:" + count);
                // The board is replaced, not merged. Bubbles come back in the order they were
                // saved.
                stuckBubbles.clear();
                for (int i = 0; i < count; i++) {
                    Bubble bubble = new Bubble();
                    bubble.color = dataInputStream.readByte();
                    bubble.x = dataInputStream.readShort();
                    bubble.y = dataInputStream.readShort();
                    stuckBubbles.add(bubble);
                }
                aimMode = dataInputStream.readByte();
                aimAngle = dataInputStream.readShort();
                launcher.color = dataInputStream.readByte();
                nextBubble.color = dataInputStream.readByte();
                score = dataInputStream.readInt();
                scoreGoal = dataInputStream.readInt();
                timeLimit = dataInputStream.readInt();
                elapsedTime = dataInputStream.readInt();
                rowShift = dataInputStream.readByte();
                colorCount = dataInputStream.readByte();
                dataInputStream.close();
                byteArrayInputStream.close();
            } else {
                System.out.println("Load Null");
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 上下键切换音乐/音效，左右键调节音量
     */
    private static void adjustVolume() {
        // Up and down switch between music and effects; left and right change the selected volume
        // by 20 within 0..100. Music at 0 releases the player. Raising music from 0 restarts it
        // with soundState 0 on the intro or title and 1 in the pause menu. The effects volume is
        // stored in sfxVolume, at which SoundManager plays every effect.
        if (!isKeyPressed(UP) && !isKeyPressed(DOWN)) {
            // Left lowers the selected volume by 20 to a floor of 0. Music reaching 0 releases the
            // player.
            if (isKeyPressed(LEFT)) {
                if (soundSelection == 0) {
                    sound.volume -= 20;
                    if (sound.volume < 0) {
                        sound.volume = 0;
                    }
                    sound.updateVolume();
                    if (sound.volume <= 0 && sound.enabled) {
                        musicOn = false;
                        sound.release();
                        return;
                    }
                } else if (soundSelection == 1 && (sfxVolume -= 20) < 0) {
                    sfxVolume = 0;
                    return;
                }
            } else if (isKeyPressed(RIGHT)) {
                if (soundSelection == 0) {
                    sound.volume += 20;
                    if (sound.volume > 100) {
                        sound.volume = 100;
                    }
                    sound.updateVolume();
                    if (sound.volume > 0 && !sound.enabled) {
                        musicOn = true;
                        SoundManager.stopAll();
                        // Raising music from 0 restarts it with the title track on the intro or
                        // title, and the game track in the pause menu.
                        if (state == 1 || state == 3) {
                            soundState = 0;
                            sound.setState(soundState);
                            return;
                        }
                        if (state == 4) {
                            soundState = 1;
                            sound.setState(soundState);
                            return;
                        }
                    }
                } else if (soundSelection == 1 && (sfxVolume += 20) > 100) {
                    sfxVolume = 100;
                }
            }
        } else {
            // Up or down moves the arrow to the other row.
            if (soundSelection == 0) {
                soundSelection = 1;
                return;
            }
            if (soundSelection == 1) {
                soundSelection = 0;
                return;
            }
        }
    }
}
