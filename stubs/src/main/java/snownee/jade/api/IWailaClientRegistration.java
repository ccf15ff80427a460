// Stand-in for the host type snownee.jade.api.IWailaClientRegistration (skeleton; members come from the callers).
package snownee.jade.api;

public class IWailaClientRegistration {
}
