/*
 * Tests SaveDocObj and SaveHtmlObj against hand-built posts of a file in the control's format. It
 * covers reading the name, extension, size and form fields, and saving to a given path, to the
 * path from FileURL or into the HtmlFolder. It also covers the bytes and streams, the error
 * carried from a bad post, refusal of paths that climb out of the target folder, and FileFilter
 * refusals that write nothing.
 */
package SylaRia;

import static SylaRia.ResponseTest.assertFails;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Random;

import javax.servlet.ServletContext;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockServletContext;
import org.springframework.util.StreamUtils;

public class SaveTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Receives the returnOK and showPage markers checked in the first test.
	 */
	private MockHttpServletResponse response = new MockHttpServletResponse();

	/** the control's post of a file: base64 in lines of 72 characters, the first on the File1 line */
	private static MockHttpServletRequest post(ServletContext context, String fileName, String attribute, byte[] data)
			throws Exception {
		// The body is a first line reading SOAOffice, then a root element whose File1 holds the
		// data. The base64 follows in CRLF-ended chunks of 72 characters, and after the data come
		// the HTMLFields.
		String b64 = Base64.getEncoder().encodeToString(data);
		StringBuffer body = new StringBuffer("SOAOffice\r\n<root><File1 dt:dt=\"bin.base64\" FileName=\"").append(fileName)
				.append("\" FileURL=\"http://localhost:8080/site/doc/").append(fileName).append("\" ").append(attribute).append(">");
		for (int i = 0; i < b64.length(); i += 72)
			body.append(b64, i, Math.min(i + 72, b64.length())).append("\r\n");
		body.append("</File1><HTMLFields><Input Name=\"").append(FunctionLib.BS64Encode_UTF8("USERNAME")).append("\">")
				.append(FunctionLib.BS64Encode_UTF8("王五")).append("</Input></HTMLFields></root>");
		MockHttpServletRequest request = new MockHttpServletRequest(context, "POST", "/site/SaveDoc.jsp");
		request.setContent(body.toString().getBytes());
		return request;
	}

	private static byte[] document(int size) {
		byte[] data = new byte[size];
		// Seeding with the size makes every document of a given length identical across runs.
		new Random(size).nextBytes(data);
		return data;
	}

	@Test
	public void saveDocObjGivesBackThePostedDocument() throws Exception {
		File root = tmp.newFolder("webroot");
		new File(root, "doc").mkdir();
		byte[] data = document(60000);
		// The servlet context resolves paths into the temporary webroot, so the no-argument
		// saveToFile below writes webroot/doc/a.doc, matching the /doc/a.doc end of the FileURL.
		SaveDocObj save = new SaveDocObj(post(new MockServletContext("file:" + root.getPath()), "a.doc",
				"FileSize=\"" + data.length + "\"", data), response);
		assertEquals("a.doc", save.FileName);
		assertEquals(".doc", save.FileExtName);
		assertEquals(data.length, save.FileSize);
		assertEquals("王五", save.RequestFormField("userName"));
		File copy = new File(tmp.getRoot(), "copy.doc");
		save.saveToFile(copy.getPath());
		assertArrayEquals(data, Files.readAllBytes(copy.toPath()));
		save.saveToFile();
		assertArrayEquals(data, Files.readAllBytes(new File(root, "doc/a.doc").toPath()));
		assertArrayEquals(data, save.getFileBytes());
		// The streams still yield the whole document after two saves and getFileBytes, so repeated
		// reads are expected to work.
		assertArrayEquals(data, StreamUtils.copyToByteArray(save.getDocStream()));
		assertArrayEquals(data, StreamUtils.copyToByteArray(save.getFileStream()));
		save.returnOK();
		save.showPage(400, 300);
		assertEquals("<!--SOAOffice_ServerPage_SaveOK_6E93--><!--SOAOffice_ServerPage_ShowSelf_8EA6_400_300-->",
				response.getContentAsString());
		save.close();
	}

	@Test
	public void saveHtmlObjWritesIntoItsHtmlFolder() throws Exception {
		String dir = tmp.getRoot().getPath() + File.separator;
		byte[] data = document(500);
		// HtmlFolder "a_files" puts the file in dir/a_files/a.htm, while an empty HtmlFolder
		// writes it straight into dir.
		SaveHtmlObj save = new SaveHtmlObj(post(null, "a.htm", "HtmlFolder=\"a_files\"", data), response);
		save.saveToFile(dir);
		assertArrayEquals(data, Files.readAllBytes(new File(dir, "a_files/a.htm").toPath()));
		save = new SaveHtmlObj(new MockPageContext(null, post(null, "b.htm", "HtmlFolder=\"\"", data), response));
		save.saveToFile(dir);
		assertArrayEquals(data, Files.readAllBytes(new File(dir, "b.htm").toPath()));
		save = new SaveHtmlObj(post(null, "c.htm", "HtmlFolder=\"\"", data), response);
		assertArrayEquals(data, save.getFileBytes());
		// A name with no extension is saved under that bare name.
		save = new SaveHtmlObj(post(null, "readme", "HtmlFolder=\"\"", data), response);
		save.saveToFile(dir);
		assertArrayEquals(data, Files.readAllBytes(new File(dir, "readme").toPath()));
		// the post's tail straddles a 74000-byte read
		byte[] large = document(54030);
		// 54030 bytes give 72040 base64 characters in 1001 lines, so the encoded data alone runs
		// past 74000 bytes.
		save = new SaveHtmlObj(post(null, "d.htm", "HtmlFolder=\"\"", large), response);
		assertArrayEquals(large, save.getFileBytes());
	}

	@Test
	public void aBadPostFailsWithItsCause() throws Exception {
		byte[] data = document(500);
		// A FileSize that is not a number does not fail the constructor; the NumberFormatException
		// text appears only when saving or reading the bytes.
		SaveDocObj doc = new SaveDocObj(post(null, "a.doc", "FileSize=\"x\"", data), response);
		assertFails("For input string", () -> doc.saveToFile());
		assertFails("For input string", doc::getFileBytes);
		doc.close();
		// This post carries FileSize but no HtmlFolder attribute; SaveHtmlObj reports bad file
		// data and the temporary folder stays empty.
		SaveHtmlObj html = new SaveHtmlObj(post(null, "a.htm", "FileSize=\"500\"", data), response);
		assertFails("The file data have errors!", () -> html.saveToFile(tmp.getRoot().getPath() + File.separator));
		assertEquals(0, tmp.getRoot().list().length);
	}

	@Test
	public void savesStayInsideTheirFolder() throws Exception {
		File root = tmp.newFolder("webroot");
		new File(root, "doc").mkdir();
		MockServletContext context = new MockServletContext("file:" + root.getPath());
		byte[] data = document(500);
		MockHttpServletRequest request = post(context, "a.doc", "FileSize=\"500\"", data);
		// Rewriting the FileURL to /doc/../../ aims the no-argument save two levels above the doc
		// folder.
		request.setContent(new String(request.getContentAsByteArray()).replace("/doc/", "/doc/../../").getBytes());
		SaveDocObj url = new SaveDocObj(request, response);
		assertFails("is outside", () -> url.saveToFile());
		SaveDocObj name = new SaveDocObj(post(context, "../a.doc", "FileSize=\"500\"", data), response);
		assertFails("is outside", () -> name.saveToFile());
		SaveHtmlObj html = new SaveHtmlObj(post(null, "a.htm", "HtmlFolder=\"../a_files\"", data), response);
		assertFails("is outside", () -> html.saveToFile(root.getPath() + File.separator));
		request = post(context, "a.htm", "HtmlFolder=\"\"", data);
		request.setContent(new String(request.getContentAsByteArray()).replace("/doc/", "/doc/../../").getBytes());
		SaveHtmlObj htmlUrl = new SaveHtmlObj(request, response);
		assertFails("is outside", () -> htmlUrl.saveToFile());
		// Only the webroot folder is left in the temporary root, so none of the refused saves
		// wrote a file.
		assertEquals(1, tmp.getRoot().list().length);
	}

	@Test
	public void fileFilterRefusesOtherExtensionsAndWritesNothing() throws Exception {
		byte[] data = document(500);
		SaveDocObj doc = new SaveDocObj(post(null, "a.doc", "FileSize=\"500\"", data), response);
		// The filter is a comma-separated list; ".doc" is refused although ".docx" begins with it,
		// so whole extensions are compared.
		doc.FileFilter = ".docx,.XLS";
		File target = new File(tmp.getRoot(), "a.doc");
		assertFails("\".doc\" is not allowed", () -> doc.saveToFile(target.getPath()));
		SaveHtmlObj html = new SaveHtmlObj(post(null, "a.htm", "HtmlFolder=\"a_files\"", data), response);
		html.FileFilter = ".html";
		assertFails("\".htm\" is not allowed", () -> html.saveToFile(tmp.getRoot().getPath() + File.separator));
		// A file with no extension is refused once a filter is set.
		SaveDocObj plain = new SaveDocObj(post(null, "readme", "FileSize=\"500\"", data), response);
		plain.FileFilter = ".doc";
		assertFails("is not allowed", plain::getFileBytes);
		assertEquals(0, tmp.getRoot().list().length);
	}
}
