import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** 场景里的 NPC 实例。 */
public final class Npc extends Walker {
  /** NPC 名字表，按名字线性查找下标。 */
  public static String[] npcNames;
  /** 每个 NPC 的动画描述，格式为“动画文件名.起始帧”，顺序和名字表一致。 */
  public static String[] animationSpecs;
  /** NPC 对应的图片文件名。 */
  public static String[] npcImageNames;
  /** NPC 对应的脚本文件名。 */
  public static String[] scriptFiles;
  /** 记录 NPC 的开关状态。 */
  public static byte[] flags;
  /** 按地图格数分配的缓冲区。 */
  public byte[] buffer;
  /** 当前 spr 列表里对应的起始帧。 */
  private int frameBase;
  /** NPC 类型。 */
  public int type;
  /** 当前是否与主角接触。 */
  public boolean triggered = false;
  /** 路线字符串的长度上限。 */
  private int routeLength;
  /** 移动路线字符串，每个字符是一个方向。 */
  String route;
  /** 当前 NPC 的动画精灵对象。 */
  Animation sprite;
  /** 当前提示图标类型。 */
  private int hint = -1;
  /** 路线当前下标。 */
  private int routeIndex;
  /** 进入对话前的状态。 */
  int savedState;

  /**
   * Appends only while the route is no longer than routeLength, so the route can grow at most one
   * value past that limit. routeLength is set only by createWithRoute, so for NPCs made by create it
   * stays 0.
   */
  public final void appendRoute(int value) {
    if (route.length() > routeLength) {
      return;
    }
    StringBuffer sb;
    (sb = new StringBuffer()).append(route);
    sb.append(value);
    route = sb.toString();
  }

  private Npc() {
  }

  /** 给开关数组分配存储空间。 */
  public static void initFlags() {
    // One flag per name-table entry, indexed by id. Call this after npcNames is loaded and
    // before create builds a type 5 NPC or update runs.
    flags = new byte[npcNames.length];
  }

  /**
   * 创建 NPC。
   * @param name NPC 名称。
   * @param x 所在 tile 的 x 坐标。
   * @param y 所在 tile 的 y 坐标。
   * @param dir 朝向或方向。
   * @param route 移动路线。
   * @param type NPC 类型。
   * @return 新建好的 NPC 实例。
   */
  public static Npc create(String name, int x, int y, int dir, String route, int type) {
    Npc npc;
    // Unknown names give -1 and the method returns null, so callers must check the result.
    int idx = findIndex(name);
    if (idx > -1 && idx < Npc.npcNames.length) {
      npc = new Npc();
      int tileRatio = GameCanvas.camera.tileRatio;
      // The buffer holds one byte per map cell: tileRatio squared, e.g. 4 gives 16.
      npc.buffer = new byte[tileRatio * tileRatio];
      npc.type = type;
      // A route of one character or less is not stored, so route stays null and a type 0 NPC starts
      // in state 0 instead of walking.
      if (route.length() > 1) {
        npc.route = route;
      }
      npc.id = idx;
      // For these NPCs the state field holds a behaviour code, not a direction; update and draw
      // switch on it per type.
      switch (npc.type) {
      case 0:
        if (npc.route != null) {
          npc.state = 1;
        } else {
          npc.state = 0;
        }
        npc.placeAt(x, y, dir);
        break;

      case 1:
        npc.state = 1;
        npc.placeAt(x, y, dir);
        break;

      case 2:
        // Type 2 keeps the dir argument as its state, so placeAt always gets direction 0.
        npc.state = dir;
        npc.placeAt(x, y, 0);
        break;

      case 3:
        npc.state = 0;
        npc.placeAt(x, y, dir);
        break;

      case 4:
        npc.state = 0;
        npc.placeAt(x, y, dir);
        npc.moveDir = 1;
        break;

      case 5:
        // A type 5 NPC whose flag is already set starts in state 2, so it does not fire again
        // after the flag is saved.
        if (Npc.flags[npc.id] > 0) {
          npc.state = 2;
        } else {
          npc.state = 0;
        }
        npc.placeAt(x, y, dir);
        npc.moveDir = 1;
        break;

      case 6:
        npc.state = 0;
        npc.placeAt(x, y, dir);
        break;
      }
      // Splits at the first '.', e.g. "abc.12" gives animation "abc" and frameBase 12. An entry
      // without '.' makes substring throw.
      int indexOf = Npc.animationSpecs[idx].indexOf(".");
      String animName = Npc.animationSpecs[idx].substring(0, indexOf);
      String frameText = Npc.animationSpecs[idx].substring(indexOf + 1);
      npc.sprite = new Animation(animName);
      npc.frameBase = Integer.parseInt(frameText);
      return npc;
    }
    return null;
  }

  /**
   * Builds a type 3 NPC that walks along the given route. routeLength records the starting route
   * length, so update only steps while the route is kept full.
   */
  public static Npc createWithRoute(String s, int x, int y, int moveDir, String route) {
    int idx;
    Npc npc;
    if ((idx = findIndex(s)) <= -1 || idx >= Npc.npcNames.length) {
      return null;
    }
    (npc = new Npc()).buffer = new byte[GameCanvas.camera.tileRatio * GameCanvas.camera.tileRatio];
    npc.type = 3;
    npc.route = route;
    npc.routeLength = npc.route.length();
    npc.id = idx;
    npc.state = 0;
    npc.x = x;
    npc.y = y;
    npc.moveDir = moveDir;
    int indexOf = Npc.animationSpecs[idx].indexOf(".");
    String animName = Npc.animationSpecs[idx].substring(0, indexOf);
    String frameText = Npc.animationSpecs[idx].substring(indexOf + 1);
    npc.sprite = new Animation(animName);
    npc.frameBase = Integer.parseInt(frameText);
    return npc;
  }

  /**
   * 在 NPC 名表里查名称对应的下标。
   * @param name NPC 名称。
   * @return 对应下标，找不到时返回 -1。
   */
  public static final int findIndex(String name) {
    // Linear scan; a duplicate name always resolves to its first index.
    for (int i = 0; i < Npc.npcNames.length; i++) {
      if (name.equals(Npc.npcNames[i])) {
        return i;
      }
    }
    return -1;
  }

  public static final Image loadImage(String s) {
    // This name is special-cased to the hero image before the table lookup.
    if (s.equals("龙扬")) {
      return GraphicsUtil.loadImage("/npc/hero1.png");
    }
    int index;
    if ((index = findIndex(s)) == -1) {
      return null;
    }
    return GraphicsUtil.loadImage(new StringBuffer("/npc/").append(Npc.npcImageNames[index]).toString());
  }

  /** 绘制 NPC 图片和提示图标。 */
  public final void draw(Graphics g) {
    int screenX = this.x - GameCanvas.camera.cameraX;
    int screenY = this.y - GameCanvas.camera.cameraY;
    // Culling window in screen pixels: x from -48 to 224, y from -48 to 256. update uses the same
    // window to set onScreen.
    if (screenX >= -48 && screenY >= -48 && screenX <= 224
        && screenY <= 256) {
      if (GameCanvas.instance.scriptAnimPlaying && this.id == Npc.findIndex("门")) {
        return;
      }
      if (GameCanvas.instance.scriptAnimType == 105 && this.id == Npc.findIndex("老乞丐")) {
        return;
      }
      switch (this.type) {
      case 4:
      case 5:
        if (this.state == 0) {
          this.sprite.draw(this.frameBase + 1, g, screenX, screenY + GameCanvas.letterbox);
        } else {
          this.sprite.draw(this.frameBase, g, screenX, screenY + GameCanvas.letterbox);
        }
        break;

      case 2:
        // Type 2 maps state 4 to frameBase and state 5 to frameBase + 1.
        this.sprite.draw(this.frameBase + this.state - 4, g, screenX, screenY + GameCanvas.letterbox);
        break;

      default:
        if (this.state == 6) {
          // State 6 uses a separate frame block 400 past frameBase.
          this.sprite.draw(this.frameBase + 400, g, screenX, screenY + GameCanvas.letterbox);
        } else {
          this.sprite.draw(this.frameBase + this.moveDir, g, screenX, screenY + GameCanvas.letterbox);
        }
        if (this.state == 7) {
          GameCanvas.instance.faceSprite.draw(GameCanvas.instance.heroFrame, g, screenX, screenY - 35 + GameCanvas.letterbox);
        }
        break;
      }
      if (this.hint == 0 || this.hint == 1) {
        // Hints 0 and 1 map to effect frames 307 and 308.
        GameCanvas.instance.taskSprite.draw(this.hint + 307, g, screenX, screenY - 35 + GameCanvas.letterbox);
      }
    }
  }

  /** 刷新 NPC 的行为。 */
  public final void update() {
    boolean interacting = false;
    int screenX = this.x - GameCanvas.camera.cameraX;
    int screenY = this.y - GameCanvas.camera.cameraY;
    if (screenX >= -48 && screenY >= -48 && screenX <= 224
        && screenY <= 256) {
      this.onScreen = true;
    } else {
      this.onScreen = false;
    }
    Npc npc = this;
    this.hint = -1;
    // The hint depends on the hero's stats[1] value and on this NPC's flag still being 0. Id 46
    // always shows it.
    int progress = GameCanvas.gameData.stats[1];
    byte flag = Npc.flags[npc.id];
    switch (npc.id) {
      case 0:
      case 8:
      case 10:
      case 11:
      case 12:
      case 23:
        if (progress > 13 && progress < 19 && flag == 0) {
          npc.hint = 0;
        }
        break;
      case 17:
      case 18:
        if (progress == 35 && flag == 0) {
          npc.hint = 0;
        }
        break;
      case 32:
        if (progress == 16 && flag == 0) {
          npc.hint = 0;
        }
        break;
      case 33:
        if (progress == 17 && flag == 0) {
          npc.hint = 0;
        }
        break;
      case 34:
        if (progress == 33 && flag == 0) {
          npc.hint = 0;
        }
        break;
      case 46:
        npc.hint = 0;
        break;
    }

    if (this.hint == 0 || this.hint == 1) {
      GameCanvas.instance.taskSprite.play(this.hint + 307, -1);
    }
    boolean interactPending = false;
    switch (this.type) {
    case 0:
      switch (this.state) {
      case 0:
        this.shape = this.sprite.findFrame(this.frameBase + this.moveDir);
        interacting = this.overlaps(GameCanvas.gameData);
        break;

      case 1:
        this.sprite.play(this.frameBase + this.moveDir, -1);
        this.shape = this.sprite.findFrame(this.frameBase + this.moveDir);
        // Route characters '0' to '3' give the directions up, down, left and right, and each step
        // moves 8 pixels. When the route ends it restarts from index 0 and the NPC falls back to
        // state 0.
        this.moveDir = this.route.charAt(this.routeIndex) - 48;
        if (this.moveDir == 0) {
          this.y -= 8;
        } else if (this.moveDir == 1) {
          this.y += 8;
        } else if (this.moveDir == 2) {
          this.x -= 8;
        } else if (this.moveDir == 3) {
          this.x += 8;
        }
        this.routeIndex++;
        if (this.routeIndex >= this.route.length()) {
          this.routeIndex = 0;
          this.state = 0;
          GameCanvas.markSpriteTiles(true, this);
        }
        break;

      case 3:
        this.sprite.play(this.frameBase + this.moveDir, -1);
        this.shape = this.sprite.findFrame(this.frameBase + this.moveDir);
        interacting = this.overlaps(GameCanvas.gameData);
        this.updateDirection();
        this.step(false);
        // Stops once it reaches the tile set by startMove, then resumes the paused script
        // interpreter.
        if (this.getTileX() == this.targetTileX && this.getTileY() == this.targetTileY) {
          this.state = 0;
          GameCanvas.markSpriteTiles(true, this);
          GameCanvas.instance.controller.paused = false;
        }
        break;

      case 2:
        this.shape = this.sprite.findFrame(this.frameBase + this.moveDir);
        if (!(interacting = this.overlaps(GameCanvas.gameData))) {
          // When the hero leaves, the NPC returns to the state saved before the dialogue.
          this.state = this.savedState;
        }
        break;
      }
      if (interacting) {
        Walker walker = this;
        // This NPC talks from any direction; the others need the hero to face them.
        if (this.id == Npc.findIndex("巨蟒")) {
          interactPending = true;
        } else {
          // 主角需要面对 NPC 才能触发对话。
          switch (walker.moveDir) {
          // The directions must be opposite: NPC 0 with hero 1, 1 with 0, 2 with 3, 3 with 2.
          case 0:
            if (GameCanvas.gameData.moveDir == 1) {
              interactPending = true;
            } else {
              interactPending = false;
            }
            break;

          case 1:
            if (GameCanvas.gameData.moveDir == 0) {
              interactPending = true;
            } else {
              interactPending = false;
            }
            break;

          case 2:
            if (GameCanvas.gameData.moveDir == 3) {
              interactPending = true;
            } else {
              interactPending = false;
            }
            break;

          case 3:
            if (GameCanvas.gameData.moveDir == 2) {
              interactPending = true;
            } else {
              interactPending = false;
            }
            break;

          default:
            interactPending = false;
            break;
          }
        }
        if (interactPending) {
          interacting = true;
        } else {
          interacting = false;
        }
      } else {
        interacting = false;
      }
      break;

    case 1:
      switch (this.state) {
      case 1:
        this.sprite.play(this.frameBase + this.moveDir, -1);
        this.shape = this.sprite.findFrame(this.frameBase + this.moveDir);
        interacting = this.overlaps(GameCanvas.gameData);
        break;

      case 2:
        this.shape = this.sprite.findFrame(this.frameBase + this.moveDir);
        if (!(interacting = this.overlaps(GameCanvas.gameData))) {
          this.state = this.savedState;
        }
        break;
      }
      break;

    case 2:
      switch (this.state) {
      case 2:
        this.sprite.play(this.frameBase + this.state - 4, -1);
        break;

      case 4:
        this.sprite.play(this.frameBase + this.state - 4, 1);
        if (this.sprite.isDone(this.frameBase + this.state - 4)) {
          this.state = 5;
          GameCanvas.instance.controller.paused = false;
        }
        break;
      }
      interacting = false;
      break;

    case 3:
      switch (this.state) {
      case 1:
        this.sprite.play(this.frameBase + this.moveDir, -1);
        // Steps only while the route is at full length, consuming its first character, so each
        // move waits for appendRoute to refill it.
        if (this.route.length() >= this.routeLength) {
          this.moveDir = this.route.charAt(0) - 48;
          this.step(false);
          this.route = this.route.substring(1);
        }
        break;
      }
      interacting = false;
      break;

    case 4:
    case 5:
      if (this.state == 0) {
        this.sprite.play(this.frameBase + 1, -1);
        this.shape = this.sprite.findFrame(this.frameBase + 1);
        boolean overlapping;
        // Switch NPCs fire on overlap unless the hero is in state 2. chestPrompt lets only one
        // trigger claim the scene until it is cleared.
        if ((overlapping = this.overlaps(GameCanvas.gameData)) && GameCanvas.gameData.state != 2) {
          this.triggered = true;
        } else {
          this.triggered = false;
        }
        if (this.triggered && !GameCanvas.instance.chestPrompt) {
          GameCanvas.instance.chestPrompt = true;
          return;
        }
      } else {
        this.sprite.play(this.frameBase, -1);
        this.triggered = false;
      }
      // Types 4 and 5 return here, so they never follow the camera and never load a dialogue
      // script.
      return;

    case 6:
      if (this.state == 0) {
        this.sprite.play(this.frameBase, -1);
        this.shape = this.sprite.findFrame(this.frameBase);
        interacting = this.overlaps(GameCanvas.gameData);
        break;
      }
      this.sprite.play(this.frameBase, -1);
      this.shape = this.sprite.findFrame(this.frameBase);
      if (!(interacting = this.overlaps(GameCanvas.gameData))) {
        this.state = this.savedState;
      }
      break;
    }
    if (this.cameraTarget) {
      GameCanvas.camera.followTarget(this);
    }
    // State 2 means a dialogue is running. The check stops the same NPC from reloading its script
    // every tick, and savedState keeps the state to restore when the hero leaves.
    if (this.state != 2 && interacting && GameCanvas.gameData.state != 2) {
      GameCanvas.instance.controller.runScript(new StringBuffer("/script/").append(Npc.scriptFiles[this.id]).toString());
      this.savedState = this.state;
      this.state = 2;
    }
  }

  /** 机关类 NPC 被触发时切换状态并通知场景。 */
  public final void onInteract() {
    switch (this.type) {
    case 4:
      this.state = 2;
      GameCanvas.instance.openChest(1);
      this.triggered = false;
      break;

    case 5:
      // Only type 5 records its use in flags, which create reads to start it already used.
      Npc.flags[this.id] = 1;
      this.state = 2;
      GameCanvas.instance.openChest(0);
      this.triggered = false;
      break;
    }
  }

  /**
   * 开始自动移动。
   * @param targetX 移动目标 tile x。
   * @param targetY 移动目标 tile y。
   */
  public final void startMove(int targetX, int targetY) {
    this.startX = this.getTileX();
    this.startY = this.getTileY();
    this.targetTileX = targetX;
    this.targetTileY = targetY;
    // Only straight moves are supported: mode 0 is horizontal and mode 1 is vertical. A diagonal
    // target or the current tile unpauses the interpreter at once, so the script does not wait
    // forever.
    if (this.startX != this.targetTileX) {
      if (this.startY != this.targetTileY) {
        GameCanvas.instance.controller.paused = false;
        return;
      }
      this.moveMode = 0;
    } else {
      if (this.startY == this.targetTileY) {
        GameCanvas.instance.controller.paused = false;
        return;
      }
      this.moveMode = 1;
    }
    GameCanvas.markSpriteTiles(false, this);
    this.state = 3;
  }

  /** 沿路线每次移动 4 像素。 */
  public final void onTick() {
    // A route of one character or less is not stored (see create), so such an NPC stands.
    if (this.route == null) {
      return;
    }
    if (this.state == 1 && this.type == 1) {
      // The index advances before the read, so character 0 is used only after a wrap. Each tick
      // moves 4 pixels.
      this.routeIndex++;
      if (this.routeIndex >= this.route.length()) {
        this.routeIndex = 0;
      }
      this.moveDir = this.route.charAt(this.routeIndex) - 48;
      if (this.moveDir == 0) {
        this.y -= 4;
        return;
      }
      if (this.moveDir == 1) {
        this.y += 4;
        return;
      }
      if (this.moveDir == 2) {
        this.x -= 4;
        return;
      }
      if (this.moveDir == 3) {
        this.x += 4;
      }
    }
  }

  /** 重新加载 NPC 的动画。 */
  protected final void reloadGraphics() {
    // Reloads only the animation file. frameBase keeps its earlier value.
    int indexOf = Npc.animationSpecs[this.id].indexOf(".");
    String name = Npc.animationSpecs[this.id].substring(0, indexOf);
    this.sprite = new Animation(name);
  }

  /** 释放 NPC 的动画。 */
  protected final void releaseGraphics() {
    this.sprite = null;
  }
}
