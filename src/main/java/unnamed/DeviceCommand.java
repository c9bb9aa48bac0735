/*
 * Sends numbered server requests and parses the reply tree into public fields. handleResponse
 * takes the message's first child as the command node, whose second and third values are the
 * command code and result code. It routes by command code to private readers that fill label,
 * reply, cachedInts, cachedBytes, entries3 or names, and reset clears these.
 */
package unnamed;

import java.util.Vector;

public final class DeviceCommand extends AbstractServerRequest {

	public Address reply;
	
	public Vector entries3;
	public Vector names;
	public String label;
	
	public DeviceCommand(ResponseHandler aResponseHandler, AppInfo someAppinfo) {
		super(aResponseHandler, someAppinfo);
	}

	public void reset() {
		super.reset();
		reply=null;
		label=null;
		entries3=null;
		names=null;
		cachedBytes=null;
		cachedInts=null;
	}
	
	public void sendEntity(Address anEntity) {
		sendRequestFull(13, null, new TxNode[]{anEntity.a()}, null, 0);
	}
	
	public void sendEntityFlag(Address anEntity, boolean aValue) {
		// The flag travels as the string "1" or "0" alongside the encoded address.
		sendRequestFull(13, aValue?new String[]{"1"}:new String[]{"0"}, new TxNode[]{anEntity.a()}, null, 0);
	}
	
	public void sendRange(String aFirst, String aSecond, int aThird, int aForth) {
		sendRequest(15, new String[]{aFirst, aSecond, aThird+"", aForth+""});
	}
	
	public void sendPair(int aFirst, int aSecond) {
		sendRequest(22, new String[] {Integer.toString(aFirst), Integer.toString(aSecond)});
	}

	public void sendNames(String aName, String anAttribute) {
		sendRequest(123, new String[]{aName, anAttribute});
	}
	
	public int handleResponse(TxNode aMessage, TxNode aPayload) {
		// A null message returns 5 with no fields changed; otherwise aPayload must have a first
		// child, whose first value is compared with the reply's command code.
		if(aMessage==null) return 5;
		// response argument
		int anArg=(int) aPayload.getChild(0).getValue(0);
		if(aMessage.getChildCount()>0 && 0<aMessage.getChildCount()) {
			TxNode aChild=aMessage.getChild(0), 
				aCommand=aChild;
			int aCmd=aCommand.getSecondValue(),
			aResult=aCommand.getThirdValue();
			// update command id and status
			if(anArg==aCmd) {
				commandId=aCmd;
				status=aResult;
			}
			readLabel(aResult, aChild);
			
			// Code 22 fills cachedInts and cachedBytes; code 123 always records status and command
			// code, and returns 64 early with reply set only when the result is 64 and the node
			// has at least three values and a child.
			if(aCmd==22) {
				readValues(aResult, aChild);
			}
			else if(aCmd==123) {
				status=aResult;
				commandId=aCmd;
				if(aCommand.getValueCount()>=3 && aResult==64 && aCommand.getChildCount()>0) {
					reply=Address.a(aCommand.getChild(0));
					return 64;
				}
			}
			else if(aResult==64) {
				parseResponseFields(aCommand);
			}
		}
		return status;
	}

	private void readLabel(int aResult, TxNode aChild) {
		if(aResult==65) {
			if(aChild.getMessageCount()>0) label=aChild.getMessage(0);
		}
	}

	private static void readEntries(int aResult, TxNode aChild, Vector vector) {
		if(aResult==64) {
			if(aChild.getChildCount()>0) {
				for(int x=0; x<aChild.getChildCount(); x++) {
					vector.addElement(Address.a(aChild.getChild(x)));
				}
			}
		}
	}

	/**
	 * Example: messages "4","7" give {4,7,0}; messages beyond three are ignored, and a non-numeric
	 * one throws NumberFormatException.
	 */
	private void readValues(int aResult, TxNode aChild) {
		if(aResult==64) {
			cachedInts=new int[3];
			if(aChild.getMessageCount()>0) for(int x=0; x<aChild.getMessageCount() && x<cachedInts.length; x++)
				cachedInts[x]=Integer.parseInt(aChild.getMessage(x));
			cachedBytes=aChild.binary;
		}
	}

	private void parseResponseFields(TxNode aCommand) {
		if(aCommand.getValueCount()>3) aCommand.getValue(3);
		// entries3 and names are replaced only when the node has children or messages; otherwise
		// they keep their earlier values.
		if(aCommand.getChildCount()>0) {
			entries3=new Vector();
			readEntries(64, aCommand, entries3);
		}
		if(aCommand.getMessageCount()>0) {
			names=new Vector();
			for(int x=0; x<aCommand.getMessageCount(); x++) {
				names.addElement(aCommand.getMessage(x));
			}
		}
	}

}
