/*
 * A singly linked list node that carries an integer count.
 */
package unnamed;

public final class EdgeNode {

	public int count = 0;
	public EdgeNode next = null;
}
