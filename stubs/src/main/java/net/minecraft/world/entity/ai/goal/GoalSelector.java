// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.GoalSelector: keeps prioritised goals; tick starts, ticks and stops them.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class GoalSelector {
    private final List<WrappedGoal> goals = new ArrayList<>();

    public void addGoal(int priority, Goal goal) {
        goals.add(new WrappedGoal(priority, goal));
        goals.sort(Comparator.comparingInt(WrappedGoal::getPriority));
    }

    public void removeGoal(Goal goal) {
        goals.removeIf(w -> {
            if (w.getGoal() != goal) {
                return false;
            }
            if (w.isRunning()) {
                goal.stop();
            }
            return true;
        });
    }

    public void removeAllGoals(Predicate<Goal> filter) {
        goals.removeIf(w -> {
            if (!filter.test(w.getGoal())) {
                return false;
            }
            if (w.isRunning()) {
                w.getGoal().stop();
            }
            return true;
        });
    }

    public Set<WrappedGoal> getAvailableGoals() {
        return Set.copyOf(goals);
    }

    public List<WrappedGoal> getRunningGoals() {
        return goals.stream().filter(WrappedGoal::isRunning).collect(Collectors.toList());
    }

    /// Runs the kept goals in priority order: stops those that may not continue, starts those that may run.
    public void tick() {
        for (WrappedGoal w : List.copyOf(goals)) {
            Goal goal = w.getGoal();
            if (w.isRunning() && !goal.canContinueToUse()) {
                w.setRunning(false);
                goal.stop();
            } else if (!w.isRunning() && goal.canUse()) {
                w.setRunning(true);
                goal.start();
            }
            if (w.isRunning()) {
                goal.tick();
            }
        }
    }
}
