package net.minecraft.block;

import net.minecraft.tileentity.TileEntity;

/**
 * Stand-in for the game's block: the tile it gives the spot it is placed at, none unless a subclass says.
 */
public class Block {
	public TileEntity createTileEntity() {
		return null;
	}
}
