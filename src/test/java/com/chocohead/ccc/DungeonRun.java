package com.chocohead.ccc;

import java.util.Random;

import com.chocohead.ccc.api.CarefullyCastChestContentFillers;
import com.chocohead.ccc.api.CarefullyCastMobSpawnerSetters;

import net.minecraft.block.Block;
import net.minecraft.block.BlockChest;
import net.minecraft.init.Blocks;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.tileentity.TileEntityChest;
import net.minecraft.tileentity.TileEntityMobSpawner;
import net.minecraft.world.World;
import net.minecraft.world.gen.feature.WorldGenDungeons;

/**
 * The game's and other mods' part, run inside the test's launcher: for each answer given, a filler and a
 * setter that returns it; the chest's and spawner's spots given the tiles asked; a dungeon generated, then
 * a chest block's neighbour changed at a spot holding the chest's kind of tile.
 */
public class DungeonRun {
	public static String run(String chestKind, String spawnerKind, boolean... handles) {
		StringBuilder log = new StringBuilder();
		TileEntity chest = tile(chestKind), spawner = tile(spawnerKind), neighbour = tile(chestKind);
		Random rand = new Random(0);
		for (int i = 0; i < handles.length; i++) {
			int n = i;
			CarefullyCastChestContentFillers.addFiller((tile, r) -> log.append("filler ").append(n).append(tile == chest && r == rand).append('\n'));
			CarefullyCastMobSpawnerSetters.addFiller((tile, mob) -> {
				log.append("setter ").append(n).append(tile == spawner).append(' ').append(mob).append('\n');
				return handles[n];
			});
		}
		Blocks.chest = block(chest);
		Blocks.mob_spawner = block(spawner);
		World world = new World();
		new WorldGenDungeons().generate(world, rand, 0, 64, 0);
		world.setBlock(0, 0, 0, block(neighbour));
		new BlockChest().onNeighborBlockChange(world, 0, 0, 0, Blocks.chest);

		if (chest instanceof TileEntityChest) log.append("chest ").append(((TileEntityChest) chest).contents).append(" updated ").append(((TileEntityChest) neighbour).updated).append('\n');
		if (spawner instanceof TileEntityMobSpawner) log.append("spawner ").append(((TileEntityMobSpawner) spawner).mob).append('\n');
		return log.toString();
	}

	private static TileEntity tile(String kind) {
		switch (kind) {
			case "chest": return new TileEntityChest();
			case "spawner": return new TileEntityMobSpawner();
			case "other": return new TileEntity() {};
			default: return null;
		}
	}

	private static Block block(TileEntity tile) {
		return new Block() {
			@Override
			public TileEntity createTileEntity() {
				return tile;
			}
		};
	}
}
