// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.GoalSelector: keeps prioritised goals; tick starts, ticks and stops them.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GoalSelector {
    private final List<WrappedGoal> goals = new ArrayList<>();

    public void addGoal(int priority, Goal goal) {
        goals.add(new WrappedGoal(priority, goal));
        goals.sort(Comparator.comparingInt(WrappedGoal::getPriority));
    }

    /// Runs the kept goals in priority order: stops those that may not continue, starts those that may run and share
    /// no flag (moving, looking, ...) with a running goal of the same or a more urgent priority. A goal that starts
    /// first stops the less urgent running goals that share a flag with it, before its own start, so their stop (a
    /// stroll's navigation stop, ...) cannot undo what its start sets going.
    public void tick() {
        for (WrappedGoal w : List.copyOf(goals)) {
            Goal goal = w.getGoal();
            if (w.isRunning() && !goal.canContinueToUse()) {
                w.setRunning(false);
                goal.stop();
            } else if (!w.isRunning() && free(w) && goal.canUse()) {
                for (WrappedGoal other : goals) {
                    if (other.isRunning() && sharesFlag(other, w)) {
                        other.setRunning(false);
                        other.getGoal().stop();
                    }
                }
                w.setRunning(true);
                goal.start();
            }
            if (w.isRunning()) {
                goal.tick();
            }
        }
    }

    private boolean free(WrappedGoal w) {
        return goals.stream().noneMatch(other -> other.isRunning() && other.getPriority() <= w.getPriority() && sharesFlag(other, w));
    }

    private static boolean sharesFlag(WrappedGoal a, WrappedGoal b) {
        return !Collections.disjoint(a.getGoal().getFlags(), b.getGoal().getFlags());
    }
}
