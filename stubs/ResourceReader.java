// Stand-in for the SMS billing service (the fee table reader and SMS sender behind the game's paid
// features), which no registry serves. It reads the fee table the game ships as /game.png (a data
// file, not an image) and sends nothing: every purchase stays unpaid.
//
// Layout of /game.png (DataInputStream, big-endian; prices and values in jiao, 1/10 yuan, below
// 128 as the game keeps prices in bytes):
//   u8  slotCount                     purchase slots (the game uses 12: 0..11)
//   slotCount x u8  basePrice         the price of each slot, returned by readAll/getPrice
//   u8  planCount
//   planCount x {                     the SMS steps that pay one price
//     u8  price                       the (remaining) price the plan pays, matched by select
//     u8  stepCount
//     stepCount x { u8 type; u8 value; UTF text }
//   }                                 type 2 is a free first SMS, sent only on a first purchase
// Without the file every slot costs 0.

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

public class ResourceReader {
  private final String name;
  private byte[] basePrices = new byte[12];
  // One Object[] { Integer price, int[] types, int[] values, String[] texts } per plan.
  private Vector plans = new Vector();
  // The steps chosen by select; before any select, one SMS of no value.
  private int[] types = { 0 };
  private int[] values = { 0 };
  private String[] texts = { "" };

  public ResourceReader(MIDlet midlet, String name) {
    this.name = name;
  }

  /** Reads the fee table and returns the base price of every slot. */
  public byte[] readAll() {
    try {
      DataInputStream in = new DataInputStream(getClass().getResourceAsStream(name));
      byte[] prices = new byte[in.readUnsignedByte()];
      in.readFully(prices);
      Vector list = new Vector();
      for (int p = in.readUnsignedByte(); p > 0; p--) {
        Integer price = new Integer(in.readUnsignedByte());
        int n = in.readUnsignedByte();
        int[] t = new int[n];
        int[] v = new int[n];
        String[] s = new String[n];
        for (int i = 0; i < n; i++) {
          t[i] = in.readUnsignedByte();
          v[i] = in.readUnsignedByte();
          s[i] = in.readUTF();
        }
        list.addElement(new Object[] { price, t, v, s });
      }
      in.close();
      basePrices = prices;
      plans = list;
    } catch (Exception e) {
      e.printStackTrace();
    }
    byte[] copy = new byte[basePrices.length];
    System.arraycopy(basePrices, 0, copy, 0, copy.length);
    return copy;
  }

  /** Chooses the SMS steps that pay price; the free first SMS only when first. */
  public void select(int price, boolean first) {
    Object[] plan = null;
    for (int i = 0; i < plans.size() && plan == null; i++) {
      if (((Integer) ((Object[]) plans.elementAt(i))[0]).intValue() == price) {
        plan = (Object[]) plans.elementAt(i);
      }
    }
    int n = 0;
    for (int i = 0; plan != null && i < ((int[]) plan[1]).length; i++) {
      if (first || ((int[]) plan[1])[i] != 2) {
        n++;
      }
    }
    if (n == 0) {
      // No plan (or no step) for this price: one SMS for the whole price, so a purchase always
      // has a step to pay.
      plan = new Object[] { null, new int[] { 0 }, new int[] { price }, new String[] { "" } };
      n = 1;
    }
    int[] t = (int[]) plan[1];
    types = new int[n];
    values = new int[n];
    texts = new String[n];
    n = 0;
    for (int i = 0; i < t.length; i++) {
      if (first || t[i] != 2) {
        types[n] = t[i];
        values[n] = ((int[]) plan[2])[i];
        texts[n] = ((String[]) plan[3])[i];
        n++;
      }
    }
  }

  /** Number of SMS steps chosen by select. */
  public int getCount() {
    return types.length;
  }

  public int getType(int step) {
    return types[step];
  }

  public String getText(int step) {
    return texts[step];
  }

  /** Fee of one SMS step. */
  public int getValue(int step) {
    return values[step];
  }

  /** Base price of a purchase slot. */
  public byte getPrice(int slot) {
    return basePrices[slot];
  }

  /** Would send the SMS of one step; there is no SMS service here, so nothing is ever paid. */
  public boolean tryBuy(int slot, int cost, int step, boolean wait) {
    return false;
  }
}
