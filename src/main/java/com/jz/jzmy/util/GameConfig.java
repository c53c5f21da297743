/*
 * Holds global switches and builds the game page URL by appending game, channel and SDK-type IDs
 * from the SDK singleton as query parameters.
 */
package com.jz.jzmy.util;

import com.valvobex.psdk.SSPSDK;

public class GameConfig {

    public static boolean JYMY_DEBUG = true;

    //true:打开日志，false:关闭日志
    public static boolean JYMY_LOG_DEBUG = false;

    public static String GAME_URL() {
        String previewAddress = "https://ucdn.game.example/index.html";

        //游戏id
        int gameId = SSPSDK.getInstance().getGameID();
        //渠道id
        int channelId = SSPSDK.getInstance().getChannelID();
        //sdk类型
        int sdkType = SSPSDK.getInstance().getSDKType();
        // With game 5, channel 2 and type 1, the result ends in &yxgi=5&yxci=2&yxst=1 after the
        // fixed package parameter.
        return previewAddress + "?tx_package_id=10007&yxgi=" + gameId + "&yxci=" + channelId + "&yxst=" + sdkType;
    }

    //支付界面的地址
    public static String PAY_URL = "https://www.pay.example";

}
