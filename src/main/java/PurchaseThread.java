/**
 * Runs a paid purchase for one shop slot as a background thread and grants the slot's reward once
 * every step is paid. The constructor reloads settings and prices and takes the step count from
 * game.audio. run then charges one step per second through audio.tryBuy and saves counters and
 * prices after each step. A failed step throws into the catch, which shows the failure message and
 * returns without granting anything. On completion, run applies the slot's reward, saves again and
 * shows the success message.
 */
final class PurchaseThread extends Thread
{

    /**
     * Index into the per-slot arrays from getCounts and getPrices, and the key of the reward
     * switch.
     */
    private int slotIndex;
    private int progress;
    private int total;
    private GameCanvas game;

    public PurchaseThread(GameCanvas game, int i)
    {
        this.game = game;
        game.loadSettings();
        // Settings and prices are reloaded in the constructor, before the thread starts. Every exit
        // path in run then clears the buying state.
        GameCanvas.runLoadPrices(game);
        slotIndex = i;
        // If getCount returns 0 or less, the loop in run is skipped and the reward is granted with
        // no payment step.
        total = game.audio.getCount();
        progress = 0;
    }

    public final synchronized void run()
    {
        try
        {
            // Pays one step per second until every step is paid
            while (progress < total) 
            {
                game.showMessage(GameCanvas.getTitle(game), 0);
                sleep(1000L);
                // A false result is turned into an exception, so a refused step shares the catch
                // path with an interrupted sleep.
                if (!game.audio.tryBuy(slotIndex, GameCanvas.getPrices(game)[slotIndex], GameCanvas.getCursor(game), true))
                    throw new Exception();
                progress++;
                // Counters and prices are updated and saved after each step, so a failure at step
                // 2 of 3 keeps step 1's count and price reduction already saved.
                GameCanvas.getCounts(game)[slotIndex]++;
                GameCanvas.getPrices(game)[slotIndex] -= game.audio.getValue(GameCanvas.getCursor(game));
                // The cursor advances once per paid step, so each step charges the value at the
                // next position.
                GameCanvas.setCursor(game, GameCanvas.getCursor(game) + 1);
                game.saveData();
                GameCanvas.savePrices(game);
            }
        }
        catch (Exception e)
        {
            GameCanvas.clearKeys();
            game.showMessage("\u8D2D\u4E70\u5931\u8D25", 1);
            GameCanvas.clearWaitingInput(game, false);
            return;
        }
        if (progress >= total)
        {
            // Slots 1, 2, 5 and 7 set a one-off flag and keep their counters. Slots 0, 3, 4, 6, 10
            // and 11 reset count and price from audio.getPrice so they can be bought again. Slots
            // 8 and 9 do neither.
            switch (slotIndex) 
            {
            case 1: // '\001'
                game.mode = 1;
                break;

            case 2: // '\002'
                game.attackKeyCount = 1;
                game.busy = true;
                break;

            case 5: // '\005'
                game.mode2 = 1;
                break;

            case 7: // '\007'
                game.formationLevel = 1;
                break;

            case 0: // '\0'
                GameCanvas.gameData.boostAllLevels(10);
                GameCanvas.getCounts(game)[slotIndex] = 0;
                GameCanvas.getPrices(game)[slotIndex] = game.audio.getPrice(slotIndex);
                break;

            case 10: // '\n'
                GameCanvas.gameData.stats[0] += 60000;
                // stats[0] is capped after the addition: 50000 becomes 110000 and is cut to 99999.
                if (GameCanvas.gameData.stats[0] >= 99999)
                    GameCanvas.gameData.stats[0] = 99999;
                game.assets.pendingItem = new GoodsItem(game.assets.reviveItemId);
                // The revive item's price is subtracted after the cap, so with a price of 500 the
                // example above ends at 99499.
                GameCanvas.gameData.stats[0] -= game.assets.pendingItem.price;
                game.assets.applyReviveItem();
                GameCanvas.getCounts(game)[slotIndex] = 0;
                GameCanvas.getPrices(game)[slotIndex] = game.audio.getPrice(slotIndex);
                break;

            case 11: // '\013'
                GameCanvas.gameData.addItem(2, GameData.getGoodsIdByName("\u91D1\u94A5\u5319"), 10);
                GameCanvas.getCounts(game)[slotIndex] = 0;
                GameCanvas.getPrices(game)[slotIndex] = game.audio.getPrice(slotIndex);
                break;

            case 6: // '\006'
                game.assets.restoreAll();
                GameCanvas.getCounts(game)[slotIndex] = 0;
                GameCanvas.getPrices(game)[slotIndex] = game.audio.getPrice(slotIndex);
                break;

            case 3: // '\003'
                GameCanvas.gameData.stats[0] += 60000;
                if (GameCanvas.gameData.stats[0] >= 99999)
                    GameCanvas.gameData.stats[0] = 99999;
                GameCanvas.getCounts(game)[slotIndex] = 0;
                GameCanvas.getPrices(game)[slotIndex] = game.audio.getPrice(slotIndex);
                break;

            case 4: // '\004'
                GameCanvas.gameData.stats[2] += 10000;
                if (GameCanvas.gameData.stats[2] >= 99999)
                    GameCanvas.gameData.stats[2] = 99999;
                GameCanvas.getCounts(game)[slotIndex] = 0;
                GameCanvas.getPrices(game)[slotIndex] = game.audio.getPrice(slotIndex);
                break;

            case 8: // '\b'
                Role character = (Role)GameCanvas.gameData.characters.elementAt(0);
                character.currentStats[11] += 4800;
                GameCanvas.gameData.updateLevel();
                break;

            case 9: // '\t'
                Role role = (Role)GameCanvas.gameData.characters.elementAt(0);
                role.currentStats[11] += 4800;
                GameCanvas.gameData.updateLevel();
                GameCanvas.gameData.setAllLevels(70);
                Npc.flags[Npc.findIndex("\u5546\u4EBA")] = 1;
                break;
            }
            // The reward is saved before the success message, in the same order as the per-step
            // saves in the loop.
            game.saveData();
            GameCanvas.savePrices(game);
            GameCanvas.clearKeys();
            game.showMessage("\u8D2D\u4E70\u6210\u529F", 3);
            GameCanvas.clearWaitingInput(game, false);
            // Only slot 5 saves the game at once and clears the purchasing flag.
            if (slotIndex == 5)
            {
                game.startBattle(1);
                GameCanvas.clearRedraw(game, false);
            }
        } else
        {
            GameCanvas.clearKeys();
            game.showMessage("\u8D2D\u4E70\u5931\u8D25", 1);
            GameCanvas.clearWaitingInput(game, false);
        }
    }
}
