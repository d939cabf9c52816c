// The texts of the screens and the items of the in-game menu.
public final class OptionList {

    public static String titleText = "按任意键开始";
    public static String[] soundPromptTexts = {"是否开启声音？"};
    public static String returnMenuText = "是否返回主菜单？";
    public static String exitConfirmText = "确定要退出游戏吗？/n确定键：退出/n右软键：返回";
    public static String exitingText = "正在退出，谢谢使用！";
    public static String pauseText = "游戏暂停/n按左软键继续";
    public static String yesText = "是";
    public static String noText = "否";

    // The help screen.
    public static String helpText = "游戏帮助/n"
            + "菜单中：/n"
            + "上、下方向键：选择/n"
            + "确定键或左软键：确认；在游戏帮助、关于游戏和游戏设置中返回/n"
            + "右软键：在选择图画、退出游戏和是否返回主菜单的询问中返回；在游戏菜单中继续游戏/n"
            + "游戏中：/n"
            + "音符从上方落下，到达判定线时按下与音符颜色相同的键：/n"
            + "左方向键：第一种颜色/n"
            + "确定键：第二种颜色/n"
            + "右方向键：第三种颜色/n"
            + "相连的音符要按住按键不放。/n"
            + "判定越准，得分越高；能量槽满后得分加倍。/n"
            + "左软键：打开游戏菜单。";

    // The about screen.
    public static String aboutText = "关于游戏/n"
            + "游戏名称：Program/n"
            + "游戏类型：音乐节奏/n"
            + "屏幕：320x240/n"
            + "随着音乐落下的音符，/n"
            + "在判定线上准确按键，/n"
            + "连击越多，成绩越好。/n"
            + "共六个关卡，/n"
            + "每关三种难度，/n"
            + "八首乐曲随机出现。/n"
            + "感谢您的支持！";

    // 0 the story, 1 the offer after the free song, 2 all levels open, 3 the next offer;
    // 4, 5 and 6 the pieces of the progress text.
    public static String[] storyTexts = {
            "很久以前，音乐之城里住着一群爱唱歌的精灵。/n"
                    + "一天，城里的乐谱被风吹散，落到了六个遥远的地方。/p"
                    + "精灵们请你帮忙，跟着节奏找回散落的乐谱。/n"
                    + "先选一幅图画，开始你的第一首歌吧！",
            "免费体验已经结束。/n"
                    + "开启完整游戏，可以畅玩全部六个关卡。/n"
                    + "是否开启下一个关卡？",
            "恭喜你！/n"
                    + "全部六个关卡已经开启，/n"
                    + "请尽情享受音乐吧！",
            "是否继续开启下一个关卡？",
            "当前已开启",
            "还可开启",
            "个关卡"
    };

    // The in-game menu: continue, options, help, back to the main menu.
    public static String[] gameMenuOptions = {"继续游戏", "游戏设置", "游戏帮助", "返回菜单"};
}
