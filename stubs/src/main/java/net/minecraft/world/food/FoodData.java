// Stand-in for Minecraft's net.minecraft.world.food.FoodData: a player's food and saturation levels.
package net.minecraft.world.food;

public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0F;
    private float exhaustionLevel;

    public void eat(int nutrition, float saturation) {
        add(nutrition, nutrition * saturation * 2.0F);
    }

    public void eat(FoodProperties food) {
        add(food.nutrition(), food.saturation());
    }

    private void add(int nutrition, float saturation) {
        this.foodLevel = Math.clamp(nutrition + foodLevel, 0, 20);
        this.saturationLevel = Math.clamp(saturationLevel + saturation, 0.0F, foodLevel);
    }

    public void setFoodLevel(int foodLevel) {
        this.foodLevel = foodLevel;
    }

    public boolean needsFood() {
        return foodLevel < 20;
    }

    public void addExhaustion(float amount) {
        // There is no tick here, so exhaustion never drains saturation or food, unlike Minecraft.
        this.exhaustionLevel = Math.min(exhaustionLevel + amount, 40.0F);
    }
}
