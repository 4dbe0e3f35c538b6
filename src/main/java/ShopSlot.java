/**
 * Holds a byte kind code and a text label, with no behavior of its own.
 */
public final class ShopSlot
{
    byte kind;
    String label;
}
