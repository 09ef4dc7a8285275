package pj.romshop.bean;

/**
 * Plain holder of a flag and an id, with no behavior.
 */
public class finishBean {

	public boolean bool;
	public long id;
}
