// Stand-in for Jade's snownee.jade.api.IEntityComponentProvider: adds tooltip lines for a looked-at entity.
package snownee.jade.api;

import snownee.jade.api.config.IPluginConfig;

public interface IEntityComponentProvider extends IJadeProvider {
    void appendTooltip(ITooltip tooltip, EntityAccessor accessor, IPluginConfig config);
}
