package unnamed;

import java.util.Vector;

/**
 * Keeps the objects DataStore builds from object grid cells that carry extra references.
 */
final class ObjectTracker
{
	private Vector objects = new Vector();

	final void track(Object object)
	{
		objects.addElement(object);
	}
}
