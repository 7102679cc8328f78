/*
 * Represents every unit in one class, with typeId choosing its behaviour: types 0 to 3 are
 * controllers that play paths, scripts, triggers and menus and wake each other through linkIds; 4
 * is the hero; 5 to 10 are soldiers marching right; 11 to 20 are enemies marching left; 25 and 26
 * are the bases; the rest are short-lived shots, effects and coins. init must run first, because
 * it binds renderer, frames and linkIds, and loadStats then fills combat values from GameData.
 * Each update, updateActor ticks the animation and dispatches by typeId. Hits come from
 * overlapping boxes, and flag 64 drops an actor from updating and drawing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏中所有单位的统一表示：英雄、友军、敌人、投射物与特效等。
 * 继承 {@link SpriteAnimator} 并实现 {@link GameConstants} 常量接口，
 * 兼具动画播放与战斗数值两方面能力。
 */
public final class Actor extends SpriteAnimator implements GameConstants {
    // ======================== 基础属性 ========================

    /** 英雄连击是否已开始 */
    public boolean comboStarted = false;
    /** 当前生命值 */
    public int hp = 0;
    /** 最大生命值 */
    public int maxHp = 0;
    /** 魔法值（释放技能时消耗） */
    public int mana = 0;
    /**
     * Upper limit for rage. handleHeroInput clamps rage to it when skill 2 adds rage, and
     * updateHeroAnimation clamps it again when the skill's heal effect spawns.
     */
    public int maxRage = 0;
    /**
     * Raised by skill2Stats[level][0] when skill 2 is cast and then clamped to maxRage. No code in
     * this class spends it.
     */
    public int rage = 0;
    public int maxMana = 0;
    public int hpRegen = 0;
    public int manaRegen = 0;
    public int rageRegen = 0;
    public int manaRegenPeriod = 0;
    public int rageRegenPeriod = 0;
    /** 攻击力 */
    public int attack = 0;
    /** 移动速度（像素/帧） */
    public int moveStep = 0;
    /** 击杀奖励 */
    public int expReward = 0;
    public int expToNextLevel = 0;
    /** 死亡时掉落的金币数量 */
    public int coinValue = 0;
    /** 暴击率（0-100） */
    public int critChance = 0;
    /** 受击硬直剩余帧数 */
    public int recoverFrames = 0;
    /** 形态变体索引 */
    public int variant = 0;
    /** 攻击射程 */
    public int attackRange = 0;
    /** AI 状态机当前状态 */
    public int state = 0;
    /** 单位类型 ID */
    public int typeId;

    // ======================== 标志位与身份 ========================

    /** 标志位掩码，通过 hasFlag/setFlag 读写 */
    public int flags = 0;
    /** AI 联动槽的单位 UID（-1 = 未绑定） */
    public short[] linkIds;
    /** 全局唯一 ID */
    public int uid;
    /**
     * Bit 1 mirrors motion. In altMode, setActionWithMotion turns the requested action odd;
     * otherwise applyAnimData negates the loaded velY and knockback. In altMode a mode of 0 skips
     * loading motion data entirely.
     */
    public int mode;
    public int sortYFactor = 1;
    /** 触发器已激活的单位 UID（或本单位的动作号）；-1 表示尚未触发 */
    public int targetId = -1;

    // ======================== 碰撞盒 ========================

    public short[] sortBox = new short[4];
    /** getBodyBox 返回的共用缓冲区 */
    public short[] bodyBoxBuffer = new short[4];
    /** 基础碰撞盒 */
    public short[] baseBox = new short[4];
    public short[] lastBox = new short[4];
    /** getHitBox 返回的共用缓冲区 */
    public short[] hitBoxBuffer = new short[4];

    // ======================== AI 与运动 ========================

    /** 空闲计数器 */
    public int idleCount = 0;
    /** 连击计数器（当前连击段） */
    public int comboIndex = 0;
    /** X 轴速度 */
    public int velX;
    /** Y 轴速度 */
    public int velY;
    /** X 轴加速度 */
    public int accel;
    public int pending;
    /**
     * Loaded from byte 4 of an action header when mask bit 8 is set. beginWave and clearForReuse
     * zero it.
     */
    public int knockback;
    public int waitTimer;
    /** 在游戏中的槽位 ID */
    public int slotId;
    /** While set, the animation does not tick and draws through the frozen-frame branch of drawAt. */
    public boolean animPaused;
    /** 当前路径段索引 */
    public int segment = 0;
    /** 治疗目标 X 坐标 */
    public int healX = 0;
    /** 治疗目标 Y 坐标 */
    public int healY = 0;
    /** 远程友军的攻击落点 X */
    public int dropX = 0;
    /** 远程友军的攻击落点 Y */
    public int dropY = 0;
    /** 敌方法术落点 X */
    public int spellX = 0;
    /** 敌方法术落点 Y */
    public int spellY = 0;

    // ======================== 引用 ========================

    /** 最近一次扫描到的敌人 */
    public Actor target;
    /** 朝向：1=左，2=右 */
    public byte facing = 2;
    /** 攻击模式：1=单段, 2=连击 */
    public byte attackMode = 0;
    /** 是否向右移动 */
    public boolean movingRight = false;
    /** 是否向左移动 */
    public boolean movingLeft = false;

    /**
     * 初始化单位：设置 UID、类型、动画数据与帧图像。
     *
     * @param uid         单位唯一 ID
     * @param typeId      单位类型 ID
     * @param startAction 初始动画动作编号
     * @return this，支持链式调用
     */
    public final Actor init(int uid, int typeId, int startAction) {
        // init must run before update, draw or any trigger logic, because renderer, frames and
        // linkIds are set only here, and clearForReuse nulls them.
        this.uid = uid;
        this.typeId = typeId;

        // 加载动画数据
        renderer = GameCanvas.animations[typeId];
        // frames holds one entry per renderer.imageIds entry, each taken from the shared
        // GameCanvas.animImages array. Actors of one type therefore hold references to the same
        // Image objects instead of loading their own.
        frames = new Image[renderer.imageIds.length];
        for (int i = 0; i < renderer.imageIds.length; i++) {
            frames[i] = GameCanvas.animImages[renderer.imageIds[i]];
        }

        // All four link slots start unbound (-1), so getLinkedUnit returns null for each of them
        // until they are filled. Until baseBox gets real values, getHitBox yields the single point
        // offsetX-1, groundY-1 as its box.
        linkIds = new short[]{-1, -1, -1, -1};
        baseBox = new short[]{-1, -1, -1, -1};
        lastBox = new short[]{-1, -1, -1, -1};
        targetId = -1;

        // This calls the SpriteAnimator version directly rather than setActionWithMotion. velX,
        // velY, accel and knockback therefore keep their current values instead of being loaded
        // from the action header.
        super.setAction(startAction, true, true);

        // Bit 2 of renderer.version gives sortBox the unit box 0,0 to 1,1. Without that bit,
        // sortBox keeps its previous contents, which are all zero after clearForReuse or on a new
        // actor.
        if ((renderer.version & 2) != 0) {
            sortBox[0] = 0;
            sortBox[1] = 0;
            sortBox[2] = 1;
            sortBox[3] = 1;
        }

        return this;
    }

    /**
     * 重置单位至空闲状态：清空所有字段。
     * 用于对象回收池。
     */
    public final void clearForReuse() {
        // 清空所有碰撞盒
        for (int i = 0; i < baseBox.length; i++) {
            // The loop bound comes from baseBox.length, which is 4 after init. baseBox itself is
            // not cleared here and keeps its last values until init replaces it.
            lastBox[i] = 0;
            hitBoxBuffer[i] = 0;
            sortBox[i] = 0;
            bodyBoxBuffer[i] = 0;
        }
        // clearForReuse leaves targetId at 0, not -1, and linkIds null. init must run before the
        // actor is used again, because the trigger logic tests targetId against -1.
        uid = 0;
        // Only motion, path, flag, link and animation state is reset. hp, attack, state, typeId,
        // facing and the other combat fields keep their old values, so whatever reuses the actor
        // has to set them again.
        pending = 0;
        knockback = 0;
        waitTimer = 0;
        segment = 0;
        mode = 0;
        // Zeroing flags also clears flag 64, the removal mark, and flag 8, the dormant mark. A
        // reused actor is therefore neither skipped by draw nor held asleep by updateActor.
        flags = 0;
        sortYFactor = 1;
        linkIds = null;
        targetId = 0;
        finished = false;
        reset();
        renderer = null;
        frames = null;
        loop = true;
        locked = false;
        offsetX = 0;
        groundY = 0;
        offsetY = 0;
        velX = 0;
        velY = 0;
        accel = 0;
    }

    /**
     * 检查指定标志位是否已设置。
     *
     * @param flag 标志位掩码
     * @return true 表示该标志已设置
     */
    public final boolean hasFlag(int flag) {
        // Any bit of the mask is enough. For example, hasFlag(80) is true when either bit 64 or
        // bit 16 is set, which is how updateActor and draw test both marks in one call.
        if ((flags & flag) != 0) {
            return true;
        }
        return false;
    }

    /**
     * 设置或清除指定标志位。
     *
     * @param flag 标志位掩码
     * @param on   true=设置, false=清除
     */
    public final void setFlag(int flag, boolean on) {
        // Works on whole masks, so setFlag(92, false) clears bits 64, 16, 8 and 4 in one call, as
        // activate does. Bits outside the mask are never touched.
        if (on) {
            flags |= flag;
            return;
        }
        flags &= ~flag;
    }

    /**
     * 用联动槽中的字符串弹出选项菜单：槽 0 为选项数，槽 1 为标题，槽 2、4、6、8 为各选项。
     */
    private void showLinkedMenu() {
        // The slots are read by direct index, without the length check that getLinkedUnit makes,
        // so linkIds must hold at least nine entries here. Slot 0 is passed as a number rather
        // than a string id, and the odd slots 3, 5, 7 and 9 are left for activateChosenLink.
        GameCanvas.getGameCanvas().setMenu(
                linkIds[0],
                GameCanvas.readString(linkIds[1]),
                GameCanvas.readString(linkIds[2]),
                GameCanvas.readString(linkIds[4]),
                GameCanvas.readString(linkIds[6]),
                GameCanvas.readString(linkIds[8])
        );
    }

    /**
     * 按玩家选中的选项（choiceIndex）激活联动槽 3、5、7、9 中对应的单位。
     */
    private void activateChosenLink() {
        // Nothing happens while GameCanvas.paused is true, so the choice is read on the first
        // update after the pause ends. Flag 8 is set before the choice is applied, which puts this
        // menu actor back to sleep until activate clears the flag.
        if (!GameCanvas.paused) {
            setFlag(8, true);
            // choiceIndex n maps to slot 2n+3: 0 to 3, 1 to 5, 2 to 7 and 3 to 9. An unbound slot,
            // or an index outside 0 to 3, activates nothing, but the menu actor still goes
            // dormant.
            switch (GameCanvas.getGameCanvas().choiceIndex) {
                case 0: {
                    Actor linked;
                    if ((linked = getLinkedUnit(3)) != null) {
                        linked.activate();
                        return;
                    }
                    break;
                }
                case 1: {
                    Actor linked;
                    if ((linked = getLinkedUnit(5)) != null) {
                        linked.activate();
                        return;
                    }
                    break;
                }
                case 2: {
                    Actor linked;
                    if ((linked = getLinkedUnit(7)) != null) {
                        linked.activate();
                        return;
                    }
                    break;
                }
                case 3: {
                    Actor linked;
                    if ((linked = getLinkedUnit(9)) != null) {
                        linked.activate();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    // ---- 触发器 ----

    private void checkTrigger() {
        // Flag 4 on the player suppresses the check that activate would otherwise run at once. The
        // trigger still runs on later updates through updateActor while its flag 8 is clear.
        if (GameCanvas.player.hasFlag(4)) {
            return;
        }
        updateTrigger();
    }

    /**
     * 触发器每帧决策：按当前动作检查触发条件并激活联动单位。
     */
    private void updateTrigger() {
        // The trigger's own action number picks the condition: 0 fires on hit-box contact, 1 on
        // contact plus the held key, 2 at once, and 3 when a bit appears in another unit's flags.
        // For actions 0, 1 and 3, targetId is the latch: -1 means armed and any other value means
        // already fired. Flag 32 on this trigger lets it re-arm.
        switch (getAction()) {
            case 0: {
                Actor watched;
                // Link slot 0 names the unit to watch. When that slot is unbound, the hero is
                // watched.
                if ((watched = getLinkedUnit(0)) == null) {
                    watched = GameCanvas.player;
                }
                if (targetId == -1) {
                    Actor triggered;
                    // Link slot 1 is dereferenced without a null check, so it must be bound for
                    // actions 0 and 1. The target fires only while it carries flag 8, so a unit
                    // that is already running is not restarted.
                    if (overlaps(getHitBox(), watched.getHitBox())
                            && (triggered = getLinkedUnit(1)).hasFlag(8) && targetId == -1) {
                        // A unit that is off its baseline is put back on it, using this trigger's
                        // groundY, and its horizontal speed is stopped before activation.
                        if (triggered.offsetY != triggered.groundY) {
                            triggered.offsetY = groundY;
                            triggered.velX = 0;
                        }
                        triggered.activate();
                        // Storing the fired unit's uid latches the trigger, and further overlaps
                        // do nothing until targetId returns to -1.
                        targetId = triggered.uid;
                        return;
                    }
                    break;
                }
                // With flag 32, the trigger re-arms once the watched unit's hit box no longer
                // meets this one, so it can fire again on the next entry. Without flag 32 it stays
                // latched.
                if (hasFlag(32) && !overlaps(getHitBox(), watched.getHitBox())) {
                    targetId = -1;
                    return;
                }
                break;
            }
            case 1: {
                Actor watched;
                if ((watched = getLinkedUnit(0)) == null) {
                    watched = GameCanvas.player;
                }
                // All three conditions must hold on the same update: input not locked, the two hit
                // boxes overlapping, and key mask 144 held.
                if (!GameCanvas.keyLocked && overlaps(getHitBox(), watched.getHitBox()) && GameCanvas.isHeld(144)) {
                    Actor triggered;
                    if ((triggered = getLinkedUnit(1)).hasFlag(8) && targetId == -1) {
                        // Here activate runs before the baseline snap, the reverse of the order
                        // used for actions 0 and 3.
                        triggered.activate();
                        if (triggered.offsetY != triggered.groundY) {
                            triggered.offsetY = groundY;
                            triggered.velX = 0;
                        }
                        targetId = triggered.uid;
                        GameCanvas.resetKeys();
                        return;
                    }
                    // This branch is reached when the boxes overlap and the key is held but
                    // nothing fired. With flag 32 the trigger re-arms here, so for action 1
                    // re-arming needs the watched unit inside the box with the key held.
                    if (hasFlag(32)) {
                        targetId = -1;
                        return;
                    }
                }
                break;
            }
            case 2: {
                // Action 2 fires as soon as the trigger is active, on the very call that activate
                // makes through checkTrigger. getAction() is 2 here, so the test compares targetId
                // with 2. After firing, targetId becomes -1 and flag 8 makes the trigger dormant,
                // which is what keeps it from firing on every update. Link slot 1 must be bound.
                if (targetId != getAction()) {
                    setFlag(8, true);
                    getLinkedUnit(1).activate();
                    targetId = -1;
                    return;
                }
                break;
            }
            case 3: {
                Actor watched;
                // Action 3 needs link slot 0, and with slot 0 unbound the trigger never fires. The
                // bit index comes from linkIds[3]; for example, a value of 6 tests mask 1 << 6 =
                // 64 on the watched unit.
                if ((watched = getLinkedUnit(0)) != null) {
                    if (targetId != getAction()) {
                        Actor triggered;
                        if ((watched.flags & 1 << linkIds[3]) != 0 && (triggered = getLinkedUnit(1)) != null) {
                            if (triggered.offsetY != triggered.groundY) {
                                triggered.offsetY = groundY;
                                triggered.velX = 0;
                            }
                            triggered.activate();
                            // For action 3 the latch value is the action number 3 rather than a
                            // uid, which matches the targetId != getAction() test above.
                            targetId = getAction();
                            return;
                        }
                        break;
                    }
                    // Re-arming here does not wait for the watched bit to clear. With flag 32, a
                    // bit that stays set fires the target again two updates later: one update
                    // re-arms and the next one fires.
                    if (hasFlag(32)) {
                        targetId = -1;
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * 启动波控并复位所有参与单位的运动状态。
     */
    private void beginWave() {
        // 复位触发状态
        setFlag(8, false);

        // 启动波控
        GameCanvas.waveActive = true;
        // waveActive stops every type 2 trigger in updateActor for as long as the wave plays.
        // waveStep counts path frames from 0 up to blockIds[waveIndex].
        GameCanvas.waveDone = false;
        GameCanvas.waveFlush = false;
        GameCanvas.waveStep = 0;

        // 初始化所有波组中参与单位的状态
        for (int w = 0; w < GameCanvas.blockCount; w++) {
            // Each block w lists blockTypes[w] participant ids in blockParts[w]. The block that
            // lists this actor's slotId becomes the wave to play; if several blocks list it, the
            // last one wins, and if none does, waveIndex keeps its previous value.
            for (int k = 0; k < GameCanvas.blockTypes[w]; k++) {
                if (GameCanvas.blockParts[w][k] == slotId && GameCanvas.waveIndex != w) {
                    GameCanvas.waveIndex = w;
                }
                // 清除残留速度
                knockback = 0;
                // This actor's own motion fields are zeroed inside the loop, so they are zeroed
                // only when at least one block has a participant.
                accel = 0;
                velY = 0;
                velX = 0;

                Actor participant;
                // An id whose actor has typeId -1 or 4 moves GameCanvas.player instead.
                // findActor's result is read without a null check, so every listed id must resolve
                // to an actor.
                if ((participant = GameCanvas.findActor(GameCanvas.blockParts[w][k])).typeId == -1
                        || participant.typeId == 4) {
                    participant = GameCanvas.player;
                }
                // segment must go back to 0 because interpolatePath only ever moves it forward.
                // Participants of every block are reset here, not only those of the wave that was
                // chosen.
                participant.segment = 0;
                participant.knockback = 0;
                participant.accel = 0;
                participant.velY = 0;
                participant.velX = 0;
            }
        }

        // 将镜头切换到跟随目标
        Actor followTarget;
        // The camera follows link slot 0 when it is bound. After that, updateActor makes the
        // camera follow this controller on each of its updates.
        if ((followTarget = getLinkedUnit(0)) != null) {
            GameCanvas.followActor(followTarget, true);
        }
    }

    /**
     * 波控逐帧推进：当前组所有单位沿路径移动，全部完成后波控结束。
     */
    private void advanceWave() {
        // waveDone is not set anywhere in this class. When it is set, the wave stops advancing
        // without running the completion steps below.
        if (GameCanvas.waveDone) {
            return;
        }

        // In flush mode the remaining frames run in one call, in the increasing order that
        // interpolatePath needs, and the camera then jumps to this controller. For example, with
        // waveStep 12 and a length of 40, frames 12 to 39 run at once, and the wave ends on this
        // same call.
        if (GameCanvas.waveFlush) {
            // 一次性执行完所有剩余路径帧
            while (GameCanvas.waveStep < GameCanvas.blockIds[GameCanvas.waveIndex]) {
                interpolatePath(GameCanvas.waveStep);
                GameCanvas.waveStep++;
            }
            GameCanvas.followActor(this, true);
        } else if (GameCanvas.waveStep < GameCanvas.blockIds[GameCanvas.waveIndex]) {
            interpolatePath(GameCanvas.waveStep);
            GameCanvas.waveStep++;
        }

        // 检查波控是否完成
        if (GameCanvas.waveStep >= GameCanvas.blockIds[GameCanvas.waveIndex]) {
            // The controller goes dormant and the wave flags clear before link slot 1 is
            // activated, so that unit starts with waveActive already false and triggers no longer
            // blocked.
            setFlag(8, true);
            GameCanvas.waveActive = false;
            GameCanvas.waveFlush = false;
            velY = 0;
            velX = 0;

            Actor triggered;
            if ((triggered = getLinkedUnit(1)) != null) {
                triggered.activate();
                // Flag 8 is set a second time because activate clears it. If slot 1 links back to
                // this controller, the controller still stays dormant instead of replaying the
                // wave.
                setFlag(8, true);
            }
        }
    }

    /**
     * 在路径指定帧让组内所有单位沿路径滑动并更新动画状态。
     *
     * @param frame 当前路径帧号
     */
    private void interpolatePath(int frame) {
        // The controller's own action picks the sound on every path frame. Action 1 calls
        // playMidi(1, 1) when music is on, action 0 calls stopCurrent, and any other action leaves
        // the sound alone.
        if (getAction() == 1) {
            if (GameCanvas.musicOn) {
                GameCanvas.playMidi(1, 1);
            }
        } else if (getAction() == 0) {
            GameCanvas.stopCurrent();
        }

        // 遍历当前组中的每个单位
        for (int k = 0; k < GameCanvas.blockTypes[GameCanvas.waveIndex]; k++) {
            Actor walker;
            // Participants are looked up again on every path frame, and ids that resolve to typeId
            // -1 or 4 move the hero instead.
            if ((walker = GameCanvas.findActor(GameCanvas.blockParts[GameCanvas.waveIndex][k])).typeId == -1 || walker.typeId == 4) {
                walker = GameCanvas.player;
            }
            if (walker == null) {
                continue;
            }

            // Type 0 walkers get update() called here once per path frame, on top of any call they
            // receive from updateActor.
            if (walker != null && walker.typeId == 0) {
                walker.update();
            }

            // 每个路径段 10 字节：起始帧、动作、X、Y、标志
            final byte[] pathData = GameCanvas.blockData[GameCanvas.waveIndex][k];
            // Each segment is 10 bytes: a short start frame at offset 0, a short action at 2, a
            // short X at 5, a short Y at 7 and a flag byte at 9. Byte 4 is not read here. segCount
            // is the byte length divided by 10, so trailing bytes that do not fill a whole segment
            // are ignored.
            final int segCount = pathData.length / 10;
            while (true) {
                // The walker's segment persists between calls. This loop only advances it, so
                // frames must be fed in increasing order. beginWave resets it to 0.
                final int segOff = walker.segment * 10;
                // Worked trace with two segments starting at frames 0 and 10 and at X 0 and 50.
                // Frame 0 matches segment 0, sets offsetX to 0, then steps 50/10 = 5 to reach
                // offsetX 5. Frames 1 to 9 add 5 each, reaching 50. Frame 10 moves to segment 1,
                // snaps offsetX to 50 and, because that segment is the last, stops there.
                if (frame == GameCanvas.readShort(pathData, segOff + 0)) {
                    // 到达此路径段起始帧：刷新动画和位置
                    byte flagByte = GameCanvas.readByte(pathData, segOff + 9);
                    // Bit 1 of the segment flag byte maps to actor flag 1 (flip, also used by
                    // getBodyBox and drawAt). Bit 2 maps to actor flag 16.
                    walker.setFlag(1, (flagByte & 1) != 0);
                    walker.setFlag(16, (flagByte & 2) != 0);
                    // setAction is called with the raw action and without motion data, so the
                    // walker's velocities come from the path, not from the action header.
                    walker.setAction(GameCanvas.readShort(pathData, segOff + 2), true, true);
                    walker.offsetX = GameCanvas.readShort(pathData, segOff + 5);
                    walker.offsetY = GameCanvas.readShort(pathData, segOff + 7);
                    // getHitBox offsets by groundY rather than offsetY, so the hit box stays on the
                    // baseline while offsetY moves.
                    walker.groundY = walker.offsetY;
                } else if (frame <= GameCanvas.readShort(pathData, pathData.length - 10 + 0)
                        && (frame <= GameCanvas.readShort(pathData, segOff + 0)
                                || frame >= GameCanvas.readShort(pathData, segOff + 0 + 10))) {
                    // 已越过此路径段：切换到下一路径段
                    if (frame >= GameCanvas.readShort(pathData, segOff + 0 + 10)) {
                        // segment moves on only when frame has reached the next segment's start.
                        // The loop then re-examines the new segment, which takes the snap branch
                        // above on an exact start frame.
                        walker.segment++;
                    }
                    continue;
                }
                // 非最后一个路径段：线性插值得到速度
                if (walker.segment < segCount - 1) {
                    // Start frames must strictly increase, because the difference between two
                    // adjacent ones is the divisor below. The step uses integer division, so any
                    // remainder is lost and the snap at the next segment start makes it up: 23
                    // pixels over 10 frames moves 2 per frame, 20 in all, and then jumps the last
                    // 3.
                    short tgtX = GameCanvas.readShort(pathData, segOff + 5 + 10);
                    short tgtY = GameCanvas.readShort(pathData, segOff + 7 + 10);
                    int deltaFrame = GameCanvas.readShort(pathData, segOff + 0 + 10)
                            - GameCanvas.readShort(pathData, segOff + 0);
                    short startX = GameCanvas.readShort(pathData, segOff + 5);
                    short startY = GameCanvas.readShort(pathData, segOff + 7);
                    int stepX = (tgtX - startX) / deltaFrame;
                    int stepY = (tgtY - startY) / deltaFrame;
                    walker.offsetX += stepX;
                    walker.offsetY += stepY;
                    // groundY is set to the segment's start Y, not the interpolated one. The
                    // hit-box baseline therefore stays fixed while the segment plays.
                    walker.groundY = startY;
                    // Only the controller itself keeps the step as velX and velY. Other walkers
                    // change offsetX and offsetY directly.
                    if (walker == this) {
                        velX = stepX;
                        velY = stepY;
                    }
                }
                break;
            }
        }
    }

    /**
     * 在脚本表中找到本单位槽位对应的脚本并启动它。
     */
    private void beginScript() {
        // Only one script runs at a time. Activating another script actor while one is running has
        // no effect beyond the flag clearing that activate already did.
        if (GameCanvas.scriptRunning) {
            return;
        }
        setFlag(8, false);
        GameCanvas.scriptRunning = true;
        GameCanvas.scriptLine = 0;

        // The script index is the position of this actor's slotId in scriptIds, taking the first
        // match. When no entry matches, scriptId keeps whatever value it held before, and only a
        // negative value stops the startScript call below.
        for (int i = 0; i < GameCanvas.scriptIds.length; i++) {
            if (GameCanvas.scriptIds[i] == slotId) {
                GameCanvas.scriptId = i;
                break;
            }
        }
        if (GameCanvas.scriptId >= 0) {
            GameCanvas.startScript(GameCanvas.scriptId, slotId);
        }
    }

    /**
     * 运行当前脚本；脚本结束后激活跟随单位（联动槽 0，缺省为英雄）并复位触发状态。
     */
    private void updateScript() {
        // runScript advances the shared script. This actor only watches scriptRunning to learn
        // when the script has stopped.
        GameCanvas.runScript();
        if (!GameCanvas.scriptRunning) {
            Actor followTarget;
            if ((followTarget = getLinkedUnit(0)) == null) {
                followTarget = GameCanvas.player;
            }
            // If neither slot 0 nor the hero is set, the method returns with flag 8 still clear,
            // so the same completion check repeats on the next update.
            if (followTarget == null) {
                return;
            }
            // The hero is never activated here; only a linked unit other than the hero is.
            if (followTarget != GameCanvas.player) {
                followTarget.activate();
            }
            targetId = -1;
            setFlag(8, true);
        }
    }

    /**
     * 将目标锁定到指定 ID 的 Actor 并激活它。
     *
     * @param actorId 目标 Actor 的 ID
     */
    public final void attachTo(int actorId) {
        // Unlike beginScript, this starts a script even when one is already running. It looks the
        // script up by actorId rather than by this actor's slotId, yet still passes slotId to
        // startScript. This actor itself goes dormant.
        setFlag(8, true);

        for (int i = 0; i < GameCanvas.scriptIds.length; i++) {
            if (GameCanvas.scriptIds[i] == actorId) {
                GameCanvas.scriptId = i;
                break;
            }
        }

        // findActor's result is used without a null check, so actorId must resolve to an actor.
        // That actor's uid becomes targetId, which latches any trigger logic that compares
        // targetId with -1.
        Actor linked = GameCanvas.findActor(actorId);
        linked.activate();
        GameCanvas.scriptRunning = true;
        GameCanvas.scriptLine = 0;
        targetId = linked.uid;
        if (GameCanvas.scriptId >= 0) {
            GameCanvas.startScript(GameCanvas.scriptId, slotId);
        }
    }

    /** Get defense hit-box with position offset applied (minX, minY, maxX, maxY). */
    private short[] getHitBox() {
        // hitBoxBuffer is one shared buffer per actor, and every call overwrites it. Compare a
        // result before calling getHitBox again on the same actor. Values are truncated to short.
        hitBoxBuffer[0] = (short) (baseBox[0] + offsetX);
        hitBoxBuffer[1] = (short) (baseBox[1] + groundY);
        hitBoxBuffer[2] = (short) (baseBox[2] + offsetX);
        hitBoxBuffer[3] = (short) (baseBox[3] + groundY);
        // Example: baseBox -10,-40,10,0 at offsetX 100 and groundY 160 gives 90,120,110,160,
        // whatever offsetY is at that moment.
        return hitBoxBuffer;
    }

    /** Get body box of the current frame with position offset and flip applied. */
    private short[] getBodyBox() {
        // bodyBoxBuffer is reused the same way as hitBoxBuffer.
        // overlaps(getBodyBox(), x.getBodyBox()) is correct only because the two calls write to
        // different actors' buffers. Comparing an actor with itself would compare one buffer to
        // itself.
        bodyBoxBuffer[0] = (short) (getBodyBoxEdge(0, hasFlag(1)) + offsetX);
        // Unlike the hit box, Y here uses offsetY, so the body box follows jumps and path motion
        // while the hit box stays on groundY. The edges come from the current frame's data through
        // getBodyBoxEdge, with flag 1 passed as its flip argument.
        bodyBoxBuffer[1] = (short) (getBodyBoxEdge(1, hasFlag(1)) + offsetY);
        bodyBoxBuffer[2] = (short) (getBodyBoxEdge(2, hasFlag(1)) + offsetX);
        bodyBoxBuffer[3] = (short) (getBodyBoxEdge(3, hasFlag(1)) + offsetY);
        return bodyBoxBuffer;
    }

    /** Check if two (x1,y1,x2,y2) rectangles overlap. */
    private boolean overlaps(short[] first, short[] second) {
        // Both boxes are passed in the order minX, minY, maxX, maxY. Whether touching edges count
        // as overlap is decided by intersects.
        return intersects(first[0], first[1], first[2], first[3], second[0], second[1], second[2], second[3]);
    }

    /**
     * 切换动画并加载对应的动画数据（速度、加速度等）。
     *
     * @param action 动画动作编号
     * @param force  动画启动参数
     */
    public final void setActionWithMotion(int action, boolean force) {
        // In altMode, mode bit 1 turns the requested action into its odd neighbour before it is
        // set: 4 becomes 5 and 5 stays 5. Motion data is then loaded only if mode is non-zero.
        if (GameCanvas.altMode) {
            if ((mode & 1) != 0) {
                action |= 1;
            }
            super.setAction(action, force, true);
            // With force false, the header is skipped when the current action already equals the
            // requested one after the call. With force true it is reloaded each time, except in
            // altMode with mode 0.
            if (!force && getAction() == action || mode == 0) {
                return;
            }
        } else {
            super.setAction(action, force, true);
            if (!force && getAction() == action) {
                return;
            }
        }
        applyAnimData();
    }

    /**
     * 加载当前动作的动画数据（速度、加速度等参数）。
     */
    private void applyAnimData() {
        // Each action takes five bytes: a mask, then signed velX, velY, accel and knockback. Only
        // fields whose mask bit is set are overwritten; the rest keep their values. Example:
        // action 3 starts at byte 15, and mask 5 (bits 1 and 4) loads velX from byte 16 and accel
        // from byte 18.
        final byte[] seq = renderer.sequenceHeaders;
        // 每个动作 5 字节：掩码 + 4 个参数
        final int actionOff = getAction() * 5;
        byte dataMask;
        if (((dataMask = seq[0 + actionOff]) & 1) != 0) {
            velX = seq[1 + actionOff];
            // velX is stored for the unflipped facing and is negated when flag 1 is set.
            if (hasFlag(1)) {
                velX = -velX;  // 翻转时取反
            }
        }
        if ((dataMask & 2) != 0) {
            velY = seq[2 + actionOff];
        }
        if ((dataMask & 4) != 0) {
            accel = seq[3 + actionOff];
        }
        if ((dataMask & 8) != 0) {
            knockback = seq[4 + actionOff];
        }
        // Outside altMode, mode bit 1 negates the loaded velY and knockback but leaves velX and
        // accel alone. In altMode the same bit instead picked an odd action in
        // setActionWithMotion.
        if (!GameCanvas.altMode && (mode & 1) != 0) {
            if ((dataMask & 2) != 0) {
                velY = -velY;
            }
            if ((dataMask & 8) != 0) {
                knockback = -knockback;
            }
        }
    }

    /** Retrieve a linked actor by slot index. */
    private Actor getLinkedUnit(int slot) {
        // Slots at or past the array length return null, as does a null linkIds left by
        // clearForReuse, so a short or missing link array reads as unbound rather than throwing.
        if (linkIds != null && slot < linkIds.length) {
            final short linkedUid;
            // Negative uids mean the slot is unbound. A non-negative uid is used as a direct index
            // into activeSprites.
            if ((linkedUid = linkIds[slot]) >= 0) {
                return GameCanvas.activeSprites[linkedUid];
            }
            return null;
        }
        return null;
    }

    /**
     * Populate HP, ATK, MOV from lookup tables based on type and current stage.
     */
    public final void loadStats() {
        // Types 0, 1 and 2 get no stats here. Type 4 registers itself as GameCanvas.player, and
        // the hero's combat values are not set by this method.
        switch (typeId) {
            case 0:
            case 1:
            case 2:
                break;
            case 4:
                GameCanvas.player = this;
                return;
            case 5:
                // Soldier stats grow linearly with the soldier's level. soldierStats[i][0] is the
                // base row and soldierStats[i][1] the per-level row, with columns hp, attack and
                // moveStep. Example: base hp 100, growth 20 and level 3 give 100 + 3*20 = 160 for
                // both hp and maxHp. Type 5 uses row 0, and so on up to type 10 on row 5.
                hp = GameData.soldierStats[0][0][0] + GameCanvas.soldierLevels[0] * GameData.soldierStats[0][1][0];
                attack = GameData.soldierStats[0][0][1] + GameCanvas.soldierLevels[0] * GameData.soldierStats[0][1][1];
                moveStep = GameData.soldierStats[0][0][2] + GameCanvas.soldierLevels[0] * GameData.soldierStats[0][1][2];
                maxHp = GameData.soldierStats[0][0][0] + GameCanvas.soldierLevels[0] * GameData.soldierStats[0][1][0];
                // variant comes from nextInRange(0, 1) and picks the action pair in
                // updateMeleeAllyAi: variant 1 shifts walk and attack from actions 1 and 2 to
                // actions 5 and 6. Types 7 to 10 are given no variant here.
                variant = GameCanvas.nextInRange(0, 1);
                return;
            case 6:
                hp = GameData.soldierStats[1][0][0] + GameCanvas.soldierLevels[1] * GameData.soldierStats[1][1][0];
                attack = GameData.soldierStats[1][0][1] + GameCanvas.soldierLevels[1] * GameData.soldierStats[1][1][1];
                moveStep = GameData.soldierStats[1][0][2] + GameCanvas.soldierLevels[1] * GameData.soldierStats[1][1][2];
                maxHp = GameData.soldierStats[1][0][0] + GameCanvas.soldierLevels[1] * GameData.soldierStats[1][1][0];
                variant = GameCanvas.nextInRange(0, 1);
                return;
            case 7:
                hp = GameData.soldierStats[2][0][0] + GameCanvas.soldierLevels[2] * GameData.soldierStats[2][1][0];
                attack = GameData.soldierStats[2][0][1] + GameCanvas.soldierLevels[2] * GameData.soldierStats[2][1][1];
                moveStep = GameData.soldierStats[2][0][2] + GameCanvas.soldierLevels[2] * GameData.soldierStats[2][1][2];
                maxHp = GameData.soldierStats[2][0][0] + GameCanvas.soldierLevels[2] * GameData.soldierStats[2][1][0];
                // Type 7 gets the long range and type 8 the short one. updateRangedAllyAi compares
                // enemy distance against this attackRange when it picks the drop point.
                attackRange = GameData.longAttackRange[0];
                return;
            case 8:
                hp = GameData.soldierStats[3][0][0] + GameCanvas.soldierLevels[3] * GameData.soldierStats[3][1][0];
                attack = GameData.soldierStats[3][0][1] + GameCanvas.soldierLevels[3] * GameData.soldierStats[3][1][1];
                moveStep = GameData.soldierStats[3][0][2] + GameCanvas.soldierLevels[3] * GameData.soldierStats[3][1][2];
                maxHp = GameData.soldierStats[3][0][0] + GameCanvas.soldierLevels[3] * GameData.soldierStats[3][1][0];
                attackRange = GameData.shortAttackRange[0];
                return;
            case 9:
                hp = GameData.soldierStats[4][0][0] + GameCanvas.soldierLevels[4] * GameData.soldierStats[4][1][0];
                attack = GameData.soldierStats[4][0][1] + GameCanvas.soldierLevels[4] * GameData.soldierStats[4][1][1];
                moveStep = GameData.soldierStats[4][0][2] + GameCanvas.soldierLevels[4] * GameData.soldierStats[4][1][2];
                maxHp = GameData.soldierStats[4][0][0] + GameCanvas.soldierLevels[4] * GameData.soldierStats[4][1][0];
                return;
            case 10:
                hp = GameData.soldierStats[5][0][0] + GameCanvas.soldierLevels[5] * GameData.soldierStats[5][1][0];
                attack = GameData.soldierStats[5][0][1] + GameCanvas.soldierLevels[5] * GameData.soldierStats[5][1][1];
                moveStep = GameData.soldierStats[5][0][2] + GameCanvas.soldierLevels[5] * GameData.soldierStats[5][1][2];
                maxHp = GameData.soldierStats[5][0][0] + GameCanvas.soldierLevels[5] * GameData.soldierStats[5][1][0];
                return;
            case 11:
                // Enemy stats scale with stageLevels[stage] minus one. A scale of 1 gives
                // base stats, and a scale of 3 with step 15 adds 30.
                hp = GameData.enemyTypeStats[0][0][0] + (GameData.stageLevels[GameCanvas.stage] - 1) * GameData.enemyTypeStats[0][1][0];
                attack = GameData.enemyTypeStats[0][0][1] + (GameData.stageLevels[GameCanvas.stage] - 1) * GameData.enemyTypeStats[0][1][1];
                moveStep = GameData.enemyTypeStats[0][0][2] + (GameData.stageLevels[GameCanvas.stage] - 1) * GameData.enemyTypeStats[0][1][2];
                // Enemies copy maxHp from hp instead of recomputing it, so the two start out
                // equal.
                maxHp = hp;
                // expReward is the base times stageLevels[stage]. For example, base 10 at scale 3
                // gives 10 + 10*2 = 30.
                expReward = GameData.enemyRewards[0] + GameData.enemyRewards[0] * (GameData.stageLevels[GameCanvas.stage] - 1);
                // Coin values are looked up per stage and per enemy column. Types 18, 19 and 20
                // all use column 7.
                coinValue = GameData.enemyCoinValues[GameCanvas.stage][0];
                // Only types 11 to 17 add to enemyCounts here, at indices 0 to 6. Types 18, 19 and
                // 20 do not.
                GameCanvas.enemyCounts[0]++;
                variant = GameCanvas.nextInRange(0, 1);
                return;
            case 12:
                hp = GameData.enemyTypeStats[1][0][0] + (GameData.stageLevels[GameCanvas.stage] - 1) * GameData.enemyTypeStats[1][1][0];
                attack = GameData.enemyTypeStats[1][0][1] + (GameData.stageLevels[GameCanvas.stage] - 1) * GameData.enemyTypeStats[1][1][1];
                moveStep = GameData.enemyTypeStats[1][0][2] + (GameData.stageLevels[GameCanvas.stage] - 1) * GameData.enemyTypeStats[1][1][2];
                maxHp = hp;
                GameCanvas.enemyCounts[1]++;
                // Table rows do not follow type order: type 12 takes reward entry 2 and type 13
                // takes entry 1, and further on, type 19 uses stats row 9 while type 20 uses row
                // 8.
                expReward = GameData.enemyRewards[2] + GameData.enemyRewards[2] * (GameData.stageLevels[GameCanvas.stage] - 1);
                variant = GameCanvas.nextInRange(0, 1);
                coinValue = GameData.enemyCoinValues[GameCanvas.stage][1];
                return;
            case 13:
                hp = GameData.enemyTypeStats[2][0][0] + (GameData.stageLevels[GameCanvas.stage] - 1) * GameData.enemyTypeStats[2][1][0];
                attack = GameData.enemyTypeStats[2][0][1] + (GameData.stageLevels[GameCanvas.stage] - 1) * GameData.enemyTypeStats[2][1][1];
                moveStep = GameData.enemyTypeStats[2][0][2] + (GameData.stageLevels[GameCanvas.stage] - 1) * GameData.enemyTypeStats[2][1][2];
                maxHp = hp;
                expReward = GameData.enemyRewards[1] + GameData.enemyRewards[1] * (GameData.stageLevels[GameCanvas.stage] - 1);
                GameCanvas.enemyCounts[2]++;
                attackRange = GameData.longAttackRange[0];
                coinValue = GameData.enemyCoinValues[GameCanvas.stage][2];
                return;
            case 14:
                hp = GameData.enemyTypeStats[3][0][0] + (GameData.stageLevels[GameCanvas.stage] - 1) * GameData.enemyTypeStats[3][1][0];
                attack = GameData.enemyTypeStats[3][0][1] + (GameData.stageLevels[GameCanvas.stage] - 1) * GameData.enemyTypeStats[3][1][1];
                moveStep = GameData.enemyTypeStats[3][0][2] + (GameData.stageLevels[GameCanvas.stage] - 1) * GameData.enemyTypeStats[3][1][2];
                maxHp = hp;
                expReward = GameData.enemyRewards[3] + GameData.enemyRewards[3] * (GameData.stageLevels[GameCanvas.stage] - 1);
                GameCanvas.enemyCounts[3]++;
                attackRange = GameData.shortAttackRange[0];
                coinValue = GameData.enemyCoinValues[GameCanvas.stage][3];
                return;
            case 15:
                hp = GameData.enemyTypeStats[4][0][0] + (GameData.stageLevels[GameCanvas.stage] - 1) * GameData.enemyTypeStats[4][1][0];
                attack = GameData.enemyTypeStats[4][0][1] + (GameData.stageLevels[GameCanvas.stage] - 1) * GameData.enemyTypeStats[4][1][1];
                moveStep = GameData.enemyTypeStats[4][0][2] + (GameData.stageLevels[GameCanvas.stage] - 1) * GameData.enemyTypeStats[4][1][2];
                maxHp = hp;
                attackRange = GameData.shortAttackRange[0];
                GameCanvas.enemyCounts[4]++;
                expReward = GameData.enemyRewards[4] + GameData.enemyRewards[4] * (GameData.stageLevels[GameCanvas.stage] - 1);
                coinValue = GameData.enemyCoinValues[GameCanvas.stage][4];
                return;
            case 16:
                hp = GameData.enemyTypeStats[5][0][0] + (GameData.stageLevels[GameCanvas.stage] - 1) * GameData.enemyTypeStats[5][1][0];
                attack = GameData.enemyTypeStats[5][0][1] + (GameData.stageLevels[GameCanvas.stage] - 1) * GameData.enemyTypeStats[5][1][1];
                moveStep = GameData.enemyTypeStats[5][0][2] + (GameData.stageLevels[GameCanvas.stage] - 1) * GameData.enemyTypeStats[5][1][2];
                maxHp = hp;
                expReward = GameData.enemyRewards[5] + GameData.enemyRewards[5] * (GameData.stageLevels[GameCanvas.stage] - 1);
                GameCanvas.enemyCounts[5]++;
                coinValue = GameData.enemyCoinValues[GameCanvas.stage][5];
                return;
            case 17:
                hp = GameData.enemyTypeStats[6][0][0] + (GameData.stageLevels[GameCanvas.stage] - 1) * GameData.enemyTypeStats[6][1][0];
                attack = GameData.enemyTypeStats[6][0][1] + (GameData.stageLevels[GameCanvas.stage] - 1) * GameData.enemyTypeStats[6][1][1];
                moveStep = GameData.enemyTypeStats[6][0][2] + (GameData.stageLevels[GameCanvas.stage] - 1) * GameData.enemyTypeStats[6][1][2];
                maxHp = hp;
                expReward = GameData.enemyRewards[6] + GameData.enemyRewards[6] * (GameData.stageLevels[GameCanvas.stage] - 1);
                GameCanvas.enemyCounts[6]++;
                coinValue = GameData.enemyCoinValues[GameCanvas.stage][6];
                return;
            case 18:
                hp = GameData.enemyTypeStats[7][0][0] + (GameData.stageLevels[GameCanvas.stage] - 1) * GameData.enemyTypeStats[7][1][0];
                attack = GameData.enemyTypeStats[7][0][1] + (GameData.stageLevels[GameCanvas.stage] - 1) * GameData.enemyTypeStats[7][1][1];
                moveStep = GameData.enemyTypeStats[7][0][2] + (GameData.stageLevels[GameCanvas.stage] - 1) * GameData.enemyTypeStats[7][1][2];
                maxHp = hp;
                // Types 18, 19 and 20 reuse reward entry 6 from type 17 and share coin column 7.
                expReward = GameData.enemyRewards[6] + GameData.enemyRewards[6] * (GameData.stageLevels[GameCanvas.stage] - 1);
                coinValue = GameData.enemyCoinValues[GameCanvas.stage][7];
                return;
            case 19:
                hp = GameData.enemyTypeStats[9][0][0] + (GameData.stageLevels[GameCanvas.stage] - 1) * GameData.enemyTypeStats[9][1][0];
                attack = GameData.enemyTypeStats[9][0][1] + (GameData.stageLevels[GameCanvas.stage] - 1) * GameData.enemyTypeStats[9][1][1];
                moveStep = GameData.enemyTypeStats[9][0][2] + (GameData.stageLevels[GameCanvas.stage] - 1) * GameData.enemyTypeStats[9][1][2];
                maxHp = hp;
                expReward = GameData.enemyRewards[6] + GameData.enemyRewards[6] * (GameData.stageLevels[GameCanvas.stage] - 1);
                attackRange = GameData.shortAttackRange[0];
                coinValue = GameData.enemyCoinValues[GameCanvas.stage][7];
                return;
            case 20:
                hp = GameData.enemyTypeStats[8][0][0] + (GameData.stageLevels[GameCanvas.stage] - 1) * GameData.enemyTypeStats[8][1][0];
                attack = GameData.enemyTypeStats[8][0][1] + (GameData.stageLevels[GameCanvas.stage] - 1) * GameData.enemyTypeStats[8][1][1];
                moveStep = GameData.enemyTypeStats[8][0][2] + (GameData.stageLevels[GameCanvas.stage] - 1) * GameData.enemyTypeStats[8][1][2];
                maxHp = hp;
                expReward = GameData.enemyRewards[6] + GameData.enemyRewards[6] * (GameData.stageLevels[GameCanvas.stage] - 1);
                coinValue = GameData.enemyCoinValues[GameCanvas.stage][7];
                return;
            case 21:
            case 22:
            case 23:
            case 24:
            case 27:
            case 28:
            case 29:
            case 31:
            case 32:
            case 33:
            case 34:
                return;
            case 25:
            case 26:
                // Both bases take their hp from the same per-stage campHp entry, so the two sides
                // start a stage with equal base hp.
                hp = GameData.campHp[GameCanvas.stage];
                maxHp = hp;
                return;
            case 30:
                // Type 30 is what spawnProjectile creates. Copying the hero's crit chance here is
                // what lets updateHeroProjectile roll crits, and it requires GameCanvas.player to
                // be set already.
                critChance = GameCanvas.player.critChance;
                return;
            default:
                // Any other type is reported through logError and is left without stats.
                GameCanvas.logError("\u602a\u7269\u5c5e\u6027\u521d\u59cb\u5316\u9519\u8bef! ID=" + typeId);
                break;
        }
    }

    /**
     * 激活入口：清除触发状态后按 typeId 分发。
     */
    private void activate() {
        // 92 is 64 + 16 + 8 + 4, so activation clears the removal mark, flag 16, the dormant mark
        // and bit 4 in one step. A unit that was hidden or asleep therefore updates and draws
        // again.
        setFlag(92, false);
        // Only controller types 0 to 3 do anything beyond clearing flags; activating a soldier,
        // enemy or effect just wakes it. Type 2 checks its trigger on the spot, while type 3 shows
        // its menu and applies the choice only on a later update.
        switch (typeId) {
            case 0:
                beginWave();
                return;
            case 1:
                beginScript();
                return;
            case 2:
                checkTrigger();
                return;
            case 3:
                showLinkedMenu();
                break;
            default:
                break;
        }
    }

    // ---- 战斗计算子方法 ----

    /**
     * 根据攻击者朝向发射英雄投射物。
     *
     * @param attacker 攻击者引用
     */
    private static void spawnProjectile(Actor attacker) {
        // Facing 1 spawns the projectile 20 pixels to the left and facing 2 spawns it 20 pixels to
        // the right, at the attacker's offsetY; any other facing spawns nothing. The projectile
        // takes the attacker's attack and facing, and updateActor then moves it 5 pixels per
        // update in that direction.
        if (attacker.facing == 1) {
            // 左侧发射：弹体出现在攻击者左侧 20 像素处
            Actor projectile;
            (projectile = GameCanvas.createActor(30, 0, attacker.offsetX - 20, attacker.offsetY)).attack = attacker.attack;
            projectile.facing = 1;
            return;
        }
        if (attacker.facing == 2) {
            // 右侧发射：弹体出现在攻击者右侧 20 像素处
            Actor projectile;
            (projectile = GameCanvas.createActor(30, 0, attacker.offsetX + 20, attacker.offsetY)).attack = attacker.attack;
            projectile.facing = 2;
        }
    }

    /** 英雄投射物命中敌人：计算伤害、暴击与击退。 */
    private void updateHeroProjectile() {
        // The projectile is not removed on a hit, so every enemy it overlaps takes damage on each
        // update until its animation finishes. The enemy base, type 25, is not in the list and is
        // never hit by it.
        for (int i = 0; i < GameCanvas.actorList.size; i++) {
            Actor enemy;
            switch ((enemy = (Actor) GameCanvas.actorList.get(i)).typeId) {
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                    if (overlaps(getBodyBox(), enemy.getBodyBox())) {
                        // Damage is evaluated left to right in integers: attack times the skill
                        // factor over 10, then times a roll from nextInRange(80, 100) over 100.
                        // Example: attack 50, factor 15 and roll 90 give 50*15/10 = 75, then
                        // 75*90/100 = 67; a crit makes that 67*150/100 = 100.
                        int damage = attack * GameData.skill1Stats[GameCanvas.skillLevels[0]][0] / 10
                                * GameCanvas.nextInRange(80, 100) / 100;
                        // A roll below critChance is a crit, so critChance 25 crits on rolls 0 to
                        // 24.
                        if (GameCanvas.nextInRange(0, 100) < critChance) {
                            damage = damage * 150 / 100;
                            GameCanvas.showDamage(enemy.offsetX, enemy.offsetY, damage, true);
                        } else {
                            GameCanvas.showDamage(enemy.offsetX, enemy.offsetY, damage, false);
                        }
                        enemy.hp -= damage;
                        // The push is to the right, against the leftward march that updateActor
                        // gives enemies: twice moveStep normally, or one moveStep while the enemy
                        // is stunned in state 4.
                        if (enemy.state != 4) {
                            enemy.offsetX += enemy.moveStep * 2;
                        } else {
                            enemy.offsetX += enemy.moveStep;
                        }
                        // State 3 starts the death sequence in the enemy AI, which uncounts the
                        // enemy and pays its rewards on its first update in that state.
                        if (enemy.hp <= 0) {
                            enemy.state = 3;
                        }
                        spawnHitSpark(enemy);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sparks are optional, and with GameCanvas.hitEffects off nothing is created. The spark sits
     * 10 pixels right of and 20 above the victim's position, and updateActor removes a type 23
     * actor once its animation finishes.
     */
    private static void spawnHitSpark(Actor victim) {
        if (GameCanvas.hitEffects) {
            GameCanvas.createActor(23, 0, victim.offsetX + 10, victim.offsetY - 20);
        }
    }

    /**
     * The arrow starts 20 pixels right of and 20 above this actor, not the shooter. The caller
     * passes itself, so both are the same. Type 27 then travels left by longAttackRange[1] per
     * update.
     */
    private void fireEnemyArrow(Actor shooter) {
        GameCanvas.createActor(27, 0, offsetX + 20, offsetY - 20).attack = shooter.attack;
    }

    /** 敌方箭矢命中友军或基地。 */
    private void updateEnemyArrow() {
        for (int i = 0; i < GameCanvas.actorList.size; i++) {
            Actor ally;
            switch ((ally = (Actor) GameCanvas.actorList.get(i)).typeId) {
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 26:
                    // Only the first ally in list order whose body the arrow meets is handled, and
                    // every branch ends the scan. scanForEnemies runs on the arrow itself, so it
                    // looks up to longAttackRange[0] ahead of the arrow for enemy units and the
                    // enemy base, and stores any enemy found in the arrow's target field.
                    if (overlaps(getBodyBox(), ally.getBodyBox())) {
                        switch (scanForEnemies(this, 2)) {
                            case 2:
                                // With result 2, a hit ally that is not the player base just takes
                                // the arrow's attack. When the hit ally is the player base, the
                                // base loses attack once for every unit of types 4 to 10 in
                                // actorList, so three such units mean three times attack. If no
                                // such unit exists, the base takes nothing and the arrow is not
                                // removed.
                                if (ally.typeId != 26) {
                                    ally.hp -= attack;
                                    if (ally.hp <= 0) {
                                        ally.state = 3;
                                    }
                                    setFlag(64, true);
                                    return;
                                }
                                for (int j = 0; j < GameCanvas.actorList.size; j++) {
                                    Actor other;
                                    if ((other = (Actor) GameCanvas.actorList.get(j)).typeId == 5 || other.typeId == 6
                                            || other.typeId == 7 || other.typeId == 8 || other.typeId == 9
                                            || other.typeId == 4 || other.typeId == 10) {
                                        ally.hp -= attack;
                                        if (ally.hp <= 0) {
                                            ally.state = 3;
                                        }
                                        setFlag(64, true);
                                    }
                                }
                                return;
                            default:
                                // Any other scan result deals the arrow's attack once and marks
                                // the arrow for removal.
                                ally.hp -= attack;
                                if (ally.hp <= 0) {
                                    ally.state = 3;
                                }
                                setFlag(64, true);
                                return;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Starts 20 pixels right of and 20 above this actor and carries the shooter's attack.
     */
    private void fireAllyArrow(Actor shooter) {
        GameCanvas.createActor(21, 0, offsetX + 20, offsetY - 20).attack = shooter.attack;
    }

    /** 友军箭矢命中第一个敌人后消失。 */
    private void updateAllyArrow() {
        // Unlike the enemy arrow, no scan is made here. The first enemy or enemy base in list
        // order that the arrow overlaps takes the full attack, and the arrow is marked for
        // removal.
        for (int i = 0; i < GameCanvas.actorList.size; i++) {
            Actor enemy;
            switch ((enemy = (Actor) GameCanvas.actorList.get(i)).typeId) {
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 25:
                    if (overlaps(getBodyBox(), enemy.getBodyBox())) {
                        enemy.hp -= attack;
                        if (enemy.hp <= 0) {
                            enemy.state = 3;
                        }
                        setFlag(64, true);
                        return;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The strike effect is placed 20 pixels above the given point. updateRangedEnemyAi passes a
     * point 30 below its target, so the effect lands 10 pixels below the target's offsetY.
     */
    private static void castStrikeSpell(Actor caster, int x, int y) {
        GameCanvas.createActor(28, 0, x, y - 20).attack = caster.attack;
    }

    /**
     * Type 32 is placed the same way, and updateWaveSpell then damages every ally it overlaps.
     */
    private static void castWaveSpell(Actor caster, int x, int y) {
        GameCanvas.createActor(32, 0, x, y - 20).attack = caster.attack;
    }

    /** 范围法术：伤害所有重叠的友军。 */
    private void updateWaveSpell() {
        // Every overlapping ally and the player base lose attack on each update while the effect
        // lives. updateActor removes the effect once its animation finishes, so total damage grows
        // with the number of updates the boxes overlap.
        for (int i = 0; i < GameCanvas.actorList.size; i++) {
            Actor ally;
            switch ((ally = (Actor) GameCanvas.actorList.get(i)).typeId) {
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 26:
                    if (overlaps(getBodyBox(), ally.getBodyBox())) {
                        ally.hp -= attack;
                        if (ally.hp <= 0) {
                            ally.state = 3;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /** 单体法术：只伤害第一个重叠的友军。 */
    private void updateStrikeSpell() {
        // Only the first overlapping ally in list order takes damage per update. The effect is not
        // removed on a hit, so it can strike again on later updates until its animation finishes.
        for (int i = 0; i < GameCanvas.actorList.size; i++) {
            Actor ally;
            switch ((ally = (Actor) GameCanvas.actorList.get(i)).typeId) {
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 26:
                    if (overlaps(getBodyBox(), ally.getBodyBox())) {
                        ally.hp -= attack;
                        if (ally.hp <= 0) {
                            ally.state = 3;
                        }
                        return;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Type 29 is placed 20 pixels above the given point, like the strike spell.
     */
    private static void castBoltSpell(Actor caster, int x, int y) {
        GameCanvas.createActor(29, 0, x, y - 20).attack = caster.attack;
    }

    /**
     * Type 33 is placed like the wave spell.
     */
    private static void castBurstSpell(Actor caster, int x, int y) {
        GameCanvas.createActor(33, 0, x, y - 20).attack = caster.attack;
    }

    /** 范围法术：伤害所有重叠的友军。 */
    private void updateBurstSpell() {
        // Same rule as the wave spell: every overlapping ally, on every update, until the
        // animation finishes.
        for (int i = 0; i < GameCanvas.actorList.size; i++) {
            Actor ally;
            switch ((ally = (Actor) GameCanvas.actorList.get(i)).typeId) {
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 26:
                    if (overlaps(getBodyBox(), ally.getBodyBox())) {
                        ally.hp -= attack;
                        if (ally.hp <= 0) {
                            ally.state = 3;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /** 单体法术：只伤害第一个重叠的友军。 */
    private void updateBoltSpell() {
        // Same rule as the strike spell: the first overlapping ally only, repeated on later
        // updates.
        for (int i = 0; i < GameCanvas.actorList.size; i++) {
            Actor ally;
            switch ((ally = (Actor) GameCanvas.actorList.get(i)).typeId) {
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 26:
                    if (overlaps(getBodyBox(), ally.getBodyBox())) {
                        ally.hp -= attack;
                        if (ally.hp <= 0) {
                            ally.state = 3;
                        }
                        return;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Unlike the enemy spells, the blast is placed exactly at the given point, with no 20-pixel
     * lift. The ranged ally passes a point 8 pixels right of its target, or 30 below the enemy
     * base.
     */
    private static void castAllyBlast(Actor caster, int x, int y) {
        GameCanvas.createActor(22, 0, x, y).attack = caster.attack;
    }

    /** 友军法术：只伤害第一个重叠的敌人。 */
    private void updateAllyBlast() {
        // The first overlapping enemy or enemy base takes damage on each update. The blast stays
        // until its animation finishes, as the enemy single-target spells do.
        for (int i = 0; i < GameCanvas.actorList.size; i++) {
            Actor enemy;
            switch ((enemy = (Actor) GameCanvas.actorList.get(i)).typeId) {
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 25:
                    if (overlaps(getBodyBox(), enemy.getBodyBox())) {
                        enemy.hp -= attack;
                        if (enemy.hp <= 0) {
                            enemy.state = 3;
                        }
                        return;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Creates type 24 with 2 as the second createActor argument and the healer's attack as the
     * heal amount. updateActor removes a type 24 actor once its action is 2 or 3 and its animation
     * has finished.
     */
    private static void castHeal(Actor caster, int x, int y) {
        GameCanvas.createActor(24, 2, x, y).attack = caster.attack;
    }

    /**
     * Spawns the hero's own heal effect, type 24 with 3 as the second argument, at the hero's
     * position. Its attack is not set here.
     */
    private static void spawnHeroHeal(Actor hero) {
        GameCanvas.createActor(24, 3, hero.offsetX, hero.offsetY);
    }

    /** 治疗特效：为当前治疗目标恢复生命值，最多恢复到上限。 */
    private void updateHeal() {
        // The heal effect calls findHealTarget from its own position, so priority is judged where
        // the effect stands, not where the healer stands. Codes 2 to 7 map to types 4, 10, 8, 7, 6
        // and 5.
        switch (findHealTarget()) {
            case 1:
                return;
            case 2: {
                int i = 0;
                while (i < GameCanvas.actorList.size) {
                    Actor ally;
                    switch ((ally = (Actor) GameCanvas.actorList.get(i)).typeId) {
                        case 4:
                            // Only the first unit of the chosen type in list order is looked at.
                            // Healing applies only on updates where the effect's animation is
                            // finished, and this range test has no lower bound, so a unit behind
                            // the effect also qualifies. Example: hp 70 of 100 with attack 40
                            // becomes 110 and is then clamped to 100.
                            if (ally.hp < ally.maxHp && finished && ally.offsetX - offsetX <= GameData.longAttackRange[0]) {
                                ally.hp += attack;
                            }
                            if (ally.hp >= ally.maxHp) {
                                ally.hp = ally.maxHp;
                            }
                            return;
                        default:
                            i++;
                            continue;
                    }
                }
                break;
            }
            case 3: {
                int i = 0;
                while (i < GameCanvas.actorList.size) {
                    Actor ally;
                    switch ((ally = (Actor) GameCanvas.actorList.get(i)).typeId) {
                        case 10:
                            if (ally.hp < ally.maxHp && finished && ally.offsetX - offsetX <= GameData.longAttackRange[0]) {
                                ally.hp += attack;
                            }
                            if (ally.hp >= ally.maxHp) {
                                ally.hp = ally.maxHp;
                            }
                            return;
                        default:
                            i++;
                            continue;
                    }
                }
                break;
            }
            case 4: {
                int i = 0;
                while (i < GameCanvas.actorList.size) {
                    Actor ally;
                    switch ((ally = (Actor) GameCanvas.actorList.get(i)).typeId) {
                        case 8:
                            if (ally.hp < ally.maxHp && finished && ally.offsetX - offsetX <= GameData.longAttackRange[0]) {
                                ally.hp += attack;
                            }
                            if (ally.hp >= ally.maxHp) {
                                ally.hp = ally.maxHp;
                            }
                            return;
                        default:
                            i++;
                            continue;
                    }
                }
                break;
            }
            case 5: {
                int i = 0;
                while (i < GameCanvas.actorList.size) {
                    Actor ally;
                    switch ((ally = (Actor) GameCanvas.actorList.get(i)).typeId) {
                        case 7:
                            if (ally.hp < ally.maxHp && finished && ally.offsetX - offsetX <= GameData.longAttackRange[0]) {
                                ally.hp += attack;
                            }
                            if (ally.hp >= ally.maxHp) {
                                ally.hp = ally.maxHp;
                            }
                            return;
                        default:
                            i++;
                            continue;
                    }
                }
                break;
            }
            case 6: {
                int i = 0;
                while (i < GameCanvas.actorList.size) {
                    Actor ally;
                    switch ((ally = (Actor) GameCanvas.actorList.get(i)).typeId) {
                        case 6:
                            if (ally.hp < ally.maxHp && finished && ally.offsetX - offsetX <= GameData.longAttackRange[0]) {
                                ally.hp += attack;
                            }
                            if (ally.hp >= ally.maxHp) {
                                ally.hp = ally.maxHp;
                            }
                            return;
                        default:
                            i++;
                            continue;
                    }
                }
                break;
            }
            case 7: {
                int i = 0;
                while (i < GameCanvas.actorList.size) {
                    Actor ally;
                    switch ((ally = (Actor) GameCanvas.actorList.get(i)).typeId) {
                        case 5:
                            if (ally.hp < ally.maxHp && finished && ally.offsetX - offsetX <= GameData.longAttackRange[0]) {
                                ally.hp += attack;
                            }
                            if (ally.hp >= ally.maxHp) {
                                ally.hp = ally.maxHp;
                            }
                            return;
                        default:
                            i++;
                            continue;
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /** 治疗型友军的 AI：寻找受伤队友并施放治疗。 */
    private void updateHealerAi() {
        // Healer states: 2 walks with action 1, 3 plays action 3 and is removed when it finishes,
        // and 97 repeats action 2 and casts. The first update in a new state only switches the
        // action; that state's work starts on the next update.
        switch (state) {
            case 2:
                if (getAction() != 1) {
                    setAction(1, true, true);
                    break;
                }
                if (finished) {
                    // setActionWithMotion reloads the walk's motion header each time the walk
                    // animation completes.
                    setActionWithMotion(1, true);
                }
                break;
            case 3:
                if (getAction() != 3) {
                    setAction(3, true, true);
                    // The soldier count drops once, on the update that switches to the death
                    // action. typeId - 5 maps type 9 to index 4.
                    GameCanvas.soldierCounts[typeId - 5]--;
                    break;
                }
                if (finished) {
                    setFlag(64, true);
                }
                break;
            case 97:
                if (getAction() != 2) {
                    setAction(2, true, true);
                    break;
                }
                if (finished) {
                    setActionWithMotion(2, true);
                    // The heal is cast at the point stored in healX and healY on each completed
                    // cast animation, but only if someone still needs healing at that moment. If
                    // the target has moved since the point was stored, the old point is used.
                    if (findHealTarget() != 1) {
                        castHeal(this, healX, healY);
                    }
                }
                break;
            default:
                break;
        }
        // The pass either returns in state 97, or in state 2 when nobody is hurt and the front
        // ally is far ahead, or reaches the final line that sets state 2. Walking assignments made
        // inside the loop are overwritten by that final line, and updateActor then moves the
        // healer forward.
        if (state != 3) {
            for (int i = 0; i < GameCanvas.actorList.size; i++) {
                Actor other;
                switch ((other = (Actor) GameCanvas.actorList.get(i)).typeId) {
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 10:
                        if ((renderer.version & 4) != 0 && (other.renderer.version & 4) != 0) {
                            break;
                        }
                        // Reach is measured one way: the other unit must be 0 to longAttackRange[0]
                        // pixels to the right.
                        if (other.offsetX - offsetX >= 0 && other.offsetX - offsetX <= GameData.longAttackRange[0]) {
                            // Once a unit is within reach, the pass ends here. It ends in state 97
                            // unless nobody needs healing and the front-most ally is more than
                            // longAttackRange[0] ahead. Example: with range 80, the healer at 100
                            // and the front ally at 200, 180 < 200, so the healer walks on.
                            switch (findHealTarget()) {
                                case 1:
                                    if (offsetX + GameData.longAttackRange[0] < furthestAllyX()) {
                                        state = 2;
                                        return;
                                    }
                                    break;
                                case 2:
                                    // healX and healY take the last matching unit in list order.
                                    // For the hero no hp check is made here, while the other types
                                    // require hp below maxHp.
                                    for (int j = 0; j < GameCanvas.actorList.size; j++) {
                                        Actor ally = (Actor) GameCanvas.actorList.get(j);
                                        switch (ally.typeId) {
                                            case 4:
                                                healX = ally.offsetX;
                                                healY = ally.offsetY;
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    break;
                                case 3:
                                    for (int j = 0; j < GameCanvas.actorList.size; j++) {
                                        Actor ally;
                                        switch ((ally = (Actor) GameCanvas.actorList.get(j)).typeId) {
                                            case 10:
                                                if (ally.hp < ally.maxHp) {
                                                    healX = ally.offsetX;
                                                    healY = ally.offsetY;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    break;
                                case 4:
                                    for (int j = 0; j < GameCanvas.actorList.size; j++) {
                                        Actor ally;
                                        switch ((ally = (Actor) GameCanvas.actorList.get(j)).typeId) {
                                            case 8:
                                                if (ally.hp < ally.maxHp) {
                                                    healX = ally.offsetX;
                                                    healY = ally.offsetY;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    break;
                                case 5:
                                    for (int j = 0; j < GameCanvas.actorList.size; j++) {
                                        Actor ally;
                                        switch ((ally = (Actor) GameCanvas.actorList.get(j)).typeId) {
                                            case 7:
                                                if (ally.hp < ally.maxHp) {
                                                    healX = ally.offsetX;
                                                    healY = ally.offsetY;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    break;
                                case 6:
                                    for (int j = 0; j < GameCanvas.actorList.size; j++) {
                                        Actor ally;
                                        switch ((ally = (Actor) GameCanvas.actorList.get(j)).typeId) {
                                            case 6:
                                                if (ally.hp < ally.maxHp) {
                                                    healX = ally.offsetX;
                                                    healY = ally.offsetY;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    break;
                                case 7:
                                    for (int j = 0; j < GameCanvas.actorList.size; j++) {
                                        Actor ally;
                                        switch ((ally = (Actor) GameCanvas.actorList.get(j)).typeId) {
                                            case 5:
                                                if (ally.hp < ally.maxHp) {
                                                    healX = ally.offsetX;
                                                    healY = ally.offsetY;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                            state = 97;
                            return;
                        }
                        state = 2;
                        break;
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 25:
                        if ((renderer.version & 4) != 0 && (other.renderer.version & 4) != 0) {
                            break;
                        }
                        // Touching an enemy or the enemy base with the body box holds the healer
                        // in state 97, even when nobody is hurt.
                        if (overlaps(getBodyBox(), other.getBodyBox())) {
                            state = 97;
                        } else {
                            state = 2;
                        }
                        if (state == 97) {
                            return;
                        }
                        break;
                    default:
                        break;
                }
            }
            state = 2;
        }
    }

    /** 远程友军的 AI：在射程内发现敌人时攻击。 */
    private void updateRangedAllyAi(Actor self) {
        // Unlike the other soldier AIs, walking here only sets action 1 and never reloads motion
        // data.
        switch (state) {
            case 2:
                if (getAction() != 1) {
                    setAction(1, true, true);
                }
                break;
            case 3:
                if (getAction() != 3) {
                    setAction(3, true, true);
                    GameCanvas.soldierCounts[typeId - 5]--;
                    break;
                }
                if (finished) {
                    setFlag(64, true);
                }
                break;
            case 97:
                if (getAction() != 2) {
                    setAction(2, true, true);
                    break;
                }
                // Shots are tied to animation steps: type 8 casts its blast on step 6 of action 2,
                // and type 7 releases an arrow on step 4.
                if (self.typeId == 8) {
                    if (self.getStep() == 6 && self.getAction() == 2) {
                        castAllyBlast(self, dropX, dropY);
                    }
                    break;
                }
                if (self.typeId == 7 && self.getStep() == 4 && self.getAction() == 2) {
                    fireAllyArrow(self);
                }
                break;
            default:
                break;
        }
        if (state != 3) {
            // Whether to fire is decided by the scan's reach of longAttackRange[0]. attackRange
            // only filters the drop point in result 2.
            switch (scanForEnemies(this, 2)) {
                case -1:
                    state = 2;
                    return;
                case 0:
                    state = 97;
                    // Result 0 aims 8 pixels right of the enemy that the scan stored last in
                    // target.
                    dropX = target.offsetX + 8;
                    dropY = target.offsetY;
                    return;
                case 1:
                    // With only the base in reach, the drop point goes 30 pixels below the last
                    // enemy base in the list. If actorList holds no base, state is left unchanged.
                    for (int i = 0; i < GameCanvas.actorList.size; i++) {
                        Actor other = (Actor) GameCanvas.actorList.get(i);
                        if (other.typeId == 25) {
                            dropX = other.offsetX;
                            dropY = other.offsetY + 30;
                            state = 97;
                        }
                    }
                    return;
                // With both in reach, only the first enemy unit in list order is examined. Its
                // position becomes the drop point only if it lies within attackRange ahead, yet
                // the ally switches to 97 either way and otherwise keeps its previous drop point.
                case 2: {
                    int i = 0;
                    while (i < GameCanvas.actorList.size) {
                        Actor other = (Actor) GameCanvas.actorList.get(i);
                        switch (other.typeId) {
                            case 11:
                            case 12:
                            case 13:
                            case 14:
                            case 15:
                            case 16:
                            case 17:
                            case 18:
                            case 19:
                            case 20:
                                if (other.offsetX - offsetX >= 0 && other.offsetX - offsetX <= self.attackRange) {
                                    dropX = other.offsetX;
                                    dropY = other.offsetY;
                                }
                                state = 97;
                                return;
                            default:
                                i++;
                                continue;
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /** 近战友军的 AI：接触敌人时攻击，否则前进。 */
    private void updateMeleeAllyAi() {
        switch (state) {
            case 2:
                // Actions come in blocks of four per variant: variant 0 walks with 1 and attacks
                // with 2, and variant 1 walks with 5 and attacks with 6. Death is action 3 for
                // both variants.
                if (getAction() != 1 + variant * 4) {
                    setAction(1 + variant * 4, true, true);
                    break;
                }
                if (finished) {
                    setActionWithMotion(1 + variant * 4, true);
                }
                break;
            case 3:
                if (getAction() != 3) {
                    setAction(3, true, true);
                    GameCanvas.soldierCounts[typeId - 5]--;
                    break;
                }
                if (finished) {
                    setFlag(64, true);
                }
                break;
            case 97:
                if (getAction() != 2 + variant * 4) {
                    // The attack animation restarts each time it finishes, without reloading
                    // motion data.
                    setAction(2 + variant * 4, true, true);
                } else if (finished) {
                    setAction(2 + variant * 4, true, true);
                }
                // Damage here is dealt on every update in state 97, not once per swing. It
                // compares the strike box from getBounds(false) with enemy body boxes, hits one
                // enemy and returns.
                for (int i = 0; i < GameCanvas.actorList.size; i++) {
                    Actor enemy;
                    switch ((enemy = (Actor) GameCanvas.actorList.get(i)).typeId) {
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                        case 18:
                        case 19:
                        case 20:
                        case 25:
                            if ((renderer.version & 4) != 0 && (enemy.renderer.version & 4) != 0
                                    || !overlaps(getBounds(false), enemy.getBodyBox())) {
                                break;
                            }
                            // When the enemy base is among the targets, the base is skipped and
                            // the first enemy in the list that the strike box meets takes the hit.
                            switch (scanForEnemies(this, 1)) {
                                // scanForEnemies mode 1 compares this unit's body box, not its
                                // strike box, and only counts actors with renderer.version bit 4.
                                // The scan result can therefore differ from what the strike box
                                // meets.
                                case 2: {
                                    if (enemy.typeId != 25) {
                                        enemy.hp -= attack;
                                        if (enemy.hp <= 0) {
                                            enemy.state = 3;
                                        }
                                        return;
                                    }
                                    int j = 0;
                                    while (j < GameCanvas.actorList.size) {
                                        Actor other;
                                        if ((other = (Actor) GameCanvas.actorList.get(j)).typeId != 11 && other.typeId != 12
                                                && other.typeId != 13 && other.typeId != 14 && other.typeId != 15
                                                && other.typeId != 16 && other.typeId != 17 && other.typeId != 18
                                                && other.typeId != 19 && other.typeId != 20
                                                || !overlaps(getBounds(false), other.getBodyBox())) {
                                            j++;
                                            continue;
                                        }
                                        other.hp -= attack;
                                        if (other.hp <= 0) {
                                            other.state = 3;
                                        }
                                        return;
                                    }
                                    // No other enemy meets the strike box, so the outer loop goes
                                    // on and the base is spared on this update.
                                    continue;
                                }
                                default:
                                    // For results 0, 1 and -1, the unit that was matched, base
                                    // included, takes the hit.
                                    enemy.hp -= attack;
                                    if (enemy.hp <= 0) {
                                        enemy.state = 3;
                                    }
                                    return;
                            }
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }
        if (state != 3) {
            // Body contact with any enemy or the enemy base holds the soldier in 97. Otherwise the
            // pass ends in state 2, and updateActor marches the soldier right by moveStep.
            for (int i = 0; i < GameCanvas.actorList.size; i++) {
                Actor enemy;
                switch ((enemy = (Actor) GameCanvas.actorList.get(i)).typeId) {
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 25:
                        if (overlaps(getBodyBox(), enemy.getBodyBox())) {
                            state = 97;
                        } else {
                            state = 2;
                        }
                        if (state == 97) {
                            return;
                        }
                        break;
                    default:
                        break;
                }
            }
            state = 2;
        }
    }

    /** 远程敌人的 AI：在射程内发现友军时施法或射击。 */
    private void updateRangedEnemyAi(Actor self) {
        // Enemies walk in state 1 rather than 2. The death, stun and attack cases mirror the
        // soldier AI and use enemy actions 1 to 4.
        switch (state) {
            case 1:
                if (getAction() != 1) {
                    setAction(1, true, true);
                }
                break;
            case 3:
                if (getAction() != 3) {
                    setAction(3, true, true);
                    // On the switch to the death action the enemy is uncounted, pays expReward and
                    // drops its coin, once. typeId - 11 maps type 13 to index 2.
                    GameCanvas.enemyCounts[typeId - 11]--;
                    GameCanvas.addExperience(expReward);
                    dropCoin(this);
                    break;
                }
                if (finished) {
                    setFlag(64, true);
                    break;
                }
                // This stage-win check runs on the updates between the switch to the death action
                // and the end of its animation. Once the animation is finished, the removal branch
                // runs instead.
                if (self.typeId == 19 && GameCanvas.stage == 14) {
                    GameCanvas.stageWon = true;
                }
                break;
            case 4:
                // 受击硬直
                if (self.recoverFrames > 0) {
                    if (self.getAction() != 4) {
                        self.setAction(4, true, true);
                    }
                    self.recoverFrames--;
                    break;
                }
                self.state = 1;
                recoverFrames = 0;
                break;
            case 97:
                if (getAction() != 2) {
                    setAction(2, true, true);
                    break;
                }
                // Each ranged enemy fires on a fixed step of action 2: type 13 shoots an arrow on
                // step 4, types 14 and 15 cast on step 8, and type 19 casts on step 4.
                if (self.typeId == 13) {
                    if (self.getStep() == 4 && self.getAction() == 2) {
                        fireEnemyArrow(self);
                    }
                    break;
                }
                if (self.typeId == 14) {
                    if (self.getStep() == 8) {
                        castStrikeSpell(self, spellX, spellY);
                    }
                    break;
                }
                if (self.typeId == 15) {
                    if (self.getStep() == 8) {
                        castBoltSpell(self, spellX, spellY);
                    }
                    break;
                }
                // Type 19 chooses between the wave and burst effects on each cast. A result other
                // than 0 or 1 is only logged.
                if (self.typeId == 19 && self.getStep() == 4) {
                    // 随机选择两种法术之一
                    int choice;
                    if ((choice = GameCanvas.nextInRange(0, 1)) == 0) {
                        castWaveSpell(self, spellX, spellY);
                        break;
                    }
                    if (choice == 1) {
                        castBurstSpell(self, spellX, spellY);
                        break;
                    }
                    GameCanvas.logError("\u968f\u673a\u9b54\u6cd5\u51fa\u9519");
                }
                break;
            default:
                break;
        }
        // Decision pass over the player side: an ally or base that is not dying and lies within
        // attackRange to the left sets state 97, with the spell point 30 below it. The pass
        // returns as soon as state is 97; otherwise the final line sets state 2.
        if (state != 3 && state != 4) {
            for (int i = 0; i < GameCanvas.actorList.size; i++) {
                Actor ally;
                switch ((ally = (Actor) GameCanvas.actorList.get(i)).typeId) {
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 26:
                        // Example: an enemy at 300 with attackRange 60 targets units from 240 to
                        // 300.
                        if (offsetX - ally.offsetX >= 0 && offsetX - ally.offsetX <= self.attackRange
                                && ally.state != 3) {
                            // The scan runs from this enemy, so it looks to the right, up to
                            // longAttackRange[0], for other enemies and the enemy base. Only
                            // result 2 changes which unit is aimed at.
                            switch (scanForEnemies(this, 2)) {
                                case 2:
                                    // With result 2, a unit that is not the base is aimed at
                                    // directly. If the unit met is the player base, the aim moves
                                    // to the last unit of types 4 to 10 in the list, and the
                                    // method returns even when no such unit exists.
                                    if (ally.typeId != 26) {
                                        spellX = ally.offsetX;
                                        spellY = ally.offsetY + 30;
                                        state = 97;
                                        break;
                                    }
                                    for (int j = 0; j < GameCanvas.actorList.size; j++) {
                                        Actor other;
                                        if ((other = (Actor) GameCanvas.actorList.get(j)).typeId == 5 || other.typeId == 6
                                                || other.typeId == 7 || other.typeId == 8 || other.typeId == 9
                                                || other.typeId == 4 || other.typeId == 10 && other.state != 3) {
                                            spellX = other.offsetX;
                                            spellY = other.offsetY + 30;
                                            state = 97;
                                        }
                                    }
                                    return;
                                default:
                                    spellX = ally.offsetX;
                                    spellY = ally.offsetY + 30;
                                    state = 97;
                                    break;
                            }
                        } else {
                            state = 1;
                        }
                        if (state == 97) {
                            return;
                        }
                        break;
                    default:
                        break;
                }
            }
            // State 2 is not a walking state for enemies. updateActor rewrites any state other
            // than 97, 3 or 4 to 1 and marches the enemy left.
            state = 2;
        }
    }

    /** 友军中最靠右的 X 坐标。 */
    private static int furthestAllyX() {
        // Starts at 0, so with no allies, or allies only at negative X, the result is 0. Types 4,
        // 5, 6, 7, 8 and 10 count; the healer type 9 does not.
        int maxX = 0;
        for (int i = 0; i < GameCanvas.actorList.size; i++) {
            Actor ally;
            if (((ally = (Actor) GameCanvas.actorList.get(i)).typeId == 4 || ally.typeId == 10 || ally.typeId == 8
                    || ally.typeId == 7 || ally.typeId == 6 || ally.typeId == 5)
                    && ally.offsetX > maxX) {
                maxX = ally.offsetX;
            }
        }
        return maxX;
    }

    /**
     * 在治疗范围内按优先级寻找受伤的队友。
     *
     * @return 1=无需治疗, 2..7=对应类型的队友需要治疗
     */
    private int findHealTarget() {
        int heroHurt = 0;
        int type10Hurt = 0;
        int type8Hurt = 0;
        int type7Hurt = 0;
        int type6Hurt = 0;
        int type5Hurt = 0;
        // A unit counts as hurt only if it is below maxHp, not dying, and 0 to longAttackRange[0]
        // pixels ahead of this actor. Several hurt units of one type still count once.
        for (int i = 0; i < GameCanvas.actorList.size; i++) {
            Actor ally;
            if ((ally = (Actor) GameCanvas.actorList.get(i)).typeId == 4) {
                if (ally.hp < ally.maxHp) {
                    if (ally.state != 3 && ally.offsetX - offsetX >= 0 && ally.offsetX - offsetX <= GameData.longAttackRange[0]) {
                        heroHurt = 1;
                    }
                }
            } else if (ally.typeId == 10) {
                if (ally.hp < ally.maxHp) {
                    if (ally.state != 3 && ally.offsetX - offsetX >= 0 && ally.offsetX - offsetX <= GameData.longAttackRange[0]) {
                        type10Hurt = 1;
                    }
                }
            } else if (ally.typeId == 8) {
                if (ally.hp < ally.maxHp) {
                    if (ally.state != 3 && ally.offsetX - offsetX >= 0 && ally.offsetX - offsetX <= GameData.longAttackRange[0]) {
                        type8Hurt = 1;
                    }
                }
            } else if (ally.typeId == 7) {
                if (ally.hp < ally.maxHp) {
                    if (ally.state != 3 && ally.offsetX - offsetX >= 0 && ally.offsetX - offsetX <= GameData.longAttackRange[0]) {
                        type7Hurt = 1;
                    }
                }
            } else if (ally.typeId == 6) {
                if (ally.hp < ally.maxHp) {
                    if (ally.state != 3 && ally.offsetX - offsetX >= 0 && ally.offsetX - offsetX <= GameData.longAttackRange[0]) {
                        type6Hurt = 1;
                    }
                }
            } else if (ally.typeId == 5 && ally.hp < ally.maxHp) {
                if (ally.state != 3 && ally.offsetX - offsetX >= 0 && ally.offsetX - offsetX <= GameData.longAttackRange[0]) {
                    type5Hurt = 1;
                }
            }
        }
        int result;
        // The priority is fixed: the hero first, then types 10, 8, 7, 6 and 5. Example: a hurt
        // type 8 and a hurt type 5 both in range give 4, and the type 5 waits until the type 8 is
        // healed or out of range.
        if (heroHurt == 1) {
            result = 2;
        } else if (heroHurt == 0 && type10Hurt == 1) {
            result = 3;
        } else if (heroHurt == 0 && type10Hurt == 0 && type8Hurt == 1) {
            result = 4;
        } else if (heroHurt == 0 && type10Hurt == 0 && type8Hurt == 0 && type7Hurt == 1) {
            result = 5;
        } else if (heroHurt == 0 && type10Hurt == 0 && type8Hurt == 0 && type7Hurt == 0 && type6Hurt == 1) {
            result = 6;
        } else if (heroHurt == 0 && type10Hurt == 0 && type8Hurt == 0 && type7Hurt == 0 && type6Hurt == 0
                && type5Hurt == 1) {
            result = 7;
        } else {
            result = 1;
        }
        return result;
    }

    /**
     * The coin is placed at the victim's X but at the fixed Y 160, whatever height the victim died
     * at, and it carries the victim's coinValue.
     */
    private static void dropCoin(Actor victim) {
        GameCanvas.createActor(34, 0, victim.offsetX, 160).coinValue = victim.coinValue;
    }

    /** 拾取与英雄重叠的金币。 */
    private void collectCoins(Actor hero) {
        // Only the hero calls this, passing itself. Each overlapping coin pays once and is marked
        // for removal. With hasBoughtThird, both the payout and the number shown are doubled, so a
        // coin worth 5 adds 10 gold.
        for (int i = 0; i < GameCanvas.actorList.size; i++) {
            Actor coin;
            switch ((coin = (Actor) GameCanvas.actorList.get(i)).typeId) {
                case 34:
                    if (overlaps(hero.getBodyBox(), coin.getBodyBox())) {
                        if (GameCanvas.hasBoughtThird) {
                            GameCanvas.gold += coin.coinValue * 2;
                            GameCanvas.showGain(1, coin.coinValue * 2);
                        } else {
                            GameCanvas.gold += coin.coinValue;
                            GameCanvas.showGain(1, coin.coinValue);
                        }
                        coin.setFlag(64, true);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /** 近战敌人的 AI：接触友军时攻击，否则前进。 */
    private void updateMeleeEnemyAi(Actor self) {
        // updateActor passes this as self, so the self and this fields used below are the same.
        switch (self.state) {
            case 1:
                // Enemy actions come in blocks of five per variant: variant 0 walks with 1,
                // attacks with 2 and staggers with 4, and variant 1 uses 6, 7 and 9. Death is
                // action 3 for both variants.
                if (self.getAction() != 1 + self.variant * 5) {
                    self.setAction(1 + self.variant * 5, true, true);
                    break;
                }
                if (self.finished) {
                    self.setActionWithMotion(1 + self.variant * 5, true);
                }
                break;
            case 3:
                if (self.getAction() != 3) {
                    self.setAction(3, true, true);
                    GameCanvas.enemyCounts[typeId - 11]--;
                    GameCanvas.addExperience(expReward);
                    dropCoin(this);
                    // Double reward only changes the number shown here. The amount paid is decided
                    // inside addExperience.
                    if (GameCanvas.hasBoughtSecond) {
                        GameCanvas.showGain(0, expReward * 2);
                        break;
                    }
                    GameCanvas.showGain(0, expReward);
                    break;
                }
                if (self.finished) {
                    // Stage wins are tied to specific enemy types dying on specific stages: type
                    // 17 on stage 0, 18 on stages 4 and 9, and 20 on stage 19. The win is set when
                    // the death animation finishes, on the same update as removal.
                    if (self.typeId == 17 && GameCanvas.stage == 0) {
                        GameCanvas.stageWon = true;
                    }
                    if (self.typeId == 18 && GameCanvas.stage == 4) {
                        GameCanvas.stageWon = true;
                    }
                    if (self.typeId == 18 && GameCanvas.stage == 9) {
                        GameCanvas.stageWon = true;
                    }
                    if (self.typeId == 20 && GameCanvas.stage == 19) {
                        GameCanvas.stageWon = true;
                    }
                    self.setFlag(64, true);
                }
                break;
            case 4:
                // 受击硬直
                if (self.recoverFrames > 0) {
                    if (self.getAction() != 4 + self.variant * 5) {
                        self.setAction(4 + self.variant * 5, true, true);
                    }
                    self.recoverFrames--;
                    break;
                }
                self.state = 1;
                recoverFrames = 0;
                break;
            case 97:
                if (self.getAction() != 2 + self.variant * 5) {
                    self.setAction(2 + self.variant * 5, true, true);
                } else if (self.finished) {
                    self.setAction(2 + self.variant * 5, true, true);
                }
                // The scan compares body boxes, while the hits below use the strike box from
                // getBounds(false). With result 0, types 18 and 20 hit every unit and base their
                // strike box meets, and other types stop after the first. Result 1 hits the first
                // base met, and result 2 hits player units only, never the base. Damage repeats on
                // every update in state 97.
                switch (scanForAllies(self, 1)) {
                    case 0:
                        for (int i = 0; i < GameCanvas.actorList.size; i++) {
                            Actor ally;
                            switch ((ally = (Actor) GameCanvas.actorList.get(i)).typeId) {
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                case 8:
                                case 9:
                                case 10:
                                case 26:
                                    if (overlaps(self.getBounds(false), ally.getBodyBox())) {
                                        ally.hp -= self.attack;
                                        if (ally.hp <= 0) {
                                            ally.state = 3;
                                        }
                                        if (self.typeId != 18 && self.typeId != 20) {
                                            return;
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 1:
                        for (int i = 0; i < GameCanvas.actorList.size; i++) {
                            Actor ally;
                            switch ((ally = (Actor) GameCanvas.actorList.get(i)).typeId) {
                                case 26:
                                    if (overlaps(self.getBounds(false), ally.getBodyBox())) {
                                        ally.hp -= self.attack;
                                        if (ally.hp <= 0) {
                                            ally.state = 3;
                                        }
                                        return;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 2:
                        for (int i = 0; i < GameCanvas.actorList.size; i++) {
                            Actor ally;
                            switch ((ally = (Actor) GameCanvas.actorList.get(i)).typeId) {
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                case 8:
                                case 9:
                                case 10:
                                    if (overlaps(self.getBounds(false), ally.getBodyBox())) {
                                        ally.hp -= self.attack;
                                        if (ally.hp <= 0) {
                                            ally.state = 3;
                                        }
                                        return;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // Body contact with a player unit or base holds the enemy in 97. Otherwise the pass ends
        // in state 1, and updateActor moves the enemy left by moveStep.
        if (state != 3 && state != 4) {
            for (int i = 0; i < GameCanvas.actorList.size; i++) {
                Actor ally;
                switch ((ally = (Actor) GameCanvas.actorList.get(i)).typeId) {
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 26:
                        if ((renderer.version & 4) != 0 && (ally.renderer.version & 4) != 0) {
                            break;
                        }
                        if (overlaps(getBodyBox(), ally.getBodyBox())) {
                            state = 97;
                        } else {
                            state = 1;
                        }
                        if (state == 97) {
                            return;
                        }
                        break;
                    default:
                        break;
                }
            }
            state = 1;
        }
    }

    /** 英雄自动战斗：根据敌人方位与距离选择攻击动作。 */
    private void updateHeroAuto() {
        // Auto battle only picks attacks. It does nothing in the death or skill states 3, 94, 95
        // and 96, or while the hero is walking from key input.
        if (state != 3 && state != 96 && state != 95 && state != 94) {
            if (!movingRight && !movingLeft) {
                // On every stage after the first, no attack is chosen while keyHistory[1] is 0.
                if (GameCanvas.keyHistory[1] == 0 && GameCanvas.stage > 0) {
                    return;
                }
                // enemySide decides facing: actors only to the left give facing 1, only to the
                // right facing 2, actors on both sides keep the current facing, and none sends the
                // hero back to idle. enemyDistanceBand then checks the facing side: near only, or
                // near and far together, starts the four-step combo (action 4 left, 8 right), and
                // far only starts the single action 6 or 10.
                outer: switch (enemySide(GameCanvas.player)) {
                    case 0:
                        GameCanvas.player.facing = 1;
                        switch (enemyDistanceBand(GameCanvas.player, GameCanvas.player.facing)) {
                            case 0:
                                attackMode = 2;
                                GameCanvas.player.state = 97;
                                if (facing == 1) {
                                    // An attack already under way in combo block 4 to 7, or 8 to
                                    // 11, is not restarted, so repeated calls let the combo
                                    // continue.
                                    if (getAction() != 4 && getAction() != 5 && getAction() != 6 && getAction() != 7) {
                                        setAction(4, true, true);
                                        comboStarted = true;
                                        break outer;
                                    }
                                    break;
                                }
                                if (facing == 2 && getAction() != 8 && getAction() != 9 && getAction() != 10
                                        && getAction() != 11) {
                                    setAction(8, true, true);
                                    comboStarted = true;
                                    break outer;
                                }
                                break;
                            case 1:
                                attackMode = 1;
                                // The single strike clears comboIndex, so a later combo starts
                                // from its first step.
                                comboIndex = 0;
                                GameCanvas.player.state = 97;
                                if (facing == 1) {
                                    if (getAction() != 6) {
                                        setAction(6, true, true);
                                        break outer;
                                    }
                                    break;
                                }
                                if (facing == 2 && getAction() != 10) {
                                    setAction(10, true, true);
                                    break outer;
                                }
                                break;
                            case 2:
                                attackMode = 2;
                                GameCanvas.player.state = 97;
                                if (facing == 1) {
                                    if (getAction() != 4 && getAction() != 5 && getAction() != 6 && getAction() != 7) {
                                        setAction(4, true, true);
                                        comboStarted = true;
                                        break outer;
                                    }
                                    break;
                                }
                                if (facing == 2 && getAction() != 8 && getAction() != 9 && getAction() != 10
                                        && getAction() != 11) {
                                    setAction(8, true, true);
                                    comboStarted = true;
                                }
                                break;
                            default:
                                break;
                        }
                        return;
                    case 1:
                        GameCanvas.player.facing = 2;
                        switch (enemyDistanceBand(GameCanvas.player, GameCanvas.player.facing)) {
                            case 0:
                                attackMode = 2;
                                GameCanvas.player.state = 97;
                                if (facing == 1) {
                                    if (getAction() != 4 && getAction() != 5 && getAction() != 6 && getAction() != 7) {
                                        setAction(4, true, true);
                                        comboStarted = true;
                                        break outer;
                                    }
                                    break;
                                }
                                if (facing == 2 && getAction() != 8 && getAction() != 9 && getAction() != 10
                                        && getAction() != 11) {
                                    setAction(8, true, true);
                                    comboStarted = true;
                                    break outer;
                                }
                                break;
                            case 1:
                                attackMode = 1;
                                comboIndex = 0;
                                GameCanvas.player.state = 97;
                                if (facing == 1) {
                                    if (getAction() != 6) {
                                        setAction(6, true, true);
                                        break outer;
                                    }
                                    break;
                                }
                                if (facing == 2 && getAction() != 10) {
                                    setAction(10, true, true);
                                    break outer;
                                }
                                break;
                            case 2:
                                attackMode = 2;
                                GameCanvas.player.state = 97;
                                if (facing == 1) {
                                    if (getAction() != 4 && getAction() != 5 && getAction() != 6 && getAction() != 7) {
                                        setAction(4, true, true);
                                        comboStarted = true;
                                        break outer;
                                    }
                                    break;
                                }
                                if (facing == 2 && getAction() != 8 && getAction() != 9 && getAction() != 10
                                        && getAction() != 11) {
                                    setAction(8, true, true);
                                    comboStarted = true;
                                }
                                break;
                            default:
                                break;
                        }
                        return;
                    case 2:
                        // With actors on both sides the facing is left as it was, so the band is
                        // measured on the side the hero already faces.
                        switch (enemyDistanceBand(GameCanvas.player, GameCanvas.player.facing)) {
                            case 0:
                                attackMode = 2;
                                GameCanvas.player.state = 97;
                                if (facing == 1) {
                                    if (getAction() != 4 && getAction() != 5 && getAction() != 6 && getAction() != 7) {
                                        setAction(4, true, true);
                                        comboStarted = true;
                                        break outer;
                                    }
                                    break;
                                }
                                if (facing == 2 && getAction() != 8 && getAction() != 9 && getAction() != 10
                                        && getAction() != 11) {
                                    setAction(8, true, true);
                                    comboStarted = true;
                                    break outer;
                                }
                                break;
                            case 1:
                                attackMode = 1;
                                comboIndex = 0;
                                GameCanvas.player.state = 97;
                                if (facing == 1) {
                                    if (getAction() != 6) {
                                        setAction(6, true, true);
                                        break outer;
                                    }
                                    break;
                                }
                                if (facing == 2 && getAction() != 10) {
                                    setAction(10, true, true);
                                    break outer;
                                }
                                break;
                            case 2:
                                attackMode = 2;
                                GameCanvas.player.state = 97;
                                if (facing == 1) {
                                    if (getAction() != 4 && getAction() != 5 && getAction() != 6 && getAction() != 7) {
                                        setAction(4, true, true);
                                        comboStarted = true;
                                        break outer;
                                    }
                                    break;
                                }
                                if (facing == 2 && getAction() != 8 && getAction() != 9 && getAction() != 10
                                        && getAction() != 11) {
                                    setAction(8, true, true);
                                    comboStarted = true;
                                }
                                break;
                            default:
                                break;
                        }
                        return;
                    // With nothing in reach on either side, the combo resets and the hero goes
                    // back to idle.
                    case 3:
                        comboIndex = 0;
                        comboStarted = false;
                        GameCanvas.player.state = 0;
                        break;
                    default:
                        break;
                }
                return;
            }
            return;
        }
    }

    /** 英雄按下攻击键时选择攻击动作。 */
    private void startAttack() {
        // Makes the same choice as updateHeroAuto, on the attack key in manual play, but without
        // the keyHistory and stage check. handleHeroInput sets state 97 just before calling this,
        // and the no-target case sets it back to 0.
        if (state != 3 && state != 96 && state != 95 && state != 94) {
            if (!movingRight && !movingLeft) {
                outer: switch (enemySide(GameCanvas.player)) {
                    case 0:
                        GameCanvas.player.facing = 1;
                        switch (enemyDistanceBand(GameCanvas.player, GameCanvas.player.facing)) {
                            case 0:
                                attackMode = 2;
                                GameCanvas.player.state = 97;
                                if (facing == 1) {
                                    if (getAction() != 4 && getAction() != 5 && getAction() != 6 && getAction() != 7) {
                                        setAction(4, true, true);
                                        comboStarted = true;
                                        break outer;
                                    }
                                    break;
                                }
                                if (facing == 2 && getAction() != 8 && getAction() != 9 && getAction() != 10
                                        && getAction() != 11) {
                                    setAction(8, true, true);
                                    comboStarted = true;
                                    break outer;
                                }
                                break;
                            case 1:
                                attackMode = 1;
                                comboIndex = 0;
                                GameCanvas.player.state = 97;
                                if (facing == 1) {
                                    if (getAction() != 6) {
                                        setAction(6, true, true);
                                        break outer;
                                    }
                                    break;
                                }
                                if (facing == 2 && getAction() != 10) {
                                    setAction(10, true, true);
                                    break outer;
                                }
                                break;
                            case 2:
                                attackMode = 2;
                                GameCanvas.player.state = 97;
                                if (facing == 1) {
                                    if (getAction() != 4 && getAction() != 5 && getAction() != 6 && getAction() != 7) {
                                        setAction(4, true, true);
                                        comboStarted = true;
                                        break outer;
                                    }
                                    break;
                                }
                                if (facing == 2 && getAction() != 8 && getAction() != 9 && getAction() != 10
                                        && getAction() != 11) {
                                    setAction(8, true, true);
                                    comboStarted = true;
                                }
                                break;
                            default:
                                break;
                        }
                        return;
                    case 1:
                        GameCanvas.player.facing = 2;
                        switch (enemyDistanceBand(GameCanvas.player, GameCanvas.player.facing)) {
                            case 0:
                                attackMode = 2;
                                GameCanvas.player.state = 97;
                                if (facing == 1) {
                                    if (getAction() != 4 && getAction() != 5 && getAction() != 6 && getAction() != 7) {
                                        setAction(4, true, true);
                                        comboStarted = true;
                                        break outer;
                                    }
                                    break;
                                }
                                if (facing == 2 && getAction() != 8 && getAction() != 9 && getAction() != 10
                                        && getAction() != 11) {
                                    setAction(8, true, true);
                                    comboStarted = true;
                                    break outer;
                                }
                                break;
                            case 1:
                                attackMode = 1;
                                comboIndex = 0;
                                GameCanvas.player.state = 97;
                                if (facing == 1) {
                                    if (getAction() != 6) {
                                        setAction(6, true, true);
                                        break outer;
                                    }
                                    break;
                                }
                                if (facing == 2 && getAction() != 10) {
                                    setAction(10, true, true);
                                    break outer;
                                }
                                break;
                            case 2:
                                attackMode = 2;
                                GameCanvas.player.state = 97;
                                if (facing == 1) {
                                    if (getAction() != 4 && getAction() != 5 && getAction() != 6 && getAction() != 7) {
                                        setAction(4, true, true);
                                        comboStarted = true;
                                        break outer;
                                    }
                                    break;
                                }
                                if (facing == 2 && getAction() != 8 && getAction() != 9 && getAction() != 10
                                        && getAction() != 11) {
                                    setAction(8, true, true);
                                    comboStarted = true;
                                }
                                break;
                            default:
                                break;
                        }
                        return;
                    case 2:
                        switch (enemyDistanceBand(GameCanvas.player, GameCanvas.player.facing)) {
                            case 0:
                                attackMode = 2;
                                GameCanvas.player.state = 97;
                                if (facing == 1) {
                                    if (getAction() != 4 && getAction() != 5 && getAction() != 6 && getAction() != 7) {
                                        setAction(4, true, true);
                                        comboStarted = true;
                                        break outer;
                                    }
                                    break;
                                }
                                if (facing == 2 && getAction() != 8 && getAction() != 9 && getAction() != 10
                                        && getAction() != 11) {
                                    setAction(8, true, true);
                                    comboStarted = true;
                                    break outer;
                                }
                                break;
                            case 1:
                                attackMode = 1;
                                comboIndex = 0;
                                GameCanvas.player.state = 97;
                                if (facing == 1) {
                                    if (getAction() != 6) {
                                        setAction(6, true, true);
                                        break outer;
                                    }
                                    break;
                                }
                                if (facing == 2 && getAction() != 10) {
                                    setAction(10, true, true);
                                    break outer;
                                }
                                break;
                            case 2:
                                attackMode = 2;
                                GameCanvas.player.state = 97;
                                if (facing == 1) {
                                    if (getAction() != 4 && getAction() != 5 && getAction() != 6 && getAction() != 7) {
                                        setAction(4, true, true);
                                        comboStarted = true;
                                        break outer;
                                    }
                                    break;
                                }
                                if (facing == 2 && getAction() != 8 && getAction() != 9 && getAction() != 10
                                        && getAction() != 11) {
                                    setAction(8, true, true);
                                    comboStarted = true;
                                }
                                break;
                            default:
                                break;
                        }
                        return;
                    case 3:
                        comboIndex = 0;
                        comboStarted = false;
                        GameCanvas.player.state = 0;
                        break;
                    default:
                        break;
                }
                return;
            }
            return;
        }
    }

    /**
     * 每帧逻辑更新，按 typeId 分发到对应的 AI 与投射物处理。
     */
    public final void updateActor() {
        // Each update runs in a fixed order. It returns early when backgrounded, when a dialog is
        // up (except for type 1), or when flag 64 or 16 is set. It then ticks the animation unless
        // that is frozen, stops if the actor is dormant, and finally runs the per-type logic.
        if (GameCanvas.backgrounded) {
            return;
        }
        // While a dialog is up, only type 1 actors keep updating, so updateScript can still run.
        if (GameCanvas.dialogVisible && typeId != 1) {
            return;
        }
        if (hasFlag(80)) {
            return;
        }
        // Flag 128 or animPaused freezes the animation, but the per-type logic below still runs.
        if (!hasFlag(128) && !animPaused) {
            update();
        }
        // Flag 8 is the dormant mark. The animation keeps ticking, but no AI, trigger, wave or
        // script logic runs until activate clears the flag.
        if (hasFlag(8)) {
            return;
        }
        switch (typeId) {
            case 0:
                // A wave controller keeps the camera on itself on every update before advanceWave
                // moves its path on.
                GameCanvas.followActor(this, true);
                advanceWave();
                return;
            case 1:
                updateScript();
                return;
            case 2:
                // While a wave plays, no trigger checks its condition.
                if (GameCanvas.waveActive) {
                    return;
                }
                updateTrigger();
                return;
            case 3:
                activateChosenLink();
                break;
            case 4:
                // Auto battle runs before input handling, so key input on the same update can
                // change the state it chose.
                if (GameCanvas.autoBattle) {
                    updateHeroAuto();
                }
                handleHeroInput();
                updateHeroAnimation();
                collectCoins(this);
                // A dead hero sets GameCanvas.isRegistered. handleHeroInput sets state 3 as soon
                // as hp drops to 0 or below.
                if (state == 3) {
                    GameCanvas.isRegistered = true;
                    return;
                }
                break;
            case 5:
            case 6:
            case 10:
                // Soldiers are marked for removal once they leave the map, and then the AI
                // decides. Any state other than 97 or 3 becomes walking and moves the soldier
                // right by moveStep on the same update.
                checkOutOfBounds();
                updateMeleeAllyAi();
                if (state != 97) {
                    if (state != 3) {
                        state = 2;
                        offsetX += moveStep;
                        return;
                    }
                }
                break;
            case 7:
                checkOutOfBounds();
                updateRangedAllyAi(this);
                if (state != 97) {
                    if (state != 3) {
                        state = 2;
                        offsetX += moveStep;
                        return;
                    }
                }
                break;
            case 8:
                checkOutOfBounds();
                updateRangedAllyAi(this);
                if (state != 97) {
                    if (state != 3) {
                        state = 2;
                        offsetX += moveStep;
                        return;
                    }
                }
                break;
            case 9:
                checkOutOfBounds();
                updateHealerAi();
                if (state != 97) {
                    if (state != 3) {
                        state = 2;
                        offsetX += moveStep;
                        return;
                    }
                }
                break;
            case 11:
            case 12:
            case 16:
                // Enemies are marked for removal past the left edge and held back from the right
                // edge before the AI runs. Any state other than 97, 3 or 4 becomes walking (state
                // 1) and moves the enemy left by moveStep.
                clampToLevel(this);
                updateMeleeEnemyAi(this);
                if (state != 97) {
                    if (state != 3 && state != 4) {
                        state = 1;
                        offsetX -= moveStep;
                        return;
                    }
                }
                break;
            case 13:
            case 14:
            case 15:
                clampToLevel(this);
                // Ranged enemies follow the same march rule, and a stunned one in state 4 does not
                // move.
                updateRangedEnemyAi(this);
                if (state != 97) {
                    if (state != 3) {
                        if (state != 4) {
                            state = 1;
                            offsetX -= moveStep;
                            return;
                        }
                    }
                }
                break;
            case 17:
                clampToLevel(this);
                updateMeleeEnemyAi(this);
                if (state != 97) {
                    if (state != 3 && state != 4) {
                        state = 1;
                        offsetX -= moveStep;
                        return;
                    }
                }
                break;
            case 18:
            case 20:
                clampToLevel(this);
                updateMeleeEnemyAi(this);
                if (state != 97) {
                    if (state != 3 && state != 4) {
                        state = 1;
                        offsetX -= moveStep;
                        return;
                    }
                }
                break;
            case 19:
                clampToLevel(this);
                updateRangedEnemyAi(this);
                if (state != 97) {
                    if (state != 3) {
                        if (state != 4) {
                            state = 1;
                            offsetX -= moveStep;
                            return;
                        }
                    }
                }
                break;
            case 21:
                updateAllyArrow();
                // Arrows move longAttackRange[1] pixels per frame, rightward for ally arrows and
                // leftward for enemy arrows. They never expire by animation, only on a hit.
                offsetX += GameData.longAttackRange[1];
                return;
            case 22:
                updateAllyBlast();
                // Effects of types 22, 28, 29, 32 and 33 deal damage on every update, including
                // the one on which their animation finishes, and are marked for removal on that
                // update.
                if (finished) {
                    setFlag(64, true);
                    return;
                }
                break;
            case 23:
                if (finished) {
                    setFlag(64, true);
                    return;
                }
                break;
            case 24:
                updateHeal();
                // A heal effect is removed only once its action is 2 or 3 and its animation is
                // finished. With any other action it stays.
                if (getAction() != 2 && getAction() != 3 || !finished) {
                    break;
                }
                setFlag(64, true);
                return;
            case 25:
                // 敌方基地被摧毁
                if (state == 3 && finished) {
                    // On boss stages the destroyed base is replaced by a boss of type
                    // bossTypes[(stage + 1) / 5] at its position: stage 0 uses index 0, stage 4
                    // index 1, stage 9 index 2, stage 14 index 3 and stage 19 index 4. On other
                    // stages the stage is won at once.
                    if (GameData.bossStages[GameCanvas.stage]) {
                        GameCanvas.createActor(GameData.bossTypes[(GameCanvas.stage + 1) / 5], 0, offsetX, offsetY);
                        // For the five listed stages a story segment is re-enabled and the hero
                        // moves to mapWidth - 150, with the camera at mapWidth - 240. The hero is
                        // set to action 1 and a wave reset is requested. A boss stage not in this
                        // list only spawns the boss.
                        if (GameCanvas.stage == 0) {
                            GameCanvas.storyPlayed[0] = false;
                            GameCanvas.storyStep = 5;
                            GameCanvas.player.offsetX = GameCanvas.mapWidth - 150;
                            GameCanvas.cameraX = GameCanvas.mapWidth - 240;
                            GameCanvas.player.setActionWithMotion(1, false);
                            GameCanvas.waveResetPending = true;
                        } else if (GameCanvas.stage == 4) {
                            GameCanvas.storyPlayed[3] = false;
                            GameCanvas.storyStep = 3;
                            GameCanvas.player.offsetX = GameCanvas.mapWidth - 150;
                            GameCanvas.cameraX = GameCanvas.mapWidth - 240;
                            GameCanvas.player.setActionWithMotion(1, false);
                            GameCanvas.waveResetPending = true;
                        } else if (GameCanvas.stage == 9) {
                            GameCanvas.storyPlayed[6] = false;
                            GameCanvas.storyStep = 0;
                            GameCanvas.player.offsetX = GameCanvas.mapWidth - 150;
                            GameCanvas.cameraX = GameCanvas.mapWidth - 240;
                            GameCanvas.player.setActionWithMotion(1, false);
                            GameCanvas.waveResetPending = true;
                        } else if (GameCanvas.stage == 14) {
                            GameCanvas.storyPlayed[7] = false;
                            GameCanvas.storyStep = 3;
                            GameCanvas.player.offsetX = GameCanvas.mapWidth - 150;
                            GameCanvas.cameraX = GameCanvas.mapWidth - 240;
                            GameCanvas.player.setActionWithMotion(1, false);
                            GameCanvas.waveResetPending = true;
                        } else if (GameCanvas.stage == 19) {
                            GameCanvas.storyPlayed[8] = false;
                            GameCanvas.storyStep = 3;
                            GameCanvas.player.offsetX = GameCanvas.mapWidth - 150;
                            GameCanvas.cameraX = GameCanvas.mapWidth - 240;
                            GameCanvas.player.setActionWithMotion(1, false);
                            GameCanvas.waveResetPending = true;
                        }
                    } else {
                        GameCanvas.stageWon = true;
                    }
                    setFlag(64, true);
                    return;
                }
                break;
            case 26:
                // 我方基地被摧毁
                if (state == 3 && finished) {
                    GameCanvas.isRegistered = true;
                    setFlag(64, true);
                    return;
                }
                break;
            case 27:
                updateEnemyArrow();
                offsetX -= GameData.longAttackRange[1];
                return;
            case 28:
                updateStrikeSpell();
                if (finished) {
                    setFlag(64, true);
                    return;
                }
                break;
            case 29:
                updateBoltSpell();
                if (finished) {
                    setFlag(64, true);
                    return;
                }
                break;
            case 30:
                // The hero projectile is marked for removal when its animation finishes, but it
                // still deals damage and moves 5 pixels on that same update.
                if (finished) {
                    setFlag(64, true);
                }
                updateHeroProjectile();
                if (facing == 1) {
                    offsetX -= 5;
                    return;
                }
                if (facing == 2) {
                    offsetX += 5;
                    return;
                }
                break;
            case 31:
                if (finished) {
                    setFlag(64, true);
                    return;
                }
                break;
            case 32:
                updateWaveSpell();
                if (finished) {
                    setFlag(64, true);
                    return;
                }
                break;
            case 33:
                updateBurstSpell();
                if (finished) {
                    setFlag(64, true);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Used for soldiers only. Removal happens through flag 64, so the soldier still finishes this
     * update's AI and movement.
     */
    private void checkOutOfBounds() {
        // Allies are removed once they leave 0..mapWidth.
        if (offsetX > GameCanvas.mapWidth || offsetX < 0) {
            setFlag(64, true);
        }
    }

    /**
     * Enemies at negative X are marked for removal, while the right side is a hard limit at
     * mapWidth - 55. For example, an enemy placed at mapWidth is pulled back to mapWidth - 55
     * before its AI runs.
     */
    private void clampToLevel(Actor self) {
        if (offsetX < 0) {
            setFlag(64, true);
        }
        if (self.offsetX > GameCanvas.mapWidth - 55) {
            self.offsetX = GameCanvas.mapWidth - 55;
        }
    }

    /** 按英雄状态播放对应动画并结算攻击与技能伤害。 */
    private void updateHeroAnimation() {
        // Reads GameCanvas.player.state, which is this hero's own state once loadStats has
        // registered it. Most states spend their first update only switching the action.
        switch (GameCanvas.player.state) {
            case 0:
                // Idle uses action 0 when facing left and 1 when facing right, and reloads motion
                // data each time the idle loop completes.
                if (facing == 1) {
                    if (getAction() != 0) {
                        setAction(0, true, true);
                        return;
                    }
                    if (finished) {
                        setActionWithMotion(0, true);
                        return;
                    }
                    break;
                }
                if (facing == 2) {
                    if (getAction() != 1) {
                        setAction(1, true, true);
                        return;
                    }
                    if (finished) {
                        setActionWithMotion(1, true);
                        return;
                    }
                }
                break;
            case 3:
                // Death loops action 14, and handleHeroInput keeps the state at 3.
                if (getAction() != 14) {
                    setAction(14, true, true);
                    return;
                }
                if (finished) {
                    setActionWithMotion(14, true);
                    return;
                }
                break;
            case 94:
                // Skill 3 plays action 17 facing left or 18 facing right and returns to idle when
                // it finishes. On every update of the skill, the first one included, each enemy
                // unit that the strike box meets is damaged and stunned.
                if (facing == 1) {
                    if (getAction() != 17) {
                        setAction(17, true, true);
                    } else if (finished) {
                        state = 0;
                    }
                } else if (facing == 2) {
                    if (getAction() != 18) {
                        setAction(18, true, true);
                    } else if (finished) {
                        state = 0;
                    }
                }
                for (int i = 0; i < GameCanvas.actorList.size; i++) {
                    Actor enemy;
                    switch ((enemy = (Actor) GameCanvas.actorList.get(i)).typeId) {
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                        case 18:
                        case 19:
                        case 20:
                            if (overlaps(getBounds(false), enemy.getBodyBox())) {
                                // Damage is attack * skill3 factor / 10 * a roll of 80 to 100 /
                                // 100, then 1.5 times on a crit. The stun length comes from
                                // stunFrames indexed by typeId - 11, so type 14 uses entry 3. A
                                // killed enemy goes to state 3 after the stun is set, so death
                                // takes precedence.
                                int damage = attack * GameData.skill3Stats[GameCanvas.skillLevels[2]][0] / 10
                                        * GameCanvas.nextInRange(80, 100) / 100;
                                if (GameCanvas.nextInRange(0, 100) < critChance) {
                                    damage = damage * 150 / 100;
                                    GameCanvas.showDamage(enemy.offsetX, enemy.offsetY, damage, true);
                                } else {
                                    GameCanvas.showDamage(enemy.offsetX, enemy.offsetY, damage, false);
                                }
                                enemy.hp -= damage;
                                enemy.state = 4;
                                enemy.recoverFrames = GameData.stunFrames[enemy.typeId - 11];
                                if (enemy.hp <= 0) {
                                    enemy.state = 3;
                                }
                                spawnHitSpark(enemy);
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 95:
                if (facing == 1) {
                    if (getAction() != 15) {
                        setAction(15, true, true);
                        return;
                    }
                    // The heal effect spawns on step 3. Rage is only clamped here; it was raised
                    // when the skill started.
                    if (getStep() == 3) {
                        spawnHeroHeal(this);
                        if (rage > maxRage) {
                            rage = maxRage;
                        }
                    }
                    if (finished) {
                        state = 0;
                        return;
                    }
                    break;
                }
                if (facing == 2) {
                    if (getAction() != 16) {
                        setAction(16, true, true);
                        return;
                    }
                    if (getStep() == 3) {
                        spawnHeroHeal(this);
                        if (rage > maxRage) {
                            rage = maxRage;
                        }
                    }
                    if (finished) {
                        state = 0;
                        return;
                    }
                }
                break;
            case 96:
                if (facing == 1) {
                    if (getAction() != 15) {
                        setAction(15, true, true);
                        // The skill sound plays once, on the update that switches to action 15 or
                        // 16.
                        GameCanvas.playMidi(6, 1);
                        return;
                    }
                    // The projectile spawns on step 1 of the skill animation.
                    if (getStep() == 1) {
                        spawnProjectile(this);
                    }
                    if (finished) {
                        state = 0;
                        return;
                    }
                    break;
                }
                if (facing == 2) {
                    if (getAction() != 16) {
                        setAction(16, true, true);
                        GameCanvas.playMidi(6, 1);
                        return;
                    }
                    if (getStep() == 1) {
                        spawnProjectile(this);
                    }
                    if (finished) {
                        state = 0;
                        return;
                    }
                }
                break;
            case 97:
                if (facing == 1) {
                    // The sound plays on step 6 of the last combo action, action 7 when facing
                    // left.
                    if (getStep() == 6 && getAction() == 7) {
                        GameCanvas.playMidi(3, 1);
                    }
                    // Only combo mode advances: comboIndex goes 0, 1, 2, 3 and back to 0, and each
                    // completed swing picks action 4 + comboIndex. Example: comboIndex 2 finishes,
                    // becomes 3, and action 7 follows. If comboStarted is false, the combo
                    // restarts at step 0. A single strike (mode 1) is not restarted here.
                    if (finished && attackMode == 2) {
                        // 推进连击段
                        if (comboIndex < 3) {
                            comboIndex++;
                        } else {
                            comboIndex = 0;
                        }
                        if (!comboStarted) {
                            comboIndex = 0;
                            comboStarted = true;
                        }
                        setActionWithMotion(4 + comboIndex, true);
                    }
                    // Every enemy or enemy base that the strike box meets is hit on every update
                    // in state 97. The damage roll depends on the current action: 80 to 100
                    // percent for 4, 85 to 100 for 5, 90 to 100 for 6 and 140 to 180 for 7.
                    // Example: attack 40 in action 7 with a roll of 160 deals 64, or 96 on a crit.
                    for (int i = 0; i < GameCanvas.actorList.size; i++) {
                        Actor enemy;
                        switch ((enemy = (Actor) GameCanvas.actorList.get(i)).typeId) {
                            case 11:
                            case 12:
                            case 13:
                            case 14:
                            case 15:
                            case 16:
                            case 17:
                            case 18:
                            case 19:
                            case 20:
                            case 25:
                                if (overlaps(getBounds(false), enemy.getBodyBox())) {
                                    if (getAction() != 4 && getAction() != 8) {
                                        if (getAction() != 5 && getAction() != 9) {
                                            if (getAction() != 6 && getAction() != 10) {
                                                // An action outside 4 to 11 deals no damage, but the
                                                // spark and the death check still run for the
                                                // overlapping enemy.
                                                if (getAction() == 7 || getAction() == 11) {
                                                    int damage = attack * GameCanvas.nextInRange(140, 180) / 100;
                                                    if (GameCanvas.nextInRange(0, 100) < critChance) {
                                                        damage = damage * 150 / 100;
                                                        GameCanvas.showDamage(enemy.offsetX, enemy.offsetY, damage, true);
                                                    } else {
                                                        GameCanvas.showDamage(enemy.offsetX, enemy.offsetY, damage, false);
                                                    }
                                                    enemy.hp -= damage;
                                                }
                                            } else {
                                                int damage = attack * GameCanvas.nextInRange(90, 100) / 100;
                                                if (GameCanvas.nextInRange(0, 100) < critChance) {
                                                    damage = damage * 150 / 100;
                                                    GameCanvas.showDamage(enemy.offsetX, enemy.offsetY, damage, true);
                                                } else {
                                                    GameCanvas.showDamage(enemy.offsetX, enemy.offsetY, damage, false);
                                                }
                                                enemy.hp -= damage;
                                            }
                                        } else {
                                            int damage = attack * GameCanvas.nextInRange(85, 100) / 100;
                                            if (GameCanvas.nextInRange(0, 100) < critChance) {
                                                damage = damage * 150 / 100;
                                                GameCanvas.showDamage(enemy.offsetX, enemy.offsetY, damage, true);
                                            } else {
                                                GameCanvas.showDamage(enemy.offsetX, enemy.offsetY, damage, false);
                                            }
                                            enemy.hp -= damage;
                                        }
                                    } else {
                                        int damage = attack * GameCanvas.nextInRange(80, 100) / 100;
                                        if (GameCanvas.nextInRange(0, 100) < critChance) {
                                            damage = damage * 150 / 100;
                                            GameCanvas.showDamage(enemy.offsetX, enemy.offsetY, damage, true);
                                        } else {
                                            GameCanvas.showDamage(enemy.offsetX, enemy.offsetY, damage, false);
                                        }
                                        enemy.hp -= damage;
                                    }
                                    if (enemy.hp <= 0) {
                                        enemy.state = 3;
                                    }
                                    spawnHitSpark(enemy);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                }
                if (facing == 2) {
                    if (getStep() == 6 && getAction() == 11) {
                        GameCanvas.playMidi(3, 1);
                    }
                    if (finished && attackMode == 2) {
                        // 推进连击段
                        if (comboIndex < 3) {
                            comboIndex++;
                        } else {
                            comboIndex = 0;
                        }
                        if (!comboStarted) {
                            comboIndex = 0;
                            comboStarted = true;
                        }
                        // Facing right, the combo uses 8 + comboIndex, which covers actions 8 to
                        // 11.
                        setActionWithMotion(8 + comboIndex, true);
                    }
                    for (int i = 0; i < GameCanvas.actorList.size; i++) {
                        Actor enemy;
                        switch ((enemy = (Actor) GameCanvas.actorList.get(i)).typeId) {
                            case 11:
                            case 12:
                            case 13:
                            case 14:
                            case 15:
                            case 16:
                            case 17:
                            case 18:
                            case 19:
                            case 20:
                            case 25:
                                if (overlaps(getBounds(false), enemy.getBodyBox())) {
                                    if (getAction() != 4 && getAction() != 8) {
                                        if (getAction() != 5 && getAction() != 9) {
                                            if (getAction() != 6 && getAction() != 10) {
                                                if (getAction() == 7 || getAction() == 11) {
                                                    // Facing right, the last combo step rolls 150 to 200
                                                    // percent instead of 140 to 180; the other steps
                                                    // match the left-facing ones.
                                                    int damage = attack * GameCanvas.nextInRange(150, 200) / 100;
                                                    if (GameCanvas.nextInRange(0, 100) < critChance) {
                                                        damage = damage * 150 / 100;
                                                        GameCanvas.showDamage(enemy.offsetX, enemy.offsetY, damage, true);
                                                    } else {
                                                        GameCanvas.showDamage(enemy.offsetX, enemy.offsetY, damage, false);
                                                    }
                                                    enemy.hp -= damage;
                                                }
                                            } else {
                                                int damage = attack * GameCanvas.nextInRange(90, 100) / 100;
                                                if (GameCanvas.nextInRange(0, 100) < critChance) {
                                                    damage = damage * 150 / 100;
                                                    GameCanvas.showDamage(enemy.offsetX, enemy.offsetY, damage, true);
                                                } else {
                                                    GameCanvas.showDamage(enemy.offsetX, enemy.offsetY, damage, false);
                                                }
                                                enemy.hp -= damage;
                                            }
                                        } else {
                                            int damage = attack * GameCanvas.nextInRange(85, 100) / 100;
                                            if (GameCanvas.nextInRange(0, 100) < critChance) {
                                                damage = damage * 150 / 100;
                                                GameCanvas.showDamage(enemy.offsetX, enemy.offsetY, damage, true);
                                            } else {
                                                GameCanvas.showDamage(enemy.offsetX, enemy.offsetY, damage, false);
                                            }
                                            enemy.hp -= damage;
                                        }
                                    } else {
                                        int damage = attack * GameCanvas.nextInRange(80, 100) / 100;
                                        if (GameCanvas.nextInRange(0, 100) < critChance) {
                                            damage = damage * 150 / 100;
                                            GameCanvas.showDamage(enemy.offsetX, enemy.offsetY, damage, true);
                                        } else {
                                            GameCanvas.showDamage(enemy.offsetX, enemy.offsetY, damage, false);
                                        }
                                        enemy.hp -= damage;
                                    }
                                    if (enemy.hp <= 0) {
                                        enemy.state = 3;
                                    }
                                    spawnHitSpark(enemy);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                break;
            case 98:
                return;
            case 99:
                return;
            default:
                break;
        }
    }

    /**
     * 扫描友军与我方基地。
     *
     * @return 0=只有友军, 1=只有基地, 2=两者都有, -1=都没有
     */
    private int scanForAllies(Actor self, int scanMode) {
        // Mode 1 tests body overlap with no renderer check. Mode 2 needs renderer.version bit 4
        // and looks 0 to longAttackRange[0] pixels to the right. Any other mode returns -1.
        int foundAlly = 0;
        int foundBase = 0;
        int result = -1;
        switch (scanMode) {
            case 1:
                for (int i = 0; i < GameCanvas.actorList.size; i++) {
                    Actor other = (Actor) GameCanvas.actorList.get(i);
                    if (overlaps(other.getBodyBox(), self.getBodyBox()) && (other.typeId == 5 || other.typeId == 6
                            || other.typeId == 7 || other.typeId == 8 || other.typeId == 9
                            || other.typeId == 10 || other.typeId == 4)) {
                        foundAlly = 1;
                    } else if (overlaps(other.getBodyBox(), self.getBodyBox()) && other.typeId == 26) {
                        foundBase = 1;
                    }
                }
                break;
            case 2:
                for (int i = 0; i < GameCanvas.actorList.size; i++) {
                    Actor other;
                    if (((other = (Actor) GameCanvas.actorList.get(i)).renderer.version & 4) != 0) {
                        if (other.offsetX - self.offsetX >= 0 && other.offsetX - self.offsetX <= GameData.longAttackRange[0]
                                && (other.typeId == 5 || other.typeId == 6 || other.typeId == 7
                                        || other.typeId == 8 || other.typeId == 9 || other.typeId == 10
                                        || other.typeId == 4)) {
                            foundAlly = 1;
                        } else if (other.offsetX - self.offsetX >= 0 && other.offsetX - self.offsetX <= GameData.longAttackRange[0]
                                && other.typeId == 26) {
                            foundBase = 1;
                        }
                    }
                }
                break;
            default:
                break;
        }
        // The results are 0 for units only, 1 for the player base only, 2 for both and -1 for
        // neither.
        if (foundAlly == 1 && foundBase == 1) {
            result = 2;
        } else if (foundAlly == 1 && foundBase == 0) {
            result = 0;
        } else if (foundAlly == 0 && foundBase == 1) {
            result = 1;
        }
        return result;
    }

    /**
     * 扫描敌人与敌方基地；找到敌人时记录到 target。
     *
     * @return 0=只有敌人, 1=只有基地, 2=两者都有, -1=都没有
     */
    private int scanForEnemies(Actor self, int scanMode) {
        // Both modes only consider actors with renderer.version bit 4. Mode 1 tests body overlap,
        // and mode 2 a distance of 0 to longAttackRange[0] pixels to the right of self. Only mode
        // 2 records target, and the last enemy in range in list order is the one kept.
        int foundEnemy = 0;
        int foundBase = 0;
        switch (scanMode) {
            case 1:
                for (int i = 0; i < GameCanvas.actorList.size; i++) {
                    Actor other;
                    if (((other = (Actor) GameCanvas.actorList.get(i)).renderer.version & 4) != 0) {
                        if (overlaps(other.getBodyBox(), self.getBodyBox()) && (other.typeId == 11
                                || other.typeId == 12 || other.typeId == 13 || other.typeId == 14
                                || other.typeId == 15 || other.typeId == 16 || other.typeId == 18
                                || other.typeId == 19 || other.typeId == 20 || other.typeId == 17)) {
                            foundEnemy = 1;
                        } else if (overlaps(other.getBodyBox(), self.getBodyBox()) && other.typeId == 25) {
                            foundBase = 1;
                        }
                    }
                }
                break;
            case 2:
                for (int i = 0; i < GameCanvas.actorList.size; i++) {
                    Actor other;
                    if (((other = (Actor) GameCanvas.actorList.get(i)).renderer.version & 4) != 0) {
                        if (other.typeId != 11 && other.typeId != 12 && other.typeId != 13 && other.typeId != 14
                                && other.typeId != 15 && other.typeId != 16 && other.typeId != 18
                                && other.typeId != 19 && other.typeId != 20 && other.typeId != 17) {
                            // A non-enemy counts only if it is the enemy base within range; other
                            // actors are ignored.
                            if (other.offsetX - self.offsetX >= 0 && other.offsetX - self.offsetX <= GameData.longAttackRange[0]
                                    && other.typeId == 25) {
                                foundBase = 1;
                            }
                        } else if (other.offsetX - self.offsetX >= 0
                                && other.offsetX - self.offsetX <= GameData.longAttackRange[0]) {
                            foundEnemy = 1;
                            target = other;
                        }
                    }
                }
                break;
            default:
                break;
        }
        int result;
        if (foundEnemy == 1 && foundBase == 1) {
            result = 2;
        } else if (foundEnemy == 1 && foundBase == 0) {
            result = 0;
        } else if (foundEnemy == 0 && foundBase == 1) {
            result = 1;
        } else {
            result = -1;
        }
        return result;
    }

    /**
     * 判断英雄攻击范围内的单位在哪一侧。
     *
     * @return 0=左侧, 1=右侧, 2=两侧, 3=都没有
     */
    private static int enemySide(Actor hero) {
        // Any actor with renderer.version bit 4 counts, not only enemies, within heroStats[0][8]
        // pixels on either side. An actor at exactly the hero's X counts as left, because the left
        // test runs first. Example: with a reach of 60 and the hero at 200, an actor at 150 is
        // left, one at 230 is right and one at 270 is neither.
        int onLeft = 0;
        int onRight = 0;
        for (int i = 0; i < GameCanvas.actorList.size; i++) {
            Actor other;
            if (((other = (Actor) GameCanvas.actorList.get(i)).renderer.version & 4) != 0) {
                if (hero.offsetX - other.offsetX >= 0 && hero.offsetX - other.offsetX <= GameData.heroStats[0][8]) {
                    onLeft = 1;
                } else if (other.offsetX - hero.offsetX >= 0
                        && other.offsetX - hero.offsetX <= GameData.heroStats[0][8]) {
                    onRight = 1;
                }
            }
        }
        int result;
        if (onLeft == 1 && onRight == 1) {
            result = 2;
        } else if (onLeft == 1 && onRight == 0) {
            result = 0;
        } else if (onLeft == 0 && onRight == 1) {
            result = 1;
        } else {
            result = 3;
        }
        return result;
    }

    /**
     * 判断朝向一侧的敌人处于近距离还是远距离。
     *
     * @return 0=只有近距离, 1=只有远距离, 2=两者都有, -1=都没有
     */
    private int enemyDistanceBand(Actor hero, byte side) {
        // Near means 0 to heroStats[0][7] pixels away, and far means beyond that, up to
        // heroStats[0][8]. Example with 30 and 80 when facing right: an enemy 20 ahead is near, 50
        // ahead is far and 90 ahead is neither. Side 1 measures from this actor and side 2 from
        // hero.
        int near = 0;
        int far = 0;
        int result = -1;
        if (side == 1) {
            for (int i = 0; i < GameCanvas.actorList.size; i++) {
                Actor enemy;
                if ((enemy = (Actor) GameCanvas.actorList.get(i)).typeId == 11 || enemy.typeId == 12
                        || enemy.typeId == 13 || enemy.typeId == 14 || enemy.typeId == 15 || enemy.typeId == 16
                        || enemy.typeId == 18 || enemy.typeId == 19 || enemy.typeId == 20 || enemy.typeId == 17
                        || enemy.typeId == 25) {
                    // At exactly heroStats[0][7] the near test wins, because it is checked first.
                    if (offsetX - enemy.offsetX >= 0 && offsetX - enemy.offsetX <= GameData.heroStats[0][7]) {
                        near = 1;
                    } else if (offsetX - enemy.offsetX >= 0 && offsetX - enemy.offsetX <= GameData.heroStats[0][8]
                            && offsetX - enemy.offsetX >= GameData.heroStats[0][7]) {
                        far = 1;
                    }
                }
            }
        } else if (side == 2) {
            for (int i = 0; i < GameCanvas.actorList.size; i++) {
                Actor enemy;
                if ((enemy = (Actor) GameCanvas.actorList.get(i)).typeId == 11 || enemy.typeId == 12
                        || enemy.typeId == 13 || enemy.typeId == 14 || enemy.typeId == 15 || enemy.typeId == 16
                        || enemy.typeId == 18 || enemy.typeId == 19 || enemy.typeId == 20 || enemy.typeId == 17
                        || enemy.typeId == 25) {
                    if (enemy.offsetX - hero.offsetX >= 0 && enemy.offsetX - hero.offsetX <= GameData.heroStats[0][7]) {
                        near = 1;
                    } else if (enemy.offsetX - hero.offsetX >= 0
                            && enemy.offsetX - hero.offsetX <= GameData.heroStats[0][8]
                            && enemy.offsetX - hero.offsetX > GameData.heroStats[0][7]) {
                        far = 1;
                    }
                }
            }
        }
        if (near == 1 && far == 0) {
            result = 0;
        } else if (near == 0 && far == 1) {
            result = 1;
        } else if (near == 1 && far == 1) {
            result = 2;
        }
        return result;
    }

    /** 处理英雄的按键输入：技能、移动与攻击。 */
    private void handleHeroInput() {
        // hp at or below 0 switches the hero to death before any input is read.
        if (hp <= 0) {
            state = 3;
            return;
        }
        if (state == 3) {
            GameCanvas.isRegistered = true;
        }
        // Input is read only in actions 0 to 11, 15 and 16. During actions 12 to 14, and the skill
        // 3 actions 17 and 18, every key is ignored.
        switch (getAction()) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 15:
            case 16:
                // In auto battle the keys still fire skills and move the hero, but attack
                // selection is left to updateHeroAuto and idleCount is not advanced.
                if (GameCanvas.autoBattle) {
                    if (GameCanvas.isHeld(4096)) {
                        // A skill starts only with enough mana and its cooldown flag clear. The
                        // mana is paid at once, the cooldown flag is set, and state 94, 95 or 96
                        // then drives the animation in updateHeroAnimation. Example: 40 mana and a
                        // cost of 30 leave 10.
                        if (mana >= GameData.skill1Stats[GameCanvas.skillLevels[0]][2] && !GameCanvas.skill1Cooling) {
                            mana -= GameData.skill1Stats[GameCanvas.skillLevels[0]][2];
                            state = 96;
                            GameCanvas.skill1Cooling = true;
                            return;
                        }
                        break;
                    }
                    if (GameCanvas.isHeld(256)) {
                        if (mana >= GameData.skill2Stats[GameCanvas.skillLevels[1]][2] && !GameCanvas.skill2Cooling) {
                            mana -= GameData.skill2Stats[GameCanvas.skillLevels[1]][2];
                            // Skill 2 also adds skill2Stats[level][0] rage, clamped to maxRage;
                            // for example, rage 90 plus 20 with a cap of 100 ends at 100.
                            rage += GameData.skill2Stats[GameCanvas.skillLevels[1]][0];
                            if (rage > maxRage) {
                                rage = maxRage;
                            }
                            state = 95;
                            GameCanvas.skill2Cooling = true;
                            return;
                        }
                        break;
                    }
                    if (GameCanvas.isHeld(8192)) {
                        if (mana >= GameData.skill3Stats[GameCanvas.skillLevels[2]][2] && !GameCanvas.skill3Cooling) {
                            mana -= GameData.skill3Stats[GameCanvas.skillLevels[2]][2];
                            GameCanvas.skill3Cooling = true;
                            state = 94;
                            return;
                        }
                        break;
                    }
                    // Moving right goes 4 pixels per update with walk action 3 and state 99. Past
                    // mapWidth - 55, the hero is pulled back to mapWidth - 65, 10 pixels inside
                    // the limit.
                    if (GameCanvas.isPressed(1026)) {
                        comboIndex = 0;
                        // While skill 1 plays (state 96), movement is blocked in auto battle. The
                        // manual branch below still moves the hero but keeps the skill state.
                        if (GameCanvas.player.state == 96) {
                            return;
                        }
                        GameCanvas.player.state = 99;
                        if (getAction() != 3) {
                            setAction(3, true, true);
                        }
                        movingRight = true;
                        facing = 2;
                        offsetX += 4;
                        if (GameCanvas.player.offsetX > GameCanvas.mapWidth - 55) {
                            GameCanvas.player.offsetX = GameCanvas.mapWidth - 65;
                            return;
                        }
                        break;
                    }
                    // Moving left mirrors moving right: 4 pixels per update, action 2, state 98,
                    // and X never below 15.
                    if (GameCanvas.isPressed(513)) {
                        comboIndex = 0;
                        if (GameCanvas.player.state == 96) {
                            return;
                        }
                        GameCanvas.player.state = 98;
                        if (getAction() != 2) {
                            setAction(2, true, true);
                        }
                        movingLeft = true;
                        facing = 1;
                        offsetX -= 4;
                        if (GameCanvas.player.offsetX < 15) {
                            GameCanvas.player.offsetX = 15;
                            return;
                        }
                        break;
                    }
                    // With no key pressed in auto battle, the hero stops walking and returns to
                    // idle unless an attack (state 97) is under way.
                    if (state != 3 && state != 96 && state != 95 && state != 94) {
                        movingRight = false;
                        movingLeft = false;
                        if (GameCanvas.player.state != 97) {
                            GameCanvas.player.state = 0;
                            return;
                        }
                        break;
                    }
                    return;
                }
                // idleCount grows by one on each manual update and is reset only when the attack
                // key is used. It gates the idle reset below.
                idleCount++;
                if (GameCanvas.isHeld(4096)) {
                    if (mana >= GameData.skill1Stats[GameCanvas.skillLevels[0]][2] && !GameCanvas.skill1Cooling) {
                        mana -= GameData.skill1Stats[GameCanvas.skillLevels[0]][2];
                        state = 96;
                        GameCanvas.skill1Cooling = true;
                        return;
                    }
                    break;
                }
                if (GameCanvas.isHeld(256)) {
                    if (mana >= GameData.skill2Stats[GameCanvas.skillLevels[1]][2] && !GameCanvas.skill2Cooling) {
                        mana -= GameData.skill2Stats[GameCanvas.skillLevels[1]][2];
                        rage += GameData.skill2Stats[GameCanvas.skillLevels[1]][0];
                        if (rage > maxRage) {
                            rage = maxRage;
                        }
                        state = 95;
                        GameCanvas.skill2Cooling = true;
                        return;
                    }
                    break;
                }
                if (GameCanvas.isHeld(8192)) {
                    if (mana >= GameData.skill3Stats[GameCanvas.skillLevels[2]][2] && !GameCanvas.skill3Cooling) {
                        mana -= GameData.skill3Stats[GameCanvas.skillLevels[2]][2];
                        GameCanvas.skill3Cooling = true;
                        state = 94;
                        return;
                    }
                    break;
                }
                // Manual movement keeps going during skill 1: the position changes, but state,
                // action, facing and the moving flag stay as they were.
                if (GameCanvas.isPressed(1026)) {
                    if (GameCanvas.player.state != 96) {
                        GameCanvas.player.state = 99;
                        if (getAction() != 3) {
                            setAction(3, true, true);
                        }
                        movingRight = true;
                        facing = 2;
                    }
                    offsetX += 4;
                    if (GameCanvas.player.offsetX > GameCanvas.mapWidth - 55) {
                        GameCanvas.player.offsetX = GameCanvas.mapWidth - 65;
                    }
                    return;
                }
                if (GameCanvas.isPressed(513)) {
                    if (GameCanvas.player.state != 96) {
                        GameCanvas.player.state = 98;
                        if (getAction() != 2) {
                            setAction(2, true, true);
                        }
                        movingLeft = true;
                        facing = 1;
                    }
                    offsetX -= 4;
                    if (GameCanvas.player.offsetX < 15) {
                        GameCanvas.player.offsetX = 15;
                    }
                    return;
                }
                // The attack key counts whether it is held or newly pressed. Without it, walking
                // stops and other states drop to idle at once. A hero in state 97 stays there
                // until more than 5 updates have passed without the key and the attack animation
                // has finished.
                if (!GameCanvas.isHeld(144) && !GameCanvas.isPressed(144)) {
                    if (state != 3 && state != 96) {
                        movingRight = false;
                        movingLeft = false;
                        if (GameCanvas.player.state != 97) {
                            GameCanvas.player.state = 0;
                            comboIndex = 0;
                        }
                        // After more than 5 idle frames with the animation finished, resetKeys is
                        // called twice on this frame.
                        if (idleCount > 5 && finished) {
                            GameCanvas.player.state = 0;
                            comboIndex = 0;
                            GameCanvas.resetKeys();
                        }
                        GameCanvas.resetKeys();
                        break;
                    }
                    return;
                }
                // Using the attack key resets idleCount and sets state 97 before startAttack picks
                // the action. startAttack can set the state back to 0 when nothing is in reach.
                idleCount = 0;
                GameCanvas.player.state = 97;
                startAttack();
                return;
            default:
                break;
        }
    }

    /**
     * 绘制带边框的数值条。
     */
    public static void drawBar(Graphics graphics, int value, int max, int x, int y, int width, int height, int color) {
        // A negative value draws nothing, not even the frame, and max must not be 0, since it
        // divides. The fill width is value * width / max, so hp 30 of 120 on a 27-pixel bar fills
        // 6 pixels. The outline is drawn after the fill, so it stays on top.
        if (value < 0) {
            return;
        }
        graphics.setColor(color);
        graphics.fillRect(x + 1, y - 1, value * width / max, height - 1);
        graphics.setColor(0);
        graphics.drawRect(x, y - 1, width, height - 1);
    }

    /**
     * 绘制单位及其血条；调试模式下额外绘制碰撞盒。
     */
    public final void draw(Graphics graphics) {
        // Actors with flag 64 or 16 are not drawn at all. World coordinates become screen
        // coordinates by subtracting the camera position.
        if (!hasFlag(80)) {
            int screenX = offsetX - GameCanvas.cameraX;
            int screenY = offsetY - GameCanvas.cameraY;
            switch (typeId) {
                case 4:
                    drawAt(graphics, screenX, screenY, hasFlag(1), hasFlag(2), animPaused);
                    // The hero's bar reads GameCanvas.player's hp, not this actor's. Every bar
                    // sits 14 pixels left of and 65 pixels above the actor's anchor and measures
                    // 27 by 5 pixels. hpBarColors row 0 serves the player side and row 1 the enemy
                    // side, and the column picks hero, unit or base.
                    drawBar(graphics, GameCanvas.player.hp, GameCanvas.player.maxHp, screenX - 14, screenY - 65, 27, 5,
                            GameData.hpBarColors[0][0]);
                    break;
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                    drawAt(graphics, screenX, screenY, hasFlag(1), hasFlag(2), animPaused);
                    drawBar(graphics, hp, maxHp, screenX - 14, screenY - 65, 27, 5, GameData.hpBarColors[0][1]);
                    break;
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                    drawAt(graphics, screenX, screenY, hasFlag(1), hasFlag(2), animPaused);
                    drawBar(graphics, hp, maxHp, screenX - 14, screenY - 65, 27, 5, GameData.hpBarColors[1][1]);
                    break;
                case 25:
                    drawAt(graphics, screenX, screenY, hasFlag(1), hasFlag(2), animPaused);
                    drawBar(graphics, hp, maxHp, screenX - 14, screenY - 65, 27, 5, GameData.hpBarColors[1][2]);
                    break;
                case 26:
                    drawAt(graphics, screenX, screenY, hasFlag(1), hasFlag(2), animPaused);
                    drawBar(graphics, hp, maxHp, screenX - 14, screenY - 65, 27, 5, GameData.hpBarColors[0][2]);
                    break;
                default:
                    drawAt(graphics, screenX, screenY, hasFlag(1), hasFlag(2), animPaused);
                    break;
            }
            // With debugBoxes on, three boxes are drawn over the sprite: the hit box from
            // getHitBox (baseBox at groundY), the current frame's body box, and the current
            // frame's hit-box edges from getHitBoxEdge, the last two at offsetY. The clip is reset
            // to 0,0,240,320 before each box, so earlier clipping does not cut them.
            if (GameCanvas.debugBoxes && renderer != null) {
                // getHitBox is called once per edge. Each call rewrites the same buffer with the
                // same values, so the four reads agree.
                short left = getHitBox()[0];
                short top = getHitBox()[1];
                short right = getHitBox()[2];
                short bottom = getHitBox()[3];
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(16711680);
                // The width and height reduce to right - left and bottom - top, because the camera
                // terms cancel.
                graphics.drawRect(left - GameCanvas.cameraX, top - GameCanvas.cameraY,
                        right - GameCanvas.cameraX - (left - GameCanvas.cameraX),
                        bottom - GameCanvas.cameraY - (top - GameCanvas.cameraY));
                int bodyLeft = getBodyBoxEdge(0, hasFlag(1)) + offsetX;
                int bodyTop = getBodyBoxEdge(1, hasFlag(1)) + offsetY;
                int bodyRight = getBodyBoxEdge(2, hasFlag(1)) + offsetX;
                int bodyBottom = getBodyBoxEdge(3, hasFlag(1)) + offsetY;
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(65280);
                graphics.drawRect(bodyLeft - GameCanvas.cameraX, bodyTop - GameCanvas.cameraY,
                        bodyRight - GameCanvas.cameraX - (bodyLeft - GameCanvas.cameraX),
                        bodyBottom - GameCanvas.cameraY - (bodyTop - GameCanvas.cameraY));
                int hitLeft = getHitBoxEdge(0, hasFlag(1)) + offsetX;
                int hitTop = getHitBoxEdge(1, hasFlag(1)) + offsetY;
                int hitRight = getHitBoxEdge(2, hasFlag(1)) + offsetX;
                int hitBottom = getHitBoxEdge(3, hasFlag(1)) + offsetY;
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(255);
                graphics.drawRect(hitLeft - GameCanvas.cameraX, hitTop - GameCanvas.cameraY,
                        hitRight - GameCanvas.cameraX - (hitLeft - GameCanvas.cameraX),
                        hitBottom - GameCanvas.cameraY - (hitTop - GameCanvas.cameraY));
            }
        }
    }
}
