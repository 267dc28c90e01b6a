package net.minecraft.block;

import net.minecraft.tileentity.TileEntityChest;
import net.minecraft.world.World;

/**
 * Stand-in for the game's chest block: on a neighbour's change it updates the chest tile at its position,
 * held in local 6 and cast straight from getTileEntity, as in the game's bytecode.
 */
public class BlockChest extends Block {
	public void onNeighborBlockChange(World world, int x, int y, int z, Block block) {
		TileEntityChest chest = (TileEntityChest) world.getTileEntity(x, y, z);

		if (chest != null) {
			chest.updateContainingBlockInfo();
		}
	}
}
