// Stand-in for the host type snownee.jade.api.config.IPluginConfig (skeleton; members come from the callers).
package snownee.jade.api.config;

public class IPluginConfig {
}
