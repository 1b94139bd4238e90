/**
 * Presents a paged settings menu whose options live in public static byte fields shared with the
 * rest of the game, and edits a working copy of one page at a time. setPage copies the page's
 * static fields into the shared values array, and handleKey moves the cursor and changes values.
 * The confirm keys write values back to the statics, save them, send status and close the menu,
 * while cancel closes without writing. On pages 1 and 2, row 0 is a preset whose choice fills in
 * the other rows, and changing any other row recomputes which preset, if any, matches. draw
 * renders the labels, option boxes and a scrolling hint for the selected choice, and needs setPage
 * to have filled values first.
 */
public final class OptionsMenu {
    /**
     * Index of the highlighted row within the current page; setPage resets it to 0, and the up and
     * down keys wrap it at both ends.
     */
    private byte cursor = 0; // 当前选中项索引
    /**
     * Static, so it is shared by every instance along with values; setPage sets it from the row
     * count in labels.
     */
    private static byte itemCount = 0; // 当前页面选项数量
    /**
     * One byte per row, each an index into that row's choices in optionTexts. It stays null until
     * setPage runs, and changes reach the public fields only when the user confirms.
     */
    private static byte[] values = null; // 各选项当前值
    /**
     * Indexed by page, then row. The five pages have 13, 10, 7, 6 and 2 rows, and these lengths
     * set itemCount and the size of values, so each must match the field list copied in setPage
     * and handleKey.
     */
    private static String[][] labels = { // 页面及选项名称
                                         { "角色名称显示", "PK模式显示", "公会名称显示", "自动行走开关", "请求接受方式",
                                                 "怪物信息显示", "NPC名称显示", "小地图显示", "信息滚动速度", "战斗辅助线",
                                                 "界面配色", "速度检测开关", "天气效果显示" },
                                         { "推荐配置", "装备显示", "个性颜色显示", "武功效果显示", "辅助特效显示",
                                                 "玩家显示数量", "NPC形象显示", "怪物形象显示", "坐骑显示", "动态效果开关" },
                                         { "推荐配置", "建筑形象显示", "信息接受速度", "接收聊天信息", "玩家显示数量",
                                                 "NPC形象显示", "怪物形象显示" },
                                         { "世界信息显示", "私聊信息显示", "队伍信息显示", "帮派信息显示", "门派信息显示",
                                                 "系统信息显示" }, { "音乐设置", "音效设置" } };
    /**
     * Indexed by page, row and value. The length of each innermost array is that row's number of
     * choices, which caps the right key and picks the spacing in drawOptions.
     */
    public static final String optionTexts[][][] = { // 各选项的可选值文本
                                                     {
                                                             { "完全", "仅己", "仅他", "关闭" },
                                                             { "显示", "屏蔽" },
                                                             { "完全", "仅己", "仅他", "关闭" },
                                                             { "开启", "关闭" },
                                                             { "弹出", "列表" },
                                                             { "靠近", "永久" },
                                                             { "显示", "关闭" },
                                                             { "显示", "关闭" },
                                                             { "中", "慢", "快" },
                                                             { "关闭", "显示" },
                                                             { "宝石蓝", "自然绿", "中国红" },
                                                             { "开启", "关闭" },
                                                             { "显示", "关闭" } },
                                                     {
                                                             { "高", "中", "低", "自定义" },
                                                             { "完全", "仅自己", "关闭" },
                                                             { "完全", "仅自己", "简化" },
                                                             { "完全", "简化", "关闭" },
                                                             { "完全", "简化", "关闭" },
                                                             { "完全", "简化", "关闭" },
                                                             { "完全", "简化" },
                                                             { "完全", "简化" },
                                                             { "完全", "仅自己", "关闭" },
                                                             { "显示", "屏蔽" } },
                                                     {
                                                             { "高", "中", "低", "自定义" }, { "完全", "关闭" }, { "高速", "低速" },
                                                             { "接收", "除公聊", "关闭" }, { "完全", "简化", "关闭" }, { "完全", "简化" },
                                                             { "完全", "简化" } }, { { "开", "关" }, { "开", "关" }, { "开", "关" },
                                                             { "开", "关" }, { "开", "关" }, { "开", "关" } },
                                                     {
                                                             { "关", "小", "中", "大" },
                                                             { "关", "小", "中", "大" } } };

    /**
     * Same page, row and value shape as optionTexts. draw looks up the hint for the selected row's
     * current value, so every inner array here needs as many entries as the matching choice list.
     */
    private static final String[][][] optionHints = { // 各选项的提示信息
                                                      { { "显示[附近所有玩家]的昵称和等级.", "仅显示[自己]的昵称.", "仅显示[附近其他玩家]的昵称和等级.",
                                                              "[屏蔽]所有玩家的昵称和等级." },
                                                              { "[显示]其他玩家[名称前方]的[PK模式文字].",
                                                                      "[屏蔽]其他玩家[名称前方]的[PK模式文字]." },
                                                              { "显示[所有]玩家的公会名称.", "仅显示[自己]的公会名称.", "仅显示[其他玩家]的公会名称.",
                                                                      "[屏蔽]所有玩家的公会名称." },
                                                              { "[双击]同一方向键,角色将会[自动行走].([导航键]控制行走方向)",
                                                                      "[双击]方向键,将[不会]使角色自动行走." },
                                                              { "接收请求信息(组队/交易等)时,[立刻]弹出确认窗口.",
                                                                      "接收请求信息(组队/交易等)时,从[请求列表]中[查看]并[操作]请求.(不立即弹出)" },
                                                              { "[靠近]怪物后,才显示其:名称,等级,生命值信息.", "[永久]显示怪物:名称,等级,生命值信息." },
                                                              { "[显示]全部NPC的名称.", "[屏蔽]全部NPC的名称." },
                                                              { "[开启]位于屏幕角落的[小地图].", "[关闭]位于屏幕角落的[小地图]." },
                                                              { "聊天,公告等信息的滚动速度为[中].", "聊天,公告等信息的滚动速度为[慢].",
                                                                      "聊天,公告等信息的滚动速度为[快]." },
                                                              { "[关闭]辅助线的显示.",
                                                                      "[受到攻击]时,[敌我]间会出现白色[连线],可精确[分辨]攻击自己的敌人." },
                                                              { "将[所有界面]的[配色]变更为优雅的秘蓝宝石色.",
                                                                      "将[所有界面]的[配色]变更为超酷的银灰金属色.",
                                                                      "将[所有界面]的[配色]变更为神秘的炫紫水晶色." },
                                                              { "游戏运行[速度]太[低]时,会自动收到[修改]画面设置的建议提示.",
                                                                      "[不显示]画面设置的建议提示." },
                                                              { "[显示]天气效果.", "[不显示]天气效果." } },
                                                      { { "将所有选项设置为[最高]效果,可获得[最绚丽]的游戏画面体验.(对[手机性能]有[较高要求])",
                                                              "将所有选项设置为[中等]效果,[降低]装备,技能等部分特效以[提高游戏速度].",
                                                              "将所有选项设置为[最低]效果,[关闭绝大部分]效果,最大幅度[提高游戏速度].",
                                                              "自定义设置" },
                                                              { "[完全显示]所有玩家[装备]和[时装]的[变装效果].",
                                                                      "[仅]显示[自身装备]和[时装]的[变装效果].([中]幅[提高]游戏[速度])",
                                                                      "[屏蔽]所有玩家[装备]和[时装]的[变装效果].([大]幅[提高]游戏[速度])" },
                                                              { "[完全显示]所有玩家[装备]的[个性颜色].",
                                                                      "[仅]完全显示[自身装备]的[个性颜色].([中]幅[提高]游戏[速度])",
                                                                      "[简化显示]所有玩家[装备]的[个性颜色].([大]幅[提高]游戏[速度])" },
                                                              { "[完全显示]所有玩家的[技能]特效.",
                                                                      "[仅]完全显示[自身]的[技能]特效. ([中]幅[提高游戏速度])",
                                                                      "[屏蔽]所有玩家的[技能]特效. ([大]幅[提高游戏速度])" },
                                                              { "[显示]所有玩家的[打击],[蓄力]特效.",
                                                                      "[仅]显示[自身]的[打击],[蓄力]特效. ([中]幅[提高游戏速度])",
                                                                      "[屏蔽]所有玩家的[打击],[蓄力]特效. ([大]幅[提高游戏速度])" },
                                                              { "[显示]四周所有玩家的形象.",
                                                                      "仅随机[显示]四周最近[5名]玩家的形象.([优先]显示[队友]及[好友]) ([中]幅[提高]游戏[速度]并降低[通讯流量])",
                                                                      "[屏蔽]四周所有玩家的形象. ([大]幅[提高]游戏[速度]并降低[通讯流量])" },
                                                              { "[显示]所有NPC外形及名称.", "[屏蔽]NPC外形,[仅]显示[名称].(切换场景]后生效,[小]幅[提高]游戏[速度]并降低[通讯流量])" },
                                                              { "[正常]显示所有怪物外形.", "[简化]显示所有怪物外形.([切换场景]后生效,[中]幅[提高]游戏[速度]并降低[通讯流量])" },
                                                              { "[显示]所有坐骑形象.", "[仅]显示[自身]所用的坐骑形象.([小]幅[提高]游戏[速度])",
                                                                      "[屏蔽]所有坐骑形象.([中]幅[提高]游戏[速度])" },
                                                              { "[显示]各地图中的[动态效果].", "[屏蔽]各地图中的[动态效果]..([小]幅[提高]游戏[速度],小幅降低[通讯流量])" } },
                                                      { { "将所有选项设置为[最高]效果,可获得[最流畅]的同步体验感.([相比]中低配置[流量消耗较高])",
                                                              "将所有选项设置为[中等]效果,[省略]部分[非必要]信息的通讯.[流量消耗适中].",
                                                              "将所有选项设置为[最低]效果,[忽略绝大部分]信息的通讯,最大幅度[降低流量消耗].", "自定义设置" },
                                                              { "[显示]所有建筑,树木等场景效果.", "[屏蔽]所有建筑,树木等场景效果.([切换场景]后生效.([大]幅降低[通讯流量],但同时会[稍微降低]运行速度)" },
                                                              { "[高]频率接收四周[玩家]和[怪物]的信息.( [相比]低速设置[流量消耗较高])", "[低]频率接收四周[玩家]和[怪物]的信息.([中]幅[降低]通讯[流量])" },
                                                              { "接收[所有]聊天信息.", "接受[除公聊]外的[所有]聊天信息. ([中]幅[降低]通讯[流量])",
                                                                      "[仅]接收系统公告等[重要信息].([大]幅[降低]通讯[流量])" },
                                                              { "[显示]四周所有玩家的形象.",
                                                                      "仅随机[显示]四周最近[5名]玩家的形象.([优先]显示[队友]及[好友]) ([中]幅[提高]游戏[速度]并降低[通讯流量])",
                                                                      "[屏蔽]四周所有玩家的形象. ([大]幅[提高]游戏[速度]并降低[通讯流量])" },
                                                              { "[显示]所有NPC外形及名称.", "[屏蔽]NPC外形,[仅]显示[名称].(切换场景]后生效,[小]幅[提高]游戏[速度]并降低[通讯流量])" },
                                                              { "[正常]显示所有怪物外形.",
                                                                      "[简化]显示所有怪物外形.([切换场景]后生效,[中]幅[提高]游戏[速度]并降低[通讯流量])" } },
                                                      { { "[开启]世界信息在漫游界面的滚动显示.", "[关闭]世界信息在漫游界面的滚动显示." },
                                                              { "[开启]私聊信息在漫游界面的滚动显示.", "[关闭]私聊信息在漫游界面的滚动显示." },
                                                              { "[开启]队伍信息在漫游界面的滚动显示.", "[关闭]队伍信息在漫游界面的滚动显示." },
                                                              { "[开启]帮派信息在漫游界面的滚动显示.", "[关闭]帮派信息在漫游界面的滚动显示." },
                                                              { "[开启]门派信息在漫游界面的滚动显示.", "[关闭]门派信息在漫游界面的滚动显示." },
                                                              { "[开启]系统信息在漫游界面的滚动显示.", "[关闭]系统信息在漫游界面的滚动显示." } },
                                                      { { "[关闭]背景音乐.", "使用[小]音量播放背景音乐.", "使用[中]音量播放背景音乐.", "使用[大]音量播放背景音乐." },
                                                              { "[关闭]战斗音效.", "使用[小]音量播放战斗音效.", "使用[中]音量播放战斗音效.",
                                                                      "使用[大]音量播放战斗音效." } } };
    /**
     * Page 0 settings in the row order of labels[0]. reservedSetting has no row on any page, so
     * setPage and the confirm keys never touch it.
     */
    public static byte nameDisplay, pkModeDisplay, guildNameDisplay, autoWalk, reservedSetting, requestMode,
            monsterInfoDisplay, npcNameDisplay, minimapDisplay, infoScrollSpeed, battleAssistLine, colorTheme, speedCheck,
            weatherEffect;
    /**
     * Page 1 settings. presetLevel is row 0, and the other nine follow the column order of
     * page1Presets. playerCount, npcFigure and monsterFigure are also rows 4 to 6 of page 2, so
     * saving either page changes them for both.
     */
    public static byte presetLevel, equipDisplay, nameColor, skillEffect, assistEffect, playerCount, npcFigure,
            monsterFigure, mountDisplay, dynamicEffect;
    /**
     * Page 2's own settings. groupPreset is its row 0, and the other three are rows 1 to 3,
     * matching columns 0 to 2 of page2Presets.
     */
    public static byte groupPreset, buildingDisplay, messageReceiveSpeed, chatReceive;
    /**
     * Page 3 settings; each is a two-choice value, and 0 selects the first choice text.
     */
    public static byte worldMsgScroll, privateMsgScroll, teamMsgScroll, guildMsgScroll, sectMsgScroll, systemMsgScroll;
    /**
     * Page 4 settings; on save, 0 stops the music or all sounds, and any other value starts them.
     */
    public static byte bgMusic, battleSound;
    /**
     * Detail values for page 1 preset levels 0, 1 and 2, one row per level. The nine columns match
     * page 1 rows 1 to 9, from equipDisplay to dynamicEffect. Level 3 has no row and stands for a
     * mix that matches no preset.
     */
    private static byte[][] page1Presets = { { 1, 1, 0, 0, 0, 0, 0, 0, 0 }, { 1, 1, 1, 1, 1, 0, 0, 1, 0 },
            { 2, 2, 2, 2, 2, 1, 1, 2, 1 } };
    /**
     * Detail values for page 2 preset levels 0 to 2. The six columns match page 2 rows 1 to 6,
     * from buildingDisplay to monsterFigure.
     */
    private static byte[][] page2Presets = { { 0, 0, 0, 0, 0, 0 }, { 0, 0, 1, 1, 0, 0 }, { 1, 1, 2, 2, 1, 1 } };
    /**
     * Source of drawing, player state, sound, saving and the main screen for every non-static
     * method.
     */
    private MainGameCanvas canvas;

    public OptionsMenu(MainGameCanvas canvas) {
        this.canvas = canvas;
    }

    private byte pageIndex; // 当前页面索引
    /**
     * Each row is two font lines tall, with the label on the top half and the choices on the
     * bottom half. The byte cast would wrap if fontHeight were above 63.
     */
    private static byte lineHeight = (byte) (2 * MainGameCanvas.fontHeight); // 每个选项行的高度
    /**
     * Negative values shift the hint to the left. drawScrollingText advances it, and each key that
     * changes the row or value resets it to 0.
     */
    int scrollOffset; // 提示文字的水平滚动位置
    /**
     * Counts draws left before the hint starts moving; the cursor and value keys set it to 20 so a
     * new hint pauses at its start.
     */
    byte scrollDelay; // 提示文字的滚动延迟

    /** 切换到指定页面并载入其设置值 */
    final void setPage(byte page) {
        pageIndex = page;
        // Starting on row 0 matters for updatePresetValues below. On pages 1 and 2, a stored
        // preset of 0 to 2 is then treated as just chosen, so the shown detail values come from
        // that preset's row. A stored 3 makes it recompute row 0 from the details instead.
        cursor = 0;
        itemCount = (byte) labels[pageIndex].length;
        // A fresh array on each call, so edits left from another page or from a cancelled visit
        // are dropped.
        values = new byte[itemCount];
        // Each case must copy fields in the same row order that the confirm keys in handleKey
        // write them back. Page 2 reuses playerCount, npcFigure and monsterFigure at rows 4 to 6.
        switch (pageIndex) {
        case 0: // 界面设置选项
            values[0] = nameDisplay;
            values[1] = pkModeDisplay;
            values[2] = guildNameDisplay;
            values[3] = autoWalk;
            values[4] = requestMode;
            values[5] = monsterInfoDisplay;
            values[6] = npcNameDisplay;
            values[7] = minimapDisplay;
            values[8] = infoScrollSpeed;
            values[9] = battleAssistLine;
            values[10] = colorTheme;
            values[11] = speedCheck;
            values[12] = weatherEffect;
            break;
        case 1: // 个人游戏画面体验
            values[0] = presetLevel;
            values[1] = equipDisplay;
            values[2] = nameColor;
            values[3] = skillEffect;
            values[4] = assistEffect;
            values[5] = playerCount;
            values[6] = npcFigure;
            values[7] = monsterFigure;
            values[8] = mountDisplay;
            values[9] = dynamicEffect;
            break;
        case 2: // 流量相关设置
            values[0] = groupPreset;
            values[1] = buildingDisplay;
            values[2] = messageReceiveSpeed;
            values[3] = chatReceive;
            values[4] = playerCount;
            values[5] = npcFigure;
            values[6] = monsterFigure;
            break;
        case 3: // 信息回显设置 - 控制在漫游画面的滚动显示
            values[0] = worldMsgScroll;
            values[1] = privateMsgScroll;
            values[2] = teamMsgScroll;
            values[3] = guildMsgScroll;
            values[4] = sectMsgScroll;
            values[5] = systemMsgScroll;
            break;
        case 4: // 声音设置 - 音量设置
            values[0] = bgMusic;
            values[1] = battleSound;
            break;
        default:
            break;
        }
        // Runs before the first draw so that row 0 and the detail rows agree. The cast that
        // follows requires canvas.mainScreen to be a BaseScreen, or it throws ClassCastException.
        updatePresetValues();
        ((BaseScreen) canvas.mainScreen).resetTimer = 20;
    }

    /** 处理按键事件 */
    final void handleKey(int key) {
        // Keys 1 to 4 each zero scrollOffset and set scrollDelay to 20 first, so the hint for the
        // new row or value restarts at the left edge after a pause.
        switch (key) {
        case 1: // 上移
            scrollOffset = 0;
            scrollDelay = 20;
            // Wraps: up from row 0 lands on the last row, for example row 12 on page 0.
            cursor = cursor > 0 ? (byte) (cursor - 1) : (byte) (itemCount - 1);
            break;
        case 2: // 下移
            scrollOffset = 0;
            scrollDelay = 20;
            // Wraps: down from the last row returns to row 0.
            cursor = cursor < itemCount - 1 ? (byte) (cursor + 1) : 0;
            break;
        case 3: // 左移
            scrollOffset = 0;
            scrollDelay = 20;
            // Clamped at 0, so left on the first choice changes nothing. On a preset row, left
            // from 3 gives 2, and updatePresetValues then loads preset 2's details.
            values[cursor] = (byte) Math.max(0, values[cursor] - 1);
            updatePresetValues();
            break;
        case 4: // 右移
            scrollOffset = 0;
            scrollDelay = 20;
            // On the preset row of pages 1 and 2, right is ignored at 2 and 3, so keys can only
            // step it from 0 to 1 to 2. Value 3 appears only when detail edits match no preset.
            // This return skips updatePresetValues, but the scroll state has already been reset.
            if ((pageIndex == 1 || pageIndex == 2) && cursor == 0
                    && (values[cursor] == 2 || values[cursor] == 3)) {
                return;
            }
            // Clamped to the last choice; a two-choice row at 1 stays at 1.
            values[cursor] = (byte) Math.min(optionTexts[pageIndex][cursor].length - 1, values[cursor] + 1);
            updatePresetValues();
            break;
        // Keys 5 and 6 both save. The current page's values go back to its static fields, then the
        // options are saved, status is sent and the menu closes.
        case 5: // 确认
        case 6:
            switch (pageIndex) {
            case 0:
                nameDisplay = values[0];
                pkModeDisplay = values[1];
                guildNameDisplay = values[2];
                autoWalk = values[3];
                requestMode = values[4];
                monsterInfoDisplay = values[5];
                npcNameDisplay = values[6];
                minimapDisplay = values[7];
                infoScrollSpeed = values[8];
                battleAssistLine = values[9];
                colorTheme = values[10];
                speedCheck = values[11];
                weatherEffect = values[12];
                // When autoWalk is set to its second choice while the player is already moving
                // automatically, that movement is cancelled. The target is cleared, the action
                // time is zeroed, the flag is dropped and the player is stopped.
                if (autoWalk == 1 && canvas.playerData.autoMove) {
                    canvas.playerData.targetId = -1;
                    canvas.playerData.actionTime = 0L;
                    canvas.playerData.autoMove = false;
                    canvas.playerData.stop();
                }
                break;
            case 1:
                presetLevel = values[0];
                equipDisplay = values[1];
                nameColor = values[2];
                skillEffect = values[3];
                assistEffect = values[4];
                playerCount = values[5];
                npcFigure = values[6];
                monsterFigure = values[7];
                mountDisplay = values[8];
                dynamicEffect = values[9];
                break;
            case 2:
                groupPreset = values[0];
                buildingDisplay = values[1];
                messageReceiveSpeed = values[2];
                chatReceive = values[3];
                playerCount = values[4];
                npcFigure = values[5];
                monsterFigure = values[6];
                break;
            case 3:
                worldMsgScroll = values[0];
                privateMsgScroll = values[1];
                teamMsgScroll = values[2];
                guildMsgScroll = values[3];
                sectMsgScroll = values[4];
                systemMsgScroll = values[5];
                break;
            case 4:
                bgMusic = values[0];
                battleSound = values[1];
                // Value 0 stops background music through a static call, and any other value starts
                // playback on this canvas. Battle sound below follows the same rule with
                // stopAllSounds and loadSounds.
                if (bgMusic == 0)
                    MainGameCanvas.stopBgm();
                else
                    canvas.playBgm();
                if (battleSound == 0)
                    MainGameCanvas.stopAllSounds();
                else
                    canvas.loadSounds();
                break;
            }
            // Reached for every page after its case. A page index outside 0 to 4 copies nothing
            // but still saves, sends and closes.
            canvas.saveOptions();
            GameScreen.sendStatus();
            canvas.mainScreen.closeMenu();
            break;
        case 7: // 取消
            // Closes without copying values back, so this page's edits are discarded; the next
            // setPage reloads from the static fields.
            canvas.mainScreen.closeMenu();
            break;
        }
    }

    /** 获取第一页推荐配置选项的值 */
    public static byte findPage1Preset() {
        // Returns the first preset level whose nine-column row equals the saved static page 1
        // details, or 3 when none matches. For example, equipDisplay and nameColor at 1 with the
        // other seven at 0 gives 0. It reads the statics, not values, so unsaved edits do not
        // count.
        for (byte i = 0; i < page1Presets.length; i++) {
            if (page1Presets[i][0] == equipDisplay && page1Presets[i][1] == nameColor
                    && page1Presets[i][2] == skillEffect && page1Presets[i][3] == assistEffect
                    && page1Presets[i][4] == playerCount && page1Presets[i][5] == npcFigure
                    && page1Presets[i][6] == monsterFigure && page1Presets[i][7] == mountDisplay
                    && page1Presets[i][8] == dynamicEffect) {
                return i;
            }
        }
        return 3;
    }

    /** 获取第二页推荐配置选项的值 */
    public static byte findPage2Preset() {
        // Same matching over page 2's six static details. For example, chatReceive and playerCount
        // at 1 with the rest at 0 matches {0,0,1,1,0,0} and gives 1. playerCount, npcFigure and
        // monsterFigure are shared with page 1, so saving page 1 can change this result.
        for (byte i = 0; i < page2Presets.length; i++) {
            if (page2Presets[i][0] == buildingDisplay && page2Presets[i][1] == messageReceiveSpeed
                    && page2Presets[i][2] == chatReceive && page2Presets[i][3] == playerCount
                    && page2Presets[i][4] == npcFigure && page2Presets[i][5] == monsterFigure)
                return i;
        }
        return 3;
    }

    /** 重置所有选项为默认值 */
    public static void resetDefaults() {
        // Page 0 defaults: every row starts at its first choice except guildNameDisplay and
        // autoWalk, which start at their second.
        nameDisplay = 0;
        pkModeDisplay = 0;
        guildNameDisplay = 1;
        autoWalk = 1;
        reservedSetting = 0;
        requestMode = 0;
        monsterInfoDisplay = 0;
        npcNameDisplay = 0;
        minimapDisplay = 0;
        infoScrollSpeed = 0;
        battleAssistLine = 0;
        colorTheme = 0;
        speedCheck = 0;
        weatherEffect = 0;
        int index = 0;
        bgMusic = 0;
        battleSound = 0;
        // Sets presetLevel and the nine page 1 details from preset 0.
        applyPage1Preset((byte) index);
        index = 0;
        // Page 2 preset 0 is applied next. Its last three columns overwrite playerCount, npcFigure
        // and monsterFigure, but page 1 preset 0 had already set those to 0 too, so with these
        // tables the order changes nothing.
        groupPreset = 0;
        buildingDisplay = page2Presets[index][0];
        messageReceiveSpeed = page2Presets[index][1];
        chatReceive = page2Presets[index][2];
        playerCount = page2Presets[index][3];
        npcFigure = page2Presets[index][4];
        monsterFigure = page2Presets[index][5];
    }

    /** 应用第一页推荐配置 */
    public static void applyPage1Preset(byte level) {
        // level must be 0, 1 or 2. page1Presets has three rows, so the value 3 would throw
        // ArrayIndexOutOfBoundsException. It writes the static fields directly, so the values
        // array of an open menu is not updated.
        presetLevel = level;
        equipDisplay = page1Presets[level][0];
        nameColor = page1Presets[level][1];
        skillEffect = page1Presets[level][2];
        assistEffect = page1Presets[level][3];
        playerCount = page1Presets[level][4];
        npcFigure = page1Presets[level][5];
        monsterFigure = page1Presets[level][6];
        mountDisplay = page1Presets[level][7];
        dynamicEffect = page1Presets[level][8];
    }

    /** 根据当前选项更新推荐配置的值 */
    private void updatePresetValues() {
        // Page 0 has no preset row. On pages 1 and 2, the direction of the update depends on which
        // row the cursor is on.
        if (pageIndex == 0)
            return;
        if (pageIndex == 1) {
            // When the cursor is on a detail row, or row 0 holds 3, the details decide row 0: the
            // first matching preset wins, otherwise 3. Example on page 1: from preset 1, changing
            // equipDisplay to 0 gives {0,1,1,1,1,0,0,1,0}, which matches no row, so row 0 becomes
            // 3.
            if (cursor != 0 || values[0] == 3) {
                byte idx = 3;
                for (byte i = 0; i < page1Presets.length; i++) {
                    if (page1Presets[i][0] == values[1] && page1Presets[i][1] == values[2]
                            && page1Presets[i][2] == values[3] && page1Presets[i][3] == values[4]
                            && page1Presets[i][4] == values[5] && page1Presets[i][5] == values[6]
                            && page1Presets[i][6] == values[7] && page1Presets[i][7] == values[8]
                            && page1Presets[i][8] == values[9]) {
                        idx = i;
                        break;
                    }
                }
                values[0] = idx;
            } else {
                // The cursor is on row 0 with a level from 0 to 2, so that preset's row is copied
                // over details 1 to 9. Choosing level 2 sets them to {2,2,2,2,2,1,1,2,1}.
                byte idx = values[0];
                values[1] = page1Presets[idx][0];
                values[2] = page1Presets[idx][1];
                values[3] = page1Presets[idx][2];
                values[4] = page1Presets[idx][3];
                values[5] = page1Presets[idx][4];
                values[6] = page1Presets[idx][5];
                values[7] = page1Presets[idx][6];
                values[8] = page1Presets[idx][7];
                values[9] = page1Presets[idx][8];
            }
        } else {
            // Pages 3 and 4 have no preset row.
            if (pageIndex != 2)
                return;
            // Same rule as page 1, over six details. For example, details {1,1,2,2,1,1} set row 0
            // to 2.
            if (cursor != 0 || values[0] == 3) {
                byte idx = 3;
                for (byte i = 0; i < page2Presets.length; i++) {
                    if (page2Presets[i][0] == values[1] && page2Presets[i][1] == values[2]
                            && page2Presets[i][2] == values[3] && page2Presets[i][3] == values[4]
                            && page2Presets[i][4] == values[5] && page2Presets[i][5] == values[6]) {
                        idx = i;
                        break;
                    }
                }
                values[0] = idx;
            } else {
                // Copies the chosen preset over rows 1 to 6, including the shared player, NPC and
                // monster rows.
                byte idx = values[0];
                values[1] = page2Presets[idx][0];
                values[2] = page2Presets[idx][1];
                values[3] = page2Presets[idx][2];
                values[4] = page2Presets[idx][3];
                values[5] = page2Presets[idx][4];
                values[6] = page2Presets[idx][5];
            }
        }
    }

    /** 绘制选项菜单 */
    final void draw() {
        // Java evaluates this as ((-cursor) / (3 + screenSizeClass)) * 9 * 10, so the list shifts
        // up 90 pixels for each full block of 3 + screenSizeClass rows. With screenSizeClass 0,
        // rows 0 to 2 give 0, and row 4 gives -4 / 3 = -1, so -90. The result is stored on the
        // canvas and used as the top of the box, bar and list.
        canvas.mapScrollY = -cursor / (3 + MainGameCanvas.screenSizeClass) * 9 * 10;
        // The box starts at the scrolled top and is tall enough for every row of the page plus 4
        // pixels.
        canvas.drawFramedBox((byte) 15, 0, canvas.mapScrollY, MainGameCanvas.screenWidth,
                labels[pageIndex].length * lineHeight + 4, true);
        canvas.graphics.setColor(MainGameCanvas.colorPalette[2][1]);
        // The bar starts fontHeight into the selected row and is lineHeight / 2, one font line,
        // tall. It therefore covers the lower half of the row, where drawOptions puts the choice
        // boxes.
        canvas.graphics.fillRect(3, canvas.mapScrollY + cursor * lineHeight + MainGameCanvas.fontHeight,
                MainGameCanvas.screenWidth - 6, lineHeight / 2);
        drawOptions(itemCount, labels[pageIndex], optionTexts[pageIndex], values, canvas.mapScrollY, cursor);
        // The hint depends on page, row and current value, so it changes as soon as left or right
        // changes the value.
        drawScrollingText(optionHints[pageIndex][cursor][values[cursor]]);
    }

    /**
     * 绘制选项列表
     * 
     * @param count      选项数量
     * @param names      选项名称数组
     * @param options    每个选项的可选值
     * @param selections 当前选中值索引
     * @param top        顶部y坐标
     * @param selected   当前选中项索引
     */
    public final void drawOptions(byte count, String[] names, String[][] options, byte[] selections, int top,
            byte selected) {
        // Two choices use a 60-pixel step, three use a third of the screen minus 2, and any other
        // count keeps the previous row's step. With a 240-pixel screen on page 0, row 0 (four
        // choices) uses 59, row 1 (two) uses 60, and row 2 (four) keeps 60.
        int defaultGap = MainGameCanvas.screenWidth / 4 - 1;
        // 可选值数量不是2或3时沿用上一行的间距
        int gap = defaultGap;
        for (int i = 0; i < count; i++) {
            // The selected row's label uses palette entry [0][1]; the others use [2][0].
            if (selected == i)
                canvas.graphics.setColor(MainGameCanvas.colorPalette[0][1]);
            else
                canvas.graphics.setColor(MainGameCanvas.colorPalette[2][0]);
            canvas.graphics.drawString(names[i], 3, top + i * lineHeight, 0);

            int optCount = options[i].length;
            gap = optCount == 2 ? 60
                    : (optCount == 3 ? MainGameCanvas.screenWidth / 3 - 2 : gap);

            for (int j = 0; j < optCount; j++) {
                String optText = options[i][j];
                // Each choice gets a 6-by-6 outline, the current value also gets a 4-by-4 fill in
                // the highlight color, and the text starts 14 pixels right of the choice's x. In a
                // two-choice row, choice j sits at 3 + 60j, so 63 for the second.
                boolean isSel = j == selections[i];
                int x = 3 + j * gap;
                int y = top + i * lineHeight + lineHeight / 2;
                canvas.graphics.setColor(MainGameCanvas.colorPalette[2][0]);
                canvas.graphics.drawRect(x + 4, y + 4, 6, 6);
                if (isSel) {
                    canvas.graphics.setColor(MainGameCanvas.colorPalette[0][1]);
                    canvas.graphics.fillRect(x + 6, y + 6, 4, 4);
                }
                canvas.graphics.drawString(optText, x + 14, y, 0);
            }
        }
        // Drawn once after all rows; the two labels read back and save.
        canvas.drawActionLabels("返回", "保存");
    }

    /** 绘制滚动提示文字 */
    public final void drawScrollingText(String text) {
        // Blank or whitespace-only hints draw nothing, not even the strip.
        if (text.trim().length() == 0)
            return;

        // The strip is one font line tall and sits two font lines plus 4 pixels above the bottom
        // of the screen.
        int y = MainGameCanvas.screenHeight - 2 * MainGameCanvas.fontHeight - 4;
        // Text no wider than the screen never moves, and scrollOffset keeps its value, which the
        // keys reset to 0.
        if (MainGameCanvas.smallFont.stringWidth(text) > MainGameCanvas.screenWidth) {
            // Once the text has moved more than half its width off the left, it jumps back to 0
            // with a new pause. A 400-pixel text moves 3 pixels per draw after the pause, through
            // 0, -3 and so on to -201, and resets when the next check sees -201 < -200.
            if (scrollOffset < -MainGameCanvas.smallFont.stringWidth(text) / 2) {
                scrollOffset = 0;
                scrollDelay = 20;
            } else if (scrollDelay <= 0) {
                scrollOffset -= 3;
            }
            // Counted down on every scrolling draw, never below 0, including the draw that resets
            // it, so the frame after a reset sees 19.
            scrollDelay = (byte) Math.max(0, scrollDelay - 1);
        }

        // The strip is filled from canvas.lineColors and outlined in black, and the text is drawn
        // over it in the highlight color at the scrolled x.
        canvas.drawRgbRect(canvas.lineColors, 0, y, MainGameCanvas.screenWidth,
                MainGameCanvas.fontHeight);
        canvas.graphics.setColor(0);
        canvas.graphics.drawRect(0, y, MainGameCanvas.screenWidth, MainGameCanvas.fontHeight);
        canvas.graphics.setColor(MainGameCanvas.colorPalette[0][1]);
        canvas.graphics.drawString(text, scrollOffset, y + 1, 20);
    }

    /**
     * 转换等级值: 0→3, 1或3→2, 2→4, 其他→0
     * 
     * @param serverLevel 原等级值
     * @return 转换后的等级值
     */
    public static byte scrollStep(byte serverLevel) {
        // Any input other than 0 to 3, including negatives, returns 0. For example, 3 gives 2, the
        // same as 1.
        byte clientLevel = 0;
        switch (serverLevel) {
        case 0:
            clientLevel = 3;
            break;
        case 1:
        case 3:
            clientLevel = 2;
            break;
        case 2:
            clientLevel = 4;
            break;
        }
        return clientLevel;
    }

}
