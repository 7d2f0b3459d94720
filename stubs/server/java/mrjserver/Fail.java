// Stand-in replacement of the app's server, for tests and tries: an error answer {"status":"10002","msg":msg,"data":{}}.
package mrjserver;

public class Fail extends Exception {
	public Fail(String msg) {
		super(msg);
	}
}
