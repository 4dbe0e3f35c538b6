import javax.microedition.lcdui.Graphics;

public final class Unit {
    int mode;
    int animId;
    int cellId;
    String typeName;
    int bubbleTimer;
    Animation sprite;
    int phase;
    int attackPower;
    int defense;
    int speed;
    int jumpTimer;
    int targetX;
    int targetY;
    int moveDelay;
    int attackDelay;
    int skillId;
    int rangeLevel;
    int lastStep;
    int effectId;
    int chainCount;
    int comboTimer;
    int hitCount;
    short[] frameCells;
    byte[] frameFlags;
    private int animTick;
    int offsetX;
    int offsetY;
    int screenX;
    int screenY;
    int actionId;
    int bubbleFrames;
    public boolean shielded;
    int stateKind;
    boolean dead = false;
    Unit owner;


    /**
     * With no action (actionId below 0), the animation comes from role and mode. With an action,
     * it comes from actionId and mode. Mode 2 only selects animId and does not restart playback.
     */
    public final void update() {
        if (this.actionId < 0) {
            switch (this.mode) {
                case 0:
                    switch (GameData.getRoleIdByName(this.typeName)) {
                        case 1:
                            this.animId = 115;
                            break;
                        case 2:
                            this.animId = 121;
                            break;
                        case 3:
                            this.animId = 133;
                            // Role 3 also sets the shared hit effect id: 0 in mode 0 and 229 in
                            // mode 2.
                            BattleCanvas.instance.hitEffectId = 0;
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
                    this.sprite.play(this.animId, -1);
                    break;
                case 2:
                    switch (GameData.getRoleIdByName(this.typeName)) {
                        case 1:
                            this.animId = 116;
                            break;
                        case 2:
                            this.animId = 122;
                            break;
                        case 3:
                            this.animId = 134;
                            BattleCanvas.instance.hitEffectId = 229;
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
                case 3:
                    switch (GameData.getRoleIdByName(this.typeName)) {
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
                    this.sprite.play(this.animId, -1);
                    break;
                case 4:
                    switch (GameData.getRoleIdByName(this.typeName)) {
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
                            this.animId = 113;
                    }
                    this.sprite.play(this.animId, 1);
                    break;
                case 5:
                    switch (GameData.getRoleIdByName(this.typeName)) {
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
                    this.sprite.play(this.animId, -1);
                    break;
                case 6:
                    switch (GameData.getRoleIdByName(this.typeName)) {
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
                    this.sprite.play(this.animId, -1);
                    break;
            }
            // The bubble counts down once per update. When it reaches zero in battle state 12, the
            // combo counters reset and the next turn starts.
            if (this.bubbleFrames > 0) {
                this.bubbleFrames--;
                if (this.bubbleFrames <= 0) {
                    this.bubbleFrames = 0;
                    if (BattleCanvas.instance.state == 12) {
                        this.chainCount = 0;
                        this.comboTimer = 0;
                        this.hitCount = 0;
                        BattleCanvas.instance.nextTurn();
                    }
                }
            }
            // stateKind 4 and 5 play the hit effect once. stateKind 1-3 below play it looping.
            if (this.stateKind == 4 || this.stateKind == 5) {
                BattleCanvas.instance.hitEffect.play(this.cellId, 1);
            }
        } else {
            switch (this.mode) {
                case 0:
                    switch (this.actionId) {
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
                    BattleCanvas.instance.hitEffectId = 0;
                    this.sprite.play(this.animId, -1);
                    break;
                case 2:
                    switch (this.actionId) {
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
                    break;
                case 3:
                    // Mode 3 runs 13 updates, then clears animId and cellId to 0.
                    this.animTick++;
                    if (this.animTick > 12) {
                        this.animTick = 0;
                        this.animId = 0;
                        this.cellId = 0;
                    }
                    break;
                case 4:
                    switch (this.actionId) {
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
                    this.sprite.play(this.animId, 1);
                    break;
            }
            // When the bubble expires with an action set, only the shield flag is cleared.
            if (this.bubbleFrames > 0) {
                this.bubbleFrames--;
                if (this.bubbleFrames <= 0) {
                    this.bubbleFrames = 0;
                    if (this.shielded) {
                        this.shielded = false;
                    }
                }
            }
            if (this.stateKind == 1 || this.stateKind == 2 || this.stateKind == 3) {
                BattleCanvas.instance.hitEffect.play(this.cellId, -1);
            }
        }
    }

    public final void draw(Graphics graphics) {
        // In mode 3 the sprite is drawn only when animTick % 4 is 1 or 2, which makes it blink.
        if (this.actionId == -1 || this.mode != 3 || this.animTick % 4 >= 1 && this.animTick % 4 <= 2) {
            this.sprite.draw(this.animId, graphics, this.screenX, this.screenY);
        }
        if (this.bubbleTimer > 0) {
            switch (this.stateKind) {
                case 1:
                case 2:
                    // The effect's vertical offset depends on stateKind. Kinds 4 and 5 use offsetX
                    // and offsetY instead of the screen position.
                    BattleCanvas.instance.hitEffect.draw(this.cellId, graphics, this.screenX, this.screenY - 50);
                    break;
                case 3:
                    BattleCanvas.instance.hitEffect.draw(this.cellId, graphics, this.screenX, this.screenY);
                    break;
                case 4:
                case 5:
                    BattleCanvas.instance.hitEffect.draw(this.cellId, graphics, this.offsetX, this.offsetY - 65);
                    break;
            }
            if (this.actionId != -1 && this.shielded && this.effectId != 0) {
                // The bubble rises as bubbleFrames counts down, because its y includes
                // bubbleFrames.
                Game.display.drawBubble(graphics, this.effectId, this.screenX, this.screenY + this.bubbleFrames - 65, 2);
            }
        }
    }

    /**
     * Drops references so they can be collected. Calling update or draw afterwards would
     * dereference null.
     */
    public final void clearRefs() {
        this.typeName = null;
        this.sprite = null;
        this.frameCells = null;
        this.frameFlags = null;
        this.owner = null;
    }
}
