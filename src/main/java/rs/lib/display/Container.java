/*
 * Keeps the ordered child list and each child's parent link in step: adding a child first takes it
 * from its old parent, so an object sits in at most one container.
 */
package rs.lib.display;

import java.util.ArrayList;
import java.util.List;

public class Container extends DisplayObject {
	private final ArrayList<DisplayObject> myChildren = new ArrayList<DisplayObject>();

	public void addChild(DisplayObject child) {
		addChildAt(child, myChildren.size());
	}

	public void addChildAt(DisplayObject child, int index) {
		if (child.parent != null) child.parent.removeChild(child);
		myChildren.add(index, child);
		child.parent = this;
	}

	public void removeChild(DisplayObject child) {
		if (myChildren.remove(child)) child.parent = null;
	}

	public List<DisplayObject> getChildren() {
		return myChildren;
	}
}
