/*
 * Handles one network session for the game: it builds and sends requests through a NetworkSender,
 * tracks loading progress and timeouts, and turns server response elements into screen updates,
 * settings and data entries. The sender calls back into storeResponse and handleResponse, and tick
 * drives the progress bar until a response arrives or the wait times out. handleResponse walks the
 * elements in order, dispatching each by the index of its type string in ActionTypes.types. Data
 * elements fill items, and a later result element runs applyResult, which reads items to pick the
 * current player or build the de-duplicated rank list.
 */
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
    /**
     * Called after every result element with no null check, so it must be assigned before any
     * response carrying a result element is handled.
     */
    ResponseListener listener;

    /**
     * Filled by data elements in handleResponse, emptied only by storeResponse, and read by
     * applyResult when a result element arrives later in the same response.
     */
    private Vector items; // 解析后的游戏数据项列表

    private PlayerEntry currentEntry; // 当前选中的玩家条目
    private Vector uniqueItems; // 去重后的排行数据列表(最多50条)

    public ServerSession(GameMidlet midlet) {
        this.midlet = midlet;
        this.items = new Vector();
        this.uniqueItems = new Vector();
        // Created last and given this session, so the sender can call storeResponse,
        // handleResponse and the progress fields.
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
    public final void handleResponse(Hashtable[] elements) {
        // 若为活动状态，检查是否需要刷新页面
        if (GameMidlet.active) {
            // The active screen is cast to Item to read needsRefresh; the same check runs again
            // after the loop to decide whether to refresh.
            if (((Item)this.midlet.getActiveScreen()).needsRefresh) {
                this.midlet.getGame().reloadPage();
            }
            // 清空图片缓存
            Item.images.removeAllElements();
        }
        // Elements are handled strictly in order, so data elements must come before the result
        // element that applyResult reads them for.
        for (int i = 0; i < elements.length; ++i) {
            final Hashtable element = elements[i];
            // typeIndex is the first position in ActionTypes.types equal to the type string; an
            // empty or unknown type stays -1 and matches no case, so that element is skipped.
            int typeIndex = -1;
            final String type = getString(element, "type");
            int j = 0;
            while (true) {
                // 遍历ActionTypes.types，匹配元素类型
                if (j >= ActionTypes.types.length) {
                    break;
                }
                if (ActionTypes.types[j].equals(type)) {
                    typeIndex = j;
                    break;
                }
                ++j;
            }
            switch (typeIndex) {
                case 0: {
                    // 添加文本元素到当前表单
                    this.midlet.getGame().addText(elements[i]);
                    break;
                }
                case 1: {
                    // 添加按钮元素到当前表单
                    this.midlet.getGame().addButton(elements[i]);
                    break;
                }
                case 2: {
                    // 添加列表元素到当前表单
                    this.midlet.getGame().addList(elements[i]);
                    break;
                }
                case 3: {
                    // 处理设置项：若是服务端地址则更新Config
                    final Hashtable setting = elements[i];
                    // Every setting whose name ends with "_server" overwrites Config.serverUrl, so
                    // with several such settings the last one wins; all settings, including those,
                    // are also stored in midlet.settings.
                    if (getString(setting, "name").endsWith("_server")) {
                        // 更新服务端地址
                        Config.serverUrl = getString(setting, "value");
                    }
                    this.midlet.settings.put(setting.get("name"), setting.get("value"));
                    break;
                }
                case 4: {
                    // 通知游戏对象结束
                    this.midlet.getGame().finish();
                    break;
                }
                case 5: {
                    // 处理图片数据：解码并缓存到Item.images
                    final Hashtable imageNode = elements[i];
                    String value;
                    // An empty value skips decoding but the image view node is still added; a
                    // failed decode is only printed, so Item.images can hold fewer images than
                    // there were image nodes.
                    if ((value = getString(imageNode, "value")).length() > 0) {
                        try {
                            final byte[] imageBytes = Base64Codec.decode(value);
                            final Image image = Image.createImage(imageBytes, 0, imageBytes.length);
                            Item.images.addElement(image);
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    // 将图片视图节点添加到游戏页面
                    this.midlet.getGame().addImageView(imageNode);
                    break;
                }
                case 7: {
                    // 处理服务端返回结果
                    final Hashtable resultNode = elements[i];
                    // A missing or empty id gives -1, which falls to the default branch of the
                    // dispatch below.
                    final int requestId = getInt(resultNode, "id", -1);
                    ServerResult result;
                    try {
                        final String code = getString(resultNode, "code");
                        final String subCode = getString(resultNode, "subCode");
                        final String msg = getString(resultNode, "msg");
                        Hashtable fields;
                        // Only when code, subCode and msg are all empty is the payload read from
                        // value as packed pairs; otherwise the three strings become the fields
                        // directly.
                        if (code.length() == 0 && subCode.length() == 0 && msg.length() == 0) {
                            // 从value字段解析二进制键值对数据（开头2字节为键值对数）
                            final byte[] bytes = getString(resultNode, "value").getBytes("UTF-8");
                            int pos = 0;
                            // Example: bytes 0,1, 3,'a','b','c', 0,2,'x','y' give pairCount 1, key
                            // "abc" from the three bytes after its length byte, then length 2 and
                            // value "xy", leaving pos at 10.
                            final int pairCount = NetworkSender.readShort(bytes, 0);
                            pos += 2;
                            if (pairCount == 0) { // 若键值对数为0，结果为null
                                // With fields null, the getInt call below throws, and the catch
                                // turns that into a result of -1, -1 and an empty message.
                                fields = null;
                            } else {
                                final Hashtable pairs = new Hashtable(pairCount);
                                for (int k = 0; k < pairCount; ++k) {
                                    final byte keyLength = bytes[pos];
                                    // 解析每个键值对（格式：1字节键长度 + 键字符串 + 2字节值长度 + 值字符串）
                                    final String key = new String(bytes, ++pos, keyLength, "UTF-8");
                                    int valuePos = pos + keyLength;
                                    final short valueLength = NetworkSender.readShort(bytes, valuePos);
                                    valuePos += 2;
                                    final String value = new String(bytes, valuePos, valueLength, "UTF-8");
                                    pos = valuePos + valueLength;
                                    pairs.put(key, value);
                                }
                                fields = pairs;
                            }
                        }
                        else {
                            fields = new Hashtable(3);
                            fields.put("code", code);
                            fields.put("subCode", subCode);
                            fields.put("msg", msg);
                        }
                        // Missing code or subCode become -1; a non-numeric one throws
                        // NumberFormatException, which the catch also maps to the -1, -1, empty
                        // result.
                        result = new ServerResult(getInt(fields, "code", -1), getInt(fields, "subCode", -1), getString(fields, "msg"));
                    }
                    catch (Exception ex2) {
                        ex2.printStackTrace();
                        result = new ServerResult(-1, -1, "");
                    }
                    // 按请求类型分发结果处理
                    switch (requestId) {
                        case 1: {
                            switch (result.getCode()) {
                                case 1: {
                                    // 若当前模式不是1，切换到模式1
                                    if (this.midlet.getActiveScreen().mode != 1) {
                                        this.midlet.getActiveScreen().setMode(1);
                                    }
                                    this.midlet.getActiveScreen().showMessage(result.getSubCode());
                                    break;
                                }
                                case 2: {
                                    // 显示加载页面并显示结果消息
                                    this.midlet.showLoading();
                                    this.midlet.getActiveScreen().showMessage(result.getSubCode());
                                    break;
                                }
                            }
                            break;
                        }
                        case 2: {
                            switch (result.getCode()) {
                                case 0: {
                                    // 递增_vertifyValue，达到_vCInterval时归零
                                    final int verifyValue = Integer.parseInt((String) this.midlet.settings.get("_vertifyValue"));
                                    // The current value is compared before it is incremented, so
                                    // with _vCInterval 3 the sequence is 0, 1, 2, 3, 0; both
                                    // settings must hold decimal integers or parseInt throws here,
                                    // outside the try.
                                    final int nextValue = (verifyValue == Integer.parseInt((String) this.midlet.settings.get("_vCInterval"))) ? 0 : (verifyValue + 1);
                                    this.midlet.settings.put("_vertifyValue", String.valueOf(nextValue));
                                    this.midlet.getActiveScreen().reload();
                                    break;
                                }
                                case 1: {
                                    // 显示错误消息并切换到模式5
                                    this.midlet.getActiveScreen().showMessage(result.getSubCode());
                                    this.midlet.getActiveScreen().setMode(5);
                                    break;
                                }
                            }
                            break;
                        }
                        // Reached for every other request id, including -1 when the id is absent.
                        default: {
                            // 活动状态：刷新页面并跳转至目标Screen（若有）
                            if (GameMidlet.active) {
                                this.midlet.getActiveScreen().reload();
                                if (this.midlet.nextScreen != null) {
                                    this.midlet.display.setCurrent(this.midlet.nextScreen);
                                }
                                break;
                            }
                            // 非活动状态：取消发送
                            this.sender.cancel();
                            break;
                        }
                    }
                    // Runs for every result element whatever branch ran above, so applyResult sees
                    // the items gathered earlier in this same response.
                    this.applyResult(requestId, result);
                    // 触发监听器回调（通知结果已处理）
                    this.listener.onResult(requestId, result);
                    break;
                }
                case 8: {
                    // 添加表单元素到当前游戏页面
                    this.midlet.getGame().addForm(elements[i]);
                    break;
                }
                case 9: {
                    // 处理像素更新：累加像素值，超过最大值则调用finish
                    final Game game = this.midlet.getGame();
                    // pixels accumulates across elements and responses; a missing pixel field adds
                    // 0, and finish is called only once the total is strictly greater than
                    // maxPixels.
                    game.pixels += getInt(elements[i], "pixel", 0);
                    if (game.pixels > game.maxPixels) {
                        game.finish();
                    }
                    break;
                }
                case 10: {
                    // 处理跳转：构建请求并发送目标URL
                    final Hashtable jumpNode = elements[i];
                    final Game game = this.midlet.getGame();
                    final Request pendingRequest;
                    (pendingRequest = new Request()).cacheEnabled = true;
                    // 目标URL：取自href字段
                    pendingRequest.url = getString(jumpNode, "href");
                    // 其他自定义字段（可选）
                    final RequestField[] extraFields = game.parseFields(getString(jumpNode, "addField"));
                    pendingRequest.setCache(getString(jumpNode, "cache")); // 设置缓存字段
                    game.pendingRequest = pendingRequest;
                    ((Item) game).sender.send(pendingRequest, extraFields); // 发送跳转请求
                    // 显示加载消息（提示用户连接中）
                    this.midlet.getGame().showMessage("\u6b63\u5728\u8fde\u63a5\u4e2d...\u8bf7\u7a0d\u540e!");
                    // Returning here skips any elements after the jump and the refresh and
                    // fallback-message checks after the loop.
                    return;
                }
                case 11: {
                    // 处理游戏数据：按id解析玩家/好友/排行条目
                    final Hashtable dataNode = elements[i];
                    // Ids 8 and 10 store uid and score on a PlayerEntry, id 9 stores uid on a
                    // RankEntry, id 7 adds an empty FriendEntry, and any other id adds nothing.
                    switch (getInt(dataNode, "id", -1)) {
                        case 8:
                        case 10: {
                            // 解析玩家条目
                            final PlayerEntry player;
                            (player = new PlayerEntry()).uid = getString(dataNode, "uid");
                            getInt(dataNode, "age", 0);
                            getString(dataNode, "dataKey");
                            getString(dataNode, "dataValue");
                            getInt(dataNode, "level", 0);
                            getString(dataNode, "nickName");
                            player.score = getInt(dataNode, "score", 0);
                            getInt(dataNode, "sex", 0);
                            this.items.addElement(player);
                            break;
                        }
                        case 7: {
                            // 解析好友条目
                            final FriendEntry friendEntry = new FriendEntry();
                            getString(dataNode, "uid");
                            getInt(dataNode, "age", 0);
                            getString(dataNode, "dataKey");
                            getString(dataNode, "dataValue");
                            getInt(dataNode, "honor", 0);
                            getInt(dataNode, "level", 0);
                            getInt(dataNode, "lost", 0);
                            getString(dataNode, "nickName");
                            getInt(dataNode, "score", 0);
                            getInt(dataNode, "sex", 0);
                            getInt(dataNode, "status", 0);
                            getInt(dataNode, "win", 0);
                            this.items.addElement(friendEntry);
                            break;
                        }
                        case 9: {
                            // 解析排行条目
                            final RankEntry rankEntry;
                            (rankEntry = new RankEntry()).uid = getString(dataNode, "uid");
                            getInt(dataNode, "age", 0);
                            getString(dataNode, "dataKey");
                            getString(dataNode, "dataValue");
                            getString(dataNode, "nickName");
                            getInt(dataNode, "score", 0);
                            getInt(dataNode, "sex", 0);
                            getInt(dataNode, "time", 0);
                            getInt(dataNode, "iType", 0);
                            this.items.addElement(rankEntry);
                            break;
                        }
                    }
                    break;
                }
            }
        }
        // Inactive mode stops here; the remaining steps touch the game screen.
        if (!GameMidlet.active) {
            return;
        }
        if (((Item)this.midlet.getActiveScreen()).needsRefresh) {
            this.midlet.getGame().refresh();
        }
        // If handling the response queued no message on the game, a fallback message is shown so
        // the screen never stays silent.
        if (this.midlet.getGame().messages.size() == 0) {
            this.midlet.getGame().showMessage("\u7f51\u7edc\u8fde\u63a5\u7e41\u5fd9, \u8bf7\u7a0d\u540e\u518d\u8bd5!");
        }
    }
    
    /**
     * Setting responded lets tick move the progress bar on to 100; items is cleared so the data
     * elements of this response start from an empty list.
     */
    public final void storeResponse(final Hashtable[] responses) {
        this.responded = true;
        this.items.removeAllElements();
        if (GameMidlet.active && ((Item)this.midlet.getActiveScreen()).needsRefresh) {
            this.midlet.getGame().load(responses);
        }
    }

    // 从Hashtable获取指定键的字符串值(null时返回空字符串)
    public static String getString(final Hashtable hashtable, final String key) {
        String value;
        if ((value = (String)hashtable.get(key)) == null) {
            value = "";
        }
        return value;
    }
    
    /**
     * Missing or empty values give defaultValue; anything else goes to parseInt, so "12a" throws
     * NumberFormatException.
     */
    public static int getInt(final Hashtable hashtable, final String key, final int defaultValue) {
        final String value = (String)hashtable.get(key);
        if (value == null || value.length() == 0) {
            return defaultValue;
        }
        return Integer.parseInt(value);
    }
    
    /**
     * While waiting, progress rises by 1 on ticks 0, 8, 16 and so on up to 40, and the timeout
     * fires on the 301st waiting tick; once responded, progress climbs 15 per tick, for example
     * 37, 52, 67, 82, 97, then capped at 100, which returns state to 0.
     */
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
    
    /**
     * Starts a new connection cycle; tick does nothing until this puts state to 1.
     */
    public final void reset() {
        this.state = 1;
        this.progress = 0;
        this.tickCounter = 0;
        this.responded = false;
        this.timeoutTicks = 0;
    }
    
    /**
     * Setting responded switches tick to its finishing branch, so the progress bar still completes
     * and state returns to 0 after an error.
     */
    public final void showError(final String message) {
        if (GameMidlet.active) {
            this.midlet.getActiveScreen().showMessage(message);
        }
        else {
            this.sender.cancel();
        }
        this.responded = true;
    }
    
    /**
     * Maps a request id to a relative path on the server; an id not listed leaves request.url as
     * the Request set it.
     */
    private static void setRequestUrl(final Request request, final int requestId) {
        switch (requestId) {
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
    
    public final void sendRequest(final int requestId) {
        final Request request;
        setRequestUrl(request = new Request(), requestId);
        request.params = new Hashtable();
        final String uid = (String)this.midlet.settings.get("_uid");
        // Only for id 18 with a stored uid: the setting whose key is the uid value is sent under
        // that same key, so _uid "u1" and a setting "u1" of "abc" add the parameter u1=abc.
        if (requestId == 18 && uid != null) {
            final String storedValue;
            if ((storedValue = (String)this.midlet.settings.get(uid)) != null) {
                request.params.put(uid, storedValue);
            }
        }
        this.addUserParams(request);
        this.sender.send(request, null);
    }
    
    public final void sendWithFields(final Request request, final RequestField[] fields) {
        // A request with an empty url is dropped without sending or reporting anything.
        if (request.url.length() == 0) {
            return;
        }
        this.sender.send(request, fields);
    }
    
    /**
     * All three keys are always present, with an empty string for any setting not yet stored, so
     * every request carries the same user parameters.
     */
    private void addUserParams(final Request request) {
        final String uid = (String)this.midlet.settings.get("_uid");
        final String sid = (String)this.midlet.settings.get("_sid");
        final String a8 = (String)this.midlet.settings.get("_a8");
        if (uid == null) {
            request.params.put("_uid", "");
        }
        else {
            request.params.put("_uid", uid);
        }
        if (sid == null) {
            request.params.put("_sid", "");
        }
        else {
            request.params.put("_sid", sid);
        }
        if (a8 == null) {
            request.params.put("_a8", "");
        }
        else {
            request.params.put("_a8", a8);
        }
    }
    
    /**
     * Hashtable.put rejects null, so oppUin, dataKey, dataValue and extInfo must be non-null or
     * this throws before anything is sent.
     */
    protected final void submitScore(final int score, final String oppUin, final int oppScore, final int winner, final String dataKey, final String dataValue, final String extInfo) {
        final Request request;
        setRequestUrl(request = new Request(), 2100);
        request.params = new Hashtable();
        this.addUserParams(request);
        request.params.put("_score", String.valueOf(score));
        request.params.put("_oppUin", oppUin);
        request.params.put("_oppScore", String.valueOf(oppScore));
        request.params.put("_winner", String.valueOf(winner));
        request.params.put("_dataKey", dataKey);
        request.params.put("_dataValue", dataValue);
        request.params.put("_extInfo", extInfo);
        this.sender.send(request, null);
    }
    
    private void applyResult(final int requestId, final ServerResult serverResult) {
        // Ids 8 and 10 fall through into the empty id 6 branch; currentEntry is only the last
        // item, and only when that item is a PlayerEntry.
        switch (requestId) {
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
                // Rank entries are kept in first-seen order by uid, so uids A, B, A, C give A, B,
                // C; at 50 entries the oldest is removed before the next one is added.
                this.uniqueItems.removeAllElements();
                for (int i = 0; this.items != null && i < this.items.size(); ++i) {
                    if (this.items.elementAt(i) instanceof RankEntry) {
                        final RankEntry rankEntry = (RankEntry)this.items.elementAt(i);
                        int j;
                        for (j = 0; j < this.uniqueItems.size(); ++j) {
                            final RankEntry listed = (RankEntry)this.uniqueItems.elementAt(j);
                            if (rankEntry.uid.equals(listed.uid)) {
                                break;
                            }
                        }
                        if (j == this.uniqueItems.size()) {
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
    
    /**
     * Clears both the selected player and the rank list; items is left alone until the next
     * storeResponse.
     */
    public final void clearCurrent() {
        this.currentEntry = null;
        this.uniqueItems.removeAllElements();
    }
}
