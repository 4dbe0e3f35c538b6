/*
 * A roaming map enemy: while near the camera view it chases the player when close, walks back to
 * its spawn point when it has strayed, and otherwise makes occasional straight random walks.
 * Touching the player starts a battle and removes it from the entity list. Each tick, update picks
 * one direction in priority order (chase, return, random walk) and keeps moveDir and the walk
 * arrays across ticks. buildSequence is a separate static helper that turns the current map id
 * into an array of enemy ids.
 */
import javax.microedition.lcdui.Graphics;

public final class Walker2 extends Walker {
    /**
     * Spawn position; update steers back toward it once the walker is more than 15 pixels away.
     */
    private int homeX, homeY;

    public Walker2(int startX, int startY) {
        this.x = startX;
        this.y = startY;
        homeX = x;
        homeY = y;
        // -1 is the idle value: update leaves moveDir at -1 when it is neither chasing nor
        // returning and has no pending random walk.
        moveDir = -1;
        stepLength = 4;
        // stepTicks sets how many ticks each random step lasts. For example, tileSize 16 gives 4, so one
        // step covers a whole tile.
        stepTicks = GameCanvas.camera.tileSize / stepLength;
    }

    @Override
    protected final void onTick() {
    }

    @Override
    protected final void reloadGraphics() {
    }

    @Override
    protected final void releaseGraphics() {
    }

    @Override
    public final void draw(Graphics g) {
        int screenX = x - GameCanvas.camera.cameraX;
        int screenY = y - GameCanvas.camera.cameraY;
        // Uses the same margins that update uses to set onScreen, so an entity that is not drawn
        // also skips all of update.
        if (screenX < -48 || screenY < -48 || screenX > 224 || screenY > 256) return;
        if (GameCanvas.instance.monsterSprite != null) {
            GameCanvas.instance.monsterSprite.draw(299, g, screenX, screenY + GameCanvas.letterbox);
        }
    }

    @Override
    public final void update() {
        int screenX = x - GameCanvas.camera.cameraX;
        int screenY = y - GameCanvas.camera.cameraY;
        if (screenX >= -48 && screenY >= -48 && screenX <= 224 && screenY <= 256) {
            onScreen = true;
        } else {
            onScreen = false;
        }
        if (!onScreen) return;

        // Decision 1: track player
        int dx = x - GameCanvas.gameData.x;
        int dy = y - GameCanvas.gameData.y;
        int adx = Math.abs(dx);
        int ady = Math.abs(dy);
        // Squared distances avoid a square root: 40*40 is 1600, so dx 30, dy 30 (1800) is out of
        // range. Within 4 pixels on one axis, the walker moves along the other axis. Otherwise it
        // picks the vertical direction when adx > ady, so dx 10, dy -6 gives moveDir 1.
        if (dx * dx + dy * dy <= 40 * 40 && !GameCanvas.instance.controller.paused) {
            if (adx < 4) {
                if (dy > 0) moveDir = 0; else moveDir = 1;
            } else if (ady < 4) {
                if (dx > 0) moveDir = 2; else moveDir = 3;
            } else {
                if (adx > ady) {
                    if (dy > 0) moveDir = 0; else moveDir = 1;
                } else {
                    if (dx > 0) moveDir = 2; else moveDir = 3;
                }
            }
        } else {
            moveDir = -1;
        }

        // Decision 2: outside 15px return to start point
        if (moveDir == -1) {
            dx = x - homeX;
            dy = y - homeY;
            adx = Math.abs(dx);
            ady = Math.abs(dy);
            // Uses the same axis rules as the chase, aimed at homeX/homeY. Within 15 pixels of
            // home (225 when squared), or while paused, this decision leaves the walker idle.
            if (dx * dx + dy * dy > 15 * 15 && !GameCanvas.instance.controller.paused) {
                if (adx < 4) {
                    if (dy > 0) moveDir = 0; else moveDir = 1;
                } else if (ady < 4) {
                    if (dx > 0) moveDir = 2; else moveDir = 3;
                } else {
                    if (adx > ady) {
                        if (dy > 0) moveDir = 0; else moveDir = 1;
                    } else {
                        if (dx > 0) moveDir = 2; else moveDir = 3;
                    }
                }
            } else {
                moveDir = -1;
            }
        }

        // Decision 3: random path
        if (moveDir >= 0 && moveDir <= 3) {
            // A chase or a return cancels any pending random walk, so the next idle tick rolls a
            // new walk instead of resuming the old one.
            stepDirs = null;
            tickDirs = null;
        } else if (tickDirs != null && tickIndex < tickDirs.length) {
            // Each tick consumes one entry, so a walk lasts tickDirs.length ticks.
            moveDir = tickDirs[tickIndex++];
        } else {
            // A roll happens only when no walk is in progress or the last walk has used all its
            // entries. On the tick a walk is built, moveDir stays -1; the walk's first entry is
            // used on the next tick.
            int chance = GraphicsUtil.randomInt(1, 100);
            if (chance < 30) {
                int steps = GraphicsUtil.randomInt(2, 4);
                // One direction is drawn for all steps, so every random walk is a straight line.
                int dir = GraphicsUtil.randomInt(0, 3);
                stepDirs = new int[steps];
                for (int i = 0; i < steps; i++) stepDirs[i] = dir;
                // Each of the steps is repeated stepTicks times. With 3 steps and stepTicks 4 this gives 12
                // identical direction entries.
                tickDirs = new int[stepDirs.length * stepTicks];
                int k = 0;
                for (int i = 0; i < stepDirs.length; i++)
                    for (int j = 0; j < stepTicks; j++) tickDirs[k++] = stepDirs[i];
                tickIndex = 0;
            }
        }

        // Loop animation
        shape = GameCanvas.instance.monsterSprite.findFrame(299);

        // Move
        step(true);

        // Collision with player
        if (overlaps(GameCanvas.gameData)) {
            // A battle starts only while the game is not paused and gameData.state is not 2;
            // otherwise contact has no effect.
            if (GameCanvas.gameData.state != 2 && !GameCanvas.instance.controller.paused) {
                GameCanvas.instance.enterBattle(0, 1);
                GameCanvas.entities.removeElement(this);
                // Removing this entity shortens GameCanvas.entities by one, and actorIndex is
                // lowered by one to match.
                GameCanvas.actorIndex--;
            }
        }
    }

    public static int[] buildSequence() {
        int len = 0;
        int[] enemyIds = null;
        // For a map id with no case, len stays 0 and enemyIds stays null. Each listed case sets
        // len from 3 to 6 and never gives fewer ids than len.
        switch (GameCanvas.camera.mapId) {
            case 4: len = 3; enemyIds = new int[]{ 1, 2 }; break;
            case 5: len = 5; enemyIds = new int[]{ 1, 2 }; break;
            case 6: len = 3; enemyIds = new int[]{ 3, 4, 5 }; break;
            case 8: len = 5; enemyIds = new int[]{ 7, 8, 9 }; break;
            case 9: len = 3; enemyIds = new int[]{ 21, 22, 23 }; break;
            case 10: len = 5; enemyIds = new int[]{ 7, 8, 9 }; break;
            case 11: len = 3; enemyIds = new int[]{ 10, 11, 12 }; break;
            case 12: len = 5; enemyIds = new int[]{ 16, 17, 18, 19 }; break;
            case 13:
            case 14: len = 3; enemyIds = new int[]{ 25, 26, 27 }; break;
            case 15: len = 5; enemyIds = new int[]{ 25, 26, 27 }; break;
            case 17: len = 3; enemyIds = new int[]{ 31, 32 }; break;
            case 18: len = 3; enemyIds = new int[]{ 31, 32, 33 }; break;
            case 21: len = 5; enemyIds = new int[]{ 31, 32, 33, 34 }; break;
            case 22: len = 6; enemyIds = new int[]{ 31, 32, 33 }; break;
            case 23: len = 4; enemyIds = new int[]{ 36, 37, 38 }; break;
            case 24: len = 4; enemyIds = new int[]{ 36, 37, 38 }; break;
            case 25:
            case 26: len = 4; enemyIds = new int[]{ 36, 37, 38, 40 }; break;
            case 28: len = 3; enemyIds = new int[]{ 41, 42 }; break;
            case 29: len = 3; enemyIds = new int[]{ 41, 42, 43 }; break;
            case 30: len = 5; enemyIds = new int[]{ 45, 46 }; break;
            case 31: len = 6; enemyIds = new int[]{ 45, 46 }; break;
            case 104:
            case 105: len = 4; enemyIds = new int[]{ 55, 56, 57, 58 }; break;
        }
        int[] seq = new int[len];
        // Short pool: the ids fill the tail in reverse order and the front slots get random picks.
        // Map 5 (len 5, ids {1, 2}) gives seq[4]=1, seq[3]=2 and seq[0..2] drawn from {1, 2}.
        if (enemyIds.length < len) {
            for (int i = 0; i < enemyIds.length; i++) seq[len - 1 - i] = enemyIds[i];
            for (int i = 0; i < len - enemyIds.length; i++)
                seq[i] = enemyIds[GraphicsUtil.randomInt(0, enemyIds.length - 1)];
        } else if (enemyIds.length == len) {
            // Full pool: a roll of 4 or less from randomInt(0, 9) keeps the listed order, and any
            // other roll reverses it, so map 6 yields {3, 4, 5} or {5, 4, 3}.
            int r = GraphicsUtil.randomInt(0, 9);
            if (r <= 4) {
                for (int i = 0; i < enemyIds.length; i++) seq[i] = enemyIds[i];
            } else {
                for (int i = 0; i < enemyIds.length; i++) seq[len - 1 - i] = enemyIds[i];
            }
        }
        return seq;
    }
}
