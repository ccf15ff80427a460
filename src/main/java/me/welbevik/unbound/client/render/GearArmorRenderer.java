/*
 * Renders geckolib armor for humanoid wearers and adds procedural cloth motion on top of the
 * animated pose. Cloth bones are picked by name prefix on the first render and cached. Every later
 * pass reads walk speed, age, crouching and the vanilla leg rotations from the render state. It
 * then adds a rotation to each cached bone according to its kind, offset by that bone's own phase.
 */
package me.welbevik.unbound.client.render;

import com.geckolib.renderer.GeoArmorRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.RenderPassInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.welbevik.unbound.item.GearArmorItem;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.util.Mth;

import org.jspecify.annotations.Nullable;

public final class GearArmorRenderer extends GeoArmorRenderer<GearArmorItem, HumanoidRenderState> {

    /// Radians per degree: the sway amounts below are written in degrees.
    private static final float DEGREE = (float) (Math.PI / 180f);

    /// The bones that move like cloth, found by name on the first render; null until then.
    private @Nullable List<Moving> moving;

    /**
     * The id selects the model and texture under the armor folder, and the glow layer is attached
     * here for every render.
     */
    public GearArmorRenderer(String id) {
        super(new GearModel<>("armor", id));

        withRenderLayer(new ArmorGlowLayer<>(this));
    }

    @Override
    public void adjustModelBonesForRender(RenderPassInfo info, BoneSnapshots snapshots) {
        // Runs first because every case below adds to the bone's current rotation instead of
        // setting it.
        super.adjustModelBonesForRender(info, snapshots);

        // Walk speed, age and crouching come from the humanoid state, so other states get no cloth
        // motion.
        if (!(info.renderState() instanceof HumanoidRenderState state)) return;
        var moving = moving(info);
        if (moving.isEmpty()) return;
        // the vanilla humanoid model holds this frame's leg rotations
        var modelData = (HumanoidModel) info.renderState().getGeckolibData(BASE_MODEL);
        // Leg rotations are negated before use. Without the base model data both read as 0,
        // leaving FRONT and SWING with only their idle sway.
        var rightLeg = modelData == null ? 0F : -modelData.rightLeg.xRot;
        var leftLeg = modelData == null ? 0F : -modelData.leftLeg.xRot;

        var speed = Mth.clamp(state.walkAnimationSpeed, 0F, 1F);
        var age = state.ageInTicks;
        var walk = state.walkAnimationPos * 0.6662F;

        for (var piece : moving) {
            snapshots.get(piece.bone()).ifPresent(bone -> {
                switch (piece.kind()) {
                    case CAPE -> {
                        // At rest the cape tilts back 7 degrees plus up to 3 of idle drift. At
                        // full speed it reaches up to 7 + 48 + 3 + 7 = 65 degrees, and crouching
                        // adds 16 more.
                        var sway = 7F + 48F * speed + 3F * Mth.sin(age * 0.07F + piece.phase()) + 7F * speed * Math.abs(Mth.sin(walk));
                        var hide = state.isCrouching ? 16F : 0F;
                        bone.setRotX(bone.getRotX() - (sway + hide) * DEGREE);
                        bone.setRotZ(bone.getRotZ() + 1.5F * Mth.sin(age * 0.05F + piece.phase()) * DEGREE);
                    }
                    case FRONT -> {
                        // Leg rotations are already in radians, so only the idle term goes through
                        // DEGREE. The larger leg value, floored at 0 and scaled by 1.05, lifts the
                        // piece.
                        bone.setRotX(bone.getRotX() + Math.max(0F, Math.max(rightLeg, leftLeg)) * 1.05F + 1.5F * Mth.sin(age * 0.09F + piece.phase()) * DEGREE);
                    }
                    case RIBBON -> {
                        var water = 6F + 58F * speed + 5F * Mth.sin(age * 0.16F + piece.phase());
                        bone.setRotX(bone.getRotX() - water * DEGREE);
                        bone.setRotZ(bone.getRotZ() + 6F * (0.4F + speed) * Mth.sin(age * 0.23F + piece.phase()) * DEGREE);
                    }
                    case SWING -> { // follows the leg on its own side
                        var leg = piece.left() ? leftLeg : rightLeg;
                        bone.setRotX(bone.getRotX() + 0.7F * leg + 2F * Mth.sin(age * 0.1F + piece.phase()) * DEGREE);
                    }
                    case WING -> { // idle beat, faster with speed; left wings mirror the right
                        var flap = 5F * Mth.sin(age * 0.3F + piece.phase()) + 9F * speed * Mth.sin(age * 0.8F + piece.phase());
                        bone.setRotY(bone.getRotY() + (piece.left() ? -flap : flap) * DEGREE);
                    }
                }
            });
        }
    }

    /// The bones whose names start with a cloth kind. A `_l` suffix marks a left bone, and the name's hash gives each
    /// bone its own phase so matching pieces don't move in lockstep.
    private List<Moving> moving(RenderPassInfo<?> info) {
        // Built once per renderer from the first model it sees. Later passes reuse that list, even
        // when it is empty.
        if (moving != null) return moving;

        var found = new ArrayList<Moving>();
        for (var name : info.model().boneLookup().get().keySet()) {
            var lower = name.toLowerCase(Locale.ROOT);
            var kind = lower.startsWith("cape") ? Cloth.CAPE
                : lower.startsWith("front") ? Cloth.FRONT
                : lower.startsWith("ribbon") ? Cloth.RIBBON
                : lower.startsWith("swing") ? Cloth.SWING
                : lower.startsWith("wing") ? Cloth.WING : null;
            if (kind == null) continue;
            // floorMod keeps negative hash codes in range, giving a phase from 0 to 6.27, close to
            // one full turn in radians.
            found.add(new Moving(name, kind, lower.endsWith("_l"), Math.floorMod(name.hashCode(), 628) / 100F));
        }
        return moving = List.copyOf(found);
    }

    private enum Cloth {
        CAPE,
        FRONT,
        RIBBON,
        SWING,
        WING
    }

    private record Moving(String bone, Cloth kind, boolean left, float phase) {
    }
}
