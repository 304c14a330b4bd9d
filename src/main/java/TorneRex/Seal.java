/*
 * Re-keys a sealed file. changePsw decrypts it with the old password into a temporary file and
 * keeps the settings block in bSealSettings. It then encrypts that temporary file back to the same
 * file name with the new password. The two private methods share tmpF and bSealSettings, so
 * EncrypKeyStream works only after a successful UncrypKeyStream. The layout is a starting-offset
 * byte, a key-length byte, ten marker bytes, a settings-length byte, the settings and the body;
 * one running offset carries across the marker, settings and body.
 */
package TorneRex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Random;

public class Seal {
	private File tmpF;
	private byte[] bSealSettings;

	// 加密文件的标记字节
	private static final byte[] KeyMark =
		new byte[] { -74, -1, -35, -17, 64, -58, 32, 17, -38,
		1 };

	public boolean changePsw(String FileName, String OldPsw, String NewPsw)
	throws Exception {
		// With a wrong old password, the method returns false before the file is rewritten, and
		// the temporary file is deleted.
		if (!UncrypKeyStream(FileName, OldPsw)) {
			return false;
		}
		if (!EncrypKeyStream(FileName, NewPsw)) {
			return false;
		}
		return true;
	}
	/**
	 * 加密数据流
	 * 
	 * @param outputFileName
	 *            String 加密后的数据文件名
	 * @param Key
	 *            String 加密用的密钥
	 * @return boolean
	 */
	private boolean EncrypKeyStream(String outputFileName, String Key)
	throws Exception {
		int i, offset = 0;
		int SrcAsc = 0;
		int KeyPos = 0;
		int KeyLen = 0;
		int KeyAsc = 0;
		byte[] dKeys = Key.getBytes();
		byte[] fmark = new byte[10];

		KeyLen = Key.length();
		if (KeyLen == 0) {
			Key = "Think Space"; // 当Key为空值时的默认密钥
			dKeys = Key.getBytes();
		}

		/* 产生一个随机的偏移量 */
		int Range = 256;
		Random random = new Random();
		offset = random.nextInt(Range);

		/* 初始化输出文件流 */
		FileOutputStream fos = new FileOutputStream(outputFileName);
		byte[] oneByte = new byte[1];

		/* 首字节存放随机生成的偏移量 */
		oneByte[0] = (byte) offset;
		fos.write(oneByte);

		/* 第二字节存放密钥长度 */
		oneByte[0] = (byte) KeyLen;
		fos.write(oneByte);

		/* 写10个标记字节 */
		SrcAsc = 0;
		KeyPos = 0;
		for (i = 0; i < 10; i++) {
			SrcAsc = KeyMark[i] & 0xFF;
			// Each byte is added to the previous output byte modulo 256 and then XORed with a key
			// byte. For offset 10, input 5 and key byte 3: (5+10)%256 = 15 and 15^3 = 12, which
			// becomes the next offset.
			SrcAsc = (SrcAsc + offset) % 256;
			// The increment and decrement cancel while KeyPos is below KeyLen, and KeyPos resets
			// to 0 once it reaches KeyLen. Starting from 0 it stays 0, so dKeys[0] is the byte
			// XORed in.
			if (KeyPos < KeyLen) {
				KeyPos++;
			} else {
				KeyPos = 1;
			}
			KeyPos--;
			KeyAsc = dKeys[KeyPos];
			SrcAsc = SrcAsc ^ KeyAsc; // 按位异或运算
			fmark[i] = (byte) SrcAsc;
			offset = SrcAsc;
		}
		fos.write(fmark);

		/* 写印章配置信息 */
		int SettingsLen = bSealSettings.length;

		// A single length byte stores only the low 8 bits of the length, so settings longer than
		// 255 bytes lose the upper bits.
		oneByte[0] = (byte) SettingsLen;
		fos.write(oneByte);

		KeyPos = 0;
		for (i = 0; i < SettingsLen; i++) {
			SrcAsc = bSealSettings[i];
			SrcAsc = (SrcAsc + offset) % 256;
			if (KeyPos < KeyLen) {
				KeyPos++;
			} else {
				KeyPos = 1;
			}
			KeyPos--;
			KeyAsc = dKeys[KeyPos];
			SrcAsc = SrcAsc ^ KeyAsc; // 按位异或运算
			oneByte[0] = (byte) SrcAsc;
			fos.write(oneByte);
			offset = SrcAsc;
		}

		/* 开始加密 */
		KeyPos = 0;
		FileInputStream fis = new FileInputStream(tmpF.getPath());
		int readCount = 0;
		while (fis.read(oneByte) > -1) {
			// The key position restarts every 10240 body bytes, and the decryption loop restarts
			// on the same count, so both sides stay aligned.
			if ((readCount % 10240) == 0) {
				KeyPos = 0;
			}
			SrcAsc = oneByte[0] & 0xFF;
			readCount++;
			SrcAsc = (SrcAsc + offset) % 256;
			if (KeyPos < KeyLen) {
				KeyPos++;
			} else {
				KeyPos = 1;
			}
			KeyPos--;
			KeyAsc = dKeys[KeyPos];
			SrcAsc = SrcAsc ^ KeyAsc; // 按位异或运算
			fos.write(SrcAsc);
			offset = SrcAsc;
		}
		fos.close();
		fis.close();
		tmpF.delete();
		return true;
	}

	/**
	 * 解密数据流
	 * 
	 * @param inputFileName
	 *            String 加密后的数据文件名
	 * @param Key
	 *            String 解密用的密钥
	 * @return boolean
	 */
	private boolean UncrypKeyStream(String inputFileName, String Key)
	throws Exception {
		int offset = 0;
		int SrcAsc = 0;
		int KeyPos = 0;
		int TmpSrcAsc = 0;
		int KeyLenSave = 0;
		int KeyLen = 0;
		int KeyAsc = 0;
		byte[] dKeys = Key.getBytes();

		FileInputStream input = new FileInputStream(inputFileName);
		// The decrypted body goes to a temporary file that EncrypKeyStream reads through tmpF;
		// deleteOnExit removes it if the process ends first.
		tmpF = File.createTempFile("~khseal", null);
		tmpF.deleteOnExit();
		FileOutputStream output = new FileOutputStream(tmpF.getPath());

		KeyLen = Key.length();
		if (KeyLen == 0) {
			Key = "Think Space"; // 当Key为空值时的默认密钥
			dKeys = Key.getBytes();
		}

		/* 读第一个偏移量 */
		byte[] readBuf = new byte[1];
		input.read(readBuf);
		offset = readBuf[0] & 0xFF;

		/* 读第二字节的密钥长度 */
		byte[] oneByte = new byte[1];
		input.read(oneByte);
		KeyLenSave = oneByte[0] & 0xFF;

		// Key.length() must equal the stored length byte, so a password of the wrong length fails
		// before any marker byte is checked.
		if (KeyLenSave != KeyLen) {
			input.close();
			output.close();
			tmpF.delete();
			return false;
		}

		/* 开始读10个标记字节 */
		byte[] fmark = new byte[10];
		input.read(fmark, 0, 10);
		for (int i = 0; i < 10; i++) {
			SrcAsc = fmark[i] & 0xFF;
			if (KeyPos < KeyLen) {
				KeyPos++;
			} else {
				KeyPos = 1;
			}
			KeyPos--;
			KeyAsc = dKeys[KeyPos];
			TmpSrcAsc = SrcAsc ^ KeyAsc;
			// This reverses the encryption step: XOR with the key byte, then subtract the previous
			// ciphertext byte modulo 256. For input 12, key byte 3 and offset 10: 12^3 = 15 and
			// 15-10 = 5.
			if (TmpSrcAsc <= offset) {
				TmpSrcAsc = 256 + TmpSrcAsc - offset;
			} else {
				TmpSrcAsc = TmpSrcAsc - offset;
			}

			fmark[i] = (byte) TmpSrcAsc;
			offset = SrcAsc;
			if ((KeyMark[i] & 0xFF) != (fmark[i] & 0xFF)) {
				input.close();
				output.close();
				tmpF.delete();
				return false;
			}
		}

		/* 开始读印章配置信息 */
		int SettingsLen = 0;
		input.read(readBuf);
		SettingsLen = readBuf[0] & 0xFF;

		KeyPos = 0;
		SrcAsc = 0;
		TmpSrcAsc = 0;
		byte[] fseal = new byte[SettingsLen];

		for (int i = 0; i < SettingsLen; i++) {
			input.read(oneByte);
			SrcAsc = oneByte[0] & 0xFF;
			if (KeyPos < KeyLen) {
				KeyPos++;
			} else {
				KeyPos = 1;
			}
			KeyPos--;
			KeyAsc = dKeys[KeyPos];
			TmpSrcAsc = SrcAsc ^ KeyAsc;
			if (TmpSrcAsc <= offset) {
				TmpSrcAsc = 256 + TmpSrcAsc - offset;
			} else {
				TmpSrcAsc = TmpSrcAsc - offset;
			}

			fseal[i] = (byte) TmpSrcAsc;
			offset = SrcAsc;
		}
		bSealSettings = fseal;

		/* 开始解密 */
		KeyPos = 0;
		SrcAsc = 0;
		TmpSrcAsc = 0;

		int imgPos = 0;
		while (input.read(readBuf) > -1) {
			if ((imgPos % 10240) == 0) {
				KeyPos = 0;
			}
			imgPos++;
			SrcAsc = readBuf[0] & 0xFF;
			if (KeyPos < KeyLen) {
				KeyPos++;
			} else {
				KeyPos = 1;
			}
			KeyPos--;
			KeyAsc = dKeys[KeyPos];
			TmpSrcAsc = SrcAsc ^ KeyAsc;
			if (TmpSrcAsc <= offset) {
				TmpSrcAsc = 256 + TmpSrcAsc - offset;
			} else {
				TmpSrcAsc = TmpSrcAsc - offset;
			}

			output.write(TmpSrcAsc);
			offset = SrcAsc;
		}
		output.close();
		input.close();
		return true;
	}
}
