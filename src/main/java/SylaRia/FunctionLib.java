/*
 * Static helpers for Base64 text conversion, the reversible hidden-field encoding that SOAPDFCtrl
 * applies to its XML, removal of whitespace from XML text, reading a request body and copying
 * files. The _UTF8 encoders and decoders fix the charset to UTF-8, while the others use the
 * platform default. Every decoder uses the MIME decoder. hiddenFieldDecode undoes
 * hiddenFieldEncode by reversing the per-index shift and then decoding the Base64.
 */
package SylaRia;

import java.util.Base64;

public class FunctionLib {
	public static String BS64Encode_UTF8(String strSource) throws javax.servlet.ServletException, java.io.IOException {
		Base64.Encoder enc = Base64.getEncoder();
		String EnStr = enc.encodeToString(strSource.getBytes("UTF-8"));
		return EnStr;
	}

	public static String BS64Decode_UTF8(String strBS64) throws javax.servlet.ServletException, java.io.IOException {
		// The MIME decoder ignores line separators and any other characters outside the Base64
		// alphabet.
		Base64.Decoder de = Base64.getMimeDecoder();
		byte[] bData = de.decode(strBS64);
		String DeStr = new String(bData, 0, bData.length, "UTF-8");
		return DeStr;
	}

	public static String BS64Encode(String strSource) throws javax.servlet.ServletException, java.io.IOException {
		Base64.Encoder enc = Base64.getEncoder();
		String EnStr = enc.encodeToString(strSource.getBytes());
		return EnStr;
	}

	public static String BS64Decode(String strBS64) throws javax.servlet.ServletException, java.io.IOException {
		Base64.Decoder de = Base64.getMimeDecoder();
		byte[] bData = de.decode(strBS64);
		String DeStr = new String(bData, 0, bData.length);
		return DeStr;
	}

	// Base64-encodes the text, drops line breaks and shifts each character by -2 (even index) or +2 (odd index)
	public static String hiddenFieldEncode(String strXML) throws java.lang.Exception, java.io.IOException {
		String strEnXML;

		Base64.Encoder enc = Base64.getEncoder();

		strEnXML = enc.encodeToString(strXML.getBytes());

		byte[] b = strEnXML.getBytes();
		strEnXML = "";

		// The basic encoder emits no line breaks, so each character is shifted by its index
		// parity. For example, "A" encodes to "QQ==", which becomes "OS;?".
		for (int i = 0; i < b.length; i++) {
			if (b[i] != '\r' && b[i] != '\n') {
				if ((i % 2) == 0)
					strEnXML += (char)(b[i] - 2);
				else
					strEnXML += (char)(b[i] + 2);
			}
		}

		return strEnXML;
	}

	public static String hiddenFieldDecode(String strXML) throws java.lang.Exception, java.io.IOException {
		String strEnXML = "";

		byte[] b = strXML.getBytes();

		// Reverses the shifts using the same even/odd rule. Line breaks are left unchanged but
		// still advance the index, so a break inserted into the text changes the parity for every
		// character after it.
		for (int i = 0; i < b.length; i++) {
			if (b[i] != '\r' && b[i] != '\n') {
				if ((i % 2) == 0)
					b[i] += 2;
				else
					b[i] -= 2;
			}
		}

		try {
			Base64.Decoder dec = Base64.getMimeDecoder();

			byte[] bb = dec.decode(new String(b));
			strEnXML = new String(bb);
		} catch (Exception e) {
			// Any decoding failure is rethrown as a plain Exception with a fixed message, and the
			// original cause is not kept.
			throw new java.lang.Exception("ExcelRequest failed to decode  HiddenField.");
		}

		return strEnXML;
	}

	// Removes line breaks everywhere and spaces between a '>' and the next '<'
	public static String deleteReturn(String strXML) throws java.lang.Exception, java.io.IOException {
		char[] b = strXML.toCharArray();
		String sXML = "";
		// st is true from a '>' until the next '<', and spaces are dropped inside that span. For
		// example, "<a> \n <b>x y</b>" becomes "<a><b>xy</b>", because the text between tags is
		// stripped too.
		boolean st = false;

		try {
			for (int i = 0; i < b.length; i++) {
				if (!st) {
					if (b[i] != '\r' && b[i] != '\n')
						sXML += b[i];
					if (b[i] == '>')
						st = true;
				} else {
					if (b[i] != '\r' && b[i] != '\n') {
						if (b[i] != ' ')
							sXML += b[i];
					}

					if (b[i] == '<')
						st = false;
				}
			}

			return sXML;
		} catch (Exception e) {
			throw new java.lang.Exception("ExcelRequest failed to deleteReturn");
		}
	}

	// Reads the whole request body as text: the control posts the hidden-field-encoded XML
	public static String getXML(javax.servlet.http.HttpServletRequest request) throws java.io.IOException {
		java.io.InputStream in = request.getInputStream();
		java.io.ByteArrayOutputStream os = new java.io.ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		// Reads in 8 KB chunks until end of stream. toString then decodes the bytes with the
		// platform default charset.
		while ((n = in.read(buf)) != -1)
			os.write(buf, 0, n);
		return os.toString();
	}

	// Copies the file's bytes to the target file, replacing it
	public static void copyFile(String sSourceFile, String sTargetFile) throws java.io.IOException {
		java.nio.file.Files.copy(java.nio.file.Paths.get(sSourceFile), java.nio.file.Paths.get(sTargetFile),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
	}
}
