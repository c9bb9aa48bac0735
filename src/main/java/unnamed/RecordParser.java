package unnamed;

public final class RecordParser {
	public int version;
	public long timeMillis;
	public long latitude;
	public long longitude;
	public int type;
	public String title = "";
	public String subtitle = "";
	public String url = "";

	public static RecordParser parse(TxNode chunk) {
		RecordParser rec = null;
		if (chunk != null && chunk.getValue(0) == 192) {
			rec = new RecordParser();
			rec.timeMillis = chunk.getValue(1);
			chunk.getValue(2);
			rec.version = (int) chunk.getValue(3);
			rec.latitude = chunk.getValue(4);
			rec.longitude = chunk.getValue(5);
			rec.type = (int) chunk.getValue(6);
			rec.title = chunk.getMessage(0);
			rec.subtitle = chunk.getMessage(1);
			rec.url = chunk.getMessage(2);
		}
		return rec;
	}
}
