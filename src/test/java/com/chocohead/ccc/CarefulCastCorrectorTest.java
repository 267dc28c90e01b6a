/*
 * Checks the CarefulCastCorrector coremod: its annotations and transformer list, that classes it
 * doesn't target come back untouched, and that the patched chest block and dungeon generator reach
 * the registered fillers and setters instead of failing on their casts. Each dungeon case loads
 * DungeonRun through a new Launcher, which can rename the game's methods with a Remapper first and
 * then applies every transformer the coremod names. The result is compared as text: DungeonRun's
 * log followed by whatever went to System.err. The shape checks build small classes with ASM and
 * expect an IllegalStateException whose message starts with the expected text.
 */
package com.chocohead.ccc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import cpw.mods.fml.relauncher.IFMLLoadingPlugin;
import cpw.mods.fml.relauncher.IFMLLoadingPlugin.Name;
import cpw.mods.fml.relauncher.IFMLLoadingPlugin.SortingIndex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.launchwrapper.IClassTransformer;

import org.junit.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.Remapper;
import org.objectweb.asm.commons.RemappingClassAdapter;
import org.objectweb.asm.commons.SimpleRemapper;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;

import com.chocohead.ccc.api.CarefullyCastChestContentFillers;
import com.chocohead.ccc.api.CarefullyCastMobSpawnerSetters;

public class CarefulCastCorrectorTest {
	private static final String CHEST = "net.minecraft.block.BlockChest", DUNGEON = "net.minecraft.world.gen.feature.WorldGenDungeons";
	/**
	 * Printed by the generator when the spawner spot yields no spawner tile, as the dungeonSpawner
	 * cases expect; 64 is the y that DungeonRun passes to generate.
	 */
	private static final String FAILURE = "Failed to fetch mob spawner entity at (0, 64, 0)\n";

	/** The launcher's part for the game's, the API's and the test's classes, renamed first where names are given. */
	static class Launcher extends ClassLoader {
		private final List<IClassTransformer> transformers = new ArrayList<>();
		private final Remapper names;

		Launcher(Remapper names) throws ReflectiveOperationException {
			super(Launcher.class.getClassLoader());
			this.names = names;
			// Transformers are created in the coremod's listed order, and loadClass applies them
			// in that same order.
			for (String transformer : plugin().getASMTransformerClass()) {
				transformers.add((IClassTransformer) Class.forName(transformer).newInstance());
			}
		}

		@Override
		protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			// Only the game's classes, the API and DungeonRun (with its nested and lambda classes,
			// which share its name as a prefix) are defined here. The launchwrapper package goes
			// to the parent, so IClassTransformer stays the single type that the transformers were
			// built against.
			if (!name.startsWith("net.minecraft.") && !name.startsWith("com.chocohead.ccc.api.") && !name.startsWith(DungeonRun.class.getName())
					|| name.startsWith("net.minecraft.launchwrapper.")) return super.loadClass(name, resolve);
			synchronized (getClassLoadingLock(name)) {
				Class<?> loaded = findLoadedClass(name);
				if (loaded != null) return loaded;
				try {
					ClassReader reader = new ClassReader(name);
					byte[] bytes = reader.b;
					if (names != null) {
						// Renaming happens before the transformers, so they see the renamed method
						// names.
						ClassWriter writer = new ClassWriter(0);
						reader.accept(new RemappingClassAdapter(writer, names), ClassReader.EXPAND_FRAMES);
						bytes = writer.toByteArray();
					}
					for (IClassTransformer transformer : transformers) {
						bytes = transformer.transform(name, name, bytes);
					}
					// Defining the API classes in this loader gives every Launcher its own static
					// filler and setter lists.
					return defineClass(name, bytes, 0, bytes.length);
				} catch (IOException e) {
					throw new ClassNotFoundException(name, e);
				}
			}
		}
	}

	static IFMLLoadingPlugin plugin() throws ReflectiveOperationException {
		return (IFMLLoadingPlugin) Class.forName("com.chocohead.ccc.CarefulCastCorrector").newInstance();
	}

	/** {@link DungeonRun} in a new launcher, so that no run sees another's fillers or setters, then what it printed to System.err */
	private static String run(Remapper names, String chest, String spawner, boolean... handles) throws Exception {
		// System.err is put back in finally, so it is restored even if the invoked run throws.
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setErr(new PrintStream(printed, true));
		try {
			// The handles pass as one boolean[], which matches the signature looked up by
			// getMethod.
			return new Launcher(names).loadClass(DungeonRun.class.getName()).getMethod("run", String.class, String.class, boolean[].class).invoke(null, chest, spawner, handles) + printed.toString();
		} finally {
			System.setErr(err);
		}
	}

	@Test
	public void loaderSeesCoremod() throws Exception {
		assertEquals("Careful Cast Corrector", CarefulCastCorrector.class.getAnnotation(Name.class).value());
		assertEquals(1001, CarefulCastCorrector.class.getAnnotation(SortingIndex.class).value());
		for (String transformer : plugin().getASMTransformerClass()) {
			assertTrue(transformer, IClassTransformer.class.isAssignableFrom(Class.forName(transformer)));
		}
	}

	@Test
	public void otherClassesPassUnchanged() throws Exception {
		byte[] world = new ClassReader("net.minecraft.world.World").b;
		// assertSame requires the very same array back, not a copy, for a class that isn't
		// patched.
		assertSame(world, new CarefulCastCorrector().transform("net.minecraft.world.World", "net.minecraft.world.World", world));
	}

	@Test
	public void chestUpdate() throws Exception {
		assertTrue(run(null, "chest", "spawner").contains(" updated true\n"));
		// With the "other" or "none" kinds these runs only need to finish without throwing: the
		// chest spot holds a non-chest tile or null.
		run(null, "other", "spawner");
		run(null, "none", "spawner");
	}

	@Test
	public void dungeonChest() throws Exception {
		// No fillers or setters are registered, so the real tiles get the generator's own loot and
		// mob from Random(0).
		assertEquals("chest [bread] updated true\nspawner Zombie\n", run(null, "chest", "spawner"));
		// Both fillers see the exact chest tile and the generator's Random, and the spawner still
		// receives its mob.
		assertEquals("filler 0true\nfiller 1true\nspawner Zombie\n", run(null, "other", "spawner", false, false));
		assertEquals("spawner Zombie\n", run(null, "none", "spawner", false, false));
	}

	@Test
	public void dungeonSpawner() throws Exception {
		// Every setter is called even after one returns true, and the mob is already picked when
		// they run. The failure line appears only when none returns true, and a null tile reaches
		// no setter.
		assertEquals("setter 0true Zombie\nsetter 1true Zombie\n", run(null, "none", "other", true, false));
		assertEquals("setter 0true Zombie\nsetter 1true Zombie\n" + FAILURE, run(null, "none", "other", false, false));
		assertEquals(FAILURE, run(null, "none", "none", false, false));
	}

	@Test
	public void obfuscatedNames() throws Exception {
		Map<String, String> names = new HashMap<>();
		// Keys use SimpleRemapper's owner.name+descriptor form, so the patched methods and the
		// getTileEntity call are found under the new names.
		names.put("net/minecraft/block/BlockChest.onNeighborBlockChange(Lnet/minecraft/world/World;IIILnet/minecraft/block/Block;)V", "func_149695_a");
		names.put("net/minecraft/world/gen/feature/WorldGenDungeons.generate(Lnet/minecraft/world/World;Ljava/util/Random;III)Z", "func_76484_a");
		names.put("net/minecraft/world/gen/feature/WorldGenDungeons.pickMobSpawner(Ljava/util/Random;)Ljava/lang/String;", "func_76543_b");
		names.put("net/minecraft/world/World.getTileEntity(III)Lnet/minecraft/tileentity/TileEntity;", "func_147438_o");
		assertEquals("filler 0true\nsetter 0true Zombie\n", run(new SimpleRemapper(names), "other", "other", true));
	}

	@Test
	public void unknownShapesFail() {
		assertFails("Unable to find modification point in BlockChest.onNeighborBlockChange!", CHEST, "onNeighborBlockChange");
		assertFails("Unable to find both modification points!", DUNGEON, "generate");
		// getTileEntity cast to a tile type the patch doesn't handle.
		assertFails("Unexpected class cast to net/minecraft/tileentity/TileEntityFurnace", DUNGEON, "generate",
				getTileEntity(), new TypeInsnNode(Opcodes.CHECKCAST, "net/minecraft/tileentity/TileEntityFurnace"));
		// getTileEntity followed by something other than a cast.
		assertFails("Unexpected subsequent instruction: ", DUNGEON, "generate", getTileEntity(), new InsnNode(Opcodes.POP));

		// A null filler or setter is refused, and the message ends with the name of the expected
		// interface.
		assertTrue(assertThrows(IllegalArgumentException.class, () -> CarefullyCastChestContentFillers.addFiller(null)).getMessage().endsWith(" CarefullyCastChestContentFiller"));
		assertTrue(assertThrows(IllegalArgumentException.class, () -> CarefullyCastMobSpawnerSetters.addFiller(null)).getMessage().endsWith(" CarefullyCastMobSpawnerSetter"));
	}

	private static MethodInsnNode getTileEntity() {
		return new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "net/minecraft/world/World", "getTileEntity", "(III)Lnet/minecraft/tileentity/TileEntity;", false);
	}

	/** A class of that name whose one method, of that name, holds just the code given and a return. */
	private static void assertFails(String message, String owner, String method, AbstractInsnNode... code) {
		ClassNode node = new ClassNode();
		// The bytes are only passed to transform and never defined, so the code needn't be valid
		// to run.
		node.visit(Opcodes.V1_6, Opcodes.ACC_PUBLIC, owner.replace('.', '/'), null, "java/lang/Object", null);
		MethodNode patched = new MethodNode(Opcodes.ACC_PUBLIC, method, "()V", null, null);
		for (AbstractInsnNode insn : code) patched.instructions.add(insn);
		patched.instructions.add(new InsnNode(Opcodes.RETURN));
		node.methods.add(patched);
		ClassWriter writer = new ClassWriter(0);
		node.accept(writer);
		byte[] bytes = writer.toByteArray();
		// startsWith, because a message such as the subsequent-instruction one continues past the
		// checked text.
		assertTrue(assertThrows(IllegalStateException.class, () -> new CarefulCastCorrector().transform(owner, owner, bytes)).getMessage().startsWith(message));
	}
}
