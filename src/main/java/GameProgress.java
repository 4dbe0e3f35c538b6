/*
 * Holds the player's lasting progress and also acts as the hero walker on the map. The stats array
 * is indexed like categories, and the party of Role objects, the inventory triples and the learned
 * tactics live in Vectors. update turns held keys into a direction and taps into menu actions,
 * then picks standing or walking. In state 2 it walks in a straight line to the tile chosen by
 * setTarget and clears controller.paused on arrival. save and load write and read one fixed field
 * order, so changing either means changing both.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class GameProgress extends Walker {
  /**
   * One int per entry of categories, in the same order; resetData sizes it to categories.length,
   * so adding a category changes the save format.
   */
  public int[] stats;

  private static String[] categories = {"金钱", "事件", "精元", "称号"};

  /**
   * Linear search that returns the first matching index, or -1 for an unknown name; a null
   * category throws NullPointerException at equals.
   */
  public static final int indexOfCategory(String category) {

    //①查找分类对应的索引
    int index = 0;
    while (index < categories.length && !category.equals(categories[index])) {
      //判断分类是否为categories中的一项，找到即退出
      index++; //遍历数组
    }
    
    //②找到时返回索引
    if (index < categories.length) {
      return index;
    }

    //超过范围返回-1
    return -1;
  }

  public Vector characters; //成员--Vector 管理对象

  /**
   * save writes every short of each array but load reads exactly three, so entries must stay
   * length 3.
   */
  public Vector items; //库存，每项为{类型, ID, 数量}

  public Vector tactics; //已掌握的阵法名称

  public int scriptValue; //脚本D类操作数写入的值

  private Animation heroSprite; //成员--Animation 管理对象

  protected final void reloadGraphics() {
  }

  protected final void releaseGraphics() {
  }

  /**
   * States 0–2 draw frame moveDir + 1, so directions 0–3 use frames 1–4; state 4 adds the face
   * sprite 35 pixels higher, and any other state draws nothing.
   */
  public final void draw(Graphics g) {
    //①计算屏幕上的X坐标
    int x = this.x - GameCanvas.camera.cameraX;
    //②计算屏幕上的Y坐标
    int y = (this.y - GameCanvas.camera.cameraY) + GameCanvas.letterbox;

    //③根据当前状态分别绘制
    switch (state) {
      case 0:
      case 1:
      case 2:

        //绘制当前方向的帧
        heroSprite.draw(moveDir + 1, g, x, y);
        break;

      case 3:

        heroSprite.draw(148, g, x, y);
        break;

      case 4:

        //绘制当前方向的帧，并在上方绘制标记
        heroSprite.draw(moveDir + 1, g, x, y);
        GameCanvas.instance.faceSprite.draw(GameCanvas.instance.heroFrame, g, x, y - 35);
        break;

      case 5:

        heroSprite.draw(401, g, x, y);
        break;
    }
  }

  public final void update() {
    //①根据按住的方向键确定方向
    int dir = -1;
    // The first matching key pair wins, so holding two directions picks the lower dir; the arrival
    // checks below show 0 and 1 move along y and 2 and 3 along x.
    if (GameCanvas.isKeyHeld(2048) || GameCanvas.isKeyHeld(8)) {
      dir = 0;
    } else if (GameCanvas.isKeyHeld(4096) || GameCanvas.isKeyHeld(512)) {
      dir = 1;
    } else if (GameCanvas.isKeyHeld(8192) || GameCanvas.isKeyHeld(32)) {
      dir = 2;
    } else if (GameCanvas.isKeyHeld(16384) || GameCanvas.isKeyHeld(128)) {
      dir = 3;
    }

    //②允许操作且不在自动行走时处理功能键
    if (GameCanvas.instance.controller.registers[10] == 1 && state != 2) {
      // An else-if chain, so at most one function key acts per frame.
      if (GameCanvas.isKeyTapped(262144)) {
        GameCanvas.instance.loadHeroMenu();
      } else if (GameCanvas.isKeyTapped(524288)) {
        GameCanvas.instance.openMenu(1, 0);
      } else if (GameCanvas.isKeyTapped(64) || GameCanvas.isKeyTapped(32768)) {
        GameCanvas.activateTriggeredNpc();
      } else if (GameCanvas.isKeyTapped(65536)) {
        GameCanvas.instance.showTaskList(3);
      } else if (GameCanvas.isKeyTapped(2)) {
        // Function keys are read only when registers[10] is 1 and the hero is not in state 2, so
        // auto-walking cannot be interrupted by menus.
        GameCanvas.instance.toggleStrategy();
      }
    }

    //③按方向键时进入行走状态，否则站立
    if (state != 2 && state != 3 && state != 5 && state != 4) {
      // A walk is chosen only for a valid dir while registers[10] is 1; otherwise the hero stands.
      if (dir > -1 && dir < 4 && GameCanvas.instance.controller.registers[10] == 1) {
        setState(1);
      } else {
        setState(0);
      }
    }

    //④根据状态更新动画
    switch (state) {
      // Resetting frameIndex makes the standing hero show the first frame of the facing direction.
      case 0:
        shape = heroSprite.findFrame(moveDir + 1);
        shape.frameIndex = 0;
        GameCanvas.nudgeEntities(10);
        break;

      // Movement happens only while a key is still held; onStart runs every walking frame and is
      // an empty, overridable hook here.
      case 1:
        shape = heroSprite.findFrame(moveDir + 1);
        if (dir > -1 && dir < 4 && GameCanvas.instance.controller.registers[10] == 1) {
          moveDir = dir;
          heroSprite.play(dir + 1, -1);
          GameCanvas.nudgeEntities(step(true));
        }
        onStart();
        break;

      case 2: {
        //向目标格子自动行走
        shape = heroSprite.findFrame(moveDir + 1);
        updateDirection();
        heroSprite.play(moveDir + 1, -1);
        GameCanvas.nudgeEntities(step(false));

        boolean arrived = false;
        // moveMode 0 stops at the target tile's centre x: with tileSize 16 and targetTileX 5, the
        // target x is 88, reached at x <= 88 going in dir 2 or x >= 88 in dir 3. moveMode 1 uses
        // (targetTileY + 1) * tileSize - 4, so targetTileY 3 gives y 60. If moveDir does not match
        // the axis, arrived stays false.
        switch (moveMode) {
          case 0:
            switch (moveDir) {
              case 2:
                if (x <= targetTileX * GameCanvas.camera.tileSize + GameCanvas.camera.tileSize / 2) {
                  arrived = true;
                }
                break;

              case 3:
                if (x >= targetTileX * GameCanvas.camera.tileSize + GameCanvas.camera.tileSize / 2) {
                  arrived = true;
                }
                break;
            }
            break;

          case 1:
            switch (moveDir) {
              case 0:
                if (y <= (targetTileY + 1) * GameCanvas.camera.tileSize - 4) {
                  arrived = true;
                }
                break;

              case 1:
                if (y >= (targetTileY + 1) * GameCanvas.camera.tileSize - 4) {
                  arrived = true;
                }
                break;
            }
            break;
        }

        //到达目标后停下
        if (arrived) {
          // Clearing paused here matches setTarget's early returns, so the controller resumes once
          // the walk is done.
          setState(0);
          GameCanvas.instance.controller.paused = false;
        }
        break;
      }

      case 3:
        heroSprite.play(148, -1);
        break;

      case 5:
        heroSprite.play(401, -1);
        break;
    }

    // cameraTarget is set true by resetData.
    if (cameraTarget) {
      GameCanvas.camera.followTarget(this);
    }
  }

  protected final void onTick() {
  }

  /**
   * state 4 is excluded from update's stand/walk switch, so the hero stays in it until some other
   * code changes state; prevState keeps the state to return to.
   */
  public final void startEmote() {
    //①保存当前状态并切换到状态4
    prevState = state;
    state = 4;
  }

  /**
   * Only state 0 does extra work. It creates heroSprite lazily, so setState(0) must run before
   * draw or update touch the sprite; resetData ends with this call.
   */
  public final void setState(int state) {
    //①根据指定状态作不同的处理
    switch (state) {
      case 0:

        stepLength = 4;

        // stepTicks is set from the tile width divided by stepLength; with tileWidth 16 that gives 4.
        stepTicks = GameCanvas.camera.tileSize / stepLength;

        if (heroSprite == null) {
          heroSprite = new Animation("longyang.bin"); //创建新动画对象
        }
      break; //退出判断
    }

    //②保存指定状态在state成员中
    this.state = state;
  }

  public GameProgress() {
    onScreen = true;
  }

  public void onStart() {

  }

  /**
   * Vectors must exist before setHeroActive and addTactic, which append to them. Starting values:
   * stats 500, 0, 100 and the first title id.
   */
  protected final void resetData() {
    //①创建属性数组
    stats = new int[categories.length]; //创建int数组stats并设置数组大小

    stats[0] = 500;
    stats[1] = 0;
    stats[2] = 100;
    stats[3] = GameData.titleIds[0];

    cameraTarget = true;

    tactics = new Vector();
    items = new Vector();
    characters = new Vector();

    //②重置玩家角色
    setHeroActive("张龙扬", 0);
    setHeroActive("灵云", 0);
    setHeroActive("老板娘", 0);
    setHeroActive("道士", 0);
    
    //③重置战术
    addTactic("长蛇阵", false);
    addTactic("初级虎阵", false);
    addTactic("初级熊阵", false);
    addTactic("初级鹰阵", false);
    addTactic("初级雁阵", false);

    setState(0);
  }

  /**
   * The scan starts at the current title's index, or at 0 if that title is unknown. Each later
   * title whose requirement the first character's currentStats[11] meets overwrites stats[3], so
   * the last qualifying index wins and the title never moves below its starting index. An empty
   * party throws at elementAt(0).
   */
  public final void updateLevel() {
    //①查找当前称号的索引，找不到时从0开始
    int index = 0;
    while (index < GameData.titleIds.length) {
      if (stats[3] == GameData.titleIds[index]) {
        break;
      }
      index++;
    }
    if (index >= GameData.titleIds.length) {
      index = 0;
    }

    //②循环查找所有可获得的称号
    for (int i = index; i < GameData.titleIds.length; i++) {
      //★如果第一个角色的属性11达到该称号的要求
      if (((Role)characters.elementAt(0)).currentStats[11] >= GameData.titleReputations[i]) {
        //★即可获得该称号
        stats[3] = GameData.titleIds[i];
      }
    }
  }

  /**
   * state 0 means join and any other value means leave; joining an existing roleId returns early,
   * so each id appears at most once.
   */
  public final void setHeroActive(String hero, int state) {
    //①取得角色的模版ID
    short id = GameData.getRoleIdByName(hero); //获得指定名称角色的ID

    //②如果角色加入
    if (state == 0) {
      //★检查角色是否已在队列中（防止重复加入）
      for (int i = 0; i < characters.size(); i++) { //循环遍历整个characters队列的成员
        if (((Role)characters.elementAt(i)).roleId == id) { //角色已存在于队列中
          return;
        }
      }

      //★创建角色
      Role c = new Role(id); //创建指定ID的角色对象
      c.initStats();           //初始化角色数据

      //★将角色添加进列表
      characters.addElement(c); //将角色添加进角色队列

      //★在场景中放置该角色
      placeFollower(c, characters.size() - 1);
    } else { //否则移出队伍
      for (int i = 0; i < characters.size(); i++) {
        if (((Role)characters.elementAt(i)).roleId == id) {
          characters.removeElementAt(i);
        }
      }
    }
  }

  /**
   * The path holds partySlot * 4 copies of the moveDir digit. For example, slot 2 facing dir 1
   * gives "11111111", with the follower placed 2 * tileSize above the hero.
   */
  private void placeFollower(Role c, int partySlot) {
    //★组织跟随路径：每个队伍位置重复4次当前方向
    StringBuffer sb = new StringBuffer();

    for (int i = 0; i < partySlot << 2; i++) {
      sb.append(moveDir);
    }

    //★计算角色在队伍后方的X、Y坐标
    int x = this.x;     //存储X坐标到局部变量
    int y = this.y; //存储Y坐标到局部变量

    //根据移动方向向反方向偏移
    switch (moveDir) {
      case 0:
        // The follower is placed partySlot tiles behind the hero, opposite to moveDir.
        y += GameCanvas.camera.tileSize * partySlot;
      break; //退出判断

      case 1:
        //计算目标角色的Y坐标
        y -= GameCanvas.camera.tileSize * partySlot;
      break; //退出判断

      case 2:
        //计算目标角色的X坐标
        x += GameCanvas.camera.tileSize * partySlot;
      break; //退出判断

      case 3:
        //计算目标角色的X坐标
        x -= GameCanvas.camera.tileSize * partySlot;
      break; //退出判断
    }
    
    //在场景中放置跟随角色
    GameCanvas.addEntityDirect(c.roleName, x, y, moveDir, sb.toString());
  }

  /**
   * Slot 0 is skipped, and only roles with roleId 2 to 4 are placed again, each at its current
   * list index.
   */
  public final void refreshHeroes() {
    for (int i = 1; i < characters.size(); i++) {
      Role c = (Role)characters.elementAt(i);
      if ((c.roleId > 1) && (c.roleId < 5)) {
        placeFollower(c, i);
      }
    }
  }

  /**
   * Equipment names are looked up first as type 1, then goods as type 2; an unknown name counts 0.
   */
  public final int getItemCount(String name) {
    short id = GameData.getEquipIdByName(name);
    if (id != -1) {
      return findItemCount(1, id);
    }

    id = GameData.getGoodsIdByName(name);
    if (id != -1) {
      return findItemCount(2, id);
    }

    return 0;
  }

  /**
   * addItem merges equal type/subID pairs, so the first match is the only one.
   */
  public final int findItemCount(int type, int subID) {
    for (int i = 0; i < items.size(); i++) {
      short[] d = (short[])items.elementAt(i);
      if ((d[0] == type) && (d[1] == subID)) {
        return d[2];
      }
    }
    return 0;
  }

  /**
   * Order written: stats ints, item count and three shorts per item, role count, then for each
   * role its id, currentStats ints, equip ids, skill count and UTF names. Tactic count and names
   * follow, then pressCount. load relies on the same currentStats and equips lengths.
   */
  public final void save(int slot) throws IOException {
    //①创建可扩展大小的字节数组输出流和数据输出流
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bos);

    //②写入属性
    for (int i = 0; i < stats.length; i++) {
      out.writeInt(stats[i]);
    }

    //③写入库存数据
    out.writeInt(items.size());
    for (int i = 0; i < items.size(); i++) {
      short[] d = (short[])items.elementAt(i);
      for (int j = 0; j < d.length; j++) {
        out.writeShort(d[j]);
      }
    }

    //④写入角色数据
    out.writeInt(characters.size());
    for (int i = 0; i < characters.size(); i++) {
      Role c = (Role)characters.elementAt(i);
      out.writeShort(c.roleId); //写入角色ID

      //写入角色属性
      for (int j = 0; j < c.currentStats.length; j++) {
        out.writeInt(c.currentStats[j]);
      }

      //写入角色当前装备
      for (int j = 0; j < c.equips.length; j++) {
        if (c.equips[j] != null) {
          out.writeShort(c.equips[j].id);
        } else {
          // 0 marks an empty slot; load creates EquipData only for ids above 0.
          out.writeShort(0);
        }
      }
      
      //写入登记日志
      out.writeInt(c.skills.size());
      for (int k = 0; k < c.skills.size(); k++) {
        out.writeUTF((String)c.skills.elementAt(k));
      }
    }

    //⑤写入阵法数据
    out.writeInt(tactics.size());
    for (int i = 0; i < tactics.size(); i++) {
      out.writeUTF((String)tactics.elementAt(i));
    }

    out.writeInt(GameCanvas.pressCount);

    //⑥保存记录
    GraphicsUtil.saveRecord(bos.toByteArray(), "hero", slot);
  }

  /**
   * resetData rebuilds stats, the Vectors and the sprite, then the default roles, tactics and
   * items are cleared so only saved data remains. A missing record or a short read is rethrown
   * unchecked, leaving a partly filled state.
   */
  public final void load(int slot) {
    try {
      //①重置数据
      resetData();
      tactics.removeAllElements();
      items.removeAllElements();
      characters.removeAllElements();

      //②读取记录数据
      byte[] d = GraphicsUtil.loadRecord("hero", slot);
      if (d == null) {
        throw new Exception();
      }

      //③创建字节数组输入流和数据输入流
      ByteArrayInputStream bis = new ByteArrayInputStream(d);
      DataInputStream in = new DataInputStream(bis);

      //④读取属性
      for (int i = 0; i < stats.length; i++) {
        stats[i] = in.readInt();
      }

      //⑤读取库存
      int count = in.readInt();
      for (int i = 0; i < count; i++) {
        short[] item = new short[3];
        for (int j = 0; j < item.length; j++) {
          item[j] = in.readShort();
        }
        items.addElement(item);
      }

      //⑥读取角色数据
      count = in.readInt();
      for (int i = 0; i < count; i++) {
        short id = in.readShort();
        Role c = new Role(id);

        for (int j = 0; j < c.currentStats.length; j++) {
          c.currentStats[j] = in.readInt();
        }

        for (int j = 0; j < c.equips.length; j++) {
          short equipId = in.readShort();
          if (equipId > 0) {
            c.equips[j] = new EquipData(equipId);
          }
        }

        int skillCount = in.readInt();
        for (int k = 0; k < skillCount; k++) {
          c.addSkill(in.readUTF(), false);
        }
        // Runs after the stats and equipment are read; currentStats[0] is the level, as
        // boostAllLevels also shows.
        c.applyLevel(c.currentStats[0]);
        characters.addElement(c);
      }

      //⑦读取阵法属性
      count = in.readInt();
      for (int i = 0; i < count; i++) {
        addTactic(in.readUTF(), false);
      }
      GameCanvas.pressCount = in.readInt();
    } catch (Throwable e) {
      //原样抛出异常
      throw sneakyThrow(e);
    }
  }

  /**
   * Walks only along a row or column. Going from (3,5) to (7,5) sets moveMode 0, while a diagonal
   * or same-tile target just clears paused and returns.
   */
  public final void setTarget(int tileX, int tileY) {
    //①记录起始格子和目标格子
    startX = getTileX();
    startY = getTileY();
    targetTileX = tileX;
    targetTileY = tileY;

    //②只能沿直线行走：X、Y都不同或都相同时停止自动行走
    if (startX != targetTileX) {
      if (startY != targetTileY) {
        GameCanvas.instance.controller.paused = false;
        return;
      }
      moveMode = 0;
    } else {
      if (startY == targetTileY) {
        GameCanvas.instance.controller.paused = false;
        return;
      }
      moveMode = 1;
    }

    setState(2);
  }

  /**
   * Type 1 takes one slot per unit and other types take ceil(count / 9), so 10 goods take (10 + 8)
   * / 9 = 2. Going over 99 slots undoes the add through removeItem and returns false.
   */
  public final boolean addItem(int type, int subID, int count) {
    int i;
    for (i = 0; i < items.size(); i++) {
      short[] d = (short[])items.elementAt(i);
      if ((d[0] == type) && (d[1] == subID)) {
        d[2] += count;
        items.setElementAt(d, i);
        break;
      }
    }

    if (i >= items.size()) {
      short[] item = { (short) type, (short) subID, (short) count };
      items.addElement(item);
    }

    //类型1每件占一格，其他类型每9件占一格
    int slotCount = 0;
    for (i = 0; i < items.size(); i++) {
      short[] d = (short[])items.elementAt(i);
      if (d[0] == 1) {
        slotCount += d[2];
      } else {
        slotCount += (d[2] + 8) / 9;
      }
    }

    if (slotCount > 99) {
      removeItem(type, subID, count);
      return false;
    }
    return true;
  }

  /**
   * Clamps at zero and drops the entry once it reaches zero; an absent pair is a no-op.
   */
  public final void removeItem(int type, int subID, int count) {
    for (int i = 0; i < items.size(); i++) {
      short[] d = (short[])items.elementAt(i);
      if ((d[0] == type) && (d[1] == subID)) {
        d[2] -= count;
        if (d[2] < 0) {
          d[2] = 0;
        }
        if (d[2] == 0) {
          items.removeElementAt(i);
        } else {
          items.setElementAt(d, i);
        }
        break;
      }
    }
  }

  /**
   * Without upgrade, name is appended with no duplicate check. With upgrade, it replaces the first
   * known tactic, other than 长蛇阵, whose position id is one below name's; if none matches, nothing
   * changes.
   */
  public final void addTactic(String name, boolean upgrade) {
    if (!upgrade) {
      tactics.addElement(name);
    } else {
      //替换为同一阵法的下一级
      for (int i = 0; i < tactics.size(); i++) {
        String s = (String)tactics.elementAt(i);
        if (!s.equals("长蛇阵")) {
          PositionData known = new PositionData(GameData.getPositionIdByName(s));
          PositionData learned = new PositionData(GameData.getPositionIdByName(name));
          if (known.id + 1 == learned.id) {
            tactics.setElementAt(name, i);
            break;
          }
        }
      }
    }
  }

  public final void setAllLevels(int level) {
    for (int i = 0; i < characters.size(); i++) {
      Role c = (Role)characters.elementAt(i);
      c.setLevel(level);
    }
  }

  public final void boostAllLevels(int delta) {
    for (int i = 0; i < characters.size(); i++) {
      Role c = (Role)characters.elementAt(i);
      // Every hero gains delta levels.
      c.setLevel(c.currentStats[0] + delta);
    }
  }

  /**
   * Type erasure turns the cast into a no-op, so the original Throwable is thrown unchanged
   * without a throws clause; the return type lets callers write throw sneakyThrow(e).
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
