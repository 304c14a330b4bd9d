/*
 * Tests Seal.changePsw on a seal file that the setup writes through Seal's private
 * EncrypKeyStream, with the password "old". Reflection sets the settings bytes and the image file
 * before encryption, and reads them back after UncrypKeyStream to prove the content survives a
 * password change. A failed change must leave the file's bytes untouched.
 */
package TorneRex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

public class SealTest {
	private File sealFile;
	private byte[] settings = "Name=公章;Width=120".getBytes();
	/**
	 * Filled with i·7 truncated to a byte, so the pattern varies and a shifted or damaged image
	 * would not compare equal.
	 */
	private byte[] image = new byte[30000];

	private static Object call(Seal seal, String method, String file, String psw) throws Exception {
		Method m = Seal.class.getDeclaredMethod(method, String.class, String.class);
		m.setAccessible(true);
		return m.invoke(seal, file, psw);
	}

	private static Object get(Seal seal, String name) throws Exception {
		Field f = Seal.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(seal);
	}

	/** a seal file made with the password "old", through Seal's own encryption */
	@Before
	public void makeSealFile() throws Exception {
		for (int i = 0; i < image.length; i++)
			image[i] = (byte) (i * 7);
		File imageFile = File.createTempFile("seal", ".img");
		Files.write(imageFile.toPath(), image);
		sealFile = File.createTempFile("seal", ".esl");
		sealFile.deleteOnExit();
		Seal seal = new Seal();
		Field f = Seal.class.getDeclaredField("bSealSettings");
		f.setAccessible(true);
		// bSealSettings and tmpF are the two inputs whose contents the test later expects
		// UncrypKeyStream to restore.
		f.set(seal, settings);
		f = Seal.class.getDeclaredField("tmpF");
		f.setAccessible(true);
		f.set(seal, imageFile);
		call(seal, "EncrypKeyStream", sealFile.getPath(), "old");
	}

	@Test
	public void changePswReEncryptsWithTheNewPassword() throws Exception {
		assertTrue(new Seal().changePsw(sealFile.getPath(), "old", "new2"));
		Seal seal = new Seal();
		// After the change the old password no longer opens the file, and the new one does.
		assertFalse((Boolean) call(seal, "UncrypKeyStream", sealFile.getPath(), "old"));
		assertTrue((Boolean) call(seal, "UncrypKeyStream", sealFile.getPath(), "new2"));
		// A successful UncrypKeyStream fills bSealSettings and tmpF with the original settings and
		// image.
		assertArrayEquals(settings, (byte[]) get(seal, "bSealSettings"));
		assertArrayEquals(image, Files.readAllBytes(((File) get(seal, "tmpF")).toPath()));
	}

	@Test
	public void changePswRefusesAWrongPassword() throws Exception {
		byte[] before = Files.readAllBytes(sealFile.toPath());
		assertFalse(new Seal().changePsw(sealFile.getPath(), "bad", "new"));
		// "older" begins with the real password yet is still refused, and neither refusal changes
		// the file.
		assertFalse(new Seal().changePsw(sealFile.getPath(), "older", "new"));
		assertArrayEquals(before, Files.readAllBytes(sealFile.toPath()));
	}
}
