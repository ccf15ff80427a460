/*
 * Registers three structure types and two structure piece types through one Registrar per
 * registry, exposing each as a supplier.
 */
package me.welbevik.unbound.registry;

import java.util.function.Supplier;

import me.welbevik.unbound.worldgen.DeepDungeon;
import me.welbevik.unbound.worldgen.SettledStructure;
import me.welbevik.unbound.worldgen.SettledVillage;
import me.welbevik.unbound.worldgen.deep.HullPiece;
import me.welbevik.unbound.worldgen.deep.RoomPiece;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

/** The structure types and structure piece types. */
public final class ModStructures {

    public static final Registrar<StructureType<?>> TYPES = new Registrar<>(Registries.STRUCTURE_TYPE);
    /**
     * The factory ignores the key and returns a lambda that serves as the StructureType, whose
     * only job is to supply the codec that reads and writes this structure.
     */
    public static final Supplier<StructureType<SettledStructure>> SETTLED =
            TYPES.register("settled", key -> () -> SettledStructure.CODEC);
    public static final Supplier<StructureType<SettledVillage>> SETTLED_VILLAGE =
            TYPES.register("settled_village", key -> () -> SettledVillage.CODEC);
    public static final Supplier<StructureType<DeepDungeon>> DEEP =
            TYPES.register("deep_dungeon", key -> () -> DeepDungeon.CODEC);

    public static final Registrar<StructurePieceType> PIECES = new Registrar<>(Registries.STRUCTURE_PIECE);
    /**
     * RoomPiece is registered as a template-aware piece type and HullPiece below as a contextless
     * one, so their constructors must fit those two loading forms.
     */
    public static final Supplier<StructurePieceType.StructureTemplateType> DEEP_PIECE =
            PIECES.register("deep_room",
                    id -> RoomPiece::new);
    public static final Supplier<StructurePieceType.ContextlessType> DEEP_HULL =
            PIECES.register("deep_hull",
                    id -> HullPiece::new);
    private ModStructures() {}
}
