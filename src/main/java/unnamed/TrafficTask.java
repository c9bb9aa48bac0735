/*
 * Sends two kinds of report and reads their replies. reportStatus sends command 200 and
 * reportStatusTo sends 201 with a menu and option. Both send the three integers as decimal strings
 * followed by any extra fields. handleResponse walks the reply's children. It collects 1234 and
 * 1235 binary nodes as TileGrids, records the status of the node naming the request's command,
 * and, on status 64, parses the payload into entries5 for 200 or records for 201. reset clears
 * these results.
 */
package unnamed;

import java.util.Vector;

public final class TrafficTask extends AbstractServerRequest {
	public int resultCode;
	public Vector entries5;
	public Vector records;
	public Vector blocks;

	public TrafficTask(ResponseHandler handler, AppInfo appInfo) {
		super(handler, appInfo);
	}

	public final void reportStatus(int first, int second, int third, String[] extraFields) {
		String[] fields = null;
		// The three integers take slots 0 to 2 and extra fields follow: (1, 2, 3, {"a"}) gives
		// {"1", "2", "3", "a"}.
		if (extraFields != null && extraFields.length > 0) {
			fields = new String[3 + extraFields.length];

			int i;
			for (i = 3; i < fields.length; ++i) {
				fields[i] = extraFields[i - 3];
			}
		} else {
			fields = new String[3];
		}

		fields[0] = first + "";
		fields[1] = second + "";
		fields[2] = third + "";
		this.sendRequest(200, fields);
	}

	public final void reportStatusTo(int first, int second, int third, String[] extraFields,
			ListMenu menu, int option) {
		String[] fields = null;
		// Same layout as reportStatus; only the command, 201, and the menu and option passed on
		// differ.
		if (extraFields != null && extraFields.length > 0) {
			fields = new String[3 + extraFields.length];

			int i;
			for (i = 3; i < fields.length; ++i) {
				fields[i] = extraFields[i - 3];
			}
		} else {
			fields = new String[3];
		}

		fields[0] = first + "";
		fields[1] = second + "";
		fields[2] = third + "";
		this.sendRequestFull(201, fields, null, menu, option);
	}

	public final int handleResponse(TxNode response, TxNode request) throws Exception {
		int result;
		// A missing reply returns 5 without touching status.
		if (response == null) {
			result = 5;
		} else {
			// The command the reply must match is the first value of the request's first child.
			int expectedCommand = (int) request.getChild(0).getValue(0);
			if (response.getChildCount() > 0) {
				this.blocks = new Vector();

				TxNode node;
				for (int index = 0; index < response.getChildCount(); ++index) {
					node = response.getChild(index);
					// Only nodes with binary data become grids; origin and scale come from values
					// 1 and 2.
					if (node.getFirstValue() == 1235 || node.getFirstValue() == 1234) {
						byte[] data = node.binary;
						long origin = node.getValue(1);
						int scale = (int) node.getValue(2);
						if (data != null) {
							TileGrid grid = new TileGrid();
							grid.origin = origin;
							grid.scale = scale;
							grid.rawData = data;
							this.blocks.addElement(grid);
						}
					}

					int command = (int) node.getValue(0);
					if (0 == command) {
						command = node.getSecondValue();
						int statusCode = node.getThirdValue();
						if (expectedCommand == command) {
							this.commandId = command;
							this.status = statusCode;
						}

						// Status 65 returns at once, whatever command it names, and skips the rest
						// of the reply.
						if (statusCode == 65) {
							node = node.getChild(0);
							if (node != null && node.getMessageCount() > 0) {
								node.getMessage(0);
							}

							return statusCode;
						}

						// After a 200 or 201 node, the scan stops, so nodes after it are not read,
						// grid nodes included.
						if (command == 200) {
							node = node.getChild(0);
							if (statusCode == 64) {
								node.getValue(0);
								this.resultCode = (int) node.getValue(1);
								node.getValue(2);
								this.entries5 = new Vector();

								for (int i = 0; i < node.getChildCount();
										++i) {
									this.entries5.addElement(IncidentInfo.parse(node.getChild(i)));
								}
							}
							break;
						}

						if (command == 201) {
							node = node.getChild(0);
							if (statusCode == 64) {
								this.resultCode = (int) node.getValue(0);
								this.records = new Vector();

								for (int i = 0; i < node.getChildCount();
										++i) {
									this.records
											.addElement(TrafficEvent.fromRecord(node.getChild(i)));
								}
							}
							break;
						}
					}
				}
			}

			// The result is whatever status holds; it is set only by a status node whose command
			// matches the request's.
			result = this.status;
		}

		return result;
	}

	public final void reset() {
		// Clears the parsed lists and resultCode along with the superclass state, so results from
		// one reply do not carry over to the next.
		super.reset();
		this.entries5 = null;
		this.records = null;
		this.resultCode = 0;
		this.blocks = null;
	}
}
