// Stand-in for Jade's snownee.jade.api.config.IPluginConfig: the plugin options handed to providers.
package snownee.jade.api.config;

public interface IPluginConfig {
}
