// Stand-in for Jade's snownee.jade.api.IWailaPlugin: a plugin registering common and client providers.
package snownee.jade.api;

public interface IWailaPlugin {
    default void register(IWailaCommonRegistration registration) {
    }

    default void registerClient(IWailaClientRegistration registration) {
    }
}
