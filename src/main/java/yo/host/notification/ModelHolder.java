package yo.host.notification;

import rs.lib.time.Moment;
import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;

/**
 * The notification's own models: its location, that location's moment model, and the moment
 * the notification shows.
 */
public class ModelHolder {
	private final Location myLocation;
	private final MomentModel myMomentModel;
	private final Moment myMoment = new Moment();

	public ModelHolder() {
		// Needs Host.onCreate to have run. The location uses the app's one LocationManager and has
		// no id until setId.
		myLocation = new Location(Host.getInstance().getModel().getLocationManager());
		myMomentModel = new MomentModel(myLocation);
	}

	public Location getLocation() {
		return myLocation;
	}

	public MomentModel getMomentModel() {
		return myMomentModel;
	}

	public Moment getMoment() {
		return myMoment;
	}

	public void dispose() {
		// The moment model goes first, so it leaves the weather's signal before that weather is
		// disposed.
		myMomentModel.dispose();
		myLocation.dispose();
	}
}
