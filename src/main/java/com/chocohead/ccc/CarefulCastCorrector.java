/*
 * Acts as a coremod loading plugin that registers itself as its own class transformer and rewrites
 * the bytecode of two vanilla classes as they load, returning every other class unchanged. In the
 * chest block's neighbour-change method, the hard cast of the fetched tile entity becomes an
 * instanceof test, with the cast moved down to the tile's next use. In the dungeon generator, the
 * chest and spawner casts get the same treatment, and hooks into the two api registries are added
 * on those branches. Local variable tables and stack map frames are edited by hand, because the
 * writer recomputes neither.
 */
package com.chocohead.ccc;

import cpw.mods.fml.relauncher.IFMLLoadingPlugin;
import cpw.mods.fml.relauncher.IFMLLoadingPlugin.Name;
import cpw.mods.fml.relauncher.IFMLLoadingPlugin.SortingIndex;

import java.util.ListIterator;
import java.util.Map;

import net.minecraft.launchwrapper.IClassTransformer;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LocalVariableNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * The same class serves as both the loading plugin and the transformer it registers.
 */
@Name("Careful Cast Corrector")
@SortingIndex(1001)
public class CarefulCastCorrector implements IFMLLoadingPlugin, IClassTransformer {
	public String[] getASMTransformerClass() {
		// Returning its own class name makes the launcher create another instance of this class to
		// act as the transformer.
		return new String[] { CarefulCastCorrector.class.getName() };
	}

	@Override
	public String getModContainerClass() {
		return null;
	}

	@Override
	public String getSetupClass() {
		return null;
	}

	@Override
	public void injectData(Map<String, Object> data) {
	}

	@Override
	public String getAccessTransformerClass() {
		return null;
	}

	@Override
	public byte[] transform(String name, String transformedName, byte[] basicClass) {
		if ("net.minecraft.block.BlockChest".equals(transformedName)) {
			ClassNode node = new ClassNode();
			// Flag 0 keeps the existing frames and debug tables, which the code below edits in
			// place.
			new ClassReader(basicClass).accept(node, 0);

			for (MethodNode method : node.methods) {
				if ("func_149695_a".equals(method.name) || "onNeighborBlockChange".equals(method.name)) {
					// The slot that held the cast chest now holds a plain TileEntity, so its debug
					// entry is widened to match.
					for (LocalVariableNode local : method.localVariables) {
						if (local.desc.equals("Lnet/minecraft/tileentity/TileEntityChest;")) {
							local.desc = "Lnet/minecraft/tileentity/TileEntity;";
						}
					}
					// Scans for the first World.getTileEntity(int, int, int) call; reaching the
					// end without a match throws.
					for (ListIterator<AbstractInsnNode> it = method.instructions.iterator();;) {
						if (!it.hasNext()) throw new IllegalStateException("Unable to find modification point in BlockChest.onNeighborBlockChange!");
						AbstractInsnNode insn = it.next();
						if (insn.getType() == AbstractInsnNode.METHOD_INSN) {
							MethodInsnNode minsn = (MethodInsnNode) insn;
							if ("net/minecraft/world/World".equals(minsn.owner)
									&& "(III)Lnet/minecraft/tileentity/TileEntity;".equals(minsn.desc)
									&& ("func_147438_o".equals(minsn.name) || "getTileEntity".equals(minsn.name))) {
								// The call must be followed directly by a CHECKCAST, otherwise the
								// transform throws.
								insn = it.next();
								if (insn.getType() == AbstractInsnNode.TYPE_INSN && insn.getOpcode() == Opcodes.CHECKCAST) {
									it.remove();//Drop the cast to TileEntityChest
									while ((insn = it.next()).getType() != AbstractInsnNode.JUMP_INSN);
									LabelNode notChest = ((JumpInsnNode) insn).label;//Grab the label to see if we're a chest
									// INSTANCEOF yields 0 for null, so null tiles and non-chests
									// both take the IFEQ to the original label.
									it.set(new TypeInsnNode(Opcodes.INSTANCEOF, "net/minecraft/tileentity/TileEntityChest"));//Insert a test instead of the cast
									it.add(new JumpInsnNode(Opcodes.IFEQ, notChest));//And add the following jump

									while ((insn = it.next()).getType() != AbstractInsnNode.VAR_INSN || ((VarInsnNode) insn).var != 6);
									it.add(new TypeInsnNode(Opcodes.CHECKCAST, "net/minecraft/tileentity/TileEntityChest"));//Push the cast down here to safely cast the tile down to TileEntityChest

									while ((insn = it.next()).getType() != AbstractInsnNode.FRAME);//Swap in the updated frame
									FrameNode frame = (FrameNode) insn;
									frame.local.set(0, "net/minecraft/tileentity/TileEntity");
									break;
								} else {
									throw new IllegalStateException("Unexpected subsequent instruction: " + insn);
								}
							}
						}
					}
					// Only the first method with a matching name is patched.
					break;
				}
			}

			// Flag 0 writes the hand-edited frames and max values as they stand.
			ClassWriter writer = new ClassWriter(0);
			node.accept(writer);
			return writer.toByteArray();
		} else if ("net.minecraft.world.gen.feature.WorldGenDungeons".equals(transformedName)) {
			ClassNode node = new ClassNode();
			new ClassReader(basicClass).accept(node, 0);

			for (MethodNode method : node.methods) {
				if ("func_76484_a".equals(method.name) || "generate".equals(method.name)) {
					for (LocalVariableNode local : method.localVariables) {
						// Slots 15 and 13 are the ones whose casts are moved below, so any
						// tile-entity-typed debug entry on them is widened.
						if ((local.index == 15 || local.index == 13) && local.desc.startsWith("Lnet/minecraft/tileentity/")) {
							local.desc = "Lnet/minecraft/tileentity/TileEntity;";
						}
					}
					for (ListIterator<AbstractInsnNode> it = method.instructions.iterator();;) {
						// The loop only ends through the spawner case's break, so failing to find
						// that cast throws here.
						if (!it.hasNext()) throw new IllegalStateException("Unable to find both modification points!");
						AbstractInsnNode insn = it.next();
						if (insn.getType() == AbstractInsnNode.METHOD_INSN) {
							MethodInsnNode minsn = (MethodInsnNode) insn;
							if ("net/minecraft/world/World".equals(minsn.owner)
									&& "(III)Lnet/minecraft/tileentity/TileEntity;".equals(minsn.desc)
									&& ("func_147438_o".equals(minsn.name) || "getTileEntity".equals(minsn.name))) {
								insn = it.next();
								if (insn.getType() == AbstractInsnNode.TYPE_INSN && insn.getOpcode() == Opcodes.CHECKCAST) {
									// The chest case continues the scan while the spawner case
									// ends it, so the chest cast must come before the spawner
									// cast.
									switch (((TypeInsnNode) insn).desc) {
										case "net/minecraft/tileentity/TileEntityChest": {
											it.remove();//Drop the cast to TileEntityChest
											while ((insn = it.next()).getType() != AbstractInsnNode.JUMP_INSN);
											LabelNode noChest = ((JumpInsnNode) insn).label;//Grab the label for if we're not a chest
											// The failed instanceof now branches to this new
											// label, so non-chest tiles reach the filler hook;
											// noChest keeps the original target for afterwards.
											LabelNode notChest = new LabelNode();
											it.set(new TypeInsnNode(Opcodes.INSTANCEOF, "net/minecraft/tileentity/TileEntityChest"));//Insert a test instead of the cast
											it.add(new JumpInsnNode(Opcodes.IFEQ, notChest));//And add the following jump

											while ((insn = it.next()).getType() != AbstractInsnNode.VAR_INSN || ((VarInsnNode) insn).var != 15);
											it.add(new TypeInsnNode(Opcodes.CHECKCAST, "net/minecraft/tileentity/TileEntityChest"));//Push the cast down here to safely cast the tile down to TileEntityChest

											while ((insn = it.next()).getType() != AbstractInsnNode.JUMP_INSN);
											// Inserted after the next jump: from notChest a null
											// tile goes straight to noChest, and any other tile is
											// passed with the Random in slot 2 to the filler
											// registry, then jumps to noChest.
											InsnList l = new InsnList();
											l.add(notChest);//We're notChest so fake a label to jump to
											l.add(new VarInsnNode(Opcodes.ALOAD, 15));
											l.add(new JumpInsnNode(Opcodes.IFNULL, noChest));
											l.add(new VarInsnNode(Opcodes.ALOAD, 15));
											l.add(new VarInsnNode(Opcodes.ALOAD, 2));
											l.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "com/chocohead/ccc/api/CarefullyCastChestContentFillers", "fillChest", "(Lnet/minecraft/tileentity/TileEntity;Ljava/util/Random;)V", false));//Insert a call to our API to allow addressing the chest
											l.add(new JumpInsnNode(Opcodes.GOTO, noChest));
											method.instructions.insert(insn, l);
											// Resumes the scan for the spawner's getTileEntity
											// call.
											continue;}
										case "net/minecraft/tileentity/TileEntityMobSpawner": {
											it.remove();//Drop the cast to TileEntityMobSpawner
											while ((insn = it.next()).getType() != AbstractInsnNode.JUMP_INSN);
											LabelNode notSpawner = ((JumpInsnNode) insn).label;//Grab the label to see if we're a spawner
											it.set(new TypeInsnNode(Opcodes.INSTANCEOF, "net/minecraft/tileentity/TileEntityMobSpawner"));//Insert a test instead of the cast
											it.add(new JumpInsnNode(Opcodes.IFEQ, notSpawner));//And add the following jump

											while ((insn = it.next()).getType() != AbstractInsnNode.VAR_INSN || ((VarInsnNode) insn).var != 13);
											it.add(new TypeInsnNode(Opcodes.CHECKCAST, "net/minecraft/tileentity/TileEntityMobSpawner"));//Push the cast down here to safely cast the tile down to TileEntityMobSpawner

											while ((insn = it.next()).getType() != AbstractInsnNode.FRAME);//Swap in the updated frame
											FrameNode frame = (FrameNode) insn;
											frame.local.set(2, "net/minecraft/tileentity/TileEntity");

											while ((insn = it.previous()).getType() != AbstractInsnNode.JUMP_INSN);
											InsnList l = new InsnList();
											l.add(new VarInsnNode(Opcodes.ALOAD, 13));
											LabelNode nullSpawner = new LabelNode();
											l.add(new JumpInsnNode(Opcodes.IFNULL, nullSpawner));
											l.add(new VarInsnNode(Opcodes.ALOAD, 13));
											l.add(new VarInsnNode(Opcodes.ALOAD, 0));
											l.add(new VarInsnNode(Opcodes.ALOAD, 2));
											// The mob name comes from the generator's own picker,
											// using the numbered name whenever the patched method
											// has the numbered name.
											l.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, "net/minecraft/world/gen/feature/WorldGenDungeons", "func_76484_a".equals(method.name) ? "func_76543_b" : "pickMobSpawner", "(Ljava/util/Random;)Ljava/lang/String;", false));
											l.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "com/chocohead/ccc/api/CarefullyCastMobSpawnerSetters", "handleSpawner", "(Lnet/minecraft/tileentity/TileEntity;Ljava/lang/String;)Z", false));
											// A true result from any setter skips ahead to that
											// earlier jump's target.
											l.add(new JumpInsnNode(Opcodes.IFNE, ((JumpInsnNode) insn).label));
											l.add(nullSpawner);//If we're a spawner that wasn't handled by our API let vanilla behaviour continue
											// nullSpawner is a new jump target and frames aren't
											// computed, so it needs its own frame with the locals
											// unchanged.
											l.add(new FrameNode(Opcodes.F_SAME, 0, null, 0, null));

											method.instructions.insert(frame, l);
											break;}
										default:
											throw new IllegalStateException("Unexpected class cast to " + ((TypeInsnNode) insn).desc);
									}
									break;
								} else {
									throw new IllegalStateException("Unexpected subsequent instruction: " + insn);
								}
							}
						}
					}
					break;
				}
			}

			ClassWriter writer = new ClassWriter(0);
			node.accept(writer);
			return writer.toByteArray();
		}

		// Every other class passes through unchanged.
		return basicClass;
	}
}
