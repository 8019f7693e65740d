package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

// MIDP网络请求会话类：管理网络请求的发送、状态追踪、响应解析
public final class ServerSession {
    private NetworkSender sender;                  // HTTP请求发送器

    private GameMidlet midlet;
    public int progress;       // 加载进度(0-100)
    public boolean responded;  // 是否收到响应
    public int state;          // 当前状态(0空闲/1连接中)
    private int tickCounter;   // 连接阶段tick计数器(每8 tick递增进度)
    private int timeoutTicks;  // 超时tick数(到阈值则报超时错误)
    ResponseListener listener;

    private Vector items; // 解析后的游戏数据项列表

    private PlayerEntry currentEntry; // 当前选中的玩家条目
    private Vector uniqueItems; // 去重后的排行数据列表(最多50条)

    public ServerSession(GameMidlet midlet) {
        this.midlet = midlet;
        this.items = new Vector();
        this.uniqueItems = new Vector();
        this.sender = new NetworkSender(midlet,this);
    }

    // 启动发送请求(开始网络流程)
    public final void startSending() {
        this.sender.start();
    }

    // 取消发送请求
    public final void cancelSend() {
        this.sender.cancel();
    }

    // 关闭连接
    public final void closeConnection() {
        this.sender.close();
    }
    
    // 处理服务器响应：解析各类型元素数据，更新游戏界面
    public final void handleResponse(Hashtable[] array) {
        // 若为活动状态，检查是否需要刷新页面
        if (GameMidlet.active) {
            if (((Item)this.midlet.getActiveScreen()).needsRefresh) {
                this.midlet.getGame().reloadPage();
            }
            // 清空图片缓存
            Item.images.removeAllElements();
        }
        for (int i = 0; i < array.length; ++i) {
            final Hashtable hashtable = array[i];
            int n = -1;
            final String s = getString(hashtable, "type");
            int n2 = 0;
            while (true) {
                // 遍历ActionTypes.types，匹配元素类型
                if (n2 >= ActionTypes.types.length) {
                    break;
                }
                if (ActionTypes.types[n2].equals(s)) {
                    n = n2;
                    break;
                }
                ++n2;
            }
            final int n3 = i;
            switch (n) {
                case 0: {
                    // 添加文本元素到当前表单
                    final Hashtable[] array2 = array;
                    final int n4 = n3;
                    this.midlet.getGame().addText(array2[n4]);
                    break;
                }
                case 1: {
                    // 添加按钮元素到当前表单
                    final Hashtable[] array3 = array;
                    final int n5 = n3;
                    this.midlet.getGame().addButton(array3[n5]);
                    break;
                }
                case 2: {
                    // 添加列表元素到当前表单
                    final Hashtable[] array4 = array;
                    final int n6 = n3;
                    this.midlet.getGame().addList(array4[n6]);
                    break;
                }
                case 3: {
                    // 处理设置项：若是服务端地址则更新Config
                    final Hashtable[] array5 = array;
                    final int n7 = n3;
                    final Hashtable hashtable2 = array5[n7];
                    final ServerSession obj = this;
                    if (getString(hashtable2, "name").endsWith("_server")) {
                        // 更新服务端地址
                        Config.serverUrl = getString(hashtable2, "value");
                    }
                    obj.midlet.settings.put(hashtable2.get("name"), hashtable2.get("value"));
                    break;
                }
                case 4: {
                    // 通知游戏对象结束
                    this.midlet.getGame().finish();
                    break;
                }
                case 5: {
                    // 处理图片数据：解码并缓存到Item.images
                    final Hashtable hashtable3 = array[i];
                    final ServerSession obj2 = this;
                    final Hashtable hashtable4 = hashtable3;
                    String s2;
                    if ((s2 = getString(hashtable4, "value")).length() > 0) {
                        final String s3 = s2;
                        try {
                            final byte[] decode = Base64Codec.decode(s3);
                            final Image image = Image.createImage(decode, 0, decode.length);
                            Item.images.addElement(image);
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    // 将图片视图节点添加到游戏页面
                    obj2.midlet.getGame().addImageView(hashtable4);
                    break;
                }
                case 7: {
                    // 处理服务端返回结果
                    final Hashtable hashtable5 = array[i];
                    final ServerSession obj3 = this;
                    final int n8 = getInt(hashtable5, "id", -1);
                    ServerResult successResult;
                    try {
                        final String s4 = getString(hashtable5, "code");
                        final String s5 = getString(hashtable5, "subCode");
                        final String s6 = getString(hashtable5, "msg");
                        Hashtable hashtable6;
                        if (s4.length() == 0 && s5.length() == 0 && s6.length() == 0) {
                            // 从value字段解析二进制键值对数据（开头2字节为键值对数）
                            final byte[] bytes = getString(hashtable5, "value").getBytes("UTF-8");
                            int n9 = 0;
                            final int n10 = NetworkSender.readShort(bytes, 0);
                            n9 += 2;
                            if (n10 == 0) { // 若键值对数为0，结果为null
                                hashtable6 = null;
                            } else {
                                final Hashtable hashtable7 = new Hashtable(n10);
                                for (int i3 = 0; i3 < n10; ++i3) {
                                    final byte b = bytes[n9];
                                    // 解析每个键值对（格式：1字节键长度 + 键字符串 + 2字节值长度 + 值字符串）
                                    final String s7 = new String(bytes, ++n9, b, "UTF-8");
                                    int n11 = n9 + b;
                                    final short short1 = NetworkSender.readShort(bytes, n11);
                                    n11 += 2;
                                    final String s8 = new String(bytes, n11, (int)short1, "UTF-8");
                                    n9 = n11 + short1;
                                    hashtable7.put(s7, s8);
                                }
                                hashtable6 = hashtable7;
                            }
                        }
                        else {
                            hashtable6 = new Hashtable(3);
                            hashtable6.put("code", s4);
                            hashtable6.put("subCode", s5);
                            hashtable6.put("msg", s6);
                        }
                        final Hashtable hashtable9 = hashtable6;
                        successResult = new ServerResult(getInt(hashtable9, "code", -1), getInt(hashtable9, "subCode", -1), getString(hashtable9, "msg"));
                    }
                    catch (Exception ex2) {
                        ex2.printStackTrace();
                        successResult = new ServerResult(-1, -1, "");
                    }
                    final ServerResult result = successResult;
                    // 按请求类型分发结果处理
                    final int n12 = n8;
                    switch (n12) {
                        case 1: {
                            switch (result.getCode()) {
                                case 1: {
                                    // 若当前模式不是1，切换到模式1
                                    if (obj3.midlet.getActiveScreen().mode != 1) {
                                        obj3.midlet.getActiveScreen().setMode(1);
                                    }
                                    obj3.midlet.getActiveScreen().showMessage(result.getSubCode());
                                    break;
                                }
                                case 2: {
                                    // 显示加载页面并显示结果消息
                                    obj3.midlet.showLoading();
                                    obj3.midlet.getActiveScreen().showMessage(result.getSubCode());
                                    break;
                                }
                            }
                            break;
                        }
                        case 2: {
                            switch (result.getCode()) {
                                case 0: {
                                    // 递增_vertifyValue，达到_vCInterval时归零
                                    final int int1 = Integer.parseInt((String) obj3.midlet.settings.get("_vertifyValue"));
                                    final int n13 = (int1 == Integer.parseInt((String) obj3.midlet.settings.get("_vCInterval"))) ? 0 : (int1 + 1);
                                    obj3.midlet.settings.put("_vertifyValue", String.valueOf(n13));
                                    obj3.midlet.getActiveScreen().reload();
                                    break;
                                }
                                case 1: {
                                    // 显示错误消息并切换到模式5
                                    obj3.midlet.getActiveScreen().showMessage(result.getSubCode());
                                    obj3.midlet.getActiveScreen().setMode(5);
                                    break;
                                }
                            }
                            break;
                        }
                        default: {
                            // 活动状态：刷新页面并跳转至目标Screen（若有）
                            if (GameMidlet.active) {
                                obj3.midlet.getActiveScreen().reload();
                                if (obj3.midlet.nextScreen != null) {
                                    obj3.midlet.display.setCurrent(obj3.midlet.nextScreen);
                                }
                                break;
                            }
                            // 非活动状态：取消发送
                            obj3.sender.cancel();
                            break;
                        }
                    }
                    obj3.applyResult(n12, result);
                    // 触发监听器回调（通知结果已处理）
                    obj3.listener.onResult(n12, result);
                    break;
                }
                case 8: {
                    // 添加表单元素到当前游戏页面
                    final Hashtable[] array6 = array;
                    final int n14 = n3;
                    this.midlet.getGame().addForm(array6[n14]);
                    break;
                }
                case 9: {
                    // 处理像素更新：累加像素值，超过最大值则调用finish
                    final Hashtable[] array7 = array;
                    final int n15 = n3;
                    final Hashtable hashtable10 = array7[n15];
                    final Game obj4 = this.midlet.getGame();
                    final Hashtable hashtable11 = hashtable10;
                    final Game game = obj4;
                    final int n16 = getInt(hashtable11, "pixel", 0);
                    game.pixels += n16;
                    if (game.pixels > game.maxPixels) {
                        game.finish();
                    }
                    break;
                }
                case 10: {
                    // 处理跳转：构建请求并发送目标URL
                    final Hashtable[] array8 = array;
                    final int n17 = n3;
                    final Hashtable hashtable12 = array8[n17];
                    final ServerSession obj5 = this;
                    final Hashtable hashtable13 = hashtable12;
                    final Game game2 = obj5.midlet.getGame();
                    final Hashtable hashtable14 = hashtable13;
                    final Game game3 = game2;
                    final Request pendingRequest;
                    (pendingRequest = new Request()).cacheEnabled = true;
                    // 目标URL：取自href字段
                    pendingRequest.url = getString(hashtable14, "href");
                    // 其他自定义字段（可选）
                    final RequestField[] parseFields = game3.parseFields(getString(hashtable14, "addField"));
                    pendingRequest.setCache(getString(hashtable14, "cache")); // 设置缓存字段
                    game3.pendingRequest = pendingRequest;
                    ((Item) game3).sender.send(pendingRequest, parseFields); // 发送跳转请求
                    // 显示加载消息（提示用户连接中）
                    obj5.midlet.getGame().showMessage("\u6b63\u5728\u8fde\u63a5\u4e2d...\u8bf7\u7a0d\u540e!");
                    return;
                }
                case 11: {
                    // 处理游戏数据：按id解析玩家/好友/排行条目
                    final Hashtable[] array9 = array;
                    final int n18 = n3;
                    final Hashtable hashtable15 = array9[n18];
                    final ServerSession obj6 = this;
                    final Hashtable hashtable16 = hashtable15;
                    switch (getInt(hashtable16, "id", -1)) {
                        case 8:
                        case 10: {
                            // 解析玩家条目
                            final Hashtable hashtable17 = hashtable16;
                            final PlayerEntry e;
                            (e = new PlayerEntry()).uid = getString(hashtable17, "uid");
                            getInt(hashtable17, "age", 0);
                            getString(hashtable17, "dataKey");
                            getString(hashtable17, "dataValue");
                            getInt(hashtable17, "level", 0);
                            getString(hashtable17, "nickName");
                            e.score = getInt(hashtable17, "score", 0);
                            getInt(hashtable17, "sex", 0);
                            obj6.items.addElement(e);
                            break;
                        }
                        case 7: {
                            // 解析好友条目
                            final Hashtable hashtable18 = hashtable16;
                            final FriendEntry friendEntry = new FriendEntry();
                            getString(hashtable18, "uid");
                            getInt(hashtable18, "age", 0);
                            getString(hashtable18, "dataKey");
                            getString(hashtable18, "dataValue");
                            getInt(hashtable18, "honor", 0);
                            getInt(hashtable18, "level", 0);
                            getInt(hashtable18, "lost", 0);
                            getString(hashtable18, "nickName");
                            getInt(hashtable18, "score", 0);
                            getInt(hashtable18, "sex", 0);
                            getInt(hashtable18, "status", 0);
                            getInt(hashtable18, "win", 0);
                            obj6.items.addElement(friendEntry);
                            break;
                        }
                        case 9: {
                            // 解析排行条目
                            final Hashtable hashtable19 = hashtable16;
                            final RankEntry f;
                            (f = new RankEntry()).uid = getString(hashtable19, "uid");
                            getInt(hashtable19, "age", 0);
                            getString(hashtable19, "dataKey");
                            getString(hashtable19, "dataValue");
                            getString(hashtable19, "nickName");
                            getInt(hashtable19, "score", 0);
                            getInt(hashtable19, "sex", 0);
                            getInt(hashtable19, "time", 0);
                            getInt(hashtable19, "iType", 0);
                            obj6.items.addElement(f);
                            break;
                        }
                    }
                    break;
                }
            }
        }
        if (!GameMidlet.active) {
            return;
        }
        if (((Item)this.midlet.getActiveScreen()).needsRefresh) {
            this.midlet.getGame().refresh();
        }
        if (this.midlet.getGame().messages.size() == 0) {
            this.midlet.getGame().showMessage("\u7f51\u7edc\u8fde\u63a5\u7e41\u5fd9, \u8bf7\u7a0d\u540e\u518d\u8bd5!");
        }
    }
    
    public final void storeResponse(final Hashtable[] responses) {
        this.responded = true;
        this.items.removeAllElements();
        if (GameMidlet.active && ((Item)this.midlet.getActiveScreen()).needsRefresh) {
            this.midlet.getGame().load(responses);
        }
    }

    // 从Hashtable获取指定键的字符串值(null时返回空字符串)
    public static String getString(final Hashtable hashtable, final String key) {
        String s;
        if ((s = (String)hashtable.get(key)) == null) {
            s = "";
        }
        return s;
    }
    
    public static int getInt(final Hashtable hashtable, final String s, final int n) {
        final String s2 = (String)hashtable.get(s);
        if (s2 == null || s2.length() == 0) {
            return n;
        }
        return Integer.parseInt(s2);
    }
    
    public final void tick() {
        if (this.state == 1) {
            if (this.responded) {
                this.progress += 15;
                if (this.progress > 100) {
                    this.progress = 100;
                }
                if (this.progress == 100) {
                    this.state = 0;
                }
            }
            else {
                if (this.progress < 40 && this.tickCounter++ % 8 == 0) {
                    ++this.progress;
                }
                if (++this.timeoutTicks > 300) {
                    this.sender.close();
                    this.showError("\u8fde\u63a5\u8d85\u65f6, \u8bf7\u91cd\u8bd5!");
                    this.state = 0;
                }
            }
        }
    }
    
    public final void reset() {
        this.state = 1;
        this.progress = 0;
        this.tickCounter = 0;
        this.responded = false;
        this.timeoutTicks = 0;
    }
    
    public final void showError(final String message) {
        if (GameMidlet.active) {
            this.midlet.getActiveScreen().showMessage(message);
        }
        else {
            this.sender.cancel();
        }
        this.responded = true;
    }
    
    private static void setRequestUrl(final Request request, final int n) {
        switch (n) {
            case 10: {
                request.url = "index.m";
                break;
            }
            case 101: {
                request.url = "login.m";
                break;
            }
            case 102: {
                request.url = "logout.m";
                break;
            }
            case 17: {
                request.url = "loginInput.m";
                break;
            }
            case 18: {
                request.url = "verify.m";
                break;
            }
            case 100: {
                request.url = "help.m";
                break;
            }
            case 16: {
                request.url = "profile.m";
                break;
            }
            case 12: {
                request.url = "scoreTop.m";
                break;
            }
            case 20: {
                request.url = "onlineList.m";
                break;
            }
            case 1: {
                request.url = "invoke/pay.m?_type=1";
                break;
            }
            case 2: {
                request.url = "invoke/pay.m?_type=2";
                break;
            }
            case 1001: {
                request.url = "invoke/getUserInfo.m";
                break;
            }
            case 1002: {
                request.url = "invoke/getOppUserInfo.m";
                break;
            }
            case 1003: {
                request.url = "invoke/getServTime.m";
                break;
            }
            case 1504: {
                request.url = "invoke/getFeedInfo.m?_type=0";
                break;
            }
            case 1505: {
                request.url = "invoke/getFeedInfo.m?_type=1";
                break;
            }
            case 1506: {
                request.url = "invoke/getFeedInfo.m?_type=2";
                break;
            }
            case 1507: {
                request.url = "invoke/getFeedInfo.m?_type=3";
                break;
            }
            case 1508: {
                request.url = "invoke/getFeedInfo.m?_type=4";
                break;
            }
            case 1509: {
                request.url = "invoke/joinChallenge.m";
                break;
            }
            case 1510: {
                request.url = "invoke/giveUpChallenge.m";
                break;
            }
            case 2003: {
                request.url = "invoke/getRankData.m?_type=1";
                break;
            }
            case 2002: {
                request.url = "invoke/getRankData.m?_type=2";
                break;
            }
            case 2005: {
                request.url = "invoke/getRankData.m?_type=3";
                break;
            }
            case 2100: {
                request.url = "invoke/uploadData.m";
                break;
            }
        }
    }
    
    public final void sendRequest(final int n) {
        final Request request;
        setRequestUrl(request = new Request(), n);
        request.params = new Hashtable();
        final String s = (String)this.midlet.settings.get("_uid");
        if (n == 18 && s != null) {
            final String s2;
            if ((s2 = (String)this.midlet.settings.get(s)) != null) {
                request.params.put(s, s2);
            }
        }
        this.addUserParams(request);
        this.sender.send(request, null);
    }
    
    public final void sendWithFields(final Request request, final RequestField[] array) {
        if (request.url.length() == 0) {
            return;
        }
        this.sender.send(request, array);
    }
    
    private void addUserParams(final Request request) {
        final String s = (String)this.midlet.settings.get("_uid");
        final String s2 = (String)this.midlet.settings.get("_sid");
        final String s3 = (String)this.midlet.settings.get("_a8");
        if (s == null) {
            request.params.put("_uid", "");
        }
        else {
            request.params.put("_uid", s);
        }
        if (s2 == null) {
            request.params.put("_sid", "");
        }
        else {
            request.params.put("_sid", s2);
        }
        if (s3 == null) {
            request.params.put("_a8", "");
        }
        else {
            request.params.put("_a8", s3);
        }
    }
    
    protected final void submitScore(final int n, final String s, final int n2, final int n3, final String s2, final String s3, final String s4) {
        final Request request;
        setRequestUrl(request = new Request(), 2100);
        request.params = new Hashtable();
        this.addUserParams(request);
        request.params.put("_score", String.valueOf(n));
        request.params.put("_oppUin", s);
        request.params.put("_oppScore", String.valueOf(n2));
        request.params.put("_winner", String.valueOf(n3));
        request.params.put("_dataKey", s2);
        request.params.put("_dataValue", s3);
        request.params.put("_extInfo", s4);
        this.sender.send(request, null);
    }
    
    private void applyResult(int n, final ServerResult serverResult) {
        switch (n) {
            case 8:
            case 10: {
                this.currentEntry = null;
                if (this.items.size() > 0 && this.items.elementAt(this.items.size() - 1) instanceof PlayerEntry) {
                    this.currentEntry = (PlayerEntry)this.items.elementAt(this.items.size() - 1);
                }
            }
            case 6: {
                break;
            }
            case 7: {
                if (this.items.size() > 0 && this.items.elementAt(this.items.size() - 1) instanceof FriendEntry) {
                    break;
                }
                break;
            }
            case 9: {
                this.uniqueItems.removeAllElements();
                for (int i = 0; this.items != null && i < this.items.size(); ++i) {
                    if (this.items.elementAt(i) instanceof RankEntry) {
                        RankEntry rankEntry;
                        final RankEntry rankEntry2 = rankEntry = (RankEntry)this.items.elementAt(i);
                        for (n = 0; n < this.uniqueItems.size(); ++n) {
                            final RankEntry rankEntry3 = (RankEntry)this.uniqueItems.elementAt(n);
                            if (rankEntry2.uid.equals(rankEntry3.uid)) {
                                break;
                            }
                        }
                        if (n == this.uniqueItems.size()) {
                            if (this.uniqueItems.size() == 50) {
                                this.uniqueItems.removeElementAt(0);
                            }
                            this.uniqueItems.addElement(rankEntry);
                        }
                    }
                }
                break;
            }
        }
    }
    
    public final PlayerEntry getCurrentEntry() {
        return this.currentEntry;
    }
    
    public final void clearCurrent() {
        this.currentEntry = null;
        this.uniqueItems.removeAllElements();
    }
}
