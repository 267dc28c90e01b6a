package net.minecraft.init;

import net.minecraft.block.Block;

/**
 * Stand-in for the game's block registry: the blocks dungeon generation places. The host sets them, and a
 * mod that replaces one sets its own block, which decides the tile that the placed spot gets.
 */
public class Blocks {
	public static Block chest;
	public static Block mob_spawner;
}
