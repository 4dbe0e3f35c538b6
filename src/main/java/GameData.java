/*
 * Loads the game's fixed tables from bundled binary resources into static arrays and answers
 * lookups over them. loadAll must run before anything else here is used: it reads base.bin, which
 * holds titles, a block of 12 attribute records and 9 slot records, and derives the enabled slot
 * list. It then reads one index.bin per category, each a count followed by records of an id, a
 * name and, for equipment, goods and skills, an image number. Lookups scan the parallel id and
 * name arrays linearly and return the first match, or -1 or null on a miss. getAttrWidth tells
 * readers of other record files how wide each attribute value is stored.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * 游戏全局数据容器，保存所有预处理后的配置数据
 */
public final class GameData {

    /** 基础配置数据 */
    public static byte[]   titleIds;
    /**
     * Parallel to titleIds: entry i of titleNames and titleReputations belongs to title record i
     * of base.bin. Role starts each character's reputation at titleReputations[0].
     */
    public static String[] titleNames;
    public static int[]    titleReputations;

    /** 属性与槽位配置 */
    private static byte[]   attrEnabled;
    /**
     * The six attr arrays are parallel, one entry per attribute record. getAttrWidth finds a
     * record by exact name in attrNames and reads the other arrays at that index.
     */
    private static String[] attrNames;
    private static byte[]   attrParams;
    private static byte[]   attrWidths;
    private static byte[]   attrTypes;
    private static byte[]   attrFlags;
    /**
     * Raw slot records. All 9 are read from base.bin, disabled ones included, and buildSlotTable
     * turns them into slotTypes.
     */
    private static byte[]   slotCodes;
    private static byte[]   slotFlags;
    /**
     * Codes of the enabled slots only, in file order. Its length sizes each Role's slot item and
     * equipment arrays, and a code's position here is the slot index used in Role.equips.
     */
    public static byte[]   slotTypes;

    /** 各类索引数据 */
    public static short[]  equipIds;
    private static short[] careerIds;
    public static short[]  enemyIds;
    public static short[]  goodsIds;
    private static short[] positionIds;
    private static short[] skillIds;
    private static short[] propertyIds;
    private static short[] roleIds;
    private static short[] stateIds;
    public static String[] equipNames;
    private static String[] careerNames;
    public static String[] enemyNames;
    public static String[] goodsNames;
    private static String[] positionNames;
    private static String[] skillNames;
    private static String[] propertyNames;
    private static String[] roleNames;
    private static String[] stateNames;
    /**
     * Image numbers per equipment record, parallel to equipIds; getEquipImage turns one into a
     * resource path.
     */
    private static short[] equipImages;
    private static short[] goodsImages;
    private static short[] skillImages;

    /**
     * 加载所有预处理数据文件
     */
    public static final void loadAll() {
        int idx = 0;
        
        // The title count is a signed byte, so at most 127 titles fit. The reads below must follow
        // base.bin's field order exactly, because nothing in the file marks record boundaries.
        DataInputStream dis = new DataInputStream(GameData.class.getResourceAsStream("/base.bin"));
        try {
            titleIds = new byte[dis.readByte()];
            titleNames   = new String[titleIds.length];
            titleReputations  = new int[titleIds.length];
            for (idx = 0; idx < titleIds.length; idx++) {
                titleIds[idx] = dis.readByte();
                titleNames[idx]   = GraphicsUtil.readUtf(dis);
                titleReputations[idx]  = dis.readInt();
            }
            // The attribute block has no count prefix: exactly 12 records follow the title records.
            // getAttrWidth also hard-codes 12, so the two numbers must change together.
            attrEnabled = new byte[12];
            attrNames   = new String[attrEnabled.length];
            attrParams  = new byte[attrEnabled.length];
            attrWidths  = new byte[attrEnabled.length];
            attrTypes   = new byte[attrEnabled.length];
            attrFlags   = new byte[attrEnabled.length];
            for (idx = 0; idx < attrEnabled.length; idx++) {
                attrEnabled[idx] = dis.readByte();
                attrNames[idx]   = GraphicsUtil.readUtf(dis);
                attrParams[idx]  = dis.readByte();
                attrWidths[idx]  = dis.readByte();
                attrTypes[idx]   = dis.readByte();
                attrFlags[idx]   = dis.readByte();
            }
            // There are always 9 slot records, each a code byte followed by a flag byte.
            slotCodes = new byte[8 + 1];
            slotFlags = new byte[slotCodes.length];
            for (idx = 0; idx < slotCodes.length; idx++) {
                slotCodes[idx] = dis.readByte();
                slotFlags[idx] = dis.readByte();
            }
            dis.close();
        } catch (IOException e) {
            // An IOException is only printed. Arrays allocated before the failure keep their
            // default zero or null entries, and loading carries on.
            e.printStackTrace();
        }
        // Must follow the base.bin read because it needs slotFlags and slotCodes. Each category
        // index below opens its own file, and none of them depends on another.
        buildSlotTable();
        
        loadPropertyIndex();
        
        loadPositionIndex();
        
        loadCareerIndex();
        
        loadEnemyIndex();
        
        loadEquipIndex();
        
        loadGoodsIndex();
        
        loadRoleIndex();
        
        loadSkillIndex();
        
        loadStateIndex();
    }
    
    /** 获取属性值的读取宽度 */
    public static final byte getAttrWidth(String name, int base) {
        int attrIdx = 0;
        // The match is exact and case-sensitive. An unknown name leaves attrIdx at 12, and the
        // next check turns that into -1.
        while (attrIdx < 12 && !attrNames[attrIdx].equals(name))
            attrIdx++;
        // Disabled records, whose enabled byte is zero or negative, are treated like unknown
        // names.
        if (attrIdx < 0 || attrIdx >= attrEnabled.length || attrEnabled[attrIdx] <= 0) {
            return -1;
        }
        // Types 1 and 2 apply only when base equals the type, and then fall through to the type 0
        // rules. For example, type 2 with base 1 gives -1, while type 1 with base 1 returns the
        // width unless the flag is set. A nonzero flag gives -2 whatever the width.
        switch (attrTypes[attrIdx]) {
        case 1:
        case 2:
            if (base != attrTypes[attrIdx]) {
                return -1;
            }
        case 0:
            if (attrFlags[attrIdx] != 0) {
                return -2;
            } else {
                return attrWidths[attrIdx];
            }
        default:
            return -1;
        }
    }

    /** 构建槽位表 */
    private static final void buildSlotTable() {
        // First pass counts the slots whose flag is positive so that slotTypes can be sized
        // exactly.
        int enabledNum = 0;
        for (int i = 0; i < slotFlags.length; i++) {
            if (slotFlags[i] > 0) {
                enabledNum++;
            }
        }
        slotTypes = new byte[enabledNum];
        // Walking backwards while counting enabledNum down keeps the codes in their file order.
        // For example, flags {1,0,1} with codes {5,6,7} give enabledNum 2; then i=2 writes
        // slotTypes[1]=7 and i=0 writes slotTypes[0]=5.
        for (int i = slotFlags.length-1; i >= 0; i--) {
            if (slotFlags[i] > 0) {
                enabledNum--;
                slotTypes[enabledNum] = slotCodes[i];
            }
        }
    }

    /** 获取槽位索引 */
    public static final int indexOfSlot(byte type) {
        int i;
        // When a code appears more than once, the first position wins.
        for (i = 0; i < slotTypes.length; i++) {
            if (type == slotTypes[i]) {
                break;
            }
        }
        if (i < slotTypes.length) {
            return i;
        } else {
            return -1;
        }
    }

    /** 加载装备索引 */
    private static final void loadEquipIndex() {
        int idx = 0;
        short cnt = 0;
        DataInputStream dis = new DataInputStream(GameData.class.getResourceAsStream("/equip/index.bin"));
        try {
            // Record layout is a short count, then per entry a short id, a string read by
            // GraphicsUtil.readUtf and a short image number. The count is signed, so at most 32767
            // records can be described.
            cnt = dis.readShort();
            equipIds = new short[cnt];
            equipNames = new String[cnt];
            equipImages = new short[cnt];
            for (idx = 0; idx < cnt; idx++) {
                equipIds[idx] = dis.readShort();
                equipNames[idx] = GraphicsUtil.readUtf(dis);
                equipImages[idx] = dis.readShort();
            }
            dis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** 获取装备ID */
    public static final short getEquipIdByName(String name) {
        int i;
        for (i = 0; i < equipIds.length; i++) {
            // The argument's equals is called, so a null name throws. When names repeat, the first
            // record wins.
            if (name.equals(equipNames[i])) {
                break;
            }
        }
        if (i < equipIds.length) {
            return equipIds[i];
        } else {
            return -1;
        }
    }

    /** 获取装备名称 */
    public static final String getEquipName(short id) {
        String result = null;
        // Linear scan that returns null when no record has this id.
        for (int i = 0; i < equipIds.length; i++) {
            if (equipIds[i] == id) {
                result = equipNames[i];
                break;
            }
        }
        return result;
    }

    /** 获取装备图像 */
    public static final Image getEquipImage(short id) {
        String filename = "";
        // On a miss imgId stays -1 and the path becomes "/equip/-1". The path is the folder plus
        // the image number in decimal, with no extension.
        short imgId = -1;
        for (int i = 0; i < equipIds.length; i++) {
            if (equipIds[i] == id) {
                imgId = equipImages[i];
                break;
            }
        }
        StringBuffer sb = new StringBuffer();
        sb.append("/equip/");
        sb.append(imgId);
        filename = sb.toString();
        return GraphicsUtil.loadImage(filename);
    }

    /** 加载职业索引 */
    private static final void loadCareerIndex() {
        int idx = 0;
        short cnt = 0;
        DataInputStream dis = new DataInputStream(GameData.class.getResourceAsStream("/career/index.bin"));
        try {
            // Same count-then-records layout as the equipment index, but without the image number.
            cnt = dis.readShort();
            careerIds = new short[cnt];
            careerNames = new String[cnt];
            for (idx = 0; idx < cnt; idx++) {
                careerIds[idx] = dis.readShort();
                careerNames[idx] = GraphicsUtil.readUtf(dis);
            }
            dis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** 加载敌人索引 */
    private static final void loadEnemyIndex() {
        int idx = 0;
        short cnt = 0;
        DataInputStream dis = new DataInputStream(GameData.class.getResourceAsStream("/enemy/index.bin"));
        try {
            // Same layout as the career index: a short id and a name per record.
            cnt = dis.readShort();
            enemyIds = new short[cnt];
            enemyNames = new String[cnt];
            for (idx = 0; idx < cnt; idx++) {
                enemyIds[idx] = dis.readShort();
                enemyNames[idx] = GraphicsUtil.readUtf(dis);
            }
            dis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** 获取敌人名称 */
    public static final String getEnemyName(short id) {
        String result = null;
        for (int i = 0; i < enemyIds.length; i++) {
            if (enemyIds[i] == id) {
                result = enemyNames[i];
                break;
            }
        }
        return result;
    }

    /** 加载物品索引 */
    private static final void loadGoodsIndex() {
        int idx = 0;
        short cnt = 0;
        DataInputStream dis = new DataInputStream(GameData.class.getResourceAsStream("/goods/index.bin"));
        try {
            // Same layout as the equipment index, including the trailing image number.
            cnt = dis.readShort();
            goodsIds = new short[cnt];
            goodsNames = new String[cnt];
            goodsImages = new short[cnt];
            for (idx = 0; idx < cnt; idx++) {
                goodsIds[idx] = dis.readShort();
                goodsNames[idx] = GraphicsUtil.readUtf(dis);
                goodsImages[idx] = dis.readShort();
            }
            dis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** 获取物品ID */
    public static final short getGoodsIdByName(String name) {
        int i;
        for (i = 0; i < goodsIds.length; i++) {
            if (name.equals(goodsNames[i])) {
                break;
            }
        }
        if (i < goodsIds.length) {
            return goodsIds[i];
        } else {
            return -1;
        }
    }

    /** 获取物品名称 */
    public static final String getGoodsName(short id) {
        String result = null;
        for (int i = 0; i < goodsIds.length; i++) {
            if (goodsIds[i] == id) {
                result = goodsNames[i];
                break;
            }
        }
        return result;
    }

    /** 获取物品图像 */
    public static final Image getGoodsImage(short id) {
        String filename = "";
        // Works like getEquipImage; an unknown id gives the path "/goods/-1".
        short imgId = -1;
        for (int i = 0; i < goodsIds.length; i++) {
            if (goodsIds[i] == id) {
                imgId = goodsImages[i];
                break;
            }
        }
        StringBuffer sb = new StringBuffer();
        sb.append("/goods/");
        sb.append(imgId);
        filename = sb.toString();
        return GraphicsUtil.loadImage(filename);
    }

    /** 加载位置索引 */
    private static final void loadPositionIndex() {
        int idx = 0;
        short cnt = 0;
        DataInputStream dis = new DataInputStream(GameData.class.getResourceAsStream("/position/index.bin"));
        try {
            // Same id-and-name layout as the career index.
            cnt = dis.readShort();
            positionIds = new short[cnt];
            positionNames = new String[cnt];
            for (idx = 0; idx < cnt; idx++) {
                positionIds[idx] = dis.readShort();
                positionNames[idx] = GraphicsUtil.readUtf(dis);
            }
            dis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** 获取位置ID */
    public static final short getPositionIdByName(String name) {
        int i;
        for (i = 0; i < positionIds.length; i++) {
            if (name.equals(positionNames[i])) {
                break;
            }
        }
        if (i < positionIds.length) {
            return positionIds[i];
        } else {
            return -1;
        }
    }

    /** 获取位置名称 */
    public static final String getPositionName(short id) {
        String result = null;
        for (int i = 0; i < positionIds.length; i++) {
            if (positionIds[i] == id) {
                result = positionNames[i];
                break;
            }
        }
        return result;
    }

    /** 加载技能索引 */
    private static final void loadSkillIndex() {
        int idx = 0;
        short cnt = 0;
        DataInputStream dis = new DataInputStream(GameData.class.getResourceAsStream("/skill/index.bin"));
        try {
            // Same layout as the equipment index, including an image number per record.
            cnt = dis.readShort();
            skillIds = new short[cnt];
            skillNames = new String[cnt];
            skillImages = new short[cnt];
            for (idx = 0; idx < cnt; idx++) {
                skillIds[idx] = dis.readShort();
                skillNames[idx] = GraphicsUtil.readUtf(dis);
                skillImages[idx] = dis.readShort();
            }
            dis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** 获取技能ID */
    public static final short getSkillIdByName(String name) {
        int i;
        for (i = 0; i < skillIds.length; i++) {
            if (name.equals(skillNames[i])) {
                break;
            }
        }
        if (i < skillIds.length) {
            return skillIds[i];
        } else {
            return -1;
        }
    }

    /** 获取技能名称 */
    public static final String getSkillName(short id) {
        String result = null;
        // Role.unlockSkillsForLevel turns career skill ids into names here, and a null result
        // reaches Role.addSkill unchanged.
        for (int i = 0; i < skillIds.length; i++) {
            if (skillIds[i] == id) {
                result = skillNames[i];
                break;
            }
        }
        return result;
    }

    /** 加载属性索引 */
    private static final void loadPropertyIndex() {
        int idx = 0;
        short cnt = 0;
        DataInputStream dis = new DataInputStream(GameData.class.getResourceAsStream("/property/index.bin"));
        try {
            // Same id-and-name layout as the career index.
            cnt = dis.readShort();
            propertyIds = new short[cnt];
            propertyNames = new String[cnt];
            for (idx = 0; idx < cnt; idx++) {
                propertyIds[idx] = dis.readShort();
                propertyNames[idx] = GraphicsUtil.readUtf(dis);
            }
            dis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /** 加载角色索引 */
    private static final void loadRoleIndex() {
        int idx = 0;
        short cnt = 0;
        DataInputStream dis = new DataInputStream(GameData.class.getResourceAsStream("/role/index.bin"));
        try {
            // Same id-and-name layout as the career index.
            cnt = dis.readShort();
            roleIds = new short[cnt];
            roleNames = new String[cnt];
            for (idx = 0; idx < cnt; idx++) {
                roleIds[idx] = dis.readShort();
                roleNames[idx] = GraphicsUtil.readUtf(dis);
            }
            dis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** 获取角色ID */
    public static final short getRoleIdByName(String name) {
        int i;
        for (i = 0; i < roleIds.length; i++) {
            if (name.equals(roleNames[i])) {
                break;
            }
        }
        if (i < roleIds.length) {
            return roleIds[i];
        } else {
            return -1;
        }
    }

    /** 获取角色名称 */
    public static final String getRoleName(short id) {
        // Role's constructor gets its name through this method, so loadRoleIndex must have run
        // before any Role is created.
        String result = null;
        for (int i = 0; i < roleIds.length; i++) {
            if (roleIds[i] == id) {
                result = roleNames[i];
                break;
            }
        }
        return result;
    }

    /** 加载状态索引 */
    private static final void loadStateIndex() {
        int idx = 0;
        short cnt = 0;
        DataInputStream dis = new DataInputStream(GameData.class.getResourceAsStream("/state/index.bin"));
        try {
            // Same id-and-name layout as the career index; this is the last file read by loadAll.
            cnt = dis.readShort();
            stateIds = new short[cnt];
            stateNames = new String[cnt];
            for (idx = 0; idx < cnt; idx++) {
                stateIds[idx] = dis.readShort();
                stateNames[idx] = GraphicsUtil.readUtf(dis);
            }
            dis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
