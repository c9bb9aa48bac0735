package unnamed;

/**
 * An address or stop: a street address, an intersection, a city, an airport or a bare
 * position, as favourites, recent places, search results, geocoding and routing pass it.
 *
 * Its TxNode form (one layout, read and written here only):
 *   values   [kind, latitude, longitude, resolved (1/0)]
 *   messages [label, street, city, state, zip, name, displayName, shortName, fullName, id]
 * Coordinates are degrees x 100000, like the GPS fixes.
 */
public final class Address {

  /** 0 address, 3 a marked place, 4 airport, 5 city (as the entry screens set it). */
  public int kind;
  public int latitude;
  public int longitude;
  /** true once the server has geocoded the stop (it has a real position). */
  public boolean resolved;

  /** the line as the user typed it ("123 main st", "mary ave AT main st"). */
  public String label = "";
  public String street = "";
  public String city = "";
  public String state = "";
  public String zip = "";
  /** the place's name (a city's name in the city lists). */
  public String name = "";
  /** the title the place screens show for this stop. */
  public String displayName = "";
  public String shortName = "";
  public String fullName = "";
  /** the server's key for this stop, used to tell stops apart. */
  public String id = "";

  public static Address deserialize(TxNode node) {
    if (node == null)
      return null;
    Address address = new Address();
    int count = node.getValueCount();
    if (count > 0)
      address.kind = (int) node.getValue(0);
    if (count > 2) {
      address.latitude = (int) node.getValue(1);
      address.longitude = (int) node.getValue(2);
    }
    if (count > 3)
      address.resolved = node.getValue(3) == 1;
    address.label = text(node, 0);
    address.street = text(node, 1);
    address.city = text(node, 2);
    address.state = text(node, 3);
    address.zip = text(node, 4);
    address.name = text(node, 5);
    address.displayName = text(node, 6);
    address.shortName = text(node, 7);
    address.fullName = text(node, 8);
    address.id = text(node, 9);
    return address;
  }

  private static String text(TxNode node, int index) {
    String message = node.getMessage(index);
    return message == null ? "" : message;
  }

  public final TxNode serialize() {
    TxNode node = new TxNode();
    node.addValue(kind);
    node.addValue(latitude);
    node.addValue(longitude);
    node.addValue(resolved ? 1L : 0L);
    node.addMessage(label);
    node.addMessage(street);
    node.addMessage(city);
    node.addMessage(state);
    node.addMessage(zip);
    node.addMessage(name);
    node.addMessage(displayName);
    node.addMessage(shortName);
    node.addMessage(fullName);
    node.addMessage(id);
    return node;
  }

  // the other names the callers use for the same two forms
  public static Address fromRecord(TxNode node) {
    return deserialize(node);
  }

  public static Address a(TxNode node) {
    return deserialize(node);
  }

  public final TxNode toRecord() {
    return serialize();
  }

  public final TxNode toNode() {
    return serialize();
  }

  public final TxNode a() {
    return serialize();
  }

  /**
   * Whether the other stop is the same place: the same position when both have one, else the
   * same street, city, state and zip; withName also asks for the same name.
   */
  public final boolean equals(Address other, boolean withName) {
    if (other == null)
      return false;
    if (withName && !name.equalsIgnoreCase(other.name))
      return false;
    if ((latitude != 0 || longitude != 0) && (other.latitude != 0 || other.longitude != 0))
      return latitude == other.latitude && longitude == other.longitude;
    return street.equalsIgnoreCase(other.street) && city.equalsIgnoreCase(other.city)
        && state.equalsIgnoreCase(other.state) && zip.equalsIgnoreCase(other.zip);
  }

  /**
   * Whether the text typed in a find box starts the city, the name or the street of this stop
   * (case ignored).
   */
  public final boolean matches(String query) {
    if (query == null)
      return false;
    String q = query.trim().toLowerCase();
    return startsWith(city, q) || startsWith(name, q) || startsWith(street, q) || startsWith(label, q);
  }

  private static boolean startsWith(String value, String prefix) {
    return value != null && value.toLowerCase().startsWith(prefix);
  }

  public final String toString() {
    StringBuffer text = new StringBuffer();
    text.append(street);
    if (city.length() > 0 || state.length() > 0) {
      if (text.length() > 0)
        text.append(", ");
      text.append(city).append(", ").append(state).append(" ").append(zip);
    }
    return text.toString();
  }
}
