// Stand-in of the optional plot plug-in: 32x32-block plots counted from 0 0, each claimed by at most one
// player; on a plot another player claimed nothing may be done, an unclaimed or own plot allows all.
package de.fenmenex.plotworld;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class FenmenexPlotWorld {
    public enum PlotAction { BUILD }

    private static final FenmenexPlotWorld INSTANCE = new FenmenexPlotWorld();
    private static final int PLOT_SIZE = 32;
    private final Map<String, UUID> owners = new ConcurrentHashMap<>();

    public static FenmenexPlotWorld get() {
        return INSTANCE;
    }

    private static String plot(String world, int x, int z) {
        return world + ":" + Math.floorDiv(x, PLOT_SIZE) + ":" + Math.floorDiv(z, PLOT_SIZE);
    }

    /** The player claims the plot holding block X Z unless another player holds it. */
    public void claim(String world, int x, int z, UUID player) {
        this.owners.putIfAbsent(plot(world, x, z), player);
    }

    public boolean mayDo(String world, int x, int z, UUID player, PlotAction action) {
        final UUID owner = this.owners.get(plot(world, x, z));
        return owner == null || owner.equals(player);
    }

    public boolean mayDamageEntities(String world, int x, int z, UUID player) {
        return mayDo(world, x, z, player, PlotAction.BUILD);
    }
}
