package com.chocohead.ccc.example;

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
 * The game's part and another mod's, run inside the launcher's class loader. The other mod fills and sets
 * tiles through the API, and its blocks, which replace the chest or the spawner when asked, give its own
 * kind of tile.
 */
public class Game {
	static class ModTile extends TileEntity {
	}

	public static void main(String[] args) {
		CarefullyCastChestContentFillers.addFiller((tile, rand) -> System.out.println("Chest filler handed a " + tile.getClass().getSimpleName() + " and a " + rand.getClass().getSimpleName()));
		CarefullyCastMobSpawnerSetters.addFiller((tile, mob) -> {
			System.out.println("Spawner setter handed a " + tile.getClass().getSimpleName() + " to spawn " + mob);
			return tile instanceof ModTile;
		});

		TileEntity chest = tile(args[1]), spawner = tile(args[2]), neighbour = tile(args[1]);
		Blocks.chest = block(chest);
		Blocks.mob_spawner = block(spawner);
		World world = new World();
		new WorldGenDungeons().generate(world, new Random(Long.parseLong(args[3])), 0, 64, 0);
		world.setBlock(0, 0, 0, block(neighbour));
		new BlockChest().onNeighborBlockChange(world, 0, 0, 0, Blocks.chest);

		if (chest instanceof TileEntityChest) System.out.println("Chest holds " + ((TileEntityChest) chest).contents);
		if (neighbour instanceof TileEntityChest) System.out.println("Chest at 0, 0, 0 updated: " + ((TileEntityChest) neighbour).updated);
		if (spawner instanceof TileEntityMobSpawner) System.out.println("Spawner spawns " + ((TileEntityMobSpawner) spawner).mob);
		System.out.println("No exception thrown");
	}

	private static TileEntity tile(String kind) {
		switch (kind) {
			case "chest": return new TileEntityChest();
			case "spawner": return new TileEntityMobSpawner();
			case "other": return new ModTile();
			default: return null;
		}
	}

	/** A block in place of the chest or the spawner, which gives the spot it is placed at the tile given */
	private static Block block(TileEntity tile) {
		return new Block() {
			@Override
			public TileEntity createTileEntity() {
				return tile;
			}
		};
	}
}
