package unnamed;

import java.util.Vector;

/**
 * A general array list of objects (commands, items, strings), backed by a Vector.
 */
public class CommandList {
	private final Vector elements;

	public CommandList() {
		this.elements = new Vector();
	}

	public CommandList(int initialCapacity) {
		this.elements = new Vector(initialCapacity);
	}

	public void add(Object o) {
		this.elements.addElement(o);
	}

	public void insert(int index, Object o) {
		this.elements.insertElementAt(o, index);
	}

	public Object get(int index) {
		return this.elements.elementAt(index);
	}

	public Object removeAt(int index) {
		Object o = this.elements.elementAt(index);
		this.elements.removeElementAt(index);
		return o;
	}

	public int indexOf(Object o) {
		return this.elements.indexOf(o);
	}

	public boolean contains(Object o) {
		return this.elements.contains(o);
	}

	public int size() {
		return this.elements.size();
	}

	public void clear() {
		this.elements.removeAllElements();
	}

	/**
	 * Fills the given array, which must be at least size() long, and returns it.
	 */
	public Object[] toArray(Object[] target) {
		this.elements.copyInto(target);
		return target;
	}
}
