package rs.lib;

/**
 * The error a task ends with: an id such as "error" or "noConnection", and a message.
 */
public class RsError {
	private final String myId;
	private final String myMessage;

	public RsError(String id, String message) {
		myId = id;
		myMessage = message;
	}

	/**
	 * The id is always "error". toString() gives the class name, then the message if there is one.
	 */
	public RsError(Throwable e) {
		this("error", e.toString());
	}

	public String getId() {
		return myId;
	}

	public String getMessage() {
		return myMessage;
	}

	@Override
	public String toString() {
		return "[RsError] id=" + myId + ", message=" + myMessage;
	}
}
