/**
 * Adds grid-aware movement to Actor: placeAt puts the actor at a tile's bottom-centre anchor, step
 * asks probeMove whether the collision box can advance stepLength pixels in moveDir and then moves
 * a full step, a half-step slide or not at all, and updateDirection turns moveDir toward
 * targetTileX or targetTileY depending on moveMode. probeMove reads the camera's tileFlags grid at
 * flagSize resolution, while placement, target tests and Actor's tile getters use tileSize.
 * overlaps compares actors first by tile and then by collision box.
 */
public abstract class Walker extends Actor {
    public int stepTicks;
    public boolean onScreen;
    /**
     * Pixels per full step; a slide moves half, truncated, so stepLength 5 slides 2 pixels.
     */
    public int stepLength = 4;
    public boolean cameraTarget;
    public int prevState;
    public int state = 0;
    /**
     * 0 moves up (y decreases), 1 down, 2 left and 3 right, as step applies them.
     */
    public int moveDir = 0;
    /**
     * Only box 0 is used for collision; while null, probeMove allows every move and overlaps falls
     * back to the tile test.
     */
    protected AnimationFrameSet shape;
    protected int[] stepDirs;
    protected int[] tickDirs;
    /**
     * updateDirection steers along x in mode 0 and along y in mode 1; other modes leave moveDir
     * alone.
     */
    public int moveMode;
    protected int tickIndex = 0;
    public int startX;
    public int startY;
    public int targetTileX;
    public int targetTileY;

    protected final void placeAt(int tileX, int tileY, int dir) {
        // Example with tileSize 16: tile (2, 3) gives x 32 + 8 = 40, the tile's centre, and y 48 +
        // 16 - 4 = 60, four pixels above its bottom.
        this.x = tileX * GameCanvas.camera.tileSize + (GameCanvas.camera.tileSize / 2);
        this.y = tileY * GameCanvas.camera.tileSize + GameCanvas.camera.tileSize - 4;
        this.moveDir = dir;
    }

    // Returns 9 when the way is clear, 0-3 for a direction to slide around an edge, 10 when blocked.
    private int probeMove(boolean checkTiles, int defaultDir) {
        int moveCode = 9;
        // With no shape, or with checkTiles false, the result stays 9 and the move is not checked.
        if (this.shape != null) {
            short shapeX = this.shape.getBoxX(0);
            short shapeY = this.shape.getBoxY(0);
            byte shapeWidth = this.shape.getBoxWidth(0);
            byte shapeHeight = this.shape.getBoxHeight(0);
            // Three probe points lie stepLength ahead of the leading edge: at its start, its middle
            // and its end. Probes divide by flagSize, not tileSize.
            int[][] probes = new int[3][2];
            // Example for moveDir 0 with flagSize 8: x 40, y 60, a box at (-6, -8) sized 12 by 8
            // and stepLength 4 give row (60 - 8 - 4) / 8 = 6 and columns 34 / 8 = 4, 40 / 8 = 5
            // and 46 / 8 = 5.
            switch (this.moveDir) {
                case 0:
                    probes[0][0] = (this.x + shapeX) / GameCanvas.camera.flagSize;
                    probes[0][1] = (this.y + shapeY - this.stepLength) / GameCanvas.camera.flagSize;
                    probes[1][0] = (this.x + shapeX + (shapeWidth >> 1)) / GameCanvas.camera.flagSize;
                    probes[1][1] = probes[0][1];
                    probes[2][0] = (this.x + shapeX + shapeWidth) / GameCanvas.camera.flagSize;
                    probes[2][1] = probes[0][1];
                    break;
                case 1:
                    probes[0][0] = (this.x + shapeX) / GameCanvas.camera.flagSize;
                    probes[0][1] = (this.y + shapeY + shapeHeight + this.stepLength) / GameCanvas.camera.flagSize;
                    probes[1][0] = (this.x + shapeX + (shapeWidth >> 1)) / GameCanvas.camera.flagSize;
                    probes[1][1] = probes[0][1];
                    probes[2][0] = (this.x + shapeX + shapeWidth) / GameCanvas.camera.flagSize;
                    probes[2][1] = probes[0][1];
                    break;
                case 2:
                    probes[0][0] = (this.x + shapeX - this.stepLength) / GameCanvas.camera.flagSize;
                    probes[0][1] = (this.y + shapeY) / GameCanvas.camera.flagSize;
                    probes[1][0] = probes[0][0];
                    probes[1][1] = (this.y + shapeY + (shapeHeight >> 1)) / GameCanvas.camera.flagSize;
                    probes[2][0] = probes[0][0];
                    probes[2][1] = (this.y + shapeY + shapeHeight) / GameCanvas.camera.flagSize;
                    break;
                case 3:
                    probes[0][0] = (this.x + shapeX + shapeWidth + this.stepLength) / GameCanvas.camera.flagSize;
                    probes[0][1] = (this.y + shapeY) / GameCanvas.camera.flagSize;
                    probes[1][0] = probes[0][0];
                    probes[1][1] = (this.y + shapeY + (shapeHeight >> 1)) / GameCanvas.camera.flagSize;
                    probes[2][0] = probes[0][0];
                    probes[2][1] = (this.y + shapeY + shapeHeight) / GameCanvas.camera.flagSize;
                default:
                    break;
            }
            if (checkTiles) {
                boolean[] clearProbe = new boolean[3];
                for (int index = 0; index < 3; index++) {
                    int tileValue = 0;
                    // tileFlags is indexed by row then column. A probe outside the array throws,
                    // and the move is reported blocked (10) without testing the remaining probes.
                    try {
                        tileValue = GameCanvas.camera.tileFlags[probes[index][1]][probes[index][0]];
                    } catch (RuntimeException ignore) {
                        return 10;
                    }
                    // A flag of 1 or more blocks; 0 or below is clear.
                    if (tileValue >= 1) {
                        clearProbe[index] = false;
                    } else {
                        clearProbe[index] = true;
                    }
                }
                // If not all three probes are clear, the edge's first end decides: moving up or
                // down, a clear left end slides left (2), else a clear right end slides right (3);
                // moving left or right, a clear top slides up (0), else a clear bottom slides down
                // (1). A clear middle alone counts as blocked.
                switch (this.moveDir) {
                    case 0:
                        if (clearProbe[0] && clearProbe[1] && clearProbe[2]) {
                            moveCode = 9;
                        } else if (clearProbe[0]) {
                            moveCode = 2;
                        } else if (clearProbe[2]) {
                            moveCode = 3;
                        } else {
                            moveCode = 10;
                        }
                        break;
                    case 1:
                        if (clearProbe[0] && clearProbe[1] && clearProbe[2]) {
                            moveCode = 9;
                        } else if (clearProbe[0]) {
                            moveCode = 2;
                        } else if (clearProbe[2]) {
                            moveCode = 3;
                        } else {
                            moveCode = 10;
                        }
                        break;
                    case 2:
                        if (clearProbe[0] && clearProbe[1] && clearProbe[2]) {
                            moveCode = 9;
                        } else if (clearProbe[0]) {
                            moveCode = 0;
                        } else if (clearProbe[2]) {
                            moveCode = 1;
                        } else {
                            moveCode = 10;
                        }
                        break;
                    case 3:
                        if (clearProbe[0] && clearProbe[1] && clearProbe[2]) {
                            moveCode = 9;
                        } else if (clearProbe[0]) {
                            moveCode = 0;
                        } else if (clearProbe[2]) {
                            moveCode = 1;
                        } else {
                            moveCode = 10;
                        }
                        break;
                }
            }
            return moveCode;
        }
        return moveCode;
    }

    protected final boolean overlaps(Walker other) {
        // Sharing a tile by tileSize counts as overlap even when the boxes do not touch; otherwise
        // both actors need a shape and their box 0 rectangles are compared.
        if (this.getTileX() == other.getTileX() && this.getTileY() == other.getTileY()) {
            return true;
        } else if (this.shape != null) {
            int shapeX = this.shape.getBoxX(0) + this.x;
            int shapeY = this.shape.getBoxY(0) + this.y;
            byte shapeWidth = this.shape.getBoxWidth(0);
            byte shapeHeight = this.shape.getBoxHeight(0);
            if (other.shape != null) {
                return GraphicsUtil.rectsOverlap(shapeX, shapeY, shapeWidth, shapeHeight, other.shape.getBoxX(0) + other.x, other.shape.getBoxY(0) + other.y, other.shape.getBoxWidth(0), other.shape.getBoxHeight(0));
            }
        }
        return false;
    }

    /**
     * Codes 0-3 move by stepLength/2 and 9 moves by a full stepLength in moveDir. Any other code
     * leaves the position unchanged. With stepLength 4, a slide moves 2 pixels and a step moves 4.
     */
    protected final int step(boolean checkTiles) {
        int moveCode = this.probeMove(checkTiles, 1);
        switch (moveCode) {
            case 0:
                this.y -= this.stepLength / 2;
                break;
            case 1:
                this.y += this.stepLength / 2;
                break;
            case 2:
                this.x -= this.stepLength / 2;
                break;
            case 3:
                this.x += this.stepLength / 2;
                break;
            case 9:
                switch (this.moveDir) {
                    case 0:
                        this.y -= this.stepLength;
                        break;
                    case 1:
                        this.y += this.stepLength;
                        break;
                    case 2:
                        this.x -= this.stepLength;
                        break;
                    case 3:
                        this.x += this.stepLength;
                    default:
                        break;
                }
            default:
                return moveCode;
        }
        return moveCode;
    }

    public final void updateDirection() {
        switch (this.moveMode) {
            case 0:
                // Mode 0 compares x with the target tile's centre, the x placeAt gives; with
                // tileSize 16 and targetTileX 2, x 36 turns right (3), x 44 turns left (2) and x
                // 40 keeps the current moveDir.
                if(this.x < this.targetTileX * GameCanvas.camera.tileSize + GameCanvas.camera.tileSize / 2){
                    this.moveDir = 3;
                }
                else if(this.x > this.targetTileX * GameCanvas.camera.tileSize + GameCanvas.camera.tileSize / 2){
                    this.moveDir = 2;
                }
                break;
            case 1:
                // Mode 1 compares y with (targetTileY + 1) * tileSize - 4, the anchor y placeAt
                // gives that tile, turning down (1) when above it and up (0) when below.
                if(this.y < (this.targetTileY + 1) * GameCanvas.camera.tileSize - 4){
                    this.moveDir = 1;
                }
                else if(this.y > (this.targetTileY + 1) * GameCanvas.camera.tileSize - 4){
                    this.moveDir = 0;
                }
            default:
                break;
        }
    }
}
