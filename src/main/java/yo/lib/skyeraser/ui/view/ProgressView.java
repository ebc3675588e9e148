package yo.lib.skyeraser.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Shows how a wait goes, as text such as a countdown.
 */
public class ProgressView extends TextView {
	/**
	 * This constructor lets a layout inflate the view from XML.
	 */
	public ProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
