package GALDEDEX;

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;

class FunctionLib {
	public static String BS64Encode_UTF8(String strSource) throws javax.servlet.ServletException, java.io.IOException {
		BASE64Encoder enc = new BASE64Encoder();
		String EnStr = enc.encode(strSource.getBytes("UTF-8"));
		return EnStr;
	}

	public static String BS64Decode_UTF8(String strBS64) throws javax.servlet.ServletException, java.io.IOException {
		BASE64Decoder de = new BASE64Decoder();
		byte[] bData = de.decodeBuffer(strBS64);
		String DeStr = new String(bData, 0, bData.length, "UTF-8");
		return DeStr;
	}

	public static String BS64Encode(String strSource) throws javax.servlet.ServletException, java.io.IOException {
		BASE64Encoder enc = new BASE64Encoder();
		String EnStr = enc.encode(strSource.getBytes());
		return EnStr;
	}

	public static String BS64Decode(String strBS64) throws javax.servlet.ServletException, java.io.IOException {
		BASE64Decoder de = new BASE64Decoder();
		byte[] bData = de.decodeBuffer(strBS64);
		String DeStr = new String(bData, 0, bData.length);
		return DeStr;
	}

	// Base64-encodes the text, drops line breaks and shifts each character by -2 (even index) or +2 (odd index)
	public static String hiddenFieldEncode(String strXML) throws java.lang.Exception, java.io.IOException {
		String strEnXML;

		BASE64Encoder enc = new BASE64Encoder();

		strEnXML = enc.encode(strXML.getBytes());

		byte[] b = strEnXML.getBytes();
		strEnXML = "";

		for (int i = 0; i < b.length; i++) {
			if (b[i] != 13 && b[i] != 10) {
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

		for (int i = 0; i < b.length; i++) {
			if (b[i] != 13 && b[i] != 10) {
				if ((i % 2) == 0)
					b[i] += 2;
				else
					b[i] -= 2;
			}
		}

		try {
			BASE64Decoder dec = new BASE64Decoder();

			byte[] bb = dec.decodeBuffer(new String(b));
			strEnXML = new String(bb);
		} catch (Exception e) {
			throw new java.lang.Exception("ExcelRequest failed to decode  HiddenField.");
		}

		return strEnXML;
	}

	// Removes line breaks everywhere and spaces between a '>' and the next '<'
	public static String deleteReturn(String strXML) throws java.lang.Exception, java.io.IOException {
		byte[] b = strXML.getBytes();
		String sXML = "";
		boolean st = false;

		try {
			for (int i = 0; i < b.length; i++) {
				if (!st) {
					if (b[i] != 13 && b[i] != 10)
						sXML += (char)b[i];
					if (b[i] == 62)
						st = true;
				} else {
					if (b[i] != 13 && b[i] != 10) {
						if (b[i] != 32)
							sXML += (char)b[i];
					}

					if (b[i] == 60)
						st = false;
				}
			}

			return sXML;
		} catch (Exception e) {
			throw new java.lang.Exception("ExcelRequest failed to deleteReturn");
		}
	}
}
