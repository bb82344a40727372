/*
 * Runs a tile-map role-playing game on a full-screen Nokia canvas, with one worker thread and the
 * system event thread sharing all state through fields. The thread started in the constructor
 * shows three splash images, then loops on gameState: it builds menu contents, loads map resources
 * on first entry to the map, moves the player from held-key flags, fires map events and drives
 * battle turns, sleeping about 100 ms per pass and requesting repaints. keyPressed and keyReleased
 * route keys by gameState into handlers that either set those flags or change menus, shop,
 * equipment, saves and dialogs directly, while paint draws whichever screen gameState and its
 * sub-state select. Map cells pack event, object and tile numbers into one int, and changed cells
 * are kept in mapCells so they survive map reloads and saves.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Fields are written both by the run thread and by the key callbacks; movement and battle input
 * pass from one to the other only through the key* flags, while menus, shop and dialogs are
 * changed directly inside the callbacks.
 */
public class GameCanvas extends FullCanvas implements Runnable {

    //----------------------------游戏状态值
    static final int TITLE = 0;            //游戏开始时候的标题菜单
    /**
     * TITLE and these are gameState values. gameState 6 is the in-battle item menu and has no
     * constant.
     */
    static final int MAPSHOP = 2;          //商店
    private static final int MAP = 3;      //游戏主界面
    static final int GAMEMENU = 4;         //游戏主菜单
    static final int BATTLE = 5;           //战斗界面
    static final int USE_HEAVY_WEAPON = 7; //使用重型武器
    //----------------------------主菜单状态值
    static final int GAMEHELP = 7;         //游戏说明
    static final int GAMEABOUT = 8;        //游戏关于
    static final int USE = 9;              //使用物品
    static final int MANAGE_ARMOR = 10;    //装备物品
    static final int DROP_ITEM = 11;       //扔掉物品
    //----------------------------展示
    private int screenWidth = 240;           //游戏屏幕宽度
    private int screenHeight = 320;          //高度
    private int centerX = screenWidth >> 1;  //中间横坐标
    private int centerY = screenHeight >> 1; //中间竖坐标
    private int lineSpacing = 24;            //帮助和关于文字的行距
    private int textY = 22;                  //游戏帮助和关于的Y坐标
    public static int indentWide = 20;       //游戏开场信息文本缩进值，单位像素
    public static int indentNarrow = 20;
    //----------------------------开屏动画
    private Thread thread;       //线程设定
    private Rings midlet;        //主程序接口
    /**
     * Starts at -1 so paint falls through to its default and draws nothing outside the splash
     * until run sets TITLE; the values used afterwards are TITLE, MAPSHOP, MAP, GAMEMENU, BATTLE,
     * 6 and USE_HEAVY_WEAPON.
     */
    private int gameState = -1;  //游戏状态
    private boolean running;     //主循环运行标志
    private int splashIndex;     //开屏图片的序号
    private boolean splashing;   //开屏显示标志
    /**
     * Third splash image; unlike logo0 and logo1 it is kept after the splash, because drawTitle
     * uses it as the title background.
     */
    private Image logo2;
    private int startIndex;      //标题菜单选项序号
    private int flashColor;      //标题箭头闪动颜色
    protected final Font fontNormal = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM); //正常字体
    protected final Font fontSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);  //描边文字字体
    private String[] titleItems = {"开 始", "帮 助", "关 于", "退 出"}; //标题菜单
    private Image logo0;         //游戏Logo开屏图
    private Image logo1;
    //----------------------------初始界面及地图
    private boolean mapLoaded;              //进入游戏地图信息是否载入完毕
    private int loadProgress;               //进入游戏地图载入进展
    /**
     * Created in loadTiles as the screen size plus 16 px each way, so an 8-pixel margin surrounds
     * the visible area and drawMap can shift the blit by 8 px during a step.
     */
    private Image mapBuffer;                //游戏地图and人物移动帧图片缓存
    private Graphics mapBufferGraphics;     //游戏地图图形内容
    private Image[] tileImages;             //地貌瓦片图
    private Image[] objImages;              //物体瓦片图
    private Image[] manImages;              //人物移动帧
    private int objCount;                   //物体图像数量
    private int tileCount;                  //瓦片图数量
    private int viewHeight;                 //地图显示区宽高，单位像素
    private int viewWidth;
    private Vector events;                  //游戏地图中事件陈列串，游戏开始后初始化一次。
    private String dialogText;              //窗口上显示文字内容串
    private int dialogType;                 //窗口类型
    private int mapMode;                    //0：尚未开始；1：游戏中；2：游戏结束
    private int nViewCols;                  //显示区横向单元个数
    private int nViewRows;                  //显示区纵向单元个数
    private int viewOffsetY;                //地图绘制的像素偏移
    private int playerRow;                  //角色纵向位置索引
    private int playerCol;                  //角色横向位置索引
    private int mapStartRow;                //显示区左上角的地图单元索引
    /**
     * Tile size is also written as 16 in the buffer border and the view size.
     */
    private int TILE_SIZE = 16;             //地图瓦片图片宽高，单位像素
    private int mapStartCol;
    private int viewOffsetX;
    private int mapDepth;                   //地图串的第四个参数
    private Image windowImage;              //游戏通用对话框边框
    //----------------------------地图
    private static int[][] mapData;         //地图串
    //----------------------------菜单
    private String[] menuItems;             //菜单项
    private int menuTop;                    //菜单顶部位置
    private int menuVisible;                //菜单显示项个数
    private int menuScroll;                 //菜单第一个显示项的序号
    private int menuItemHeight;             //菜单项高度
    private int menuCursor;                 //菜单光标位置值
    private int menuCount;                  //菜单项总数
    private Image arrowImage;               //菜单上下显示箭头图
    private boolean menuInitialized;        //菜单已被初始化标记
    private Vector mapCells;                //地图保存记录列表，记录地图变化
    //----------------------------角色属性
    private String playerName;
    private int hp;                         //生命值
    private int stamina;                    //体力值
    private int exp;                        //经验值
    private int tonics;                     //能量药剂数量，提高致命一击的几率
    private int money;                      //金钱数量
    private int strengthBonus;              //力量加成（每个+2）
    private int strengthBonus2;             //力量加成（每个+4）
    private int lifeBonus;                  //生命值加成
    private int bodyBonus;                  //体力值加成
    private int weaponId;                   //武器序号
    private int armorId;                    //防具序号
    private int specialId;                  //特殊道具序号
    private Vector heavyWeapons;            //游戏角色重型武器
    private int passCount;                  //通行证数量
    private Vector items;                   //游戏角色可携带道具
    /**
     * Written as field 19 of save record 1, read back by loadGame and reset to 0 by resetGame and
     * initGame; nothing else in the class reads it.
     */
    private int itemsDummy;
    private int itemCapacity;               //可携带道具数量
    private Vector mapCache;                //已读入的地图数据
    private int heavySlots;                 //可放置重型武器数量
    private int FARLEFT;                    //地图可移动横坐标左边界，到此后需要滚动地图
    private int FARRIGHT;                   //地图可移动横坐标右边界，到此后需要滚动地图
    private static int mapCols;             //地图横向单元个数
    /**
     * Half of nViewCols, set in loadMapData; while the view is centred, the player sits this many
     * columns to the right of mapStartCol.
     */
    private int viewHalfCols;
    private int FARTOP;                     //地图可移动纵坐标上边界，到此后需要滚动地图
    private int FARBOTTOM;                  //地图可移动纵坐标下边界，到此后需要滚动地图
    private static int mapRows;             //地图纵向单元个数
    private int viewHalfRows;
    private String mapName;                 //地图名称
    private String[] mapNames = {"MapS1", "MapT1", "MapT2", "MapT3", "MapP1", "MapW1", "MapW2", "MapN1", "MapN2", "MapD1",
            "MapD2", "MapD3", "MapD4"};
    /**
     * Shared scratch list filled by split and read through getToken and parseToken; being static,
     * each split call discards the previous result, so tokens must be read before the next split.
     */
    public static Vector tokens = new Vector(1); //分割后的字段
    private SaveData currentEvent;          //当前触发的事件
    /**
     * Saved when an enemy event fires so that accepting the fight dialog later can pass them to
     * startBattle; eventCol and eventRow may be overwritten by other cells before the answer
     * comes.
     */
    private int encounterEnemy;
    private int encounterMap;
    private int encounterCol;
    private int encounterRow;
    // 道具名称
    private String[] itemNames = {
        "",
        "急救包",
        "医疗包",
        "能量药剂",
        "弹药补给",
        "能源补给",
        "牛肉汉堡",
        "碳酸饮料",
        "北京烤鸭",
        "冰镇啤酒",
        "通行证"
    };
    /**
     * Parallel to itemNames by index; the shop buy list uses indices 1 to 5 only, and the zero
     * prices of 6 to 10 make getItemValue treat those as not for sale.
     */
    private int[] itemPrice = { //道具价格
        0,
        100,
        200,
        300,
        500,
        1000,
        0,
        0,
        0,
        0,
        0
    };
    // 武器名称
    private String[] weaponNames = {
        "",
        "匕首",
        "长刀",
        "大砍刀",
        "左轮手枪",
        "P90手枪",
        "沙鹰手枪",
        "散弹枪",
        "连发散弹枪",
        "MP5冲锋枪"
    };
    /**
     * Indexed like weaponNames; the shop sells indices 1 to 6, and the zero prices of 7 to 9 keep
     * those weapons out of the sell list.
     */
    private int[] weaponPrice = { //武器价格
        0,
        100,
        500,
        1000,
        2000,
        4000,
        8000,
        0,
        0,
        0
    };
    /**
     * Added to attackRating for the equipped weaponId; index 0 means no weapon and is skipped by
     * the weaponId > 0 test.
     */
    private int[] weaponAttack = { //武器攻击加成
        0,
        2,
        5,
        8,
        12,
        16,
        20,
        24,
        28,
        32
    };
    // 防具名称
    private String[] armorNames = {
        "",
        "布衣",
        "皮衣",
        "盾牌",
        "护目镜",
        "蚕丝衣",
        " 防弹头盔 ",
        "金缕衣",
        "防护面具",
        "防弹衣"
    };
    /**
     * Indexed like armorNames; the shop sells 1 to 6, and 7 to 9 cost 0, so they cannot be sold
     * back.
     */
    private int[] armorPrice = { //防具价格
        0,
        100,
        500,
        1000,
        2000,
        4000,
        8000,
        0,
        0,
        0
    };
    /**
     * Added to defensePower for the equipped armorId; index 0 means no armour and is skipped.
     */
    private int[] armorDefense = { //防具防御值
        0,
        2,
        5,
        8,
        12,
        16,
        20,
        24,
        28,
        32
    };
    // 特殊道具名称
    private String[] specialNames = {
        "",
        "子弹枪套",
        "防护背心",
        "尖头皮靴",
        "皮革手套",
        "火焰发射器"
    };
    // 重型武器名称
    private String[] heavyNames = {
        "",
        "AK-47步枪",
        "M4A1卡宾步枪",
        "烟雾弹",
        "手榴弹",
        "燃烧弹",
        "M249重型机枪",
        "M3霰弹枪",
        "机关枪",
        "喷火枪",
        "激光枪",
        "AWP狙击步枪",
        "火箭筒",
        "火箭筒"
    };
    /**
     * Indexed like heavyNames. The heavy-weapon shop maps menuCursor 1 to 8 straight to these
     * indices; 9 to 13 are the special-item entries reached through specialId + heavySlots and are
     * never sold.
     */
    private int[] heavyPrice = {
        0,
        600,
        1200,
        2400,
        4800,
        600,
        1200,
        2400,
        4800,
        0,
        0,
        0,
        0,
        0
    };
    private int[] heavyStamina = { //使用重型武器消耗的体力值
        0,
        3, 6, 9, 12,
        3, 6, 9, 12,
        12,
        12,
        12,
        12,
        12
    };
    /**
     * Added to attackPower when a heavy weapon is used; indices 9 to 13 belong to the special-item
     * entries, which raise battleBonus instead, so their values are not used by
     * handleHeavyWeaponKey.
     */
    private int[] heavyAttack = { //重型武器的攻击加成
        0,
        12, 24, 36, 48,
        12, 24, 36, 48,
        50, 60, 70, 80, 90
    };
    private int eventCol;           //触发事件的地图单元索引
    private int eventRow;
    //----------------------------按键状态
    private boolean keySoft;
    private boolean keyFire;
    private boolean keyUp;
    private boolean keyLeft;
    private boolean keyRight;
    private boolean keyDown;
    //----------------------------战斗
    private UnitStats[] enemies;
    private Image[] enemyImages;
    private Image playerFace;
    private Image battleBar;
    private int battleCursor;       //战斗控制指标位置（攻击/物品/特殊攻击/逃跑）
    private int hpBarWidth;         //生命条宽度
    private int battleTurn;         // 0 = player, 1 = enemy
    private String battleMessage;   // battle text
    private int battleDelay;        //战斗情节广播时间间隔
    private int battleBonus;        //战斗中使用重型武器得到的力量加成
    private UnitStats currentEnemy; //敌人
    /**
     * Which template, map and cell the current fight came from; resolveAttack rewrites that cell
     * when the enemy falls.
     */
    private int enemyIndex;
    private int enemyMapIndex;
    private int enemyCol;
    private int enemyRow;
    /**
     * Live enemy health, copied from the template in startBattle and clamped at 0 after each hit.
     */
    private int enemyHp;
    private int playerMaxHp;
    private int playerAttackValue;
    private int playerDefenseValue;
    //----------------------------随机数
    private static int rngMod = 139968;
    private static int rngMul = 3877;
    private static int rngAdd = 29573;
    private static long rngSeed = 42L;
    //----------------------------其他设定
    private boolean battleBusy = false;
    private int hintIndex;          //酒保提示序号
    private int moveState;          //人物移动帧状态index
    /**
     * Pixel offset added to the man sprite for the half-step frame: plus or minus 8 during a move,
     * 0 otherwise.
     */
    private int moveOffsetX;
    private int moveOffsetY;
    private int itemMenu;           //游戏主菜单状态值
    private int shopMenu;           //商店菜单状态值
    /**
     * One-shot flags set by the startMove methods and cleared by drawMap after one shifted blit of
     * mapBuffer.
     */
    private boolean moveUpAnim;
    private boolean moveDownAnim;
    private boolean moveRightAnim;
    private boolean moveLeftAnim;
    private int startMenu;          //标题菜单状态值

    /**
     * Loads the three splash images, marks the splash as active so paint shows it, and starts the
     * game thread; a missing image only prints a trace and leaves that field null.
     */
    public GameCanvas(Rings midlet) {
        this.midlet = midlet;
        try {
            logo0 = Image.createImage("/logo0.png");
            logo1 = Image.createImage("/logo1.png");
            logo2 = Image.createImage("/logo2.png");
        } catch (IOException ex) {
            System.out.println("MapCanvas 01");
            ex.printStackTrace();
        }
        splashing = true;
        startThread();
    }

    /**
     * Starts run on a new thread only once; a second call finds thread already set and does
     * nothing.
     */
    protected void startThread() {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * Lets the MIDlet release its resources, then tells the platform it has ended; a state-change
     * refusal is printed and ignored, so notifyDestroyed still runs.
     */
    protected void exitGame() {
        try {
            midlet.destroyApp(false);
        } catch (MIDletStateChangeException ex) {
            ex.printStackTrace();
        }
        midlet.notifyDestroyed();
    }

    protected void showNotify() {
    }

    /**
     * Dropping all held-key flags when the canvas is hidden keeps a key released while hidden from
     * staying pressed and moving the player or firing a battle action.
     */
    protected void hideNotify() {
        clearKeys();
    }

    //----------------------------绘图相关
    protected void paint(Graphics g) {
        if (splashing) {
            drawSplash(g);
            return;
        }
        switch (gameState) {
            case TITLE:
                // Each TITLE repaint raises flashColor by 0x101010 toward white; once it passes
                // 0xff0000 it restarts at 0x606060, so the << and >> markers pulse about every
                // eleven 100-ms frames.
                if (flashColor > 0xff0000) {   //闪烁效果
                    flashColor = 0x606060;
                } else {
                    flashColor += 0x101010;
                }
                drawTitle(g);    //标题菜单
                break;
            case MAPSHOP:
                switch (shopMenu) {
                    case 0:
                        drawWindowFrame(g);
                        drawScrollMenu(g);
                        g.setColor(0xff0000);
                        g.drawString("购物", centerX, 15, Graphics.TOP | Graphics.HCENTER);
                        drawButtons(g, "选择", "返回");
                        break;
                    case 1:
                        //购买物品
                        drawWindowFrame(g);
                        drawScrollMenu(g);
                        g.setColor(0xff0000);
                        g.drawString("购买物品：" + money, centerX, 15, Graphics.TOP | Graphics.HCENTER);
                        drawButtons(g, "选择", "返回");
                        break;
                    case 2:                  //卖出物品
                        drawWindowFrame(g);
                        drawScrollMenu(g);
                        g.setColor(0xff0000);
                        g.drawString("卖出物品", centerX, 15, Graphics.TOP | Graphics.HCENTER);
                        drawButtons(g, "选择", "返回");
                        break;
                    case 3:                  //购买重型武器
                        drawWindowFrame(g);
                        drawScrollMenu(g);
                        g.setColor(0xff0000);
                        g.drawString("购买重武器", centerX, 15, Graphics.TOP | Graphics.HCENTER);
                        drawButtons(g, "选择", "返回");
                        break;
                    default:
                        break;
                }
                break;
            case MAP:      //绘制游戏地图
                // While run is still loading resources, mapLoaded is false and only the progress
                // bar is drawn.
                if (!mapLoaded) {
                    drawLoading(g);
                    break;
                }
                drawMap(g);
                break;
            case GAMEMENU:
                //绘制游戏的主菜单
                switch (itemMenu) {
                    case 0:
                        drawWindowFrame(g);
                        drawScrollMenu(g);
                        g.setColor(0xff0000);
                        g.drawString("主菜单", centerX, 15, Graphics.TOP | Graphics.HCENTER);
                        drawButtons(g, "选择", "返回");
                        break;
                    case 1:
                        drawWindowFrame(g);
                        drawScrollMenu(g);
                        g.setColor(0xff0000);
                        g.drawString("游戏状态", centerX, 15, Graphics.TOP | Graphics.HCENTER);
                        drawButtons(g, "选择", "返回");
                        break;
                    case 2:
                        drawWindowFrame(g);
                        drawScrollMenu(g);
                        g.setColor(0xff0000);
                        g.drawString("系统状态", centerX, 15, Graphics.TOP | Graphics.HCENTER);
                        drawButtons(g, "选择", "返回");
                        break;
                    case GAMEHELP:
                        //游戏帮助
                        drawIntro(g);
                        break;
                    case GAMEABOUT:
                        //游戏关于
                        drawAbout(g);
                        break;
                    case USE:
                        drawWindowFrame(g);
                        drawScrollMenu(g);
                        g.setColor(0xff0000);
                        g.drawString("使用物品", centerX, 15, Graphics.TOP | Graphics.HCENTER);
                        drawButtons(g, "选择", "返回");
                        break;
                    case MANAGE_ARMOR:
                        drawWindowFrame(g);
                        drawScrollMenu(g);
                        g.setColor(0xff0000);
                        g.drawString("装备物品", centerX, 15, Graphics.TOP | Graphics.HCENTER);
                        drawButtons(g, "选择", "返回");
                        break;
                    case DROP_ITEM:
                        drawWindowFrame(g);
                        drawScrollMenu(g);
                        g.setColor(0xff0000);
                        g.drawString("扔掉物品", centerX, 15, Graphics.TOP | Graphics.HCENTER);
                        drawButtons(g, "选择", "返回");
                        break;
                    default:
                        break;
                }
                break;
            case BATTLE:
                drawBattle(g);        //绘制战斗画面
                break;
            // gameState 6 is the item menu opened from the battle screen.
            case 6:
                //战斗中使用道具
                drawWindowFrame(g);
                drawScrollMenu(g);
                g.setColor(0xff0000);
                g.drawString("物品", centerX, 15, Graphics.TOP | Graphics.HCENTER);
                drawButtons(g, "选择", "返回");
                break;
            case USE_HEAVY_WEAPON:
                //特殊攻击
                drawWindowFrame(g);
                drawScrollMenu(g);
                g.setColor(0xff0000);
                g.drawString("特殊攻击", centerX, 15, Graphics.TOP | Graphics.HCENTER);
                drawButtons(g, "选择", "返回");
                break;
            default:
                break;
        }
    }

    /**
     * Writes the soft-key labels in the bottom corners with a black outline; a null label is left
     * out.
     */
    private void drawButtons(Graphics g, String left, String right) {
        if (left != null) {
            drawOutlinedText(g, left, 1, screenHeight, Graphics.BOTTOM | Graphics.LEFT, 0x0, 0xffffff);
        }
        if (right != null) {
            drawOutlinedText(g, right, screenWidth - 1, screenHeight, Graphics.BOTTOM | Graphics.RIGHT, 0x0, 0xffffff);
        }
    }

    /**
     * Redraws the visible tiles and objects into mapBuffer, adds the player sprite, then copies
     * the buffer to the screen with an offset that depends on any pending scroll animation; the
     * game-over mode replaces all of this, and an open dialog is overlaid last.
     */
    private void drawMap(Graphics g) {
        if (mapMode == 1) {                                       //游戏当中，开始画地图
            try {
                // Each cell value packs three numbers: the tile in the last two decimal digits,
                // the object in the next two and the event id above them. For example 600205 draws
                // tile 5 with object 2 and carries event 60. Object 0 means nothing is drawn over
                // the tile.
                for (int x = 0; x < nViewCols; x++) {
                    for (int y = 0; y < nViewRows; y++) {
                        int value = mapData[x + mapStartCol][y + mapStartRow];   //游戏地图指定位置数值
                        int tile = value % 100;                                  //背景瓦片图
                        int obj = value % 10000 / 100;                           //物体图
                        mapBufferGraphics.drawImage(tileImages[tile], viewOffsetX + x * TILE_SIZE, viewOffsetY + y * TILE_SIZE, Graphics.LEFT | Graphics.TOP);
                        if (obj > 0) {
                            mapBufferGraphics.drawImage(objImages[obj], viewOffsetX + x * TILE_SIZE, viewOffsetY + y * TILE_SIZE, Graphics.LEFT | Graphics.TOP);
                        }
                    }
                }
                // The sprite is placed by the player's distance from mapStartCol and mapStartRow
                // in tiles, plus moveOffsetX and moveOffsetY for the half-step frame.
                mapBufferGraphics.drawImage(manImages[moveState], viewOffsetX + (playerCol - mapStartCol) * TILE_SIZE + moveOffsetX, viewOffsetY + (playerRow - mapStartRow) * TILE_SIZE + moveOffsetY, Graphics.LEFT | Graphics.TOP);
                // mapBuffer is 16 px larger than the screen, so the resting blit at (-8, -8) hides
                // an 8-pixel border; each pending move flag shifts the blit 8 px for one frame, so
                // the view slides half a tile before updateViewport moves it a whole tile.
                if (moveUpAnim) {
                    moveUpAnim = false;
                    g.drawImage(mapBuffer, -8, 0, Graphics.LEFT | Graphics.TOP);
                } else if (moveDownAnim) {
                    moveDownAnim = false;
                    g.drawImage(mapBuffer, -8, -16, Graphics.LEFT | Graphics.TOP);
                } else if (moveLeftAnim) {
                    moveLeftAnim = false;
                    g.drawImage(mapBuffer, 0, -8, Graphics.LEFT | Graphics.TOP);
                } else if (moveRightAnim) {
                    moveRightAnim = false;
                    g.drawImage(mapBuffer, -16, -8, Graphics.LEFT | Graphics.TOP);
                } else {
                    g.drawImage(mapBuffer, -8, -8, Graphics.LEFT | Graphics.TOP);
                }
            } catch (Exception ex) {
                System.out.println("MapCanvas 02");
                ex.printStackTrace();
            }
        } else if (mapMode == 2) {
            g.setColor(0x0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0xffff00);
            g.drawString("游戏结束", centerX, centerY, Graphics.TOP | Graphics.HCENTER);
            g.drawString("退出", screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
            return;
        }
        // dialogType 1 to 9 is raised by 100 on the first paint; handleGameKey accepts only 102 to
        // 109, so a question must have been drawn before the left soft key can answer it.
        if (dialogType > 0) {
            //窗口
            if (dialogType < 100) {
                dialogType += 100;
            }
            // Text is cut every 9 characters; a 20-character message gives 3 lines and a box 3
            // font heights plus 8 pixels tall.
            String text = dialogText;
            int length = text.length();
            int step = 9;
            int line = length / step + (length % step == 0 ? 0 : 1);
            int windowHeight = fontNormal.getHeight() * line + 8;
            g.setColor(0xffffff);
            g.fillRect(0, 0, viewWidth, windowHeight);
            g.setColor(0x0);
            g.drawRect(1, 1, viewWidth - 3, windowHeight - 3);
            for (int l = 0; l < length; l += step) {
                g.drawString(text.substring(l, (l + step > length ? length : (l + step))), 5,      //对话框显示文字
                        (l / step) * fontNormal.getHeight() + 5, Graphics.TOP | Graphics.LEFT);
            }
            // Only question dialogs (types 2 to 9 before the +100) get the yes and no labels;
            // plain messages of type 1 show none.
            if (dialogType == 102 || dialogType == 103 || dialogType == 104 || dialogType == 105 || dialogType == 106 || dialogType == 107 || dialogType == 108 || dialogType == 109) {
                drawButtons(g, "是", "否");
            }
        }
    }

    //绘制带滚动箭头的菜单
    private void drawScrollMenu(final Graphics g) {
        g.setColor(0xffffff);
        for (int i = 0; i < menuVisible; ++i) {
            // menuScroll and menuCursor count from 1, hence the -1 when indexing menuItems.
            g.drawString(menuItems[menuScroll + i - 1], centerX, menuTop + menuItemHeight * i, Graphics.TOP | Graphics.HCENTER);
        }
        int y = menuTop + menuItemHeight * (menuCursor - menuScroll);
        drawLeftArrow(g, 20, y + 10);                                                           //左边箭头
        drawRightArrow(g, screenWidth - 20, y + 10);                                            //右边箭头
        // The two 7 by 4 windows at the bottom centre show parts of arrowImage; the source offset
        // used in each depends on whether entries are hidden above (menuScroll > 1) or below
        // (menuScroll + menuVisible <= menuCount).
        if (menuScroll > 1 || menuScroll + menuVisible <= menuCount) {
            g.setClip(centerX - 3, screenHeight - 4 - 9, 7, 4);
            g.drawImage(arrowImage, centerX - 4, screenHeight - 4 - (menuScroll != 1 ? 13 : 9), Graphics.LEFT | Graphics.TOP);
            g.setClip(centerX - 3, screenHeight - 4 - 4, 7, 4);
            g.drawImage(arrowImage, centerX - 4, screenHeight - 4 - (menuScroll + menuVisible <= menuCount ? 13 : 17), Graphics.LEFT | Graphics.TOP);
        }
        // Restores the full-screen clip so later drawing is not confined to the last arrow window.
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws a solid triangle 5 px wide and 10 px tall with its vertical edge at x and its tip
     * pointing left; used at the right of the selected menu row.
     */
    private void drawRightArrow(final Graphics g, final int x, final int y) {
        g.setColor(0xff0000);
        g.drawLine(x, y, x, y + 9);
        g.drawLine(x - 1, y + 1, x - 1, y + 8);
        g.drawLine(x - 2, y + 2, x - 2, y + 7);
        g.drawLine(x - 3, y + 3, x - 3, y + 6);
        g.drawLine(x - 4, y + 4, x - 4, y + 5);
    }

    /**
     * Mirror of drawRightArrow: edge at x, tip pointing right; used at the left of the selected
     * row.
     */
    private void drawLeftArrow(final Graphics g, final int x, final int y) {
        g.setColor(0xff0000);
        g.drawLine(x, y, x, y + 9);
        g.drawLine(x + 1, y + 1, x + 1, y + 8);
        g.drawLine(x + 2, y + 2, x + 2, y + 7);
        g.drawLine(x + 3, y + 3, x + 3, y + 6);
        g.drawLine(x + 4, y + 4, x + 4, y + 5);
    }

    /**
     * Clears the screen to black and assembles a bordered window from window.png: 32 by 32 corner
     * pieces at (8,8), (200,8), (8,264) and (200,264), 16 by 4 strips along the top at y 8 and
     * bottom at y 292, and 4 by 16 strips down the left at x 8 and right at x 228.
     */
    private void drawWindowFrame(final Graphics g) {
        g.setColor(0x0);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(0, 0, screenWidth, screenHeight);
        drawClippedImage(g, 8, 8, windowImage, 0, 0, 32, 32);
        drawClippedImage(g, 40, 8, windowImage, 16, 0, 16, 4);
        drawClippedImage(g, 56, 8, windowImage, 16, 0, 16, 4);
        drawClippedImage(g, 72, 8, windowImage, 16, 0, 16, 4);
        drawClippedImage(g, 88, 8, windowImage, 16, 0, 16, 4);
        drawClippedImage(g, 104, 8, windowImage, 16, 0, 16, 4);
        drawClippedImage(g, 120, 8, windowImage, 16, 0, 16, 4);
        drawClippedImage(g, 136, 8, windowImage, 16, 0, 16, 4);
        drawClippedImage(g, 152, 8, windowImage, 16, 0, 16, 4);
        drawClippedImage(g, 168, 8, windowImage, 16, 0, 16, 4);
        drawClippedImage(g, 184, 8, windowImage, 16, 0, 16, 4);
        drawClippedImage(g, 200, 8, windowImage, 16, 0, 32, 32);
        drawClippedImage(g, 8, 40, windowImage, 0, 16, 4, 16);
        drawClippedImage(g, 8, 56, windowImage, 0, 16, 4, 16);
        drawClippedImage(g, 8, 72, windowImage, 0, 16, 4, 16);
        drawClippedImage(g, 8, 88, windowImage, 0, 16, 4, 16);
        drawClippedImage(g, 8, 104, windowImage, 0, 16, 4, 16);
        drawClippedImage(g, 8, 120, windowImage, 0, 16, 4, 16);
        drawClippedImage(g, 8, 136, windowImage, 0, 16, 4, 16);
        drawClippedImage(g, 8, 152, windowImage, 0, 16, 4, 16);
        drawClippedImage(g, 8, 168, windowImage, 0, 16, 4, 16);
        drawClippedImage(g, 8, 184, windowImage, 0, 16, 4, 16);
        drawClippedImage(g, 8, 200, windowImage, 0, 16, 4, 16);
        drawClippedImage(g, 8, 216, windowImage, 0, 16, 4, 16);
        drawClippedImage(g, 8, 232, windowImage, 0, 16, 4, 16);
        drawClippedImage(g, 8, 248, windowImage, 0, 16, 4, 16);
        drawClippedImage(g, 8, 264, windowImage, 0, 16, 32, 32);
        drawClippedImage(g, 228, 40, windowImage, 44, 16, 4, 16);
        drawClippedImage(g, 228, 56, windowImage, 44, 16, 4, 16);
        drawClippedImage(g, 228, 72, windowImage, 44, 16, 4, 16);
        drawClippedImage(g, 228, 88, windowImage, 44, 16, 4, 16);
        drawClippedImage(g, 228, 104, windowImage, 44, 16, 4, 16);
        drawClippedImage(g, 228, 120, windowImage, 44, 16, 4, 16);
        drawClippedImage(g, 228, 136, windowImage, 44, 16, 4, 16);
        drawClippedImage(g, 228, 152, windowImage, 44, 16, 4, 16);
        drawClippedImage(g, 228, 168, windowImage, 44, 16, 4, 16);
        drawClippedImage(g, 228, 184, windowImage, 44, 16, 4, 16);
        drawClippedImage(g, 228, 200, windowImage, 44, 16, 4, 16);
        drawClippedImage(g, 228, 216, windowImage, 44, 16, 4, 16);
        drawClippedImage(g, 228, 232, windowImage, 44, 16, 4, 16);
        drawClippedImage(g, 228, 248, windowImage, 44, 16, 4, 16);
        drawClippedImage(g, 40, 292, windowImage, 16, 44, 16, 4);
        drawClippedImage(g, 56, 292, windowImage, 16, 44, 16, 4);
        drawClippedImage(g, 72, 292, windowImage, 16, 44, 16, 4);
        drawClippedImage(g, 88, 292, windowImage, 16, 44, 16, 4);
        drawClippedImage(g, 104, 292, windowImage, 16, 44, 16, 4);
        drawClippedImage(g, 120, 292, windowImage, 16, 44, 16, 4);
        drawClippedImage(g, 136, 292, windowImage, 16, 44, 16, 4);
        drawClippedImage(g, 152, 292, windowImage, 16, 44, 16, 4);
        drawClippedImage(g, 168, 292, windowImage, 16, 44, 16, 4);
        drawClippedImage(g, 184, 292, windowImage, 16, 44, 16, 4);
        drawClippedImage(g, 200, 264, windowImage, 16, 16, 32, 32);
    }

    /**
     * Copies the w by h region starting at (sx, sy) of img to (x, y) by clipping to the
     * destination rectangle and drawing the whole image shifted by (-sx, -sy); the clip is reset
     * to the full screen afterwards so callers need not restore it.
     */
    private void drawClippedImage(final Graphics g, final int x, final int y, final Image img, final int sx, final int sy, final int w, final int h) {
        g.setClip(x, y, w, h);
        g.drawImage(img, x - sx, y - sy, 0);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * The red outline is 200 px wide on the 240-pixel screen and the blue fill is loadProgress
     * pixels wide, so the final value 135 set in run fills about two thirds of it.
     */
    private void drawLoading(final Graphics g) {
        int pw = 20;
        g.setColor(0x0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xff);
        g.drawString("加载中...", pw, centerY - 15, 0);
        g.setColor(0xff0000);
        g.drawRect(pw, centerY + 10, screenWidth - pw * 2, 10);
        g.setColor(0xff);
        g.fillRect(pw + 1, centerY + 10 + 1, loadProgress, 9);
    }

    /**
     * Shows one centred logo on white for splashIndex 0 to 2; run advances the index and drops
     * each logo after its turn.
     */
    private void drawSplash(final Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, screenWidth, screenHeight);                                                //白色背景
        if (splashIndex == 0) {
            g.drawImage(logo0, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
        } else if (splashIndex == 1) {
            g.drawImage(logo1, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
        } else if (splashIndex == 2) {
            g.drawImage(logo2, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
        } else {
            splashing = false;
        }
    }

    //带描边的文字
    private void drawOutlinedText(Graphics g, String str, int x, int y, int anchor, int borderColour, int fillColour) {
        g.setFont(fontSmall);
        g.setColor(borderColour);
        g.drawString(str, x - 1, y, anchor);
        g.drawString(str, x + 1, y, anchor);
        g.drawString(str, x, y - 1, anchor);
        g.drawString(str, x, y + 1, anchor);
        g.setColor(fillColour);
        g.drawString(str, x, y, anchor);
    }

    //绘制游戏标题画面
    private void drawTitle(Graphics g) {
        switch (startIndex) {
            case 0:
            case 1:
            case 2:
            case 3:
                switch (startMenu) {
                    case 0:
                        g.drawImage(logo2, 0, 0, 0);
                        drawOutlinedText(g, "<<", centerX - 40, screenHeight - fontSmall.getHeight(), Graphics.TOP | Graphics.HCENTER, flashColor, flashColor);
                        drawOutlinedText(g, ">>", centerX + 40, screenHeight - fontSmall.getHeight(), Graphics.TOP | Graphics.HCENTER, flashColor, flashColor);
                        drawOutlinedText(g, titleItems[startIndex], centerX, screenHeight - fontSmall.getHeight(), Graphics.TOP | Graphics.HCENTER, 0xfcfcfc, 0xff0000);
                        return;
                    case 1:
                        drawIntro(g);
                        return;
                    case 2:
                        drawAbout(g);
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Lays out alternating yellow headings and white values one lineSpacing apart from textY,
     * which the key handlers scroll in steps of lineSpacing.
     */
    private void drawAbout(Graphics g) {
        //关于画面
        g.setColor(0x0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setFont(fontNormal);
        int y = textY;
        g.setColor(0xffff00);
        g.drawString("游戏名称", centerX, y, Graphics.TOP | Graphics.HCENTER);
        y += lineSpacing;
        g.setColor(0xffffff);
        g.drawString("英雄本色", centerX, y, Graphics.TOP | Graphics.HCENTER);
        y += lineSpacing;
        g.setColor(0xffff00);
        g.drawString("游戏版本", centerX, y, Graphics.TOP | Graphics.HCENTER);
        y += lineSpacing;
        g.setColor(0xffffff);
        g.drawString("V1.0.0", centerX, y, Graphics.TOP | Graphics.HCENTER);
        y += lineSpacing;
        g.setColor(0xffff00);
        g.drawString("服务提供商", centerX, y, Graphics.TOP | Graphics.HCENTER);
        y += lineSpacing;
        g.setColor(0xffffff);
        g.drawString("示例公司", centerX, y, Graphics.TOP | Graphics.HCENTER);
        y += lineSpacing;
        g.setColor(0xffff00);
        g.drawString("客服电话", centerX, y, Graphics.TOP | Graphics.HCENTER);
        y += lineSpacing;
        g.setColor(0xffffff);
        g.drawString("000-00000000", centerX, y, Graphics.TOP | Graphics.HCENTER);
        y += lineSpacing;
        g.setColor(0xffff00);
        g.drawString("客服EMAIL", centerX, y, Graphics.TOP | Graphics.HCENTER);
        y += lineSpacing;
        g.setColor(0xffffff);
        g.drawString("service@support.example", centerX, y, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Starts at textY so the up and down keys can scroll the text; the indentWide terms move
     * centred lines sideways, 20 px right for a paragraph's first line, 10 px right for its last,
     * and 20 px left for the final line.
     */
    private void drawIntro(Graphics g) {
        //游戏介绍说明
        g.setColor(0x0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setFont(fontNormal);
        int y = textY;
        g.setColor(0xffff00);
        g.drawString("游戏介绍", centerX, y, Graphics.TOP | Graphics.HCENTER);
        y += lineSpacing;
        g.setColor(0xffffff);
        g.drawString("单枪匹马与黑帮", centerX + ((indentWide >> 1) * 2), y, Graphics.TOP | Graphics.HCENTER);
        y += lineSpacing;
        g.drawString("势力斗争，不是为了", centerX, y, Graphics.TOP | Graphics.HCENTER);
        y += lineSpacing;
        g.drawString("证明我比别人强，只", centerX, y, Graphics.TOP | Graphics.HCENTER);
        y += lineSpacing;
        g.drawString("是要证明我失去的东", centerX, y, Graphics.TOP | Graphics.HCENTER);
        y += lineSpacing;
        g.drawString("西，我一定要夺回来。", centerX + (indentWide >> 1), y, Graphics.TOP | Graphics.HCENTER);     //半个缩进
        y += lineSpacing;
        g.drawString("游戏中玩家扮演一名", centerX, y, Graphics.TOP | Graphics.HCENTER);
        y += lineSpacing;
        g.drawString("已经金盆洗手多年的", centerX, y, Graphics.TOP | Graphics.HCENTER);
        y += lineSpacing;
        g.drawString("黑帮老大，却遭到以", centerX, y, Graphics.TOP | Graphics.HCENTER);
        y += lineSpacing;
        g.drawString("前的手下暗算，杀害", centerX, y, Graphics.TOP | Graphics.HCENTER);
        y += lineSpacing;
        g.drawString("了全家，掠走了自己", centerX, y, Graphics.TOP | Graphics.HCENTER);
        y += lineSpacing;
        g.drawString("的老婆。一段血雨腥", centerX, y, Graphics.TOP | Graphics.HCENTER);
        y += lineSpacing;
        g.drawString("风江湖恶斗就此展开。", centerX + (indentWide >> 1), y, Graphics.TOP | Graphics.HCENTER);
        y += lineSpacing + lineSpacing;                                      //空一行，带个标题
        g.setColor(0xffff00);
        g.drawString("游戏操控", centerX, y, Graphics.TOP | Graphics.HCENTER);
        y += lineSpacing;
        g.setColor(0xffffff);
        g.drawString("方向键为行走和", centerX + ((indentWide >> 1) * 2), y, Graphics.TOP | Graphics.HCENTER);
        y += lineSpacing;
        g.drawString("移动选项，左软键和", centerX, y, Graphics.TOP | Graphics.HCENTER);
        y += lineSpacing;
        g.drawString("OK键为确定，右软键", centerX, y, Graphics.TOP | Graphics.HCENTER);
        y += lineSpacing;
        g.drawString("为返回主菜单。", centerX - ((indentWide >> 1) * 2), y, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Game loop on the worker thread; after the splash it repeats while running is true, doing the
     * per-state work kept out of the key callbacks: building menus, loading the map, moving the
     * player, firing map events and advancing battle turns.
     */
    public void run() {                                                                            //主循环
        // Shows logo0 for 2 s, logo1 for 2 s and logo2 for 1 s, dropping the first two references
        // after use so their memory can be reclaimed.
        if (splashing) {
            sleepMs(2000);
            splashIndex++;
            logo0 = null;
            System.gc();
            repaint();
            sleepMs(2000);
            splashIndex++;
            logo1 = null;
            System.gc();
            repaint();
            sleepMs(1000);
            splashIndex++;
            splashing = false;
        }
        gameState = TITLE;
        running = true;
        while (running) {
            switch (gameState) {
                case TITLE:                     //游戏启动标题画面
                    sleepMs(100);
                    repaint();
                    break;
                case MAPSHOP:
                    switch (shopMenu) {
                        case 0: // 购物
                            // Each menu is built once per entry: the handlers clear
                            // menuInitialized when they switch screens, and this block sets it
                            // again so later passes only repaint.
                            if (!menuInitialized) {
                                // Layout shared by every menu below: entries are one font height
                                // apart, menuVisible is how many fit between 30-pixel top and
                                // bottom margins, capped at the entry count, and menuTop moves
                                // down by half the spare height. With a 20-pixel font and 3
                                // entries, menuVisible is min(260 / 20, 3) = 3 and dy is (320 - 30
                                // - 20 - 60) / 2 = 105, so menuTop becomes 135.
                                final int padding = fontNormal.getHeight();
                                menuItemHeight = fontNormal.getHeight();
                                menuItems = new String[]{"购买物品", "卖出物品", "购买重武器"};
                                menuTop = 30;
                                menuCount = menuItems.length;
                                menuScroll = 1;
                                menuVisible = Math.min((screenHeight - menuTop - 30) / menuItemHeight, menuCount);
                                final int dy = ((screenHeight - menuTop - padding - menuVisible * menuItemHeight) >> 1);
                                if (dy > 0) {
                                    menuTop += dy;
                                }
                                menuInitialized = true;
                                menuCursor = 1;
                            }
                            break;
                        case 1: // 购买物品
                            if (!menuInitialized) {
                                // menuInitialized is set first so a full inventory raises the
                                // alert once; setting it back to false lets the top shop menu
                                // rebuild on the next pass.
                                menuInitialized = true;
                                if (items.size() >= itemCapacity) { //物品已满
                                    showAlert(this, "购买物品", "物品已满。");
                                    shopMenu = 0;
                                    menuInitialized = false;
                                    break;
                                }
                                final int padding = fontNormal.getHeight();
                                menuItemHeight = fontNormal.getHeight();
                                // The array has 18 slots but only 17 are filled (5 items, 6
                                // weapons, 6 armours); menuCount is length - 1 so the empty last
                                // slot is never shown or selected. handleShopKey turns the cursor
                                // back into an item code using these same ranges.
                                final String[] menuItems = new String[18];
                                int menuItemIndex = 0;
                                for (int i = 1; i <= 5; ++i) {
                                    menuItems[menuItemIndex++] = itemNames[i] + "-" + itemPrice[i];
                                }
                                for (int i = 1; i <= 6; ++i) {
                                    menuItems[menuItemIndex++] = weaponNames[i] + "-" + weaponPrice[i];
                                }
                                for (int i = 1; i <= 6; ++i) {
                                    menuItems[menuItemIndex++] = armorNames[i] + "-" + armorPrice[i];
                                }
                                this.menuItems = menuItems;
                                menuTop = 30;
                                menuCount = this.menuItems.length - 1;
                                menuScroll = 1;
                                menuVisible = Math.min((screenHeight - menuTop - 30) / menuItemHeight, menuCount);
                                final int dy = ((screenHeight - menuTop - padding - menuVisible * menuItemHeight) >> 1);
                                if (dy > 0) {
                                    menuTop += dy;
                                }
                                menuCursor = 1;
                            }
                            break;
                        case 2: // 卖出物品
                            if (!menuInitialized) {
                                // Two passes over items: the first counts entries with a resale
                                // value so the array can be sized, the second fills it in the same
                                // order. Prices shown are half of getItemValue, and handleShopKey
                                // reads that number back from the text after the '-'.
                                int menuItemCount = 0;
                                for (int i = 0; i < items.size(); ++i) {
                                    final int value = ((Integer) items.elementAt(i)).intValue();
                                    if (getItemValue(value / 100, value % 100) > 0) {
                                        ++menuItemCount;
                                    }
                                }
                                if (menuItemCount == 0) { //没有东西可以出售
                                    showAlert(this, "出售物品", "没有东西可以出售");
                                    shopMenu = 0;
                                    menuInitialized = false;
                                } else {
                                    // One slot more than needed; menuCount is set to length - 1,
                                    // so the spare slot stays out of view.
                                    final String[] menuItems = new String[menuItemCount + 1];
                                    int menuItemIndex = 0;
                                    for (int i = 0; i < items.size(); ++i) {
                                        final int value = ((Integer) items.elementAt(i)).intValue();
                                        final int itemId = value / 100;
                                        final int itemIndex = value % 100;
                                        if (getItemValue(itemId, itemIndex) > 0) {
                                            menuItems[menuItemIndex++] = getItemName(itemId, itemIndex) + "-" + getItemValue(itemId, itemIndex) / 2;
                                        }
                                    }
                                    final int padding = fontNormal.getHeight();
                                    menuItemHeight = fontNormal.getHeight();
                                    this.menuItems = menuItems;
                                    menuTop = 30;
                                    menuCount = this.menuItems.length - 1;
                                    menuScroll = 1;
                                    menuVisible = Math.min((screenHeight - menuTop - 30) / menuItemHeight, menuCount);
                                    final int dy = ((screenHeight - menuTop - padding - menuVisible * menuItemHeight) >> 1);
                                    if (dy > 0) {
                                        menuTop += dy;
                                    }
                                    menuInitialized = true;
                                    menuCursor = 1;
                                }
                            }
                            break;
                        case 3: //购买重型武器
                            if (!menuInitialized) {
                                final int padding = fontNormal.getHeight();
                                menuItemHeight = fontNormal.getHeight();
                                // Lists heavy weapons 1 to 8 in index order, so menuCursor equals
                                // the heavyNames index that handleShopKey buys; the ninth slot
                                // stays empty and is excluded by menuCount.
                                final String[] menuItems = new String[9];
                                int menuItemIndex = 0;
                                for (int i = 1; i <= 8; ++i) {
                                    menuItems[menuItemIndex++] = heavyNames[i] + "-" + heavyPrice[i];
                                }
                                this.menuItems = menuItems;
                                menuTop = 30;
                                menuCount = this.menuItems.length - 1;
                                menuScroll = 1;
                                menuVisible = Math.min((screenHeight - menuTop - 30) / menuItemHeight, menuCount);
                                final int dy = ((screenHeight - menuTop - padding - menuVisible * menuItemHeight) >> 1);
                                if (dy > 0) {
                                    menuTop += dy;
                                }
                                menuInitialized = true;
                                menuCursor = 1;
                            }
                            break;
                        default:
                            break;
                    }
                    sleepMs(100);
                    repaint();
                    break;
                case MAP:
                    // Resources load in a fixed order: initGame creates the vectors, enemy table
                    // and arrays the later steps fill, loadMonaImages writes into the enemyImages
                    // array initGame made, and initEvents must run before resetGame because
                    // resetGame looks up event 0 to place the player on the start map. Each step
                    // updates the progress bar before the next.
                    if (!mapLoaded) {                    //地图信息没有读入的话先载入
                        loadProgress = 0;
                        repaint();
                        initGame();
                        loadProgress = 20;
                        repaint();
                        loadObjImages();
                        loadProgress = 40;
                        repaint();
                        loadTiles();
                        loadProgress = 60;
                        repaint();
                        loadMonaImages();
                        loadProgress = 80;
                        repaint();
                        loadManImages();
                        loadProgress = 100;
                        repaint();
                        initEvents();
                        loadProgress = 120;
                        repaint();
                        loadProgress = 135;
                        repaint();
                        resetGame();
                        mapMode = 1;
                        mapLoaded = true;
                        // The pass ends here without sleeping; movement and events start on the
                        // next pass, once mapLoaded is true.
                        break;
                    }
                    sleepMs(100);
                    // Cleared every pass so an event fires only on the pass where canMoveTo found
                    // one; canMoveTo records the event of the cell the player tries to enter even
                    // when that cell blocks the move, which is how walking into a sign, door or
                    // enemy triggers it.
                    currentEvent = null;
                    // Movement uses frame pairs: 0/1 up, 2/3 down, 4/5 left, 6/7 right, the first
                    // of each pair standing and the second stepping. A press in a new direction
                    // only turns the player to its standing frame; a later pass with the key still
                    // held moves one tile, drawing the stepping frame 8 px ahead for 100 ms before
                    // the position, frame and viewport are committed.
                    if (keyUp) {           //上移
                        if (moveState != 0 && moveState != 1) {
                            moveState = 0;
                            moveOffsetX = 0;
                            moveOffsetY = 0;
                        } else if (playerRow > 0 && canMoveTo(playerCol, playerRow - 1) && moveState == 0) {
                            moveState = 1;
                            moveOffsetY = -8;
                            startMoveUp();
                            repaint();
                            sleepMs(100);
                            moveOffsetX = 0;
                            moveOffsetY = 0;
                            moveState = 0;
                            playerRow--;
                            updateViewport();
                        }
                    } else if (keyDown) {  //下移
                        if (moveState != 2 && moveState != 3) {
                            moveState = 2;
                            moveOffsetX = 0;
                            moveOffsetY = 0;
                        } else if (playerRow < mapRows - 1 && canMoveTo(playerCol, playerRow + 1) && moveState == 2) {
                            moveState = 3;
                            moveOffsetY = 8;
                            startMoveDown();
                            repaint();
                            sleepMs(100);
                            moveState = 2;
                            moveOffsetX = 0;
                            moveOffsetY = 0;
                            playerRow++;
                            updateViewport();
                        }
                    } else if (keyLeft) {  //左移
                        if (moveState != 4 && moveState != 5) {
                            moveState = 4;
                            moveOffsetX = 0;
                            moveOffsetY = 0;
                        } else if (playerCol > 0 && canMoveTo(playerCol - 1, playerRow) && moveState == 4) {
                            moveState = 5;
                            moveOffsetX = -8;
                            startMoveLeft();
                            repaint();
                            sleepMs(100);
                            moveOffsetX = 0;
                            moveOffsetY = 0;
                            moveState = 4;
                            playerCol--;
                            updateViewport();
                        }
                    } else if (keyRight) { //右移
                        if (moveState != 6 && moveState != 7) {
                            moveState = 6;
                            moveOffsetX = 0;
                            moveOffsetY = 0;
                        } else if (playerCol < mapCols - 1 && canMoveTo(playerCol + 1, playerRow) && moveState == 6) {
                            moveState = 7;
                            moveOffsetX = 8;
                            startMoveRight();
                            repaint();
                            sleepMs(100);
                            moveOffsetX = 0;
                            moveOffsetY = 0;
                            moveState = 6;
                            playerCol++;
                            updateViewport();
                        }
                    }
                    // currentEvent.type selects the action and currentEvent.parameter supplies
                    // its parameter text.
                    if (currentEvent != null) {                                // 事件处理
                        switch (currentEvent.type) {
                            // The parameter has the form map,col,row,depth, as in the type-0
                            // entries of initEvents, and loadMap applies it.
                            case 0: // 切换地图
                                loadMap(currentEvent.parameter);
                                break;
                            case 1: // 显示对话框
                                dialogType = 1;
                                // Sign text is the first '&'-separated field of the event
                                // parameter; with no '&' it is the whole parameter.
                                dialogText = getField(currentEvent.parameter, 1, '&');
                                break;
                            case 2: { // 增加金钱
                                // value % 10000 drops the event id but keeps tile and object, so
                                // the money can be collected only once; updateMapCell records the
                                // change so it survives reloading the map and saving.
                                mapData[eventCol][eventRow] = mapData[eventCol][eventRow] % 10000;
                                updateMapCell(getMapIndex(mapName), eventCol, eventRow, mapData[eventCol][eventRow]);
                                final int found = parseIntField(currentEvent.parameter, 1);
                                money += found;
                                dialogType = 1;
                                dialogText = "发现" + found + "元钱。";
                                break;
                            }
                            case 3: { // 增加物品
                                boolean found = false;
                                // The parameter is an item code: category = code / 100 (0
                                // consumable, 1 weapon, 2 armour, 3 special item) and index = code
                                // % 100. For example "208" is armour 8 and "006" is consumable 6.
                                final int value = parseIntField(currentEvent.parameter, 1);
                                final int itemId = value / 100;
                                final int itemIndex = value % 100;
                                final String itemName = getItemName(itemId, itemIndex);
                                // Consumables 6 to 10 act on pickup and never enter the inventory,
                                // so they ignore itemCapacity; the counters they raise are
                                // multiplied elsewhere, strengthBonus by 2 and strengthBonus2 by 4
                                // in attackPower, lifeBonus by 8 in maxHp and bodyBonus by 8 in
                                // maxStamina.
                                if (itemId == 0 && itemIndex > 5) {                        //拿到就生效的道具
                                    found = true;
                                    dialogType = 1;
                                    dialogText = "发现" + itemName + "。";
                                    switch (itemIndex) {
                                        case 6:
                                            ++strengthBonus;
                                            dialogText += "力量 + 2";
                                            break;
                                        case 7:
                                            ++strengthBonus2;
                                            dialogText += "力量 + 4";
                                            break;
                                        case 8:
                                            ++lifeBonus;
                                            dialogText += "生命值 + 8";
                                            break;
                                        case 9:
                                            ++bodyBonus;
                                            dialogText += "体力值 + 8";
                                            break;
                                        case 10:
                                            ++passCount;
                                            break;
                                        default:
                                            break;
                                    }
                                } else if (items.size() < itemCapacity) {
                                    found = true;
                                    items.addElement(new Integer(value));
                                    dialogType = 1;
                                    dialogText = "发现" + itemName + "。";
                                }
                                if (found) {                                        //物品从地图上消失
                                    mapData[eventCol][eventRow] = mapData[eventCol][eventRow] % 10000;
                                    // A cell left as exactly tile 22 with no object becomes tile
                                    // 23 when the pickup empties it.
                                    if (mapData[eventCol][eventRow] == 22) {
                                        mapData[eventCol][eventRow] = 23;
                                    }
                                    updateMapCell(getMapIndex(mapName), eventCol, eventRow, mapData[eventCol][eventRow]);
                                    break;
                                }
                                dialogType = 1;
                                dialogText = "你身上已经放不下别的东西了" + itemName + "。";
                                break;
                            }
                            case 4: // 休息
                                // The dialog types set here and below (2 rest, 3 shop, 4 door, 5
                                // fight, 6 and 8 conversations, 9 drinks) become 102 to 109 once
                                // drawn and are answered by the left soft key in handleGameKey.
                                dialogType = 2;
                                dialogText = "要休息吗？一晚上100块。";
                                break;
                            case 5: // 游戏商店
                                dialogType = 3;
                                dialogText = "要买东西吗？";
                                break;
                            case 6:
                                // Without a pass only a message is shown; with one, accepting the
                                // door dialog spends it and removes the event from the cell.
                                if (passCount == 0) {
                                    dialogType = 1;
                                    dialogText = "没有通行证不能打开这扇门。";
                                    break;
                                }
                                dialogType = 4;
                                dialogText = "你要进这扇门吗？";
                                break;
                            case 7: // 遭遇敌人
                                // The fight is not started yet; the enemy number and cell are
                                // stored so that the yes answer (dialog 105) can start it, and the
                                // health shown is the template's full health.
                                encounterEnemy = parseIntField(currentEvent.parameter, 1);
                                encounterMap = getMapIndex(mapName);
                                encounterCol = eventCol;
                                encounterRow = eventRow;
                                dialogType = 5;
                                dialogText = "要和" + enemies[encounterEnemy].title + " (生命值：" + enemies[encounterEnemy].hp + ")打架么？";
                                break;
                            case 8:
                                dialogType = 6;
                                dialogText = "刘警官正在忙，你要和他说话吗？";
                                break;
                            case 9:
                                dialogType = 8;
                                dialogText = "人质被绑起来了，要救她么？";
                                break;
                            case 11: // 喝点东西
                                dialogType = 9;
                                dialogText = "想喝点东西吗？";
                                break;
                            case 12: // 游戏结束
                                // mapMode 2 makes drawMap show only the end screen and makes the
                                // right soft key exit the game.
                                mapMode = 2;
                                break;
                            case 13:
                                // This rewrites two cells. The event cell becomes 971300 (event
                                // 97, object 13, tile 0) and the cell at index eventCol - 1
                                // becomes tile 14; both are recorded in mapCells.
                                mapData[eventCol][eventRow] = 971300;
                                updateMapCell(getMapIndex(mapName), eventCol, eventRow, mapData[eventCol][eventRow]);
                                mapData[eventCol - 1][eventRow] = 14;
                                updateMapCell(getMapIndex(mapName), eventCol - 1, eventRow, mapData[eventCol - 1][eventRow]);
                                break;
                            case 16:
                                dialogType = 1;
                                dialogText = getField(currentEvent.parameter, 1, '&');
                                break;
                            case 17:
                                // Like type 1, but the cell's event is removed first, so the
                                // message appears only once.
                                mapData[eventCol][eventRow] = mapData[eventCol][eventRow] % 10000;
                                updateMapCell(getMapIndex(mapName), eventCol, eventRow, mapData[eventCol][eventRow]);
                                dialogType = 1;
                                dialogText = getField(currentEvent.parameter, 1, '&');
                                break;
                            default:
                                break;
                        }
                    }
                    repaint();
                    break;
                case GAMEMENU:
                    switch (itemMenu) {
                        // itemMenu 0 is the top menu, 1 the player menu and 2 the system menu; the
                        // entry order in each list must match the menuCursor cases in
                        // handleMenuKey.
                        case 0:
                            if (!menuInitialized) {
                                final int padding = fontNormal.getHeight();
                                menuItemHeight = fontNormal.getHeight();
                                menuItems = new String[]{"游戏状态", "系统状态", "退出游戏"};
                                menuTop = 30;
                                menuCount = menuItems.length;
                                menuScroll = 1;
                                menuVisible = Math.min((screenHeight - menuTop - 30) / menuItemHeight, menuCount);
                                final int dy = ((screenHeight - menuTop - padding - menuVisible * menuItemHeight) >> 1);
                                if (dy > 0) {
                                    menuTop += dy;
                                }
                                menuInitialized = true;
                                menuCursor = 1;
                            }
                            break;
                        case 1:
                            if (!menuInitialized) {
                                final int padding = fontNormal.getHeight();
                                menuItemHeight = fontNormal.getHeight();
                                menuItems = new String[]{"玩家状态", "使用物品", "装备物品", "扔掉物品"};
                                menuTop = 30;
                                menuCount = menuItems.length;
                                menuScroll = 1;
                                menuVisible = Math.min((screenHeight - menuTop - 30) / menuItemHeight, menuCount);
                                final int dy = ((screenHeight - menuTop - padding - menuVisible * menuItemHeight) >> 1);
                                if (dy > 0) {
                                    menuTop += dy;
                                }
                                menuInitialized = true;
                                menuCursor = 1;
                            }
                            break;
                        case 2:
                            if (!menuInitialized) {
                                final int padding = fontNormal.getHeight();
                                menuItemHeight = fontNormal.getHeight();
                                menuItems = new String[]{"新的游戏", "载入游戏", "保存游戏", "游戏帮助", "游戏关于"};
                                menuTop = 30;
                                menuCount = menuItems.length;
                                menuScroll = 1;
                                menuVisible = Math.min((screenHeight - menuTop - 30) / menuItemHeight, menuCount);
                                final int dy = ((screenHeight - menuTop - padding - menuVisible * menuItemHeight) >> 1);
                                if (dy > 0) {
                                    menuTop += dy;
                                }
                                menuInitialized = true;
                                menuCursor = 1;
                            }
                            break;
                        case USE:
                            if (!menuInitialized) {
                                menuInitialized = true;
                                int menuItemCount = 0;
                                // Only category-0 codes (value / 100 == 0) are usable; the menu
                                // lists their names and handleMenuKey later finds the item again
                                // by name, so two items with one name appear twice.
                                for (int i = 0; i < items.size(); ++i) {
                                    if (((Integer) items.elementAt(i)).intValue() / 100 == 0) {
                                        ++menuItemCount;
                                    }
                                }
                                if (menuItemCount == 0) {
                                    showAlert(this, "使用物品", "没有可以使用的物品。");
                                    itemMenu = 1;
                                    menuInitialized = false;
                                } else {
                                    final String[] menuItems = new String[menuItemCount];
                                    int menuItemIndex = 0;
                                    for (int i = 0; i < items.size(); ++i) {
                                        final int value = ((Integer) items.elementAt(i)).intValue();
                                        final int itemId = value / 100;
                                        final int itemIndex = value % 100;
                                        if (itemId == 0) {
                                            menuItems[menuItemIndex++] = getItemName(itemId, itemIndex);
                                        }
                                    }
                                    final int padding = fontNormal.getHeight();
                                    menuItemHeight = fontNormal.getHeight();
                                    this.menuItems = menuItems;
                                    menuTop = 30;
                                    menuCount = this.menuItems.length;
                                    menuScroll = 1;
                                    menuVisible = Math.min((screenHeight - menuTop - 30) / menuItemHeight, menuCount);
                                    final int dy = ((screenHeight - menuTop - padding - menuVisible * menuItemHeight) >> 1);
                                    if (dy > 0) {
                                        menuTop += dy;
                                    }
                                    menuCursor = 1;
                                }
                            }
                            break;
                        case MANAGE_ARMOR:
                            if (!menuInitialized) {
                                menuInitialized = true;
                                int menuItemCount = 0;
                                for (int i = 0; i < items.size(); ++i) {
                                    final int itemId = ((Integer) items.elementAt(i)).intValue() / 100;
                                    // Codes in categories 1 to 3 are equippable: weapons, armour
                                    // and special items.
                                    if (itemId == 1 || itemId == 2 || itemId == 3) {
                                        ++menuItemCount;
                                    }
                                }
                                if (menuItemCount == 0) {
                                    showAlert(this, "装备武器", "没有可装备的武器。");
                                    itemMenu = 1;
                                    menuInitialized = false;
                                } else {
                                    final String[] menuItems = new String[menuItemCount];
                                    int menuItemIndex = 0;
                                    for (int i = 0; i < items.size(); ++i) {
                                        final int value = ((Integer) items.elementAt(i)).intValue();
                                        final int itemId = value / 100;
                                        final int itemIndex = value % 100;
                                        if (itemId == 1 || itemId == 2 || itemId == 3) {
                                            menuItems[menuItemIndex++] = getItemName(itemId, itemIndex);
                                        }
                                    }
                                    final int padding = fontNormal.getHeight();
                                    menuItemHeight = fontNormal.getHeight();
                                    this.menuItems = menuItems;
                                    menuTop = 30;
                                    menuCount = this.menuItems.length;
                                    menuScroll = 1;
                                    menuVisible = Math.min((screenHeight - menuTop - 30) / menuItemHeight, menuCount);
                                    final int dy = ((screenHeight - menuTop - padding - menuVisible * menuItemHeight) >> 1);
                                    if (dy > 0) {
                                        menuTop += dy;
                                    }
                                    menuCursor = 1;
                                }
                            }
                            break;
                        case DROP_ITEM:
                            if (!menuInitialized) {
                                menuInitialized = true;
                                if (items.size() == 0) {
                                    showAlert(this, "扔掉装备", "没有东西可以扔掉。");
                                    itemMenu = 1;
                                    menuInitialized = false;
                                    break;
                                }
                                // Entries map one to one and in order onto items, so DROP_ITEM can
                                // remove items at menuCursor - 1 directly.
                                final String[] menuItems = new String[items.size()];
                                for (int i = 0; i < items.size(); ++i) {
                                    final int value = ((Integer) items.elementAt(i)).intValue();
                                    menuItems[i] = getItemName(value / 100, value % 100);
                                }
                                final int padding = fontNormal.getHeight();
                                menuItemHeight = fontNormal.getHeight();
                                this.menuItems = menuItems;
                                menuTop = 30;
                                menuCount = this.menuItems.length;
                                menuScroll = 1;
                                menuVisible = Math.min((screenHeight - menuTop - 30) / menuItemHeight, menuCount);
                                final int dy = ((screenHeight - menuTop - padding - menuVisible * menuItemHeight) >> 1);
                                if (dy > 0) {
                                    menuTop += dy;
                                }
                                menuCursor = 1;
                            }
                            break;
                        default:
                            break;
                    }
                    sleepMs(100);
                    repaint();
                    break;
                case BATTLE:       //战斗
                    // While an attack is being resolved or it is the enemy's turn, the pass
                    // returns to the loop top at once, without sleeping or reading keys.
                    if (battleBusy || battleTurn == 1) {
                        continue;
                    }
                    // The four actions form a 2 by 2 grid (0 attack, 1 items, 2 special, 3 flee):
                    // up and down move by 2, left and right by 1, and the result wraps into 0 to
                    // 3. From 0, up gives -2 + 4 = 2; from 3, down gives 5 % 4 = 1.
                    if (keyUp) {
                        battleCursor -= 2;
                    } else if (keyDown) {
                        battleCursor += 2;
                    } else if (keyLeft) {
                        battleCursor--;
                    } else if (keyRight) {
                        battleCursor++;
                    }
                    if (battleCursor < 0) {        //战斗控制光标循环
                        battleCursor += 4;
                    }
                    if (battleCursor > 3) {
                        battleCursor %= 4;
                    }
                    sleepMs(100);
                    repaint();
                    // keyFire and keySoft are set by handleBattleKey; nothing is chosen until one
                    // of them is held.
                    if (!keyFire && !keySoft) {   //OK键或者左软键
                        continue;
                    }
                    switch (battleCursor) {
                        case 0:                      // 攻击
                            // clearKeys comes first so one press gives one attack; the player's
                            // hit is shown for a second before resolveAttack checks for a win or
                            // lets the enemy answer.
                            clearKeys();
                            battleBusy = true;
                            playerAttack();
                            repaint();
                            sleepMs(1000);
                            battleBusy = true;
                            resolveAttack();
                            battleBusy = false;
                            sleepMs(100);
                            repaint();
                            continue;
                        case 1:                      // 使用物品
                            clearKeys();
                            // Switching to gameState 6 or USE_HEAVY_WEAPON clears menuInitialized
                            // so run builds that menu on its next pass.
                            gameState = 6;
                            menuInitialized = false;
                            continue;
                        case 2:                      // 特殊攻击
                            clearKeys();
                            gameState = USE_HEAVY_WEAPON;
                            menuInitialized = false;
                            continue;
                        case 3:                      // 逃跑
                            clearKeys();
                            // Fleeing ends the fight at once; only the tonics are lost, and the
                            // enemy's map cell is left unchanged.
                            resetBattleBonus();
                            dialogType = 0;
                            gameState = MAP;
                            continue;
                        default:
                            continue;
                    }
                case 6: // 战斗中使用道具
                    // Built from category-0 items like the map's USE menu; with none, an alert is
                    // shown and the battle screen returns without a menu being built.
                    if (!menuInitialized) {
                        menuInitialized = true;
                        int menuItemCount = 0;
                        for (int i = 0; i < items.size(); ++i) {
                            if (((Integer) items.elementAt(i)).intValue() / 100 == 0) {
                                ++menuItemCount;
                            }
                        }
                        if (menuItemCount == 0) { //没有可以使用的物品
                            showAlert(this, "使用物品", "没有可以使用的物品。");
                            gameState = BATTLE;
                            continue;
                        }
                        final String[] menuItems = new String[menuItemCount];
                        int menuItemIndex = 0;
                        for (int i = 0; i < items.size(); ++i) {
                            final int value = ((Integer) items.elementAt(i)).intValue();
                            final int itemId = value / 100;
                            final int itemIndex = value % 100;
                            if (itemId == 0) {
                                menuItems[menuItemIndex++] = getItemName(itemId, itemIndex);
                            }
                        }
                        final int padding = fontNormal.getHeight();
                        menuItemHeight = fontNormal.getHeight();
                        this.menuItems = menuItems;
                        menuTop = 30;
                        menuCount = this.menuItems.length;
                        menuScroll = 1;
                        menuVisible = Math.min((screenHeight - menuTop - 30) / menuItemHeight, menuCount);
                        final int dy = ((screenHeight - menuTop - padding - menuVisible * menuItemHeight) >> 1);
                        if (dy > 0) {
                            menuTop += dy;
                        }
                        menuCursor = 1;
                    }
                    sleepMs(100);
                    repaint();
                    break;
                case USE_HEAVY_WEAPON:
                    if (!menuInitialized) {
                        // One entry per owned heavy weapon plus one for the equipped special item,
                        // whose name is heavyNames[specialId + heavySlots]; with specialId 2 that
                        // is index 10. handleHeavyWeaponKey matches the chosen name back to its
                        // index.
                        int slotCount = heavyWeapons.size();
                        if (specialId > 0) {
                            ++slotCount;
                        }
                        if (slotCount == 0) { // 没有任何重型武器
                            showAlert(this, "使用重型武器", "你没有购买任何重型武器。");
                            gameState = BATTLE;
                            continue;
                        }
                        final String[] menuItems = new String[slotCount];
                        int menuItemIndex = 0;
                        for (int i = 0; i < heavyWeapons.size(); ++i) {
                            final int itemId = ((Integer) heavyWeapons.elementAt(i)).intValue();
                            menuItems[menuItemIndex++] = heavyNames[itemId];
                        }
                        if (specialId > 0) {
                            menuItems[menuItemIndex] = heavyNames[specialId + heavySlots];
                        }
                        final int padding = fontNormal.getHeight();
                        menuItemHeight = fontNormal.getHeight();
                        this.menuItems = menuItems;
                        menuTop = 30;
                        menuCount = this.menuItems.length;
                        menuScroll = 1;
                        menuVisible = Math.min((screenHeight - menuTop - 30) / menuItemHeight, menuCount);
                        final int dy = ((screenHeight - menuTop - padding - menuVisible * menuItemHeight) >> 1);
                        if (dy > 0) {
                            menuTop += dy;
                        }
                        menuInitialized = true;
                        menuCursor = 1;
                    }
                    sleepMs(100);
                    repaint();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns the shop price for a code's category and index; special items and unknown categories
     * give 0, which the sell menu treats as not for sale.
     */
    public int getItemValue(int itemId, int itemIndex) {
        int value = 0;
        switch (itemId) {
            case 0:
                value = itemPrice[itemIndex];
                break;
            case 1:
                value = weaponPrice[itemIndex];
                break;
            case 2:
                value = armorPrice[itemIndex];
                break;
            case 3:
                value = 0;
                break;
            default:
                break;
        }
        return value;
    }

    /**
     * For example, code 107 gives category 1, index 7, weaponNames[7]. Unknown categories give an
     * empty name.
     */
    public String getItemName(int itemId, int itemIndex) {
        String name = "";
        switch (itemId) {
            case 0:
                name = itemNames[itemIndex];
                break;
            case 1:
                name = weaponNames[itemIndex];
                break;
            case 2:
                name = armorNames[itemIndex];
                break;
            case 3:
                name = specialNames[itemIndex];
                break;
            default:
                break;
        }
        return name;
    }

    //记录地图单元的变化
    public void updateMapCell(int mapIndex, int col, int row, int value) {
        int size = mapCells.size();
        for (int i = 0; i < size; i++) {
            Rect cell = (Rect) mapCells.elementAt(i);
            if (mapIndex == cell.x && col == cell.y && row == cell.width) {
                cell.height = value;
                mapCells.setElementAt(cell, i);
                return;
            }
        }
        mapCells.addElement(new Rect(mapIndex, col, row, value));
    }

    //判断能否走到指定单元，同时记下该单元上的事件
    boolean canMoveTo(int col, int row) {
        int value = mapData[col][row];
        int tile = value % 100;
        int obj = value % 10000 / 100;
        // The event id is value / 10000, and the first entry in events with that id becomes
        // currentEvent. Event 59 (the type-6 pass door) blocks; 97, 100 and 105 allow the step;
        // any other event falls through to the terrain rule: no object and tile 18 or less, or
        // object 1 or 44. So 5 passes, 105 (object 1, tile 5) passes and 20 (tile 20) blocks.
        int eventId = value / 10000;
        if (eventId != 0) {
            int i = 0;
            while (i < events.size()) {
                SaveData event = (SaveData) events.elementAt(i);
                if (event.id != eventId) {
                    i++;
                    continue;
                }
                this.eventCol = col;
                this.eventRow = row;
                currentEvent = event;
                if (eventId == 59) {
                    return false;
                }
                if (eventId == 97) {
                    return true;
                }
                if (eventId == 100) {
                    return true;
                }
                if (eventId == 105) {
                    return true;
                }
                break;
            }
        }
        if (obj == 0) {
            if (tile <= 18) {
                return true;
            }
        } else if (obj <= 1 || obj == 44) {
            return true;
        }
        return false;
    }

    //新开游戏，初始化角色属性
    private void resetGame() {
        // mapCells is emptied before the start map is loaded, so even a cached start map comes
        // back without earlier changes; the player is then placed by event 0 before stats,
        // equipment and inventory are reset.
        mapCells.removeAllElements();
        for (int i = 0; i < events.size(); i++) {
            SaveData event = (SaveData) events.elementAt(i);
            if (event.id == 0) {
                loadMap(event.parameter);
                break;
            }
        }
        playerName = "发仔：";
        hp = 20;
        stamina = 10;
        exp = 0;
        tonics = 0;
        money = 0;
        strengthBonus = 0;
        strengthBonus2 = 0;
        lifeBonus = 0;
        bodyBonus = 0;
        weaponId = 0;
        armorId = 0;
        specialId = 0;
        heavyWeapons.removeAllElements();
        passCount = 0;
        items.removeAllElements();
        itemsDummy = 0;
    }

    //地图名,横坐标,纵坐标,第四参数
    private void loadMap(String text) {
        // Text such as MapT1,18,34,40 loads MapT1 and places the player at column 18, row 34 with
        // mapDepth 40; updateViewport must follow loadMapData because it uses the new map's size
        // and scroll limits.
        loadMapData(getField(text, 1));
        playerCol = parseIntField(text, 2);
        playerRow = parseIntField(text, 3);
        mapDepth = parseIntField(text, 4);
        updateViewport();
    }

    /**
     * Sets the one-frame scroll animation only when the row being entered lies strictly between
     * FARTOP and FARBOTTOM, the band where updateViewport centres the view on the player.
     */
    private void startMoveUp() {
        int row = playerRow - 1;
        if (row > FARTOP && row < FARBOTTOM) {
            moveUpAnim = true;
        }
    }

    /**
     * Tests the row being left, before playerRow is increased by run.
     */
    private void startMoveDown() {
        if (playerRow > FARTOP && playerRow < FARBOTTOM) {
            moveDownAnim = true;
        }
    }

    /**
     * Tests the column being entered, like startMoveUp.
     */
    private void startMoveLeft() {
        int col = playerCol - 1;
        if (col > FARLEFT && col < FARRIGHT) {
            moveLeftAnim = true;
        }
    }

    /**
     * Tests the column being left, like startMoveDown.
     */
    private void startMoveRight() {
        if (playerCol > FARLEFT && playerCol < FARRIGHT) {
            moveRightAnim = true;
        }
    }

    //根据角色位置计算地图显示区
    private void updateViewport() {
        // Near an edge the view is pinned; otherwise the player stays viewHalfCols and
        // viewHalfRows from its top-left. On the 240 by 320 screen nViewCols is 16 and nViewRows
        // 22, so FARLEFT is 7 and FARTOP 10. Pinned at the bottom, viewOffsetY is 320 + 16 - 22 *
        // 16 = -16, so the 352 px of rows end at the 336-pixel buffer's bottom edge.
        if (playerCol <= FARLEFT) {
            mapStartCol = 0;
            viewOffsetX = 0;
        } else if (playerCol >= FARRIGHT) {
            mapStartCol = mapCols - nViewCols;
            viewOffsetX = viewWidth + 16 - nViewCols * TILE_SIZE;
        } else {
            mapStartCol = playerCol - viewHalfCols;
            viewOffsetX = 0;
        }
        if (playerRow <= FARTOP) {
            mapStartRow = 0;
            viewOffsetY = 0;
        } else if (playerRow >= FARBOTTOM) {
            mapStartRow = mapRows - nViewRows;
            viewOffsetY = viewHeight + 16 - nViewRows * TILE_SIZE;
        } else {
            mapStartRow = playerRow - viewHalfRows;
            viewOffsetY = 0;
        }
    }

    //读入地图数据，已读过的从缓存中取
    private void loadMapData(String name) {
        // Grids store cells as [row][col] while mapData is [col][row], so both copies swap the
        // indices, and each load builds a fresh mapData: edits never reach the cache. After
        // loading, recorded changes for this map are replayed and the view size and scroll limits
        // are recomputed.
        boolean cached = false;
        int i = 0;
        while (i < mapCache.size()) {
            Grid cache = (Grid) mapCache.elementAt(i);
            if (!name.equals(cache.name)) {
                i++;
                continue;
            }
            cached = true;
            mapCols = cache.cols;
            mapRows = cache.rows;
            mapData = new int[mapCols][mapRows];
            for (int col = 0; col < mapCols; col++) {
                for (int row = 0; row < mapRows; row++) {
                    mapData[col][row] = cache.cells[row][col];
                }
            }
            break;
        }
        if (!cached) {
            TextResource reader = new TextResource(name);
            String line;
            while ((line = reader.readLine()) != null) {
                // A map file is a header line cols,rows followed by rows data lines of
                // comma-separated cell values; blank lines and lines starting with # are skipped
                // anywhere. A value that is not an integer becomes -1.
                if (line.trim().length() != 0 && !line.trim().startsWith("#")) {
                    int cols = parseIntField(line, 1);
                    mapCols = cols;
                    int rows = parseIntField(line, 2);
                    mapRows = rows;
                    mapData = new int[cols][rows];
                    int row = 0;
                    while (row < rows) {
                        String rowLine = reader.readLine();
                        if (rowLine.trim().length() != 0 && !rowLine.trim().startsWith("#")) {
                            split(rowLine, ',');
                            for (int col = 0; col < cols; col++) {
                                mapData[col][row] = parseToken(col);
                            }
                            row++;
                        }
                    }
                }
            }
            // The grid is cached under the map name before any recorded changes are applied, so
            // the cache keeps the file's content.
            reader.clear();
            Grid cache = new Grid(name, mapRows, mapCols);
            for (int col = 0; col < mapCols; col++) {
                for (int row = 0; row < mapRows; row++) {
                    cache.cells[row][col] = mapData[col][row];
                }
            }
            mapCache.addElement(cache);
        }
        // mapName is set before getMapIndex so the replay picks this map's records.
        this.mapName = name;
        int mapIndex = getMapIndex(this.mapName);
        int size = mapCells.size();
        for (int j = 0; j < size; j++) {
            Rect cell = (Rect) mapCells.elementAt(j);
            if (mapIndex == cell.x) {
                mapData[cell.y][cell.width] = cell.height;
            }
        }
        // With viewWidth 240, (240 + 16) / 16 is 16, which divides evenly by 16 and stays 16; with
        // viewHeight 320 the result 21 leaves a remainder and becomes 22. FARRIGHT and FARBOTTOM
        // count back from the far edge, so a 40-column map gives FARRIGHT 40 - 8 - 1 = 31.
        nViewCols = (viewWidth + 16) / TILE_SIZE;
        if (nViewCols % TILE_SIZE != 0) {
            nViewCols++;
        }
        viewHalfCols = nViewCols / 2;
        FARLEFT = viewHalfCols - 1;
        FARRIGHT = mapCols - viewHalfCols - 1;
        nViewRows = (viewHeight + 16) / TILE_SIZE;
        if (nViewRows % TILE_SIZE != 0) {
            nViewRows++;
        }
        viewHalfRows = nViewRows / 2;
        FARTOP = viewHalfRows - 1;
        FARBOTTOM = mapRows - viewHalfRows - 1;
    }

    /**
     * Position of name in mapNames, or -1 when it is not listed; this index is what mapCells and
     * saves use to tell maps apart.
     */
    private int getMapIndex(String name) {
        int index = -1;
        int length = mapNames.length;
        for (int i = 0; i < length; i++) {
            if (name.equals(mapNames[i])) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Returns the field at a 0-based position from the last split, or an empty string when the
     * position is out of range.
     */
    public static String getToken(int index) {
        if (index < 0) {
            return "";
        }
        if (index >= tokens.size()) {
            return "";
        }
        return (String) tokens.elementAt(index);
    }

    /**
     * Parses a token as an int after trimming, returning -1 for empty or non-numeric text.
     */
    private static int parseToken(int index) {
        try {
            return Integer.parseInt(getToken(index).trim());
        } catch (Exception ex) {
            return -1;
        }
    }

    //把字符串按分隔符拆到tokens中，返回字段数
    private static int split(String text, char separator) {
        // Each separator ends a field and the remaining text is the last one, so 1,,3 gives "1",
        // "" and "3", and empty text gives one empty field; the returned count equals
        // tokens.size().
        tokens.removeAllElements();
        int start = -1;
        int count = 0;
        while (true) {
            count++;
            int index = text.indexOf(separator, start + 1);
            if (index == -1) {
                break;
            }
            tokens.addElement(text.substring(start + 1, index));
            start = index;
        }
        tokens.addElement(text.substring(start + 1, text.length()));
        return count;
    }

    /**
     * Prepares the per-game state the map loading steps rely on: window and arrow images, a view
     * the size of the screen, empty vectors for events, cached maps, map changes, heavy weapons
     * and items, and the fifteen enemy templates. run calls it only while mapLoaded is false.
     */
    private void initGame() {
        try {
            windowImage = Image.createImage("/window.png");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        try {
            arrowImage = Image.createImage("/arrows.png");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        viewWidth = screenWidth;
        viewHeight = screenHeight;
        mapMode = 0;
        mapBuffer = null;
        mapBufferGraphics = null;
        tileCount = 53;
        objCount = 44;
        moveState = 0;
        events = new Vector(32);
        dialogText = "";
        dialogType = 0;
        mapCache = new Vector(1);
        mapCells = new Vector(32);
        // These sizes also fix the save layout: record 2 stores exactly heavySlots heavy-weapon
        // codes followed by itemCapacity item codes.
        heavySlots = 8;
        heavyWeapons = new Vector(1);
        itemCapacity = 12;
        items = new Vector(itemCapacity);
        itemsDummy = 0;
        enemies = new UnitStats[15];
        enemyImages = new Image[15];
        battleMessage = "";
        battleDelay = 1000;
        hpBarWidth = viewWidth - 40;
        // Entry i is the enemy of event 60 + i (parameters 0 to 14); index 14 is also handled
        // specially when defeated in resolveAttack.
        enemies[0] = new UnitStats("小混混", 12, 8, 8, 100, 100, 20, 50, 50);
        enemies[1] = new UnitStats("小混混", 16, 12, 12, 80, 120, 20, 50, 50);
        enemies[2] = new UnitStats("印度阿三", 20, 16, 16, 80, 120, 20, 100, 50);
        enemies[3] = new UnitStats("打手", 30, 20, 20, 100, 100, 20, 100, 50);
        enemies[4] = new UnitStats("飞车党", 40, 24, 24, 100, 100, 20, 100, 100);
        enemies[5] = new UnitStats("地头蛇", 50, 28, 28, 120, 80, 40, 200, 200);
        enemies[6] = new UnitStats("打手", 100, 32, 32, 100, 100, 20, 200, 100);
        enemies[7] = new UnitStats("打手", 150, 36, 36, 100, 100, 20, 300, 100);
        enemies[8] = new UnitStats("小混混", 200, 40, 40, 120, 80, 20, 400, 100);
        enemies[9] = new UnitStats("蒙面劫匪", 250, 44, 44, 80, 120, 40, 500, 500);
        enemies[10] = new UnitStats("杀手", 300, 68, 48, 80, 120, 20, 600, 600);
        enemies[11] = new UnitStats("地头蛇", 350, 66, 48, 120, 80, 20, 700, 700);
        enemies[12] = new UnitStats("不良少女", 400, 76, 56, 100, 100, 20, 800, 800);
        enemies[13] = new UnitStats("小混混", 450, 86, 56, 80, 80, 40, 900, 900);
        enemies[14] = new UnitStats("阿飞", 800, 104, 86, 100, 100, 40, 0, 0);
    }

    //触发战斗
    private void startBattle(int enemyId, int mapIndex, int col, int row) {
        // Health is copied into enemyHp so the shared template keeps its full value for later
        // fights; battleBonus starts at 0 for each fight.
        battleCursor = 0;
        battleTurn = 0;                                       // 0：角色自身；1：敌人
        battleMessage = playerName + "已做好准备";
        battleBonus = 0;
        currentEnemy = enemies[enemyId];
        enemyIndex = enemyId;
        enemyMapIndex = mapIndex;
        enemyCol = col;
        enemyRow = row;
        enemyHp = currentEnemy.hp;
        // drawPlayerStats scales the player's bar by playerMaxHp. This value and the two below are
        // taken once here, so the attack and defence used in this battle are fixed when it starts.
        playerMaxHp = maxHp();
        playerAttackValue = attackRating();
        playerDefenseValue = defensePower();
    }

    //根据经验值计算等级
    private int getLevel() {
        // Level starts at 1; the first level-up costs 600 exp and each later one 200 more. With
        // 1500 exp: 1500 - 600 = 900 gives level 2, 900 - 800 = 100 gives level 3, and 100 < 1000
        // stops there.
        int l = 1;
        int exp = this.exp;
        int requiredExp = 600;
        while (exp >= requiredExp) {
            ++l;
            exp -= requiredExp;
            requiredExp += 200;
        }
        return l;
    }

    /**
     * Level 3 with one lifeBonus gives 20 + 8 + 8 = 36.
     */
    private int maxHp() {
        return 20 + (getLevel() - 1) * 4 + 8 * lifeBonus;
    }

    private int maxStamina() {
        return 10 + (getLevel() - 1) * 2 + 8 * bodyBonus;
    }

    /**
     * Base strength: 10 plus level - 1, plus the food bonuses; special item 5 adds the level
     * again. defensePower also starts from this value.
     */
    private int attackPower() {
        int value = 10 + (getLevel() - 1) + 2 * strengthBonus + 4 * strengthBonus2;
        if (specialId == 5) {
            value += getLevel();
        }
        return value;
    }

    /**
     * At level 1 with no bonuses and weapon 2 (attack 5) this is 10 + 5 = 15; special item 4 adds
     * the level.
     */
    private int attackRating() {
        int value = attackPower();
        if (weaponId > 0) {
            value += weaponAttack[weaponId];
        }
        if (specialId == 4) {
            value += getLevel();
        }
        return value;
    }

    /**
     * Adds the armour's defense and, for special item 3, the level to attackPower; armour 1 at
     * level 1 gives 10 + 2 = 12.
     */
    private int defensePower() {
        int value = attackPower();
        if (armorId > 0) {
            value += armorDefense[armorId];
        }
        if (specialId == 3) {
            value += getLevel();
        }
        return value;
    }

    //线性同余随机数，返回0-99
    private static int nextRandom() {
        // The seed follows seed = (seed * 3877 + 29573) mod 139968 and the result is the seed
        // scaled to 0..99. From 42: 42 * 3877 + 29573 = 192407, mod 139968 is 52439, and 100 *
        // 52439 / 139968 = 37.
        rngSeed = (rngSeed * rngMul + rngAdd) % rngMod;
        return (int) (100L * rngSeed / rngMod);
    }

    private void playerAttack() {
        // playerAttackValue is the attackRating taken in startBattle. Base damage never drops
        // below 1.
        int base = playerAttackValue - currentEnemy.defense;
        if (base <= 0) {
            base = 1;
        }
        // Special items 4 and 5 add up to level * battleBonus more, scaled by a roll; battleBonus
        // rises when the special item's entry is used from the heavy-weapon menu.
        if ((specialId == 4 || specialId == 5) && battleBonus > 0) {
            base += getLevel() * battleBonus * nextRandom() / 99;
        }
        // A random share of base is added and the total rounded up to even. Attack 20 against
        // defense 8 gives base 12; a roll of 37 adds 12 * 37 / 99 = 4, total 16. A critical needs
        // a roll below 20 * (tonics + 1), 20 with no tonics, and deals 16 plus 2 per tonic;
        // otherwise half, 8.
        int extra = base * nextRandom() / 99;
        if (extra <= 0) {
            extra = 1;
        }
        int total = base + extra;
        if (total % 2 > 0) {
            total++;
        }
        boolean critical = false;
        final int criticalChance = 20 * (tonics + 1);
        int damage;
        if (nextRandom() < criticalChance) {
            critical = true;
            damage = total + tonics * 2;
        } else {
            damage = total / 2;
        }
        enemyHp -= damage;
        if (enemyHp < 0) {
            enemyHp = 0;
        }
        battleTurn = 0;
        battleMessage = playerName;
        if (critical) {
            battleMessage += "致命的一击，";
        }
        battleMessage += "攻击: " + damage + "点。损害";
    }

    private void enemyAttack() {
        // playerDefenseValue is the defensePower taken in startBattle.
        int base = currentEnemy.attack - playerDefenseValue;
        // Special items 3 and 5 subtract a rolled share of level * battleBonus before the floor of
        // 1 is applied.
        if ((specialId == 3 || specialId == 5) && battleBonus > 0) {
            base -= getLevel() * battleBonus * nextRandom() / 99;
        }
        if (base <= 0) {
            base = 1;
        }
        // Same shape as the player's hit; currentEnemy.critical is a percentage chance compared
        // with a 0..99 roll.
        int extra = base * nextRandom() / 99;
        if (extra <= 0) {
            extra = 1;
        }
        int damage = base + extra;
        if (damage % 2 > 0) {
            damage++;
        }
        boolean critical = false;
        // A non-critical hit deals half.
        if (nextRandom() < currentEnemy.critical) {
            critical = true;
        } else {
            damage /= 2;
        }
        hp -= damage;
        if (hp < 0) {
            hp = 0;
        }
        battleTurn = 1;
        battleMessage = currentEnemy.title;
        if (critical) {
            battleMessage += "致命的一击，";
        }
        battleMessage += "攻击: " + damage + "点。损害";
    }

    private boolean isEnemyDead() {
        return enemyHp <= 0;
    }

    private boolean isPlayerDead() {
        return hp <= 0;
    }

    //胜负判定
    private void resolveAttack() {
        // If the enemy is dead, its cell is rewritten, rewards are added and gameState returns to
        // MAP, except that enemy 14 ends the game. Otherwise the enemy strikes back, its message
        // stays for battleDelay ms, and either the player's death returns to the map or the turn
        // passes back to the player.
        if (isEnemyDead()) {
            // Tile 38 under the enemy counts as 13. Enemy 14 writes two fixed cells, putting
            // 994408 (event 99, object 44, tile 8) at column 6, row 4; event 99 is the type-12
            // game-end event and object 44 is walkable. An enemy on object 10 loses only its
            // event; any other loses event and object, leaving the tile.
            int tile = mapData[enemyCol][enemyRow] % 100;
            if (tile == 38) {
                tile = 13;
            }
            int obj = mapData[enemyCol][enemyRow] % 10000 / 100;
            if (enemyIndex == 14) {
                mapData[6][3] = 8;
                mapData[6][4] = 994408;
            } else if (obj == 10) {
                mapData[enemyCol][enemyRow] = mapData[enemyCol][enemyRow] % 10000;
            } else {
                mapData[enemyCol][enemyRow] = tile;
            }
            // Only these two cases are written to mapCells, so other changes made here last only
            // until this map is loaded again.
            if (tile == 13 || obj == 11) {
                updateMapCell(enemyMapIndex, enemyCol, enemyRow, tile);
            }
            if (enemyIndex == 14) {  //打败最后的敌人，游戏结束
                resetBattleBonus();
                mapMode = 2;
                gameState = MAP;
                return;
            }
            dialogType = 1;
            dialogText = currentEnemy.title + "被击败。经验值：+" + currentEnemy.exp + "，金钱：+" + currentEnemy.money;
            exp += currentEnemy.exp;
            money += currentEnemy.money;
            // Defeating an enemy on tile 13, including one that was 38, also grants one
            // strengthBonus2, worth +4 strength.
            if (tile == 13) {
                ++strengthBonus2;
                dialogText += ",碳酸饮料：攻击力+4";
            }
            resetBattleBonus();
            gameState = MAP;
            repaint();
            // serviceRepaints waits for the repaint, so the map with the result dialog is drawn
            // before run continues.
            serviceRepaints();
            return;
        }
        enemyAttack();
        repaint();
        sleepMs(battleDelay);
        if (isPlayerDead()) {
            resetBattleBonus();
            gameState = MAP;
            repaint();
            serviceRepaints();
            return;
        }
        battleTurn = 0;
        battleMessage = playerName + "已做好准备";
        repaint();
    }

    /**
     * Only tonics are reset; battleBonus is zeroed separately in startBattle.
     */
    private void resetBattleBonus() {
        tonics = 0;
    }

    //战斗选项光标，敌人回合时不画
    private void drawHitMarker(Graphics g, int startX, int startY) {
        if (battleTurn == 1) {
            return;
        }
        g.setColor(0xff0000);
        g.drawLine(startX, startY, startX, startY + 9);
        g.drawLine(startX + 1, startY + 1, startX + 1, startY + 8);
        g.drawLine(startX + 2, startY + 2, startX + 2, startY + 7);
        g.drawLine(startX + 3, startY + 3, startX + 3, startY + 6);
        g.drawLine(startX + 4, startY + 4, startX + 4, startY + 5);
    }

    private void drawPlayerStats(Graphics g) {
        // Bar widths are proportional: with hpBarWidth 200 (view width 240 - 40) and 18 of 36
        // health, 100 px are green and 100 red.
        final int health = hpBarWidth * hp / playerMaxHp;
        final int missingHealth = hpBarWidth - health;
        g.setColor(0x0);
        g.drawString("" + hp + ":" + stamina, 36, 38 - fontNormal.getHeight(), Graphics.LEFT | Graphics.TOP);
        g.setColor(0x008000);
        g.fillRect(36, 38, health, 6);
        g.setColor(0xff0000);
        g.fillRect(36 + health, 38, missingHealth, 6);
    }

    /**
     * The enemy bar ends 36 px from the right edge; green health grows leftward from there and the
     * red remainder fills the rest of the 200 px to its left. Scaling uses the template's full hp.
     */
    private void drawEnemyStats(Graphics g) {
        final int health = hpBarWidth * enemyHp / currentEnemy.hp;
        final int missingHealth = hpBarWidth - health;
        g.setColor(0x0);
        g.drawString("" + enemyHp, viewWidth - 36, 10, Graphics.RIGHT | Graphics.TOP);
        g.setColor(0x008000);
        g.fillRect(viewWidth - 36 - health, 2, health, 6);
        g.setColor(0xff0000);
        g.fillRect(viewWidth - 36 - hpBarWidth, 2, missingHealth, 6);
    }

    /**
     * Draws the player portrait top-left and the enemy top-right, framing whichever side has the
     * turn, then the message box with text wrapped every 9 characters, and the action bar image
     * near the bottom with a marker at the 2 by 2 position of battleCursor.
     */
    private void drawBattle(Graphics g) {
        g.setColor(0xccffff);
        g.fillRect(0, 0, viewWidth, viewHeight);
        g.drawImage(playerFace, 2, 12, Graphics.LEFT | Graphics.TOP);
        if (battleTurn == 0) {
            g.setColor(255);
            g.drawRect(2, 12, 32, 32);
        }
        drawPlayerStats(g);
        g.drawImage(enemyImages[enemyIndex], viewWidth - 34, 2, Graphics.LEFT | Graphics.TOP);
        if (battleTurn == 1) {
            g.setColor(0xff0000);
            g.drawRect(viewWidth - 34, 1, 32, 32);
        }
        drawEnemyStats(g);
        switch (battleTurn) {
            case 0:
                g.setColor(255);
                break;
            case 1:
                g.setColor(0xff0000);
                break;
            default:
                break;
        }
        // The box runs from y 46, below the portraits and bars, to y 286, just above the action
        // bar at viewHeight - 32.
        final int battleDialogHeight = viewHeight - 80;
        g.drawRect(1, 46, viewWidth - 3, battleDialogHeight);
        if (this.battleMessage.length() > 0) {
            String text = this.battleMessage;
            int length = text.length();
            int step = 9;
            for (int l = 0; l < length; l += step) {
                g.drawString(text.substring(l, (l + step > length ? length : (l + step))), 5,
                        (l / step) * fontNormal.getHeight() + 5 + 50, Graphics.TOP | Graphics.LEFT);
            }
        }
        // The bar image is taken as 94 px wide for centring; the marker positions below are
        // offsets within it for actions 0 to 3.
        int barX = (viewWidth - 94) / 2;
        if (barX < 0) {
            barX = 0;
        }
        int barY = viewHeight - 32;
        g.drawImage(battleBar, barX, barY, Graphics.LEFT | Graphics.TOP);
        switch (battleCursor) {
            case 0:
                drawHitMarker(g, barX - 2, barY + 4);
                break;
            case 1:
                drawHitMarker(g, barX + 48, barY + 4);
                break;
            case 2:
                drawHitMarker(g, barX - 2, barY + 17);
                break;
            case 3:
                drawHitMarker(g, barX + 48, barY + 17);
                break;
            default:
                break;
        }
    }

    /**
     * Loads man0 to man7 in order, the frame pairs used by moveState; a failure stops at that
     * frame and leaves the remaining frames null.
     */
    private void loadManImages() {
        //人物移动帧
        manImages = new Image[8];
        try {
            for (int i = 0; i < 8; ++i) {
                manImages[i] = Image.createImage("/man" + i + ".png");
            }
        } catch (Exception ex) {
            System.out.println("oooooooooo");
        }
    }

    /**
     * Cuts 32 by 32 portraits from two strips: mona.png gives enemies 0 to 7, monb.png enemies 8
     * to 14, and the next 32-pixel cell of monb.png (x 224) is the player's portrait. Any failure
     * is ignored and leaves the later images unset.
     */
    private void loadMonaImages() {
        //拆分敌人头像和角色头像
        try {
            Image img = Image.createImage("/mona.png");
            for (int i = 0; i <= 7; ++i) {
                enemyImages[i] = Image.createImage(32, 32);
                enemyImages[i].getGraphics().drawImage(img, -32 * i, 0, Graphics.LEFT | Graphics.TOP);
            }
            Image img2 = Image.createImage("/monb.png");
            for (int i = 0; i <= 6; ++i) {
                enemyImages[i + 8] = Image.createImage(32, 32);
                enemyImages[i + 8].getGraphics().drawImage(img2, -32 * i, 0, Graphics.LEFT | Graphics.TOP);
            }
            //角色
            playerFace = Image.createImage(32, 32);
            playerFace.getGraphics().drawImage(img2, -224, 0, Graphics.LEFT | Graphics.TOP);
            battleBar = Image.createImage("/battle.png");
        } catch (Exception ex) {
        }
    }

    /**
     * Index 0 stays empty because object 0 means no object in a map cell; obj1 to obj44 fill
     * indices 1 to 44.
     */
    private void loadObjImages() {
        objImages = new Image[objCount + 1];
        try {
            for (int i = 1; i <= objCount; ++i) {
                objImages[i] = Image.createImage("/obj" + i + ".png");
            }
        } catch (Exception ex) {
        }
    }

    //事件格式：编号@类型@参数
    private void initEvents() {
        // Position in this list is not the lookup key: canMoveTo and resetGame match the leading
        // id. Types handled by run: 0 change map, 1 sign text, 2 money, 3 item code, 4 rest, 5
        // shop, 6 pass door, 7 enemy number, 8, 9 and 11 questions, 12 game end, 13 cell rewrite,
        // 16 and 17 text.
        String[] events = {
            "0@0@MapS1,8,22,40",
            "1@0@MapT1,18,34,40",
            "2@0@MapS1,8,1,43",
            "3@0@MapP1,23,22,41",
            "4@0@MapT1,1,16,42",
            "5@0@MapW1,1,12,42",
            "6@0@MapT1,34,16,41",
            "7@0@MapN1,8,24,40",
            "8@0@MapT1,18,1,43",
            "9@0@MapT2,17,18,41",
            "10@0@MapT1,32,31,42",
            "11@0@MapT1,14,6,41",
            "12@0@MapT2,1,2,41",
            "13@0@MapT3,12,12,41",
            "14@0@MapT1,7,6,42",
            "15@0@MapT1,2,1,42",
            "16@0@MapT3,4,4,41",
            "17@0@MapW2,8,24,40",
            "18@0@MapW1,18,1,43",
            "19@0@MapN2,8,24,40",
            "20@0@MapN1,8,1,43",
            "21@0@MapD1,12,14,41",
            "22@0@MapN2,12,1,41",
            "23@0@MapD2,12,4,41",
            "24@0@MapD1,4,4,42",
            "25@0@MapD3,13,11,41",
            "26@0@MapD2,7,9,43",
            "27@0@MapD4,8,14,40",
            //----------------------------告示牌
            "28@1@浅水湾：这里没有东西。",
            "29@1@路标：香港最具代表性的美丽海湾",
            "30@1@警示：私人住宅区",
            "31@1@大屿山：天坛大佛",
            "32@1@新界：大帽山",
            "33@1@小心车匪路霸！",
            //----------------------------金钱
            "34@2@100",
            "35@2@200",
            "36@2@300",
            "37@2@3000",
            //----------------------------物品
            "38@3@006",
            "39@3@007",
            "40@3@008",
            "41@3@009",
            "42@3@010",
            "43@3@301",
            "44@3@302",
            "45@3@303",
            "46@3@304",
            "47@3@107",
            "48@3@108",
            "49@3@109",
            "50@3@207",
            "51@3@208",
            "52@3@209",
            "53@3@101",
            "54@3@201",
            "55@3@001",
            "56@3@002",
            //----------------------------休息、商店、门
            "57@4",
            "58@5",
            "59@6",
            //----------------------------敌人
            "60@7@0",
            "61@7@1",
            "62@7@2",
            "63@7@3",
            "64@7@4",
            "65@7@5",
            "66@7@6",
            "67@7@7",
            "68@7@8",
            "69@7@9",
            "70@7@10",
            "71@7@11",
            "72@7@12",
            "73@7@13",
            "74@7@14",
            //----------------------------对话
            "75@1@禁止拍照！",
            "76@1@墨镜：增加你的计策伤害值。",
            "77@1@风衣：增加你的计策伤害值。",
            "78@1@防弹背心：增加你的防御力。",
            "79@1@枪套：增加你的攻击力。",
            "80@8",
            "81@1@请你协助我侦破这个案子。",
            "82@1@这两天晚上飞车党跑来跑去的，吵死人了。",
            "83@1@哎，你这家伙，盯着我干什么？小心我扁你哦！",
            "84@1@听说最近黑道活动很频繁哦，经常有火拼呢。",
            "85@1@人的潜力是无限的，有时候你明明觉得到不了那里，却发现自己能到那里。",
            "86@1@现在那些不良分子慢慢都去北边啦，我们做小买卖的也能踏实点了。",
            "87@1@呃……以前周老大在的时候，咱们兄弟混的多好啊……呃，真是怀念过去啊。",
            "88@1@这里通往地下水管，据说有很多不错的东西，只不过里面乱七八糟的没什么人敢进去。",
            "89@1@计算机正在处理数据中…",
            "90@1@交易正在处理中，正等待确定中…",
            "91@1@交易已经完成，请按确定返回上一级菜单。",
            "92@1@操作已成功，请选择你要办理的业务。",
            "93@1@正在查询交易记录中，请稍候…",
            "94@1@查询完毕，交易金额：3千万。交易对象：意大利黑手党。",
            "95@9",
            "96@3@305",
            "97@10",
            "98@11",
            "99@12",
            "100@13",
            "101@0@MapN1,2,24,40",
            "102@0@MapT1,14,1,43",
            "103@14",
            "104@15",
            "105@16@这里水不深，看起来能过去。",
            "106@17@这是一部电脑……它的运算还没有停止。",
            "107@1@深水湾：这里的水实在太深了，过不去。"
        };
        for (int i = 0; i < events.length; ++i) {
            this.events.addElement(new SaveData(events[i]));
        }
        // Only the local array is dropped; the parsed events stay in this.events for the rest of
        // the game.
        events = null;
        System.gc();
    }

    /**
     * Makes mapBuffer and splits tile0 to tile5 into 16 by 16 tiles numbered sheet * 10 + column:
     * sheets 0 to 4 give ten tiles each and sheet 5 gives three, 53 in all, matching tileCount.
     */
    private void loadTiles() {
        mapBuffer = Image.createImage(screenWidth + 16, screenHeight + 16);
        mapBufferGraphics = mapBuffer.getGraphics();
        tileImages = new Image[tileCount];
        try {
            for (int i = 0; i <= 5; ++i) {
                Image img = Image.createImage("/tile" + i + ".png");
                int size = 9;
                if (i == 5) {
                    size = 2;
                }
                for (int j = 0; j <= size; ++j) {
                    final int no = i * 10 + j;
                    tileImages[no] = Image.createImage(TILE_SIZE, TILE_SIZE);
                    tileImages[no].getGraphics().drawImage(img, -TILE_SIZE * j, 0, Graphics.LEFT | Graphics.TOP);
                }
            }
        } catch (Exception ex) {
            System.out.println("MapCanvas 100");
        }
    }

    //取第index个字段（从1开始）
    public static String getField(String text, int index, char separator) {
        // Fields are numbered from 1. For a,b,c index 2 gives "b", 3 gives "c" and 4 gives ""; an
        // index of 0 or less also ends with "" because current starts at 1 and only grows.
        int start = -1;
        int current = 1;
        while (true) {
            int end = text.indexOf(separator, start + 1);
            if (index == current) {
                if (end != -1) {
                    return text.substring(start + 1, end);
                }
                return text.substring(start + 1, text.length());
            }
            if (end == -1) {
                return "";
            }
            current++;
            start = end;
        }
    }

    private static String getField(String text, int index) {
        return getField(text, index, ',');
    }

    /**
     * Returns -1 when the field is missing or not an integer; loadMap and loadGame store that -1
     * as it is.
     */
    private static int parseIntField(String text, int index) {
        try {
            return Integer.parseInt(getField(text, index).trim());
        } catch (Exception ex) {
            return -1;
        }
    }

    public static int parseIntFieldChar(String text, int index, char separator) {
        try {
            return Integer.parseInt(getField(text, index, separator).trim());
        } catch (Exception ex) {
            return -1;
        }
    }

    /**
     * Writes three records: 1 holds the 19 comma fields of name, map and position, stats, bonuses,
     * equipment, passes and itemsDummy; 2 holds heavySlots heavy-weapon codes then itemCapacity
     * item codes, each padded with 0; 3 holds the map changes in binary. loadGame reads the same
     * positions, so the field order in both must match.
     */
    public void saveGame() {
        Storage rms = new Storage("game");
        //角色资料
        String str = playerName + "," + mapName + "," + playerCol + "," + playerRow + "," + mapDepth;
        str += "," + hp + "," + stamina + "," + exp + "," + tonics + "," + money;
        str += "," + strengthBonus + "," + strengthBonus2 + "," + lifeBonus + "," + bodyBonus;
        rms.writeString(1, str + "," + weaponId + "," + armorId + "," + specialId + "," + passCount + "," + itemsDummy);
        //重型武器和物品
        str = "";
        // Padding to fixed counts keeps item codes at fields 9 to 20 however many heavy weapons
        // are owned; 0 marks an empty slot, which loadGame skips.
        int slotCount = heavyWeapons.size();
        if (slotCount > heavySlots) {
            slotCount = heavySlots;
        }
        for (int i = 0; i < slotCount; ++i) {
            final int itemId = ((Integer) heavyWeapons.elementAt(i)).intValue();
            if (str.length() > 0) {
                str += ",";
            }
            str += "" + itemId;
        }
        for (int i = 0; i < heavySlots - slotCount; ++i) {
            str += (str.length() > 0 ? ",0" : "0");
        }
        int itemCount = items.size();
        if (itemCount > itemCapacity) {
            itemCount = itemCapacity;
        }
        for (int i = 0; i < itemCount; ++i) {
            final int itemId = ((Integer) items.elementAt(i)).intValue();
            str += "," + itemId;
        }
        for (int i = 0; i < itemCapacity - itemCount; ++i) {
            str += ",0";
        }
        rms.writeString(2, str);
        //地图变化记录，每条7字节
        final byte[] buffer = new byte[4 + 7 * mapCells.size()];
        Storage.writeInt(mapCells.size(), buffer, 0);
        int i = 4;
        for (int j = 0; j < mapCells.size(); ++j) {
            final Rect cell = (Rect) mapCells.elementAt(j);
            buffer[i] = (byte) cell.x;
            buffer[i + 1] = (byte) cell.y;
            buffer[i + 2] = (byte) cell.width;
            Storage.writeInt(cell.height, buffer, i + 3);
            i += 7;
        }
        rms.writeRecord(3, buffer);
        rms.close();
    }

    /**
     * Returns false without changing state when no save exists, taken to be a first record equal
     * to new. Otherwise restores fields in saveGame's order, rebuilds the heavy-weapon and item
     * lists from non-zero slots, replaces mapCells, and finally reloads the saved map so the
     * replayed changes and view match the restored position.
     */
    public boolean loadGame() {
        Storage rms = new Storage("game");
        String str = rms.readString(1);
        if (str.equals("new")) {
            rms.close();
            return false;
        }
        playerName = getField(str, 1);
        playerName = "发仔：";
        mapName = getField(str, 2);
        playerCol = parseIntField(str, 3);
        playerRow = parseIntField(str, 4);
        mapDepth = parseIntField(str, 5);
        hp = parseIntField(str, 6);
        stamina = parseIntField(str, 7);
        exp = parseIntField(str, 8);
        tonics = parseIntField(str, 9);
        money = parseIntField(str, 10);
        strengthBonus = parseIntField(str, 11);
        strengthBonus2 = parseIntField(str, 12);
        lifeBonus = parseIntField(str, 13);
        bodyBonus = parseIntField(str, 14);
        weaponId = parseIntField(str, 15);
        armorId = parseIntField(str, 16);
        specialId = parseIntField(str, 17);
        passCount = parseIntField(str, 18);
        itemsDummy = parseIntField(str, 19);
        String str2 = rms.readString(2);
        heavyWeapons.removeAllElements();
        for (int i = 0; i < heavySlots; ++i) {
            final int itemId = parseIntField(str2, i + 1);
            if (itemId > 0) {
                heavyWeapons.addElement(new Integer(itemId));
            }
        }
        items.removeAllElements();
        for (int i = 0; i < itemCapacity; ++i) {
            final int itemId = parseIntField(str2, i + heavySlots + 1);
            if (itemId > 0) {
                items.addElement(new Integer(itemId));
            }
        }
        mapCells.removeAllElements();
        final byte[] buffer = rms.readRecord(3);
        // The stored count decides how many 7-byte entries are read, matching the layout written
        // by saveGame.
        int count = Storage.readInt(buffer, 0);
        int i = 4;
        for (int j = 0; j < count; ++j) {
            mapCells.addElement(new Rect(Storage.toUnsigned(buffer[i]), Storage.toUnsigned(buffer[i + 1]), Storage.toUnsigned(buffer[i + 2]), Storage.readInt(buffer, i + 3)));
            i += 7;
        }
        rms.close();
        loadMap(mapName + "," + playerCol + "," + playerRow + "," + mapDepth);
        return true;
    }

    /**
     * Routes each press by gameState; the map and battle handlers mostly set flags for run, while
     * the menu and shop handlers act at once on the event thread.
     */
    public void keyPressed(int keyCode) {
        switch (gameState) {
            case TITLE:
                handleTitleKey(keyCode);
                break;
            case MAPSHOP:
                handleShopKey(keyCode);
                break;
            case MAP:
                handleGameKey(keyCode);
                break;
            case GAMEMENU:
                handleMenuKey(keyCode);
                break;
            case BATTLE:
                handleBattleKey(keyCode);
                break;
            case 6:
                handleUseItemKey(keyCode);
                break;
            case USE_HEAVY_WEAPON:
                handleHeavyWeaponKey(keyCode);
                break;
            default:
                break;
        }
    }

    /**
     * The right soft key (-7) returns to the battle; left soft, fire or the 5 key uses the
     * highlighted entry, found in heavyNames by name. Any other key moves the cursor. If stamina
     * is short an alert appears and the menu stays open.
     */
    private void handleHeavyWeaponKey(int keyCode) {
        if (keyCode == -7) {
            gameState = BATTLE;
            repaint();
            serviceRepaints();
            return;
        }
        if (keyCode == -6 || keyCode == -5 || keyCode == 53) {
            final int i = menuCursor - 1;                  //menuCursor从1开始
            final String s = menuItems[i];
            for (int j = 0; j < heavyNames.length; ++j) {   //匹配武器
                if (s.equals(heavyNames[j])) {
                    if (stamina < heavyStamina[j]) {         //体力不足
                        showAlert(this, "使用重型武器", "没有足够的体力值。");
                        return;
                    }
                    stamina -= heavyStamina[j];
                    // Indices above heavySlots (8) are the special-item entries added from
                    // specialId. They cost stamina and raise battleBonus instead of dealing damage.
                    if (j > heavySlots) {                    //特殊道具：力量上升
                        ++battleBonus;
                        battleTurn = 0;
                        battleMessage = playerName + "使用" + heavyNames[j] + "力量上升。";
                    } else {                                 //攻击类重型武器
                        // For example, attackPower 12 with index 2 (attack 24) gives 36; against
                        // defense 20 and health 50 the reduction is 20*50/100 = 10, so 26 damage.
                        // Indices 1..4 are reduced by currentEnemy.health percent and 5..8 by
                        // currentEnemy.speed percent. The matching special item adds level*(1 +
                        // battleBonus).
                        int value = attackPower() + heavyAttack[j];
                        if (specialId == 1 && 1 <= j && j <= 4) {
                            value += getLevel() * (1 + battleBonus);
                        }
                        if (specialId == 2 && 5 <= j && j <= 8) {
                            value += getLevel() * (1 + battleBonus);
                        }
                        final int defense = currentEnemy.defense;
                        int reduced;
                        if (1 <= j && j <= 4) {
                            reduced = defense * currentEnemy.health / 100;
                        } else {
                            reduced = defense * currentEnemy.speed / 100;
                        }
                        int damage = value - reduced;
                        if (damage <= 0) {
                            damage = 1;
                        }
                        enemyHp -= damage;
                        if (enemyHp < 0) {
                            enemyHp = 0;
                        }
                        battleTurn = 0;
                        battleMessage = playerName + "使用" + heavyNames[j] + "：" + damage + "损害";
                    }
                    gameState = BATTLE;
                    repaint();
                    serviceRepaints();
                }
            }
            gameState = BATTLE;
            repaint();
            serviceRepaints();
            return;
        }
        jumpMenucursor(mapKeyCode(keyCode));
    }

    /**
     * On selection the first item with that name is removed, its effect applied and the battle
     * resumes on the player's turn; using an item does not give the enemy a move.
     */
    private void handleUseItemKey(int keyCode) {
        if (keyCode == -7) {
            gameState = BATTLE;
            repaint();
            serviceRepaints();
            return;
        }
        if (keyCode == -6 || keyCode == -5 || keyCode == 53) {
            final int i = menuCursor - 1;
            final String s = menuItems[i];
            removeItemByName(s);
            applyItemEffect(s);
            battleTurn = 0;
            battleMessage = playerName + "使用" + s + "。";
            gameState = BATTLE;
            repaint();
            serviceRepaints();
            return;
        }
        jumpMenucursor(mapKeyCode(keyCode));
    }

    /**
     * Handles the four shop screens chosen by shopMenu; each clears menuInitialized when it
     * changes screens so run rebuilds the list. A completed purchase returns straight to the map,
     * a sale returns to the top shop menu.
     */
    private void handleShopKey(int keyCode) {
        switch (shopMenu) {
            case 0:
                if (keyCode == -7) {                    //返回
                    gameState = MAP;
                    dialogType = 0;
                    shopMenu = 0;
                    menuInitialized = false;
                    break;
                }
                if (keyCode != -6 && keyCode != -5 && keyCode != 53) {
                    jumpMenucursor(mapKeyCode(keyCode));    //菜单选择
                    break;
                }
                switch (menuCursor) {
                    case 1:
                        shopMenu = 1;                   //购买物品
                        menuInitialized = false;
                        return;
                    case 2:
                        shopMenu = 2;                   //卖出物品
                        menuInitialized = false;
                        return;
                    case 3:
                        shopMenu = 3;                   //购买重武器
                        menuInitialized = false;
                        return;
                    default:
                        return;
                }
            case 1: {
                if (keyCode == -7) {
                    shopMenu = 0;                       //返回到购物菜单
                    menuInitialized = false;
                    break;
                }
                if (keyCode != -6 && keyCode != -5 && keyCode != 53) {
                    jumpMenucursor(mapKeyCode(keyCode));
                    break;
                }
                // Turns the cursor back into an item code by the ranges used to build the list:
                // entries 0 to 4 are consumables 1 to 5, 5 to 10 weapons 101 to 106, 11 to 16
                // armour 201 to 206. Cursor 7 gives i = 6, weapon 2, code 102 at price 500.
                final int i = menuCursor - 1;
                int value = 0;
                int price = 0;
                if (i < 5) {
                    value = i + 1;
                    price = itemPrice[value];
                } else if (i < 11) {
                    value = i - 5 + 1;
                    price = weaponPrice[value];
                    value += 100;
                } else if (i < 17) {
                    final int j = i - 11 + 1;
                    price = armorPrice[j];
                    value = j + 200;
                }
                if (price > money) {
                    showAlert(this, "购买装备", "你身上的钱不够了。");
                    return;
                }
                money -= price;
                items.addElement(new Integer(value));
                gameState = MAP;
                dialogType = 0;
                shopMenu = 0;
                menuInitialized = false;
                return;
            }
            case 2: {
                if (keyCode == -7) {
                    shopMenu = 0;
                    menuInitialized = false;
                    break;
                }
                if (keyCode != -6 && keyCode != -5 && keyCode != 53) {
                    jumpMenucursor(mapKeyCode(keyCode));
                    break;
                }
                // The price is read back from the text after the '-' in the menu entry, already
                // halved, and the first carried item whose trimmed name matches is removed; an
                // unparsable price leaves it at 0.
                final int i = menuCursor - 1;
                final String s = menuItems[i];
                int price = 0;
                try {
                    price = Integer.parseInt(getField(s, 2, '-').trim());
                } catch (Exception ex) {
                }
                final String itemName = getField(s, 1, '-').trim();
                for (int j = 0; j < items.size(); ++j) {
                    final int value = ((Integer) items.elementAt(j)).intValue();
                    if (itemName.equals(getItemName(value / 100, value % 100).trim())) {
                        items.removeElementAt(j);
                        money += price;
                        break;
                    }
                }
                shopMenu = 0;
                menuInitialized = false;
                return;
            }
            case 3: {
                if (keyCode == -7) {
                    shopMenu = 0;
                    menuInitialized = false;
                    break;
                }
                if (keyCode != -6 && keyCode != -5 && keyCode != 53) {
                    jumpMenucursor(mapKeyCode(keyCode));
                    break;
                }
                // menuCursor doubles as the heavyNames index because the list was built from
                // indices 1 to 8 in order; a weapon already owned is refused.
                int value = menuCursor;
                for (int j = 0; j < heavyWeapons.size(); ++j) {
                    if (value == ((Integer) heavyWeapons.elementAt(j)).intValue()) {
                        showAlert(this, "购买重型武器", "你已经有这种武器了。");
                        return;
                    }
                }
                if (heavyPrice[value] > money) {
                    showAlert(this, "购买重型武器", "你买不起这种武器。");
                    return;
                }
                money -= heavyPrice[value];
                heavyWeapons.addElement(new Integer(value));
                gameState = MAP;
                dialogType = 0;
                shopMenu = 0;
                menuInitialized = false;
                return;
            }
            default:
                break;
        }
    }

    //战斗中的按键
    private void handleBattleKey(int keyCode) {
        // Only records which key is down; run acts on the flags and keyReleased clears them.
        // Besides the soft and fire keys, the number keys 2, 8, 4 and 6 act as up, down, left and
        // right.
        if (keyCode == -6) {
            keySoft = true;
        } else if (keyCode == -5 || keyCode == 53) {
            keyFire = true;
        } else if (keyCode == -1 || keyCode == 50) {
            keyUp = true;
        } else if (keyCode == -2 || keyCode == 56) {
            keyDown = true;
        } else if (keyCode == -3 || keyCode == 52) {
            keyLeft = true;
        } else if (keyCode == -4 || keyCode == 54) {
            keyRight = true;
        }
    }

    /**
     * Handles the in-game menus by itemMenu: the top, player and system menus switch between each
     * other, the help and about pages scroll, and USE, MANAGE_ARMOR and DROP_ITEM change the
     * inventory and return to the map. In every list the right soft key goes back one level.
     */
    private void handleMenuKey(int keyCode) {
        switch (itemMenu) {
            case 0:
                if (keyCode == -7) {
                    gameState = MAP;
                    break;
                }
                if (keyCode != -6 && keyCode != -5 && keyCode != 53) {
                    jumpMenucursor(mapKeyCode(keyCode));
                    break;
                }
                switch (menuCursor) {
                    case 1:
                        itemMenu = 1;
                        menuInitialized = false;
                        break;
                    case 2:
                        itemMenu = 2;
                        menuInitialized = false;
                        break;
                    case 3:
                        exitGame();
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                if (keyCode == -7) {
                    itemMenu = 0;
                    menuInitialized = false;
                    break;
                }
                if (keyCode != -6 && keyCode != -5 && keyCode != 53) {
                    jumpMenucursor(mapKeyCode(keyCode));
                    break;
                }
                switch (menuCursor) {
                    case 1:
                        showAlert(this, playerName, describeStats());
                        break;
                    case 2:
                        itemMenu = USE;
                        menuInitialized = false;
                        break;
                    case 3:
                        itemMenu = MANAGE_ARMOR;
                        menuInitialized = false;
                        break;
                    case 4:
                        itemMenu = DROP_ITEM;
                        menuInitialized = false;
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                if (keyCode == -7) {
                    itemMenu = 0;
                    menuInitialized = false;
                    break;
                }
                if (keyCode != -6 && keyCode != -5 && keyCode != 53) {
                    jumpMenucursor(mapKeyCode(keyCode));
                    break;
                }
                switch (menuCursor) {
                    case 1:
                        // A new game resets stats and returns to the map; maps already cached are
                        // reused, with the list of changes emptied.
                        resetGame();
                        gameState = MAP;
                        itemMenu = 0;
                        menuInitialized = false;
                        break;
                    case 2:
                        if (!loadGame()) {
                            showAlert(this, "载入游戏", " 没有找到旧的存档。");
                            return;
                        }
                        gameState = MAP;
                        itemMenu = 0;
                        menuInitialized = false;
                        break;
                    case 3:
                        // mapMode is 0 only until the map has finished loading, so there is
                        // nothing to save yet.
                        if (mapMode == 0) {
                            showAlert(this, "保存游戏", "请先开始游戏，目前没有可保存的游戏。");
                            return;
                        }
                        saveGame();
                        gameState = MAP;
                        itemMenu = 0;
                        menuInitialized = false;
                        break;
                    case 4:
                        //游戏帮助
                        itemMenu = GAMEHELP;
                        menuInitialized = false;
                        break;
                    case 5:
                        //游戏关于
                        itemMenu = GAMEABOUT;
                        menuInitialized = false;
                        break;
                    default:
                        break;
                }
                break;
            case GAMEHELP:
                switch (keyCode) {
                    case -7:
                    case -6:
                    case -5:
                        // Leaving a page resets textY to its starting 22; scrolling down stops
                        // past -580 for help and -80 for about, and scrolling up stops at 0.
                        textY = 22;
                        itemMenu = 2;
                        menuInitialized = false;
                        System.gc();
                        break;
                    case -2:
                    case 56:
                        if (textY > -580) {
                            textY -= lineSpacing;
                        }
                        break;
                    case -1:
                    case 50:
                        textY += lineSpacing;
                        if (textY > 0) {
                            textY = 0;
                        }
                        break;
                    default:
                        break;
                }
                repaint();
                serviceRepaints();
                break;
            case GAMEABOUT:
                switch (keyCode) {
                    case -7:
                    case -6:
                    case -5:
                        textY = 22;
                        itemMenu = 2;
                        menuInitialized = false;
                        System.gc();
                        break;
                    case -2:
                    case 56:
                        if (textY > -80) {
                            textY -= lineSpacing;
                        }
                        break;
                    case -1:
                    case 50:
                        textY += lineSpacing;
                        if (textY > 0) {
                            textY = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case USE: { //使用物品
                if (keyCode == -7) {
                    itemMenu = 1;
                    menuInitialized = false;
                    break;
                }
                if (keyCode != -6 && keyCode != -5 && keyCode != 53) {
                    jumpMenucursor(mapKeyCode(keyCode));
                    break;
                }
                final int i = menuCursor - 1;
                final String s = menuItems[i];
                removeItemByName(s);
                applyItemEffect(s);
                gameState = MAP;
                dialogType = 0;
                itemMenu = 0;
                menuInitialized = false;
                return;
            }
            case MANAGE_ARMOR: { //装备物品
                if (keyCode == -7) {
                    itemMenu = 1;
                    menuInitialized = false;
                    break;
                }
                if (keyCode != -6 && keyCode != -5 && keyCode != 53) {
                    jumpMenucursor(mapKeyCode(keyCode));
                    break;
                }
                // The chosen item leaves the inventory and its name is matched against weapons,
                // then armour, then special items; whatever was equipped in that slot goes back
                // into items as its code, 100, 200 or 300 plus its index. Equipping weapon 2 while
                // weapon 1 is held adds code 101 and sets weaponId to 2.
                final int index = menuCursor - 1;
                final String s = menuItems[index];
                removeItemByName(s);
                boolean ok = false;
                for (int i = 0; i < weaponNames.length; ++i) {
                    if (s.equals(weaponNames[i])) {
                        if (weaponId > 0) {
                            items.addElement(new Integer(100 + weaponId));
                        }
                        weaponId = i;
                        ok = true;
                        break;
                    }
                }
                if (!ok) {
                    for (int i = 0; i < armorNames.length; ++i) {
                        if (s.equals(armorNames[i])) {
                            if (armorId > 0) {
                                items.addElement(new Integer(200 + armorId));
                            }
                            armorId = i;
                            ok = true;
                            break;
                        }
                    }
                }
                if (!ok) {
                    for (int i = 0; i < specialNames.length; ++i) {
                        if (s.equals(specialNames[i])) {
                            if (specialId > 0) {
                                items.addElement(new Integer(300 + specialId));
                            }
                            specialId = i;
                            break;
                        }
                    }
                }
                gameState = MAP;
                dialogType = 0;
                itemMenu = 0;
                menuInitialized = false;
                return;
            }
            case DROP_ITEM: {
                if (keyCode == -7) {
                    itemMenu = 1;
                    menuInitialized = false;
                    break;
                }
                if (keyCode != -6 && keyCode != -5 && keyCode != 53) {
                    jumpMenucursor(mapKeyCode(keyCode));
                    break;
                }
                final int i = menuCursor - 1;
                items.removeElementAt(i);
                gameState = MAP;
                dialogType = 0;
                itemMenu = 0;
                menuInitialized = false;
                return;
            }
            default:
                break;
        }
    }

    /**
     * Removes only the first item whose name matches, leaving duplicates in place; nothing happens
     * when none match.
     */
    public void removeItemByName(String name) {
        for (int i = 0; i < items.size(); ++i) {
            final int value = ((Integer) items.elementAt(i)).intValue();
            if (name.equals(getItemName(value / 100, value % 100))) {
                items.removeElementAt(i);
                break;
            }
        }
    }

    /**
     * Applies a consumable by its name: index 1 adds 20 health, 4 adds 100, 2 adds 20 stamina, 3
     * adds a tonic and 5 refills both; gains are capped at the current maximum. Health 30 of 36
     * plus 20 gives 50, cut to 36. Other names do nothing.
     */
    public void applyItemEffect(String name) {
        if (name.equals(itemNames[1])) {          //急救包
            hp += 20;
            if (hp > maxHp()) {
                hp = maxHp();
            }
        } else if (name.equals(itemNames[2])) {   //医疗包
            stamina += 20;
            if (stamina > maxStamina()) {
                stamina = maxStamina();
            }
        } else if (name.equals(itemNames[3])) {   //能量药剂
            ++tonics;
        } else if (name.equals(itemNames[4])) {   //弹药补给
            hp += 100;
            if (hp > maxHp()) {
                hp = maxHp();
            }
        } else if (name.equals(itemNames[5])) {   //能源补给
            hp = maxHp();
            stamina = maxStamina();
        }
    }

    /**
     * Builds the multi-line text for the player-status alert from the live values and the derived
     * ratings.
     */
    public String describeStats() {
        String str = "等级：" + getLevel() + "\n";
        str += "升级剩余经验值：" + getExpToNextLevel() + "\n";
        str += "生命：" + hp + "/" + maxHp() + "\n";
        str += "体力： " + stamina + "/" + maxStamina() + "\n";
        str += "力量：" + attackPower() + "\n";
        str += "攻击力： " + attackRating() + "\n";
        str += "防御力： " + defensePower() + "\n";
        str += "金钱：" + money + "\n";
        str += "通行证：" + passCount + "\n";
        str += "特殊道具：" + specialNames[specialId] + "\n";
        str += "武器装备：" + weaponNames[weaponId] + "\n";
        str += "防护装备：" + armorNames[armorId] + "\n";
        str += "重型武器：\n";
        for (int i = 0; i < heavyWeapons.size(); ++i) {
            final int item = ((Integer) heavyWeapons.elementAt(i)).intValue();
            str += " * " + heavyNames[item] + "\n";
        }
        return str;
    }

    //升级还需要的经验值
    public int getExpToNextLevel() {
        // Repeats getLevel's loop and returns what is left of the current step: with 1500 exp the
        // loop ends holding 100 of 1000, so 900 remain.
        int startLevel = 1;
        int exp = this.exp;
        int expNeed = 600;
        while (exp >= expNeed) {
            ++startLevel;
            exp -= expNeed;
            expNeed += 200;
        }
        return expNeed - exp;
    }

    //把按键码转换为菜单使用的键值
    protected int mapKeyCode(int keyCode) {
        // Results match the MIDP Canvas game actions (1 up, 6 down, 2 left, 5 right, 8 fire, 9 to
        // 12 game A to D); the soft keys and the 0, 1 and 3 keys give 0, and other codes pass
        // through unchanged. Only 1 and 6 move a menu cursor.
        int gameKey;
        if (keyCode == -6 || keyCode == -7 || keyCode == 49 || keyCode == 51 || keyCode == 48) {
            gameKey = 0;
        } else if (keyCode == -1 || keyCode == 50) {
            gameKey = 1;
        } else if (keyCode == -2 || keyCode == 56) {
            gameKey = 6;
        } else if (keyCode == -3 || keyCode == 52) {
            gameKey = 2;
        } else if (keyCode == -4 || keyCode == 54) {
            gameKey = 5;
        } else if (keyCode == -5 || keyCode == 53 || keyCode == -10) {
            gameKey = 8;
        } else if (keyCode == 55) {
            gameKey = 9;
        } else if (keyCode == 57) {
            gameKey = 10;
        } else if (keyCode == 42) {
            gameKey = 11;
        } else if (keyCode == 35) {
            gameKey = 12;
        } else {
            gameKey = keyCode;
        }
        return gameKey;
    }

    //移动菜单光标
    private void jumpMenucursor(int keyCode) {
        // Keeps the 1-based cursor inside 1..menuCount and the window from menuScroll to
        // menuScroll + menuVisible - 1 around it. With 5 visible entries, moving down from cursor
        // 5 at scroll 1 gives cursor 6, and 6 >= 1 + 5, so scroll becomes 2.
        if (keyCode == 1 && menuCursor > 1) {
            --menuCursor;
            if (menuCursor < menuScroll) {
                --menuScroll;
            }
            repaint();
        } else if (keyCode == 6 && menuCursor < menuCount) {
            ++menuCursor;
            if (menuCursor >= menuScroll + menuVisible) {
                ++menuScroll;
            }
            repaint();
        }
    }

    //地图界面的按键
    private void handleGameKey(int keyCode) {
        if (!mapLoaded) {
            return;
        }
        // The left soft key answers the drawn question given by dialogType 102 to 109; any other
        // dialog is just closed.
        if (keyCode == -6) {                     //左软键：对话框选“是”
            if (dialogType == 102) {             //休息
                if (money < 100) {
                    dialogType = 1;
                    dialogText = "对不起，你的钱不够了。";
                    repaint();
                    serviceRepaints();
                    return;
                }
                // Resting costs 100, restores health and stamina to their maximums and moves the
                // player to column 4, row 13 of the current map.
                money -= 100;
                hp = maxHp();
                stamina = maxStamina();
                playerCol = 4;
                playerRow = 13;
                mapDepth = 40;
                updateViewport();
                dialogType = 0;
            } else if (dialogType == 103) {      //商店交易
                gameState = MAPSHOP;
                menuInitialized = false;
            } else if (dialogType == 104) {      //开门
                // Spending a pass removes the door's event but keeps its tile and object, and the
                // change is recorded.
                passCount--;
                mapData[eventCol][eventRow] = mapData[eventCol][eventRow] % 10000;
                updateMapCell(getMapIndex(mapName), eventCol, eventRow, mapData[eventCol][eventRow]);
                dialogType = 0;
            } else if (dialogType == 105) {      //遭遇敌人
                dialogType = 0;
                startBattle(encounterEnemy, encounterMap, encounterCol, encounterRow);
                gameState = BATTLE;
                return;
            } else if (dialogType == 106) {      //和刘警官对话
                dialogType = 0;
                ++passCount;
                // The conversation replaces the cell's event with 81 while keeping tile and
                // object, and grants one pass; event 81 is a plain type-1 sign, so the
                // conversation is offered only once.
                mapData[eventCol][eventRow] = mapData[eventCol][eventRow] % 10000 + 810000;
                updateMapCell(getMapIndex(mapName), eventCol, eventRow, mapData[eventCol][eventRow]);
                showDialog(this, "刘警官", "您就是周先生吗？我是刘督察，负责这次的案件。我们有一个非常不好的消息要告诉您，有匪徒对您家实行了抢劫，您的家人已经全部遇害了。我们知道您现在一定很难过，不过您能配合我们做一下调查吗。您知道您有什么仇家吗？或者最近有没有得罪过什么人？周先生，我们在检查的时候发现您的老婆不在家里，请问有没有可能是您的老婆干的？周先生，请您一定要控制情绪，积极和警方配合一起抓到杀害您家人的凶手。如果您还想到什么和本案有关的线索，请一定要及时通知我们。目前我们已经封锁了现场，按理说您是不能进去的，不过我这里有一把钥匙，您可以用它来打开一扇门去拿点东西。");
                return;
            } else if (dialogType == 108) {      //解救人质
                // The rescue sets the cell to 960022: event 96, which gives item code 305, on tile
                // 22 with no object; once that item is picked up the cell becomes tile 23.
                mapData[eventCol][eventRow] = 960022;
                updateMapCell(getMapIndex(mapName), eventCol, eventRow, mapData[eventCol][eventRow]);
                dialogType = 0;
                showDialog(this, "夫人", "哦，亲爱的你怎么来了，我以为我永远见不到你了。我是被一个叫飞仔的人绑架来的，那天早上他敲门说有事情要找你，我就开门让他进来了，没想到他杀害了公公婆婆，把家里弄得乱七八糟，还把我打晕了，等我醒来以后我就在这里了。他们没有为难我，只是把我关在这里，他们说要找你有事。老公，你不是已经退隐江湖，金盆洗手了吗？为什么他们还要找上我们呢？我们快点离开这里吧，到远远的别的国家去，要不然说不定他们什么时候还会找到我们的。");
                return;
            } else if (dialogType == 109) {      //酒保提示
                dialogType = 1;
                // Hints are shown in turn, hintIndex cycling through 0 to 7 and then wrapping to
                // 0.
                switch (hintIndex) {
                    case 0:
                        dialogText = "酒保：你想去混黑道？怎么也得去搞几件顺手的武器吧。";
                        break;
                    case 1:
                        dialogText = "酒保：有时候机会只有1次，一把钥匙只能开一次门。";
                        break;
                    case 2:
                        dialogText = "酒保：有的时候光武力是解决不了问题的，多试试用点计策，有些人很容易上当的。";
                        break;
                    case 3:
                        dialogText = "酒保：要多注意自己的状态，别病泱泱了还去和人打。";
                        break;
                    case 4:
                        dialogText = "酒保：有时候吃点东西能增长你的攻击力。";
                        break;
                    case 5:
                        dialogText = "酒保：一定要找到适合自己的武器，才能做大事！";
                        break;
                    case 6:
                        dialogText = "酒保：多注意周围的环境，到处翻翻说不定能找到不少好东西呢。";
                        break;
                    case 7:
                        dialogText = "酒保：听说，有人在深水湾见过你老婆。";
                        break;
                    default:
                        break;
                }
                ++hintIndex;
                if (hintIndex > 7) {
                    hintIndex = 0;
                }
                repaint();
                serviceRepaints();
                return;
            } else {
                dialogType = 0;
            }
        } else if (keyCode == -7) {              //右软键
            // The right soft key first closes any dialog; with none open it opens the game menu
            // during play or exits after the game has ended.
            if (dialogType > 0) {
                dialogType = 0;
                return;
            }
            if (mapMode == 1) {
                menuInitialized = false;
                gameState = GAMEMENU;
            } else if (mapMode == 2) {
                exitGame();
            }
        } else if (keyCode == -5 || keyCode == 53) {
            // Fire closes any open dialog; the direction keys below are ignored while any dialog
            // is showing.
            dialogType = 0;
            keyFire = true;
        } else if (keyCode == -1 || keyCode == 50) {
            if (dialogType > 0) {
                return;
            }
            keyUp = true;
        } else if (keyCode == -2 || keyCode == 56) {
            if (dialogType > 0) {
                return;
            }
            keyDown = true;
        } else if (keyCode == -3 || keyCode == 52) {
            if (dialogType > 0) {
                return;
            }
            keyLeft = true;
        } else if (keyCode == -4 || keyCode == 54) {
            if (dialogType > 0) {
                return;
            }
            keyRight = true;
        }
    }

    /**
     * Delegates to showAlert with the same arguments.
     */
    public static void showDialog(Displayable current, String title, String text) {
        showAlert(current, title, text);
    }

    /**
     * Shows a modal alert with no timeout over the current screen; when it is dismissed the
     * display returns to current, while the run thread keeps looping.
     */
    public static void showAlert(Displayable current, String title, String text) {
        Alert al = new Alert(title, text, null, null);
        al.setTimeout(Alert.FOREVER);
        Rings.display.setCurrent(al, current);
    }

    /**
     * Clears a held flag when its key is released, only in MAP and BATTLE; in other states a
     * release does nothing, which is why the state changes that need it call clearKeys.
     */
    public void keyReleased(int keyCode) {
        switch (gameState) {
            case MAP:
            case BATTLE:
                if (keyCode == -6) {
                    keySoft = false;
                } else if (keyCode == -7) {
                    break;
                } else if (keyCode == -5 || keyCode == 53) {
                    keyFire = false;
                } else if (keyCode == -1 || keyCode == 50) {
                    keyUp = false;
                } else if (keyCode == -2 || keyCode == 56) {
                    keyDown = false;
                } else if (keyCode == -3 || keyCode == 52) {
                    keyLeft = false;
                } else if (keyCode == -4 || keyCode == 54) {
                    keyRight = false;
                }
                break;
            default:
                break;
        }
    }

    //标题画面的按键
    private void handleTitleKey(final int keyCode) {
        // On the title strip left and right cycle startIndex through 0 to 3 with wrap-around;
        // selecting 0 sets gameState to MAP, where run starts loading, 1 and 2 open the help and
        // about pages, and 3 exits.
        switch (startMenu) {
            case 0:
                if (keyCode == -3 || keyCode == 52) {        //左移
                    --startIndex;
                    if (startIndex < 0) {
                        startIndex = 3;
                    }
                } else if (keyCode == -4 || keyCode == 54) { //右移
                    ++startIndex;
                    if (startIndex > 3) {
                        startIndex = 0;
                    }
                } else if (keyCode == -5 || keyCode == -6 || keyCode == 53) {
                    if (startIndex == 0) {
                        gameState = MAP;
                    } else if (startIndex == 1) {
                        startMenu = 1;
                    } else if (startIndex == 2) {
                        startMenu = 2;
                    } else if (startIndex == 3) {
                        exitGame();
                    }
                }
                break;
            case 1:
                switch (keyCode) {
                    case -7:
                    case -6:
                    case -5:
                        textY = 22;
                        startMenu = 0;
                        System.gc();
                        break;
                    case -2:
                    case 56:
                        if (textY > -580) {
                            textY -= lineSpacing;
                        }
                        break;
                    case -1:
                    case 50:
                        textY += lineSpacing;
                        if (textY > 0) {
                            textY = 0;
                        }
                        break;
                    default:
                        break;
                }
                repaint();
                serviceRepaints();
                break;
            case 2:
                switch (keyCode) {
                    case -7:
                    case -6:
                    case -5:
                        textY = 22;
                        startMenu = 0;
                        System.gc();
                        break;
                    case -2:
                    case 56:
                        if (textY > -80) {
                            textY -= lineSpacing;
                        }
                        break;
                    case -1:
                    case 50:
                        textY += lineSpacing;
                        if (textY > 0) {
                            textY = 0;
                        }
                        break;
                    default:
                        break;
                }
                repaint();
                serviceRepaints();
                break;
            default:
                break;
        }
    }

    /**
     * Clears every held-key flag; used before battle actions and on hide so a press is acted on
     * only once.
     */
    private void clearKeys() {
        keySoft = false;
        keyFire = false;
        keyUp = false;
        keyLeft = false;
        keyRight = false;
        keyDown = false;
    }

    /**
     * Sleeps the calling thread; an interruption is only printed, so the wait may end early.
     */
    private void sleepMs(int delay) {
        try {
            Thread.sleep(delay);
        } catch (InterruptedException ex) {
            System.out.println("DragonCanvas Error 02");
        }
    }
}
