import java.io.DataInputStream;

public final class ScriptInterpreter
{
  private int pc = 0;
  private int jumpTarget;
  private String[] script = null;
  public boolean paused;
  public boolean running;
  public int[] registers = new int[20];
  private int[] localVars = new int[10];
  private int cmpResult;
  private GameCanvas engine;
  private boolean dialogShown = false;

  public ScriptInterpreter(GameCanvas engine)
  {
    this.engine = engine;
  }

  public final synchronized void runScript(String name)
  {
    if (name.indexOf(".scr") == -1) name = name + ".scr";
    DataInputStream in = new DataInputStream(getClass().getResourceAsStream(name));
    try
    {
      int count = in.readShort();
      script = new String[count];
      for (int i = 0; i < count; i++) {
        script[i] = GraphicsUtil.readString(in);
      }
      pc = 0;
      paused = false;
      in.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private int readOperand(String op) {
    char type = op.charAt(0);
    int result = 0;
    String name = op.substring(1);
    switch (type) {
    case 'F':
      result = GameData.getPositionIdByName(name);
      break;
    case 'M':
      result = GameCanvas.camera.mapId;
      break;
    case 'L':
      result = (short) Integer.parseInt(name);
      break;
    case 'R':
      int index = 0;
      int regIdx = Integer.parseInt(name);
      if ((type >= 0) && (regIdx < registers.length)) {
        result = registers[regIdx];
      }
      break;
    case 'V':
      int idx = Integer.parseInt(name);
      if ((type >= 0) && (idx < 10)) {
        result = localVars[idx];
      }
      break;
    case 'B':
      result = GameCanvas.gameData.getItemCount(name);
      break;
    case 'N':
      if ((index = Npc.findIndex(name)) != -1) {
        result = Npc.flags[index];
      }
      break;
    case 'H':
      if ((index = GameProgress.indexOfCategory(name)) != -1) {
        result = GameCanvas.gameData.stats[index];
      }
      else if ((index = Role.indexOfStatName(name)) != -1) {
        Role hero = (Role)GameCanvas.gameData.characters.elementAt(0);
        result = hero.currentStats[index];
      }
      break;
    }

    return result;
  }

  private void storeOperand(String name, char op, int value) {
    char type = name.charAt(0);
    String ref = name.substring(1);
    int index = 0;
    switch (type) {
    case 'D':
      GameCanvas.gameData.scriptValue = value;
      break;
    case 'G':
      break;
    case 'F':
      if ((index = GameData.getPositionIdByName(ref)) == -1) break;
      switch (op) {
      case '\t':
        if (value > 0)
          GameCanvas.gameData.addTactic(ref, false);
        break;
      }

      break;
    case 'R':
      int i = Integer.parseInt(ref);
      if ((type >= 0) && (i < registers.length)) {
        switch (op) {
        case '\t':
          registers[i] = value;
          break;
        case '\f':
          registers[i] += 1;
          break;
        case '\r':
          registers[i] -= 1;
        }
      }
      break;
    case 'V':
      int j = Integer.parseInt(ref);
      if ((type >= 0) && (j < 10)) {
        switch (op) {
        case '\t':
          localVars[j] = value;
          break;
        case '\f':
          localVars[j] += 1;
          break;
        case '\r':
          localVars[j] -= 1;
        }
      }
      break;
    case 'B':
      short equip;
      if ((equip = GameData.getEquipIdByName(ref)) != -1) {
        switch (op) {
        case '\t':
          GameCanvas.gameData.addItem(1, equip, value);
          break;
        case '\f':
          GameCanvas.gameData.addItem(1, equip, 1);
          break;
        case '\r':
          GameCanvas.gameData.removeItem(1, equip, 1);
        }
      }
      else {
        short goods;
        if ((goods = GameData.getGoodsIdByName(ref)) != -1) {
          switch (op) {
          case '\t':
            GameCanvas.gameData.addItem(2, goods, value);
            break;
          case '\f':
            GameCanvas.gameData.addItem(2, goods, 1);
            break;
          case '\r':
            GameCanvas.gameData.removeItem(2, goods, 1);
          }
        }
      }
      break;
    case 'N':
      int idx = Npc.findIndex(ref);
      if (idx == -1) break;
      switch (op) {
      case '\t':
        Npc.flags[idx] = (byte)value;
        break;
      case '\f':
        Npc.flags[idx] += 1;
        break;
      case '\r':
        Npc.flags[idx] -= 1;
      }

      break;
    case 'H':
      if ((index = GameProgress.indexOfCategory(ref)) != -1) {
        switch (op) {
        case '\t':
          GameCanvas.gameData.stats[index] = value;
          break;
        case '\f':
          GameCanvas.gameData.stats[index] += 1;
          break;
        case '\r':
          GameCanvas.gameData.stats[index] -= 1;
        }

      }
      else if ((index = Role.indexOfStatName(ref)) != -1) {
        Role hero = (Role)GameCanvas.gameData.characters.elementAt(0);
        switch (op) {
        case '\t':
          if (index == 11) {
            hero.currentStats[index] = value;
            GameCanvas.gameData.updateLevel();
          } else if (index == 0) {
            GameCanvas.gameData.setAllLevels(value);
          } else {
            hero.currentStats[index] = value;
          }break;
        case '\f':
          hero.currentStats[index] += 1;
          break;
        case '\r':
          hero.currentStats[index] -= 1;
        }
      }

      break;
    }
  }

  private void applyMath(String op, char operation) {
    int valueA = 0; int valueB = 0; int commaPos = op.indexOf(44);
    String leftExpr = op.substring(1, commaPos);
    String rightExpr = op.substring(commaPos + 1);
    valueA = readOperand(leftExpr);
    valueB = readOperand(rightExpr);
    switch (operation) {
    case '\n':
      registers[0] = (valueA + valueB);
      break;
    case '\u000E':
      registers[2] = (valueA * valueB);
      break;
    case '\u000B':
      registers[1] = (valueA - valueB);
      if (registers[1] >= 0) break;
      registers[1] = 0; break;
    case '\u000F':
      registers[3] = (valueA / valueB);
      break;
    case '\b':
      cmpResult = (valueA - valueB);
      break;
    }
  }

  public final synchronized void step() { if ((script == null) || (pc >= script.length)) {
      running = false;
      return;
    }
    running = true;
    if (paused) return;

    String op = script[pc];
    int cmd = op.charAt(0);
    // a dialog box left open is closed by the first command that is not another dialog line
    if ((dialogShown) && (cmd != 17))
    {
      dialogShown = false;
      engine.endDialog();
    }
    switch (cmd) {
    case 0:
      pc += 1;
      break;
    case 1:
      pc = op.charAt(1);
      break;
    case 2:
      jumpTarget = op.charAt(1);
      if (cmpResult == 0) { pc = jumpTarget; break;
      }pc += 1;
      break;
    case 3:
      jumpTarget = op.charAt(1);
      if (cmpResult != 0) { pc = jumpTarget; break;
      }pc += 1;
      break;
    case 4:
      jumpTarget = op.charAt(1);
      if (cmpResult > 0) { pc = jumpTarget; break;
      }pc += 1;
      break;
    case 5:
      jumpTarget = op.charAt(1);
      if (cmpResult < 0) { pc = jumpTarget; break;
      }pc += 1;
      break;
    case 6:
      jumpTarget = op.charAt(1);
      if (cmpResult <= 0) { pc = jumpTarget; break;
      }pc += 1;
      break;
    case 7:
      jumpTarget = op.charAt(1);
      if (cmpResult >= 0) { pc = jumpTarget; break;
      }pc += 1;
      break;
    case 9:
      int comma = 0; int value = 0;
      comma = op.indexOf(44);
      value = readOperand(op.substring(comma + 1));
      storeOperand(op.substring(1, comma), (char)cmd, value);
      pc += 1;
      break;
    case 12:
      storeOperand(op.substring(1), (char)cmd, 0);
      pc += 1;
      break;
    case 13:
      storeOperand(op.substring(1), (char)cmd, 0);
      pc += 1;
      break;
    case 8:
    case 10:
    case 11:
    case 14:
    case 15:
      applyMath(op, (char)cmd);
      pc += 1;
      break;
    case 16:
      registers[4] = GraphicsUtil.randomInt(op.charAt(1), op.charAt(2));
      pc += 1;
      break;
    case 17:
      dialogShown = true;
      String dialogText = op.substring(1);
      engine.showDialog(dialogText, false);
      pc += 1;
      paused = true;
      break;
    case 18:
      int len = 0;
      char x; char y;
      len = op.charAt(1);
      String npcName = op.substring(2, len + 2);
      x = op.charAt(len + 2);
      y = op.charAt(len + 3);
      char speed = op.charAt(len + 4);
      if (speed == 'd') {
        paused = true;
        GameCanvas.setSpritePosition(npcName, x, y);
      } else {
        engine.placeSprite(npcName, x, y, speed);
      }
      pc += 1;
      break;
    case 19:
      byte actionCode = 0;
      actionCode = (byte)op.charAt(3);
      if (actionCode < 10)
        GameCanvas.placeHero(op.charAt(1), (byte)op.charAt(2), actionCode);
      else if (actionCode < 20) {
        engine.startMove(op.charAt(1), (byte)op.charAt(2), actionCode - 10);
        paused = true;
      } else {
        GameCanvas.gameData.setState(actionCode - 20);
      }
      pc += 1;
      break;
    case 20:
      engine.setTextPages(op.substring(1), engine.currentScreen, "");
      paused = true;

      pc += 1;
      break;
    case 21:
      int textMode = 0;
      textMode = op.charAt(1) - '0';
      if (textMode == 0) {
        int commaPos = op.indexOf(",", 1);
        String aniName = op.substring(2, commaPos);
        String dialogueText = op.substring(commaPos + 1);
        dialogueText = dialogueText.replace('-', ' ');
        engine.showText(dialogueText, engine.currentScreen, textMode, aniName);
        paused = true;
      }
      pc += 1;
      break;
    case 22:
      String choiceText = op.substring(1);
      choiceText = choiceText.replace('-', ' ');
      engine.showTitle(choiceText, engine.currentScreen);
      paused = true;
      pc += 1;
      break;
    case 23:
      engine.switchMap(op.charAt(1), op.charAt(2), op.charAt(3), op.charAt(4), op.charAt(5), op.charAt(6));
      paused = true;
      pc += 1;
      break;
    case 24:
      int taskId = TaskTable.findTask(op.substring(1));
      if (taskId != -1) {
        TaskTable.states[taskId] = 1;
      }
      engine.showTaskList(3);
      paused = true;
      pc += 1;
      break;
    case 25:
      int endTaskId = TaskTable.findTask(op.substring(1));
      if (endTaskId != -1) {
        TaskTable.states[endTaskId] = 0;
      }
      pc += 1;
      break;
    case 26:
      engine.removeSprite(op.substring(1));
      pc += 1;
      break;
    case 27:
      String objName = op.substring(2);
      short actCode = (short)op.charAt(1);
      if (actCode == 99)
        GameCanvas.showOnlyEntity(objName);
      else if (actCode == 88)
        GameCanvas.setFollowers(true);
      else if (actCode == 89)
        GameCanvas.setFollowers(false);
      else if (actCode < 90)
        GameCanvas.setActionByName(objName, actCode);
      else if (actCode < 100)
        engine.showEmote(objName, actCode - 90);
      else {
        GameCanvas.gameData.setHeroActive(objName, actCode - 100);
      }
      pc += 1;
      break;
    case 28:
      pc += 1;
      break;
    case 29:
      pc += 1;
      break;
    case 30:
      paused = true;
      GameCanvas.gameData.setTarget(op.charAt(1), op.charAt(2));
      pc += 1;
      break;
    case 31:
      String names = op.substring(1);
      int nameLen = names.indexOf("|");
      engine.showChoice(names
        .substring(0, nameLen), names
        .substring(nameLen + 1));
      paused = true;
      pc += 1;
      break;
    case 32:
      short sceneCode = (short)op.charAt(1);
      if (sceneCode == 90) {
        engine.showFaceTitle();
        paused = true;
      }
      else if (sceneCode == 91) {
        engine.raining = true;
      } else if (sceneCode == 92) {
        engine.raining = false;
      } else if (sceneCode == 93) {
        engine.openSaveMenu();
        paused = true;
      } else if (sceneCode == 94) {
        engine.gameOver();
        paused = true;
      } else if (sceneCode == 95) {
        engine.startShake();
      } else if (sceneCode == 96) {
        engine.updateHints();
      }
      else if (sceneCode == 100) {
        engine.startEnding();
        paused = true;
      } else if (sceneCode >= 1000)
        GameCanvas.setLetterbox(sceneCode - 1000);
      else {
        engine.openChest(op.charAt(1));
      }
      pc += 1;
      break;
    case 33:
      engine.markFinished();
      pc += 1;
      break;
    case 34:
      int commaIdx = op.indexOf(',');
      String tag = op.substring(4, commaIdx);
      engine.addEntity(tag, op
        .charAt(1), op
        .charAt(2), op
        .charAt(3), op
        .substring(commaIdx + 1));
      pc += 1;
      break;
    case 42:
      engine.showMessage(op.substring(1), 1);
      pc += 1;
      break;
    case 43:
      try { engine.midlet.platformRequest("http://" + op.substring(1)); } catch (Exception e) {
        e.printStackTrace();
      }
      pc += 1;
      break;
    case 35:
      short menuType = (short)op.charAt(1);
      if (menuType == 0)
        engine.openGoodsMenu(3);
      else {
        engine.openGoodsMenu(17);
      }
      pc += 1;
      paused = true;
      break;
    case 37:
      registers[13] = -1;
      pc += 1;
      String enemyName = op.substring(2);
      short enemyId = -1;
      for (int k = 0; k < GameData.enemyIds.length; k++) {
        if (enemyName.equals(GameData.enemyNames[k])) {
          enemyId = GameData.enemyIds[k];
          break;
        }
      }
      if (enemyId != -1) {
        engine.enterBattle(enemyId, -1);
        paused = true;
      }
      break;
    case 36:
      paused = true;

      pc += 1;
      break;
    case 39:
      // the load script is done: the loading screen starts the map
      engine.loadScriptDone = true;
      pc += 1;
      break;
    case 38:
      engine.playScriptAnim((short)op.charAt(1), (short)op.charAt(2), (short)op.charAt(3), op
        .substring(4));
      pc += 1;
      paused = true;
      break;
    case 40:
      int lastComma = op.lastIndexOf(',');
      String imgName = op.substring(1, lastComma);
      String action = op.substring(lastComma + 1);

      int pathPos = 0;
      if ((pathPos = action.indexOf("path")) != -1) {
        engine.setSpriteText(imgName, action.substring(4));
      } else {
        int npcIndex = Npc.findIndex(imgName);

        if (npcIndex != -1) Npc.npcImageNames[npcIndex] = action;
      }
      pc += 1;
      break;
    default:
      break;
    case 41:
      if (op.charAt(1) != '\005') {
        if (op.charAt(1) == '\007') {
          engine.openMenu(4, 0);
          paused = true;
        } else if (op.charAt(1) == '\t') {
          engine.openMenu(5, 0);
          paused = true;
        } else {
          engine.endDialog();
        }
      }
      pc += 1;
    }
  }
}
