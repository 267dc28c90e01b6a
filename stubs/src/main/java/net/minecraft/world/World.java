package net.minecraft.world;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.tileentity.TileEntity;

/**
 * Stand-in for the game's world: the blocks placed and their tiles, by position; a spot without a block is
 * air.
 */
public class World {
	private final Map<List<Integer>, Block> blocks = new HashMap<List<Integer>, Block>();
	private final Map<List<Integer>, TileEntity> tiles = new HashMap<List<Integer>, TileEntity>();

	public boolean isAirBlock(int x, int y, int z) {
		return !blocks.containsKey(Arrays.asList(x, y, z));
	}

	public void setBlock(int x, int y, int z, Block block) {
		blocks.put(Arrays.asList(x, y, z), block);
		tiles.put(Arrays.asList(x, y, z), block.createTileEntity());
	}

	public TileEntity getTileEntity(int x, int y, int z) {
		return tiles.get(Arrays.asList(x, y, z));
	}
}
