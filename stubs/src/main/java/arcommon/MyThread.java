package arcommon;

/** Stand-in for the maker's private library class, written from this project's callers: a named thread base class. */
public class MyThread extends Thread {

	/** Creates a thread with the given name; subclasses override run(). */
	public MyThread(String name) {
		super(name);
	}
}
