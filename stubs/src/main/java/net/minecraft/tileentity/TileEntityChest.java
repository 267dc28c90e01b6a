package net.minecraft.tileentity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the game's chest tile: the items it holds, and whether its block info was updated.
 */
public class TileEntityChest extends TileEntity {
	public final List<String> contents = new ArrayList<String>();
	public boolean updated;

	public void updateContainingBlockInfo() {
		updated = true;
	}
}
