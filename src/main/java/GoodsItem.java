/*
 * Loads one goods entry from a binary resource and applies its first effect either to battle units
 * or to party roles on the map. The constructor fills the remaining fields from /goods/<id>.bin.
 * useInBattle and useOnMap each check condition against the current screen, dispatch on targetType
 * to applyToUnit or applyToRole, and call removeItem when actionType is 0. They return false
 * before any change when the condition or target type refuses, and true otherwise.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class GoodsItem
{
    public short goodsId;
    public String name;
    public String description;
    /**
     * A value of 0 refuses in both use methods, and 2 and 3 also refuse on the map; any other
     * value neither method handles succeeds but applies nothing.
     */
    private byte targetType;
    /**
     * Read by both use methods; 0 refuses everywhere, and values that neither method lists allow
     * use.
     */
    private byte condition;
    /**
     * Only 0 is acted on: a successful use then calls removeItem(2, goodsId, 1).
     */
    private byte actionType;
    public int price;
    /**
     * The four effect arrays are parallel and sized by the same count byte, so index i across them
     * describes one effect, though only index 0 is ever applied.
     */
    public byte effectKinds[];
    public byte effectTargets[];
    public byte effectPercent[];
    public short effectValues[];
    private short extraValues[];

    public GoodsItem(short goodsId)
    {
        this.goodsId = goodsId;
        name = GameData.getGoodsName(this.goodsId);
        DataInputStream in = new DataInputStream(GoodsItem.class.getResourceAsStream((new StringBuffer()).append("/goods/").append(this.goodsId).append(".bin").toString()));
        try
        {
            // Reads must follow the file layout exactly: text description, three type bytes, one
            // discarded byte, the price, a discarded int, then the count-prefixed effect and extra
            // lists.
            description = GraphicsUtil.readUtf(in);
            targetType = in.readByte();
            condition = in.readByte();
            actionType = in.readByte();
            in.readByte();
            price = in.readInt();
            in.readInt();
            // Counts are signed bytes, so each list holds at most 127 entries.
            byte effectCount = in.readByte();
            effectKinds = new byte[effectCount];
            effectTargets = new byte[effectCount];
            effectPercent = new byte[effectCount];
            effectValues = new short[effectCount];
            for (int i = 0; i < effectCount; i++)
            {
                effectKinds[i] = in.readByte();
                effectTargets[i] = in.readByte();
                effectPercent[i] = in.readByte();
                effectValues[i] = in.readShort();
            }

            byte extraCount = in.readByte();
            extraValues = new short[extraCount];
            for (int i = 0; i < extraCount; i++)
                extraValues[i] = in.readShort();

            in.close();
        }
        catch (IOException e)
        {
            // After a failed read, later fields keep their Java defaults because the catch only
            // prints the trace.
            e.printStackTrace();
        }
    }

    /**
     * Use in battle on party units. condition limits where the item works, with 2 meaning
     * sceneCode 17. targetType selects the target: 4 is the active member and 5 is all members.
     * Condition values not listed fall through as allowed.
     */
    public final boolean useInBattle()
    {
        switch (condition)
        {
        default:
            break;

        case 0: // '\0'
            return false;

        case 2: // '\002'
            if (GameCanvas.instance.currentScreen != 17)
                return false;
            break;

        case 3: // '\003'
            return false;
        }
        // A target type outside 0, 4 and 5 applies nothing but still reaches the actionType step
        // and returns true.
        switch (targetType)
        {
        default:
            break;

        case 0: // '\0'
            return false;

        case 4: // '\004'
            applyToUnit(GameCanvas.instance.assets.heroes[GameCanvas.instance.assets.targetIndex]);
            break;

        case 5: // '\005'
            for (int i = 0; i < GameCanvas.instance.assets.heroes.length; i++)
                applyToUnit(GameCanvas.instance.assets.heroes[i]);

            break;
        }
        switch (actionType)
        {
        case 0: // '\0'
            GameCanvas.gameData.removeItem(2, goodsId, 1);
            break;
        }
        return true;
    }

    /**
     * Only the first effect is used. When effectPercent is nonzero, the value is a percentage of
     * the cap. For example, with maxHp 200 and a value of 25, 50 is added. The result is clamped
     * to the cap. Kinds other than 4, 6 and 7 only reset bubbleTicks.
     */
    private void applyToUnit(Unit unit)
    {
        // Integer division truncates percentage gains: maxHp 150 with value 33 gives 4950 / 100 =
        // 49.
        switch (effectKinds[0])
        {
        case 4: // '\004'
            if (effectPercent[0] == 0)
            {
                unit.hp += effectValues[0];
                // The pending fields get the full amount before clamping, so a unit at hp 190 of
                // 200 healed by 50 ends at 200 with pendingDamage 50.
                unit.pendingDamage = effectValues[0];
            }
            else
            {
            	unit.hp += (unit.maxHp * effectValues[0] / 100);
            	unit.pendingDamage= (unit.maxHp * effectValues[0] / 100);
            }
            if (unit.hp >= unit.maxHp)
                unit.hp = (unit.maxHp);
            break;

        case 6: // '\006'
            if (effectPercent[0] == 0)
            {
                unit.mp += effectValues[0];
                unit.pendingMp = effectValues[0];
            }
            else
            {
            	unit.mp += unit.maxMp * effectValues[0] / 100;
            	unit.pendingMp = unit.maxMp * effectValues[0] / 100;
            }
            if (unit.mp >= unit.maxMp)
                unit.mp = unit.maxMp;
            break;

        case 7: // '\007'
            if (effectPercent[0] == 0)
            {
                unit.rage += effectValues[0];
                unit.pendingRage = effectValues[0];
            }
            else
            {
            	unit.rage += unit.maxRage * effectValues[0] / 100;
            	unit.pendingRage = unit.maxRage * effectValues[0] / 100;
            }
            if (unit.rage >= unit.maxRage)
                unit.rage = unit.maxRage;
            break;
        }
        unit.bubbleTicks =(20);
    }

    public final boolean useOnMap()
    {
        // Map rules mirror the battle ones in reverse: condition 2 is refused here, while 3 is
        // allowed only when currentScreen is 3.
        switch (condition)
        {
        default:
            break;

        case 0: // '\0'
            return false;

        case 2: // '\002'
            return false;

        case 3: // '\003'
            if (GameCanvas.instance.currentScreen != 3)
                return false;
            break;
        }
        switch (targetType)
        {
        default:
            break;

        case 0: // '\0'
            return false;

        case 1: // '\001'
        case 4: // '\004'
            applyToRole((Role)GameCanvas.gameData.characters.elementAt(GameCanvas.instance.charIndex));
            break;

        case 2: // '\002'
        case 3: // '\003'
            return false;

        case 5: // '\005'
            for (int i = 0; i < GameCanvas.gameData.characters.size(); i++)
                applyToRole((Role)GameCanvas.gameData.characters.elementAt(i));

            break;
        }
        switch (actionType)
        {
        case 0: // '\0'
            GameCanvas.gameData.removeItem(2, goodsId, 1);
            break;
        }
        return true;
    }

    private void applyToRole(Role role)
    {
        // Stats come in value and cap pairs: index 3 is capped by 4, 5 by 6, and 12 by 13, with
        // the same flat-or-percent rule as applyToUnit.
        switch (effectKinds[0])
        {
        case 4: // '\004'
            if (effectPercent[0] == 0)
                role.currentStats[3] += effectValues[0];
            else
                role.currentStats[3] += role.currentStats[4] * effectValues[0] / 100;
            if (role.currentStats[3] >= role.currentStats[4])
                role.currentStats[3] = role.currentStats[4];
            break;

        case 5: // '\005'
            // Kind 5 ignores the role argument and always adds to the first character's
            // currentStats[11], so with target type 5 it runs once per character: a value of 100
            // with three characters adds 300.
            Role character = (Role)GameCanvas.gameData.characters.elementAt(0);
            // Kind 5 has no percent form: a nonzero effectPercent adds nothing, though the 99999
            // cap is still applied.
            if (effectPercent[0] == 0)
                character.currentStats[11] += effectValues[0];
            if (character.currentStats[11] >= 99999)
                character.currentStats[11] = 99999;
            break;

        case 6: // '\006'
            if (effectPercent[0] == 0)
                role.currentStats[5] += effectValues[0];
            else
                role.currentStats[5] += role.currentStats[6] * effectValues[0] / 100;
            if (role.currentStats[5] >= role.currentStats[6])
                role.currentStats[5] = role.currentStats[6];
            break;

        case 7: // '\007'
            if (effectPercent[0] == 0)
                role.currentStats[12] += effectValues[0];
            else
                role.currentStats[12] += role.currentStats[13] * effectValues[0] / 100;
            if (role.currentStats[12] >= role.currentStats[13])
                role.currentStats[12] = role.currentStats[13];
            break;
        }
    }
}
