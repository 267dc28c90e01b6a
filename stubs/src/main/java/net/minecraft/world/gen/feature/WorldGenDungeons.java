package net.minecraft.world.gen.feature;

import java.util.Random;

import net.minecraft.init.Blocks;
import net.minecraft.tileentity.TileEntityChest;
import net.minecraft.tileentity.TileEntityMobSpawner;
import net.minecraft.world.World;

/**
 * Stand-in for the game's dungeon generator: a chest at the first free spot tried against a wall, filled
 * from the Random, then the spawner at the centre with a mob picked from the Random. Its locals stand in
 * the game's slots: the chest tile in 15, the spawner tile in 13.
 */
public class WorldGenDungeons {
	private static final String[] LOOT = { "saddle", "iron_ingot", "bread", "string" };
	private static final String[] MOBS = { "Skeleton", "Zombie", "Zombie", "Spider" };

	public boolean generate(World world, Random rand, int x, int y, int z) {
		int height = 3;
		int xRadius = rand.nextInt(2) + 2;
		int zRadius = rand.nextInt(2) + 2;
		int floor = y;
		int tries = 3;

		for (int attempt = 0; attempt < tries; attempt++) {
			int chestX = x + rand.nextInt(xRadius * 2 + 1) - xRadius;
			int chestY = floor;
			int chestZ = z + (rand.nextBoolean() ? zRadius : -zRadius);

			if (world.isAirBlock(chestX, chestY, chestZ)) {
				world.setBlock(chestX, chestY, chestZ, Blocks.chest);
				TileEntityChest chest = (TileEntityChest) world.getTileEntity(chestX, chestY, chestZ);

				if (chest != null) {
					chest.contents.add(LOOT[rand.nextInt(LOOT.length)]);
				}
				break;
			}
		}

		int spawnerX = x;
		int spawnerZ = z;
		world.setBlock(spawnerX, floor, spawnerZ, Blocks.mob_spawner);
		TileEntityMobSpawner spawner = (TileEntityMobSpawner) world.getTileEntity(spawnerX, floor, spawnerZ);

		if (spawner != null) {
			spawner.mob = pickMobSpawner(rand);
		} else {
			System.err.println("Failed to fetch mob spawner entity at (" + spawnerX + ", " + floor + ", " + spawnerZ + ")");
		}

		return true;
	}

	private String pickMobSpawner(Random rand) {
		return MOBS[rand.nextInt(MOBS.length)];
	}
}
