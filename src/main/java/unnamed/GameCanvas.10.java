package unnamed;
import game.Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game screen covering script rows, state transitions with an optional loading bar, the dialog box
 * and screen wipes. Drawing assumes a 240 x 320 screen.
 */
public final class GameCanvas extends Canvas implements Runnable, GameEvents, Renderable {
    public static Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Font textFont;
    public static final int charWidth;
    public static final int lineHeight;
    public static boolean running;
    public static Sprite player;
    public static Main midlet;
    public boolean hidden;
    public static int state;
    public static Context context;
    public static int tickCount;
    public static int keyState;
    public static int menuIndex;
    public final int[][] grid;
    public static String[] messages;
    public static int counter;
    public byte bannerType;
    public short lastInput;
    public Sprite overlay;
    public int frameIndex;

    /** 脚本变量 */
    public static final short[] variables;
    public static int scriptId;
    public static int scriptLine;
    public static short[][][] scriptData;
    public static boolean scriptDirty;
    public static int actorIndex;
    public static boolean backgrounded;

    public static byte lastScene;
    public static byte pendingAction;
    public static byte gameMode;
    public static int introTimer;
    public int flags;
    public boolean fadeDone;
    public boolean fadingIn;
    public boolean hasLoading;
    public int progress2;
    public int progressStep;
    public static byte tipIndex;
    public static Image backBuffer;

    public static int lastMenu;
    public static int pointerY;

    /**
     * 执行一行脚本所对应的操作
     *
     * @param script 脚本行
     */
    private static void runScript(short[] script) {
        // script[0] is the opcode. Codes -1 and 3 do nothing but advance.
        switch (script[0]) {
            case -1: {
                advanceScript(); // 继续执行下一行脚本
                return;
            }
            // 执行算术表达式
            case 0: {
                // Row layout: [1] is the variable index and [2] the operator for calc. [3] is the
                // operand source: 0 takes the literal in [4], 1 takes the variable named by [5].
                // Any other source leaves the variable unchanged and still advances.
                int index = script[1];
                short src = script[2];
                switch (script[3]) {
                    case 0: {
                        variables[index] = calc(variables[index], src, script[4]);
                        break;
                    }

                    case 1: {
                        variables[index] = calc(variables[index], src, variables[script[5]]);
                        break;
                    }
                }
                advanceScript(); // 继续执行下一行脚本
                return;
            }
            // 条件判断，不成立时跳到该行最后一个值指定的行
            case 1: {
                boolean flag = false;
                int index = script[1];
                short src = script[2];
                // Same layout as arithmetic rows, with [2] passed to compare. The jump target is
                // always the row's last element.
                switch (script[3]) {
                    case 0: {
                        flag = compare(variables[index], src, script[4]);
                        break;
                    }

                    case 1: {
                        flag = compare(variables[index], src, variables[script[5]]);
                        break;
                    }
                }
                if (flag) {
                    advanceScript(); // 继续执行下一行脚本
                } else {
                    // The stored target is one less than the row that runs, because advanceScript
                    // increments first; a stored 7 resumes at row 8.
                    scriptLine = script[script.length - 1];
                    advanceScript();
                }
                return;
            }
            // 跳转
            case 2: {
                // As with a failed condition, the row actually run next is script[1] + 1.
                scriptLine = script[1]; // 跳到指定行
                advanceScript();
                return;
            }
            case 3: {
                advanceScript();
                return;
            }
            // 播放角色动画
            case 4: {
                // This opcode returns without calling advanceScript, so the script does not
                // continue from this call.
                getSprite(actorIndex).playAction(script[1]);
                return;
            }
            // 其他类型的脚本
            default: {
                executeScript(script);
            }
        }
    }

    /** 执行下一行脚本，脚本结束时停止 */
    private static void advanceScript() {
        scriptDirty = true;
        scriptLine++;
        // The last row of each script is never run: execution stops once scriptLine reaches length
        // - 1. Each row that advances calls back into runScript, so a chain of such rows runs
        // inside one call and adds one stack level per row.
        if (scriptLine < scriptData[scriptId].length - 1) {
            runScript(scriptData[scriptId][scriptLine]);
        } else {
            stopScript();
        }
    }

    /**
     * 比较两数大小
     *
     * @param left  左数值
     * @param flag  比较方式
     * @param right 右数值
     * @return 判断结果
     */
    private static boolean compare(int left, int flag, int right) {
        // An unknown comparison code yields false, which makes a condition row take its jump.
        switch (flag) {
            case 0: {
                return left < right;
            }

            case 1: {
                return left <= right;
            }

            case 2: {
                return left > right;
            }

            case 3: {
                return left >= right;
            }

            case 4: {
                return left == right;
            }

            case 5: {
                return left != right;
            }
        }
        return false;
    }

    /**
     * 根据算法计算结果
     *
     * @param left  左数值
     * @param alg   算法
     * @param right 右数值
     * @return 运算结果
     */
    private static short calc(int left, int alg, int right) {
        // Unknown operator codes return left unchanged.
        int result = left;
        switch (alg) {
            case 0: {
                result = right;
                break;
            }

            case 1: {
                result = left + right;
                break;
            }

            case 2: {
                result = left - right;
                break;
            }

            case 3: {
                result = left * right;
                break;
            }

            case 4: {
                // Division and remainder both throw ArithmeticException when right is 0.
                result = left / right;
                break;
            }

            case 5: {
                result = left % right;
                break;
            }

            case 6: {
                // Behaves the same as code 1.
                result = left + right;
                break;
            }

            case 7: {
                // Codes 7 and 11 ignore left and depend only on right.
                result = Math.abs(right);
                break;
            }

            case 8: {
                result = left & right;
                break;
            }

            case 9: {
                result = left | right;
                break;
            }

            case 10: {
                result = left ^ right;
                break;
            }

            case 11: {
                result = ~right;
                break;
            }

            case 12: {
                // Java uses only the low five bits of the shift count, so a count of 33 shifts by
                // 1.
                result = left << right;
                break;
            }

            case 13: {
                result = left >> right;
                break;
            }
        }
        // Only results above 32767 throw. The cast keeps the low 16 bits of anything else, so
        // -40000 becomes 25536.
        if (result > Short.MAX_VALUE) {
            throw new NumberFormatException("数据溢出");
        }
        return (short) result;
    }

    // === 状态切换 === //
    public final void hideNotify() {
        backgrounded = true;
        // hidden makes repeated hide notifications request a refresh only once.
        if (!hidden) {
            hidden = true;
            refresh();
        }
        setMenu(lastMenu, false);
    }

    public final void showNotify() {
        backgrounded = false;
    }

    /**
     * 转换到指定的状态
     *
     * @param newState 指定的状态
     * @param flags    切换标志
     * @param param    可选参数
     */
    private void enterState(byte newState, int flags, Object[] param) {
        refresh(); // 请求刷新
        this.flags = flags;

        // 保存当前状态
        if ((flags & 8) != 0) {
            saveState();
        }

        introTimer = 0;
        gameMode = newState;
        // lastScene changes only when a transition completes, so this records the mode being left.
        pendingAction = lastScene;
        hasLoading = (flags & 1) != 0;
        resetTransition();
    }

    /** 重置状态切换过渡 */
    private void resetTransition() {
        tipIndex = (byte) centerX(0, UnitStrings.unitDescriptions.length - 1);
        fadeDone = false;
        fadingIn = true;
        progress2 = 0;
        progressStep = 1;
        // progress2 was just set to 0, so this test depends only on loading being on and no
        // overlay being set.
        if (hasLoading && overlay == null && progress2 == 0) {
            // 创建推进加载进度的线程
            new Thread() {
                private final GameCanvas canvas;

                {
                    canvas = GameCanvas.this;
                }

                public final void run() {
                    // The loop ends only when progress2 is exactly 256, which the clamp below
                    // guarantees once it passes.
                    while (canvas.progress2 != 256) {
                        canvas.progress2 += canvas.progressStep;
                        if (canvas.fadeDone) {
                            if (canvas.hasLoading) {
                                // Adding 20 and then capping at 10 makes the step jump straight to
                                // 10 once the fade work is done: a step of 1 becomes 21 and is cut
                                // to 10. Until then it stays at 1, about 33 units per second at
                                // the 30 ms sleep.
                                canvas.progressStep += 20;
                                if (canvas.progressStep > 10) {
                                    canvas.progressStep = 10;
                                }
                            } else {
                                canvas.progress2 = 256;
                            }
                        }
                        if (canvas.progress2 > 256) {
                            canvas.progress2 = 256;
                        }
                        // 请求刷新视图并休眠30ms
                        try {
                            // serviceRepaints waits for the paint to finish, so each step is drawn
                            // before the sleep.
                            canvas.repaint();
                            canvas.serviceRepaints();
                            sleep(30);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }.start();
        }
    }

    /** 释放过渡页面用到的图片 */
    private void clearOverlays() {
        overlay = null;
        releaseSpriteImage(52);
        releaseSpriteImage(8);
        releaseSpriteImage(9);
    }

    /** 更新状态切换过渡 */
    private void updateTransition() {
        // fadeDone limits the action and event to one run per transition, even though this is
        // called every frame.
        if (!fadeDone) {
            // 执行指定的动作
            if ((flags & 2) != 0) {
                applyAction(pendingAction);
            }

            // 处理指定的事件
            if ((flags & 4) != 0) {
                applyEvent(gameMode);
            }

            if (!hasLoading) {
                // Without loading, completion happens in this same call, because the check below
                // also accepts !hasLoading.
                progress2 = 254;
            }
            fadeDone = true;
        }
        
        // 完成
        if ((fadeDone && progress2 >= 256) || !hasLoading) {
            fadingIn = false;
            refresh(); // 请求刷新
            // This becomes pendingAction on the next enterState.
            lastScene = gameMode;
            progress2 = 256;
            clearOverlays();
            if ((flags & 0x10) != 0) {
                showMenu(lastMenu, pointerY);
            }
        }
    }

    /** 绘制过渡加载条 */
    private void drawLoadingBar(Graphics g) {
        if (!hasLoading) {
            return;
        }
        g.drawImage(getSpriteImage(52), 0, 0, 0);
        g.drawImage(getSpriteImage(8), 56, 240, 0);
        // progress2 * 4 / 10 spans 0 to 102 as progress goes from 0 to 256.
        drawClipped(g, getSpriteImage(9), 0 + 73 + progress2 * 4 / 10, 0 + 265, 0 + progress2 * 4 / 10, 0, 94, 21);
        drawPagedText(g, 20, 136, 200, 100, UnitStrings.unitDescriptions[tipIndex], true);
    }

    /** 释放背景缓存 */
    private static void releaseBackBuffer() {
        releaseImage(backBuffer);
        backBuffer = null;
    }

    // === 对话框 === //
    
    /** 文字对话框是否打开 */
    public static boolean dialogVisible;
    /** 文字对话框是否已关闭 */
    public static boolean canBuild;
    /** 对话框标题文字 */
    public static String dialogTitle;
    /** 对话框头像图标 */
    public static int iconIndex;
    /** 当前对话框记录 */
    public static String[] dialogFields;
    /** 当前对话框的内容列表 */
    public static char[][] dialogChars;
    public static String dialogIndices;
    public static int dialogPhase;
    public static final int charsPerLine;
    public static int charsShown;
    public static int linesShown;
    /** 当前可见字符数量 */
    public static int visibleChars;
    /** 每显示一个字符之间的间隔帧数 */
    public static int charDelay;
    /** 滚动动画计数器 */
    public static int charTick;
    /** 文字滚动效果 */
    public static boolean typing;
    /** 对话框滑出位移量 */
    public static int slideOffset;
    /** 对话框滑出方向 */
    public static int slideDirection;
    /** 对话框滑出动画已完成 */
    public static boolean slideDone;
    /** 文字颜色列表 */
    public static int[] dialogColors;
    /** 对话框高度 */
    public static final int dialogHeight;
    /** 对话框顶部 y 坐标 */
    public static final int dialogTop;
    /** 标题框宽度 */
    public static int titleWidth;
    public static final int titleHeight;
    /** 标题框左侧 x 坐标 */
    public static int titleLeft;
    public static final int titleTop;
    public static final int textTop;
    public static final int textY;
    public static int titleX;
    /** 对话框头像 */
    public static Image portrait;
    /** 头像位置：0 - 左，1 - 右 */
    public static int iconSide;
    /** 对话框头像的图片编号 */
    public static int[] portraitList;

    // === 画面切换过渡 === //
    public static int transitionType;
    public static int transitionMax;
    public static int stripCount;
    public static int transitionX;
    public static int transitionMaxY;
    public static int transitionY;
    public static int stepX;
    public static int stepY;
    public static int cellRows;
    public static int cellCols;
    
    /** 打开对话框 */
    private static void showDialog(String title, String content, int icon, int dir) {
        // icon indexes portraitList from 1, and 0 means no portrait. In that case portrait keeps
        // its previous value, which is null after closeDialog.
        if (icon != 0) 
            portrait = getSpriteImage(portraitList[icon - 1]);
        iconSide = dir;
        if (player != null && player.itemCount() >= 4) {
            player.removeItem(player.itemCount() - 4, true);
        }

        dialogPhase = 2;
        slideOffset = 0;
        slideDirection = randomRange(0, 1, 2);
        slideDone = false;

        // 设置过渡动画的参数
        if (portrait != null) {
            // Sets up the strip wipe (type 1) over the portrait in six-pixel strips. With stepY
            // starting at 1, the strips open 1, 3, then 6 pixels over three frames. drawTransition
            // holds this type still while dialogVisible is true.
            transitionType = 1;
            transitionMaxY = 6;
            stripCount = portrait.getHeight() / 6;
            transitionY = 0;
            transitionX = 0;
            transitionMax = 0;
            stepY = 1;
        }

        // 初始化对话框显示参数
        dialogVisible = true;
        canBuild = false;

        dialogTitle = title;
        iconIndex = icon;
        // For example, a 4-character title with a charWidth of 6 gives a 44-pixel box.
        titleWidth = charWidth * title.length() + 20; // 根据标题长度自动计算框宽

        // iconSide 1 puts the title box at the left and 0 at the right. Any other value leaves
        // titleLeft and titleX from the previous dialog.
        if (iconSide == 1) {
            titleLeft = 5; // 出现在左侧
            titleX = titleLeft + (titleWidth - textFont.stringWidth(title)) / 2;
        } else if (iconSide == 0) {
            titleLeft = (240 - titleWidth) - 5; // 出现在右侧
            titleX = 240 - titleWidth - 3 + (titleWidth - textFont.stringWidth(title)) / 2;
        }

        dialogFields = new String[4];
        dialogChars = new char[2][];
        charsShown = 0;
        linesShown = 0;
        typing = false;

        // parseMarkupText must fill dialogFields before index 2 is read below, where it is
        // dereferenced without a null check.
        parseMarkupText(content);
        advanceTextChunk();

        // 检测文字颜色
        if (!dialogFields[2].equals("")) {
            // Colors come in 8-character blocks. The first two characters of each block are
            // skipped and the other six are parsed as hex RGB, so a 16-character field yields two
            // colors from characters 2–7 and 10–15. Characters past the last full block are
            // ignored. An empty field leaves the previous dialog's colors in place.
            dialogColors = new int[dialogFields[2].length() / 8];
            for (int i = 0; i < dialogColors.length; i++) {
                dialogColors[i] = Integer.parseInt(dialogFields[2].substring(2 + i * 8, (i + 1) * 8), 16);
            }
        }
        refresh(); // 请求更新画面
    }

    private static void closeDialog() {
        dialogVisible = false;
        canBuild = true;
        dialogTitle = null;
        portrait = null;
        // Releases the same portraitList entry that showDialog loaded, using the 1-based
        // iconIndex.
        if (iconIndex != 0) {
            releaseSpriteImage(portraitList[iconIndex - 1]);
        }

        dialogFields = null;
        dialogChars = null;
        dialogIndices = null;
    }

    /**
     * 绘制半透明矩形
     *
     * @param g     指定的画笔
     * @param x     半透明矩形左顶点x坐标
     * @param y     半透明矩形左顶点y坐标
     * @param w     半透明矩形宽度
     * @param h     半透明矩形高度
     * @param color 半透明矩形颜色
     */
    private static void fillTranslucentRect(Graphics g, int x, int y, int w, int h, int color) {
        if (w <= 0 || h <= 0) {
            return;
        }

        // 直接绘制纯色
        if ((color & 0xff000000) == 0xff000000) {
            g.setColor(color);
            g.fillRect(x, y, w, h);
        } else if ((color & 0xff000000) == 0x00000000) {
        } else {
            // A new w * h buffer is allocated on every call.
            int pixels[] = new int[w * h]; // 新建一个和指定矩形一样大小的数组
            pixels[0] = color;
            // Each pass copies the filled prefix onto the next block, doubling it. For 10 pixels
            // the copies are 1, 2 and 4, then 3 clipped to fit, so w * h entries fill in about
            // log2 passes.
            for (int i = 1; i < pixels.length; i += i) {
                int chunk;
                chunk = i;
                if (i + chunk > pixels.length) {
                    chunk = pixels.length - i;
                }
                System.arraycopy(pixels, 0, pixels, i, chunk); // 将已填充部分复制一倍，以此类推
            }
            g.drawRGB(pixels, 0, w, x, y, w, h, true); // 将数组中的像素绘制到屏幕
        }
    }

    /**
     * 绘制对话框背景
     *
     * @param g 指定的画笔
     */
    private static void drawFrame(Graphics g, int x, int y, int w, int h) {
        drawPanel(g, x, y, w, h);
    }


    /**
     * 描边矩形框
     *
     * @param g 指定的画笔
     * @param x 矩形左顶点x坐标
     * @param y 矩形左顶点y坐标
     * @param w 矩形宽度
     * @param h 矩形高度
     */
    private static void drawBorder(Graphics g, int x, int y, int w, int h) {
        // Draws one outline per color in GameData.scoreThresholds except the last, each inset one
        // pixel further.
        for (int i = 0; i < GameData.scoreThresholds.length - 1; i++) {
            g.setColor(GameData.scoreThresholds[i]);
            g.drawRect(x + i, y + i, w - i * 2, h - i * 2);
        }
    }

    /**
     * 绘制对话框背景
     *
     * @param g 指定的画笔
     * @param x 对话框左顶点x坐标
     * @param y 对话框左顶点y坐标
     * @param w 对话框宽度
     * @param h 对话框高度
     */
    private static void drawPanel(Graphics g, int x, int y, int w, int h) {
        for (int i = 0; i < GameData.scoreThresholds.length - 1; i++) {
            g.setColor(GameData.scoreThresholds[i]);
            g.drawRect(x + i, y + i, w - i * 2, h - i * 2);
        }
        g.setColor(GameData.scoreThresholds[GameData.scoreThresholds.length - 1]);
        // drawRect covers w + 1 by h + 1 pixels. The +1 makes the fill reach exactly the inner
        // edge of the innermost outline.
        fillTranslucentRect(g,
                x + GameData.scoreThresholds.length - 1,
                y + GameData.scoreThresholds.length - 1,
                w - (GameData.scoreThresholds.length - 1) * 2 + 1,
                h - (GameData.scoreThresholds.length - 1) * 2 + 1,
                0xCC313D61);
    }

    /**
     * 绘制文字对话框
     *
     * @param g         指定的画笔
     * @param darkLight 是否使用滑入动画样式
     */
    private static void drawDialog(Graphics g, boolean darkLight) {
        if (dialogVisible) {
            if (darkLight) {
                if (slideDirection == 0) {
                    // 左右运动
                    fillTranslucentRect(g, 0, dialogTop, slideOffset, dialogHeight, 0x500C5AFA);
                    // The horizontal slide grows 40 pixels per frame and reaches 240 after six
                    // frames. The vertical slide grows 10 per frame up to dialogHeight. Text and
                    // portrait appear only after slideDone.
                    if (slideOffset < 240) {
                        slideOffset += 40;
                    } else if (slideOffset >= 240) {
                        slideDone = true;
                    }
                } else if (slideDirection == 1) {
                    // 上下运动
                    fillTranslucentRect(g, 0, (0 + 320) - slideOffset, 240, slideOffset, 0x500C5AFA);
                    if (slideOffset < dialogHeight) {
                        slideOffset += 10;
                    } else if (slideOffset >= dialogHeight) {
                        slideDone = true;
                    }
                }

                // 绘制角色头像
                if (slideDone) {
                    if (iconIndex != 0) {
                        switch (iconSide) {
                            case 0: {
                                drawWipe(g, portrait, 0, dialogTop - portrait.getHeight() + 5); // 左边
                                break;
                            }

                            case 1: {
                                drawWipe(g, portrait, 0 + 240 - portrait.getWidth(), dialogTop - portrait.getHeight() + 5); // 右边
                                break;
                            }

                            // Case 2 draws at the right like case 1. The unanimated branch below
                            // has no case 2 and draws no portrait for it.
                            case 2: {
                                drawWipe(g, portrait, 0 + 240 - portrait.getWidth(), dialogTop - portrait.getHeight() + 5);
                                break;
                            }
                        }
                    }
                    // 绘制标题
                    drawString(g, dialogTitle, titleX, textTop);

                    // 打文字
                    for (int i = 0; i < visibleChars; i++) {
                        // Character i goes at column i % charsPerLine and row i / charsPerLine;
                        // there is no other wrapping.
                        char c = dialogChars[0][i];
                        // '&' marks a colored character. The glyph is in dialogChars[1] at the
                        // same index, and the digit at the same position in dialogIndices picks
                        // the dialogColors entry, so at most ten colors are reachable.
                        if (c == '&') { // 检测字符特殊属性
                            drawChar(g, dialogChars[1][i],
                                    10 + i % charsPerLine * charWidth, textY + i / charsPerLine * lineHeight + 2,
                                    dialogColors[Integer.parseInt(dialogIndices.substring(i, i + 1))]);
                        } else {
                            drawChar(g, dialogChars[0][i],
                                    10 + i % charsPerLine * charWidth, textY + i / charsPerLine * lineHeight + 2,
                                    0xFFFFFF);
                        }
                    }
                    // 文字滚动动画
                    if (charTick++ > charDelay && visibleChars < dialogChars[0].length) {
                        visibleChars++;
                        charTick = 0;
                    }
                }
            } else {
                if (iconIndex != 0) {
                    switch (iconSide) {
                        case 0: {
                            drawWipe(g, portrait, 0, dialogTop - portrait.getHeight() + 5); // 左边
                            break;
                        }

                        case 1: {
                            drawWipe(g, portrait, 0 + 240 - portrait.getWidth(), dialogTop - portrait.getHeight() + 5); // 右边
                            break;
                        }
                    }
                }
                drawPanel(g, 0, dialogTop, 240, dialogHeight);
                // Dialogs with this fixed title skip the title box.
                if (!dialogTitle.equals("提示")) {
                    // 绘制标题
                    drawPanel(g, titleLeft, titleTop, titleWidth, titleHeight); // 背景
                    drawSmallText(g, dialogTitle, titleX, textTop + 2, 3, 0);
                }
                // 绘制文字
                for (int i = 0; i < visibleChars; i++) {
                    char c = dialogChars[0][i];
                    if (c == '&') { // 检测字符特殊属性
                        drawChar(g, dialogChars[1][i],
                                10 + i % charsPerLine * charWidth, textY + i / charsPerLine * lineHeight + 2,
                                dialogColors[Integer.parseInt(dialogIndices.substring(i, i + 1))]);
                    } else {
                        drawChar(g, dialogChars[0][i],
                                10 + i % charsPerLine * charWidth, textY + i / charsPerLine * lineHeight + 2,
                                0xFDF967);
                    }
                }
                // 文字滚动动画
                if (charTick++ > charDelay && visibleChars < dialogChars[0].length) {
                    visibleChars++;
                    charTick = 0;
                }
            }
        }
    }

    /**
     * 绘制换行文字
     *
     * @param g     指定的画笔
     * @param str   欲绘制的文字
     * @param x     文字绘制区域左侧x坐标
     * @param y     文字绘制区域顶部y坐标
     * @param width 文字绘制区域宽度
     */
    private static void drawWrappedText(Graphics g, String str, int x, int y, int width) {
        int tempX = 0;
        int tempY = 0;
        // 用数组保存字符串拆分得到的所有字符对象
        char[] subStr = str.toCharArray();
        // 遍历全部字符对象，并描绘到屏幕上
        for (int i = 0; i < subStr.length; i++) {
            // The width includes the current character before it is drawn, so each character's x
            // is x - 5 plus the line width up to and including it.
            tempX += textFont.charWidth(subStr[i]); // 记录当前行长度
            // Wraps once the line reaches width - 13. The wrapping character starts the new line,
            // and lines are 20 pixels apart.
            if (tempX >= width - 13) {
                tempX = textFont.charWidth(subStr[i]); // 重定位字符信息
                tempY += 20; // 重定位行信息
            }
            g.setColor(0xffffff);
            g.drawChar(subStr[i], x + tempX - 5, (y + 5) + tempY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * 绘制游戏画面
     *
     * @param g 指定的画笔
     */
    private void drawScene(Graphics g) {
        drawScreen(g);
    }

    /**
     * 绘制画面切换过渡
     *
     * @param g 指定的画笔
     */
    private void drawTransition(Graphics g) {
        // All wipes assume a 240 x 320 screen. Steps grow by one each frame, so progress
        // accelerates: with a step starting at 1 the extent goes 1, 3, 6, 10. Reaching the limit
        // sets type -1, after which the scene is drawn whole.
        g.setClip(0, 0, 240, 320);
        switch (transitionType) {
            // 过渡结束，直接绘制
            case -1: {
                drawScreen(g);
                return;
            }
            // 百叶窗
            case 0: {
                if (transitionX < transitionMax) {
                    transitionX += stepX++;
                    int i = stripCount;
                    while (--i >= 0) {
                        // Every strip shares the same growing width and starts at a multiple of
                        // transitionMax.
                        g.setClip(i * transitionMax, 0, transitionX, 0 + 320);
                        drawScene(g);
                        // Restores the full-screen clip so the next region and any later drawing
                        // are not cut off.
                        g.setClip(0, 0, 240, 320);
                    }
                } else {
                    transitionType = -1;
                }
                return;
            }
            // 百叶窗
            case 1: {
                // While the dialog is open, this type draws the scene whole and does not advance.
                if (!dialogVisible) {
                    if (transitionY < transitionMaxY) {
                        transitionY += stepY++;
                        int i = stripCount;
                        while (--i >= 0) {
                            g.setClip(0, i * transitionMaxY, 240, transitionY);
                            drawScene(g);
                            g.setClip(0, 0, 240, 320);
                        }
                    } else {
                        transitionType = -1;
                    }
                } else {
                    drawScene(g);
                }
                return;
            }
            // 马赛克效果
            case 2: {
                if (transitionY < transitionMaxY) {
                    transitionY += stepY++;
                    transitionX += stepX++;
                    int i = stripCount;
                    while (--i >= 0) {
                        int j = stripCount;
                        while (--j >= 0) {
                            g.setClip(j * transitionMax, i * transitionMaxY, transitionX, transitionY);
                            drawScene(g);
                            g.setClip(0, 0, 240, 320);
                        }
                    }
                } else {
                    transitionType = -1;
                }
                return;
            }
            // 从中心展开
            case 3: {
                if (transitionY < transitionMaxY) {
                    transitionY += stepY++;
                    transitionX += stepX++;
                    g.setClip(120 - transitionX, (0 + 320) / 2 - transitionY, transitionX << 1, transitionY << 1);
                    drawScene(g);
                    g.setClip(0, 0, 240, 320);
                } else {
                    transitionType = -1;
                }
                return;
            }
            // 从四边向内
            case 4: {
                if (transitionY < transitionMaxY) {
                    transitionY += stepY++;
                    transitionX += stepX++;
                    g.setClip(0, 0, 240, transitionY);
                    drawScene(g); //上
                    g.setClip(0, 0, 240, 320);
                    g.setClip(0, 0 + 320 - transitionY, 240, transitionY);
                    drawScene(g); //下
                    g.setClip(0, 0, 240, 320);
                    // Shift binds more loosely than minus, so the height is (160 - transitionY) *
                    // 2, the band between the top and bottom strips; a transitionY of 10 gives
                    // 300.
                    g.setClip(0, transitionY, transitionX, (0 + 320) / 2 - transitionY << 1);
                    drawScene(g); //左
                    g.setClip(0, 0, 240, 320);
                    g.setClip(240 - transitionX, transitionY, transitionX, (0 + 320) / 2 - transitionY << 1);
                    drawScene(g); //右
                    g.setClip(0, 0, 240, 320);
                } else {
                    transitionType = -1;
                }
                return;
            }
            // 从左边展开
            case 5: {
                if (transitionX < transitionMax) {
                    transitionX += stepX++;
                    g.setClip(0, 0, transitionX, 0 + 320);
                    drawScene(g);
                    g.setClip(0, 0, 240, 320);
                } else {
                    transitionType = -1;
                }
                return;
            }
            // 从右边展开
            case 6: {
                if (transitionX < transitionMax) {
                    transitionX += stepX++;
                    g.setClip(240 - transitionX, 0, transitionX, 0 + 320);
                    drawScene(g);
                    g.setClip(0, 0, 240, 320);
                } else {
                    transitionType = -1;
                }
                return;
            }
            // 从上边展开
            case 7: {
                if (transitionY < transitionMaxY) {
                    transitionY += stepY++;
                    g.setClip(0, 0, 240, transitionY);
                    drawScene(g);
                    g.setClip(0, 0, 240, 320);
                } else {
                    transitionType = -1;
                }
                return;
            }
            // 从下边展开
            case 8: {
                if (transitionY < transitionMaxY) {
                    transitionY += stepY++;
                    g.setClip(0, 0 + 320 - transitionY, 240, transitionY);
                    drawScene(g);
                    g.setClip(0, 0, 240, 320);
                } else {
                    transitionType = -1;
                }
                return;
            }
            // 上下两边同时展开
            case 9: {
                if (transitionY < transitionMaxY) {
                    transitionY += stepY++;
                    g.setClip(0, 0, 240, transitionY); // 上
                    drawScene(g);
                    g.setClip(0, 0, 240, 320);
                    g.setClip(0, 0 + 320 - transitionY, 240, transitionY); // 下
                    drawScene(g);
                    g.setClip(0, 0, 240, 320);
                } else {
                    transitionType = -1;
                }
                return;
            }
            // 从中间上下展开
            case 10: {
                if (transitionY < transitionMaxY) {
                    transitionY += stepY++;
                    // The band is centered on transitionMaxY and grows by transitionY in both
                    // directions.
                    g.setClip(0, transitionMaxY - transitionY, 240, transitionY << 1);
                    drawScene(g);
                    g.setClip(0, 0, 240, 320);
                } else {
                    transitionType = -1;
                }
                return;
            }
            // 左右合闭
            case 11: {
                if (transitionX < transitionMax) {
                    transitionX += stepX++;
                    g.setClip(0, 0, transitionX, 0 + 320);
                    drawScene(g);
                    g.setClip(0, 0, 240, 320);
                    g.setClip(240 - transitionX, 0, transitionX, 0 + 320);
                    drawScene(g);
                    g.setClip(0, 0, 240, 320);
                } else {
                    transitionType = -1;
                }
                return;
            }
            // 从中间左右展开
            case 12: {
                if (transitionX < transitionMax) {
                    transitionX += stepX++;
                    g.setClip(transitionMax - transitionX, 0, transitionX << 1, 0 + 320);
                    drawScene(g);
                    g.setClip(0, 0, 240, 320);
                } else {
                    transitionType = -1;
                }
                return;
            }
            // 叠合
            case 13: {
                if (transitionY < transitionMaxY) {
                    transitionY += stepY++;
                    transitionX += stepX++;
                    g.setClip(0, transitionMaxY - transitionY, 240, transitionY << 1);
                    drawScene(g);
                    g.setClip(0, 0, 240, 320);
                    g.setClip(transitionMax - transitionX, 0, transitionX << 1, transitionMaxY - transitionY);
                    drawScene(g);
                    g.setClip(0, 0, 240, 320);
                    g.setClip(transitionMax - transitionX, transitionMaxY + transitionY, transitionX << 1, transitionMaxY - transitionY);
                    drawScene(g);
                    g.setClip(0, 0, 240, 320);
                } else {
                    transitionType = -1;
                }
                return;
            }
            // 四角合闭
            case 14: {
                // Only the horizontal extent ends this wipe.
                if (transitionX < transitionMax) {
                    transitionY += stepY++;
                    transitionX += stepX++;
                    g.setClip(0, 0, transitionX, transitionY); // 左上
                    drawScene(g);
                    g.setClip(0, 0, 240, 320);
                    g.setClip(0, 0 + 320 - transitionY, transitionX, transitionY); // 左下
                    drawScene(g);
                    g.setClip(0, 0, 240, 320);
                    g.setClip(0 + 240 - transitionX, 0, transitionX, transitionY); // 右上
                    drawScene(g);
                    g.setClip(0, 0, 240, 240);
                    g.setClip(0 + 240 - transitionX, 0 + 320 - transitionY, transitionX, transitionY); // 右下
                    drawScene(g);
                    g.setClip(0, 0, 240, 320);
                } else {
                    transitionType = -1;
                }
                return;
            }
            // 从左下角展开
            case 15: {
                if (transitionY < transitionMaxY) {
                    transitionY += stepY++;
                    transitionX += stepX++;
                    g.setClip(0, 0 + 320 - transitionY, transitionX, transitionY);
                    drawScene(g);
                    g.setClip(0, 0, 240, 320);
                } else {
                    transitionType = -1;
                }
                return;
            }
            // 向左上方展开
            case 16: {
                if (transitionY < transitionMaxY) {
                    transitionY += stepY++;
                    transitionX += stepX++;
                    g.setClip(transitionMax - transitionX, transitionMaxY - transitionY, transitionX, transitionY);
                    drawScene(g);
                    g.setClip(0, 0, 240, 320);
                } else {
                    transitionType = -1;
                }
                return;
            }
            // 从左上角展开
            case 17: {
                if (transitionY < transitionMaxY) {
                    transitionY += stepY++;
                    transitionX += stepX++;
                    g.setClip(0, 0, transitionX, transitionY);
                    drawScene(g);
                    g.setClip(0, 0, 240, 320);
                } else {
                    transitionType = -1;
                }
                return;
            }
            // 从右上角展开
            case 18: {
                if (transitionY < transitionMaxY) {
                    transitionY += stepY++;
                    transitionX += stepX++;
                    g.setClip(0 + 240 - transitionX, 0, transitionX, transitionY);
                    drawScene(g);
                    g.setClip(0, 0, 240, 320);
                } else {
                    transitionType = -1;
                }
                return;
            }
            // 锯齿
            case 19: {
                if (transitionX < transitionMax) {
                    transitionX += stepX++;
                    int i = cellRows;
                    while (--i >= 0) {
                        // Even rows grow from the left edge and odd rows from the right.
                        if ((i & 1) == 0) {
                            g.setClip(0, i * transitionMaxY, transitionX, transitionMaxY);
                        } else {
                            g.setClip(0 + 240 - transitionX, i * transitionMaxY, transitionX, transitionMaxY);
                        }
                        drawScene(g);
                        g.setClip(0, 0, 240, 320);
                    }
                } else {
                    transitionType = -1;
                }
                return;
            }
            // 交错的列
            case 20: {
                if (transitionY < transitionMaxY) {
                    transitionY += stepY++;
                    int i = cellCols;
                    while (--i >= 0) {
                        // Even columns grow down from the top, and odd columns grow up from
                        // transitionMaxY.
                        if ((i & 1) == 0) {
                            g.setClip(i * transitionMax, 0, transitionMax, transitionY);
                        } else {
                            g.setClip(i * transitionMax, 0 + transitionMaxY - transitionY, transitionMax, transitionY);
                        }
                        drawScene(g);
                        g.setClip(0, 0, 240, 320);
                    }
                } else {
                    transitionType = -1;
                    break;
                }
                break;
            }
        }
    }

}
