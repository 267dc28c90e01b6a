package com.chocohead.ccc.example;

import cpw.mods.fml.relauncher.IFMLLoadingPlugin;
import cpw.mods.fml.relauncher.IFMLLoadingPlugin.Name;
import cpw.mods.fml.relauncher.IFMLLoadingPlugin.SortingIndex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.jar.JarFile;

import net.minecraft.launchwrapper.IClassTransformer;

import org.objectweb.asm.ClassReader;

/**
 * The loader's part, creating the coremod that its jar's manifest names, and the launcher's, a class loader
 * passing every class through the coremod's transformers, inside which the game then runs.
 * Arguments: the coremod jar, what the chest's spot holds, what the spawner's spot holds, a seed.
 */
public class Launcher extends ClassLoader {
	private final List<IClassTransformer> transformers = new ArrayList<>();

	private Launcher() {
		super(Launcher.class.getClassLoader());
	}

	public static void main(String[] args) throws Exception {
		String coremod;
		try (JarFile jar = new JarFile(args[0])) {
			coremod = jar.getManifest().getMainAttributes().getValue("FMLCorePlugin");
		}
		IFMLLoadingPlugin plugin = (IFMLLoadingPlugin) Class.forName(coremod).newInstance();
		System.out.println("Coremod " + plugin.getClass().getAnnotation(Name.class).value() + ", sorting index " + plugin.getClass().getAnnotation(SortingIndex.class).value());
		plugin.injectData(new HashMap<String, Object>());

		Launcher launcher = new Launcher();
		for (String transformer : plugin.getASMTransformerClass()) {
			launcher.transformers.add((IClassTransformer) Class.forName(transformer).newInstance());
		}
		launcher.loadClass(Game.class.getName()).getMethod("main", String[].class).invoke(null, (Object) args);
	}

	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		if (name.startsWith("java.") || name.startsWith("cpw.") || name.startsWith("net.minecraft.launchwrapper.") || name.startsWith("org.objectweb.asm.")) {
			return super.loadClass(name, resolve);
		}
		synchronized (getClassLoadingLock(name)) {
			Class<?> loaded = findLoadedClass(name);
			if (loaded != null) return loaded;
			try {
				byte[] bytes = new ClassReader(name).b;
				for (IClassTransformer transformer : transformers) {
					bytes = transformer.transform(name, name, bytes);
				}
				return defineClass(name, bytes, 0, bytes.length);
			} catch (IOException | RuntimeException e) {
				throw new ClassNotFoundException(name, e);
			}
		}
	}
}
