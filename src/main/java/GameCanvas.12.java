import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public abstract class GameCanvas extends Canvas implements Runnable
{
	
	
	public static GameCanvas instance;
	public MIDlet midlet;
	
	/**
	 * Entities are shared statically by every instance, while items and effects belong to each
	 * canvas.
	 */
	public static Vector entities = new Vector();
	public Vector items = new Vector();
	public Vector effects = new Vector();

	private boolean active = true; 

	public static final Font font;
	private static int charWidth = GameCanvas.font.stringWidth("一");
	private static int ticks = 0;
	
	public static GameData gameData;
	protected static Camera camera;

	Controller controller;
	
	public byte mode;

	private String[] textLines;

	public Animation backdrop2;

	public Animation dialog;

	public int heroFrame ;

	public boolean flagX = false;

	public boolean busy2 = false;

	private int saveSlot;

	public int menuIndex = 0;

	public boolean drawBorders;
	private boolean suspended;

	public Scene scene;
	public boolean animating;

	public boolean finished;
	private Image cornerImage;
	private Image cornerImageAlt;

	private Animation cursor2Sprite;

	int dialogType;

	private int dialogX;
	private int dialogY2;

	private int dialogPosX;
	private int dialogPosY;

	private boolean dialogOpen2;

	private int dialogDelay;
	private int dialogFrames;

	private int savedX;
	private int savedY;

	private boolean moveRequested;

	private int moveMode;
	private int targetX;
	private int targetY;
	private int stepX;
	private int stepY;
	
	public ResourceReader audio;
	private byte[] prices;
	private byte[] counts;
	private int cursor2;
	private int sendTotal;

	/**
	 * Without reset, NPCs in state 3 fall back to state 0 with empty text and value 0. Other
	 * states are left as they are.
	 */
	public static void clearSelection(boolean reset) {
		if (reset) {
			gameData.reset();
		} else {
			for (int i = 0; i < entities.size(); ++i) {
				if (entities.elementAt(i) instanceof FaceLoader) {
					FaceLoader npc;
					if ((npc = (FaceLoader)entities.elementAt(i)).state == 3) {
						npc.state = 0;
						npc.text = "";
						npc.value = 0;
					}
				}
			}
		}

	}

	/**
	 * Unlike startEvent, this updates every NPC that shares the id, not just the first.
	 */
	public static void setActionByName(String name, int action)
	{
		int index;
		if ((index = FaceLoader.indexOf(name)) >= 0 && index < FaceLoader.names.length)
		{
			for(int i = 0; i < entities.size(); i++)
			{
				Actor actor;
				if(entities.elementAt(i) instanceof FaceLoader && (actor = (FaceLoader)entities.elementAt(i)).id == index)
				{
					actor.value = action;

				}
			}

		}
	}

	/**
	 * The hero name only changes heroFrame and refreshes gameData. For any other name, only the
	 * first matching NPC is changed. Its value is saved in savedValue before being set to 7, so
	 * checkScripts can restore it.
	 */
	public final void startEvent(String npcName, int type)
	{
		if (npcName.equals("龙扬"))
		{
			this.heroFrame = 275 + type;
			gameData.refresh();
			return;
		}
		int index;
		if ((index = FaceLoader.indexOf(npcName)) >= 0 && index < FaceLoader.names.length)
		{
			for(int i = 0; i < entities.size(); i++)
			{
				FaceLoader npc;
				if (entities.elementAt(i) instanceof FaceLoader && (npc = (FaceLoader)entities.elementAt(i)).id == index) {
					this.heroFrame = 275 + type;
					Actor actor = npc;
					npc.savedValue = actor.value;
					actor.value = 7;
					return;
				}
			}

		}
	}

	/**
	 * Only NPCs in state 3 are affected. Params 0 to 3 shift them by half of scrollStep, so a step
	 * of 8 moves them 4 pixels. Param 9 swaps the frame set and keeps value 1 by skipping the
	 * reset below. Any other param only resets value.
	 */
	public static void nudgeEntities(int param) {
		for (int i = 0; i < entities.size(); i++) {
			FaceLoader npc;
			if (entities.elementAt(i) instanceof FaceLoader && (npc = (FaceLoader)entities.elementAt(i)).state == 3) {
				switch (param) {
				case 0:
					npc.x -= gameData.scrollStep / 2;
					break;
				case 1:
					npc.x += gameData.scrollStep / 2;
					break;
				case 2:
					npc.y -= gameData.scrollStep / 2;
					break;
				case 3:
					npc.y += gameData.scrollStep / 2;
					break;
				case 9:
					npc.setFrameSet(gameData.frameSet);
					npc.value = 1;
					continue;
				}

				npc.value = 0;
			}
		}

	}

	public final void addEntity(String name, int x, int y, int typeCode, String type)
	{
		// Coordinates outside the camera grid are dropped silently, with no entity created.
		if (x < 0 || y < 0 || x >= camera.cols || y >= camera.rows) return;

		int dir;
		// The tens give the face id and the units give the direction. For example, 24 gives face 2
		// and direction 4, and that pair also sets controller.pending.
		int faceId = typeCode / 10;
		dir = typeCode % 10;
		FaceLoader newNpc = FaceLoader.create(name, x, y, dir, type, faceId);

		if (type.length() < 2) {
			markSpriteTiles(true, newNpc);
		}
		entities.addElement(newNpc);

		if (name.equals("老板娘被杀")) {
			removeSprite("老板娘");
		}
		if (faceId == 2 && dir == 4)
		{
			controller.pending = true;
		}
	}

	public static void addEntityDirect(String name, int x, int y, int dir, String type)
	{
		FaceLoader npc = FaceLoader.create(name, x, y, dir, type);
		entities.addElement(npc);
	}


	public static void updateStat(int stat, int param1, int param2) {
		gameData.setStat(stat, param1, param2);
	}

	private static int countObstacles(int x)
	{
		int i = 0;
		for (int i2 = 0; i2 < entities.size(); i2++)
		{
			if (entities.elementAt(i2) instanceof StageData)
			{
				entities.elementAt(i2);

				i++;
			}
		}
		return i;
	}

	/**
	 * Corners are 9x9 images, so every edge line starts and stops 9 pixels in to leave room for
	 * them. With k = 100, the top edge runs from i + 9 to i + 91. The fill is inset by 4, and the
	 * corners are drawn last so they sit on top.
	 */
	public final void drawFrame(Graphics g, int i, int j, int k, int l, int style)
	{
		// The clip is reset to the whole screen both before and after drawing, so a clip left by a
		// caller cannot cut the frame and later drawing is not limited by it.
		g.setClip(0, 0, 240, 320);
		if (style == 0)
			g.setColor(0x5a2003);
		else
			g.setColor(0x4550);
		g.drawLine(i + 9, j, (i + k) - 9, j);
		g.drawLine(i, j + 9, i, (j + l) - 9);
		g.drawLine(i + k - 1, j + 9, i + k - 1, (j + l) - 9);
		g.drawLine(i + 9, (j + l) - 1, (i + k) - 9, (j + l) - 1);
		if (style == 0)
			g.setColor(0xe6c168);
		else
			g.setColor(0xea8624);
		g.drawRect(i + 9, j + 1, k - 18, 1);
		g.drawRect(i + 1, j + 9, 1, l - 18);
		g.drawRect((i + k) - 3, j + 9, 1, l - 18);
		g.drawRect(i + 9, (j + l) - 3, k - 18, 1);
		if (style == 0)
			g.setColor(0x5a2003);
		else
			g.setColor(0x4550);
		g.drawLine(i + 9, j + 3, (i + k) - 9, j + 3);
		g.drawLine(i + 3, j + 9, i + 3, (j + l) - 9);
		g.drawLine((i + k) - 4, j + 9, (i + k) - 4, (j + l) - 9);
		g.drawLine(i + 9, (j + l) - 4, (i + k) - 9, (j + l) - 4);
		if (style == 0)
			g.setColor(0xe9a523);
		else
			g.setColor(0x98595);
		g.fillRect(i + 4, j + 4, k - 8, l - 8);
		if (style == 0)
		{
			GraphicsUtil.drawRegion(g, cornerImage, i, j, 0, 0, 9, 9, 0);
			GraphicsUtil.drawRegion(g, cornerImage, (i + k) - 9, j, 0, 0, 9, 9, 5);
			GraphicsUtil.drawRegion(g, cornerImage, i, (j + l) - 9, 0, 0, 9, 9, 1);
			GraphicsUtil.drawRegion(g, cornerImage, (i + k) - 9, (j + l) - 9, 0, 0, 9, 9, 7);
		}
		else
		{
			GraphicsUtil.drawRegion(g, cornerImageAlt, i, j, 0, 0, 9, 9, 0);
			GraphicsUtil.drawRegion(g, cornerImageAlt, (i + k) - 9, j, 0, 0, 9, 9, 5);
			GraphicsUtil.drawRegion(g, cornerImageAlt, i, (j + l) - 9, 0, 0, 9, 9, 1);
			GraphicsUtil.drawRegion(g, cornerImageAlt, (i + k) - 9, (j + l) - 9, 0, 0, 9, 9, 7);
		}
		g.setClip(0, 0, 240, 320);
	}

	private void focusEntity(String name)
	{
		int index;
		if ((index = FaceLoader.indexOf(name)) >= 0 && index < FaceLoader.names.length) {
			for(int i = 0; i < entities.size(); i++) {
				DrawItem item;
				if (entities.elementAt(i) instanceof FaceLoader && (item = (FaceLoader)entities.elementAt(i)).id == index) {
					this.dialogPosX = item.y - camera.scrollX;
					this.dialogPosY = item.x - camera.scrollY;
					return;
				}
			}
		}
	}

	/**
	 * Types 101 and 102 also set busy2. Type 104 uses a fixed position, sets dialogY2 to -1 and
	 * adds a 20-tick delay. Unknown types centre the dialog on the 240x320 screen.
	 */
	public final void showDialog(int type, int posY, int posX, String content) {
		this.cursor2Sprite = new Animation(content);
		this.dialogType = type;
		this.dialogX = posX;
		this.dialogY2 = posY;
		this.dialogOpen2 = true;
		switch (type) {
		case 100:
			this.focusEntity("灵云");
			break;
		case 101:
			this.focusEntity("教主");
			this.busy2 = true;
			break;
		case 102:
			this.focusEntity("老乞丐");
			this.busy2 = true;
			break;
		case 103:
			this.focusEntity("门");
			break;
		case 104:
			this.dialogPosX = 275;
			this.dialogPosY = 160;
			this.dialogY2 = -1;
			this.dialogDelay = 20;
			break;
		case 105:
			this.focusEntity("老乞丐");
			this.dialogFrames = 4;
			break;
		default:
			this.dialogPosX = 120;
			this.dialogPosY = 160;
		}

	}

	/**
	 * Type 0 remembers the current scroll and then heads for the tile; type 1 heads for the tile
	 * without remembering; type 2 returns to the remembered scroll and sets moveMode to -2.
	 */
	public final void startMove(int eventX, int eventY, int actionType) {
		this.moveRequested = true;
		this.moveMode = -1;
		switch(actionType) {
		case 0:
			this.savedX = camera.scrollX;
			this.savedY = camera.scrollY;
			this.targetX = eventX * camera.tileSize;
			this.targetY = eventY * camera.tileSize;
			break;
		case 1:
			this.targetX = eventX * camera.tileSize;
			this.targetY = eventY * camera.tileSize;
			break;
		case 2:
			this.moveMode = -2;
			this.targetX = this.savedX;
			this.targetY = this.savedY;
		}

		if (this.targetX < 4) {
			this.targetX = 4;
		}

		if (this.targetY < 4) {
			this.targetY = 4;
		}

		// The scroll is clamped to pixelWidth - 244. For a 480-pixel map, targetX is at most 236.
		// A map no wider than the 240-pixel screen never scrolls sideways.
		if (camera.pixelWidth > 240) {
			if (this.targetX > camera.pixelWidth - 240 - 4) {
				this.targetX = camera.pixelWidth - 240 - 4;
			}
		} else {
			this.targetX = camera.scrollX;
			this.stepX = 0;
		}

		if (camera.pixelHeight > 320) {
			if (this.targetY > camera.pixelHeight - camera.bottomMargin - 4) {
				this.targetY = camera.pixelHeight - camera.bottomMargin - 4;
			}
		} else {
			this.targetY = camera.scrollY;
			this.stepY = 0;
		}

		// Scrolling moves 4 pixels per step toward the target. Equal coordinates give a step of 0,
		// so an axis pinned above ends with no movement.
		if (this.targetX > camera.scrollX) {
			this.stepX = 4;
		} else if (this.targetX < camera.scrollX) {
			this.stepX = -4;
		} else {
			this.stepX = 0;
		}

		if (this.targetY > camera.scrollY) {
			this.stepY = 4;
		} else if (this.targetY < camera.scrollY) {
			this.stepY = -4;
		} else {
			this.stepY = 0;
		}

	}

	/**
	 * Exactly the matching NPCs end up selected. When none match, gameData.highlight is turned on
	 * instead.
	 */
	public static void selectEntity(String name)
	{
		boolean done = false;
		for(int i = 0; i < entities.size(); i++)
		{
			if(entities.elementAt(i) instanceof FaceLoader)
			{
				Actor actor;
				if((actor = (FaceLoader)entities.elementAt(i)).id == FaceLoader.indexOf(name))
				{
					gameData.highlight = false;
					actor.selected = true;
					done = true;
				}
				else
				{
					actor.selected = false;
				}
			}
		}

		if (!done)
		{
			gameData.highlight = true;
		}
	}

	/**
	 * This runs repeatedly. Each scripted event is gated by events[1] plus a per-name flag, and
	 * the flag or events[1] is advanced straight after runScript so the same script does not start
	 * again on the next call.
	 */
	private void checkScripts()
	{
		if(finished)
		{
			// A finished sequence only releases the controller once no state-0 NPC still has value
			// 1.
			boolean allReady = true;
			for(int i = 0; i < entities.size(); i++)
			{
				if(entities.elementAt(i) instanceof FaceLoader)
				{
					FaceLoader npc = (FaceLoader)entities.elementAt(i);
					if(npc.state == 0 && npc.value == 1)
					{
						allReady = false;
						break;
					}
				}
			}
			if(allReady)
			{
				finished = false;
				controller.pending = false;
			}
		}

		if(animating)
		{
			backdrop2.advance(heroFrame, 1);
			if(backdrop2.isSet(heroFrame))
			{
				backdrop2.setFlag(heroFrame, 0);
				if (gameData.state == 4)
				{
					gameData.state = gameData.prevState;
				}
				// This undoes startEvent by giving back each NPC's value that was parked in
				// savedValue while it held 7.
				for(int i = 0; i < entities.size(); i++)
				{
					FaceLoader npc;
					if(entities.elementAt(i) instanceof FaceLoader && (npc = (FaceLoader)entities.elementAt(i)).state == 0 && npc.value == 7)
					{
						npc.value = npc.savedValue;
					}
				}

				animating = false;
				controller.pending = false;
			}
		}

		// 事件触发检查
		switch(camera.chapter)
		{
		case 2:
			if(gameData.events[1] == 0 && FaceLoader.flags[FaceLoader.indexOf("农民被打")] == 0)
			{
				controller.runScript("/script/mandead.scr");
				FaceLoader.flags[FaceLoader.indexOf("农民被打")] = 1;
			}
			else if(gameData.events[1] == 2 && FaceLoader.flags[FaceLoader.indexOf("老板娘")] == 0)
			{
				controller.runScript("/script/landlady.scr");
				FaceLoader.flags[FaceLoader.indexOf("老板娘")] = 1;
			}
			else if(gameData.events[1] == 4 && FaceLoader.flags[FaceLoader.indexOf("老板娘")] == 2)
			{
				controller.runScript("/script/landlady.scr");
				FaceLoader.flags[FaceLoader.indexOf("老板娘")] = 3;
			}
			break;
		case 3:
			if(gameData.events[1] == 3 && FaceLoader.flags[FaceLoader.indexOf("少妇")] == 0)
			{
				controller.runScript("/script/queen.scr");
				FaceLoader.flags[FaceLoader.indexOf("少妇")] = 1;
			}
			break;
		case 5:
			if(gameData.events[1] == 6 && FaceLoader.flags[FaceLoader.indexOf("三王子")] == 0)
			{
				controller.runScript("/script/wangziC.scr");
				FaceLoader.flags[FaceLoader.indexOf("三王子")] = 1;
			}
			else if(gameData.events[1] == 6 && FaceLoader.flags[FaceLoader.indexOf("三王子")] == 2 && gameData.getStrength() < 10 && gameData.getWisdom() < 10)
			{
				controller.runScript("/script/wangziC.scr");
				FaceLoader.flags[FaceLoader.indexOf("三王子")] = 3;
			}
			else if(gameData.events[1] == 7)
			{
				controller.runScript("/script/rain.scr");
				gameData.events[1] = 8;
				updateHints();
			}
			break;
		case 7:
			if(gameData.events[1] == 9 && FaceLoader.flags[FaceLoader.indexOf("老乞丐")] == 0)
			{
				controller.runScript("/script/qigaiDown.scr");
				FaceLoader.flags[FaceLoader.indexOf("老乞丐")] = 1;
			}
			else if(gameData.events[1] == 11)
			{
				controller.runScript("/script/waken.scr");
				gameData.events[1] = 12;
				updateHints();
			}
			break;
		case 9:
			if(gameData.events[1] == 19 && FaceLoader.flags[FaceLoader.indexOf("老板")] == 1)
			{
				controller.runScript("/script/rest.scr");
				FaceLoader.flags[FaceLoader.indexOf("老板")] = 2;
			}
			break;
		case 13:
			if(gameData.events[1] == 21 && FaceLoader.flags[FaceLoader.indexOf("慕凝")] == 2)
			{
				controller.runScript("/script/muning.scr");
				FaceLoader.flags[FaceLoader.indexOf("慕凝")] = 3;
			}
			break;
		case 15:
			if(gameData.events[1] == 26 && gameData.getStrength() < 12 && gameData.getWisdom() == 8 && FaceLoader.flags[FaceLoader.indexOf("大王子")] == 0)
			{
				controller.runScript("/script/wangziA.scr");
				FaceLoader.flags[FaceLoader.indexOf("大王子")] = 1;
			}
			break;
		case 16:
			if(gameData.events[1] == 27)
			{
				controller.runScript("/script/injure.scr");
				gameData.events[1] = 28;
				updateHints();
			}
			break;
		case 18:
			if(gameData.events[1] == 29)
			{
				controller.runScript("/script/event29.scr");
				gameData.events[1] = 30;
				updateHints();
			}
			break;
		case 19:
			if(gameData.events[1] == 30 && FaceLoader.flags[FaceLoader.indexOf("晴儿")] == 1)
			{
				controller.runScript("/script/qinger.scr");
				FaceLoader.flags[FaceLoader.indexOf("晴儿")] = 2;
			}
			else if(gameData.events[1] == 32)
			{
				controller.runScript("/script/event32.scr");
				gameData.events[1] = 33;
				updateHints();
			}
			break;
		case 20:
			if(gameData.events[1] == 31)
			{
				controller.runScript("/script/cure.scr");
				gameData.events[1] = 32;
				updateHints();
			}
			break;
		case 23:
			if(gameData.events[1] == 34)
			{
				controller.runScript("/script/event34.scr");
				gameData.events[1] = 35;
				updateHints();
			}
			break;
		case 27:
			if(gameData.events[1] == 37 && FaceLoader.flags[FaceLoader.indexOf("剑客")] == 0)
			{
				controller.runScript("/script/sword.scr");
				FaceLoader.flags[FaceLoader.indexOf("剑客")] = 1;
			}
			break;
		case 29:
			if(gameData.events[1] == 39 && gameData.getWisdom() < 12 && FaceLoader.flags[FaceLoader.indexOf("圣母")] == 0)
			{
				controller.runScript("/script/shengmu.scr");
				FaceLoader.flags[FaceLoader.indexOf("圣母")] = 1;
			}
			break;
		case 31:
			if(gameData.events[1] == 40 && FaceLoader.flags[FaceLoader.indexOf("亲王")] == 0)
			{
				controller.runScript("/script/king.scr");
				FaceLoader.flags[FaceLoader.indexOf("亲王")] = 1;
			}
			break;
		case 101:
			if(gameData.events[1] == 15 && FaceLoader.flags[FaceLoader.indexOf("二王子")] == 0)
			{
				controller.runScript("/script/wangziB.scr");
				FaceLoader.flags[FaceLoader.indexOf("二王子")] = 1;
			}
			else if(gameData.events[1] == 25 && FaceLoader.flags[FaceLoader.indexOf("常遇春")] == 0)
			{
				controller.runScript("/script/yuchun.scr");
				FaceLoader.flags[FaceLoader.indexOf("常遇春")] = 1;
			}
			break;
		case 102:
			if(gameData.events[1] == 20 && FaceLoader.flags[FaceLoader.indexOf("慕凝")] == 0)
			{
				controller.runScript("/script/muning.scr");
				FaceLoader.flags[FaceLoader.indexOf("慕凝")] = 1;
			}
			else if(gameData.events[1] == 22)
			{
				controller.runScript("/script/sex.scr");
				gameData.events[1] = 23;
				updateHints();
			}
			break;
		case 103:
			if(gameData.events[1] == 41)
			{
				controller.runScript("/script/end.scr");
				gameData.events[1] = 42;
			}
			break;
		case 104:
			if(gameData.events[1] == 10 && FaceLoader.flags[FaceLoader.indexOf("灵云")] == 0)
			{
				controller.runScript("/script/dream.scr");
				FaceLoader.flags[FaceLoader.indexOf("灵云")] = 1;
			}
			break;
		case 105:
			if(gameData.events[1] == 10 && FaceLoader.flags[FaceLoader.indexOf("灵云")] == 2 && gameData.getWisdom() < 14)
			{
				controller.runScript("/script/dream.scr");
				FaceLoader.flags[FaceLoader.indexOf("灵云")] = 3;
			}
		}

	}

	/**
	 * The scene is paused before dispose and then dropped, so later null checks skip it.
	 */
	private void releaseMusic()
	{
		if (scene != null)
		{
			scene.pause();
			scene.dispose();
			scene = null;
		}
	}

	/**
	 * Menu indices 0, 1 and 8 leave the scene and the suspended flag alone. showNotify must test
	 * the same indices, or suspended could stay set.
	 */
	protected void hideNotify()
	{
		if (menuIndex != 0 && menuIndex != 1 && menuIndex != 8)
		{
			if (scene != null)
			{
				scene.pause();
			}
			suspended = true;
		}
	}

	protected void showNotify()
	{
		if (menuIndex != 0 && menuIndex != 1 && menuIndex != 8)
		{
			if (scene != null)
			{
				scene.resume();
			}
			suspended = false;
		}
	}

	/**
	 * Previous prices are kept when the store is empty or cannot be read.
	 */
	private void loadPrices()
	{
		byte[] data;
		if ((data = accessRecordStore(true, null, "price")) != null) this.prices = data;
	}

	/**
	 * Reads or replaces record 1 of the named store. A write deletes the store first, so the
	 * reopened store is normally empty and takes the payload with addRecord; setRecord only runs
	 * if that delete failed. A write with a null payload does nothing. Every failure is swallowed
	 * and returns null.
	 */
	private static byte[] accessRecordStore(boolean read, byte[] payload, String storeName)
	{
		byte[] result = null;
		if (payload != null || read) {
			if (!read) {
				try {
					RecordStore.deleteRecordStore(storeName);
				} catch (Exception ignored) {
				}
			}

			try {
				RecordStore store;
				if ((store = RecordStore.openRecordStore(storeName, true)).getNumRecords() == 0) {
					if (!read) {
						store.addRecord(payload, 0, payload.length);
					}
				} else if (read) {
					result = store.getRecord(1);
				} else {
					store.setRecord(1, payload, 0, payload.length);
				}

				store.closeRecordStore();
			} catch (Exception ignored) {
			}

		}
		return result;
	}

	/**
	 * The entry is chosen from prices[index]. The second argument is true only while counts[index]
	 * is still 0.
	 */
	private void buildSmsText(int index)
	{
		if (this.counts[index] > 0) {
			this.audio.select(this.prices[index], false);
		} else {
			this.audio.select(this.prices[index], true);
		}

		this.cursor2 = 0;
		this.sendTotal = this.audio.getCount();
		StringBuffer buffer = new StringBuffer();
		// When the first entry has type 2, the text comes from the following entry and an extra
		// notice is appended.
		if (this.audio.getType(this.cursor2) == 2) {
			buffer.append(this.audio.getText(this.cursor2 + 1));
		} else {
			buffer.append(this.audio.getText(this.cursor2));
		}

		buffer.append("|");
		buffer.append("您已经发送");
		buffer.append(this.counts[index]);
		buffer.append("条短信，还需发送");
		// cursor2 was just reset to 0, so this reports the full count from the reader.
		buffer.append(this.sendTotal - this.cursor2);
		buffer.append("条短信。");
		if (this.audio.getType(this.cursor2) == 2) {
			buffer.append("第一条免费短信是用来接收免费游戏信息。");
		}

		// Lines are wrapped to 220 pixels.
		this.textLines = wrapText(buffer.toString(), 220, index);
	}
	
	
}
