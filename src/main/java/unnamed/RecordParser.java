/*
 * Turns a TxNode into a record when its value 0 is 192, and returns null otherwise. Values 1 to 6
 * fill the numeric fields and messages 0 to 2 fill the texts.
 */
package unnamed;

public final class RecordParser {
	public int averageRating;
	public int userRating;
	public long timeMillis;
	public long ratingCount;
	public long reviewCount;
	public int type;
	public String title = "";
	public String subtitle = "";
	public String url = "";

	public static RecordParser parse(TxNode chunk) {
		RecordParser rec = null;
		// A null chunk or any other tag yields null, so callers must check the result.
		if (chunk != null && chunk.getValue(0) == 192) {
			rec = new RecordParser();
			rec.timeMillis = chunk.getValue(1);
			// The rating and type values are narrowed to int; the time and counts keep the full
			// long.
			rec.userRating = (int) chunk.getValue(2);
			rec.averageRating = (int) chunk.getValue(3);
			rec.ratingCount = chunk.getValue(4);
			rec.reviewCount = chunk.getValue(5);
			rec.type = (int) chunk.getValue(6);
			rec.title = chunk.getMessage(0);
			rec.subtitle = chunk.getMessage(1);
			rec.url = chunk.getMessage(2);
		}
		return rec;
	}
}
