/*
 * Holds a static list of chest fillers and calls each, in the order added, with a tile entity and
 * Random; the patched dungeon generator calls fillChest for non-null tiles that aren't chests.
 */
package com.chocohead.ccc.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.tileentity.TileEntity;

@SuppressWarnings("unused")//More ASM fun
public class CarefullyCastChestContentFillers {
	public interface CarefullyCastChestContentFiller {
		void fillChest(TileEntity tile, Random rand);
	}

	private static final List<CarefullyCastChestContentFiller> FILLERS = new ArrayList<>();

	public static void addFiller(CarefullyCastChestContentFiller filler) {
		if (filler == null) {
			throw new IllegalArgumentException("Tried to add null " + CarefullyCastChestContentFiller.class.getSimpleName());
		}
		FILLERS.add(filler);
	}

	/**
	 * With no fillers added this does nothing; a filler that throws stops the rest.
	 */
	public static void fillChest(TileEntity tile, Random rand) {
		for (CarefullyCastChestContentFiller filler : FILLERS) {
			filler.fillChest(tile, rand);
		}
	}
}
