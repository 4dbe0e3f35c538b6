/*
 * Holds one party member's stats, equipment and skill names, loaded from /role/<id>.bin after
 * GameData.loadAll has filled the slot and name tables. Stats live in two arrays indexed by
 * statNames. baseStats comes from the level growth files, and currentStats is base plus equipment
 * bonuses. Indexes 3, 5 and 12 are current pools capped by 4, 6 and 13. Every level change reads
 * the growth file for that level through findGrowthRow and then calls applyLevel and
 * recomputeStats in that order. Skills are a Vector of names filled from the career's level table
 * or from fixed lists.
 */
import java.io.DataInputStream;
import java.util.Vector;

/**
 * 角色类，表示游戏中的角色
 */
public final class Role {

    /** 角色ID */
    public short roleId;
    /** 角色名称 */
    public String roleName;
    /** 职业数据 */
    public CareerData career;
    
    /** 初始等级 */
    private byte startLevel;
    /** 最大等级 */
    protected byte maxLevel;
    /** 槽位物品ID数组 */
    private short[] slotItemIds;
    /** 装备数组 */
    public EquipData[] equips;
    /** 成长表 */
    private byte[][] growthTable;
    /** 基础属性值 */
    private int[] baseStats;

    /** 当前属性值 */
    public int[] currentStats;
    
    /** 技能名称列表 */
    public Vector skills;
    
    /** 属性名称数组 */
    public static final String[] statNames = new String[] {
        "等级", "经验", "称号",
        "生命", "生命",
        "内力", "内力",
        "攻击", "防御",
        "魔攻", "魔防",
        "声望", 
        "怒气", "怒气",
        "暴击率", "暴击值",
        "闪避", "魔力"
    };
  
    /** 属性值索引映射 */
    private static byte[] statSlots = new byte[] {
        7, 8, 9, 10, 4, 11,
        6, 13, 14, 15, 16, 17
    };

    /**
     * 构造角色对象
     * @param roleId 角色ID
     */
    public Role(int roleId) {
        // Reads /role/<roleId>.bin in this order: career id byte, start level, max level, a short
        // that is read and discarded, one short item id per enabled GameData slot, then a growth
        // row count byte and three bytes per row.
        DataInputStream dis;
        int i;
        
        this.roleId = (short)roleId;
        // Needs GameData.loadAll to have run first; an unknown id leaves roleName null.
        this.roleName = GameData.getRoleName(this.roleId);
        StringBuffer sb = new StringBuffer();
        sb.append("/role/");
        sb.append(this.roleId);
        sb.append(".bin");
        dis = new DataInputStream(getClass().getResourceAsStream(sb.toString()));
        
        try {
            byte careerId = dis.readByte();
            this.startLevel = dis.readByte();
            this.maxLevel = dis.readByte();
            dis.readShort();
            // Slot arrays are sized by GameData.slotTypes, so the file must hold exactly that many
            // item ids; slot i here pairs with slotTypes[i].
            this.slotItemIds = new short[GameData.slotTypes.length];
            this.equips = new EquipData[this.slotItemIds.length];
            for (i = 0; i < this.slotItemIds.length; i++)
                this.slotItemIds[i] = dis.readShort();
            // Each growth row is a file suffix, then the first and last level it covers, as used
            // by findGrowthRow and both growth file readers.
            this.growthTable = new byte[dis.readByte()][3];
            for (i = 0; i < this.growthTable.length; i++) {
                this.growthTable[i][0] = dis.readByte();
                this.growthTable[i][1] = dis.readByte();
                this.growthTable[i][2] = dis.readByte();
            }
            dis.close();
            
            // Career data is loaded only after the role file is fully read and closed. A read
            // failure skips this step and leaves career null.
            this.career = new CareerData(careerId);
            
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Allocated after the try, so these exist even when reading failed. Both stat arrays are
        // sized by statNames and start at zero.
        this.skills = new Vector();
        this.currentStats = new int[statNames.length];
        this.baseStats = new int[statNames.length];
    }

    /** 获取属性名索引 */
    public static final int indexOfStatName(String s) {
        // Names repeat in statNames, so a shared name always resolves to its lower index, for
        // example 3 rather than 4.
        int i;
        for (i = 0; i < statNames.length; i++) {
            if (s.equals(statNames[i]))
                break;
        }
        if (i < statNames.length)
            return i;
        else
            return -1;
    }

    /**
     * 初始化角色属性
     */
    protected final void initStats() {

        int i;
        
        // Level, experience and reputation are set in both arrays before applyLevel, because
        // applyLevel starts by copying currentStats over baseStats.
        this.currentStats[0] = (int)this.startLevel;
        this.currentStats[1] = 0;
        this.currentStats[11] = GameData.titleReputations[0];
        this.baseStats[0] = (int)this.startLevel;
        this.baseStats[1] = 0;
        this.baseStats[11] = GameData.titleReputations[0];
        // Only slots with a positive item id get equipment. The others stay null and add nothing
        // in recomputeStats.
        for (i = 0; i < this.equips.length; i++) {
            if (this.slotItemIds[i] > 0)
                this.equips[i] = new EquipData(this.slotItemIds[i]);
        }
        this.applyLevel(this.currentStats[0]);
        // recomputeStats(true) fills pools 3, 5 and 12 to their caps. They are then copied into
        // baseStats, because recomputeStats never copies those three indexes from base.
        this.recomputeStats(true);
        this.baseStats[3] = this.currentStats[3];
        this.baseStats[5] = this.currentStats[5];
        this.baseStats[12] = this.currentStats[12];
        
        // Two specific role names get fixed starting skill lists; every other role takes the
        // career skills unlocked at its level.
        if (this.roleName.equals("老板娘")) {
            this.addSkill("初级天罡剑气", false);
            this.addSkill("初级无双剑气", false);
            this.addSkill("初级力劈华山", false);
            this.addSkill("初级金钟罩", false);
            this.addSkill("初级吸星大法", false);
            this.addSkill("初级万剑穿心", false);
        } else if (this.roleName.equals("道士")) {
            this.addSkill("初级救赎", false);
            this.addSkill("初级嗜血", false);
            this.addSkill("初级金刚护体", false);
            this.addSkill("初级内功心法", false);
            this.addSkill("初级仙医", false);
            this.addSkill("初级乾坤一掷", false);
        } else
            this.unlockSkillsForLevel();
    }

    /**
     * 应用等级属性
     */
    public final void applyLevel(int level) {
        DataInputStream dis;
        int i, j, k;
        
        // findGrowthRow gives -1 when no row covers the level, and indexing growthTable with it
        // throws before the try is reached.
        i = this.findGrowthRow(level);
        StringBuffer sb = new StringBuffer();
        sb.append("/role/");
        sb.append(this.roleId);
        sb.append("_");
        // Example: row {2, 11, 20} for role 5 gives "/role/5_2.bin", which holds up to 10 records
        // for levels 11 to 20.
        sb.append(this.growthTable[i][0]);
        sb.append(".bin");
        dis = new DataInputStream(getClass().getResourceAsStream(sb.toString()));

        try {
            // Stats that the matched record does not set keep their current values. If no record
            // matches, baseStats ends as a plain copy of currentStats.
            for (j = 0; j < this.currentStats.length; j++)
                this.baseStats[j] = this.currentStats[j];
            j = 0;
            // Each record is a level byte, an experience int, then one value per statSlots entry.
            // The width of each value comes from getAttrWidth: 0 is a byte, 1 a short, 2 an int.
            // With -2 nothing is read and the current value is kept. Any other result reads
            // nothing and stores -1.
            while(j++ < this.growthTable[i][2]-this.growthTable[i][1]+1) {
                int lv = (int)dis.readByte();
                dis.readInt();
                int[] st = new int[statSlots.length];
                for (k = 0; k < statSlots.length; k++) {
                    switch (GameData.getAttrWidth(statNames[statSlots[k]], 1)) {
                    default:
                        st[k] = -1;
                        break;
                    case 0:
                        st[k] = (int)dis.readByte();
                        break;
                    case 1:
                        st[k] = (int)dis.readShort();
                        break;
                    case 2:
                        st[k] = (int)dis.readInt();
                        break;
                    case -2:
                        st[k] = this.currentStats[statSlots[k]];
                        break;
                    }
                }
                // Records before the match are still read in full, because the stream can only be
                // advanced by reading them.
                if ( level == lv ) {
                    for (k = 0; k < statSlots.length; k++)
                        this.baseStats[statSlots[k]] = st[k];
                    break;
                }
            }
            dis.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 检查是否可以装备指定物品
     * @return 0 可装备，非零为不可装备的原因
     */
    public final int canEquip(int itemId) {
        int result = 0;
        // Checks run in order and the first failure decides: 1 when the career does not list the
        // item, 2 when the level is below its rank, 3 when GameCanvas.gameData.stats[3] is below
        // its grade, and 4 when any required stat exceeds the base value. 0 means every check
        // passed.
        if ( this.career.containsId((short)itemId) ) {
            EquipData equip = new EquipData((short)itemId);
            if (this.currentStats[0] < equip.rank)
                result = 2;
            else if (GameCanvas.gameData.stats[3] < equip.grade)
                result = 3;
            else {
                for (int i = 0; i < equip.requiredStats.length; i++) {
                    // Requirements are compared against base values, so bonuses from current
                    // equipment do not help meet them.
                    if (this.baseStats[EquipData.valueTypes[i]] < equip.requiredStats[i]) {
                        result = 4;
                        break;
                    }
                }
            }
        } else
            result = 1;
        return result;
    }

    /**
     * 装备物品
     */
    public final void equipItem(int itemId) {
        if (itemId <= 0)
            return;
        int i;
        EquipData equip = new EquipData((short)itemId);
        // The item's slotType field chooses the slot. A code that matches no enabled slot gives -1,
        // and indexing with it throws.
        i = GameData.indexOfSlot(equip.slotType);
        // Either way the new item leaves the inventory; a replaced item is put back into it before
        // the slot is overwritten.
        if (this.equips[i] == null) {
            GameCanvas.gameData.removeItem(1, equip.id, 1);
            this.equips[i] = equip;
        } else {
            GameCanvas.gameData.removeItem(1, equip.id, 1);
            GameCanvas.gameData.addItem(1, this.equips[i].id, 1);
            this.equips[i] = equip;
        }
        // false keeps the current pools and only lowers them if the new maximums are smaller.
        this.recomputeStats(false);
    }

    /**
     * 重新计算属性
     */
    private final void recomputeStats(boolean recovery) {

        int i, j;
        
        // Indexes 3, 5 and 12 are skipped so that current pools survive a recompute. Every other
        // stat is rebuilt from base plus each equipped item's bonuses, where
        // EquipData.valueTypes[j] names the stat that bonus j adds to.
        for (i = 0; i < this.currentStats.length; i++) {
            if (i == 3 || i == 5 || i == 12)
                continue;
            this.currentStats[i] = this.baseStats[i];
        }
        
        for (i = 0; i < this.equips.length; i++) {
            if ( this.equips[i] == null )
                continue;
            for (j = 0; j < this.equips[i].stats.length; j++) {
                 this.currentStats[EquipData.valueTypes[j]] += this.equips[i].stats[j];
            }
        }
        
        // With recovery the pools are set to their maximums. Each pool is then capped: if
        // equipping lowers index 4 from 120 to 100, a current value of 110 at index 3 drops to
        // 100.
        if (recovery) {
            this.currentStats[3] = this.currentStats[4];
            this.currentStats[5] = this.currentStats[6];
            this.currentStats[12] = this.currentStats[13];
        }
        if (this.currentStats[3] > this.currentStats[4])
            this.currentStats[3] = this.currentStats[4];
        if (this.currentStats[5] > this.currentStats[6])
            this.currentStats[5] = this.currentStats[6];
        if (this.currentStats[12] > this.currentStats[13])
            this.currentStats[12] = this.currentStats[13];
    }

    /**
     * 使用物品
     */
    public final boolean useItem(int itemId) {
        boolean result = false;
        if (itemId <= 0) {
        } else {
            GoodsItem goods = new GoodsItem((short)itemId);
            // A value of zero or below at index 3 counts as dead. A dead role can only use goods
            // whose name contains that one literal, and a living role cannot use them. A blocked
            // use shows a message and returns false.
            if (this.currentStats[3] <= 0 && goods.name.indexOf("老君丹")<0)
                GameCanvas.instance.showMessage("此人物已死亡，无法使用", 3);
            else if (this.currentStats[3] > 0 && goods.name.indexOf("老君丹")>=0)
                GameCanvas.instance.showMessage("该物品无法用于生者", 3);
            else
                result = goods.useOnMap();
        }
        return result;
    }
    
    /**
     * 增加经验并检查升级
     * @param exp 经验值
     * @return 是否升级
     */
    public final boolean gainExp(int exp) {
        boolean result = false;
        // At or above maxLevel, gained experience is dropped.
        if (this.currentStats[0] >= this.maxLevel) {
        } else {
            this.currentStats[1] += exp;
            int needed = this.getExpForLevel(this.currentStats[0]+1);
		    // Example: level 3 with 50 experience gains 100 and needs 120 for level 4. It becomes
		    // level 4 with 30 left, and stops there if level 5 needs more than 30. A needed value
		    // of 0 levels up at no cost until maxLevel, and any leftover experience at maxLevel is
		    // kept.
		    while (this.currentStats[1] >= needed) {
			    this.currentStats[0]++;
                this.currentStats[1] -= needed;
                result = true;
                this.unlockSkillsForLevel();
                if (this.currentStats[0] >= this.maxLevel)
                    break;
                needed = this.getExpForLevel(this.currentStats[0]+1);
		    }
            if (result) {
                // Stats are loaded once, for the final level only, and then all pools are
                // refilled.
                this.applyLevel(this.currentStats[0]);
                this.recomputeStats(true);
            }
        }
        return result;
    }
    
    /**
     * 获取指定等级所需经验
     */
    private int getExpForLevel(int level) {
        int i, j, k;
        int result = 0;
        
        i = this.findGrowthRow(level);
        StringBuffer sb = new StringBuffer();
        sb.append("/role/");
        sb.append(this.roleId);
        sb.append("_");
        sb.append(this.growthTable[i][0]);
        sb.append(".bin");
        
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(sb.toString()));
        try {
            j = 0;
            // Walks the same records as applyLevel and returns the experience int of the record
            // whose level equals the argument, or 0 when none does.
            while (j++ < this.growthTable[i][2]-this.growthTable[i][1]+1) {
                int lv = (int)dis.readByte();
                int ex = (int)dis.readInt();
                int[] st = new int[statSlots.length];
                for (k = 0; k < statSlots.length; k++) {
                    // This switch must read the same widths as the one in applyLevel, or later
                    // records are misread. A -2 result reads nothing here, just as in applyLevel.
                    switch (GameData.getAttrWidth(statNames[statSlots[k]], 1)) {
                    default:
                        st[k] = -1;
                        break;
                    case 0:
                        st[k] = (int)dis.readByte();
                        break;
                    case 1:
                        st[k] = (int)dis.readShort();
                        break;
                    case 2:
                        st[k] = (int)dis.readInt();
                        break;
                    }
                }
                if ( level == lv ) {
                    result = ex;
                    break;
                }
            }
            dis.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        return result;
    }
    
    /**
     * 查找等级对应的成长表行
     */
    private int findGrowthRow(int level) {
        int i;
        int result = -1;
        
        // Returns the first row whose inclusive level range contains the level, or -1 when none
        // does.
        for (i = 0; i < this.growthTable.length; i++) {
            if (level >= this.growthTable[i][1] && level <= this.growthTable[i][2]) {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * 添加技能名称，replace 为真时替换同名技能的旧条目
     */
    public final void addSkill(String skill, boolean replace) {
        // Without replace, duplicate names are allowed.
        if ( !replace )
            this.skills.addElement(skill);
        else {
            int i;
            boolean found = false;
            String sub;
            for (i = 0; i < this.skills.size(); i++) {
                sub = (String)this.skills.elementAt(i);
                // Matching drops the first two characters, so a new name that differs only in
                // those two replaces the old entry in its place in the list. A name shorter than
                // two characters throws here.
                if (sub.indexOf(skill.substring(2)) >= 0) {
                    found = true;
                    this.skills.setElementAt(skill, i);
                    break;
                }
            }
            if (!found)
                this.skills.addElement(skill);
        }
    }

    /**
     * 解锁当前等级可用的技能
     */
    private void unlockSkillsForLevel() {
        // Every call re-adds each career skill at or below the current level with replace, so
        // repeated calls keep one entry per skill instead of piling up duplicates.
        for (int i = 0; i < this.career.levels.length; i++) {
            if (this.career.levels[i] <= this.currentStats[0]) {
                String s = GameData.getSkillName(this.career.skillIds[i]);
                this.addSkill(s, true);
            }
        }
    }

    /**
     * 直接设置角色等级
     * @param level 目标等级
     */
    public final void setLevel(int level) {
        // Only ever raises the level. Requests above maxLevel are capped, and experience restarts
        // at zero.
        if (this.currentStats[0] >= level)
            return;
        if (level > this.maxLevel)
            this.currentStats[0] = (int)this.maxLevel;
        else
            this.currentStats[0] = level;
        this.currentStats[1] = 0;
        // Skills are unlocked before the new level's stats are applied, and then all pools are
        // refilled.
        this.unlockSkillsForLevel();
        this.applyLevel(this.currentStats[0]);
        this.recomputeStats(true);
    }
}
