package net.minecraft.tileentity;

/**
 * Stand-in for the game's tile entity: the data a block keeps at its position in the world.
 */
public class TileEntity {
}
