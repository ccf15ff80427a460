// Stand-in for the host type snownee.jade.api.IServerDataProvider (skeleton; members come from the callers).
package snownee.jade.api;

public class IServerDataProvider<T> {
}
