package net.minecraft.launchwrapper;

/**
 * Stand-in for the launcher's transformer interface: the launcher's class loader passes the bytes of each
 * class it loads through every registered transformer before defining it.
 */
public interface IClassTransformer {
	byte[] transform(String name, String transformedName, byte[] basicClass);
}
