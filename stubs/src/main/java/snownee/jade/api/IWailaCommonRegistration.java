// Stand-in for Jade's snownee.jade.api.IWailaCommonRegistration: keeps the server data providers by block or block entity class.
package snownee.jade.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IWailaCommonRegistration {
    private final Map<Class<?>, List<IServerDataProvider<BlockAccessor>>> blockDataProviders = new LinkedHashMap<>();

    public void registerBlockDataProvider(IServerDataProvider<BlockAccessor> provider, Class<?> type) {
        blockDataProviders.computeIfAbsent(type, key -> new ArrayList<>()).add(provider);
    }

    public Map<Class<?>, List<IServerDataProvider<BlockAccessor>>> getBlockDataProviders() {
        return blockDataProviders;
    }
}
