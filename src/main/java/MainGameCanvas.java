/*
 * Runs the whole game on one full-screen canvas. A thread started in the constructor loops once
 * per frameDelayMs: it runs one script line through stepScript, updates the scene chosen by
 * sceneState, and repaints, while keyPressed changes the same fields from the UI thread. Scripts
 * read from pak archives load maps, spawn units, show messages and set save points. The gameState
 * values 3 (run the next line), 4 (paused while work is in progress) and 5 (script finished)
 * coordinate the scripts with collision and tile triggers. Player data sits in the static
 * playerStats unit and in the bag, storage and skill arrays, which saveGame writes and startGame
 * reads back in the same field order. Menus are GridMenu objects that report back through
 * onMenuAction, and the payment forms report back through commandAction.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * 游戏主画布，负责地图显示、脚本执行、战斗逻辑等核心循环。
 */
public class MainGameCanvas extends Canvas implements Runnable, GridListener,
		CommandListener {
	/**
	 * Joins a label to its value in the stat lines built by buildStatStrings and in the item
	 * detail text built by showBuyDialog.
	 */
	static final String colonSeparator = ":";
	/**
	 * Indexed by menuIndex - 1, so main-menu entries 1 and 2 show entries 0 and 1. Each entry is
	 * wrapped to the screen width before it reaches helpPanel.
	 */
	static final String[] helpTexts = {
			"*键:切换魔法\n#键:打开物品箱\n5键:攻击及确定\n数字键:8方向行走\n左软键:系统菜单\n右软键:游戏菜单\n",
			"版本号:1.0.0\n\n" };
	static final String coinLabel = "\u91d1\u5e01";
	static final String[] mainMenuItems = { "\u5f00\u59cb\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9",
			"\u5173\u4e8e\u6e38\u620f", "\u9000\u51fa\u6e38\u620f" };
	static final String pointsLabel = "\u5269\u4f59\u70b9\u6570:";
	static final String newCharacterLabel = "\u65b0\u5efa\u89d2\u8272";
	static final String[] onOffLabels = { "\u5f00", "\u5173" };
	static final String selectCharacterLabel = "\u9009\u62e9\u89d2\u8272";
	static final String priceLabel = "\u4ef7\u683c:";
	static final String[] panelTabNames = { "\u4eba\u7269", "\u88c5\u5907", "\u6280\u80fd",
			"\u4efb\u52a1" };
	static final String currentTaskLabel = "\u5f53\u524d\u4efb\u52a1:";
	static final String[] statNames = { "\u529b\u91cf", "\u654f\u6377", "\u6d3b\u529b",
			"\u80fd\u91cf" };
	/**
	 * Index-aligned with the ten lines filled by buildStatStrings. Entry i labels lines[i], so
	 * inserting an entry means adding a matching line there.
	 */
	static final String[] statusLabels = { "\u7b49\u7ea7", "\u7ecf\u9a8c", "\u4e0b\u7ea7", "\u751f\u547d",
			"\u9b54\u6cd5", "\u4f53\u529b", "\u4f24\u5bb3", "\u9632\u5fa1", "\u547d\u4e2d\u7387", "\u5269\u4f59\u70b9\u6570" };
	/**
	 * Entry 1 is a prefix; updateSoundLabel rebuilds that menu row by appending an on or off label
	 * to it.
	 */
	static final String[] settingsMenuItems = { "\u4fdd\u5b58\u5e76\u9000\u51fa", "\u97f3\u6548:",
			"\u8fd4\u56de\u6e38\u620f" };
	static final String savingDataText = "\u6b63\u5728\u4fdd\u5b58\u6570\u636e...";
	static final String[] useOrDiscardItems = { "\u4f7f\u7528", "\u4e22\u5f03" };
	static final String[] unequipOrDiscardItems = { "\u5378\u4e0b", "\u4e22\u5f03" };
	static final String[] buyOrCancelItems = { "\u4e70\u8fdb", "\u53d6\u6d88" };
	static final String[] sellOrCancelItems = { "\u5356\u51fa", "\u53d6\u6d88" };
	static final String skillPointLabel = "\u6280\u80fd\u70b9:";
	static final String enterPlayerNameLabel = "\u8f93\u5165\u73a9\u5bb6\u540d\u5b57:";
	static final String notEnoughMoneyMsg = "\u91d1\u94b1\u4e0d\u8db3\uff01";
	static final String moneyLabel = "\u91d1\u94b1:";
	static final String cannotDoHereMsg = "\u8fd9\u8fb9\u4e0d\u884c";
	static final String bagFullMsg = "\u7269\u54c1\u7bb1\u5df2\u6ee1";
	static final String notEnoughMagicMsg = "\u9b54\u6cd5\u4e0d\u8db3";
	static final String levelUpToLabel = "\u5347\u7ea7\u81f3:";
	static final String gainMoneyLabel = "\u5f97\u5230\u91d1\u94b1:";
	static final String gainLabel = "\u5f97\u5230:";
	static final String levelSuffix = "\u7ea7";
	static final String levelNotReachedMsg = "\u7b49\u7ea7\u672a\u8fbe\u5230";
	/**
	 * Entry 0 is the only state that lets the skill screen spend a skill point. The upgrade check
	 * compares the detail box's first label against it text for text.
	 */
	static final String[] upgradeStatusTexts = { "\u53ef\u4ee5\u5347\u7ea7", "\u6700\u9ad8\u7ea7\u522b",
			"\u6682\u65f6\u4e0d\u80fd\u5347\u7ea7" };
	/**
	 * Indexed by an item table column minus 3, so columns 3 to 9 from skillStatIndexes map to
	 * entries 0 to 6.
	 */
	static final String[] skillUpgradeLabels = { "\u7b49\u7ea7\u8981\u6c42", "\u589e\u52a0\u751f\u547d",
			"\u589e\u52a0\u6cd5\u529b", "\u589e\u52a0\u653b\u51fb", "\u589e\u52a0\u9632\u5fa1", "\u589e\u52a0\u547d\u4e2d\u7387",
			"\u589e\u52a0\u8010\u529b" };
	static final String[] skillDetailLabels = { "\u8981\u6c42\u7b49\u7ea7", "\u6280\u80fd\u7b49\u7ea7", "\u6700\u9ad8",
			"\u6d88\u8017\u6cd5\u529b", "\u653b\u51fb\u4f24\u5bb3", "\u56de\u590d\u751f\u547d", "\u56de\u590d\u9b54\u6cd5",
			"\u56de\u590d\u4f53\u529b", "\u56de\u590d\u6240\u6709" };

	/**
	 * Item table columns that showBuyDialog scans for nonzero bonuses. Every value must lie
	 * between 3 and 9, because subtracting 3 indexes skillUpgradeLabels.
	 */
	static final int[] skillStatIndexes = { 3, 4, 5, 6, 7, 8, 9 };
	/**
	 * Sizes of consecutive groups of flat item codes; the eight groups total 35 codes. Worked
	 * example: code 11 passes running totals 7 and 10 and stops at 13, so findCellGroup returns
	 * group 2, and cellIndex(2, 1) = 7 + 3 + 1 gives 11 back.
	 */
	static final int[] cellGroupCounts = { 7, 3, 3, 3, 6, 4, 6, 3 };
	static final int[] skillCosts = { 12, 14, 12, 13, 12, 16, 13, 13 };
	static final int[] cellValues = { 12, 14, 8, 10, 16, 16, 16, 16 };
	/**
	 * The four arrays below are handed to setCellArrays for the seven equipment cells of
	 * storagePanel, one entry per STORAGE_SIZE slot.
	 */
	static final int[] panelCellX = { 7, 23, 42, 7, 22, 40, 23 };
	/**
	 * Left and right order for moving through the skill screen. Skill 3 sits at position 2, so
	 * RIGHT moves to position 3, which is skill 5.
	 */
	static final int[] skillSlotOrder = { 2, 0, 3, 5, 1, 4, 6, 7 };
	static final int[] panelCellW = { 18, 7, 16, 51, 31, 52, 85 };
	static final int[] panelCellY = { 13, 15, 14, 14, 17, 16, 15 };
	static final int[] panelCellH = { 13, 15, 14, 19, 19, 16, 15 };
	/**
	 * Pixel positions of the eight skill icons. paint reuses them to lay the mask image over each
	 * skill whose level is 0 or below.
	 */
	static final int[] skillCellX = { 24, 24, 73, 60, 60, 86, 86, 86 };
	static final int[] skillCellY = { 39, 64, 12, 39, 64, 39, 64, 89 };

	/**
	 * Stock of the gold shop (playerMode 0), listed by item code. The -1 entries are blank cells,
	 * and onMenuAction ignores a selection that lands on one.
	 */
	static final byte[] bagItemSlots = { 0, 1, 2, 3, 4, 5, 6, 7, 10, 13, 16, 17, 22, 26, 27, 32, -1, -1 };
	/**
	 * Maps an item group from findCellGroup to an equipment slot by position. A group that is
	 * missing here (group 0, for example) makes findItemIndex return -1, so the item is used up
	 * instead of equipped.
	 */
	static final byte[] itemCodeTable = { 3, 1, 2, 4, 5, 6, 7 };

	/**
	 * Passed as the destination number to every sendSms call in this class.
	 */
	String cheatCode = "00000000";

	/**
	 * Chooses which branch run, paint and keyPressed take. Setting it below zero ends the outer
	 * loop in run.
	 */
	static byte sceneState;
	/**
	 * The scene that showMessage interrupted. endTransition returns to it, or to STATE_PLAY when
	 * it was the message scene itself.
	 */
	byte returnSceneState;
	static final byte STATE_LOADING = 100, // 加载数据
			STATE_TITLE = 101, // 标题画面
			STATE_HELP = 102, // 帮助
			STATE_MAIN_MENU = 104,
			STATE_ENTER_GAME = 99,
			STATE_PLAY = 11,
			STATE_RETURN_PLAY = 12,
			STATE_TRANSITION = 13, // 过渡
			STATE_MESSAGE = 14, // 消息提示
			STATE_ITEM_MENU = 16,
			STATE_STATS = 17,
			STATE_SETTINGS = 18,
			STATE_SHOP = 24, // 物品箱/商店
			STATE_SKILL = 28, // 技能界面
			KEY_PERCENT = 37,
			STATE_CHARACTER = 38;

	/**
	 * Digit, star and pound codes are the characters' char codes; the negative values are the
	 * direction and soft keys delivered to keyPressed.
	 */
	static final byte KEY_0 = 48,
			KEY_1 = 49,
			KEY_2 = 50;
	public final byte KEY_3 = 51;
	static final byte KEY_4 = 52,
			KEY_5 = 53,
			KEY_6 = 54,
			KEY_7 = 55,
			KEY_8 = 56,
			KEY_9 = 57,
			KEY_STAR = 42,
			KEY_POUND = 35,
			KEY_UP = -1,
			KEY_DOWN = -2,
			KEY_LEFT = -3,
			KEY_RIGHT = -4,
			KEY_FIRE = -5,
			KEY_SOFT_LEFT = -6;

	public static final byte KEY_SOFT_RIGHT = -7;
	/**
	 * keyPressed sets the direction flags and keyReleased clears them. handleInput combines them
	 * into one of eight moves. inputLocked is set by startScene and cleared by finishScene, and
	 * keyPressed ignores every key while it is set.
	 */
	boolean keyUp, keyDown, keyLeft, keyRight, inputLocked, keyHeld,
			keyPoundHeld;
	/**
	 * Graphics.TOP (16) plus Graphics.LEFT (4).
	 */
	static final int ANCHOR_TOP_LEFT = 20;

	static final Font smallFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_BOLD, Font.SIZE_SMALL),
			normalFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
					Font.SIZE_LARGE);

	/**
	 * In canMoveTo, advanceMonster and scrollMap, DOWN adds to y, UP subtracts from y, LEFT
	 * subtracts from x and RIGHT adds to x. Codes above 4 are diagonals that handleMove splits
	 * into the unit's moveParts. handleInput passes the constant opposite to the held key, for
	 * example UP while keyDown is held.
	 */
	static final byte UP = 3, DOWN = 1, LEFT = 2, RIGHT = 4,
			MOVE_UP_LEFT = 5, // 斜向移动
			MOVE_UP_RIGHT = 6, MOVE_DOWN_LEFT = 7, MOVE_DOWN_RIGHT = 8;

	static final int COLOR_RED = 0xFF0000,
			COLOR_CC = 0xC55926,
			COLOR_WHITE = 0xFFFFFF,
			COLOR_YELLOW = 0xFFFF00,
			COLOR_DARK = 0x727272,
			COLOR_BLACK = 0x000000,// 黑色
			COLOR_GRAY = 0x222222,
			COLOR_BLUE = 0x0000FF;

	/**
	 * Codes accepted by drawRotatedImage; any other value draws the image unchanged.
	 */
	static final int ANGLE_90 = 90,
			ANGLE_180 = 180,
			ANGLE_270 = 270,
			FLIP_HORIZONTAL = 8192,
			FLIP_VERTICAL = 16384;

	/**
	 * spriteWidth and spriteHeight give the frame size used to cut the orb sheet. barMarginX and
	 * barMarginY place the HP and MP orbs, and hudHeight and borderSize place the stamina strip
	 * drawn by drawHud.
	 */
	static int spriteWidth = 16,
			spriteHeight = 16,
			barMarginX = 5,
			barMarginY = 6,
			hudHeight = 9,
			borderSize = 2,
			hudPad = 24;

	private Thread gameThread;
	/**
	 * Target length of one frame. run waits until this many milliseconds have passed; it also
	 * advances message timers and sets the MP regeneration interval (frameDelayMs / 10 frames, so
	 * 8 frames at 80 ms). It must stay at 10 or more, or that modulo divides by zero.
	 */
	public static int frameDelayMs;
	/**
	 * mainPak is replaced whenever switchMap or loadResources opens another archive. secondaryPak
	 * (/co.pak) holds shared assets and is where runScript looks when a script is missing from the
	 * pak it was given.
	 */
	static MapData mainPak, secondaryPak;
	public static int screenWidth, screenHeight;
	/**
	 * Remembered so that playMidi can restart the current player instead of building a new one
	 * when the same file is asked for again.
	 */
	String currentMidiName = " ";
	private static Player midiPlayer;
	/**
	 * Each holds 0 or 1 and is stored in record 1 of the "ST" store as the byte pair [vibrate,
	 * sound].
	 */
	public static byte vibrateEnabled, soundEnabled;
	Random random = new Random();

	static Image titleImage, decorImage, barParts[], hudBarImage,
			skillIconImage, shopBackground, skillMenuImage, skillMaskImage;

	Image orbImages[] = new Image[2];
	int menuIndex, animFrame;

	GridMenu helpPanel, mainMenuPanel;
	String savedTitle, pendingJump;
	Command commandOk, commandBack, commandCancel, commandNext;
	Form gameOverForm, quitForm, smsForm, nextStageForm, newCharForm;

	/**
	 * playerMode 0 is the gold shop and 1 is the message-paid shop listed from the arm1 tables.
	 * priceMode 2 marks selling: it halves displayed prices and makes getItemValue read armTable
	 * even in mode 1.
	 */
	public static int playerMode, priceMode;
	/**
	 * While true, the inner loop of run stops advancing scripts and frames. It is set by
	 * showNextStagePrompt and cleared only when the stage purchase succeeds in commandAction.
	 */
	private volatile boolean busy = false;
	int repaintCounter;

	/**
	 * Layout: bytes 0 to 3 hold columns, rows, tile width and tile height. Two bytes per tile
	 * follow (layer 0, then layer 1), so tile t on layer l is at 4 + 2t + l. Then comes the name
	 * table and finally the empty-tile value. A negative layer byte marks the tile as blocked.
	 */
	byte[] mapData;
	public static byte[] spriteData;
	// /x.spr 中每条单位记录的字节数
	static int unitRecordSize = 44;
	public static byte commaCode = 44;
	Image[] tileImages;

	static Unit playerStats;
	// 场景所有单位列表
	static Vector units = new Vector();
	/**
	 * units holds every unit of the scene. Index 0 is the player, because loadMap adds playerStats
	 * right after clearCaches empties the vector; run and canMoveTo rely on that. effects holds
	 * Skill objects that run updates each play frame and removes once they report finished.
	 */
	static Vector effects = new Vector();

	byte layerCount = 2; // 地图层数

	/**
	 * Scroll offsets of the map. They are zero or negative, and a world coordinate plus the offset
	 * gives the screen coordinate.
	 */
	int mapOffsetX, mapOffsetY;
	String currentScript;
	// 地图中的瓦片名-类型
	String[] cellNames;
	/**
	 * Tile indices paired with cellNames. When the player's centre enters one of these tiles while
	 * gameState is 5, handleMove runs the script named "/" + cellNames[k].
	 */
	int[] cellTypes;
	int mapCols, mapRows, tileWidth, tileHeight;
	int viewCols, viewRows;

	/**
	 * A small sheet cache keyed by resource name. It never evicts, so callers must stay within
	 * cacheSize distinct names between clearCaches calls.
	 */
	static byte cacheCount;
	static byte cacheSize = 6;
	static String[] cacheKeys = new String[cacheSize];
	static Image[][] cacheImages = new Image[cacheSize][1];

	byte cellMode;
	int hitEnemyOwner;// 接触到的单位编号
	/**
	 * The last tile index that canMoveTo probed, or -1 when the probe left the map; the fire key
	 * checks it before running an interaction script.
	 */
	int lastCheckedTile;
	/**
	 * blockedFlag is set by canMoveTo when a tile stops the move. hitFlag is set when a non-player
	 * unit runs into the player.
	 */
	boolean blockedFlag,
			hitFlag;
	int readPosition;// 地图数据读取位置

	/**
	 * frameCounter is reset by startScene and drives the transition stripes and the 60-frame hint.
	 * messageTimer below 20 shows the skill name, 20 to 39 shows floatingMessage, and beyond that
	 * the message is cleared.
	 */
	int frameCounter,
			messageTimer,
			holdCount;
	String currentMapName = null;
	int lastPointedTile;
	String mapFileName;
	boolean stageLoaded;
	String savedName;
	String lastMapName = " ";
	int unitCount;
	boolean saveExists;

	/**
	 * Position captured from a loaded save. finishScene copies it back once the saved map's script
	 * has run, since loading the map resets the player.
	 */
	int savedMapX, savedMapY, savedPosX, savedPosY, savedScreenX, savedScreenY;

	byte savedDirection;// 方向
	int spareCounter;
	/**
	 * spawnMonsters records at most four code and count pairs, because its guard is spawnCount + 1
	 * < maxSpawns.
	 */
	int maxSpawns = 5;// 记录的刷怪种类上限
	int[] spawnedCodes = new int[maxSpawns], spawnedCounts = new int[maxSpawns];
	/**
	 * emptyTileValue is the last byte of the map file. Layer-0 tiles equal to it count as open
	 * floor for spawning and as dots on the minimap.
	 */
	int spawnCount, spareIndex, emptyTileValue;

	/**
	 * Item tables begin with a 2-byte big-endian count, followed by rows of armGroupStride values
	 * of armEntryBytes each. getItemValue reads row r, column c at r * 20 + c * 2 + 2, so row 3,
	 * column 2 is at byte 66.
	 */
	static byte[] armTable;
	static byte[] arm1Table;
	// 字节格式数据表的步长
	static byte skillGroupStride = 10, skillEntryBytes = 2, armGroupStride = 10,
			armEntryBytes = 2;
	// 物品数据
	String[] itemNames;
	/**
	 * Filled by parseIniPairs in parallel with itemNames; showBuyDialog shows the description when
	 * an item has no stat bonuses.
	 */
	String[] itemDescs;
	String[] item1Names;
	String[] item1Descs;

	/**
	 * Same layout as armTable, read through getSkillValue.
	 */
	static byte[] skillTable;// 技能信息
	String[] skillNames;
	String[] skillDescriptions;

	/**
	 * Loaded by enterShop and set to null when the shop closes, so toImages is valid only while a
	 * shop scene is open.
	 */
	Image[] itemIcons;// 物品图标
	public static int selectedSkillIndex;

	/**
	 * Both the character record id in "RLS" and the suffix of the "S" + slot save store.
	 */
	int saveSlot;// 要加载的存档槽

	TextField nameTextField;

	/**
	 * True when a script opened a trading shop through selectMode. The bag then sells instead of
	 * using, and sellPanel replaces storagePanel.
	 */
	boolean inShop;
	/**
	 * Set by startScene and cleared by the script command 'f'. The fire key skips unit interaction
	 * while it is set.
	 */
	boolean waitingScript;

	String resumeMapName = " ", resumeScriptName = " ";
	/**
	 * scriptPhase is -1 with no save point, 0 once setSavePoint ran, 1 after command 'g' at phase
	 * 0, and 2 on the next finishScene. At 3, finishScene moves the player to the saved tile and
	 * resets everything to -1.
	 */
	int savedTileX, savedTileY,
			scriptPhase = -1;
	// 浮动消息文本
	String floatingMessage = "";
	/**
	 * The minimap is drawn while this is below 3000. paint adds frameDelayMs per frame, and using
	 * an item whose column 0 is 6 resets it to 0. It starts at 3000, so the map begins hidden.
	 */
	long animElapsedMs = 3000L;

	/**
	 * Item codes 0 to n-1 behind the cells of the message-paid shop panel; the purchase code reads
	 * the bought code back from here.
	 */
	byte gridKeys[];

	/**
	 * Each bag slot holds an item code, or -1 when empty.
	 */
	static final int BAG_SIZE = 30;
	static byte[] bagSlots;// 物品箱

	/**
	 * Equipment slots; the slot for an item comes from findItemIndex on its group.
	 */
	static byte STORAGE_SIZE = 7;
	static byte[] storageSlots = new byte[STORAGE_SIZE];

	/**
	 * The threshold kept from the last level-up. calcExpNeeded builds each threshold above level 2
	 * on this value.
	 */
	int expNeeded;

	/**
	 * Level per skill. 0 or below means not learned; -1 is the unlearned start value set in
	 * startGame.
	 */
	static byte[] skillLevels;

	String currentCharacterName;
	GridMenu dialogPanel, statsPanel, attributePanel, settingsPanel,
			messageBox, buyDialog, skillDetailBox, bagPanel, storagePanel,
			sellPanel, skillMenuPanel, overlayPanel, characterPanel;

	static String[] spareLabels;
	String spareText;
	int spareCount,
			sceneDuration,
			sceneTimer;

	static String[] messageLines, spareLines;

	boolean sceneReady = true;

	String hintText;
	String spareString = " ";

	// 脚本
	private static int scriptLineIndex;
	/**
	 * Commands of the current script. runScript refills it and stepScript consumes it one line at
	 * a time.
	 */
	private static Vector scriptLines;
	/**
	 * StageVar entries declared by command '7', mostly from /var.s. The save stores them by
	 * position, so the declaration order must match between saving and loading.
	 */
	public static Vector variables;
	public static int gameState;
	String scriptName;
	/**
	 * Stage number from 1 to 12, set by loadMap from the map file name; stage n maps to character
	 * n - 1 of stageProgress.
	 */
	private static int currentStage = 1;

	/**
	 * One character per stage: '0' makes showNextStagePrompt ask for a purchase. The default
	 * "111000000000" leaves stages 1 to 3 open.
	 */
	String stageProgress;

	public MainGameCanvas() {
		// Fixes the logical screen at 176x224, loads the saved sound and vibration settings,
		// starts the frame thread in the loading scene and reads stage progress.
		setFullScreenMode(true);

		screenWidth = 176;
		screenHeight = 224;

		MapData.initialize();

		playerMode = 0;
		try {
			// The "ST" store holds one record of two bytes. The first launch writes both as 1, so
			// later saveSettings calls can overwrite record 1.
			RecordStore recordStore = RecordStore.openRecordStore("ST", true);
			if (recordStore.getNumRecords() > 0) {
				byte[] record = recordStore.getRecord(1);
				vibrateEnabled = record[0];
				soundEnabled = record[1];
			} else {
				soundEnabled = 1;
				vibrateEnabled = 1;
				byte[] settings = new byte[2];
				settings[1] = 1;
				settings[0] = 1;
				recordStore.addRecord(settings, 0, settings.length);
			}
			recordStore.closeRecordStore();
		} catch (Exception ex) {
		}
		// Every GridMenu reports selections to this canvas through onMenuAction.
		GridMenu.listener = this;
		mainPak = new MapData("/ma.pak", true);
		// On its first passes through the loading scene, run opens /co.pak and then calls
		// loadResources, which moves to the title.
		sceneState = STATE_LOADING;

		frameDelayMs = 80;

		if (gameThread == null) {
			gameThread = new Thread(this);
			gameThread.start();
		}
		StateStore db = new StateStore();

		db.open("Night_BIRD_K700_DB");
		// An empty progress store is seeded so that read(1) below always finds a record.
		if (db.count() <= 0) {
			db.write("111000000000");
		}
		stageProgress = db.read(1);
		System.out.println("Night_BIRD_K700_DB:" + stageProgress);
		db.close();

	}

	/**
	 * Stores the choice at once through saveSettings.
	 */
	public void setVibrateEnabled(boolean enabled) {
		if (enabled) {
			vibrateEnabled = 1;
		} else {
			vibrateEnabled = 0;
		}
		saveSettings();
	}

	// 设置是否有声音--并立即播放或停止声音
	public void setSoundEnabled(boolean enabled) {
		// Turning sound on replays the last track with endless looping (-1); turning it off only
		// stops the player, which keeps it for reuse.
		if (enabled) {
			soundEnabled = 1;
			playMidi(currentMidiName, -1);
		} else {
			soundEnabled = 0;
			stopMusic();
		}
		saveSettings();
	}

	/**
	 * Overwrites record 1, so the constructor must have created the record first; failures are
	 * ignored.
	 */
	private void saveSettings() {
		try {
			RecordStore recordStore = RecordStore.openRecordStore("ST", true);
			byte[] settings = new byte[2];
			settings[0] = vibrateEnabled;
			settings[1] = soundEnabled;
			recordStore.setRecord(1, settings, 0, 2);
			recordStore.closeRecordStore();

		} catch (Exception ex) {
		}
	}

	/**
	 * Vibrates for 100 ms when enabled; errors from the display are ignored.
	 */
	private void vibrate() {
		if (vibrateEnabled == 0)
			return;
		try {
			GameHolder.display.vibrate(100);
		} catch (Exception e) {
		}
	}

	/**
	 * Returns at once when sound is off. Otherwise it builds a player from secondaryPak only when
	 * the name differs from the last one, then restarts it from the beginning with the given loop
	 * count.
	 */
	public void playMidi(String fileName, int loopCount) {
		if (soundEnabled == 0) {
			return;
		}
		if (fileName.compareTo(currentMidiName) != 0) {
			// Held at 0 while the old player is closed and the new one is built, and set back to 1
			// at the end.
			soundEnabled = 0;
			try {
				if (midiPlayer != null) {
					midiPlayer.stop();
					midiPlayer.close();
					midiPlayer = null;
					System.gc();
				}
				midiPlayer = Manager.createPlayer(
						secondaryPak.openEntry(fileName), "audio/midi");
			} catch (MediaException e) {
			} catch (IOException e) {
			}
		}
		Thread.yield();
		if (midiPlayer != null) {
			try {
				midiPlayer.stop();
				midiPlayer.realize();
				midiPlayer.setLoopCount(loopCount);
				midiPlayer.start();
			} catch (MediaException e) {
			}
		}
		soundEnabled = 1;
		currentMidiName = fileName;
	}

	/**
	 * Stops without closing, so playMidi can restart the same player later.
	 */
	public static void stopMusic() {
		try {
			if (midiPlayer != null)
				midiPlayer.stop();
		} catch (MediaException e) {
		}
	}

	public void commandAction(Command command, Displayable dis) {
		// A non-empty name from the new-character form becomes a new "RLS" record, and the
		// character menu is rebuilt to list it.
		if (command == commandOk
				&& nameTextField.getString().trim().length() > 0) {
			saveCharacter(nameTextField.getString(), false, 0);
			buildCharacterMenu();
		}
		if (command == commandOk) {
			// Replays the left soft key into keyPressed for the scene that is current.
			keyPressed(KEY_SOFT_LEFT);
		}
		// 游戏结束
		if (dis == gameOverForm) {
			// Game over: the ranking command resets to the title whether or not the message is
			// sent. Revive restores full HP only when the message is sent, and otherwise runs
			// /end.s.
			if (commandNext == command) {
				if (sendSms(cheatCode, "APP_ID_060" + "魂之乐章"
						+ ":" + playerStats.exp + "i0i0")) {
					resetGame();
					GameHolder.display.setCurrent(this);
				} else {
					resetGame();
					GameHolder.display.setCurrent(this);
				}
			} else if (commandCancel == command) {
				if (sendSms(cheatCode, "APP_ID_030" + "魂之乐章"
						+ ":复活,已经得到复活,继续游戏")) {
					playerStats.hp = playerStats.maxHp;
					GameHolder.display.setCurrent(this);
				} else {
					runScript(secondaryPak, "/end.s");
					GameHolder.display.setCurrent(this);
				}
			}
		}
		// 退出
		if (dis == quitForm) {
			// Quit prompt: ranking resets only after a successful send, while cancel always
			// resets.
			if (command == commandNext) {
				if (sendSms(cheatCode, "APP_ID_060" + "魂之乐章"
						+ ":" + playerStats.exp + "i0i0")) {
					resetGame();
					GameHolder.display.setCurrent(this);
				}
			} else if (command == commandCancel) {
				resetGame();
				GameHolder.display.setCurrent(this);
			}
		}
		// 购买关卡
		if (dis == nextStageForm) {
			// On a successful purchase the stage is marked bought and busy is cleared, so the
			// frame loop resumes. A failed send or cancel calls GameHolder.exit.
			if (command == commandNext) {
				if (sendSms(cheatCode,
						"APP_ID_010" + "魂之乐章" + ":" + "购买关卡"
								+ "," + "第" + currentStage + "关"
								+ "购买成功!请继续游戏!")) {
					markStageBought();
					busy = false;
					GameHolder.display.setCurrent(this);
				} else {
					GameHolder.exit();
					GameHolder.display.setCurrent(this);
				}
			} else if (command == commandCancel) {
				GameHolder.exit();
				GameHolder.display.setCurrent(this);
			}
		}
		// 新建角色提示
		if (dis == newCharForm) {
			// Same handling as the quit prompt, for the form shown by script command '2'.
			if (command == commandNext) {
				if (sendSms(cheatCode, "APP_ID_060" + "魂之乐章"
						+ ":" + playerStats.exp + "i0i0")) {
					resetGame();
					GameHolder.display.setCurrent(this);
				}
			} else if (command == commandCancel) {
				resetGame();
				GameHolder.display.setCurrent(this);
			}
		}
		// Every path returns the display to this canvas.
		GameHolder.display.setCurrent(this);
	}

	// 保存人物名字至 RLS
	public void saveCharacter(String charName, boolean update, int index) {
		// Stores the name with writeUTF in the "RLS" store. When update is true, record index is
		// overwritten, which is how saveGame refreshes the label of the slot being played.
		ByteArrayOutputStream charOut = new ByteArrayOutputStream();
		DataOutputStream charDos = new DataOutputStream(charOut);
		try {
			RecordStore recordStore = RecordStore.openRecordStore("RLS", true);
			charDos.writeUTF(charName);
			byte[] charData = charOut.toByteArray();
			if (update == false) {
				recordStore.addRecord(charData, 0, charData.length);
			} else {
				recordStore.setRecord(index, charData, 0, charData.length);
			}
			recordStore.closeRecordStore();
		} catch (Exception e) {
		}
	}

	// 加载标题画面资源
	public void loadResources() {
		// Loads the title image from /ma.pak, then replaces mainPak with /oe.pak for the
		// decoration and the 3x3 frame pieces that drawFrame uses, and finally moves to the title
		// scene.
		stopMusic();
		try {
			System.gc();

			mainPak = new MapData("/ma.pak", true);
			titleImage = mainPak.loadImage("/m.i");
			mainPak = new MapData("/oe.pak", true);
			decorImage = mainPak.loadImage("/ad.i");
			// Cut into 8x8 cells with white made transparent; drawFrame reads pieces 0 to 8.
			barParts = splitImageFrames(mainPak.loadImage("/r.i"), 8, 8,
					-1);

			menuIndex = 0;
			sceneState = STATE_TITLE;

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The outer loop runs while sceneState is 0 or above. The inner loop runs only while busy is
	 * false; each pass runs one script line, updates the scene, repaints and waits out the rest of
	 * frameDelayMs.
	 */
	public void run() {
		long timer;
		while (sceneState >= 0) {
			while (!busy) {
				timer = System.currentTimeMillis();
				stepScript();
				frameCounter++;
				messageTimer++;
				// 执行相应场景
				switch (sceneState) {
				case STATE_PLAY:
					handleInput();
					repaintCounter++;
					// MP regenerates every frameDelayMs / 10 frames. restoreMp halves its
					// argument, so a level-1 player gains 1 MP each time.
					if (frameCounter % (frameDelayMs / 10) == 0) {
						restoreMp(playerStats.level + 1);
					}
					// Stamina regenerates every third frame by agility / 10 + 1; an agility of 25
					// gives 3.
					if (frameCounter % 3 == 0) {
						restoreStamina(playerStats.agility / 10 + 1);
					}

					for (int i = 0; i < effects.size(); i++) {
						Skill skill = (Skill) effects.elementAt(i);
						if (skill.finished) {
							// Stepping i back keeps the element that slid into the freed position
							// from being skipped.
							effects.removeElementAt(i--);
						} else {
							skill.update();
						}
					}
					// Starts at 1 to leave out the player at index 0; only units inside the view
					// move.
					for (int i = 1; i < units.size(); i++) {
						if (isOnScreen((Unit) units.elementAt(i)))
							updateMonsterMove((Unit) units.elementAt(i));
					}
					break;
				case STATE_MESSAGE:
					// The message closes on its own once sceneTimer reaches sceneDuration
					// milliseconds; a key press in keyPressed closes it sooner.
					sceneTimer += frameDelayMs;
					messageBox.update();

					if (sceneTimer >= sceneDuration) {
						endTransition();
					}
					break;
				case STATE_LOADING:
					// secondaryPak is opened from the first pass onward, before loadResources runs
					// on a later pass and leaves this scene.
					if (frameCounter > 0)
						secondaryPak = new MapData("/co.pak", true);
					if (frameCounter > 1)
						loadResources();
					repaint();
					break;
				case STATE_HELP:
					helpPanel.update();
					repaint();
					break;
				default:
					break;
				}
				if (sceneState != -1) {
					refreshScreen();
				}
				// Busy-waits with yields until the frame time has passed, so frames never run
				// faster than frameDelayMs.
				while (System.currentTimeMillis() - timer < frameDelayMs) {
					Thread.yield();
				}
			}
		}
	}

	/**
	 * Adds the width of each character, giving the same pixel width that drawString uses with this
	 * font.
	 */
	public static int measureText(String text, Font font) {
		int width = 0;
		for (int i = 0; i < text.length(); i++) {
			width += font.charWidth(text.charAt(i));
		}
		return width;
	}

	public static void drawImageIfPresent(Graphics graphics, Image image, int x,
			int y) {
		if (image != null) {
			graphics.drawImage(image, x, y, ANCHOR_TOP_LEFT);
		}
	}

	/**
	 * Copies the pixels with getRGB and builds a new image. ANGLE_90 turns the image
	 * counter-clockwise and ANGLE_270 clockwise, and both swap width and height: a 2x1 strip A B
	 * becomes B above A for 90. The flips mirror rows or columns, and any other code draws the
	 * image unchanged.
	 */
	public static void drawRotatedImage(Graphics graphics, Image image, int x,
			int y, int angle) {
		int width = image.getWidth();
		int height = image.getHeight();
		int[] row = new int[height];
		int[] temp = new int[width];
		int[] source = new int[width * height];
		int[] target = new int[width * height];

		switch (angle) {
		case ANGLE_90:
			image.getRGB(source, 0, width, 0, 0, width, height);
			for (int y2 = 0; y2 < height; y2++) {
				for (int x2 = 0; x2 < width; x2++) {
					temp[x2] = source[y2 * width + x2];
				}
				for (int x2 = 0; x2 < width; x2++) {
					target[height * x2 + y2] = temp[width - x2 - 1];
				}
			}
			image = Image.createRGBImage(target, height, width, true);
			break;
		case ANGLE_180:
			image.getRGB(source, 0, width, 0, 0, width, height);
			for (int i = 0; i < width * height; i++) {
				target[width * height - i - 1] = source[i];
			}
			image = Image.createRGBImage(target, width, height, true);
			break;
		case ANGLE_270:
			image.getRGB(source, 0, width, 0, 0, width, height);
			for (int y2 = 0; y2 < height; y2++) {
				for (int x2 = 0; x2 < width; x2++) {
					temp[x2] = source[y2 * width + x2];
				}
				for (int x2 = 0; x2 < width; x2++) {
					target[height * x2 + (height - y2 - 1)] = temp[x2];
				}
			}
			image = Image.createRGBImage(target, height, width, true);
			break;
		case FLIP_HORIZONTAL:
			image.getRGB(source, 0, width, 0, 0, width, height);
			for (int y2 = 0; y2 < height; y2++) {
				for (int x2 = 0; x2 < width; x2++) {
					temp[x2] = source[y2 * width + x2];
				}
				for (int x2 = 0; x2 < width; x2++) {
					source[y2 * width + x2] = temp[width - x2 - 1];
				}
			}
			image = Image.createRGBImage(source, width, height, true);
			break;
		case FLIP_VERTICAL:
			image.getRGB(source, 0, width, 0, 0, width, height);
			for (int y2 = 0; y2 < height; y2++) {
				for (int x2 = 0; x2 < width; x2++) {
					temp[x2] = source[y2 * width + x2];
				}
				for (int x2 = 0; x2 < width; x2++) {
					target[(height - y2 - 1) * width + x2] = temp[x2];
				}
			}
			image = Image.createRGBImage(target, width, height, true);
			break;
		default:
			break;
		}
		graphics.drawImage(image, x, y, ANCHOR_TOP_LEFT);
	}

	/**
	 * Returns the item group that contains a flat item code, by adding up cellGroupCounts until
	 * the total passes the code; a code of 35 or more gives -1.
	 */
	public int findCellGroup(int index) {
		int total = 0;
		for (int i = 0; i < cellGroupCounts.length; i++) {
			total += cellGroupCounts[i];
			if (total > index) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * kind 0 shows the player's bag on the right half, kind 1 the gold shop stock, and any other
	 * kind a panel with one cell for every item code. All three use 17-pixel cells with a 1-pixel
	 * gap and stop at the edges.
	 */
	private GridMenu buildMenuPanel(int kind) {

		GridMenu panel;
		if (kind == 0) {
			panel = new GridMenu(toImages(bagSlots), screenWidth / 2 + 2, 8, 5,
					3);
		} else if (kind == 1) {
			panel = new GridMenu(toImages(bagItemSlots), 2, 8, 5, 3);
		} else {
			gridKeys = new byte[itemNames.length];
			for (int i = 0; i < gridKeys.length; i++)
				gridKeys[i] = (byte) i;
			panel = new GridMenu(toImages(gridKeys), 2, 8, 5, 3);
		}
		panel.cellWidth = 17;
		panel.cellHeight = 17;
		panel.gap = 1;

		panel.drawBorder = false;
		panel.autoRepaint = false;
		panel.attach();
		panel.stopAtEdges = true;
		panel.resetSelection();
		return panel;
	}

	/**
	 * One row of seven equipment cells whose positions and sizes come from the panelCell arrays;
	 * pulse highlights the selection.
	 */
	private GridMenu buildStoragePanel() {
		GridMenu panel = new GridMenu(toImages(storageSlots), 0, 0,
				STORAGE_SIZE, 1);
		panel.setCellArrays(panelCellX, panelCellW, panelCellY, panelCellH);
		panel.drawBorder = false;
		panel.autoRepaint = false;
		panel.setVisible(true);
		panel.stopAtEdges = true;
		panel.pulse = true;
		panel.resetSelection();
		return panel;
	}

	/**
	 * Slots holding -1 (or any negative code) get a null icon. itemIcons must already be loaded by
	 * enterShop.
	 */
	private Image[] toImages(byte[] weaponCodes) {
		Image[] result = new Image[weaponCodes.length];
		for (int i = 0; i < weaponCodes.length; i++) {
			if (weaponCodes[i] >= 0)
				result[i] = itemIcons[weaponCodes[i]];
		}
		return result;
	}

	/**
	 * Draws the text four times, offset by one pixel in each direction, in the outline colour,
	 * then once on top in the text colour.
	 */
	public static void drawOutlinedText(Graphics graphics, String text, int x,
			int y, int outlineColor, int textColor) {
		graphics.setColor(outlineColor);
		graphics.drawString(text, x - 1, y, ANCHOR_TOP_LEFT);
		graphics.drawString(text, x + 1, y, ANCHOR_TOP_LEFT);
		graphics.drawString(text, x, y - 1, ANCHOR_TOP_LEFT);
		graphics.drawString(text, x, y + 1, ANCHOR_TOP_LEFT);

		graphics.setColor(textColor);
		graphics.drawString(text, x, y, ANCHOR_TOP_LEFT);
	}

	/**
	 * Cuts a sheet into frames in row-major order and makes every opaque white pixel (-1) fully
	 * transparent. x drops by cellWidth each frame, and the negative remainder and quotient give
	 * the draw offsets. With a 32-pixel sheet and 8-pixel cells, frame 4 has x = -32, so srcX = 0
	 * and srcY = -8, which is row 2. A frameIndex of 0 or more returns a one-element array with
	 * only that frame.
	 */
	public static Image[] splitImageFrames(Image sourceImage, int cellWidth,
			int cellHeight, int frameIndex) {
		int x = 0;
		int columns = sourceImage.getWidth() / cellWidth;
		int rows = sourceImage.getHeight() / cellHeight;
		Image[] frames = new Image[columns * rows];

		for (int i = 0; i < columns * rows; i++) {
			frames[i] = Image.createImage(cellWidth, cellHeight);

			int srcX = x % sourceImage.getWidth(), //
			srcY = x / sourceImage.getWidth() * cellHeight;

			if (frameIndex >= 0 && frameIndex == i) {
				// 只取指定的一帧
				Image[] images = new Image[1];
				images[0] = Image.createImage(cellWidth, cellHeight);
				images[0].getGraphics().drawImage(sourceImage, srcX, srcY, ANCHOR_TOP_LEFT);
				int[] rgb = new int[cellWidth * cellHeight];
				images[0].getRGB(rgb, 0, cellWidth, 0, 0, cellWidth, cellHeight);
				for (int j = 0; j < rgb.length; j++) {
					// 白色像素变为透明
					if (rgb[j] == -1) {
						rgb[j] = 0;
					}
				}
				images[0] = Image.createRGBImage(rgb, cellWidth, cellHeight,true);
				return images;
			}

			frames[i].getGraphics().drawImage(sourceImage, srcX, srcY, ANCHOR_TOP_LEFT);

			int[] pixels = new int[cellWidth * cellHeight];
			frames[i].getRGB(pixels, 0, cellWidth, 0, 0, cellWidth,
					cellHeight);
			for (int j = 0; j < pixels.length; j++) {
				// 白色像素变为透明
				if (pixels[j] == -1) {
					pixels[j] = 0;
				}
			}
			frames[i] = Image.createRGBImage(pixels, cellWidth, cellHeight,
					true);
			x -= cellWidth;
		}
		sourceImage = null;
		System.gc();
		return frames;
	}

	/**
	 * Adds up widths in normalFont and starts a new line when the width reaches wrapWidth or a
	 * newline appears. The character that overflows starts the next line, and newlines themselves
	 * are dropped. The appended '\n' makes sure the last line is emitted, so empty text gives one
	 * empty line.
	 */
	public static String[] wrapText(String text, int wrapWidth) {
		int index = 0;
		int c = 0, count = 0;
		Vector textVector = new Vector();
		text = text + '\n';
		for (int i = 0; i < text.length(); i++) {
			c += normalFont.charWidth(text.charAt(i));

			if (c >= wrapWidth || text.charAt(i) == '\n') {
				textVector.addElement(text.substring(index, i));
				index = i;
				if (text.charAt(i) == '\n')
					index++;
				count++;
				c = 0;
			}
		}
		String[] result = new String[textVector.size()];
		for (int i = 0; i < textVector.size(); i++) {
			result[i] = (String) textVector.elementAt(i);
		}
		return result;
	}

	public synchronized void startGame(boolean loadSave) {
		startScene("");
		// Loads the unit records, the HUD and orb images and the three data tables, then resets
		// inventory and skills. It runs /var.s to declare the variables, and then either restores
		// from the save store or runs /start.s.
		spriteData = mainPak.readBytes("/x.spr");
		playerStats = new Unit(0, 0);
		playerStats.team = 1;
		expNeeded = calcExpNeeded();
		hudBarImage = mainPak.loadImage("/bar.i");
		orbImages = splitImageFrames(mainPak.loadImage("/q.i"), spriteWidth,
				spriteHeight, -1);
		armTable = mainPak.readBytes("/arm.g");
		// The first two bytes of each table give its row count, big-endian.
		int itemCount = armTable[0] << 8 | armTable[1] & 0xff;
		itemNames = new String[itemCount];
		itemDescs = new String[itemCount];
		parseIniPairs("/arm.ini", itemCount, itemNames, itemDescs);
		arm1Table = mainPak.readBytes("/arm1.g");
		int item1Count = arm1Table[0] << 8 | arm1Table[1] & 0xff;
		item1Names = new String[item1Count];
		item1Descs = new String[item1Count];
		parseIniPairs("/arm1.ini", item1Count, item1Names, item1Descs);
		skillTable = mainPak.readBytes("/sk.g");
		int skillCount = skillTable[0] << 8 | skillTable[1] & 0xff;
		skillNames = new String[skillCount];
		skillDescriptions = new String[skillCount];
		parseIniPairs("/sk.ini", skillCount, skillNames, skillDescriptions);
		mapOffsetY = 0;
		mapOffsetX = 0;
		scriptPhase = -1;
		savedTileY = -1;
		savedTileX = -1;
		skillLevels = new byte[skillNames.length];
		bagSlots = new byte[BAG_SIZE];
		for (int i = 0; i < bagSlots.length; i++) {
			bagSlots[i] = -1;
		}
		for (int i = 0; i < storageSlots.length; i++) {
			storageSlots[i] = -1;
		}
		// Every skill starts unlearned except 0 and 2, and skill 2 starts selected.
		for (int i = 1; i < skillNames.length; i++) {
			skillLevels[i] = -1;
		}
		skillLevels[0] = 1;
		skillLevels[2] = 1;
		selectedSkillIndex = 2;
		playerStats.skillIndex = selectedSkillIndex;
		skillIconImage = splitImageFrames(secondaryPak.loadImage("/mf.i"), 12,
				12, playerStats.skillIndex)[0];
		sceneState = STATE_TRANSITION;
		refreshScreen();
		loadScript();
		// The fields are read in exactly the order saveGame writes them, so the two methods must
		// change together. An empty store returns early with gameState 3, without queuing any
		// script or starting music.
		if (loadSave) {
			try {
				RecordStore recordStore = RecordStore.openRecordStore("S"
						+ saveSlot, true);
				if (recordStore.getNumRecords() <= 0) {
					gameState = 3;
					recordStore.closeRecordStore();
					return;
				}
				gameState = 5;
				scriptLines.removeAllElements();
				lastMapName = " ";
				startScene("");
				refreshScreen();
				byte[] record = recordStore.getRecord(1);
				ByteArrayInputStream is = new ByteArrayInputStream(record);
				DataInputStream dis = new DataInputStream(is);
				// Values are assigned to variables by position. If the saved count exceeds the
				// declared list, elementAt throws, the exception is caught, and the fields after
				// it keep their start values.
				short varCount = dis.readShort();
				for (int i = 0; i < varCount; i++) {
					((StageVar) variables.elementAt(i)).value = dis.readInt();
				}
				mapOffsetX = dis.readShort();
				mapOffsetY = dis.readShort();
				playerStats.level = dis.readShort();
				playerStats.exp = dis.readInt();
				playerStats.gold = dis.readInt();
				expNeeded = dis.readInt();
				playerStats.hp = dis.readInt();
				playerStats.maxHp = dis.readInt();
				playerStats.mp = dis.readInt();
				playerStats.maxMp = dis.readInt();
				playerStats.attack = dis.readInt();
				playerStats.defense = dis.readInt();
				playerStats.posX = dis.readShort();
				playerStats.posY = dis.readShort();
				playerStats.screenX = dis.readShort();
				playerStats.screenY = dis.readShort();
				playerStats.direction = dis.readByte();
				playerStats.stamina = dis.readInt();
				playerStats.maxStamina = dis.readInt();
				playerStats.statPoints = dis.readShort();
				playerStats.skillPoints = dis.readShort();
				playerStats.strength = dis.readShort();
				playerStats.agility = dis.readShort();
				playerStats.vitality = dis.readShort();
				playerStats.energy = dis.readShort();
				// saveGame writes scriptPhase twice, so it is read twice; the second value is the
				// one that stays.
				scriptPhase = dis.readByte();
				for (int i = 0; i < skillLevels.length; i++) {
					skillLevels[i] = dis.readByte();
				}
				for (int i = 0; i < BAG_SIZE; i++) {
					bagSlots[i] = dis.readByte();
				}
				for (int i = 0; i < storageSlots.length; i++) {
					storageSlots[i] = dis.readByte();
				}
				// Strings use a one-byte length prefix followed by bytes decoded as ISO-8859-1.
				byte[] nameBytes = new byte[dis.readByte()];
				dis.read(nameBytes);
				savedName = new String(nameBytes, "ISO_8859_1");
				byte[] scriptBytes = new byte[dis.readByte()];
				dis.read(scriptBytes);
				String script = new String(scriptBytes, "ISO_8859_1");
				savedMapX = mapOffsetX;
				savedMapY = mapOffsetY;
				savedPosX = playerStats.posX;
				savedPosY = playerStats.posY;
				savedScreenX = playerStats.screenX;
				savedScreenY = playerStats.screenY;
				savedDirection = playerStats.direction;
				savedTileX = dis.readShort();
				savedTileY = dis.readShort();
				scriptPhase = dis.readByte();
				byte[] resumeMapBytes = new byte[dis.readByte()];
				dis.read(resumeMapBytes);
				resumeMapName = new String(resumeMapBytes, "ISO_8859_1");
				byte[] resumeScriptBytes = new byte[dis.readByte()];
				dis.read(resumeScriptBytes);
				resumeScriptName = new String(resumeScriptBytes, "ISO_8859_1");
				scriptLineIndex = 0;
				// Queues the saved map pack ('M') and then the saved script ('6'). stepScript
				// switches pack and plays that script, and since saveExists is true, finishScene
				// then puts the saved position back.
				queueScriptLine("M" + savedName);
				queueScriptLine("6" + script);
				dis.close();
				record = null;
				is = null;
				recordStore.closeRecordStore();
			} catch (Exception ex) {
			}
			System.gc();
			gameState = 3;
		} else {
			// A new game runs /start.s and then sets fixed starting stats and skill levels 3 to 6
			// to 4.
			runScript(secondaryPak, "/start.s");
			gameState = 3;
			playerStats.gold = 0;
			playerStats.attack = 20000;
			playerStats.hp = playerStats.maxHp = 10000;
			playerStats.mp = playerStats.maxMp = 10000;
			skillLevels[3] = 4;
			skillLevels[4] = 4;
			skillLevels[5] = 4;
			skillLevels[6] = 4;
		}
		playMidi("/bg.mid", -1);
	}

	/**
	 * Reads comma-terminated fields that alternate between key and value. For "A,a,B,b," keys
	 * become A and B and values a and b. A last field without a trailing comma is dropped.
	 */
	private void parseIniPairs(String path, int count, String[] keys,
			String[] values) {
		String text = mainPak.readText(path);
		int length = 0;
		int i = 0;
		for (int cha = 0; cha < text.length(); cha++) {
			if (text.charAt(cha) == ',') {
				if (length % 2 != 0) {
					values[length / 2] = text.substring(i, cha);
				} else {
					keys[length / 2] = text.substring(i, cha);
				}
				length++;
				i = cha + 1;
			}
		}
	}

	public void saveGame() {
		// Relabels the slot's record with the part of the current name before its first space,
		// followed by the new level.
		saveCharacter(
				substringBySeparator(currentCharacterName, 1, " ") + " "
						+ playerStats.level + "级", true, saveSlot);
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(os);
			// Field order here is the format that startGame reads, including the
			// byte-length-prefixed strings at the end.
			dos.writeShort(variables.size());
			for (int i = 0; i < variables.size(); i++) {
				dos.writeInt(((StageVar) variables.elementAt(i)).value);
			}
			dos.writeShort(mapOffsetX);
			dos.writeShort(mapOffsetY);

			dos.writeShort(playerStats.level);
			dos.writeInt(playerStats.exp);
			dos.writeInt(playerStats.gold);
			dos.writeInt(expNeeded);

			dos.writeInt(playerStats.hp);
			dos.writeInt(playerStats.maxHp);
			dos.writeInt(playerStats.mp);
			dos.writeInt(playerStats.maxMp);
			dos.writeInt(playerStats.attack);
			dos.writeInt(playerStats.defense);

			dos.writeShort(playerStats.posX);
			dos.writeShort(playerStats.posY);
			dos.writeShort(playerStats.screenX);
			dos.writeShort(playerStats.screenY);

			dos.writeByte(playerStats.direction);

			dos.writeInt(playerStats.stamina);
			dos.writeInt(playerStats.maxStamina);
			// 剩余点数
			dos.writeShort(playerStats.statPoints);
			// 技能点数
			dos.writeShort(playerStats.skillPoints);

			dos.writeShort(playerStats.strength);
			dos.writeShort(playerStats.agility);
			dos.writeShort(playerStats.vitality);
			dos.writeShort(playerStats.energy);
			dos.writeByte(scriptPhase);
			for (int i = 0; i < skillLevels.length; i++) {
				dos.writeByte(skillLevels[i]);
			}
			for (int i = 0; i < BAG_SIZE; i++) {
				dos.writeByte(bagSlots[i]);
			}
			for (int i = 0; i < storageSlots.length; i++) {
				dos.writeByte(storageSlots[i]);
			}
			// The length byte is the character count of the string, and the bytes come from the
			// default encoding.
			dos.writeByte(savedName.length());
			dos.write(savedName.getBytes());

			dos.writeByte(currentScript.length());

			dos.write(currentScript.getBytes());

			dos.writeShort(savedTileX);
			dos.writeShort(savedTileY);
			dos.writeByte(scriptPhase);

			dos.writeByte(resumeMapName.length());

			dos.write(resumeMapName.getBytes());

			dos.writeByte(resumeScriptName.length());

			dos.write(resumeScriptName.getBytes());

			// Each slot store holds one record: record 1 is overwritten once it exists, otherwise
			// it is added.
			RecordStore recordStore = RecordStore.openRecordStore("S"
					+ saveSlot, true);
			if (recordStore.getNumRecords() > 0) {
				recordStore.setRecord(1, os.toByteArray(), 0, os.toByteArray().length);
			} else {
				recordStore.addRecord(os.toByteArray(), 0, os.toByteArray().length);
			}
			dos.close();
			recordStore.closeRecordStore();
		} catch (Exception ex) {
		}
	}

	/**
	 * Also empties units, so loadMap re-adds the player as index 0 right after calling this.
	 */
	public static void clearCaches() {
		units.removeAllElements();
		cacheKeys = null;
		cacheImages = null;
		System.gc();
		cacheKeys = new String[cacheSize];
		cacheImages = new Image[cacheSize][1];
		cacheCount = 0;
	}

	/**
	 * Searches the cached names in order. A new name is loaded, cut into cells and stored in the
	 * next entry, and the same array object is returned on later calls.
	 */
	public static Image[] getCachedImages(MapData resourceManage,
			String resourceName, int columnsPerRow, int rowsPerSheet) {
		int index = -1;
		for (int i = 0; i < cacheCount; i++) {
			if (resourceName.compareTo(cacheKeys[i]) == 0) {
				index = i;
				break;
			}
		}
		if (index == -1) {
			cacheKeys[cacheCount] = resourceName;
			cacheImages[cacheCount] = splitImageFrames(
					resourceManage.loadImage(resourceName), columnsPerRow,
					rowsPerSheet, -1);
			cacheCount++;
			return cacheImages[cacheCount - 1];
		} else {
			return cacheImages[index];
		}
	}

	/**
	 * Opening with create set to true leaves an empty store behind when none existed; any error
	 * counts as no record.
	 */
	private boolean hasRecord(String name) {
		try {
			RecordStore recordStore = RecordStore.openRecordStore(name, true);
			int count = recordStore.getNumRecords();
			recordStore.closeRecordStore();
			if (count <= 0) {
				return false;
			}
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	public int parseIntOrZero(String intString) {
		return parseIntSafe(intString);
	}

	public String intToString(int value) {
		return String.valueOf(value);
	}

	/**
	 * Levels 0 to 2 use fixed thresholds, and higher levels scale the stored expNeeded by a
	 * shrinking factor. From 1000 at level 2, level 3 gives 1000 * 200 / 105 = 1904 and level 4
	 * gives 1904 * 190 / 105 = 3445.
	 */
	public int calcExpNeeded() {
		if (playerStats.level == 0) {
			return 100;
		}
		if (playerStats.level == 1) {
			return 400;
		}
		if (playerStats.level == 2) {
			return 1000;
		} else if (playerStats.level > 2 && playerStats.level < 7) {
			return expNeeded * (200 - (playerStats.level - 3) * 10) / 105;
		} else if (playerStats.level >= 7 && playerStats.level <= 10) {
			return expNeeded * (170 - (playerStats.level - 6) * 8) / 105;
		} else if (playerStats.level >= 11 && playerStats.level < 20) {
			return expNeeded * (150 - (playerStats.level - 10) * 5) / 102;
		} else if (playerStats.level >= 20 && playerStats.level < 30) {
			return expNeeded * (130 - (playerStats.level - 19) * 2) / 105;
		} else {
			return expNeeded * 102 / 100;
		}
	}

	public void levelUp() {
		// The new threshold is computed before level is raised, so it belongs to the level being
		// left. Maxima grow by 5, 3 and 5 percent (10000 HP becomes 10500), current values are
		// refilled, five stat points and one skill point are granted, and the game is saved.
		expNeeded = calcExpNeeded();
		playerStats.maxHp = playerStats.maxHp * 105 / 100;
		playerStats.hp = playerStats.maxHp;

		playerStats.maxMp = (playerStats.maxMp) * 103 / 100;
		playerStats.mp = playerStats.maxMp;

		playerStats.maxStamina = playerStats.maxStamina * 105 / 100;
		playerStats.stamina = playerStats.maxStamina;
		playerStats.statPoints = playerStats.statPoints + 5;
		playerStats.skillPoints = playerStats.skillPoints + 1;
		playerStats.level += 1;
		playerStats.hitRate = playerStats.hitRate + 1;

		if (playerStats.hitRate > 100) {
			playerStats.hitRate = 100;
		}

		saveGame();
	}

	public void switchMap(String packName) {
		// Always enters the transition scene. A pack with the same name as the last one is kept;
		// otherwise the sprite and image caches are dropped before the new pack opens.
		sceneState = STATE_TRANSITION;
		currentMapName = packName;
		if (lastMapName.compareTo(packName) == 0)
			return;// 与上次的地图包相同--不需要重新读入
		clearSprites();
		clearCaches();
		mainPak = null;
		System.gc();
		lastMapName = packName;
		mainPak = new MapData(packName, true);
	}

	/**
	 * The first tile column in view. Offsets are zero or negative, so the absolute value is the
	 * scrolled distance.
	 */
	public final int getTileViewX() {
		if (tileWidth <= 0)
			return 0;
		return Math.abs(mapOffsetX) / tileWidth;
	}

	public final int getTileViewY() {
		if (tileHeight <= 0)
			return 0;
		return Math.abs(mapOffsetY) / tileHeight;
	}

	/**
	 * One extra column, for a partly visible tile, unless the map's right edge lines up exactly
	 * with the screen's right edge.
	 */
	public final int getVisibleCols() {
		return mapCols * tileWidth + mapOffsetX == screenWidth ? viewCols : viewCols + 1;
	}

	public final int getVisibleRows() {
		return mapRows * tileHeight + mapOffsetY == screenHeight ? viewRows : viewRows + 1;
	}

	public final byte getMapTile(int x, int y, int layer) {
		return getMapTileRaw(mapCols * y + x, layer);
	}

	/**
	 * Takes the absolute value so that a blocked tile, stored negative, still yields its image
	 * number.
	 */
	public final byte getMapTileRaw(int index, int layer) {
		return (byte) Math.abs(mapData[index * 2 + layer + 4]);
	}

	public byte readMapByte() {
		byte value = mapData[readPosition];
		readPosition += 1;
		return value;
	}

	public void readMapBytes(byte[] buffer) {
		for (int i = 0; i < buffer.length; i++) {
			buffer[i] = mapData[readPosition];
			readPosition += 1;
		}
	}

	// 加载地图文件数据
	public boolean loadMap(String mapFileName, String file) {
		// Sets currentStage from the file name and may show the stage purchase prompt, which
		// pauses the frame loop. It then resets the view, re-adds the player as unit 0 and parses
		// the map header, name table and empty-tile value before loading the tile sheet.
		gameState = 4;
		try {
			if (mapFileName.compareTo("/1.m") == 0) {
				currentStage = 1;
			} else if (mapFileName.compareTo("/2.m") == 0) {
				currentStage = 2;
			} else if (mapFileName.compareTo("/3.m") == 0) {
				currentStage = 3;
			} else if (mapFileName.compareTo("/4.m") == 0) {
				currentStage = 4;
			} else if (mapFileName.compareTo("/5.m") == 0) {
				currentStage = 5;
			} else if (mapFileName.compareTo("/10.m") == 0) {
				currentStage = 6;
			} else if (mapFileName.compareTo("/11.m") == 0) {
				currentStage = 7;
			} else if (mapFileName.compareTo("/12.m") == 0) {
				currentStage = 8;
			} else if (mapFileName.compareTo("/13.m") == 0) {
				currentStage = 9;
			} else if (mapFileName.compareTo("/14.m") == 0) {
				currentStage = 10;
			} else if (mapFileName.compareTo("/15.m") == 0) {
				currentStage = 11;
			} else if (mapFileName.compareTo("/16.m") == 0) {
				currentStage = 12;
			}
			System.out.println("stage: " + currentStage);
			showNextStagePrompt();
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
		}

		mapOffsetY = 0;
		mapOffsetX = 0;
		currentScript = scriptName;

		cellNames = null;
		clearCaches();
		System.gc();
		unitCount = 0;
		units.addElement(playerStats);
		playerStats.reset();
		readPosition = 0;
		mapData = mainPak.readBytes(mapFileName);
		mapCols = readMapByte();
		mapRows = readMapByte();
		tileWidth = readMapByte();
		tileHeight = readMapByte();
		// The tile layers are read later straight from mapData by offset, so parsing jumps past
		// them to the name table.
		readPosition += mapCols * mapRows * layerCount;// 跳过图层数据

		byte nameCount = readMapByte();
		cellNames = new String[nameCount];
		cellTypes = new int[nameCount];
		int nameIndex = 0;
		for (int i = 0; i < nameCount; i++) {
			// Each name entry holds a 2-byte big-endian tile index, a 1-byte length and that many
			// bytes of script name.
			int cellType = (readMapByte() << 8) | (readMapByte() & 0xff);
			byte nameLength = readMapByte();
			cellTypes[nameIndex] = cellType;
			String name = new String(mapData, readPosition, nameLength);
			readPosition += nameLength;
			cellNames[nameIndex] = name;
			nameIndex++;
		}
		emptyTileValue = readMapByte();

		// 地图瓦片图片
		loadTileImages(file);
		this.mapFileName = file;
		// With 16-pixel tiles the 176x224 screen holds 11 by 14 whole tiles.
		viewCols = screenWidth / tileWidth;
		viewRows = screenHeight / tileHeight;
		gameState = 3;
		return true;
	}

	public void clearSprites() {
		effects.removeAllElements();
		tileImages = null;
		System.gc();
	}

	/**
	 * Frees the previous sheet and effects before cutting the new sheet into tile-sized frames;
	 * tileImages[n - 1] is the image for tile value n.
	 */
	public void loadTileImages(String file) {
		System.gc();
		clearSprites();
		tileImages = splitImageFrames(mainPak.loadImage(file), tileWidth,
				tileHeight, -1);
		System.gc();
	}

	/**
	 * Returns the position in the name table whose tile index matches, or -1.
	 */
	public int findMapIndex(int cellType) {
		for (int i = 0; i < cellTypes.length; i++) {
			if (cellType == cellTypes[i] && cellNames[i] != null) {
				return i;
			}
		}
		return -1;
	}

	public static boolean isActionKey(int charCode) {
		return charCode == KEY_SOFT_LEFT || charCode == KEY_5
				|| charCode == KEY_FIRE;
	}

	public void keyPressed(int keyCode) {
		// Ignored entirely during a scene transition.
		if (inputLocked)
			return;

		if (keyCode == KEY_POUND) {
			keyPoundHeld = true;
		}

		switch (sceneState) {
		case STATE_PLAY:
			switch (keyCode) {
			// The right soft key opens the four-icon game menu, which reports its choice through
			// onMenuAction.
			case KEY_SOFT_RIGHT: {
				Image images[] = splitImageFrames(
						secondaryPak.loadImage("/i.i"), 16, 16, -1);
				dialogPanel = new GridMenu(images, screenWidth / 2 - 36,
						screenHeight - 80, 1, 4);
				dialogPanel.resetSelection();

				dialogPanel.cellWidth = 18;
				dialogPanel.cellHeight = 18;
				dialogPanel.hints = panelTabNames;
				dialogPanel.attach();
				sceneState = STATE_ITEM_MENU;
				break;
			}
			case KEY_SOFT_LEFT: {
				String[] settingsOptions = new String[settingsMenuItems.length];
				for (int i = 0; i < settingsMenuItems.length; i++) {
					settingsOptions[i] = settingsMenuItems[i];
				}
				settingsPanel = new GridMenu(null, settingsOptions, 22, 12,
						settingsMenuItems.length, 1, 100);
				updateSoundLabel();
				settingsPanel.centerVertically();
				settingsPanel.attach();
				settingsPanel.setVisible(true);
				sceneState = STATE_SETTINGS;
				break;
			}
			case KEY_FIRE:
			case KEY_5: {
				int handled = 0;
				// Only when the player is idle. If the next step is blocked by a unit rather than
				// a tile, and a script is not pending, that unit's script runs. handled stays 0,
				// so the skill or plain attack below follows too.
				if (playerStats.actionState == 0) {
					// 面前有可交互的单位时执行其脚本
					if (!canMoveTo(playerStats) && !waitingScript
							&& !blockedFlag
							&& getEnemyByOwner(hitEnemyOwner) != null
							&& lastCheckedTile >= 0
							&& lastCheckedTile < mapCols * mapRows) {
						if (getEnemyByOwner(hitEnemyOwner).scriptName != null) {
							runScript(mainPak, getEnemyByOwner(hitEnemyOwner).scriptName);
						}
						gameState = 3;
					}
					if (handled == 0) {
						if (playerStats.skillIndex >= 0) {
							// Skill column 8 picks the effect (1 heals, 4 restores all three
							// pools), which applies only while MP exceeds the column-5 cost.
							// Column 9 is passed as the duration of action 3.
							int type = getSkillValue(playerStats.skillIndex, 8);
							int strength = getSkillDamage(playerStats.skillIndex);
							if (playerStats.mp > getSkillValue(playerStats.skillIndex, 5)) {
								switch (type) {
								case 1:
									healHp(strength);
									break;
								case 4:
									healHp(strength);
									restoreMp(strength);
									restoreStamina(strength);
									break;
								default:
									break;
								}
							}
							playerStats.startAction((byte) 3,
									getSkillValue(playerStats.skillIndex, 9));
						} else {
							playerStats.startAction(Unit.ACTION_ATTACK, 200);
						}
					}
				}
				return;
			}
			case KEY_RIGHT:
			case KEY_6:
				keyRight = true;
				break;
			case KEY_LEFT:
			case KEY_4:
				keyLeft = true;
				break;
			case KEY_DOWN:
			case KEY_8:
				keyDown = true;
				break;
			case KEY_UP:
			case KEY_2:
				keyUp = true;
				break;
			case KEY_POUND:
				enterShop();
				break;
			case KEY_STAR:
				// 切换到下一个已学会的技能
				for (int i = 0; i < skillLevels.length; i++) {
					// Moves to the next skill with a level above 0, wrapping at the end. After one
					// full round with none found, the index returns to where it started.
					selectedSkillIndex++;
					if (selectedSkillIndex >= skillLevels.length)
						selectedSkillIndex = 0;
					if (skillLevels[selectedSkillIndex] > 0)
						break;
				}
				playerStats.skillIndex = selectedSkillIndex;
				skillIconImage = splitImageFrames(
						secondaryPak.loadImage("/mf.i"), 12, 12,
						playerStats.skillIndex)[0];
				messageTimer = 0;
				break;
			case KEY_1:
				keyUp = true;
				keyLeft = true;
				break;
			case KEY_3:
				keyUp = true;
				keyRight = true;
				break;
			case KEY_7:
				keyDown = true;
				keyLeft = true;
				break;
			case KEY_9:
				keyDown = true;
				keyRight = true;
				break;
			default:
				break;
			}
			// Moves one step right away, so a tap moves the player even between frames.
			handleInput();
			holdCount = 0;
			break;
		case STATE_RETURN_PLAY:
			gameState = 3;
			sceneState = STATE_PLAY;
			break;
		case STATE_MESSAGE:
			endTransition();
			break;
		case STATE_ITEM_MENU:
			dialogPanel.handleKey(keyCode);
			if (keyCode == KEY_SOFT_RIGHT) {
				dialogPanel = null;
				sceneState = STATE_PLAY;
			}
			break;
		case STATE_STATS:
			// With 7 rows the panel shows the stat list. The action key switches to 3 rows
			// scrolled to row 7 with attributePanel in focus, where UP and DOWN choose an
			// attribute and RIGHT spends a point on it.
			if (statsPanel.rows == 3) {
				if (keyCode == KEY_UP || keyCode == KEY_DOWN) {
					attributePanel.handleKey(keyCode);
				}
				if (keyCode == KEY_RIGHT) {
					onMenuAction(attributePanel, 0, attributePanel.selectedIndex());
				}
			}
			if (isActionKey(keyCode)) {
				if (statsPanel.rows == 7) {
					statsPanel.rows = 3;
					statsPanel.topRow = 7;
					attributePanel.attach();
				} else {
					statsPanel.rows = 7;
					statsPanel.topRow = 0;
					statsPanel.attach();
				}
			}
			if (keyCode == KEY_SOFT_RIGHT) {
				statsPanel = null;
				attributePanel = null;
				// Opening the stats screen released tileImages, so the sheet is loaded again
				// before play resumes.
				loadTileImages(mapFileName);
				sceneState = STATE_PLAY;
			}
			break;
		case STATE_SETTINGS:
			settingsPanel.handleKey(keyCode);
			if (keyCode == KEY_SOFT_RIGHT) {
				settingsPanel = null;
				sceneState = STATE_PLAY;
			}
			break;
		case STATE_SHOP:
			if (buyDialog != null) {
				buyDialog.handleKey(keyCode);
				if (keyCode == KEY_SOFT_RIGHT) {
					// equals on arrays compares identity, which works because showBuyDialog uses
					// these same static arrays as labels. Closing the dialog returns focus to the
					// panel the action came from.
					if (buyDialog.labels.equals(useOrDiscardItems)) {
						bagPanel.attach();
					} else if (buyDialog.labels.equals(unequipOrDiscardItems)) {
						storagePanel.attach();
					} else if (buyDialog.labels.equals(buyOrCancelItems)) {
						sellPanel.attach();
					} else if (buyDialog.labels.equals(sellOrCancelItems)) {
						bagPanel.attach();
					}
					buyDialog = null;
				}
				break;
			}
			if (!inShop) {
				// Outside a trading shop, RIGHT moves focus from the equipment row to the bag.
				if (storagePanel.isFocused()) {
					if (keyCode == KEY_RIGHT) {
						bagPanel.attach();
					}
					storagePanel.handleKey(keyCode);
				}
			} else if (sellPanel != null && sellPanel.isFocused()) {
				sellPanel.handleKey(keyCode);
			}
			if (bagPanel.isFocused()) {
				// Pound sorts the bag: empty slots become 127 so the ascending selection sort
				// pushes them to the end, and then they go back to -1. For example [5, -1, 2]
				// becomes [2, 5, -1]. The panel is rebuilt to match.
				if (keyCode == KEY_POUND) {
					// 整理物品箱：空格排到最后
					for (int i = 0; i < bagSlots.length; i++) {
						if (bagSlots[i] == -1) {
							bagSlots[i] = 127;
						}
					}
					for (int i = 0; i < bagSlots.length - 1; i++) {
						byte minCode = bagSlots[i];
						int minPos = i;
						for (int k = i + 1; k < bagSlots.length; k++) {
							if (bagSlots[k] < minCode) {
								minCode = bagSlots[k];
								minPos = k;
							}
						}
						bagSlots[minPos] = bagSlots[i];
						bagSlots[i] = minCode;
					}
					for (int i = 0; i < bagSlots.length; i++) {
						if (bagSlots[i] == 127) {
							bagSlots[i] = -1;
						}
					}
					bagPanel = buildMenuPanel(0);
				}
				bagPanel.handleKey(keyCode);
			}
			if (keyCode == KEY_SOFT_RIGHT) {
				// Leaving the shop drops its images and panels and reloads the tile sheet that
				// enterShop released.
				shopBackground = null;
				bagPanel = null;
				storagePanel = null;
				sellPanel = null;
				itemIcons = null;
				inShop = false;
				System.gc();
				loadTileImages(mapFileName);
				sceneState = STATE_PLAY;
			}
			break;
		case STATE_SKILL:
			if (skillDetailBox != null) {
				if (isActionKey(keyCode)) {
					// Spends a point only when the detail box shows the upgrade-allowed text. A
					// level of -1 is raised twice, so a newly learned skill starts at level 1.
					if (playerStats.skillPoints > 0
							&& skillDetailBox.labels[0]
									.compareTo(upgradeStatusTexts[0]) == 0) {
						playerStats.skillPoints--;
						if (skillLevels[skillMenuPanel.selectedIndex()] == -1) {
							skillLevels[skillMenuPanel.selectedIndex()]++;
						}
						skillLevels[skillMenuPanel.selectedIndex()]++;
						showSkillDetail();
					}
				} else if (keyCode == KEY_SOFT_RIGHT) {
					skillDetailBox = null;

					// The menu is rebuilt, so icons and masks reflect the new level, and the
					// previous selection is put back.
					int idx = skillMenuPanel.selectedIndex();
					buildSkillMenu();
					skillMenuPanel.selected = idx;
					skillMenuPanel.attach();
				}
				break;
			}
			skillMenuPanel.handleKey(keyCode);
			int selSlot = 0;
			// Finds the selection's position in skillSlotOrder, steps it left or right there, and
			// maps it back to a skill index.
			for (int i = 0; i < skillSlotOrder.length; i++) {
				if (skillSlotOrder[i] == skillMenuPanel.selectedIndex()) {
					selSlot = i;
				}
			}
			if ((keyCode == KEY_LEFT || keyCode == 4) && selSlot > 0) {
				selSlot--;
			}
			if ((keyCode == KEY_RIGHT || keyCode == 6)
					&& selSlot < skillSlotOrder.length - 1) {
				selSlot++;
			}

			skillMenuPanel.selected = skillSlotOrder[selSlot];
			if (keyCode == KEY_SOFT_RIGHT) {
				skillMenuPanel = null;
				skillMenuImage = null;
				skillMaskImage = null;
				System.gc();
				loadTileImages(mapFileName);
				sceneState = STATE_PLAY;
			}
			break;
		case STATE_CHARACTER:
			characterPanel.handleKey(keyCode);
			if (keyCode == KEY_SOFT_RIGHT) {
				characterPanel = null;
				sceneState = STATE_MAIN_MENU;
			}
			break;
		case STATE_TITLE:
			// Any key on the title screen builds the main menu.
			mainMenuPanel = new GridMenu(null, mainMenuItems, 23, 22,
					mainMenuItems.length, 1, 64);

			mainMenuPanel.align = GridMenu.ALIGN_CENTER;

			mainMenuPanel.centerVertically();

			sceneState = STATE_MAIN_MENU;
			repaint();
			break;
		case STATE_HELP:
			helpPanel.handleKey(keyCode);
			if (isActionKey(keyCode)) {
				mainMenuPanel.attach();
				sceneState = STATE_MAIN_MENU;
			}
			if (keyCode == KEY_SOFT_RIGHT) {
				helpPanel = null;
				sceneState = STATE_MAIN_MENU;
			}
			repaint();
			break;
		case STATE_MAIN_MENU:
			mainMenuPanel.handleKey(keyCode);
			menuIndex = mainMenuPanel.selectedIndex();
			switch (keyCode) {
			case KEY_SOFT_RIGHT:
				sceneState = STATE_TITLE;
				break;
			case KEY_SOFT_LEFT:
			case KEY_FIRE:
			case KEY_5:
				switch (menuIndex) {
				case 0:
					buildCharacterMenu();
					sceneState = STATE_CHARACTER;
					break;
				case 1:
				case 2:
					// Entries 1 and 2 show the matching help text, wrapped 10 pixels narrower than
					// the screen, in a scrolling panel.
					String[] helpLines = wrapText(helpTexts[menuIndex - 1],
							screenWidth - 10);
					helpPanel = new GridMenu(null, helpLines, -2, 5,
							7, 1, screenWidth);
					helpPanel.enabled = false;
					helpPanel.textColor = COLOR_WHITE;
					helpPanel.drawBorder = false;
					helpPanel.scrollable = true;
					sceneState = STATE_HELP;
					break;
				case 3:
					// A negative scene ends the loop in run before the application exits.
					sceneState = -1;
					GameHolder.exit();
					return;
				default:
					break;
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

	/**
	 * Entry 0 is always the new-character option, and entries 1 to n are the "RLS" records read by
	 * ids 1 to n, so the menu index equals the record id. At most four rows are visible.
	 */
	private void buildCharacterMenu() {
		String[] labels = new String[1];
		labels[0] = newCharacterLabel;
		try {
			RecordStore recordStore = RecordStore.openRecordStore("RLS", true);
			if (recordStore.getNumRecords() > 0) {
				labels = new String[recordStore.getNumRecords() + 1];
				labels[0] = newCharacterLabel;
				for (int i = 0; i < recordStore.getNumRecords(); i++) {
					byte[] rec = recordStore.getRecord(i + 1);
					ByteArrayInputStream inputStream = new ByteArrayInputStream(rec);
					labels[i + 1] = new DataInputStream(inputStream).readUTF();
				}
			}
			recordStore.closeRecordStore();
		} catch (Exception ex) {
		}
		int visibleRows = labels.length;
		if (visibleRows > 4) {
			visibleRows = 4;
		}
		characterPanel = new GridMenu(selectCharacterLabel, labels, 0, 0,
				visibleRows, 1, screenWidth - 40);
		characterPanel.align = GridMenu.ALIGN_CENTER;
		characterPanel.centerVertically();
		characterPanel.attach();
	}

	protected void keyReleased(int keyCode) {
		// Every flag is cleared on any release, so letting go of one key of a diagonal stops
		// movement on both axes.
		keyPoundHeld = false;
		keyRight = false;
		keyLeft = false;
		keyDown = false;
		keyUp = false;
		keyHeld = false;
		switch (keyCode) {
		case KEY_RIGHT:
		case KEY_6:
			keyRight = false;
			break;
		case KEY_LEFT:
		case KEY_4:
			keyLeft = false;
			break;
		case KEY_DOWN:
		case KEY_8:
			keyDown = false;
			break;
		case KEY_UP:
		case KEY_2:
			keyUp = false;
			break;
		case KEY_POUND:
			keyPoundHeld = false;
			break;
		case KEY_STAR:
			keyHeld = false;
			break;
		case KEY_1:
			keyUp = false;
			keyLeft = false;
			break;
		case KEY_3:
			keyUp = false;
			keyRight = false;
			break;
		case KEY_7:
			keyDown = false;
			keyLeft = false;
			break;
		case KEY_9:
			keyDown = false;
			keyRight = false;
			break;
		default:
			break;
		}
	}

	/**
	 * nextInt() % range can be negative, so the factor falls between percent - range + 1 and
	 * percent + range - 1. With base 100, percent 60 and range 30 the result lies between 31 and
	 * 89.
	 */
	private int randomRange(int base, int percent, int range) {
		int rand = base * (percent + random.nextInt() % range) / 100;
		return Math.abs(rand);
	}

	public void updateEnemy(Unit enemy) {
		// Probes with a copy moving at twice the speed, so contact is found a step early. A
		// player-side probe hits when a roll from 1 to 100 is at or below hitRate. Otherwise the
		// contacted unit deals attack minus defense, or a third of its attack when that is not
		// positive: attack 50 against defense 60 deals 16.
		Unit probe = new Unit(enemy);
		probe.speed *= 2;
		Unit contactUnit;
		if (canMoveTo(probe) == false && hitEnemyOwner > 0) {
			contactUnit = getEnemyByOwner(hitEnemyOwner);
			// 玩家方攻击
			if (probe.team == 1 && hitEnemyOwner > 0) {
				if (contactUnit.attack > 0) {
					contactUnit.clearTimer();
				}
				int rand = Math.abs(random.nextInt() % 100) + 1;
				// 命中判定
				if (rand <= playerStats.hitRate) {
					contactUnit.hp -= playerStats.attack;
				}
				if (contactUnit.hp <= 0) {
					killEnemy(contactUnit, hitEnemyOwner);
				}
			} else {
				if (playerStats.hp >= 0 && blockedFlag == false) {
					vibrate();
					int damage = contactUnit.attack - playerStats.defense;
					if (damage <= 0) {
						damage = contactUnit.attack / 3;
					}
					// nextInt() % 2 yields -1, 0 or 1, so damage is skipped only on 1, about a
					// quarter of the time.
					if (random.nextInt() % 2 != 1) {
						playerStats.hp -= damage;
					}
					if (playerStats.hp < 0) {
						dialogPanel = null;
						showGameOver();
					}
				}
			}
		}
	}

	public void killEnemy(Unit enemy, int owner) {
		// A value from 0 to 9: up to 5 drops gold, 6 drops an item, and anything higher drops
		// nothing.
		int dropChance = Math.abs((random.nextInt() % 10));
		// 掉钱
		if (dropChance <= 5) {
			// Gold is half of randomRange over the enemy's attack; with attack 100 that is 15 to
			// 44.
			int power = randomRange(enemy.attack, 60, 30);
			playerStats.gold += power / 2;
			messageTimer = 20;
			floatingMessage = "得到:" + power / 2 + "金币";
		}
		// 掉物品
		else if (dropChance == 6) {
			// Draws random group and code pairs until the item's required level (column 3) is at
			// most three above the player's; this loops until such an item exists.
			int found = 0;
			int codeIndex = 0, group = 0;
			while (found == 0) {
				group = Math.abs(random.nextInt() % cellGroupCounts.length);
				codeIndex = Math.abs(random.nextInt() % cellGroupCounts[group]);
				if (getItemValue(cellIndex(group, codeIndex), 3) - playerStats.level <= 3) {
					found = 1;
				}
			}
			addItemToBag((byte) cellIndex(group, codeIndex), false);
			messageTimer = 20;
			floatingMessage = "得到:" + itemNames[cellIndex(group, codeIndex)];
		}
		// 得到经验
		playerStats.exp += enemy.maxHp / 4;
		// Runs the script named by the unit's spriteName field from mainPak, falling back to
		// secondaryPak, and leaves a fixed Skill effect at the unit's centre.
		if (enemy != null) {
			runScript(mainPak, enemy.spriteName);
		}
		enemy.skillIndex = -1;
		// 地面上的痕迹
		Skill skill = new Skill(Skill.MODE_FIXED, enemy, this, enemy.posX + enemy.width / 2, enemy.posY + enemy.height / 2);

		effects.addElement(skill);

		playerStats.actionState = 0;

		removeEnemy(owner);

		// Level-up is checked against the threshold of the current level. It saves the game and
		// shows the new level.
		if (playerStats.exp >= calcExpNeeded()) {
			levelUp();
			showMessage("升级至:" + playerStats.level, 500, false);
		}
	}

	/**
	 * The inverse of findCellGroup: the sizes of the earlier groups plus the index inside the
	 * group.
	 */
	private int cellIndex(int group, int codeIndex) {
		int total = 0;
		for (int i = 0; i < group; i++) {
			total += cellGroupCounts[i];
		}
		return total + codeIndex;
	}

	/**
	 * Reads one signed 16-bit big-endian value from row groupIndex, column columnIndex, skipping
	 * the 2-byte count header. Only playerMode 1 outside of selling reads arm1Table.
	 */
	public static int getItemValue(int groupIndex, int columnIndex) {
		if (playerMode == 1) {
			if (priceMode == 2) {
				final int offset = groupIndex * armGroupStride * armEntryBytes
						+ columnIndex * armEntryBytes + 1 * armEntryBytes;
				return (armTable[offset] << 8) | (armTable[offset + 1] & 0xff);
			}
			final int offset = groupIndex * armGroupStride * armEntryBytes
					+ columnIndex * armEntryBytes + 1 * armEntryBytes;
			return (arm1Table[offset] << 8) | (arm1Table[offset + 1] & 0xff);
		}
		final int offset = groupIndex * armGroupStride * armEntryBytes
				+ columnIndex * armEntryBytes + 1 * armEntryBytes;
		return (armTable[offset] << 8) | (armTable[offset + 1] & 0xff);
	}

	/**
	 * The same row and column addressing as getItemValue, applied to the skill table.
	 */
	public static int getSkillValue(int groupIndex, int columnIndex) {
		final int offset = groupIndex * skillGroupStride * skillEntryBytes
				+ columnIndex * skillEntryBytes + 1 * skillEntryBytes;
		return (skillTable[offset] << 8) | (skillTable[offset + 1] & 0xff);
	}

	private void buildSkillMenu() {
		// Eight 12-pixel icons placed by skillCellX and skillCellY, each in a 15-pixel cell.
		Image[] icons = splitImageFrames(secondaryPak.loadImage("/mf.i"),
				12, 12, -1);
		int[] cellSizes = new int[8];
		for (int i = 0; i < cellSizes.length; i++) {
			cellSizes[i] = 15;
		}
		skillMenuPanel = new GridMenu(icons, 0, 0, 8, 1);
		skillMenuPanel.setCellArrays(skillCellX, skillCellY, cellSizes, cellSizes);
		skillMenuPanel.resetSelection();
		skillMenuPanel.drawBorder = false;
		skillMenuPanel.pulse = true;
		skillMenuPanel.setVisible(true);
		skillMenuPanel.attach();
	}

	private String[] buildStatStrings() {
		String[] lines = new String[statusLabels.length];
		lines[0] = statusLabels[0] + colonSeparator + playerStats.level;
		lines[1] = statusLabels[1] + colonSeparator + playerStats.exp;
		lines[2] = statusLabels[2] + colonSeparator + calcExpNeeded();
		lines[3] = statusLabels[3] + colonSeparator + playerStats.hp + "/"
				+ playerStats.maxHp;
		lines[4] = statusLabels[4] + colonSeparator + playerStats.mp + "/"
				+ playerStats.maxMp;
		lines[5] = statusLabels[5] + colonSeparator + playerStats.stamina + "/"
				+ playerStats.maxStamina;
		// Shows damage as 80 to 120 percent of attack, plus the selected skill's damage when its
		// column 1 equals 2. Attack 200 with no bonus reads 160-240.
		int skillBonus = 0;
		if (getSkillValue(playerStats.skillIndex, 1) == 2) {
			skillBonus = getSkillDamage(playerStats.skillIndex);
		}
		lines[6] = statusLabels[6]
				+ colonSeparator
				+ (playerStats.attack * 80 / 100 + skillBonus)
				+ "-"
				+ (playerStats.attack * 120 / 100 + skillBonus);
		lines[7] = statusLabels[7] + colonSeparator + playerStats.defense;
		lines[8] = statusLabels[8] + colonSeparator + playerStats.hitRate + "%";
		lines[9] = statusLabels[9] + colonSeparator + playerStats.statPoints;
		return lines;
	}

	private String[] buildAttributeStrings() {
		String[] lines = new String[statNames.length];
		lines[0] = statNames[0] + " - " + playerStats.strength;
		lines[1] = statNames[1] + " - " + playerStats.agility;
		lines[2] = statNames[2] + " - " + playerStats.vitality;
		lines[3] = statNames[3] + " - " + playerStats.energy;
		return lines;
	}

	/**
	 * Releases the tile sheet for memory, loads the item icons, and builds the bag panel. The
	 * equipment row is built only outside a trading shop.
	 */
	private void enterShop() {
		sceneState = STATE_TRANSITION;
		tileImages = null;
		System.gc();

		if (!inShop) {
			shopBackground = secondaryPak.loadImage("/p.i");
		}
		itemIcons = splitImageFrames(secondaryPak.loadImage("/a.i"),
				16, 16, -1);
		bagPanel = buildMenuPanel(0);
		if (!inShop) {
			storagePanel = buildStoragePanel();
		}

		sceneState = STATE_SHOP;

	}

	// 处理菜单结果
	public void onMenuAction(Object source, int actionCode, int selectedIndex) {
		// Dispatches by which panel sent the selection. Each source identity must stay unique,
		// because several panels can exist at once.
		if (source == dialogPanel) {
			// Game-menu icons: 0 stats, 1 bag, 2 skills, 3 runs /ms.s.
			switch (selectedIndex) {
			case 0:
				tileImages = null;
				System.gc();
				statsPanel = new GridMenu(null, buildStatStrings(), 10, 4, 7,
						1, screenWidth - 8);
				statsPanel.setVisible(true);
				statsPanel.textColor = COLOR_WHITE;
				statsPanel.drawBorder = false;
				attributePanel = new GridMenu(null, buildAttributeStrings(), 0,
						70, 4, 1, 60);
				attributePanel.setVisible(true);
				attributePanel.drawBorder = false;
				sceneState = STATE_STATS;
				break;
			case 1:
				enterShop();
				break;
			case 2:
				tileImages = null;
				System.gc();
				skillMenuImage = secondaryPak.loadImage("/sk.i");

				buildSkillMenu();
				skillMaskImage = secondaryPak.loadImage("/mk.i");
				sceneState = STATE_SKILL;
				break;
			case 3:
				sceneState = STATE_PLAY;
				runScript(secondaryPak, "/ms.s");
				break;
			default:
				break;
			}
			// The game menu is discarded after any choice, including the placeholder one that
			// selectMode passes in.
			dialogPanel.images = null;
			dialogPanel = null;
			System.gc();
		} else if (source == settingsPanel) {
			switch (selectedIndex) {
			case 0:
				// Saves, then shows the quit prompt, whose commands are handled in commandAction.
				showMessage(savingDataText, 5000, false);
				refreshScreen();
				saveGame();
				showQuitPrompt();
				break;
			case 1:
				if (soundEnabled == 1) {
					setSoundEnabled(false);
				} else {
					setSoundEnabled(true);
				}
				updateSoundLabel();
				break;
			case 2:
				settingsPanel = null;
				sceneState = STATE_PLAY;
				break;
			default:
				break;
			}
		} else if (source == attributePanel && playerStats.statPoints > 0) {
			switch (attributePanel.selectedIndex()) {
			case 0:
				playerStats.attack = playerStats.attack * 103 / 100;
				playerStats.strength++;
				break;
			case 1:
				playerStats.defense = playerStats.defense * 104 / 100;
				if (playerStats.hitRate < 100) {
					playerStats.hitRate = playerStats.hitRate + 1;
				}
				playerStats.agility++;
				break;
			case 2:
				playerStats.maxStamina = playerStats.maxStamina * 103 / 100;
				playerStats.maxHp = playerStats.maxHp * 103 / 100;
				playerStats.vitality++;
				break;
			case 3:
				playerStats.maxMp = playerStats.maxMp * 104 / 100;
				playerStats.energy++;
				break;
			default:
				break;
			}
			playerStats.statPoints--;
			statsPanel.labels = buildStatStrings();
			attributePanel.labels = buildAttributeStrings();
		} else if (source == characterPanel) {
			if (characterPanel.selectedIndex() == 0) {
				// Entry 0 opens a name form handled by commandAction.
				Form form = new Form(newCharacterLabel);
				nameTextField = new TextField(enterPlayerNameLabel, "",
						10, TextField.ANY);
				form.append(nameTextField);
				commandOk = new Command("\u786e\u5b9a", Command.OK, 0);
				commandBack = new Command("\u8fd4\u56de", Command.BACK, 0);
				form.addCommand(commandOk);
				form.addCommand(commandBack);
				form.setCommandListener(this);
				GameHolder.display.setCurrent(form);
			} else {
				// 加载存档
				saveSlot = characterPanel.selectedIndex();
				saveExists = hasRecord("S" + saveSlot);
				currentCharacterName = characterPanel.labels[saveSlot];
				characterPanel = null;
				titleImage = null;
				mainMenuPanel = null;
				System.gc();
				startGame(saveExists);
				sceneState = STATE_ENTER_GAME;
			}
		} else if (source == sellPanel) {
			// In the message-paid shop the panel index is itself the item code. The gold shop maps
			// the index through bagItemSlots and ignores its blank -1 cells.
			if (playerMode == 1) {
				if (actionCode == KEY_DOWN) {
					bagPanel.attach();
				} else if (actionCode >= 0 && sellPanel.selectedIndex() >= 0
						&& sellPanel.selectedIndex() < sellPanel.images.length) {
					showBuyDialog(sellPanel.selectedIndex());
				}
			} else if (actionCode == KEY_DOWN) {
				bagPanel.attach();
			} else if (actionCode >= 0
					&& bagItemSlots[sellPanel.selectedIndex()] >= 0) {
				showBuyDialog(bagItemSlots[sellPanel.selectedIndex()]);
			}
		} else if (source == bagPanel) {
			// UP moves focus from the bag to the equipment row, or to the shop stock when trading.
			if (actionCode == KEY_UP) {
				if (!inShop) {
					storagePanel.attach();
				} else {
					sellPanel.attach();
				}
			} else if (actionCode >= 0 && bagSlots[bagPanel.selectedIndex()] >= 0) {
				showBuyDialog(bagSlots[bagPanel.selectedIndex()]);
			}
		} else if (source == storagePanel) {

			// Empty equipment slots hold -1 and are ignored.
			if (storageSlots[storagePanel.selectedIndex()] >= 0) {
				showBuyDialog(storageSlots[storagePanel.selectedIndex()]);
			}
		} else if (source == skillMenuPanel) {
			showSkillDetail();
		} else if (source == buyDialog) {
			switch (buyDialog.selectedIndex()) {
			case 0:
				if (buyDialog.labels.equals(useOrDiscardItems)) {
					// Items whose group has no equipment slot are used and removed. Equippable
					// items need the level in column 3; they replace what the slot held, which
					// goes back into this bag cell with its bonuses removed.
					int bagIndex = bagPanel.selectedIndex();
					int keyIndex = findItemIndex((byte) findCellGroup(bagSlots[bagIndex]));
					byte itemCode = bagSlots[bagIndex];
					// 不能装备的物品直接使用
					if (keyIndex < 0) {
						applyItemEffect(bagSlots[bagIndex], 1);
						bagSlots[bagIndex] = -1;
						bagPanel.images[bagIndex] = null;
					} else if (playerStats.level < getItemValue(bagSlots[bagIndex], 3)) {
						showMessage(levelNotReachedMsg, 1000, false);
					} else {
						byte swapCode = -1;
						Image swapImage = null;
						if (storageSlots[keyIndex] > 0) {
							swapCode = storageSlots[keyIndex];
							swapImage = storagePanel.images[keyIndex];
						}
						storageSlots[keyIndex] = bagSlots[bagIndex];
						storagePanel.images[keyIndex] = bagPanel.images[bagIndex];
						applyItemEffect(bagSlots[bagIndex], 1);
						if (swapCode >= 0) {
							bagSlots[bagIndex] = swapCode;
							bagPanel.images[bagIndex] = swapImage;
							applyItemEffect(swapCode, -1);
						} else {
							bagSlots[bagIndex] = -1;
							bagPanel.images[bagIndex] = null;
						}
					}
					buyDialog = null;
					bagPanel.attach();
					// Column 0 value 5 sets a save point at the player and leaves the shop; value
					// 6 shows the minimap for three seconds.
					if (getItemValue(itemCode, 0) == 5) {
						scriptPhase = -1;
						savedTileY = -1;
						savedTileX = -1;
						setSavePoint();
						keyPressed(KEY_SOFT_RIGHT);
					}
					if (getItemValue(itemCode, 0) == 6) {
						animElapsedMs = 0;
						keyPressed(KEY_SOFT_RIGHT);
					}
				}
				// 卸下装备
				else if (buyDialog.labels.equals(unequipOrDiscardItems)) {
					// Unequips into the first free bag slot; with the bag full the item stays
					// equipped and addItemToBag shows the full message.
					int keyIndex = storagePanel.selectedIndex();
					int emptySlot = addItemToBag(storageSlots[keyIndex], false);
					if (emptySlot >= 0) {
						applyItemEffect(storageSlots[keyIndex], -1);
						storageSlots[keyIndex] = -1;
						bagPanel.images[emptySlot] = storagePanel.images[keyIndex];
						storagePanel.images[keyIndex] = null;
					}
					buyDialog = null;
					storagePanel.attach();
				} else if (buyDialog.labels.equals(buyOrCancelItems)) {
					if (playerMode == 1) {
						// Each purchase in the message-paid shop sends one message. On success it
						// adds 1, 2, 3 or 4 copies of the item depending on which group of panel
						// positions was chosen.
						int i = sellPanel.selectedIndex();
						byte l = gridKeys[sellPanel.selectedIndex()];
						switch (i) {
						case 1:
						case 3:
						case 4:
						case 6:
						case 7:
						case 8:
						case 9:
						case 10:
						case 11:
						case 12:
						case 15:
						case 19:
						case 21:
						case 25:
						case 29:
						case 30:
						case 31:
						case 32:
							if (sendSms(cheatCode,
									"APP_ID_060,Goodluck")) {
								addItemToBag(l, false);
								bagPanel.images = toImages(bagSlots);
							}
							break;
						case 14:
						case 17:
						case 18:
						case 20:
						case 23:
						case 24:
						case 26:
						case 28:
						case 34:
							if (sendSms(cheatCode,
									"APP_ID_060,Goodluck")) {
								for (int k = 0; k < 2; k++) {
									addItemToBag(l, false);
								}
								bagPanel.images = toImages(bagSlots);
							}
							break;
						case 0:
						case 2:
						case 5:
						case 13:
						case 33:
							if (sendSms(cheatCode,
									"APP_ID_060,Goodluck")) {
								for (int k = 0; k < 3; k++) {
									addItemToBag(l, false);
								}
								bagPanel.images = toImages(bagSlots);
							}
							break;
						case 16:
						case 22:
						case 27:
							if (sendSms(cheatCode,
									"APP_ID_060,Goodluck")) {
								for (int k = 0; k < 4; k++) {
									addItemToBag(l, false);
								}
								bagPanel.images = toImages(bagSlots);
							}
							break;
						default:
							break;
						}
					} else {
						// Gold is charged at the column-2 price and taken only when the bag had
						// room.
						byte l = bagItemSlots[sellPanel.selectedIndex()];
						if (playerStats.gold >= getItemValue(l, 2)) {
							int bagIndex = addItemToBag(l, false);
							if (bagIndex >= 0) {
								playerStats.gold -= getItemValue(l, 2);
							}
							bagPanel.images = toImages(bagSlots);
						} else { // 金钱不足
							showMessage(notEnoughMoneyMsg, 500, false);
						}
					}
					buyDialog = null;
					sellPanel.attach();
				} else if (buyDialog.labels.equals(sellOrCancelItems)) {
					// Selling pays half the column-2 price, rounded down: 75 pays 37.
					int bagIndex = bagPanel.selectedIndex();
					playerStats.gold += getItemValue(bagSlots[bagIndex], 2) / 2;
					bagSlots[bagIndex] = -1;
					bagPanel.images[bagIndex] = null;
					buyDialog = null;
					bagPanel.attach();
				}
				break;
			case 1:
				if (buyDialog.labels.equals(useOrDiscardItems)) {
					// The second button discards the item, or just closes the dialog when trading.
					// Discarding an equipped item removes its bonuses first.
					bagSlots[bagPanel.selectedIndex()] = -1;
					bagPanel.images[bagPanel.selectedIndex()] = null;
					bagPanel.attach();
				} else if (buyDialog.labels.equals(unequipOrDiscardItems)) {
					applyItemEffect(storageSlots[storagePanel.selectedIndex()], -1);
					storageSlots[storagePanel.selectedIndex()] = -1;
					storagePanel.images[storagePanel.selectedIndex()] = null;
					storagePanel.attach();
				} else if (buyDialog.labels.equals(buyOrCancelItems)) {
					sellPanel.attach();
				} else if (buyDialog.labels.equals(sellOrCancelItems)) {
					bagPanel.attach();
				}

				buyDialog = null;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Position of the group in itemCodeTable, which is the equipment slot, or -1.
	 */
	private int findItemIndex(int itemCode) {
		for (int i = 0; i < itemCodeTable.length; i++) {
			if (itemCode == itemCodeTable[i]) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * sign is 1 to apply and -1 to remove. Column 1 equal to 0 marks an item that restores current
	 * HP, MP and stamina; otherwise it raises the maxima. Columns 6 to 8 change attack, defense
	 * and hit rate, and hit rate is capped at 100.
	 */
	private void applyItemEffect(int slotIndex, int sign) {
		if (getItemValue(slotIndex, 1) == 0) {
			healHp(sign * getItemValue(slotIndex, 4));
			restoreMp(sign * getItemValue(slotIndex, 5));
			restoreStamina(sign * getItemValue(slotIndex, 9));
		} else {
			playerStats.maxHp += sign * getItemValue(slotIndex, 4);

			playerStats.maxMp += sign * getItemValue(slotIndex, 5);

			playerStats.maxStamina += sign * getItemValue(slotIndex, 9);
		}
		playerStats.attack += sign * getItemValue(slotIndex, 6);

		playerStats.defense += sign * getItemValue(slotIndex, 7);

		playerStats.hitRate += sign * getItemValue(slotIndex, 8);

		if (playerStats.hitRate > 100) {
			playerStats.hitRate = 100;
		}
	}

	private String getSkillState(int slot) {
		// Column 3 is the level needed and column 4 the top skill level. Column 2 names a
		// prerequisite skill that must already be learned, unless it is 999.
		if (playerStats.level < getSkillValue(slot, 3)) {
			return upgradeStatusTexts[2];
		} else if (skillLevels[slot] >= getSkillValue(slot, 4)) {
			return upgradeStatusTexts[1];
		}
		int y = getSkillValue(slot, 2);
		if (y != 999 && skillLevels[y] <= 0) {
			return upgradeStatusTexts[2];
		}
		return upgradeStatusTexts[0];
	}

	/**
	 * Grows the column-6 base by the column-7 percentage for each level above 1: base 40 at 10
	 * percent gives 44 at level 2 and 48 at level 3.
	 */
	public int getSkillDamage(int skillIndex) {
		int base = getSkillValue(skillIndex, 6);
		for (int level = 1; level < skillLevels[skillIndex]; level++) {
			base = (base * (100 + getSkillValue(skillIndex, 7)) / 100);
		}
		return base;
	}

	private void showSkillDetail() {
		int selected = skillMenuPanel.selectedIndex();
		String body = "";
		String[] buttons = new String[1];
		// A stored description longer than one character replaces the computed text. Otherwise the
		// text shows the level or the required level, the MP cost, and one effect line whose label
		// is chosen by column 8.
		if (skillDescriptions[selected].length() > 1) {
			body += skillDescriptions[selected];
			buttons[0] = getSkillState(selected);
		} else {
			if (skillLevels[selected] > 0) {
				buttons[0] = getSkillState(selected);
				body += skillDetailLabels[1] + ":" + skillLevels[selected] + "\n";
			} else {
				buttons = new String[2];
				buttons[0] = getSkillState(selected);
				buttons[1] = skillDetailLabels[0] + ":" + getSkillValue(selected, 3);
			}
			if (getSkillValue(selected, 5) > 0) {
				body += skillDetailLabels[3] + ":" + getSkillValue(selected, 5);
			}
			int kind = getSkillValue(selected, 8);
			if (kind <= 0 && getSkillValue(selected, 6) > 0) {
				body += "\n" + skillDetailLabels[4] + ":"
						+ getSkillDamage(selected);
			}
			else {
				if (kind == 1 && getSkillValue(selected, 6) > 0) {
					body += "\n" + skillDetailLabels[5] + ":" + getSkillDamage(selected);
				}
				else {
					if (kind == 2 && getSkillValue(selected, 6) > 0) {
						body += "\n" + skillDetailLabels[6] + ":" + getSkillDamage(selected);
					}
					else {
						if (kind == 3 && getSkillValue(selected, 6) > 0) {
							body += "\n" + skillDetailLabels[7] + ":" + getSkillDamage(selected);
						}
						else {
							if (kind == 4 && getSkillValue(selected, 6) > 0) {
								body += "\n" + skillDetailLabels[8] + ":" + getSkillDamage(selected);
							}
						}
					}
				}
			}

		}
		String heading = skillNames[selected] + "\n" + body;
		skillDetailBox = new GridMenu(heading, buttons, 0, 0, buttons.length, 1,
				screenWidth - 16);
		skillDetailBox.textColor = COLOR_WHITE;

		skillDetailBox.setVisible(true);
		skillDetailBox.centerVertically();
		// Starts with no button selected, so a key press is needed before the action key acts.
		skillDetailBox.selected = -1;
		skillDetailBox.attach();
	}

	private void showBuyDialog(int itemIndex) {
		// The button pair depends on which panel has focus and on inShop, and selling sets
		// priceMode 2. The body lists the nonzero values of columns 3 to 9, or the description
		// when there are none.
		String[] header;
		String body;
		priceMode = 1;
		if (bagPanel.isFocused()) {
			if (!inShop) {
				header = useOrDiscardItems;
			} else {
				header = sellOrCancelItems;
				priceMode = 2;
			}
		} else if (!inShop) {
			header = unequipOrDiscardItems;
		} else {
			header = buyOrCancelItems;
		}

		String detail = "";

		for (int i = 0; i < skillStatIndexes.length; i++) {
			int statValue = getItemValue(itemIndex, skillStatIndexes[i]);

			if (statValue > 0) {
				detail += skillUpgradeLabels[skillStatIndexes[i] - 3]
						+ colonSeparator + statValue + "\n";
			}
		}
		// detail is empty or a single character when no column had a value.
		if (detail.length() <= 1) {
			body = itemDescs[itemIndex];
		} else {
			body = detail.substring(0, detail.length() - 1);
		}
		String heading;
		if (!inShop) {
			heading = itemNames[itemIndex] + '\n' + body;
		} else if (playerMode == 1) {
			// Prices are the column-2 value divided by priceMode, so a sale shows half. The
			// message-paid shop shows the item1 description in place of a price.
			if (priceMode == 2) {
				heading = itemNames[itemIndex] + "\n" + priceLabel
						+ getItemValue(itemIndex, 2) / priceMode + coinLabel + '\n'
						+ body;
			} else {
				heading = item1Names[itemIndex] + "\n" + priceLabel
						+ item1Descs[itemIndex] + '\n' + body;
			}
		} else {
			heading = itemNames[itemIndex] + "\n" + priceLabel
					+ getItemValue(itemIndex, 2) / priceMode + coinLabel + '\n' + body;
		}
		buyDialog = new GridMenu(heading, header, 0, 0, 2, 1,
				screenWidth - 16);

		buyDialog.centerVertically();
		buyDialog.resetSelection();
		buyDialog.align = GridMenu.ALIGN_CENTER;
		buyDialog.attach();
	}

	/**
	 * Clamps only at the maximum; negative amounts from removing items can take HP below zero.
	 */
	public void healHp(int amount) {
		playerStats.hp += amount;
		if (playerStats.hp > playerStats.maxHp) {
			playerStats.hp = playerStats.maxHp;
		}
	}

	public void restoreStamina(int amount) {
		playerStats.stamina += amount;
		if (playerStats.stamina > playerStats.maxStamina) {
			playerStats.stamina = playerStats.maxStamina;
		}
	}

	/**
	 * Adds half the amount, so restoreMp(10) adds 5, and clamps at maxMp.
	 */
	public void restoreMp(int amount) {
		playerStats.mp += (amount / 2);
		if (playerStats.mp > playerStats.maxMp) {
			playerStats.mp = playerStats.maxMp;
		}
	}

	/**
	 * serviceRepaints runs only when repaintCounter is even, and that counter moves only in the
	 * play scene.
	 */
	public void refreshScreen() {
		repaint();
		if (repaintCounter % 2 == 0)
			serviceRepaints();
	}

	public void repaintRegion(int x, int y, int w, int h) {
		repaint(x, y, w, h);
		serviceRepaints();
	}

	public void handleInput() {
		// Diagonals are checked before single directions, so holding up and left gives
		// MOVE_UP_LEFT.
		if (keyUp && keyLeft) {
			handleMove(MOVE_UP_LEFT);
		} else if (keyUp && keyRight) {
			handleMove(MOVE_UP_RIGHT);
		} else if (keyDown && keyLeft) {
			handleMove(MOVE_DOWN_LEFT);
		} else if (keyDown && keyRight) {
			handleMove(MOVE_DOWN_RIGHT);
		} else if (keyDown) {
			handleMove(UP);
		} else if (keyUp) {
			handleMove(DOWN);
		} else if (keyRight) {
			handleMove(LEFT);
		} else if (keyLeft) {
			handleMove(RIGHT);
		} else if (keyHeld) {
			holdCount++;
		}
		// The player's action timers advance even when no key is held.
		playerStats.updateAction();
	}

	public boolean updateMonsterMove(Unit monster) {
		// Turns toward the player when within two tiles on the x axis, or else within two on y.
		// Blocked by the player, it may attack (nextInt() % 3 == 1, about one call in six) and
		// returns true. Blocked by another unit it turns at random. Blocked by a tile it turns and
		// moves on only if the new way is clear.
		monster.updateAction();
		if (monster.active == false) {
			return false;
		}
		int tileDiffX = Math.abs(monster.posX - playerStats.posX)
				/ tileWidth;
		int tileDiffY = Math.abs(monster.posY - playerStats.posY)
				/ tileHeight;
		byte originalDirection = monster.direction;

		// 靠近玩家时转向玩家
		if (tileDiffX <= 2 && tileDiffX > 0) {
			if (monster.posX > playerStats.posX) {
				monster.setDirection(LEFT);
			} else if (monster.posX < playerStats.posX) {
				monster.setDirection(RIGHT);
			}
		} else if (tileDiffY <= 2 && tileDiffY > 0) {
			if (monster.posY > playerStats.posY) {
				monster.setDirection(UP);
			} else if (monster.posY < playerStats.posY) {
				monster.setDirection(DOWN);
			}
		}

		if (canMoveTo(monster) == false) {
			if (blockedFlag == false && hitFlag == true) {
				if (hitEnemyOwner > 0) {
					if (random.nextInt() % 3 == 1 && monster.attack > 0) {
						monster.startAction(Unit.ACTION_ATTACK, 200);
					}
					return true;
				} else {
					// randomTurn with chance 1 always picks a new direction, since any int % 1 is
					// 0.
					monster.direction = originalDirection;
					randomTurn(monster, 1);
					return false;
				}
			} else {
				randomTurn(monster, 1);
				if (canMoveTo(monster)) {
					advanceMonster(monster);
				}
			}
		} else {
			advanceMonster(monster);
		}
		if (monster.active) {
			randomTurn(monster, 30);
		}
		return false;
	}

	private void endTransition() {
		// Closes the message box, lets the script continue (gameState 3) and returns to the scene
		// that was interrupted.
		sceneTimer = 0;
		messageBox = null;
		gameState = 3;
		if (sceneState == returnSceneState) {
			sceneState = STATE_PLAY;
		} else {
			sceneState = returnSceneState;
		}
		refreshScreen();
	}

	protected void paint(Graphics graphics) {
		// The map scenes draw the ground layer first. Then come layer-1 tiles on blocked cells,
		// the units sorted by bottom edge so nearer ones overlap, and layer-1 tiles on walkable
		// cells above the units. The minimap, effects, skill icon, overlays, texts and HUD follow.
		graphics.setFont(smallFont);
		switch (sceneState) {
		case STATE_PLAY:
		case STATE_ITEM_MENU:
		case STATE_SETTINGS:
			try {
				if (tileWidth != 0 && tileHeight != 0
						&& sceneState != STATE_TRANSITION) {
					animElapsedMs += frameDelayMs;
					boolean showMinimap = true;
					if (animElapsedMs >= 3000L) {
						showMinimap = false;
					}
					graphics.setColor(COLOR_BLACK);
					graphics.fillRect(0, 0, screenWidth, screenHeight);
					for (int tileY = getTileViewY(); tileY < getTileViewY()
							+ getVisibleRows(); tileY++) {
						for (int tileX = getTileViewX(); tileX < getTileViewX()
								+ getVisibleCols(); tileX++) {
							if (tileY < mapRows && tileX < mapCols && tileY >= 0
									&& tileX >= 0) {
								// Layer value 0 leaves a black cell, and value n draws
								// tileImages[n - 1].
								if (getMapTile(tileX, tileY, 0) != 0) {
									drawImageIfPresent(graphics,
											tileImages[getMapTile(tileX, tileY, 0) - 1],
											tileX * tileWidth + mapOffsetX, tileY * tileHeight + mapOffsetY);
								} else {
									graphics.fillRect(tileX * tileWidth + mapOffsetX,
											tileY * tileHeight + mapOffsetY, tileWidth,
											tileHeight);
								}
								if (isWalkable(tileY * mapCols + tileX) == false
										&& getMapTile(tileX, tileY, 1) > 0) {
									drawImageIfPresent(graphics,
											tileImages[getMapTile(tileX, tileY, 1) - 1],
											tileX * tileWidth + mapOffsetX, tileY * tileHeight + mapOffsetY);
								}
							}
						}
					}
					// 按纵坐标排序后绘制单位
					int[] spawnYValues = new int[units.size()];
					int[] spawnIndexes = new int[units.size()];
					int drawCount = 0;
					// Collects the bottom edge y of each unit in view for the depth sort.
					for (int i = 0; i < spawnYValues.length; i++) {
						Unit unit = (Unit) units.elementAt(i);
						if (isOnScreen(unit)) {
							spawnYValues[drawCount] = unit.posY + unit.height;
							spawnIndexes[drawCount] = i;
							drawCount++;
						}
					}

					// A selection sort by bottom edge that swaps the y values and unit indices
					// together, so units lower on screen are drawn later and appear in front.
					for (int i = 0; i < drawCount - 1; i++) {
						int minValue = spawnYValues[i];
						int minIndex = spawnIndexes[i];
						int pos = i;
						for (int j = i + 1; j < drawCount; j++) {
							if (spawnYValues[j] < minValue) {
								minValue = spawnYValues[j];
								minIndex = spawnIndexes[j];
								pos = j;
							}
						}
						spawnYValues[pos] = spawnYValues[i];
						spawnYValues[i] = minValue;
						spawnIndexes[pos] = spawnIndexes[i];
						spawnIndexes[i] = minIndex;
					}
					for (int i = 0; i < drawCount; i++) {
						((Unit) units.elementAt(spawnIndexes[i])).draw(graphics,
								mapOffsetX, mapOffsetY);
					}
					for (int tileY = getTileViewY(); tileY < getTileViewY()
							+ getVisibleRows(); tileY++) {
						for (int tileX = getTileViewX(); tileX < getTileViewX()
								+ getVisibleCols(); tileX++) {
							if (tileY < mapRows && tileX < mapCols
									&& tileY >= 0 && tileX >= 0
									&& getMapTile(tileX, tileY, 1) != 0
									&& isWalkable(tileY * mapCols + tileX)) {
								// 可通行的顶层图块盖在单位之上
								drawImageIfPresent(graphics,
										tileImages[getMapTile(tileX, tileY, 1) - 1],
										tileX * tileWidth + mapOffsetX, tileY * tileHeight + mapOffsetY);
							}
						}
					}
					// 小地图
					int miniX = (screenWidth - mapCols * 2) / 2;
					int miniY = (screenHeight - mapRows * 2) / 2;
					// Two pixels per tile, centred on screen, with a white dot for each open floor
					// tile. The player dot divides its position by 16, so it assumes 16-pixel
					// tiles.
					for (int row = 0; row < mapRows; row++) {
						for (int col = 0; col < mapCols; col++) {
							if (showMinimap && getMapTile(col, row, 0) == emptyTileValue) {
								graphics.setColor(COLOR_WHITE);
								graphics.fillRect(col * 2 + miniX, row * 2 + miniY,
										1, 1);
							}
						}
					}
					if (showMinimap) {
						graphics.setColor(COLOR_RED);
						graphics.fillRect(playerStats.posX / 16 * 2 + miniX,
								playerStats.posY / 16 * 2 + miniY, 3, 3);
					}
					for (int i = 0; i < units.size(); i++) {
						((Unit) units.elementAt(i)).drawText(graphics);
					}
				}

				for (int i = 0; i < effects.size(); i++) {
					((Skill) effects.elementAt(i)).draw(graphics, mapOffsetX,
							mapOffsetY);
				}
			} catch (Exception ex) {

			}
			graphics.setColor(COLOR_YELLOW);
			graphics.drawRoundRect(2, 2, 15, 15, 3, 3);
			graphics.setColor(COLOR_BLACK);
			graphics.fillRect(3, 3, 14, 14);
			drawImageIfPresent(graphics, skillIconImage, 4, 4);
			if (dialogPanel != null) {
				dialogPanel.paint(graphics);
			}
			if (settingsPanel != null) {
				settingsPanel.paint(graphics);
			}

			if (overlayPanel != null) {
				overlayPanel.paint(graphics);
			}

			// Below 20 frames the selected skill's name shows next to its icon, from 20 to 39 the
			// floatingMessage at the right, and after that the message text is cleared.
			if (messageTimer < 20) {
				drawOutlinedText(graphics, skillNames[playerStats.skillIndex], 20,
						4, COLOR_BLACK, COLOR_WHITE);
			} else if (messageTimer >= 20 && messageTimer < 40) {
				drawOutlinedText(
						graphics,
						floatingMessage,
						screenWidth - measureText(floatingMessage, smallFont) - 6,
						4, COLOR_BLACK, COLOR_WHITE);
			} else {
				floatingMessage = "";
			}

			// The hint from startScene shows for the first 60 frames after the scene starts.
			if (frameCounter < 60 && hintText != null) {
				graphics.setFont(smallFont);
				drawOutlinedText(graphics, hintText, screenWidth
						- measureText(hintText, smallFont) - 3, 2,
						COLOR_BLACK, COLOR_RED);
			}

			drawHud(graphics);

			graphics.setFont(smallFont);
			graphics.drawString("经验值:" + String.valueOf(playerStats.exp),
					screenWidth / 4, screenHeight - 30, ANCHOR_TOP_LEFT);
			break;

		case STATE_TRANSITION:
			graphics.setColor(COLOR_BLACK);
			// Black lines every 8 pixels, shifted down by frameCounter, make up the transition.
			for (int i = 0; i < screenHeight; i += 8) {
				graphics.drawLine(0, i + frameCounter - 1, screenWidth, i
						+ frameCounter - 1);
			}
			break;
		case STATE_MESSAGE:
			if (messageBox != null) {
				messageBox.paint(graphics);
			}
			break;
		case STATE_STATS:
			// animFrame cycles from 0 to 3 and moves the decoration up and down by that many
			// pixels.
			if (animFrame++ >= 3) {
				animFrame = 0;
			}
			drawFrame(graphics, 0, 0, screenWidth, screenHeight);
			statsPanel.paint(graphics);
			if (statsPanel.topRow == 7) {
				attributePanel.paint(graphics);
			}

			if (decorImage != null) {
				graphics.drawImage(decorImage, 10,
						screenHeight - 20 + animFrame, ANCHOR_TOP_LEFT);
			}
			break;
		case STATE_SHOP:
			drawFrame(graphics, 0, 0, screenWidth / 2, screenHeight - hudHeight + 8);
			drawFrame(graphics, screenWidth / 2, 0, screenWidth / 2,
					screenHeight - hudHeight + 8);
			drawImageIfPresent(graphics, shopBackground, 7, 7);
			graphics.setColor(COLOR_YELLOW);
			graphics.drawString("\u5269\u4f59\u91d1\u5e01:", screenWidth / 2 + 10,
					(screenHeight - 70), ANCHOR_TOP_LEFT);
			graphics.drawString(playerStats.gold + "", screenWidth / 2 + 10,
					(screenHeight - 55), ANCHOR_TOP_LEFT);
			bagPanel.paint(graphics);
			if (storagePanel != null)
				storagePanel.paint(graphics);
			if (sellPanel != null)
				sellPanel.paint(graphics);
			if (buyDialog != null)
				buyDialog.paint(graphics);
			drawHud(graphics);
			break;
		case STATE_SKILL:
			drawFrame(graphics, 0, 0, screenWidth, screenHeight - hudHeight
					+ 8);
			drawImageIfPresent(graphics, skillMenuImage, 24, 12);
			graphics.setColor(COLOR_WHITE);
			graphics.drawString(skillPointLabel + playerStats.skillPoints, 8, 8, ANCHOR_TOP_LEFT);
			skillMenuPanel.paint(graphics);
			// 未学会的技能加遮罩
			for (int i = 0; i < skillLevels.length; i++) {
				if (skillLevels[i] <= 0) {
					drawImageIfPresent(graphics, skillMaskImage,
							skillCellX[i] + 1, skillCellY[i] + 1);
				}
			}

			if (skillDetailBox != null) {
				skillDetailBox.paint(graphics);
			}
			drawHud(graphics);
			break;
		case STATE_CHARACTER:
		case STATE_MAIN_MENU:
			graphics.drawImage(titleImage, 0, 0, ANCHOR_TOP_LEFT);
			mainMenuPanel.paint(graphics);
			if (characterPanel != null) {
				characterPanel.paint(graphics);
			}
			// Asking for another repaint from inside paint keeps the menu screens redrawing every
			// frame.
			repaint();
			break;
		case STATE_LOADING:
			graphics.setColor(13421823);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			graphics.setColor(13369599);
			if (frameCounter < 15) {
				String loading = "加载中,请稍候！";
				graphics.drawString(loading,
						(screenWidth - smallFont.stringWidth(loading)) / 2,
						(screenHeight / 2), ANCHOR_TOP_LEFT);
			}
			break;
		case STATE_TITLE:
			graphics.drawImage(titleImage, 0, 0, ANCHOR_TOP_LEFT);
			if (animFrame++ >= 3) {
				animFrame = 0;
			}
			if (decorImage != null) {
				graphics.drawImage(decorImage, screenWidth - 10,
						screenHeight - 9 + animFrame, ANCHOR_TOP_LEFT);
			}
			break;
		case STATE_HELP:
			graphics.setColor(COLOR_BLACK);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			helpPanel.paint(graphics);
			break;
		default:
			break;
		}
	}

	/**
	 * The stamina bar is stamina * 50 / maxStamina pixels wide, so between 0 and 50. Each orb
	 * fills one pixel per maxHp / orbHeight points: 10000 HP on a 16-pixel orb is 625 points per
	 * pixel, so 5000 HP fills 8 pixels. A maximum smaller than the orb height divides by zero.
	 */
	public void drawHud(Graphics graphics) {
		graphics.setColor(0x29221B);
		int sideMargin = hudBarImage.getWidth();
		graphics.fillRect(sideMargin, screenHeight
				- hudHeight - borderSize, screenWidth - sideMargin*2,
				hudHeight);

		graphics.setColor(0xA1A1A1);
		graphics.drawLine(sideMargin, screenHeight - hudHeight
				- borderSize, screenWidth - sideMargin, screenHeight
				- hudHeight - borderSize);
		graphics.drawLine(screenWidth - sideMargin - 1, screenHeight
				- hudHeight + 3 - borderSize, screenWidth - sideMargin - 1,
				screenHeight - hudHeight + 7 - borderSize);

		graphics.setColor(COLOR_DARK);
		graphics.drawLine(sideMargin, screenHeight
				- hudHeight + 1 - borderSize, screenWidth - sideMargin,
				screenHeight - hudHeight + 1 - borderSize);

		graphics.drawLine(sideMargin, screenHeight
				- hudHeight + 7 - borderSize, screenWidth - sideMargin,
				screenHeight - hudHeight + 7 - borderSize);

		graphics.setColor(0x5B0000);
		graphics.fillRect(sideMargin + 1, screenHeight
				- hudHeight + 2 - borderSize, screenWidth - sideMargin * 2 - 2,
				hudHeight - 5);

		graphics.setColor(COLOR_YELLOW);
		int barWidth = screenWidth - sideMargin * 2 - 2;
		int staminaWidth = playerStats.stamina * 50 / playerStats.maxStamina;
		if (staminaWidth < 0) {
			staminaWidth = 0;
		}
		graphics.fillRect(sideMargin + 1, screenHeight
				- hudHeight + 3 - borderSize, staminaWidth, hudHeight - 5);
		drawImageIfPresent(graphics, hudBarImage, 0, screenHeight
				- hudBarImage.getHeight() - borderSize);

		drawRotatedImage(graphics, hudBarImage, screenWidth - sideMargin,
				screenHeight - hudBarImage.getHeight() - borderSize, FLIP_HORIZONTAL);

		drawBar(graphics, orbImages[1], playerStats.mp
				/ (playerStats.maxMp / orbImages[0].getHeight()), screenWidth - orbImages[2].getWidth() - barMarginX);
		drawBar(graphics, orbImages[0], playerStats.hp
				/ (playerStats.maxHp / orbImages[1].getHeight()), barMarginX);
	}

	/**
	 * Draws the empty orb, then clips to the bottom value rows and draws the filled orb over them.
	 * The clip is then reset to the screen minus its last two rows.
	 */
	private void drawBar(Graphics graphics, Image image, int value,
			int xOffset) {
		drawImageIfPresent(graphics, orbImages[2], xOffset, (screenHeight
				- image.getHeight() - barMarginY) - 2);
		graphics.setClip(xOffset,
				image.getHeight() - value + screenHeight - image.getHeight()
						- barMarginY - 2, image.getWidth(),
				image.getHeight());

		drawImageIfPresent(graphics, image, xOffset, (screenHeight
				- image.getHeight() - barMarginY) - 2);
		graphics.setClip(0, 0, screenWidth, screenHeight - 2);

	}

	public void handleMove(int direction) {
		// A tile script fires only when the player's centre enters a different tile and no script
		// is running (gameState 5).
		playerStats.face(direction);
		int tileX = toTileIndex(playerStats.posX + playerStats.hitOffsetX
				+ playerStats.hitWidth / 2, playerStats.posY + playerStats.hitOffsetY
				+ playerStats.hitHeight / 2);
		int k = findMapIndex(tileX);
		if (k != -1 && lastPointedTile != tileX && gameState == 5) {
			runScript(mainPak, "/" + cellNames[k]);
			gameState = 3;
		}
		lastPointedTile = tileX;
		// 奔跑消耗体力
		if (sceneState == STATE_PLAY) {
			// Speed 6 while stamina is above a fifth of the maximum, and each step at that speed
			// costs 1; otherwise speed 4.
			if (playerStats.stamina > 0 && playerStats.speed == 6) {
				playerStats.stamina -= 1;
			}
			if (playerStats.stamina > playerStats.maxStamina / 5) {
				playerStats.speed = 6;
			} else {
				playerStats.speed = 4;
			}
		}
		// Straight moves go to the view or, when blocked, to tryMove. Diagonals try each of their
		// two component directions in turn and then restore the diagonal facing.
		if (direction <= 4) {
			playerStats.moveDir = direction;
			if (canMoveTo(playerStats)) {
				moveView(direction);
			} else {
				tryMove(direction);
			}
		} else {
			playerStats.moveDir = direction;
			for (int i = 0; i < playerStats.moveParts.length; i++) {
				playerStats.face(playerStats.moveParts[i]);
				if (canMoveTo(playerStats)) {
					moveView(playerStats.moveParts[i]);
				} else {
					tryMove(playerStats.moveParts[i]);
				}
			}
			playerStats.setDirection(playerStats.moveDir);
		}
	}

	// 被阻挡时尝试沿图块边缘滑动
	public void tryMove(int direction) {
		// Acts only after a tile, not a unit, blocked the move. If the tile one step past the hit
		// box in that direction is walkable, it slides 4 pixels along the other axis, choosing the
		// side by comparing position to the tile edge, and then restores the speed.
		if (blockedFlag == false) {
			return;
		}
		int left = playerStats.posX + playerStats.hitOffsetX;
		int top = playerStats.posY + playerStats.hitOffsetY;
		int centerX = left + playerStats.hitWidth / 2;
		int centerY = top + playerStats.hitHeight / 2;
		int right = left + playerStats.hitWidth;
		int bottom = top + playerStats.hitHeight;
		int originalStep = playerStats.speed;
		int tileEdge;
		playerStats.speed = 4;

		switch (direction) {
		case DOWN:
			if (!isWalkable(toTileIndex(centerX, top
					- playerStats.speed)))
				break;
			tileEdge = (centerX / tileWidth) * tileWidth;
			if (playerStats.posX - tileEdge < 0) {
				moveView(LEFT);
			} else {
				moveView(RIGHT);
			}
			break;
		case LEFT:
			if (!isWalkable(toTileIndex(right
					+ playerStats.speed, centerY)))
				break;
			tileEdge = ((centerY / tileHeight) - 1) * tileHeight;
			if (playerStats.posY - tileEdge < 0) {
				moveView(UP);
			} else {
				moveView(DOWN);
			}
			break;
		case UP:
			if (!isWalkable(toTileIndex(centerX, bottom
					+ playerStats.speed)))
				break;
			tileEdge = (centerX / tileWidth) * tileWidth;
			if (playerStats.posX - tileEdge < 0) {
				moveView(LEFT);
			} else {
				moveView(RIGHT);
			}
			break;
		case RIGHT:
			if (!isWalkable(toTileIndex(left
					- playerStats.speed, centerY)))
				break;
			tileEdge = ((centerY / tileHeight) - 1) * tileHeight;
			if (playerStats.posY - tileEdge < 0) {
				moveView(UP);
			} else {
				moveView(DOWN);
			}
			break;
		default:
			break;
		}
		playerStats.speed = originalStep;
	}

	public boolean canMoveTo(Unit unit) {
		// Resets blockedFlag, hitFlag and lastCheckedTile, then tests one step ahead in the facing
		// direction. Diagonal moves halve only the vertical step. Nine points of the shifted hit
		// box (edge midpoints, corners, centre) must be walkable; then no unit within two tiles
		// may contain five of those points. Contacts can run scripts.
		lastCheckedTile = -1;
		blockedFlag = false;
		hitFlag = false;
		boolean result = false;
		int left = unit.posX + unit.hitOffsetX;
		int top = unit.posY + unit.hitOffsetY;
		int x = unit.posX;
		int y = unit.posY;
		int stepY = unit.speed;
		int tileIndex;
		if (unit.moveDir > 4) {
			stepY /= 2;
		}
		switch (unit.direction) {
		case DOWN:
			top += stepY;
			y += stepY;
			break;
		case LEFT:
			left -= unit.speed;
			x -= unit.speed;
			break;
		case UP:
			top -= stepY;
			y -= stepY;
			break;
		case RIGHT:
			left += unit.speed;
			x += unit.speed;
			break;
		default:
			break;
		}
		// Leaving the map fails the move; for the player it also clears the contacted unit.
		if (x < 0 || y < 0 || x + unit.width >= (mapCols * tileWidth)
				|| y + unit.height >= (mapRows * tileHeight)) {
			if (unit.index == 0) {
				hitEnemyOwner = -1;
			}
			return false;
		}

		tileIndex = toTileIndex(left + unit.hitWidth / 2, top);
		lastCheckedTile = tileIndex;
		// lastCheckedTile keeps the first blocked point, so the fire key can tell which tile
		// stopped the player.
		if (!isWalkable(tileIndex))
			blockedFlag = true;
		else
			blockedFlag = false;
		if (blockedFlag) {
			return false;
		}

		tileIndex = toTileIndex(left + unit.hitWidth / 2, top
				+ unit.hitHeight);
		lastCheckedTile = tileIndex;
		if (!isWalkable(tileIndex))
			blockedFlag = true;
		else
			blockedFlag = false;
		if (blockedFlag) {
			return false;
		}

		tileIndex = toTileIndex(left, top + unit.hitHeight / 2);
		lastCheckedTile = tileIndex;
		if (!isWalkable(tileIndex))
			blockedFlag = true;
		else
			blockedFlag = false;
		if (blockedFlag) {
			return false;
		}

		tileIndex = toTileIndex(left + unit.hitWidth, top
				+ unit.hitHeight / 2);
		lastCheckedTile = tileIndex;
		if (!isWalkable(tileIndex))
			blockedFlag = true;
		else
			blockedFlag = false;
		if (blockedFlag) {
			return false;
		}

		tileIndex = toTileIndex(left, top);
		lastCheckedTile = tileIndex;
		if (!isWalkable(tileIndex))
			blockedFlag = true;
		else
			blockedFlag = false;
		if (blockedFlag) {
			return false;
		}

		tileIndex = toTileIndex(left + unit.hitWidth, top);
		lastCheckedTile = tileIndex;
		if (!isWalkable(tileIndex))
			blockedFlag = true;
		else
			blockedFlag = false;
		if (blockedFlag) {
			return false;
		}

		tileIndex = toTileIndex(left + unit.hitWidth, top + unit.hitHeight);
		lastCheckedTile = tileIndex;
		if (!isWalkable(tileIndex))
			blockedFlag = true;
		else
			blockedFlag = false;
		if (blockedFlag) {
			return false;
		}

		tileIndex = toTileIndex(left, top + unit.hitHeight);
		lastCheckedTile = tileIndex;
		if (!isWalkable(tileIndex))
			blockedFlag = true;
		else
			blockedFlag = false;
		if (blockedFlag) {
			return false;
		}

		tileIndex = toTileIndex(left + unit.hitWidth / 2, top
				+ unit.hitHeight / 2);
		lastCheckedTile = tileIndex;
		if (!isWalkable(tileIndex))
			blockedFlag = true;
		else
			blockedFlag = false;
		if (blockedFlag) {

			return false;
		}

		result = true;
		// Units more than a tile away on either axis are skipped before the point tests.
		for (int i = 0; i < units.size(); i++) {
			Unit other = (Unit) units.elementAt(i);

			int tileDiffX = Math.abs(other.posX - unit.posX)
					/ tileWidth;
			int tileDiffY = Math.abs(other.posY - unit.posY)
					/ tileHeight;
			if (other.index != unit.index && tileDiffX < 2 && tileDiffY < 2) {
				if (other.containsHit(left, top)) {
					result = false;
				} else if (other.containsHit(left + unit.hitWidth, top)) {
					result = false;
				} else if (other.containsHit(left, top + unit.hitHeight)) {
					result = false;
				} else if (other.containsHit(left + unit.hitWidth, top + unit.hitHeight)) {
					result = false;
				} else if (other.containsHit(left + unit.hitWidth / 2, top + unit.hitHeight / 2)) {
					result = false;
				}
				if (result == false) {
					// 非玩家方单位碰到玩家
					if (unit.team != 1 && i == 0 && unit.alive
							&& unit.hp > 0 && gameState == 5) {
						// A monster that runs into the player (index 0) while no script is running
						// sets hitFlag and runs its own script.
						hitFlag = true;
						hitEnemyOwner = unit.index;
						if (playerStats.hp > 0) {
							runScript(mainPak, unit.scriptName);
						}
						gameState = 3;
					}
					// 玩家方单位碰到其他单位
					if (unit.team == 1) {
						// When the player touches a living unit while no script is running, that
						// unit turns to face the player's direction and its script runs.
						hitEnemyOwner = ((Unit) units.elementAt(i)).index;
						if (getEnemyByOwner(hitEnemyOwner) != null
								&& gameState == 5
								&& getEnemyByOwner(hitEnemyOwner).alive) {
							getEnemyByOwner(hitEnemyOwner).face(playerStats.direction);
							if (playerStats.hp > 0) {
								runScript(mainPak, getEnemyByOwner(hitEnemyOwner).scriptName);
							}
							gameState = 3;
						}
					}
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * settingsPanel must exist; it rewrites row 1 as the prefix plus the on or off label.
	 */
	public void updateSoundLabel() {
		String value = onOffLabels[0];
		if (soundEnabled == 0) {
			value = onOffLabels[1];
		}
		settingsPanel.labels[1] = settingsMenuItems[1] + value;
	}

	/**
	 * Turns when nextInt() % chance is 0, about one call in chance, choosing one of the four
	 * straight directions.
	 */
	public void randomTurn(Unit unit, int chance) {
		int turn = 0;
		if (random.nextInt() % chance == 0) {
			turn = Math.abs(random.nextInt() % 4) + 1;
		}
		switch (turn) {
		case 1:
			unit.setDirection(DOWN);
			break;
		case 2:
			unit.setDirection(LEFT);
			break;
		case 3:
			unit.setDirection(UP);
			break;
		case 4:
			unit.setDirection(RIGHT);
			break;
		default:
			break;
		}
	}

	public void advanceMonster(Unit unit) {
		// Only units that are both active and walking move one speed step and advance their
		// animation frame, which wraps at frameCount.
		if (unit.active && unit.walking) {
			switch (unit.direction) {
			case DOWN:
				unit.posY += unit.speed;
				break;
			case LEFT:
				unit.posX -= unit.speed;
				break;
			case UP:
				unit.posY -= unit.speed;
				break;
			case RIGHT:
				unit.posX += unit.speed;
				break;
			default:
				break;
			}
			if (++unit.frame >= unit.frameCount) {
				unit.frame = 0;
			}
		}
	}

	/**
	 * A tile is blocked when its layer-0 byte is 0 or any layer byte is negative. An index past
	 * the end of mapData is caught and also counts as blocked.
	 */
	public boolean isWalkable(int index) {
		try {
			if (mapData[index * 2 + 4] == 0) {
				return false;
			}
			for (int i = 0; i < layerCount; i++) {
				if (mapData[index * 2 + i + 4] < 0) {
					return false;
				}
			}
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * With 16-pixel tiles and 20 columns, pixel (40, 20) is in row 1, column 2, which is index 22.
	 */
	public int toTileIndex(int x, int y) {
		return y / tileHeight * mapCols + x / tileWidth;
	}

	/**
	 * True when the unit's box overlaps the visible area of the world.
	 */
	public boolean isOnScreen(Unit unit) {
		if (unit.posX + unit.width > Math.abs(mapOffsetX)
				&& unit.posY + unit.height > Math.abs(mapOffsetY)
				&& unit.posX < Math.abs(mapOffsetX) + screenWidth
				&& unit.posY < Math.abs(mapOffsetY) + screenHeight) {
			return true;
		}
		return false;
	}

	public boolean isTowardCenter(int direction) {
		// False when the player's centre is already on the near side of the screen middle for that
		// direction; then the sprite moves instead of the map.
		boolean result = true;
		int x = playerStats.screenX + playerStats.width / 2;
		int y = playerStats.screenY + playerStats.height / 2;
		int midX = screenWidth / 2;
		int midY = screenHeight / 2;
		if (direction == LEFT) {
			if (x < midX) {
				result = false;
			}
		} else if (direction == RIGHT) {
			if (x > midX) {
				result = false;
			}
		} else if (direction == UP) {
			if (y < midY) {
				result = false;
			}
		} else if (direction == DOWN) {
			if (y > midY) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * Returns null when no unit has that index, because elementAt(-1) throws and the exception is
	 * caught.
	 */
	public Unit getEnemyByOwner(int owner) {
		try {
			int index = findEnemyIndex(owner);
			return (Unit) units.elementAt(index);
		} catch (Exception ex) {
			return null;
		}
	}

	public int findEnemyIndex(int owner) {
		for (int i = 0; i < units.size(); i++) {
			if (((Unit) units.elementAt(i)).index == owner) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns false when the view is already at that map edge. The LEFT test reduces to mapOffsetX
	 * > screenWidth - mapWidth, so a 320-pixel map on the 176-pixel screen stops at -144. Diagonal
	 * moves halve the vertical step.
	 */
	public boolean scrollMap(int direction, int step) {
		int stepY = step;
		if (playerStats.moveDir > 4) {
			stepY = step / 2;
		}
		switch (direction) {
		case DOWN:
			if (mapOffsetY < 0) {
				mapOffsetY += stepY;
				return true;
			}
			return false;
		case LEFT:
			if (mapOffsetX - step > (screenWidth - mapCols * tileWidth)
					- step) {
				mapOffsetX -= step;
				return true;
			}
			return false;
		case UP:
			if (mapOffsetY - stepY > (screenHeight - mapRows * tileHeight)
					- stepY) {
				mapOffsetY -= stepY;
				return true;
			}
			return false;
		case RIGHT:
			if (mapOffsetX < 0) {
				mapOffsetX += step;
				return true;
			}
			return false;
		default:
			return true;
		}
	}

	/**
	 * Scrolls the map while the player is heading toward the screen centre and the map can still
	 * scroll; otherwise the player sprite moves within the screen.
	 */
	private void moveView(int direction) {
		if (isTowardCenter(direction)) {
			if (scrollMap(direction, playerStats.speed)) {
				playerStats.step(direction);
			} else {
				playerStats.move(direction, 0, 0, screenWidth, screenHeight);
			}
		} else {
			playerStats.move(direction, 0, 0, screenWidth, screenHeight);
		}
	}

	// 把玩家移动到指定图块位置
	public void revealArea(int tileX, int tileY) {
		// Puts the view back at the origin, then replays whole-tile steps, tileX with LEFT and
		// tileY with UP, through moveView. Scrolling and sprite position then end as they would
		// after walking. gameState 4 keeps scripts paused meanwhile.
		gameState = 4;
		mapOffsetY = 0;
		mapOffsetX = 0;
		playerStats.reset();
		playerStats.moveDir = DOWN;
		int step = playerStats.speed;
		playerStats.speed = tileWidth;
		for (int i = 0; i < tileX * tileWidth; i += playerStats.speed) {
			moveView(LEFT);
		}
		playerStats.speed = tileHeight;
		for (int i = 0; i < tileY * tileHeight; i += playerStats.speed) {
			moveView(UP);
		}
		playerStats.speed = step;
		gameState = 3;
	}

	public void showMessage(String text, int millis, boolean scrollable) {

		sceneDuration = millis;

		// Wraps 40 pixels narrower than the screen and shows at most 7 rows. gameState 4 pauses
		// the script until endTransition sets it back to 3.
		messageLines = wrapText(text, screenWidth - 40);
		int displayRows = messageLines.length;
		if (displayRows >= 8) {
			displayRows = 7;
		}
		messageBox = new GridMenu(null, messageLines, 8, (screenHeight - (messageLines.length * 17)) / 2,
				displayRows, 1, screenWidth - 26);
		messageBox.enabled = false;
		messageBox.scrollable = scrollable;
		messageBox.setVisible(true);
		messageBox.centerVertically();

		returnSceneState = sceneState;
		sceneState = STATE_MESSAGE;
		gameState = 4;
	}

	/**
	 * Drops the map and its images and reloads the title resources, which brings back the title
	 * scene.
	 */
	public void resetGame() {
		effects.removeAllElements();
		lastMapName = " ";
		mapFileName = null;
		tileImages = null;
		cellNames = null;
		clearCaches();
		mapData = null;
		settingsPanel = null;
		System.gc();
		loadResources();
	}

	public void spawnMonsters(int monsterCode, int count) {
		// Each monster goes on a random tile in rows 1 to mapRows - 3 where that tile and the one
		// below are open, walkable and free of units. The search loops until it finds one, so the
		// map must have such a place.
		if (spawnCount + 1 < maxSpawns) {
			spawnedCodes[spawnCount] = monsterCode;
			spawnedCounts[spawnCount] = count;
			spawnCount++;
		}
		int tileX = 0, tileY = 0;
		boolean valid = false;
		for (int i = 0; i < count; i++) {
			while (!valid) {
				tileX = Math.abs(random.nextInt() % mapCols);
				tileY = Math.abs(random.nextInt() % (mapRows - 3)) + 1;
				if (getMapTile(tileX, tileY, 0) == emptyTileValue
						&& getMapTile(tileX, tileY + 1, 0) == emptyTileValue
						&& isWalkable(tileY * mapCols + tileX)
						&& isWalkable((tileY + 1) * mapCols + tileX)
						&& !isOccupied(tileX, tileY)) {
					valid = true;
				}
			}
			spawnEnemy(monsterCode, Math.abs(random.nextInt() % 4) + 1, tileX, tileY);
			valid = false;

		}
	}

	/**
	 * True when a unit's top-left tile is the given tile or the tile just below it.
	 */
	private boolean isOccupied(int tileX, int tileY) {
		for (int i = 0; i < units.size(); i++) {
			Unit unit = (Unit) units.elementAt(i);
			if (unit.posX / tileWidth == tileX && unit.posY / tileHeight == tileY) {
				return true;
			} else if (unit.posX / tileWidth == tileX
					&& unit.posY / tileHeight == tileY + 1) {
				return true;
			}
		}
		return false;
	}

	public Unit spawnEnemy(int monsterCode, int direction, int tileX, int tileY) {
		Unit unit;
		// unitCount gives each unit a new index, which getEnemyByOwner and removeEnemy use to find
		// it. A unit that overlaps the saved player position is moved down a tile, then up, right
		// and left in turn; the last position tried is kept.
		unitCount++;
		gameState = 4;

		unit = new Unit(monsterCode, unitCount);
		unit.setDirection(direction);
		unit.posX = tileX * tileWidth;
		unit.posY = tileY * tileHeight;

		// 与玩家重叠时换一个位置
		if (unit.team != 1) {
			if (unit.containsHit(savedPosX + playerStats.hitOffsetX,
					savedPosY + playerStats.hitOffsetY)
					|| unit.containsHit(savedPosX
							+ playerStats.hitOffsetX, savedPosY
							+ playerStats.hitOffsetY + playerStats.hitHeight)
					|| unit.containsHit(savedPosX
							+ playerStats.hitOffsetX + playerStats.hitWidth, savedPosY
							+ playerStats.hitOffsetY + playerStats.hitHeight)
					|| unit.containsHit(savedPosX
							+ playerStats.hitOffsetX + playerStats.hitWidth, savedPosY
							+ playerStats.hitOffsetY)) {
				unit.posY += tileHeight;
				if (canMoveTo(unit) == false) {
					unit.posY -= (tileHeight * 2);
				}
				if (canMoveTo(unit) == false) {
					unit.posX += tileWidth;
					unit.posY = playerStats.posY;
				}
				if (canMoveTo(unit) == false) {
					unit.posX -= (tileWidth * 2);
					unit.posY = playerStats.posY;
				}
			}
		}
		units.addElement(unit);
		gameState = 3;
		return unit;
	}

	public void removeEnemy(int code) {
		// The code must belong to a unit in the list, because removeElementAt(-1) throws.
		hitEnemyOwner = -1;
		units.removeElementAt(findEnemyIndex(code));
	}

	public void selectMode(int soft) {
		// Script command 'G': mode 0 opens the gold shop and mode 1 the message-paid shop. It does
		// this by feeding a placeholder game menu with selection 1 into onMenuAction, then adding
		// the shop panel.
		if (soft == 0) {
			playerMode = 0;
			dialogPanel = new GridMenu(null, null, 1, 1, 1, 1, 0);
			dialogPanel.selected = 1;
			inShop = true;
			onMenuAction(dialogPanel, 0, 1);
			sellPanel = buildMenuPanel(1);
		} else if (soft == 1) {
			playerMode = 1;
			dialogPanel = new GridMenu(null, null, 1, 1, 1, 1, 0);
			dialogPanel.selected = 1;
			inShop = true;
			onMenuAction(dialogPanel, 0, 1);

			sellPanel = buildMenuPanel(2);

		}

	}

	/**
	 * Puts the item in the first empty slot and returns that slot, or shows the full message and
	 * returns -1.
	 */
	public int addItemToBag(byte itemCode, boolean showLabel) {
		int emptySlot = -1;
		for (int bagIndex = 0; bagIndex < bagSlots.length; bagIndex++) {
			if (bagSlots[bagIndex] == -1) {
				emptySlot = bagIndex;
				break;
			}
		}
		if (emptySlot >= 0) {
			bagSlots[emptySlot] = itemCode;
			if (showLabel) {
				showMessage("得到:" + itemNames[itemCode], 1000,
						false);
			}
		} else {
			showMessage(bagFullMsg, 1000, false);
		}
		return emptySlot;
	}

	public void startScene(String hint) {
		// Locks input and blocks unit interaction until the script's 'I' command calls
		// finishScene; the hint shows during the first frames.
		hintText = hint;
		frameCounter = 0;
		sceneState = STATE_TRANSITION;
		inputLocked = true;
		waitingScript = true;
		sceneReady = false;
	}

	public void finishScene() {
		// After a load, puts back the saved position once the saved map script has run.
		if (saveExists) {
			saveExists = false;
			mapOffsetX = savedMapX;
			mapOffsetY = savedMapY;
			playerStats.posX = savedPosX;
			playerStats.posY = savedPosY;
			playerStats.screenX = savedScreenX;
			playerStats.screenY = savedScreenY;
			playerStats.direction = savedDirection;
		}
		// Moves the save-point phase forward, and at phase 3 moves the player to the saved tile.
		// It clamps negative HP to 0, saves, and reopens input.
		if (scriptPhase == 0
				&& currentScript.compareTo(resumeScriptName) == 0) {
			setSavePoint();
		}
		if (scriptPhase == 1) {
			scriptPhase = 2;
		}
		if (scriptPhase == 2 && currentScript.compareTo("/1.s") == 0) {
			spawnEnemy(4, 1, 19, 8).active = false;
		}
		if (scriptPhase == 3) {
			revealArea(savedTileX, savedTileY);
			scriptPhase = -1;
			savedTileX = -1;
			savedTileY = -1;

		}
		if (playerStats.hp < 0) {
			playerStats.hp = 0;
		}
		saveGame();
		sceneState = STATE_PLAY;
		sceneReady = true;
		inputLocked = false;
	}

	public void loadScript() {
		// Runs /var.s to completion within this call, so all variables exist before a save is read
		// back into them by position.
		variables = new Vector();

		scriptLines = new Vector();

		runScript(mainPak, "/var.s");
		gameState = 3;
		while (gameState != 5) {
			stepScript();
		}
	}

	private void queueScriptLine(String line) {
		scriptLines.addElement(line);
	}

	// 读取脚本文件并按行拆分
	private boolean runScript(MapData resourceManage, String resourceName) {
		if (resourceName == null) {
			return false;
		}

		if (resourceManage.findEntry(resourceName) < 0) {
			resourceManage = secondaryPak;
		}
		gameState = 4;
		scriptName = resourceName;

		String text = resourceManage.readText(resourceName) + '\r';
		int line = 0;
		scriptLineIndex = 0;
		scriptLines.removeAllElements();
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '\r') {
				String command = text.substring(line, i).trim();
				line = i;
				if (command.trim().length() > 0) {
					scriptLines.addElement(command);
				}
			}
		}
		System.gc();
		gameState = 3;
		return true;
	}

	private void playScriptFile(String scriptName) {
		savedName = currentMapName;
		gameState = 5;
		runScript(mainPak, scriptName);
		scriptLineIndex = -1;
	}

	public final boolean executeScriptCommand(String command) {
		// 标签，忽略
		if (command.charAt(command.length() - 1) == ':') {
			return true;
		}
		StageVar var = new StageVar();
		switch (command.charAt(0)) {

		case 'd':
			spawnMonsters(getIntArg(command, 1), getIntArg(command, 2));
			break;

		case 'M':
			switchMap(getArg(command, 1));
			break;

		case 'G':
			selectMode(getIntArg(command, 1));
			break;

		case '0':
			revealArea(getIntArg(command, 1), getIntArg(command, 2));
			break;

		// Ends the script: the next stepScript finds no more lines and sets gameState 5.
		case ';':
			gameState = 5;
			scriptLineIndex = scriptLines.size();
			break;

		case '8':
			((StageVar) variables.elementAt(findVarIndex(getArg(command, 1)))).value = getIntArg(command, 2);
			break;
		case 'C':
			getEnemyByOwner(getIntArg(command, 1)).active = getBoolArg(command, 2);

			break;
		case '6':
			playScriptFile(getArg(command, 1));
			break;
		case 'f':
			waitingScript = false;
			break;
		case '>':
			playerStats.setDirection(directionFromName(getArg(command, 1)
					.toLowerCase()));
			break;
		case '7':
			String varName = getArg(command, 1);
			int value = getIntArg(command, 2);
			var.name = varName;
			var.value = value;
			variables.addElement(var);
			break;

		case '9':
			// 条件不成立时跳到标签 a
			if (evalCondition(getArg(command, 1)) == false) {
				// On a false condition, skips forward to the line that is exactly "a".
				// stepScript's increment then resumes after it, so that line itself is not
				// executed.
				for (int lineIndex = scriptLineIndex; lineIndex < scriptLines.size()
						&& ((String) scriptLines.elementAt(lineIndex)).compareTo("a") != 0; lineIndex++) {
					scriptLineIndex++;
				}
			}
			break;

		case ']':
			levelUp();
			break;

		case '2':
			saveGame();
			showNewCharPrompt();
			break;

		case '3':
			loadMap(getArg(command, 1), getArg(command, 2));
			break;

		case '4':
			int duration = getIntArg(command, 2);
			if (duration <= 0) {
				duration = 1000;
			}
			showMessage(getArg(command, 1), duration, getBoolArg(command, 3));
			break;

		case '<':
			spawnEnemy(getIntArg(command, 1), directionFromName(getArg(
					command, 2).toLowerCase()), getIntArg(command, 3),
					getIntArg(command, 4));
			break;
		case 'g':
			// At phase 0 it replays /start.s. Otherwise it returns to the save point's map and
			// script and sets phase 3, so finishScene restores the saved tile.
			if (scriptPhase == 0) {
				playScriptFile("/start.s");
				scriptPhase = 1;
				break;
			}
			switchMap(resumeMapName);
			playScriptFile(resumeScriptName);
			scriptPhase = 3;
			break;

		case 'V':
			healHp(playerStats.maxHp);
			restoreMp(playerStats.maxMp);
			restoreStamina(playerStats.maxStamina);
			break;

		case 'I':
			finishScene();
			break;

		case 'h':
			// 购买关卡
			smsForm = new Form("短信购买关卡");
			// The form's commands are delivered to commandAction.
			smsForm.append("亲爱的玩家，您只有在购买关卡之后，才能继续游戏！点击继续则继续玩游戏；点击取消则退出游戏。短信发送成功收费0.5元。");
			commandNext = new Command("继续", Command.OK, 1);
			commandCancel = new Command("取消", Command.CANCEL, 1);
			smsForm.addCommand(commandNext);
			smsForm.addCommand(commandCancel);
			smsForm.setCommandListener(this);
			GameHolder.display.setCurrent(smsForm);
			break;

		case 'e':
			pendingJump = getArg(command, 1);
			break;

		case 'H':
			startScene(getArg(command, 1));
			break;

		default:
			System.out.println("CER");
			break;
		}
		return true;
	}

	private void setSavePoint() {
		// Records the current map and script as the resume point, and the tile above the player
		// unless a tile is already set. It sets phase 0 and places an inactive unit of type 4
		// there.
		resumeMapName = savedName;
		resumeScriptName = currentScript;
		if (savedTileX == -1) {
			savedTileX = playerStats.posX / tileWidth;
		}
		if (savedTileY == -1) {
			savedTileY = (playerStats.posY / tileHeight) - 1;
		}
		scriptPhase = 0;
		spawnEnemy(4, 1, savedTileX, savedTileY).active = false;
	}

	/**
	 * Only the first letter counts: l, r and u pick LEFT, RIGHT and UP, and anything else gives
	 * DOWN. An empty name throws.
	 */
	public int directionFromName(String name) {
		char firstChar = name.charAt(0);
		if (firstChar == 'l') {
			return LEFT;
		}
		if (firstChar == 'r') {
			return RIGHT;
		}
		if (firstChar == 'u') {
			return UP;
		}
		return DOWN;
	}

	public int reverseDirection(int direction) {
		switch (direction) {
		case UP:
			return DOWN;
		case DOWN:
			return UP;
		case RIGHT:
			return LEFT;
		case LEFT:
			return RIGHT;
		default:
			return DOWN;
		}
	}

	public final boolean evalCondition(String condition) {
		// Uses the first of <, =, > and ! found in that order, with ! meaning not equal, as in
		// "name!3". The left side is a variable name (missing names read as 0) and the right side
		// an integer.
		String[] operators = { "<", "=", ">", "!" };
		int operatorIndex = 0;
		int operatorPos = 0;
		for (int i = 0; i < operators.length; i++) {
			operatorPos = condition.indexOf(operators[i]);
			if (operatorPos >= 0) {
				operatorIndex = i;
				break;
			}
		}
		int leftValue = getVarValue(condition.substring(0, operatorPos));
		int rightValue = parseIntSafe(condition.substring(operatorPos + 1,
				condition.length()));
		if (operatorPos < 0) {
			return false;
		}
		switch (operatorIndex) {
		case 0:
			return leftValue < rightValue;
		case 1:
			return leftValue == rightValue;
		case 2:
			return leftValue > rightValue;
		case 3:
			return leftValue != rightValue;
		default:
			return true;
		}
	}

	/**
	 * Case-insensitive name match; returns -1 when the name is missing.
	 */
	public final int findVarIndex(String name) {
		for (int i = 0; i < variables.size(); i++) {
			if (((StageVar) variables.elementAt(i)).name.toLowerCase()
					.compareTo(name.toLowerCase()) == 0) {
				return i;
			}
		}
		return -1;
	}

	public final int getVarValue(String name) {
		for (int i = 0; i < variables.size(); i++) {
			StageVar var = (StageVar) variables.elementAt(i);
			if (var.name.toLowerCase().compareTo(name.toLowerCase()) == 0) {
				return var.value;
			}
		}
		return 0;
	}

	/**
	 * Drops the command character, trims, and returns the index-th comma field counting from 1.
	 * For "4Hello,2000,true", field 1 is "Hello" and field 2 is "2000". Fields themselves are not
	 * trimmed, and a missing field gives null.
	 */
	public final String getArg(String command, int index) {
		try {
			String remainder = command.substring(1, command.length()).trim();
			return substringBySeparator(remainder + ",", index, ",");

		} catch (Exception ex) {
			return null;
		}
	}

	public final boolean getBoolArg(String command, int index) {
		try {
			if (getArg(command, index).toLowerCase().compareTo("true") != 0) {
				return false;
			}
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * A missing or non-numeric argument gives 0.
	 */
	public final int getIntArg(String command, int index) {
		try {
			return parseIntSafe(getArg(command, index));
		} catch (Exception ex) {
			return 0;
		}
	}

	public final synchronized void stepScript() {
		// Runs one line per call and only while gameState is 3. Commands that show messages or
		// change scene set gameState to 4 and so hold the script. Once the lines run out,
		// gameState becomes 5 and the list is cleared.
		if (gameState == 3) {
			if (scriptLineIndex < scriptLines.size()) {
				executeScriptCommand((String) scriptLines.elementAt(scriptLineIndex));
				scriptLineIndex++;
			} else {
				gameState = 5;
				scriptLines.removeAllElements();
			}
		}
	}

	/**
	 * Draws a nine-slice frame from barParts: a gray fill, the top and bottom edges (1, 7) and the
	 * sides (3, 5) tiled under clips, then the corners (0, 2, 6, 8). barParts must already be
	 * loaded by loadResources.
	 */
	public static void drawFrame(Graphics graphics, int x, int y, int width,
			int height) {
		graphics.setColor(COLOR_GRAY);
		graphics.fillRect(x + 3, y + 3, width - 6, height - 6);
		graphics.setClip(x - 3, y, width - 4, height);
		for (int i = 0; i < width / (barParts[1].getWidth()) + 1; i++) {
			drawImageIfPresent(graphics, barParts[1],
					x + barParts[1].getWidth() * i + 4, y);
			drawImageIfPresent(graphics, barParts[7],
					x + barParts[1].getWidth() * i + 4,
					y + height - barParts[7].getHeight());
		}
		graphics.setClip(x, y + 3, width, height - 6);
		for (int i = 0; i < height / (barParts[3].getHeight()) + 1; i++) {
			drawImageIfPresent(graphics, barParts[3], x,
					y + barParts[3].getHeight() * i);
			drawImageIfPresent(graphics, barParts[5],
					x + width - barParts[5].getWidth(),
					y + barParts[5].getHeight() * i);
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		drawImageIfPresent(graphics, barParts[0], x, y);
		drawImageIfPresent(graphics, barParts[2], x + width
				- barParts[2].getWidth(), y);
		drawImageIfPresent(graphics, barParts[6], x, y + height
				- barParts[6].getHeight());
		drawImageIfPresent(graphics, barParts[8], x + width
				- barParts[8].getWidth(), y + height - barParts[8].getHeight());

	}

	/**
	 * For "x,y,z," and index 2 the start is 2 and the end is 3, giving "y". An index with no
	 * matching field gives null.
	 */
	public static String substringBySeparator(String source, int index,
			String separator) {
		int start = findSeparatorStart(source, index, separator);
		if (start == -1) {
			return null;
		}
		int end = findSeparatorEnd(source, index, separator);
		return source.substring(start, end);
	}

	/**
	 * Skips index - 1 separators and returns the position after the last one, or -1 when the
	 * string has too few.
	 */
	public static int findSeparatorStart(String source, int index,
			String separator) {
		if (index == 1) {
			return 0;
		}
		int position = 0;
		int count = 1;
		do {
			position = source.indexOf(separator, position);
			count++;
			if (position == -1) {
				return -1;
			}
			position += separator.length();
		} while (count != index);
		return position;
	}

	/**
	 * Returns the position of the index-th separator, or the string length when there are fewer.
	 */
	public static int findSeparatorEnd(String source, int index,
			String separator) {
		int position = 0, count = 0;
		while (true) {
			position = source.indexOf(separator, position);
			count++;
			if (position == -1) {
				return source.length();
			}
			if (count == index) {
				return position;
			}
			position += separator.length();
		}
	}

	/**
	 * Returns 0 for null or any text Integer.valueOf rejects.
	 */
	public static int parseIntSafe(String numberString) {
		try {
			return Integer.valueOf(numberString).intValue();
		} catch (Exception ex) {
			return 0;
		}
	}

	public boolean sendSms(String number, String message) {
		// Returns true only when the message was sent and the connection closed without error. It
		// returns false when the connection could not be opened.
		boolean sent = true;
		MessageConnection connection = null;
		try {
			String address = "sms://" + number;
			connection = (MessageConnection) Connector.open(address);
			TextMessage smsMessage = (TextMessage) connection
					.newMessage(MessageConnection.TEXT_MESSAGE);

			smsMessage.setAddress(address);
			smsMessage.setPayloadText(message);
			connection.send(smsMessage);
		} catch (Throwable ex) {
			sent = false;
		}
		if (connection != null) {

			try {
				connection.close();
			} catch (Exception ex) {
				return false;
			}

		} else {
			return false;
		}
		return sent;
	}

	public static String toUtf8(String gbToConvert)
			throws UnsupportedEncodingException {

		if (gbToConvert == null) {
			return null;
		}
		// Turns the string into bytes of the platform encoding and decodes those bytes as UTF-8.
		byte[] gbk = gbToConvert.getBytes();
		// 以UTF-8为编码创建字符串
		String gbUtf8 = new String(gbk, "UTF-8");
		gbk = null;
		return gbUtf8;

	}

	// 游戏结束
	public void showGameOver() {
		// The name field and the two commands are handled by commandAction through the
		// gameOverForm branch.
		gameOverForm = new Form("\u6e38\u620f\u7ed3\u675f");
		nameTextField = new TextField("\u8f93\u5165\u73a9\u5bb6\u540d\u5b57:",
				"", 10, TextField.ANY);
		gameOverForm.append(nameTextField);
		gameOverForm.append("点击排名将获得系统战绩评估并退出，资费1.0元；点击复活人物将在原地满血复活，资费1.0元。");
		commandNext = new Command("\u6392\u540d", Command.OK, 1);
		commandCancel = new Command("\u590d\u6d3b", Command.BACK, 1);
		gameOverForm.addCommand(commandNext);
		gameOverForm.addCommand(commandCancel);
		gameOverForm.setCommandListener(this);
		GameHolder.display.setCurrent(gameOverForm);
	}

	// 退出提示
	public void showQuitPrompt() {

		quitForm = new Form("是否退出游戏？");

		quitForm.append("点击排名则发送短信获得系统战绩评估并有机会获得神秘礼品，点击取消则直接退出游戏，短信发送成功收费1.0元。");
		commandNext = new Command("排名", Command.OK, 1);
		commandCancel = new Command("取消", Command.CANCEL, 1);
		quitForm.addCommand(commandNext);
		quitForm.addCommand(commandCancel);
		quitForm.setCommandListener(this);
		GameHolder.display.setCurrent(quitForm);

	}

	public void markStageBought() {
		// Rebuilds the progress string with character currentStage - 1 set to '1' and overwrites
		// record 1.
		StateStore db = new StateStore();

		db.open("Night_BIRD_K700_DB");
		int i = 0;
		String str = "";
		while (i < stageProgress.length()) {
			if (i == currentStage - 1) {
				str = str + "1";
			} else {
				str = str + stageProgress.charAt(i);
			}
			i++;
		}
		stageProgress = str;
		db.write(1, stageProgress);
		db.close();
	}

	// 提示进入下一关
	public void showNextStagePrompt() {
		// For a stage whose progress character is '0', it sets busy, which stops the frame loop
		// after the current pass, and shows the purchase form. The rest of loadMap still runs
		// before the loop stops.
		if (stageProgress.charAt(currentStage - 1) == '0') {
			busy = true;
			quitForm = null;
			smsForm = null;
			gameOverForm = null;
			nextStageForm = new Form("进入下一关！");
			nextStageForm
					.append("恭喜您,您现在已经轻松过关,您想进入下一关吗？点击确定发送短信进入下一关，点击取消则退出游戏。短信发送成功收费1.0元。");
			commandNext = new Command("确定", Command.OK, 1);
			commandCancel = new Command("取消", Command.BACK, 1);
			nextStageForm.addCommand(commandNext);
			nextStageForm.addCommand(commandCancel);
			nextStageForm.setCommandListener(this);
			GameHolder.display.setCurrent(nextStageForm);
		}
	}

	public void showNewCharPrompt() {
		// Commands are handled by the newCharForm branch of commandAction.
		newCharForm = new Form("新建角色");
		newCharForm.append("点击排名将获得战绩评估，资费1.0元；点击退出将退出游戏。");
		commandNext = new Command("排名", Command.OK, 1);
		commandCancel = new Command("退出", Command.EXIT, 1);
		newCharForm.addCommand(commandNext);
		newCharForm.addCommand(commandCancel);
		newCharForm.setCommandListener(this);
		GameHolder.display.setCurrent(newCharForm);
	}
}
