/*
 * Pairs an id with a completion flag and has no behaviour.
 */
package pj.romshop.bean;

public class finishBean {

	public boolean finished;
	public long id;
}
