package rs.lib.event;

/**
 * An event that carries one object, such as a model's delta.
 */
public class ObjectEvent extends Event {
	/**
	 * The payload is untyped; a listener casts it itself.
	 */
	public final Object data;

	public ObjectEvent(String type, Object data) {
		super(type);
		this.data = data;
	}
}
