// Stand-in replacement of the app's server, for tests and tries: one request handler.
package mrjserver;

public interface Route {
	Object handle(Req q) throws Fail;
}
