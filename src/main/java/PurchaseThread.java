/**
 * Runs a shop purchase in steps on its own thread. It reports failure on any exception, and on
 * success applies the effect for slotIndex.
 */
final class PurchaseThread extends Thread
{

    private int slotIndex;
    private int progress;
    private int total;
    private Game game;

    public PurchaseThread(Game game, int i)
    {
        this.game = game;
        game.prepare();
        // The purchase lock is taken in the constructor, before the thread starts. Every exit path
        // in run then clears the buying state.
        Game.lockPurchase(game);
        slotIndex = i;
        total = game.shop.stepCount();
        progress = 0;
    }

    public final synchronized void run()
    {
        try
        {
            // Pays one step per second until every step is paid
            while (progress < total) 
            {
                game.showMessage(Game.getStatusText(game), 0);
                sleep(1000L);
                // A failed step throws, which jumps to the failure handling below. Steps already
                // paid are not rolled back.
                if (!game.shop.tryBuy(slotIndex, Game.getCosts(game)[slotIndex], Game.getStep(game), true))
                    throw new Exception();
                progress++;
                Game.getCounts(game)[slotIndex]++;
                Game.getCosts(game)[slotIndex] -= game.shop.costAt(Game.getStep(game));
                Game.setStep(game, Game.getStep(game) + 1);
                game.refreshUi();
                Game.refreshPanel(game);
            }
        }
        catch (Exception e)
        {
            Game.resetBuyState();
            game.showMessage("\u8D2D\u4E70\u5931\u8D25", 1);
            Game.setBuying(game, false);
            return;
        }
        // This is always true after a normal loop exit; the else branch is a fallback.
        if (progress >= total)
        {
            switch (slotIndex) 
            {
            case 1: // '\001'
                // Slots 1, 2, 5 and 7 set unlock flags and keep their counts and costs. The other
                // slots reset count and cost so they can be bought again.
                game.unlockMap = 1;
                break;

            case 2: // '\002'
                game.unlockSkill = 1;
                game.needsRefresh = true;
                break;

            case 5: // '\005'
                game.unlockItem = 1;
                break;

            case 7: // '\007'
                game.unlockShop = 1;
                break;

            case 0: // '\0'
                Game.gameProgress.boostAllLevels(10);
                Game.getCounts(game)[slotIndex] = 0;
                Game.getCosts(game)[slotIndex] = game.shop.baseCost(slotIndex);
                break;

            case 10: // '\n'
                // Money in stats[0] is capped at 99999 before the item price is subtracted. For
                // example, 50000 + 60000 is clamped to 99999, and a price of 500 leaves 99499.
                Game.gameProgress.stats[0] += 60000;
                if (Game.gameProgress.stats[0] >= 99999)
                    Game.gameProgress.stats[0] = 99999;
                game.party.item = new GoodsItem(game.party.itemId);
                Game.gameProgress.stats[0] -= game.party.item.price;
                game.party.applyItem();
                Game.getCounts(game)[slotIndex] = 0;
                Game.getCosts(game)[slotIndex] = game.shop.baseCost(slotIndex);
                break;

            case 11: // '\013'
                Game.gameProgress.addItem(2, GameData.getGoodsIdByName("\u91D1\u94A5\u5319"), 10);
                Game.getCounts(game)[slotIndex] = 0;
                Game.getCosts(game)[slotIndex] = game.shop.baseCost(slotIndex);
                break;

            case 6: // '\006'
                game.party.clearFlags();
                Game.getCounts(game)[slotIndex] = 0;
                Game.getCosts(game)[slotIndex] = game.shop.baseCost(slotIndex);
                break;

            case 3: // '\003'
                Game.gameProgress.stats[0] += 60000;
                if (Game.gameProgress.stats[0] >= 99999)
                    Game.gameProgress.stats[0] = 99999;
                Game.getCounts(game)[slotIndex] = 0;
                Game.getCosts(game)[slotIndex] = game.shop.baseCost(slotIndex);
                break;

            case 4: // '\004'
                Game.gameProgress.stats[2] += 10000;
                if (Game.gameProgress.stats[2] >= 99999)
                    Game.gameProgress.stats[2] = 99999;
                Game.getCounts(game)[slotIndex] = 0;
                Game.getCosts(game)[slotIndex] = game.shop.baseCost(slotIndex);
                break;

            case 8: // '\b'
                Role character = (Role)Game.gameProgress.characters.elementAt(0);
                // Adds 4800 to stat 11 of the first character, then recomputes levels. Unlike the
                // clamped stats above, this one is not capped.
                character.currentStats[11] += 4800;
                Game.gameProgress.updateLevel();
                break;

            case 9: // '\t'
                Role role = (Role)Game.gameProgress.characters.elementAt(0);
                role.currentStats[11] += 4800;
                Game.gameProgress.updateLevel();
                Game.gameProgress.setAllLevels(70);
                Npc.flags[Npc.findIndex("\u5546\u4EBA")] = 1;
                break;
            }
            game.refreshUi();
            Game.refreshPanel(game);
            Game.resetBuyState();
            game.showMessage("\u8D2D\u4E70\u6210\u529F", 3);
            Game.setBuying(game, false);
            // Only slot 5 switches the screen and clears the purchasing flag.
            if (slotIndex == 5)
            {
                game.setScreen(1);
                Game.setPurchasing(game, false);
            }
        } else
        {
            Game.resetBuyState();
            game.showMessage("\u8D2D\u4E70\u5931\u8D25", 1);
            Game.setBuying(game, false);
        }
    }
}
