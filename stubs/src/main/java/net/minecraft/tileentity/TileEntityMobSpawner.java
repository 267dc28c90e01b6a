package net.minecraft.tileentity;

/**
 * Stand-in for the game's mob spawner tile: the name of the mob it spawns.
 */
public class TileEntityMobSpawner extends TileEntity {
	public String mob;
}
