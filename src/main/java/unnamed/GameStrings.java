package unnamed;

/**
 * Text tables shown to the player. Every field is implicitly public static final; this interface
 * must hold no methods, because static interface methods break under MicroEmulator's class loader.
 * Tables drawn with the 12x12 glyph font (the item, soldier and skill tables and the story
 * speakers) may use only characters of the charList literal in GameCanvas, which the font file
 * /word.bin follows row by row. Everything else is drawn with the system font.
 */
public interface GameStrings {

    /**
     * Main-menu entries in the order of the menu cases: new game, continue, sound settings (state
     * 6), help (state 5), about (state 4), quit. The cursor wraps over the length.
     */
    String[] menuItems = {"新游戏", "继续游戏", "声音设置", "帮助", "关于", "退出游戏"};

    /**
     * Description handed to the pay dialog for pay item id n (1 activation, 2 double experience,
     * 3 double gold, 4 gold, 5 three levels, 6 premium equipment set, 7 revive). Index 0 is unused.
     */
    String[] paidDescriptions = {
        "",
        "激活完整游戏，开启后续全部关卡，并获得1500金钱。",
        "开启双倍经验，以后战斗获得的经验翻倍。",
        "开启双倍金钱，以后战斗获得的金钱翻倍。",
        "立即获得6000金钱。",
        "公主等级立即提升3级。",
        "购买神圣套装（神圣之剑、神圣之盾、神圣之戒）并立即装备。",
        "原地复活公主，恢复全部状态并提升3级。"
    };

    /** "More games" page (state 50): title of each advertised game; images 32-34 match 0-2. */
    String[] gameTitles = {"诺德骑士团", "艾露的花园", "巴尔克寻宝记"};

    /** Advert text under each title; '^' breaks a line, and each line fits a 170-px box. */
    String[] gameAdverts = {
        "率领骑士团收复失地，^二十个关卡等你挑战！",
        "种花、浇水、收获，^在王宫花园里^度过悠闲的午后。",
        "深入古城地下迷宫，^解开机关，寻找宝藏。"
    };

    /** Download address of each advertised game, opened with platformRequest (placeholders). */
    String[] gameUrls = {"http://localhost/game1", "http://localhost/game2", "http://localhost/game3"};

    /**
     * Description of each paid-shop row (state 20); the rows are pay items 4, 2, 3 and 5. At most
     * three lines of the 220-px panel.
     */
    String[] shopTexts = {
        "购买金钱：立即获得6000金钱，可用来升级士兵、技能和购买装备。",
        "双倍经验：开启后，战斗中获得的经验翻倍，公主升级更快。",
        "双倍金钱：开启后，战斗中获得的金钱翻倍。",
        "连升3级：公主等级立即提升3级，各项能力随之提高。"
    };

    /**
     * {name, description} of each sword; row 0 is the paid premium item, row 1 the free default,
     * rows 2-10 open with the hero's level. Glyph font: name at most 6, description at most 30
     * characters (two rows of 15).
     */
    String[][] swordItems = {
        {"神圣之剑", "神圣的力量附在剑上，攻击与暴击都很强。"},
        {"木剑", "练习用的木剑，威力很弱。"},
        {"钢剑", "一把钢剑，比木剑耐用，攻击更高。"},
        {"骑士剑", "骑士团使用的长剑，锋利耐用。"},
        {"精钢剑", "用精钢打造的剑，更加坚硬。"},
        {"水晶剑", "剑身镶嵌水晶，漂亮而锋利。"},
        {"烈焰剑", "剑刃带着烈焰，攻击力大增。"},
        {"冰霜剑", "以千年冰霜打造，剑身冰冷。"},
        {"雷电剑", "剑上附有雷电之力，威力惊人。"},
        {"屠龙剑", "古代骑士屠龙时用的巨剑，力量强大。"},
        {"王者之剑", "国王卡修曾经使用的圣剑，威力无比。"}
    };

    /** {name, description} of each shield; same rows and limits as swordItems. */
    String[][] shieldItems = {
        {"神圣之盾", "神圣的力量守护着持有者，生命大增。"},
        {"木盾", "练习用的木盾，防御很弱。"},
        {"钢盾", "钢制的盾牌，比木盾耐用。"},
        {"骑士盾", "骑士团的制式盾牌，攻守兼备。"},
        {"精钢盾", "用精钢打造，更加坚硬。"},
        {"水晶盾", "镶嵌水晶的盾牌，能增加魔法。"},
        {"烈焰盾", "附有烈焰之力，使持有者更强。"},
        {"冰霜盾", "以千年冰霜打造的盾牌。"},
        {"熔岩盾", "由熔岩化成的坚硬盾牌。"},
        {"巨龙盾", "用巨龙之骨打造，坚硬无比。"},
        {"王者之盾", "国王曾经使用的圣盾，守护全军。"}
    };

    /** {name, description} of each ring; row 0 premium, row 1 default; limits as swordItems. */
    String[][] ringItems = {
        {"神圣之戒", "受过祝福的神圣戒指，各方面恢复都很快。"},
        {"朴素戒指", "朴素的旧戒指，恢复能力很弱。"},
        {"水晶戒指", "镶嵌水晶的戒指，生命恢复更快。"},
        {"贵族戒指", "贵族使用的戒指，能量恢复更快。"},
        {"烈焰戒指", "附有烈焰之力，各方面恢复更快。"},
        {"王者之戒", "国王曾经的戒指，恢复能力极强。"}
    };

    /**
     * {name, description} of soldier slot 0-5 (actor types 5-10), shown in the barracks. Slot 2
     * shoots arrows, slot 3 casts a blast, slot 4 heals and slot 5 may be on the field only once.
     * Glyph font; the description wraps after 15 glyphs.
     */
    String[][] soldierTypes = {
        {"剑士", "手持长剑的士兵，移动快，召唤所需能量不多。"},
        {"重戟兵", "手持长戟的重装士兵，生命极高，擅长守护前线。"},
        {"弓箭手", "在远处用弓箭攻击敌人，但生命较弱。"},
        {"法师", "用魔法攻击远处的敌人，攻击力很高。"},
        {"治疗师", "不会攻击，但能为受伤的我方单位恢复生命。"},
        {"圣骑士", "实力极强的骑士，同时只能召唤一名。"}
    };

    /**
     * {name, description} of skill slot 0-2 (keys 1, 2, 3), shown in the skill shop: 0 shoots a
     * projectile, 1 restores energy for summoning, 2 strikes and stuns the enemies in front.
     * Glyph font; the description wraps after 15 glyphs.
     */
    String[][] skillTypes = {
        {"冰霜箭", "向前方发出冰霜之箭，攻击远处的敌人。"},
        {"号令", "立刻恢复一些能量，用来召唤更多的士兵。"},
        {"旋风击", "挥舞长剑攻击身前的敌人，并击晕他们。"}
    };

    /**
     * Tutorial hints in the "提示" dialog. Row 0: first battle (move keys, skills, energy and
     * mana, the enemy camp); row 1: barracks (summon keys); row 2: equipment shop.
     */
    String[][] helpTexts = {
        {
            "按4键或左键向左走，按6键或右键向右走，按5键攻击敌人。",
            "上方是三个技能，按1、2、3键施放。施放技能要消耗魔法，用后要等冷却。",
            "下方是能量和魔法：召唤士兵消耗能量，施放技能消耗魔法，两者都会慢慢恢复。",
            "最右边就是敌人的营地，摧毁它就能过关。我方营地被毁或公主倒下就会失败。"
        },
        {
            "这里是兵营，可以花金钱升级士兵。战斗中按7、8、9、*、0、#键召唤对应的士兵。"
        },
        {
            "这里是装备店。按上下键切换武器、盾牌和戒指，按左右键挑选装备。",
            "按5键购买或换上装备。准备好后按左软键出发作战！"
        }
    };

    /**
     * Stage at which story k plays, and the number of story flags. 0, 4, 9, 14 and 19 are fixed
     * by the boss stages; story 1 (the activation gate) plays at stage 2, so stages 0 and 1 with
     * their tutorials are free; story 2 follows at stage 3; stories 4 and 5 open chapter two
     * (stage 5) and lead up to its boss (stage 8).
     */
    int[] storyStages = {0, 2, 3, 4, 5, 8, 9, 14, 19};

    /**
     * {speaker, text} of each story line. Speakers are drawn with the glyph font in a title box of
     * at most 4 characters and match the portraits (艾露 the princess, 凯瑟琳, 基德); lines shown
     * without a portrait are the enemy leaders. Story 1 holds the activation gate: lines 0-2, then
     * the pay dialog; 3-4 follow a refusal (back to the main menu), 5 a payment. Stories 0, 3, 6, 7
     * and 8 continue when the enemy camp falls and the boss appears; lines 0-1 of stories 7 and 8
     * are never reached, since those stages start with their flags set.
     */
    String[][][] storyDialogues = {
        {
            {"凯瑟琳", "公主殿下，前面的营地已被魔军占领，附近的村民都逃进了山里。"},
            {"艾露", "父王的仇，王国的土地，我都要一点一点夺回来！"},
            {"凯瑟琳", "士兵们已经集合好了。先拿下这座营地，作为我们的起点吧。"},
            {"艾露", "好！大家跟我来，夺回营地！"},
            {"艾露", "营地夺回来了！……等等，那边有人过来了。"},
            {"魔军队长", "哼，一个小公主也敢来捣乱？让我来收拾你！"},
            {"艾露", "这片土地不属于你们，滚出诺德王国！"},
            {"基德", "公主殿下，骑士基德前来助阵！我们一起打倒他！"}
        },
        {
            {"凯瑟琳", "公主，侦察兵回报，魔军的大部队正向边境赶来。"},
            {"艾露", "我们的人手还不够……这一仗很难打。"},
            {"基德", "只要激活完整游戏，各地的援军就会赶来，还有1500金钱的军费！"},
            {"艾露", "现在还不是时候……先撤回去，重新整顿吧。"},
            {"基德", "遵命。等您决定激活完整游戏，我们随时再出征！"},
            {"艾露", "援军到了！全军出击，挡住魔军的大部队！"}
        },
        {
            {"凯瑟琳", "再往前走，就是魔军在边境的据点了。"},
            {"基德", "据点里的敌人很强，记得先去兵营把士兵升级。"},
            {"艾露", "打下据点，就能打通去王都的路。出发！"}
        },
        {
            {"凯瑟琳", "这里就是魔军的据点。小心，敌人里有会用魔法的术士！"},
            {"艾露", "先打掉术士，再攻破他们的营地！"},
            {"魔族首领", "居然打到了这里……就让我亲自来对付你！"},
            {"艾露", "来吧！打倒你，边境就是我们的了！"}
        },
        {
            {"基德", "公主，边境已经收复。沿着大路往前走，就能到达王都巴尔克。"},
            {"艾露", "王都……父王，等着我。我们继续前进！"}
        },
        {
            {"基德", "侦察兵回报，前方的城堡里还有一名魔族首领在把守。"},
            {"艾露", "拿下那座城堡，王都就在眼前了。大家准备好！"}
        },
        {
            {"魔族首领", "就是你打败了边境的那个家伙？哼，他太没用了。"},
            {"艾露", "下一个就轮到你了！交出这座城堡！"},
            {"魔族首领", "哈哈，有本事就来拿吧！"},
            {"艾露", "全军出击！"}
        },
        {
            {"基德", "王都巴尔克的城墙就在前面了，城门由魔族法师把守。"},
            {"艾露", "终于回来了……大家，跟我冲进城去！"},
            {"魔族法师", "愚蠢的人类，尝尝我的魔法吧！"},
            {"艾露", "你的魔法挡不住我们！打开城门！"}
        },
        {
            {"基德", "魔王就在王宫里。这是最后一战了，公主殿下！"},
            {"艾露", "为了父王，为了诺德王国，出发！"},
            {"魔王", "小公主，你能走到这里也算不错。可惜，一切到此为止！"},
            {"艾露", "王国的人们都在等待和平的那一天。魔王，受死吧！"}
        }
    };

    /** Help page (state 5), pre-wrapped: each line at most 220 px, 18 lines a page. */
    String[] manualText = {
        "【游戏目标】",
        "率领士兵摧毁敌方营地即可过关，",
        "同时要保护好我方营地和公主。",
        "",
        "【战斗按键】",
        "4键/左键、6键/右键：移动",
        "5键/确认键：攻击",
        "1键、2键、3键：施放技能",
        "7、8、9、*、0、#键：召唤士兵",
        "左软键：系统菜单",
        "右软键：商城",
        "",
        "【能量与魔法】",
        "召唤士兵消耗能量，施放技能消耗魔法，",
        "两者都会随时间恢复。",
        "击败敌人可以获得金钱和经验。",
        "",
        "【关卡之间】",
        "兵营：用金钱升级六种士兵。",
        "技能：用金钱升级三个技能。",
        "装备：购买和更换武器、盾牌、戒指。",
        "公主升级后会开启新的装备。",
        "在这些页面中，左软键前进，右软键返回。"
    };

    /** About page (state 4), pre-wrapped like manualText. */
    String[] aboutText = {
        "【关于本游戏】",
        "横版即时战斗游戏",
        "版本：1.0",
        "",
        "诺德王国遭到魔族入侵，",
        "公主艾露带领残存的军队，",
        "踏上收复国土的征途。",
        "",
        "本游戏部分功能需付费开启，",
        "费用以游戏内的提示为准。",
        "",
        "客服邮箱：support@localhost"
    };

    /**
     * Loading-screen tips, one picked at random; '^' breaks a line, the box is 200 px wide and
     * shows 7 lines.
     */
    String[] loadingTips = {
        "小提示：^让重戟兵顶在前面，^弓箭手和法师在后面攻击。",
        "小提示：^治疗师会为受伤的同伴恢复生命。",
        "小提示：^能量不够时，试试技能“号令”。",
        "小提示：^在兵营升级士兵，他们会变得更强。",
        "小提示：^圣骑士实力极强，但同时只能召唤一名。",
        "小提示：^公主升级后会开启新装备，^记得去装备店看看。"
    };
}
