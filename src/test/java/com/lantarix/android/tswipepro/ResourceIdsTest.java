package com.lantarix.android.tswipepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * R.java is the compiled R: every resource that aapt packs must sit at the id R.java gives
 * it (public.xml pins them). aapt's own R, written beside the resource pack, tells where it put each one.
 */
public class ResourceIdsTest {
	@Test
	public void everyPackedResourceHasItsRJavaId() throws Exception {
		String aaptR = new String(Files.readAllBytes(Paths.get(System.getProperty("aapt.r.check"))), "UTF-8");
		Matcher type = Pattern.compile("static final class (\\w+) \\{([^}]*)\\}").matcher(aaptR);
		int count = 0;
		while (type.find()) {
			if (type.group(1).equals("styleable")) continue;
			Class<?> r = Class.forName(R.class.getName() + "$" + type.group(1));
			Matcher id = Pattern.compile("int (\\w+)=(0x[0-9a-f]+);").matcher(type.group(2));
			while (id.find()) {
				assertEquals(type.group(1) + "/" + id.group(1), Long.decode(id.group(2)).intValue(), r.getField(id.group(1)).getInt(null));
				count++;
			}
		}
		assertTrue(count > 1000);
	}
}
