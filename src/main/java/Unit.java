/*
 * Models one battle participant: stats, skills, screen positions and a state number, which update
 * turns each frame into an animation id, chosen by hero role when typeId is negative and by typeId
 * for enemies. Most states then start that id on the unit's own animation, while the hit or status
 * effect plays on FightScreen's shared injureAnim and some paths write FightScreen's shared
 * injureId. A countdown in bubbleTicks lifts the enemy damage number and, for heroes, moves
 * FightScreen to the next hero when it ends in FightScreen state 12. draw renders the unit, then
 * its effect, then that number.
 */
import javax.microedition.lcdui.Graphics;

public final class Unit {
    /**
     * Drives update: heroes have branches for states 0 and 2 to 6, enemies for 0, 2, 3 and 4, and
     * any other value changes no id and plays nothing. Enemies blink in state 3 when drawn.
     */
    int state;
    /**
     * Chosen by update from state and role or typeId and drawn by draw; enemy state 3 resets it to
     * 0 when its countdown ends.
     */
    int animId;
    /**
     * Effect id for FightScreen's shared injureAnim; update plays it and draw places it, both by
     * buffType, and enemy state 3 clears it.
     */
    int effectId;
    String name;
    /**
     * draw shows the effect and damage number only while this is above 0; the unit itself is drawn
     * at any hp.
     */
    int hp;
    /**
     * The unit's own animation player, separate from FightScreen's shared injureAnim; clearRefs
     * sets it to null.
     */
    Animation animation;
    int maxHp;
    int mp;
    int maxMp;
    int rage;
    int maxRage;
    int attack;
    int defense;
    int baseAttack;
    int baseDefense;
    int critRate;
    int evadeRate;
    int buffTurns;
    /**
     * Shown by draw only for units whose typeId is not -1, and only while dotVisible is set and
     * this is non-zero.
     */
    int dotDamage;
    /**
     * Zeroed along with pendingMp and pendingRage when a hero's bubble runs out while FightScreen
     * is in state 12.
     */
    int pendingDamage;
    int pendingMp;
    int pendingRage;
    short[] skillIds;
    byte[] skillChances;
    /**
     * Counts an enemy's updates in state 3 and wraps from 13 to 0; draw reads it to blink. Hero
     * updates never change it.
     */
    private int animTick;
    /**
     * With homeY, the anchor draw uses for buffType 4 and 5 effects instead of posX and posY.
     */
    int homeX;
    int homeY;
    /**
     * With posY, where the unit, its buffType 1 to 3 effects and the damage number are drawn.
     */
    int posX;
    int posY;
    /**
     * update treats any negative value as a hero, while draw tests for exactly -1 to skip blinking
     * and the damage number.
     */
    int typeId;
    /**
     * Decremented once per update while positive; draw adds it to the number's y, and the update
     * that brings it to 0 ends the bubble.
     */
    int bubbleTicks;
    /**
     * Must be set for draw to show dotDamage; update clears it when an enemy's bubble reaches 0.
     */
    public boolean dotVisible;
    /**
     * Values 1 to 3 start the effect only from the enemy branch of update and 4 and 5 only from
     * the hero branch, though draw places it by value for either kind; any other value shows no
     * effect.
     */
    int buffType;
    boolean actionDone = false;
    Unit target;


    /**
     * For a hero (typeId below 0), the animation comes from role and state. For an enemy, it
     * comes from typeId and state. State 2 only selects animId and does not restart playback.
     */
    public final void update() {
        // The role is looked up from the name on every update; a role outside a state's cases
        // matches nothing and keeps the previous animId, which most states still play again.
        if (this.typeId < 0) {
            switch (this.state) {
                // Each role owns one id range across its states: role 1 uses 115 to 120 and role 2
                // uses 121 to 126, while role 5 has only 111 and 112 and role 6 only 113 and 114.
                case 0:
                    switch (GameData.getRoleIdByName(this.name)) {
                        case 1:
                            this.animId = 115;
                            break;
                        case 2:
                            this.animId = 121;
                            break;
                        case 3:
                            this.animId = 133;
                            // Role 3 also sets the shared hit effect id: 0 in state 0 and 229 in
                            // state 2.
                            FightScreen.instance.injureId = 0;
                            break;
                        case 4:
                            this.animId = 127;
                            break;
                        case 5:
                            this.animId = 111;
                            break;
                        case 6:
                            this.animId = 113;
                            break;
                    }
                    // State 0 calls play with -1 on every update, the looping mode the effect
                    // calls below use; state 4 is the only hero state that uses 1 instead.
                    this.animation.play(this.animId, -1);
                    break;
                case 2:
                    switch (GameData.getRoleIdByName(this.name)) {
                        case 1:
                            this.animId = 116;
                            break;
                        case 2:
                            this.animId = 122;
                            break;
                        case 3:
                            this.animId = 134;
                            FightScreen.instance.injureId = 229;
                            break;
                        case 4:
                            this.animId = 128;
                            break;
                        case 5:
                            this.animId = 112;
                            break;
                        case 6:
                            this.animId = 114;
                            break;
                    }
                    break;
                // Only roles 1 to 4 have a state 3 id; roles 5 and 6 replay their previous animId.
                case 3:
                    switch (GameData.getRoleIdByName(this.name)) {
                        case 1:
                            this.animId = 119;
                            break;
                        case 2:
                            this.animId = 125;
                            break;
                        case 3:
                            this.animId = 137;
                            break;
                        case 4:
                            this.animId = 131;
                            break;
                    }
                    this.animation.play(this.animId, -1);
                    break;
                case 4:
                    switch (GameData.getRoleIdByName(this.name)) {
                        case 1:
                            this.animId = 117;
                            break;
                        case 2:
                            this.animId = 123;
                            break;
                        case 3:
                            this.animId = 135;
                            break;
                        case 4:
                            this.animId = 129;
                            break;
                        case 5:
                            this.animId = 111;
                            break;
                        case 6:
                            // Roles 5 and 6 reuse their state 0 ids here, but played once instead
                            // of looping.
                            this.animId = 113;
                    }
                    this.animation.play(this.animId, 1);
                    break;
                // Only roles 1 to 4 have a state 5 id.
                case 5:
                    switch (GameData.getRoleIdByName(this.name)) {
                        case 1:
                            this.animId = 118;
                            break;
                        case 2:
                            this.animId = 124;
                            break;
                        case 3:
                            this.animId = 136;
                            break;
                        case 4:
                            this.animId = 130;
                            break;
                    }
                    this.animation.play(this.animId, -1);
                    break;
                // Only roles 1, 2 and 4 have a state 6 id; role 3 replays its previous animId.
                case 6:
                    switch (GameData.getRoleIdByName(this.name)) {
                        case 1:
                            this.animId = 120;
                            break;
                        case 2:
                            this.animId = 126;
                            break;
                        case 4:
                            this.animId = 132;
                            break;
                    }
                    this.animation.play(this.animId, -1);
                    break;
            }
            // Example: bubbleTicks 3 becomes 2, 1 and then 0 on the third update, and only that
            // update checks FightScreen's state.
            if (this.bubbleTicks > 0) {
                this.bubbleTicks--;
                if (this.bubbleTicks <= 0) {
                    this.bubbleTicks = 0;
                    // In any FightScreen state other than 12, the bubble just ends and the pending
                    // values stay as they were.
                    if (FightScreen.instance.state == 12) {
                        this.pendingDamage = 0;
                        this.pendingMp = 0;
                        this.pendingRage = 0;
                        // This runs at most once per countdown, since bubbleTicks is then 0 and
                        // the block needs it above 0.
                        FightScreen.instance.nextHero();
                    }
                }
            }
            // buffType 4 and 5 play the hit effect once. buffType 1-3 below play it looping.
            if (this.buffType == 4 || this.buffType == 5) {
                // Called again on every update while buffType stays 4 or 5.
                FightScreen.instance.injureAnim.play(this.effectId, 1);
            }
        } else {
            // Enemy ids come in groups: typeIds in one case share an animation, such as 1, 3, 21
            // and 51, which use 154 in both state 0 and state 2. An unlisted typeId keeps the
            // previous animId.
            switch (this.state) {
                case 0:
                    switch (this.typeId) {
                        case 1:
                        case 3:
                        case 21:
                        case 51:
                            this.animId = 154;
                            break;
                        case 2:
                        case 4:
                        case 8:
                        case 22:
                        case 26:
                            this.animId = 156;
                            break;
                        case 5:
                        case 23:
                        case 27:
                        case 52:
                            // This group uses 225, 227 and 226 for states 0, 2 and 4, ids above
                            // the 154 to 220 range every other enemy uses.
                            this.animId = 225;
                            break;
                        case 6:
                        case 13:
                        case 28:
                            this.animId = 163;
                            break;
                        case 7:
                        case 9:
                        case 25:
                            this.animId = 155;
                            break;
                        case 10:
                        case 15:
                            this.animId = 157;
                            break;
                        case 11:
                        case 18:
                            this.animId = 158;
                            break;
                        case 12:
                        case 19:
                            this.animId = 159;
                            break;
                        case 14:
                        case 29:
                            this.animId = 161;
                            break;
                        case 16:
                            this.animId = 165;
                            break;
                        case 17:
                            this.animId = 166;
                            break;
                        case 20:
                            this.animId = 172;
                            break;
                        case 24:
                            this.animId = 175;
                            break;
                        case 30:
                            this.animId = 179;
                            break;
                        case 31:
                            this.animId = 178;
                            break;
                        case 32:
                            this.animId = 182;
                            break;
                        case 33:
                            this.animId = 183;
                            break;
                        case 34:
                            this.animId = 184;
                            break;
                        case 35:
                            this.animId = 187;
                            break;
                        case 36:
                        case 45:
                            this.animId = 196;
                            break;
                        case 37:
                        case 46:
                            this.animId = 197;
                            break;
                        case 38:
                        case 48:
                            this.animId = 198;
                            break;
                        case 39:
                        case 47:
                            this.animId = 201;
                            break;
                        case 40:
                        case 55:
                            this.animId = 204;
                            break;
                        case 41:
                        case 56:
                            this.animId = 205;
                            break;
                        case 42:
                        case 57:
                            this.animId = 208;
                            break;
                        case 43:
                        case 58:
                            this.animId = 209;
                            break;
                        case 44:
                            this.animId = 212;
                            break;
                        case 49:
                            this.animId = 215;
                            break;
                        case 50:
                            this.animId = 218;
                            break;
                        case 53:
                            this.animId = 190;
                            break;
                        case 54:
                            this.animId = 193;
                            break;
                    }
                    // Every enemy in state 0 writes 0 to the shared injureId on each update, the
                    // same value hero role 3 writes in state 0.
                    FightScreen.instance.injureId = 0;
                    this.animation.play(this.animId, -1);
                    break;
                case 2:
                    switch (this.typeId) {
                        case 1:
                        case 3:
                        case 21:
                        case 51:
                            this.animId = 154;
                            break;
                        case 2:
                        case 4:
                        case 8:
                        case 22:
                        case 26:
                            this.animId = 156;
                            break;
                        case 5:
                        case 23:
                        case 27:
                        case 52:
                            this.animId = 227;
                            break;
                        case 6:
                        case 13:
                        case 28:
                            this.animId = 169;
                            break;
                        case 7:
                        case 9:
                        case 25:
                            this.animId = 155;
                            break;
                        case 10:
                        case 15:
                            this.animId = 157;
                            break;
                        case 11:
                        case 18:
                            this.animId = 158;
                            break;
                        case 12:
                        case 19:
                            this.animId = 171;
                            break;
                        case 14:
                        case 29:
                            this.animId = 170;
                            break;
                        case 16:
                            this.animId = 165;
                            break;
                        case 17:
                            this.animId = 168;
                            break;
                        case 20:
                            this.animId = 174;
                            break;
                        case 24:
                            this.animId = 177;
                            break;
                        case 30:
                            this.animId = 181;
                            break;
                        case 31:
                            this.animId = 178;
                            break;
                        case 32:
                            this.animId = 182;
                            break;
                        case 33:
                            this.animId = 183;
                            break;
                        case 34:
                            this.animId = 186;
                            break;
                        case 35:
                            this.animId = 189;
                            break;
                        case 36:
                        case 45:
                            this.animId = 196;
                            break;

                        case 37:
                        case 46:
                            this.animId = 197;
                            break;

                        case 38:
                        case 48:
                            this.animId = 200;
                            break;
                        case 39:
                        case 47:
                            this.animId = 203;
                            break;
                        case 40:
                        case 55:
                            this.animId = 204;
                            break;
                        case 41:
                        case 56:
                            this.animId = 207;
                            break;
                        case 42:
                        case 57:
                            this.animId = 208;
                            break;
                        case 43:
                        case 58:
                            this.animId = 211;
                            break;
                        case 44:
                            this.animId = 214;
                            break;
                        case 49:
                            this.animId = 217;
                            break;
                        case 50:
                            this.animId = 220;
                            break;
                        case 53:
                            this.animId = 192;
                            break;
                        case 54:
                            this.animId = 195;
                            break;
                    }
                    // Enemy state 2 leaves injureId alone, unlike enemy state 0.
                    break;
                case 3:
                    // State 3 runs 13 updates, then clears animId and effectId to 0.
                    this.animTick++;
                    if (this.animTick > 12) {
                        this.animTick = 0;
                        this.animId = 0;
                        // effectId is cleared with animId, so the effect drawn for this unit
                        // switches to id 0 as well.
                        this.effectId = 0;
                    }
                    break;
                case 4:
                    // Only the listed typeIds have a state 4 id; the rest replay their previous
                    // animId once, including 56 and 58, which share an id with 41 and 43 in states
                    // 0 and 2 but not here.
                    switch (this.typeId) {
                        case 5:
                        case 23:
                        case 27:
                        case 52:
                            this.animId = 226;
                            break;
                        case 6:
                        case 13:
                        case 28:
                            this.animId = 164;
                            break;
                        case 12:
                        case 19:
                            this.animId = 160;
                            break;
                        case 14:
                        case 29:
                            this.animId = 162;
                            break;
                        case 17:
                            this.animId = 167;
                            break;
                        case 20:
                            this.animId = 173;
                            break;
                        case 24:
                            this.animId = 176;
                            break;
                        case 30:
                            this.animId = 180;
                            break;
                        case 34:
                            this.animId = 185;
                            break;
                        case 35:
                            this.animId = 188;
                            break;
                        case 38:
                        case 48:
                            this.animId = 199;
                            break;
                        case 39:
                        case 47:
                            this.animId = 202;
                            break;
                        case 41:
                            this.animId = 206;
                            break;
                        case 43:
                            this.animId = 210;
                            break;
                        case 44:
                            this.animId = 213;
                            break;
                        case 49:
                            this.animId = 216;
                            break;
                        case 50:
                            this.animId = 219;
                            break;
                        case 53:
                            this.animId = 191;
                            break;
                        case 54:
                            this.animId = 194;
                            break;
                    }
                    // Enemies in state 4 play once (1), as heroes do.
                    this.animation.play(this.animId, 1);
                    break;
            }
            // When the bubble expires on an enemy, only the dotVisible flag is cleared.
            if (this.bubbleTicks > 0) {
                this.bubbleTicks--;
                if (this.bubbleTicks <= 0) {
                    this.bubbleTicks = 0;
                    if (this.dotVisible) {
                        // Heroes keep dotVisible when their bubble ends; only this enemy branch
                        // clears it.
                        this.dotVisible = false;
                    }
                }
            }
            // Started again with -1 on every update while buffType is 1 to 3.
            if (this.buffType == 1 || this.buffType == 2 || this.buffType == 3) {
                FightScreen.instance.injureAnim.play(this.effectId, -1);
            }
        }
    }

    /**
     * The effect and number are drawn after the unit, so they appear on top of it.
     */
    public final void draw(Graphics graphics) {
        // In state 3 the animation is drawn only when animTick % 4 is 1 or 2, which makes it blink.
        if (this.typeId == -1 || this.state != 3 || this.animTick % 4 >= 1 && this.animTick % 4 <= 2) {
            // Worked case: as animTick counts 1 to 12 in state 3, the enemy shows on ticks 1, 2,
            // 5, 6, 9 and 10 and hides on 3, 4, 7, 8, 11 and 12.
            this.animation.draw(this.animId, graphics, this.posX, this.posY);
        }
        if (this.hp > 0) {
            switch (this.buffType) {
                case 1:
                case 2:
                    // The effect's vertical offset depends on buffType. Kinds 4 and 5 use homeX
                    // and homeY instead of the screen position.
                    FightScreen.instance.injureAnim.draw(this.effectId, graphics, this.posX, this.posY - 50);
                    break;
                case 3:
                    FightScreen.instance.injureAnim.draw(this.effectId, graphics, this.posX, this.posY);
                    break;
                case 4:
                case 5:
                    // homeY - 65 puts these effects 65 pixels above the home anchor, the same
                    // offset the damage number uses before adding bubbleTicks.
                    FightScreen.instance.injureAnim.draw(this.effectId, graphics, this.homeX, this.homeY - 65);
                    break;
            }
            if (this.typeId != -1 && this.dotVisible && this.dotDamage != 0) {
                // The bubble rises as bubbleTicks counts down, because its y includes
                // bubbleTicks.
                GameCanvas.instance.drawNumber(graphics, this.dotDamage, this.posX, this.posY + this.bubbleTicks - 65, 2);
            }
        }
    }

    /**
     * Drops the name, animation, skill arrays and target while keeping numeric stats. draw and
     * most update states call into animation, so this belongs after the unit is no longer updated
     * or drawn.
     */
    public final void clearRefs() {
        this.name = null;
        this.animation = null;
        this.skillIds = null;
        this.skillChances = null;
        this.target = null;
    }
}
