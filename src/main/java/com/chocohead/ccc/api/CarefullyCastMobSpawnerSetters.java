package com.chocohead.ccc.api;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.tileentity.TileEntity;

@SuppressWarnings("unused")//More ASM fun
public class CarefullyCastMobSpawnerSetters {
	public interface CarefullyCastMobSpawnerSetter {
		/**
		 * Try to handle this spawner
		 * @param tile The spawner being generated
		 * @param mob The randomly chosen mob name from the possible spawns
		 * @return If the mob has been set
		 */
		boolean handleSpawner(TileEntity tile, String mob);
	}

	private static final List<CarefullyCastMobSpawnerSetter> SETTERS = new ArrayList<>();

	public static void addFiller(CarefullyCastMobSpawnerSetter setter) {
		if (setter == null) {
			throw new IllegalArgumentException("Tried to add null " + CarefullyCastMobSpawnerSetter.class.getSimpleName());
		}
		SETTERS.add(setter);
	}

	/**
	 * Called by name from patched dungeon code. Every setter runs even after one returns true,
	 * because |= does not short-circuit. With no setters this returns false.
	 */
	public static boolean handleSpawner(TileEntity tile, String mob) {
		boolean handled = false;
		for (CarefullyCastMobSpawnerSetter setter : SETTERS) {
			handled |= setter.handleSpawner(tile, mob);
		}
		return handled;
	}
}
