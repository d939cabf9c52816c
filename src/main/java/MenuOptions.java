// The items of the main menu.
public final class MenuOptions {

    // Start, options, help, about, exit.
    public static String[] items = {"开始游戏", "游戏设置", "游戏帮助", "关于游戏", "退出游戏"};
}
