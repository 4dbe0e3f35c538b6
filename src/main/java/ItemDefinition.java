/**
 * Plain mutable record of one item's kind, name, icon, value, rank, unit and description.
 */
public final class ItemDefinition {
  public byte kind;
  public String name;
  public String icon;
  public int value;
  public byte rank;
  public String unit;
  public String description;
}
